package com.dalvato.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Process;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the Android system's sync manager and account manager service, which Robolectric lacks:
 * what they do for an app that declares a sync adapter and an authenticator in its manifest (service
 * meta-data android.content.SyncAdapter and android.accounts.AccountAuthenticator). It registers the
 * declared sync adapter type, calls the authenticator's addAccount through the service's binder, and runs
 * each sync the app requested (ContentResolver.requestSync) for a syncable account of that type through
 * the service's sync adapter binder, at once (the system would wait for the network), and again while the
 * adapter answers that it still runs the last one.
 */
public class SyncManagerStub {

  private static final String NS = "http://schemas.android.com/apk/res/android";
  /** The action the system binds a sync adapter with (ContentResolver.SYNC_ADAPTER_INTENT, hidden) */
  private static final String SYNC_ADAPTER = "android.content.SyncAdapter";

  private final Application mApp;
  private final SyncAdapterType mType;
  private final Map<Account, Integer> mRun = new HashMap<Account, Integer>();

  /** Reads the sync adapter the app declares and registers its type, as the system does at install */
  public SyncManagerStub(Application a_App) throws Exception {
    mApp = a_App;
    XmlResourceParser xml = metaData(SYNC_ADAPTER);
    mType = new SyncAdapterType(xml.getAttributeValue(NS, "contentAuthority"),
        xml.getAttributeValue(NS, "accountType"), xml.getAttributeBooleanValue(NS, "userVisible", true),
        xml.getAttributeBooleanValue(NS, "supportsUploading", true));
    ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { mType });
  }

  /** The root element of the xml that the meta-data of the service resolved for that action names */
  private XmlResourceParser metaData(String a_Action) throws Exception {
    PackageManager pm = mApp.getPackageManager();
    ServiceInfo service = pm.resolveService(new Intent(a_Action).setPackage(mApp.getPackageName()),
        PackageManager.GET_META_DATA).serviceInfo;
    XmlResourceParser xml = service.loadXmlMetaData(pm, a_Action);
    while (xml.next() != XmlPullParser.START_TAG) {
    }
    return xml;
  }

  /**
   * AccountManager.addAccount for the authenticator's account type: the service bound for its
   * authenticator answers (with the intent of the activity that adds the account, or the account)
   */
  public Bundle addAccount(Service a_Service) throws Exception {
    XmlResourceParser xml = metaData(AccountManager.ACTION_AUTHENTICATOR_INTENT);
    final Bundle[] result = new Bundle[1];
    // the system's account manager holds this permission
    shadowOf(mApp).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
    IAccountAuthenticator.Stub.asInterface(a_Service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)))
        .addAccount(new IAccountAuthenticatorResponse.Stub() {
          @Override
          public void onResult(Bundle a_Result) {
            result[0] = a_Result;
          }

          @Override
          public void onRequestContinued() {
          }

          @Override
          public void onError(int a_Code, String a_Message) {
            result[0] = new Bundle();
            result[0].putInt(AccountManager.KEY_ERROR_CODE, a_Code);
          }
        }, xml.getAttributeValue(NS, "accountType"), null, null, new Bundle());
    return result[0];
  }

  /** Starts, through the service bound for its sync adapter, each sync requested since the last call */
  public void runRequestedSyncs(Service a_Service) throws Exception {
    for (Account account : AccountManager.get(mApp).getAccountsByType(mType.accountType)) {
      ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, mType.authority, true);
      Integer run = mRun.get(account);
      if (status.syncRequests > (run == null ? 0 : run)
          && ContentResolver.getIsSyncable(account, mType.authority) > 0) {
        mRun.put(account, status.syncRequests);
        // the sync adapter answers the system alone
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(a_Service.onBind(new Intent(SYNC_ADAPTER)))
            .startSync(new ISyncContext.Stub() {
              @Override
              public void sendHeartbeat() {
              }

              @Override
              public void onFinished(SyncResult a_Result) {
                // the adapter still runs the last sync: the system tries again later
                if (a_Result.syncAlreadyInProgress) {
                  mRun.put(account, mRun.get(account) - 1);
                }
              }
            }, mType.authority, account, status.syncExtras);
        ShadowBinder.reset();
      }
    }
  }
}
