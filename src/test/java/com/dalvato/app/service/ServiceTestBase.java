package com.dalvato.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalvato.service.ServiceFactory;
import com.dalvato.stubs.CallLogProviderStub;
import com.dalvato.stubs.DeviceHost;
import com.dalvato.stubs.SmsProviderStub;
import com.dalvato.stubs.SyncServerStub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the service tests share: the server stand-in with the account ann / secret, the service started
 * (it adds the app's Android account) with one contact on the device, and the sync broadcasts it sends.
 */
public abstract class ServiceTestBase {
  protected static final String SYNC = "com.dalvato.sync.client.mobilebackup.";
  /** The schedule alarm's action */
  protected static final String REMINDER = "com.dalvato.app.service.MobileBackupScheduleManager.mobilebackup.reminderalarm";

  protected Application app;
  protected SyncServerStub server;
  protected ServiceController<MobileBackupService> service;
  protected final List<Intent> seen = new ArrayList<Intent>();

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(SmsProviderStub.class, "sms");
    Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY);
    server = new SyncServerStub(0);
    DeviceHost.setUp(app, server, "ann", "secret");
    listen(SYNC + "syncstarted", SYNC + "syncterminated", SYNC + "synccannotstart", SYNC + "cleanservice",
        SYNC + "syncstate", ServiceFactory.ACTION_MANAGER_STARTED);
  }

  /** Keeps the broadcasts of those actions for await */
  protected void listen(String... a_Actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : a_Actions) {
      filter.addAction(action);
    }
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context a_Context, Intent a_Intent) {
        seen.add(a_Intent);
      }
    }, filter);
  }

  @After
  public void tearDown() {
    if (service != null) {
      service.destroy();
    }
    server.stop();
  }

  protected void startService(boolean a_FirstLaunch, String a_SimSerial) throws Exception {
    app.getSharedPreferences("Settings", 0).edit().putBoolean("firstLaunch", a_FirstLaunch).commit();
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(a_SimSerial);
    service = Robolectric.buildService(MobileBackupService.class).create();
    DeviceHost.addContact(app, "Lee", "Ann");
  }

  /** Runs the main looper and the syncs the app requested from the system (through the service) */
  protected void idle() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    DeviceHost.getSyncManager().runRequestedSyncs(service.get());
  }

  /** Runs idle until the condition holds (20 s at most) */
  protected void awaitTrue(Callable<Boolean> a_Condition) throws Exception {
    for (int i = 0; i < 400 && !a_Condition.call(); i++) {
      idle();
      Thread.sleep(50);
    }
    assertTrue(a_Condition.call());
  }

  /** Runs idle until a_Count broadcasts of that action came, and returns the last */
  protected Intent await(final String a_Action, final int a_Count) throws Exception {
    final List<Intent> found = new ArrayList<Intent>();
    awaitTrue(() -> {
      found.clear();
      for (Intent intent : seen) {
        if (intent.getAction().equals(a_Action)) {
          found.add(intent);
        }
      }
      return found.size() >= a_Count;
    });
    return found.get(a_Count - 1);
  }

  protected Intent await(String a_Action) throws Exception {
    return await(a_Action, 1);
  }

  protected void assertSyncedOk() throws Exception {
    Intent end = await(SYNC + "syncterminated");
    assertTrue(end.getBooleanExtra("syncok", false));
    assertEquals(1, server.getItems("ann", "./Address").size());
  }
}
