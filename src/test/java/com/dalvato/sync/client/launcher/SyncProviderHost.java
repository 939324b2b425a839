package com.dalvato.sync.client.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.event.EventProvider;
import com.dalvato.service.impl.BAbstractDatabaseComponent;
import com.dalvato.stubs.DeviceHost;
import com.dalvato.stubs.SyncServerStub;
import com.dalvato.sync.client.provider.SyncProvider;

import org.robolectric.Robolectric;

/**
 * The app's provider with its sync and events components on one database, each serving the uris of
 * its first path segment as in the core provider (without the service's other components)
 */
public class SyncProviderHost extends ContentProvider {
  private final SyncProvider sync = new SyncProvider();
  private final EventProvider events = new EventProvider();

  /**
   * What a sync through BSyncLauncher needs: this provider, then the device (DeviceHost.setUp: a device
   * id, the contacts provider stand-in, the account row pointed at the server stand-in, which knows
   * the account).
   */
  public static void setUp(Context a_Context, SyncServerStub a_Server, String a_Login, String a_Password) throws Exception {
    Robolectric.setupContentProvider(SyncProviderHost.class, BAbstractDatabaseComponent.PROVIDER_AUTHORITIES);
    DeviceHost.setUp(a_Context, a_Server, a_Login, a_Password);
  }

  @Override
  public boolean onCreate() {
    SQLiteOpenHelper helper = new SQLiteOpenHelper(getContext(), "core.db", null, 1) {
      @Override
      public void onCreate(SQLiteDatabase a_Db) {
        sync.onCreate(a_Db, false);
        events.onCreate(a_Db, false);
      }

      @Override
      public void onUpgrade(SQLiteDatabase a_Db, int a_Old, int a_New) {
      }
    };
    sync.open(getContext(), helper);
    events.open(getContext(), helper);
    return true;
  }

  private IDatabaseComponent component(Uri a_Uri) {
    return EventProvider.PROVIDER_ID.equals(a_Uri.getPathSegments().get(0)) ? events : sync;
  }

  @Override
  public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_Args, String a_Order) {
    return component(a_Uri).query(a_Uri, a_Projection, a_Selection, a_Args, a_Order);
  }

  @Override
  public String getType(Uri a_Uri) {
    return component(a_Uri).getType(a_Uri);
  }

  @Override
  public Uri insert(Uri a_Uri, ContentValues a_Values) {
    return component(a_Uri).insert(a_Uri, a_Values);
  }

  @Override
  public int delete(Uri a_Uri, String a_Where, String[] a_Args) {
    return component(a_Uri).delete(a_Uri, a_Where, a_Args);
  }

  @Override
  public int update(Uri a_Uri, ContentValues a_Values, String a_Where, String[] a_Args) {
    return component(a_Uri).update(a_Uri, a_Values, a_Where, a_Args);
  }
}
