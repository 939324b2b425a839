package com.dalvato.MobileBackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.service.MobileBackupService;
import com.dalvato.service.impl.BSyncManager;
import com.dalvato.stubs.DeviceHost;
import com.dalvato.stubs.SyncServerStub;
import com.dalvato.sync.MobileBackup2.R;
import com.dalvato.sync.client.provider.SyncProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The launcher and the screens it opens, with the service, against the server stand-in */
@RunWith(RobolectricTestRunner.class)
public class MobileBackupTest {
  private static final String REMINDER = "com.dalvato.app.service.MobileBackupScheduleManager.mobilebackup.reminderalarm";

  private Application app;
  private SyncServerStub server;
  private ServiceController<MobileBackupService> service;
  private MobileBackup launcher;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    server = new SyncServerStub(0);
    DeviceHost.setUp(app, server, "ann", "secret");
    app.getSharedPreferences("Settings", 0).edit().putBoolean("firstLaunch", false).commit();
    service = DeviceHost.startService(app);
    DeviceHost.addContact(app, "Lee", "Ann");
    DeviceHost.addContact(app, "Roe", "Bob");
    launcher = Robolectric.setupActivity(MobileBackup.class);
  }

  @After
  public void tearDown() {
    service.destroy();
    server.stop();
  }

  private static String text(Activity a_Screen, int a_Id) {
    return ((TextView) a_Screen.findViewById(a_Id)).getText().toString();
  }

  /** Presses start_sync and waits for the launcher to show the sync's end; returns the wait panel's visibility at the start */
  private int backUp() throws Exception {
    final List<Integer> waitPanel = new ArrayList<Integer>();
    // registered after the launcher's listener: it sees the panel the launcher just showed
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context a_Context, Intent a_Intent) {
        waitPanel.add(launcher.findViewById(R.id.wait_screen).getVisibility());
      }
    }, new IntentFilter(BSyncManager.ACTION_SYNC_STARTED));
    launcher.findViewById(R.id.start_sync).performClick();
    DeviceHost.idleUntil(() -> launcher.findViewById(R.id.main_screen).getVisibility() == View.VISIBLE && !waitPanel.isEmpty());
    return waitPanel.get(0);
  }

  @Test
  public void startSyncShowsTheWaitPanelThenTheLastSync() throws Exception {
    assertEquals(app.getString(R.string.lastsync_never), text(launcher, R.id.lastsync_date));
    assertEquals(View.VISIBLE, backUp());
    assertEquals(2, server.getItems("ann", "./Address").size());
    long date = SyncProvider.loadHistory(app).Date;
    assertEquals(SyncHistoryActivity.getFormattedDate(date, app), text(launcher, R.id.lastsync_date));
    assertEquals(app.getString(R.string.lastsync_status_ok), text(launcher, R.id.lastsync_status));
  }

  @Test
  public void historyListShowsTheSyncAndItsDetails() throws Exception {
    backUp();
    launcher.findViewById(R.id.status_button).performClick();
    final SyncHistoryListActivity list = Robolectric.buildActivity(SyncHistoryListActivity.class,
        shadowOf(launcher).getNextStartedActivity()).setup().get();
    final ListView rows = (ListView) list.findViewById(R.id.sync_history_list);
    DeviceHost.idleUntil(() -> rows.getChildCount() == 1);
    long date = SyncProvider.loadHistory(app).Date;
    assertEquals(SyncHistoryListActivity.getFormattedDate(date, app), 
        ((TextView) rows.getChildAt(0).findViewById(R.id.sync_date)).getText().toString());
    rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
    SyncHistoryActivity details = Robolectric.buildActivity(SyncHistoryActivity.class,
        shadowOf(list).getNextStartedActivity()).setup().get();
    assertEquals(app.getString(R.string.history_status_ok), text(details, R.id.history_status));
    assertEquals(app.getString(R.string.history_contact), text(details, R.id.history_item));
    assertEquals("2", text(details, R.id.history_added_server));
  }

  /** Opens the options from the launcher's menu, toggles the daily backup and leaves with Back */
  private void toggleDailyBackup(boolean a_Rotated) {
    shadowOf(launcher).clickMenuItem(1);
    ActivityController<SyncOptionsActivity> screen = Robolectric.buildActivity(SyncOptionsActivity.class,
        shadowOf(launcher).getNextStartedActivity()).setup();
    if (a_Rotated) {
      screen.recreate();
    }
    SyncOptionsActivity options = screen.get();
    ListView list = options.getListView();
    list.performItemClick(list.getChildAt(0), 0, 0);
    options.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void dailyBackupToggleStoresTheChoiceAndSetsThenCancelsTheAlarm() throws Exception {
    toggleDailyBackup(false);
    assertEquals(1, app.getSharedPreferences("UISettings", 0).getInt("synconceperday", 0));
    assertEquals(AlarmManager.INTERVAL_DAY, DeviceHost.alarm(app, REMINDER).getIntervalMs());
    toggleDailyBackup(false);
    assertEquals(0, app.getSharedPreferences("UISettings", 0).getInt("synconceperday", 1));
    assertNull(DeviceHost.alarm(app, REMINDER));
    // turned off on a screen that was rotated first
    toggleDailyBackup(false);
    toggleDailyBackup(true);
    assertEquals(0, app.getSharedPreferences("UISettings", 0).getInt("synconceperday", 1));
    assertNull(DeviceHost.alarm(app, REMINDER));
  }

  @Test
  public void notificationScreenOkHidesTheFirstBackupNotification() throws Exception {
    backUp();
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification first = shadowOf(notifications).getNotification(R.string.service_sync_label);
    first.contentIntent.send();
    SyncNotificationActivity screen = Robolectric.buildActivity(SyncNotificationActivity.class,
        shadowOf(app).getNextStartedActivity()).setup().get();
    screen.findViewById(R.id.okbutton).performClick();
    DeviceHost.idleUntil(() -> shadowOf(notifications).getNotification(R.string.service_sync_label) == null);
    assertTrue(screen.isFinishing());
  }
}
