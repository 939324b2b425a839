package com.dalvato.app.service;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.dalvato.service.ServiceFactory;
import com.dalvato.service.impl.SimManager;
import com.dalvato.stubs.IccProviderStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What starts a job besides the user: SIM import, SMS, WAP push, the system's sync of the sync account */
@RunWith(RobolectricTestRunner.class)
public class SyncTriggersTest extends ServiceTestBase {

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

  @Test
  public void simManagerStartedByNameImportsTheSimEntriesAsContacts() throws Exception {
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
    startService(false, null);
    listen("com.dalvato.mobilebackup.UIImportBroadcastReceiver.action.importend");
    ServiceFactory.startService(app, SimManager.NAME, null);
    await("com.dalvato.mobilebackup.UIImportBroadcastReceiver.action.importend");
    // the name's suffix /W gives the phone's type: work
    assertEquals(Arrays.asList("Ann", "Joe Bloggs", "Mia"), data(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME));
    assertEquals(Arrays.asList("+33612345678 " + Phone.TYPE_WORK, "0698765432 " + Phone.TYPE_MOBILE),
        data(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE));
    assertEquals(Arrays.asList("mia@example.org"), data(Email.CONTENT_ITEM_TYPE, Email.ADDRESS));
  }
}
