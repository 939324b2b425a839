package com.dalvato.sync.client.engine.encoder.pim.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract;

import com.dalvato.stubs.ContactsProviderStub;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.pim.ContactFactory;
import com.dalvato.sync.client.pim20.BContactList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BContactObjectEncoderTest {

  private BContactList list;

  @Before
  public void openList() throws Exception {
    Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    list = (BContactList) ContactFactory.getContactList(2, RuntimeEnvironment.getApplication(), null, false);
  }

  @Test
  public void contactEncodedToVCardDecodesIntoTheSameFields() throws Exception {
    Contact contact = list.createContact();
    contact.addStringArray(106, 0, new String[] { "Lee", "Ann", null, "Dr", null });
    contact.addString(115, 16, "0612345678");
    contact.addString(115, 512, "0199999999");
    contact.addString(115, 8, "0144444444");
    contact.addString(103, 512, "ann@example.org");
    contact.addStringArray(100, 8, new String[] { null, null, "1 Main St", "Lyon", null, "69001", "France" });
    contact.addString(108, 0, "Met at the fair; call back");
    byte[] photo = new byte[300];
    for (int i = 0; i < photo.length; i++) {
      photo[i] = (byte) (i * 7);
    }
    contact.addBinary(110, 1, photo, 0, photo.length);

    byte[] vcard = new BContactObjectEncoder(list).encode(contact);
    Contact back = list.createContact();
    new BContactObjectEncoder(list).decode(false, vcard, back);

    assertArrayEquals(new String[] { "Lee", "Ann", null, "Dr", null }, back.getStringArray(106, 0));
    assertEquals(3, back.countValues(115));
    for (int i = 0; i < 3; i++) {
      assertEquals(contact.getString(115, i), back.getString(115, i));
      assertEquals(contact.getAttributes(115, i), back.getAttributes(115, i));
    }
    assertEquals("ann@example.org", back.getString(103, 0));
    assertEquals(512, back.getAttributes(103, 0));
    assertArrayEquals(contact.getStringArray(100, 0), back.getStringArray(100, 0));
    assertEquals(8, back.getAttributes(100, 0));
    assertEquals("Met at the fair; call back", back.getString(108, 0));
    assertArrayEquals(photo, back.getBinary(110, 0));
  }

  @Test
  public void escapedValuesAndFoldedLinesDecode() throws Exception {
    String vcard = "BEGIN:VCARD\r\nVERSION:2.1\r\n"
        + "N:O\\;Brien;Pat\\\\;;;\r\n"
        + "NOTE:first part and\r\n  the second\\, with a \\\\ and a \\; in it\r\n"
        + "TEL;X-UNTYPED,CELL:06123\r\n 45678\r\n"
        + "END:VCARD\r\n";
    Contact back = list.createContact();
    new BContactObjectEncoder(list).decode(false, vcard.getBytes("UTF-8"), back);

    assertArrayEquals(new String[] { "O;Brien", "Pat\\", null, null, null }, back.getStringArray(106, 0));
    assertEquals("first part and the second, with a \\ and a ; in it", back.getString(108, 0));
    assertEquals("0612345678", back.getString(115, 0));
    assertEquals(16, back.getAttributes(115, 0));
  }
}
