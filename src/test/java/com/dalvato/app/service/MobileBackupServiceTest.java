package com.dalvato.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;

import com.dalvato.service.ServiceFactory;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.event.Event;
import com.dalvato.stubs.DeviceHost;
import com.dalvato.sync.client.provider.Sync;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The service and its components (res/xml/servicefactory.xml) against the server stand-in */
@RunWith(RobolectricTestRunner.class)
public class MobileBackupServiceTest extends ServiceTestBase {
  /** The retry alarm's action */
  private static final String RETRY = "com.dalvato.service.impl.mobilebackup.syncretryalarm";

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

  /** An SMS received on 4 March 2021, 05:06:07 UTC, in the device's inbox */
  private static final long SMS_DATE = 1614834367000L;

  private void receiveSms() {
    ContentValues sms = new ContentValues();
    sms.put("address", "0611111111");
    sms.put("date", SMS_DATE);
    sms.put("body", "See you at 8");
    app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
  }

  /** Waits until the events component logged a_Count events, and returns them by type */
  private Cursor awaitEvents(final int a_Count) throws Exception {
    awaitTrue(() -> {
      Cursor events = queryEvents();
      int count = events.getCount();
      events.close();
      return count >= a_Count;
    });
    return queryEvents();
  }

  private Cursor queryEvents() {
    return app.getContentResolver().query(Event.CONTENT_URI,
        new String[] { "_type", "_msisdn", "_begin", "_data", "_status" }, null, null, "_type");
  }

  @Test
  public void callAndSmsOfTheDeviceBecomeEvents() throws Exception {
    receiveSms();
    ContentValues call = new ContentValues();
    call.put(CallLog.Calls.NUMBER, "0622222222");
    call.put(CallLog.Calls.DATE, SMS_DATE - 60000);
    call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
    app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    startService(false, null);
    Cursor events = awaitEvents(2);
    assertEquals(2, events.getCount());
    events.moveToFirst();
    assertEquals("100 0622222222 " + (SMS_DATE - 60000) + " null 3", row(events));
    events.moveToNext();
    assertEquals("101 0611111111 " + SMS_DATE + " See you at 8 1", row(events));
    events.close();
  }

  @Test
  public void callAndSentSmsDatedBeforeAnEmptyRefreshBecomeEvents() throws Exception {
    receiveSms();
    startService(false, null);
    // the call log and the sent box were empty at the start's refresh
    awaitEvents(1).close();
    long minuteAgo = System.currentTimeMillis() - 60000;
    ContentValues call = new ContentValues();
    call.put(CallLog.Calls.NUMBER, "0622222222");
    call.put(CallLog.Calls.DATE, minuteAgo);
    call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
    app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    ContentValues sms = new ContentValues();
    sms.put("address", "0633333333");
    sms.put("date", minuteAgo);
    sms.put("body", "On my way");
    app.getContentResolver().insert(Uri.parse("content://sms/sent"), sms);
    Cursor events = awaitEvents(3);
    assertEquals(3, events.getCount());
    events.moveToFirst();
    assertTrue(row(events).startsWith("100 0622222222 " + minuteAgo + " "));
    events.close();
  }

  private static String row(Cursor a_Cursor) {
    return a_Cursor.getInt(0) + " " + a_Cursor.getString(1) + " " + a_Cursor.getLong(2) + " " + a_Cursor.getString(3)
        + " " + a_Cursor.getInt(4);
  }

  @Test
  public void smsBackupPutsTheSmsOnTheServerAndARestoreBringsItBack() throws Exception {
    receiveSms();
    startService(false, null);
    awaitEvents(1).close();
    MobileBackupSyncManager.startSync(app, new int[] { 8 }, new int[] { 203 }, false, false, 0, false);
    assertTrue(await(SYNC + "syncterminated").getBooleanExtra("syncok", false));
    assertEquals(1, server.getItems("ann", "./Sms").size());

    app.getContentResolver().delete(Event.CONTENT_URI, null, null);
    MobileBackupSyncManager.startSync(app, new int[] { 8 }, new int[] { 205 }, false, false, 0, false);
    assertTrue(await(SYNC + "syncterminated", 2).getBooleanExtra("syncok", false));
    Cursor events = awaitEvents(1);
    events.moveToFirst();
    assertEquals("101 0611111111 " + SMS_DATE + " See you at 8 1", row(events));
    events.close();
  }
}
