package com.dalvato.sync.client.pim20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract;

import com.dalvato.stubs.ContactsProviderStub;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.pim.ContactFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BContactListTest {

  private BContactList list;

  @Before
  public void openList() throws Exception {
    Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    // as BConnectorFactory opens the contact list
    list = (BContactList) ContactFactory.getContactList(1, RuntimeEnvironment.getApplication(), null, false);
  }

  @Test
  public void savedContactKeepsItsFieldsWhenReloaded() throws Exception {
    Contact contact = list.createContact();
    contact.addStringArray(106, 0, new String[] { "Lee", "Ann", null, null, null });
    contact.addString(115, 16, "0612345678");
    contact.addString(115, 512, "0199999999");
    contact.addString(103, 8, "ann@example.org");
    contact.addString(116, 0, "Engineer");
    contact.commit(null);
    assertEquals(1, list.count());

    // the fields the vCard encoder declares for these values
    BFields fields = new BFields(list);
    fields.addField(106, "N");
    fields.addField(115, "TEL");
    fields.addAttributes(115, 16, "X-UNTYPED,CELL");
    fields.addAttributes(115, 512, "WORK,VOICE");
    fields.addField(103, "EMAIL");
    fields.addAttributes(103, 8, "HOME");
    fields.addField(116, "TITLE");
    PIMItem back = list.getItem(Long.parseLong(contact.getId()), true, fields);
    assertArrayEquals(new String[] { "Lee", "Ann", null, null, null }, back.getStringArray(106, 0));
    assertEquals(2, back.countValues(115));
    assertEquals("0612345678", back.getString(115, 0));
    assertEquals(16, back.getAttributes(115, 0));
    assertEquals("0199999999", back.getString(115, 1));
    assertEquals(512, back.getAttributes(115, 1));
    assertEquals("ann@example.org", back.getString(103, 0));
    assertEquals(8, back.getAttributes(103, 0));
    assertEquals("Engineer", back.getString(116, 0));
  }

  @Test
  public void contactWithEveryFieldListsThemAll() throws Exception {
    Contact contact = list.createContact();
    contact.addString(105, 0, "Ann Lee");
    contact.addStringArray(106, 0, new String[] { "Lee", "Ann", null, null, null });
    contact.addString(107, 0, "Annie");
    contact.addStringArray(109, 0, new String[] { "Acme" });
    contact.addString(116, 0, "Engineer");
    contact.addString(115, 16, "0612345678");
    contact.addString(103, 8, "ann@example.org");
    contact.addString(1100, 0, "ann@im.example.org");
    contact.addString(108, 0, "Met at the fair");
    contact.addStringArray(100, 8, new String[] { null, null, "1 Main St", "Lyon", null, "69001", "France" });
    contact.addDate(101, 0, 0L);
    contact.addDate(119, 0, 0L);
    contact.addString(118, 0, "http://example.org");
    contact.addBinary(110, 1, new byte[] { 1 }, 0, 1);
    // the 14 fields above and the favourite flag (1315)
    assertEquals(15, contact.getFields().length);
  }
}
