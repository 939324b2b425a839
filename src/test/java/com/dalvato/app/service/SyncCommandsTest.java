package com.dalvato.app.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.provider.ContactsContract;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BSyncManager;
import com.dalvato.sync.client.ab_provider.pim20.BSyncAdapter;
import com.dalvato.sync.client.provider.Sync;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The sync control broadcasts of MobileBackupSyncManager and its network listener (BSyncManager) */
@RunWith(RobolectricTestRunner.class)
public class SyncCommandsTest extends ServiceTestBase {

  private void startBackup() {
    MobileBackupSyncManager.startSync(app, new int[] { 2 }, new int[] { 203 }, false, false, 0, false);
  }

  /** The mobile network connects or drops, as the system tells it */
  private void mobile(boolean a_Connected) {
    NetworkInfo info = ShadowNetworkInfo.newInstance(a_Connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, a_Connected);
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(a_Connected ? info : null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition, which a component's thread brings about, holds */
  @Test
  public void syncStoppedByANetworkLossResumesWhenTheNetworkReturns() throws Exception {
    startService(false, null);
    // the network the system reports when the listener registers
    mobile(true);
    // the server answers nothing until the network is lost
    synchronized (server) {
      startBackup();
      // state 1: the engine's sync has begun, a stop reaches it
      awaitTrue(() -> {
        for (Intent intent : seen) {
          if (intent.getIntExtra(BSyncManager.SYNC_STATE, -1) == 1) {
            return true;
          }
        }
        return false;
      });
      mobile(false);
    }
    Intent stopped = await(SYNC + "syncterminated");
    assertFalse(stopped.getBooleanExtra("syncok", true));
    assertEquals(8197, stopped.getIntExtra("syncretcode", 0));
    mobile(true);
    assertTrue(await(SYNC + "syncterminated", 2).getBooleanExtra("syncok", false));
    assertEquals(1, server.getItems("ann", "./Address").size());
  }

  @Test
  public void resumeLastSyncRunsTheLastSyncAgain() throws Exception {
    startService(false, null);
    startBackup();
    assertTrue(await(SYNC + "syncterminated").getBooleanExtra("syncok", false));
    BSyncManager.resumeLastSync(app);
    Intent again = await(SYNC + "syncterminated", 2);
    assertTrue(again.getBooleanExtra("syncok", false));
    assertArrayEquals(new int[] { 2 }, again.getIntArrayExtra("syncdbs"));
    assertArrayEquals(new int[] { 203 }, again.getIntArrayExtra("syncmodes"));
  }

  @Test
  public void enableAutoSyncSetsTheContactSyncFlagsAndResetDeletesTheAccounts() throws Exception {
    // the Android account's row, as the sync adapter keeps it
    BSyncAdapter.saveSyncAdapterAccount(app, AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE, false);
    app.getSharedPreferences("Settings", 0).edit().putBoolean("AutoSync", true).commit();
    startService(false, null);
    final Account account = new Account(AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE);
    MobileBackupSyncManager.enableAutoSync(app, true, true);
    awaitTrue(() -> ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)
        && ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY) == 1);

    MobileBackupSyncManager.reset(app);
    awaitTrue(() -> !app.getSharedPreferences("Settings", 0).getBoolean("AutoSync", true));
    Cursor accounts = app.getContentResolver().query(Sync.Account.CONTENT_URI, null, null, null, null);
    assertEquals(0, accounts.getCount());
    accounts.close();
  }

  @Test
  public void removingTheAppAccountCleansTheMappingAndResetsTheAppStatus() throws Exception {
    startService(false, null);
    startBackup();
    assertTrue(await(SYNC + "syncterminated").getBooleanExtra("syncok", false));
    assertEquals(1, mappings());
    AccountManager.get(app).removeAccountExplicitly(new Account(AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE));
    awaitTrue(() -> app.getSharedPreferences("Settings", 0).getBoolean("firstLaunch", false));
    assertEquals(0, mappings());
  }

  private int mappings() {
    Cursor ids = app.getContentResolver().query(Sync.Ids.CONTENT_URI, null, null, null, null);
    int count = ids.getCount();
    ids.close();
    return count;
  }
}
