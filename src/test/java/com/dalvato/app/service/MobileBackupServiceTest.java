package com.dalvato.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dalvato.service.ServiceFactory;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.stubs.DeviceHost;
import com.dalvato.stubs.SyncServerStub;
import com.dalvato.sync.client.provider.Sync;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The service and its components (res/xml/servicefactory.xml) against the server stand-in */
@RunWith(RobolectricTestRunner.class)
public class MobileBackupServiceTest {
  private static final String SYNC = "com.dalvato.sync.client.mobilebackup.";
  /** The alarms' actions: schedule and retry */
  private static final String REMINDER = "com.dalvato.app.service.MobileBackupScheduleManager.mobilebackup.reminderalarm";
  private static final String RETRY = "com.dalvato.service.impl.mobilebackup.syncretryalarm";

  private Application app;
  private SyncServerStub server;
  private ServiceController<MobileBackupService> service;
  private final List<Intent> seen = new ArrayList<Intent>();

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    server = new SyncServerStub(0);
    DeviceHost.setUp(app, server, "ann", "secret");
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] { "syncstarted", "syncterminated", "synccannotstart", "cleanservice" }) {
      filter.addAction(SYNC + action);
    }
    filter.addAction(ServiceFactory.ACTION_MANAGER_STARTED);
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

  private void startService(boolean a_FirstLaunch, String a_SimSerial) throws Exception {
    app.getSharedPreferences("Settings", 0).edit().putBoolean("firstLaunch", a_FirstLaunch).commit();
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(a_SimSerial);
    DeviceHost.addContact(app, "Lee", "Ann");
    service = Robolectric.buildService(MobileBackupService.class).create();
  }

  /** Runs the main looper until a_Count broadcasts of that action came, and returns the last */
  private Intent await(String a_Action, int a_Count) throws Exception {
    for (int i = 0; i < 400; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      List<Intent> found = new ArrayList<Intent>();
      for (Intent intent : seen) {
        if (intent.getAction().equals(a_Action)) {
          found.add(intent);
        }
      }
      if (found.size() >= a_Count) {
        return found.get(a_Count - 1);
      }
      Thread.sleep(50);
    }
    fail("no " + a_Action + " in " + seen);
    return null;
  }

  private Intent await(String a_Action) throws Exception {
    return await(a_Action, 1);
  }

  private void assertSyncedOk() throws Exception {
    Intent end = await(SYNC + "syncterminated");
    assertTrue(end.getBooleanExtra("syncok", false));
    assertEquals(1, server.getItems("ann", "./Address").size());
  }

  @Test
  public void appAndBootStartTheServiceThatCreatesEveryComponent() throws Exception {
    Intent started = shadowOf(app).getNextStartedService();
    new BootObserver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    for (Intent intent : new Intent[] { started, shadowOf(app).getNextStartedService() }) {
      assertEquals(MobileBackupService.class.getName(),
          app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
    }
    startService(false, null);
    ServiceParserConfig config = new ServiceParserConfig();
    config.loadAndParse(app.getResources());
    for (ServiceParserConfig.TServiceComponentClass component : config.getServiceComponents()) {
      ServiceFactory.startService(app, component._name, null);
    }
    // a start request is answered only for a component the service holds
    await(ServiceFactory.ACTION_MANAGER_STARTED, config.getServiceComponents().size());
  }

  @Test
  public void startSyncOfTheContactsEndsOkWithAHistoryRow() throws Exception {
    startService(false, null);
    MobileBackupSyncManager.startSync(app, new int[] { 2 }, new int[] { 203 }, false, false, 0, false);
    assertSyncedOk();
    Cursor history = app.getContentResolver().query(Sync.History.CONTENT_URI, null, null, null, null);
    assertEquals(1, history.getCount());
    history.close();
  }

  @Test
  public void scheduleAlarmStartsASync() throws Exception {
    app.getSharedPreferences("Settings", 0).edit().putInt("backupmode", 2).commit();
    startService(false, null);
    // no scheduled sync in the first minute after boot
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    DeviceHost.alarm(app, REMINDER).operation.send();
    assertSyncedOk();
    // one sync: the alarm reaches the schedule once
    assertFalse(seen.toString(), seen.toString().contains("synccannotstart"));
  }

  @Test
  public void refusedLoginTurnsTheDailyBackupIntoAMonthlyReminder() throws Exception {
    app.getSharedPreferences("Settings", 0).edit().putInt("backupmode", 2).commit();
    startService(false, null);
    assertEquals(AlarmManager.INTERVAL_DAY, DeviceHost.alarm(app, REMINDER).getIntervalMs());
    server.setPassword("ann", "other");
    MobileBackupSyncManager.startSync(app, new int[] { 2 }, new int[] { 203 }, false, false, 0, false);
    assertEquals(8209, await(SYNC + "syncterminated").getIntExtra("syncretcode", 0));
    // the schedule is set again on its own thread
    long interval = 0;
    for (int i = 0; i < 100 && interval != 30 * AlarmManager.INTERVAL_DAY; i++) {
      Thread.sleep(50);
      ScheduledAlarm reminder = DeviceHost.alarm(app, REMINDER);
      interval = reminder == null ? 0 : reminder.getIntervalMs();
    }
    assertEquals(30 * AlarmManager.INTERVAL_DAY, interval);
  }

  @Test
  public void refusedSyncSetsARetryAlarmAfterTheFirstDelay() throws Exception {
    startService(false, null);
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    long now = System.currentTimeMillis();
    MobileBackupSyncManager.startSync(app, new int[] { 2 }, new int[] { 203 }, false, false, 0, false);
    assertEquals(8218, await(SYNC + "synccannotstart").getIntExtra("syncretcode", 0));
    shadowOf(Looper.getMainLooper()).idle();
    long delay = DeviceHost.alarm(app, RETRY).getTriggerAtMs() - now;
    // RetriesDelays: 15 minutes first
    assertTrue("" + delay, delay >= 15 * 60000 && delay < 16 * 60000);
  }

  @Test
  public void appStatusAtFirstUseLeadsToTheFirstSync() throws Exception {
    startService(true, "8933000000000000001");
    assertSyncedOk();
    assertFalse(app.getSharedPreferences("Settings", 0).getBoolean("firstLaunch", true));
    assertEquals(MobileBackupAppStatusManager.APP_STATUS_NAB, app.getSharedPreferences("SRVSettings", 0).getInt("AppStatus", 0));
  }

  @Test
  public void anotherSimLeadsToCleanServiceAndRefusedSyncs() throws Exception {
    app.getSharedPreferences("SRVSettings", 0).edit().putString("SimNumber", "8933000000000000001").commit();
    // offline: the app-status check waits for the network
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    startService(false, "8933000000000000002");
    await(SYNC + "cleanservice");
    MobileBackupSyncManager.startSync(app, new int[] { 2 }, new int[] { 203 }, false, false, 0, false);
    assertEquals(8221, await(SYNC + "synccannotstart").getIntExtra("syncretcode", 0));
  }
}
