package com.dalvato.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.dalvato.MobileBackup.MobileBackup;
import com.dalvato.app.AppConfig;
import com.dalvato.stubs.DeviceHost;
import com.dalvato.stubs.IccProviderStub;
import com.dalvato.sync.client.ab_provider.pim20.LoginActivity;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.UIImportBroadcastReceiver;
import com.dalvato.widget.ImportProgressDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What starts a job besides the user: SIM import, SMS, WAP push, the system's sync of the sync account */
@RunWith(RobolectricTestRunner.class)
public class SyncTriggersTest extends ServiceTestBase {
  private static final Uri INBOX = Uri.parse("content://sms/inbox");

  /** The data rows of that kind in the contacts: their columns joined by spaces */
  private List<String> data(String a_MimeType, String... a_Columns) {
    List<String> rows = new ArrayList<String>();
    Cursor cursor = app.getContentResolver().query(Data.CONTENT_URI, a_Columns, Data.MIMETYPE + "=?",
        new String[] { a_MimeType }, null);
    while (cursor.moveToNext()) {
      StringBuilder row = new StringBuilder(cursor.getString(0));
      for (int i = 1; i < a_Columns.length; i++) {
        row.append(' ').append(cursor.getString(i));
      }
      rows.add(row.toString());
    }
    cursor.close();
    return rows;
  }

  /**
   * An SMS as the system hands it over (ordered SMS_RECEIVED): one SMS-DELIVER PDU (GSM 03.40) of that text in
   * the 7-bit default alphabet, where letters, digits and + / = . : keep their ASCII codes; the SMS app put it
   * in the inbox
   */
  private void receiveSms(String a_Text) {
    ContentValues sms = new ContentValues();
    sms.put("address", "+33600000000");
    sms.put("body", a_Text);
    app.getContentResolver().insert(INBOX, sms);
    ByteArrayOutputStream pdu = new ByteArrayOutputStream();
    // no SMSC; SMS-DELIVER, no more messages; from +33600000000; protocol 0; 7-bit; 2026-12-16 12:34:56 UTC
    byte[] header = { 0, 0x04, 11, (byte) 0x91, 0x33, 0x06, 0, 0, 0, (byte) 0xF0, 0, 0, 0x62, 0x21, 0x61, 0x21,
        0x43, 0x65, 0, (byte) a_Text.length() };
    pdu.write(header, 0, header.length);
    int[] septets = new int[(a_Text.length() * 7 + 7) / 8];
    for (int i = 0; i < a_Text.length(); i++) {
      int bit = i * 7;
      septets[bit / 8] |= a_Text.charAt(i) << (bit % 8);
      if (bit % 8 > 1) {
        septets[bit / 8 + 1] |= a_Text.charAt(i) >> (8 - bit % 8);
      }
    }
    for (int septet : septets) {
      pdu.write(septet & 0xFF);
    }
    app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
        .putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp"), null);
  }

  @Test
  public void firstUseImportsTheSimEntriesAsContactsWhileTheLauncherShowsTheProgress() throws Exception {
    Robolectric.setupContentProvider(IccProviderStub.class, "icc");
    Uri adn = Uri.parse("content://icc/adn");
    ContentValues entry = new ContentValues();
    entry.put("tag", "Joe Bloggs/W");
    entry.put("number", "+33612345678");
    app.getContentResolver().insert(adn, entry);
    entry.put("tag", "Mia");
    entry.put("number", "0698765432");
    entry.put("emails", "mia@example.org");
    app.getContentResolver().insert(adn, entry);
    // the server does not know the device: delete its contacts, import the SIM (SimManager), back up
    server.setAppStatus(null, MobileBackupAppStatusManager.APP_STATUS_NOT_FOUND);
    Robolectric.setupActivity(MobileBackup.class);
    listen(UIImportBroadcastReceiver.ACTION_END);
    startService(true, "8933000000000000001");
    await(UIImportBroadcastReceiver.ACTION_END);
    ImportProgressDialog progress = (ImportProgressDialog) ShadowDialog.getLatestDialog();
    assertEquals(2, progress.getMax());
    assertFalse(progress.isShowing());
    // the name's suffix /W gives the phone's type: work
    assertEquals(Arrays.asList("Joe Bloggs", "Mia"), data(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME));
    assertEquals(Arrays.asList("+33612345678 " + Phone.TYPE_WORK, "0698765432 " + Phone.TYPE_MOBILE),
        data(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE));
    assertEquals(Arrays.asList("mia@example.org"), data(Email.CONTENT_ITEM_TYPE, Email.ADDRESS));
    assertTrue(await(SYNC + "syncterminated").getBooleanExtra("syncok", false));
    assertEquals(2, server.getItems("ann", "./Address").size());
  }

  @Test
  public void settingsSmsChangesTheServerUrlAndTheBackupSchedule() throws Exception {
    startService(false, null);
    String url = "http://127.0.0.1:" + server.getPort() + "/backup";
    ByteArrayOutputStream settings = new ByteArrayOutputStream();
    // (a byte skipped,) replace, 3 settings of group, id, value type, length, value: URL; weekly; on Wednesday
    settings.write(new byte[] { 0, 1, 3, 0, 2, 1, (byte) url.length() });
    settings.write(url.getBytes("US-ASCII"));
    settings.write(new byte[] { 13, 101, 2, 1, 4, 13, 102, 2, 1, 2 });
    receiveSms("0051" + "312E31" + Base64.getEncoder().encodeToString(settings.toByteArray()) + "00");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(url, TVoxSyncAccount.getDefault(app, 0).SyncServerUrl);
    assertEquals(3, app.getSharedPreferences("Settings", 0).getInt("backupmode", 0));
    assertEquals(Calendar.WEDNESDAY, app.getSharedPreferences("Settings", 0).getInt("autosyncdayofweek", 0));
    // the SMS, for the app alone, left the inbox
    Cursor inbox = app.getContentResolver().query(INBOX, null, null, null, null);
    assertEquals(0, inbox.getCount());
    inbox.close();
    // the schedule is set again on its own thread
    DeviceHost.idleUntil(() -> DeviceHost.alarm(app, REMINDER) != null
        && DeviceHost.alarm(app, REMINDER).getIntervalMs() == 7 * AlarmManager.INTERVAL_DAY);
  }

  @Test
  public void restoreAlertSmsBringsTheServerContactsToTheDevice() throws Exception {
    server.addItem("ann", "./Address",
        "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Roe;Bob;;;\r\nTEL;CELL:0622222222\r\nEND:VCARD\r\n".getBytes("UTF-8"));
    startService(false, null);
    // restore, 1 connector: contacts (1), its mode unset: the restore's, no parameter
    receiveSms("004F" + "312E31" + "02" + "01" + "00000001" + "00000000" + "00" + "00");
    assertTrue(await(SYNC + "syncterminated").getBooleanExtra("syncok", false));
    // the device's own contact stays
    assertEquals(Arrays.asList("Ann", "Bob"), data(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME));
  }

  @Test
  public void serverAlertedWapPushSyncsTheContacts() throws Exception {
    startService(false, null);
    byte[] serverId = "MobileBackupServer".getBytes("US-ASCII");
    byte[] uri = "./Address".getBytes("US-ASCII");
    ByteArrayOutputStream san = new ByteArrayOutputStream();
    // the digest (the client does not check it), then the SyncML DS 1.2 notification: version 1.2, background,
    // server-initiated, session 1, the server's id, 1 sync: two-way (206) of text/x-vcard at ./Address
    san.write(new byte[16]);
    san.write(new byte[] { 0x03, 0x18, 0, 0, 0, 0, 1, (byte) serverId.length });
    san.write(serverId);
    san.write(new byte[] { 0x10, 0x60, 0, 0, 0x07, (byte) uri.length });
    san.write(uri);
    app.sendOrderedBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
        .setType("application/vnd.syncml.ds.notification").putExtra("data", san.toByteArray()), null);
    assertSyncedOk();
  }

  @Test
  public void accountAddedAgainThroughLoginActivityGetsTheSyncTheSystemRuns() throws Exception {
    startService(false, null);
    AccountManager accounts = AccountManager.get(app);
    Account account = new Account(AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE);
    // the service added it on its first start
    assertEquals(Arrays.asList(account), Arrays.asList(accounts.getAccountsByType(AppConfig.SYNC_ACCOUNT_TYPE)));
    // removed in the system's account settings (the service resets), then added there: the authenticator
    // hands over LoginActivity, which adds it
    accounts.removeAccountExplicitly(account);
    shadowOf(Looper.getMainLooper()).idle();
    Intent login = DeviceHost.getSyncManager().addAccount(service.get()).getParcelable(AccountManager.KEY_INTENT);
    Activity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(Arrays.asList(account), Arrays.asList(accounts.getAccountsByType(AppConfig.SYNC_ACCOUNT_TYPE)));
    // "sync now" there: refused as a first use after the reset, which leads to the first sync
    Bundle extras = new Bundle();
    extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
    assertEquals(8228, await(SYNC + "synccannotstart").getIntExtra("syncretcode", 0));
    assertSyncedOk();
  }
}
