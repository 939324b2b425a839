package com.dalvato.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.MobileBackupAppStatusManager;
import com.dalvato.app.service.MobileBackupService;
import com.dalvato.service.impl.BSyncManager;
import com.dalvato.sync.MobileBackup2.R;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.pim.ContactFactory;
import com.dalvato.sync.client.pim20.BContactList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Stand-in for the Android device and its home screen: the app's host under Robolectric.
 * Run: mvn -B test -Dtest=DeviceHost
 * Robolectric creates the Application (the manifest's); the host starts the server stand-in on the
 * port res/xml/appconfig.xml names, gives the device an id, two contacts (contacts provider
 * stand-in) and the backup account, starts the service the Application asked for, opens the
 * launcher as a user does, presses start_sync and waits for the backup. It prints the launcher's
 * texts before, those of its wait panel during and its texts after the backup, and writes its
 * screenshot to target/launcher.png (native graphics).
 * The static methods set up the device for the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceHost {

  /** The system's sync manager (setUp) and the service started by startService */
  private static SyncManagerStub sSyncManager;
  private static ServiceController<MobileBackupService> sService;

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    SyncServerStub server = new SyncServerStub(Uri.parse(AppConfig.SYNC_SERVER_URL).getPort());
    try {
      setUp(app, server, "login", "password");
      startService(app);
      addContact(app, "Lee", "Ann");
      addContact(app, "Roe", "Bob");
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      final Activity launcher = Robolectric.buildActivity(
          Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
      System.out.println("launcher: " + texts(launcher.getWindow().getDecorView()));
      // what the wait panel says while the backup runs (this receiver comes after the launcher's)
      final Set<String> waitPanel = new LinkedHashSet<String>();
      IntentFilter syncEvents = new IntentFilter(BSyncManager.ACTION_SYNC_STARTED);
      syncEvents.addAction(BSyncManager.ACTION_SYNC_STATE);
      app.registerReceiver(new BroadcastReceiver() {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
          if (launcher.findViewById(R.id.wait_screen).getVisibility() == View.VISIBLE) {
            waitPanel.add(((TextView) launcher.findViewById(R.id.wait_label)).getText().toString());
          }
        }
      }, syncEvents);
      launcher.findViewById(R.id.start_sync).performClick();
      // at first use the service asks the server for the app status, then backs up
      final String ok = launcher.getString(R.string.lastsync_status_ok);
      idleUntil(() -> ok.equals(((TextView) launcher.findViewById(R.id.lastsync_status)).getText().toString()));
      System.out.println("wait panel: " + waitPanel);
      System.out.println("after start_sync: " + texts(launcher.getWindow().getDecorView()));
      System.out.println("server: " + server.getItems("login", "./Address").size() + " contacts of login");
      View root = launcher.getWindow().getDecorView();
      Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(screenshot));
      File file = new File("target/launcher.png");
      FileOutputStream out = new FileOutputStream(file);
      screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.close();
      System.out.println("screenshot: " + file.getAbsolutePath());
    } finally {
      server.stop();
    }
  }

  /**
   * What the app needs of a device: an id (Robolectric's is empty), the contacts provider stand-in, the
   * backup account, known to the server stand-in and pointed at it (app status: a contacts backup
   * customer) and the system's sync manager. The app adds its sync account itself when its service starts.
   */
  public static void setUp(Context a_Context, SyncServerStub a_Server, String a_Login, String a_Password) throws Exception {
    Settings.Secure.putString(a_Context.getContentResolver(), Settings.Secure.ANDROID_ID, "3a7f29c1d04e5b68");
    Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    a_Server.setPassword(a_Login, a_Password);
    a_Server.setAppStatus(null, MobileBackupAppStatusManager.APP_STATUS_NAB);
    String url = "http://127.0.0.1:" + a_Server.getPort();
    new TVoxSyncAccount(a_Login, a_Password, url + "/sync", "", url + "/appstatus", "./Address", false, false, false)
        .create(a_Context);
    sSyncManager = new SyncManagerStub((Application) a_Context.getApplicationContext());
    sService = null;
  }

  /** The system's sync manager, which runs the syncs of the app's sync account */
  public static SyncManagerStub getSyncManager() {
    return sSyncManager;
  }

  /** Adds a contact to the device */
  public static void addContact(Context a_Context, String a_FamilyName, String a_GivenName) throws Exception {
    BContactList contacts = (BContactList) ContactFactory.getContactList(2, a_Context, null, false);
    Contact contact = contacts.createContact();
    contact.addStringArray(106, 0, new String[] { a_FamilyName, a_GivenName, null, null, null });
    contact.commit(null);
  }

  /** Creates and starts the service that the Application asked for */
  public static ServiceController<MobileBackupService> startService(Application a_App) {
    Intent intent = shadowOf(a_App).getNextStartedService();
    sService = Robolectric.buildService(MobileBackupService.class, intent).create().startCommand(0, 1);
    return sService;
  }

  /**
   * Runs the main looper, which background threads post to, and the syncs the app requested from the
   * system (through the service startService started), until a_Done; fails after 60 s
   */
  public static void idleUntil(Callable<Boolean> a_Done) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    while (!a_Done.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("still waiting after 60 s");
      }
      shadowOf(Looper.getMainLooper()).idle();
      if (sService != null) {
        sSyncManager.runRequestedSyncs(sService.get());
      }
      Thread.sleep(50);
    }
  }

  /** The alarm set with that action, or null */
  public static ScheduledAlarm alarm(Context a_Context, String a_Action) {
    AlarmManager alarms = (AlarmManager) a_Context.getSystemService(Context.ALARM_SERVICE);
    for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(a_Action)) {
        return alarm;
      }
    }
    return null;
  }

  /** The texts a user sees in a view, in order */
  private static String texts(View a_View) {
    if (a_View.getVisibility() != View.VISIBLE) {
      return "";
    }
    if (a_View instanceof TextView) {
      CharSequence text = ((TextView) a_View).getText();
      return text.length() == 0 ? "" : "[" + text + "] ";
    }
    StringBuilder texts = new StringBuilder();
    if (a_View instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) a_View).getChildCount(); i++) {
        texts.append(texts(((ViewGroup) a_View).getChildAt(i)));
      }
    }
    return texts.toString();
  }
}
