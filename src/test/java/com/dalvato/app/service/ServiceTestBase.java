package com.dalvato.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalvato.service.ServiceFactory;
import com.dalvato.stubs.ContactsProviderStub;
import com.dalvato.stubs.SyncManagerStub;
import com.dalvato.stubs.SyncServerStub;
import com.dalvato.sync.client.ab_provider.pim20.LoginActivity;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.pim.ContactFactory;
import com.dalvato.sync.client.pim20.BContactList;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The service (res/xml/servicefactory.xml) against the server stand-in, which knows ann / secret, the
 * account row pointed at it, and the system's sync manager stand-in that runs the syncs requested
 * from the sync account's adapter
 */
public abstract class ServiceTestBase {
  protected static final String SYNC = "com.dalvato.sync.client.mobilebackup.";
  /** The schedule alarm's action */
  protected static final String REMINDER = "com.dalvato.app.service.MobileBackupScheduleManager.mobilebackup.reminderalarm";

  protected Application app;
  protected SyncServerStub server;
  protected SyncManagerStub system;
  protected ServiceController<MobileBackupService> service;
  protected final List<Intent> seen = new ArrayList<Intent>();

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3a7f29c1d04e5b68");
    Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    system = new SyncManagerStub(app);
    server = new SyncServerStub(0);
    server.setPassword("ann", "secret");
    server.setAppStatus(null, MobileBackupAppStatusManager.APP_STATUS_NAB);
    String url = "http://127.0.0.1:" + server.getPort();
    new TVoxSyncAccount("ann", "secret", url + "/sync", "", url + "/appstatus", "./Address", false, false, false)
        .create(app);
    // the sync account, as the app adds it (its removal resets the service: MobileBackupSyncManager.onAccountsUpdated)
    LoginActivity.saveAccount(app, AccountManager.get(app));
    listen(SYNC + "syncstarted", SYNC + "syncterminated", SYNC + "synccannotstart", SYNC + "cleanservice",
        ServiceFactory.ACTION_MANAGER_STARTED);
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

  /** Starts the service, then adds a contact (to the sync account the service keeps) */
  protected void startService(boolean a_FirstLaunch, String a_SimSerial) throws Exception {
    app.getSharedPreferences("Settings", 0).edit().putBoolean("firstLaunch", a_FirstLaunch).commit();
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(a_SimSerial);
    service = Robolectric.buildService(MobileBackupService.class).create();
    BContactList contacts = (BContactList) ContactFactory.getContactList(2, app, null, true);
    Contact contact = contacts.createContact();
    contact.addStringArray(106, 0, new String[] { "Lee", "Ann", null, null, null });
    contact.commit(null);
  }

  /**
   * Runs the main looper and the syncs requested from the system until a_Count broadcasts of that
   * action came, and returns the last
   */
  protected Intent await(String a_Action, int a_Count) throws Exception {
    for (int i = 0; i < 400; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      system.runRequestedSyncs(service.get());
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

  protected Intent await(String a_Action) throws Exception {
    return await(a_Action, 1);
  }

  protected void assertSyncedOk() throws Exception {
    Intent end = await(SYNC + "syncterminated");
    assertTrue(end.getBooleanExtra("syncok", false));
    assertEquals(1, server.getItems("ann", "./Address").size());
  }

  /** The alarm set with that action */
  protected ScheduledAlarm alarm(String a_Action) {
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(a_Action)) {
        return alarm;
      }
    }
    return null;
  }

  /** The schedule alarm's interval once it is a_Interval (the schedule sets it on its own thread), else the last seen */
  protected long reminderInterval(long a_Interval) throws InterruptedException {
    long interval = 0;
    for (int i = 0; i < 100 && interval != a_Interval; i++) {
      Thread.sleep(50);
      ScheduledAlarm reminder = alarm(REMINDER);
      interval = reminder == null ? 0 : reminder.getIntervalMs();
    }
    return interval;
  }
}
