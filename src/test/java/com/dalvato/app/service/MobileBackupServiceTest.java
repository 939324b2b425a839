package com.dalvato.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dalvato.service.ServiceFactory;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.provider.Sync;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The service and its components (res/xml/servicefactory.xml) against the server stand-in */
@RunWith(RobolectricTestRunner.class)
public class MobileBackupServiceTest extends ServiceTestBase {
  /** The alarms' actions: schedule and retry */
  private static final String REMINDER = "com.dalvato.app.service.MobileBackupScheduleManager.mobilebackup.reminderalarm";
  private static final String RETRY = "com.dalvato.service.impl.mobilebackup.syncretryalarm";

  private void assertSyncedOk() throws Exception {
    Intent end = await(SYNC + "syncterminated");
    assertTrue(end.getBooleanExtra("syncok", false));
    assertEquals(1, server.getItems("ann", "./Address").size());
  }

  /** The alarm set with that action */
  private ScheduledAlarm alarm(String a_Action) {
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(a_Action)) {
        return alarm;
      }
    }
    return null;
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
    alarm(REMINDER).operation.send();
    assertSyncedOk();
    // one sync: the alarm reaches the schedule once
    assertFalse(seen.toString(), seen.toString().contains("synccannotstart"));
  }

  @Test
  public void refusedLoginTurnsTheDailyBackupIntoAMonthlyReminder() throws Exception {
    app.getSharedPreferences("Settings", 0).edit().putInt("backupmode", 2).commit();
    startService(false, null);
    assertEquals(AlarmManager.INTERVAL_DAY, alarm(REMINDER).getIntervalMs());
    server.setPassword("ann", "other");
    MobileBackupSyncManager.startSync(app, new int[] { 2 }, new int[] { 203 }, false, false, 0, false);
    assertEquals(8209, await(SYNC + "syncterminated").getIntExtra("syncretcode", 0));
    // the schedule is set again on its own thread
    long interval = 0;
    for (int i = 0; i < 100 && interval != 30 * AlarmManager.INTERVAL_DAY; i++) {
      Thread.sleep(50);
      ScheduledAlarm reminder = alarm(REMINDER);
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
    long delay = alarm(RETRY).getTriggerAtMs() - now;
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
