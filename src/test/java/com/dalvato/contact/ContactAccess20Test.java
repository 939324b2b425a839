package com.dalvato.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccount20;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.TSyncUtils;
import com.dalvato.stubs.ContactsProviderStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactAccess20Test {

  private Context mContext;
  private ContactAccess mAccess;

  @Before
  public void setUp() {
    Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    mContext = RuntimeEnvironment.getApplication();
    mAccess = ContactAccessFactory.create(mContext);
  }

  /** Adds a contact as SimImport does: a given name with a phone and an e-mail row. */
  private ContactHandle addSimContact(ContactAccount a_Account, String a_Name, String a_Phone) {
    ContentValues core = new ContentValues();
    core.put("NAME_GIVEN_NAME", a_Name);
    ContentValues phone = new ContentValues();
    phone.put("KING", 16);
    phone.put("PHONE_NUMBER", a_Phone);
    phone.put("PHONE_TYPE", 2);
    ContentValues email = new ContentValues();
    email.put("KING", 1);
    email.put("EMAIL_DATA", a_Name + "@example.org");
    email.put("EMAIL_TYPE", 2);
    List<ContentValues> rows = Arrays.asList(phone, email);
    return a_Account == null ? mAccess.add(core, rows) : mAccess.add(a_Account, core, rows);
  }

  private static List<String> fields(ContactAccess.ContactFieldsIterator a_It) {
    List<String> out = new ArrayList<String>();
    while (a_It.hasNext()) {
      ContactAccess.ContactField f = a_It.next();
      out.add(f.Kind + ":" + (f.Kind == 128 ? f.Data2 : f.Type + ":" + f.Data1));
    }
    a_It.close();
    return out;
  }

  @Test
  public void simImportContactIsReadBack() {
    ContactHandle handle = addSimContact(null, "Ann", "0612345678");
    assertFalse(handle.isEmpty());
    assertTrue(handle.ContactId > 0);
    assertNotNull(handle.LookupKey);

    ContactAccess.ContactField work = new ContactAccess.ContactField();
    work.Kind = 16;
    work.Type = 3;
    work.Data1 = "0199999999";
    assertNotNull(mAccess.addField(handle, work));

    // e-mails have no mobile type: SimImport's type 2 is stored as "other" (7)
    List<String> read = fields(mAccess.getFields(handle, ContactAccess.KIND_ALL));
    assertEquals(4, read.size());
    assertTrue(read.toString(), read.containsAll(Arrays.asList(
        "128:Ann", "16:2:0612345678", "16:3:0199999999", "1:7:Ann@example.org")));
  }

  @Test
  public void deleteAllContactsEmptiesOnlyTheAccount() {
    ContactAccount other = ContactAccountFactory.createEmpty(mContext);
    other.name = "o'neil@example.org";
    other.type = "com.example";
    addSimContact(null, "Ann", "0612345678");
    addSimContact(null, "Bob", "0687654321");
    addSimContact(other, "Cy", "0611111111");

    // as MobileBackupFirstUseManager builds the account it hands to TSyncUtils
    ContactAccount account = ContactAccountFactory.createEmpty();
    account.name = AppConfig.SYNC_ACCOUNT_NAME;
    account.type = AppConfig.SYNC_ACCOUNT_TYPE;
    assertEquals(2, TSyncUtils.getContactCount(mContext, account));
    assertEquals(2, TSyncUtils.deleteContacts(mContext, account));
    assertEquals(0, TSyncUtils.getContactCount(mContext, account));
    assertEquals(1, TSyncUtils.getContactCount(mContext, other));
    assertEquals(1, TSyncUtils.deleteContacts(mContext, other));
  }

  @Test
  public void excludingAnAccountKeepsTheOtherAccountsOfItsType() {
    addSimContact(null, "Ann", "0612345678");
    ContactAccount20 readOnly = new ContactAccount20(mContext, "ro@example.org", AppConfig.SYNC_ACCOUNT_TYPE, true);
    String selection = new ContactAccount20(mContext)
        .getQuerySelectionExcludeAccount(new ContactAccount20[] { readOnly }).toString();
    Cursor rows = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
        new String[] { ContactsContract.RawContacts._ID }, selection, null, null);
    assertEquals(1, rows.getCount());
    rows.close();
  }
}
