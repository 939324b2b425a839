package com.dalvato.sync.client.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Settings;

import com.dalvato.service.impl.BAbstractDatabaseComponent;
import com.dalvato.stubs.SyncServerStub;
import com.dalvato.sync.client.connector.factory.BConnectorFactory;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.provider.SyncProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What a test of a sync through BSyncLauncher needs: the app's sync provider, a device id, the
 * server stand-in and the selected account pointed at it (login ann, password secret).
 */
public class SyncTestSetup {

  /** The app's provider with the sync component only (the core provider needs the service classes) */
  public static class SyncProviderHost extends ContentProvider {
    private final SyncProvider sync = new SyncProvider();

    @Override
    public boolean onCreate() {
      sync.open(getContext(), new SQLiteOpenHelper(getContext(), "core.db", null, 1) {
        @Override
        public void onCreate(SQLiteDatabase a_Db) {
          sync.onCreate(a_Db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase a_Db, int a_Old, int a_New) {
        }
      });
      return true;
    }

    @Override
    public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_Args, String a_Order) {
      return sync.query(a_Uri, a_Projection, a_Selection, a_Args, a_Order);
    }

    @Override
    public String getType(Uri a_Uri) {
      return sync.getType(a_Uri);
    }

    @Override
    public Uri insert(Uri a_Uri, ContentValues a_Values) {
      return sync.insert(a_Uri, a_Values);
    }

    @Override
    public int delete(Uri a_Uri, String a_Where, String[] a_Args) {
      return sync.delete(a_Uri, a_Where, a_Args);
    }

    @Override
    public int update(Uri a_Uri, ContentValues a_Values, String a_Where, String[] a_Args) {
      return sync.update(a_Uri, a_Values, a_Where, a_Args);
    }
  }

  public final Context context;
  public final SyncServerStub server;

  public SyncTestSetup() throws Exception {
    context = RuntimeEnvironment.getApplication();
    // the device id the client sends (a device has one; Robolectric's is empty)
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "3a7f29c1d04e5b68");
    Robolectric.setupContentProvider(SyncProviderHost.class, BAbstractDatabaseComponent.PROVIDER_AUTHORITIES);
    server = new SyncServerStub(0);
    server.setPassword("ann", "secret");
    new TVoxSyncAccount("ann", "secret", "http://127.0.0.1:" + server.getPort() + "/sync", "", "",
        "./Address", false, false, false).create(context);
  }

  /** As service BSyncManager.startSync starts a sync of one database (messages of 10000 bytes at most) */
  public int sync(int a_DbId, int a_Mode) {
    BSyncLauncher launcher = new BSyncLauncher(context, false, "MobileBackup", "en", 2,
        new BConnectorFactory(false), null, false, 30000, 10000, 1, 500);
    return launcher.startSync(new int[] { a_DbId }, new int[] { a_Mode },
        new String[] { BConnectorFactory.getDataBaseName(a_DbId) },
        new Object[] { BConnectorFactory.newConnectorParameter(a_DbId, context, "", false) }, null,
        PARSERENUM.SyncMode.isSlowMode(a_Mode), false, false, false, true, false, false);
  }
}
