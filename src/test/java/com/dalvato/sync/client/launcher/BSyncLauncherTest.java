package com.dalvato.sync.client.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;

import com.dalvato.stubs.SyncServerStub;
import com.dalvato.sync.client.engine.encoder.pim.contact.BContactObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.pim.ContactFactory;
import com.dalvato.sync.client.pim20.BContactList;
import com.dalvato.sync.client.provider.SyncProvider;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BSyncLauncherTest {

  private SyncTestSetup setup;
  private SyncServerStub server;
  private Context context;

  @Before
  public void start() throws Exception {
    setup = new SyncTestSetup();
    context = setup.context;
    server = setup.server;
  }

  @After
  public void stop() {
    server.stop();
  }

  private BContactList contacts() throws Exception {
    return (BContactList) ContactFactory.getContactList(2, context, null, false);
  }

  private int sync(int a_Mode) {
    return setup.sync(2, a_Mode);
  }

  private void addContact(BContactList a_List, String a_Last, String a_First, String a_Phone) throws Exception {
    Contact contact = a_List.createContact();
    contact.addStringArray(106, 0, new String[] { a_Last, a_First, null, null, null });
    contact.addString(115, 16, a_Phone);
    contact.commit(null);
  }

  private static byte[] vcard(String a_Name, String a_Phone) throws Exception {
    return ("BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + a_Name + ";;;\r\nTEL;X-UNTYPED,CELL:" + a_Phone
        + "\r\nEMAIL;HOME:" + a_Phone + "@example.org\r\nEND:VCARD\r\n").getBytes("UTF-8");
  }

  @Test
  public void backupSendsTheContactsToTheServer() throws Exception {
    BContactList list = contacts();
    addContact(list, "Lee", "Ann", "0611111111");
    addContact(list, "Roe", "Bob", "0622222222");
    addContact(list, "Day", "Cy", "0633333333");

    assertEquals(0, sync(203));

    Map<String, byte[]> items = server.getItems("ann", "./Address");
    assertEquals(3, items.size());
    String all = "";
    for (byte[] item : items.values()) {
      all += new String(item, "UTF-8");
    }
    assertTrue(all.contains("N:Roe;Bob;;;\r\nTEL;X-UNTYPED,CELL:0622222222"));
    SyncProvider.TVoxSyncHistory history = SyncProvider.loadHistory(context);
    assertEquals(0, history.Error);
    assertEquals(3, history.Databases.get(0).ResultsValues[0][0]);
  }

  @Test
  public void restoreWritesTheServerContactsIntoAnEmptyDevice() throws Exception {
    server.addItem("ann", "./Address", vcard("Lee;Ann", "0611111111"));
    server.addItem("ann", "./Address", vcard("Roe;Bob", "0622222222"));
    server.addItem("ann", "./Address", vcard("Day;Cy", "0633333333"));

    assertEquals(0, sync(205));

    BContactList list = contacts();
    assertEquals(3, list.count());
    Map<String, String> phones = new HashMap<String, String>();
    Enumeration<TSyncId> ids = list.ids(PIMList.MODE_CONTACT, new BContactObjectEncoder(list).getFields());
    while (ids.hasMoreElements()) {
      Contact contact = (Contact) ids.nextElement().getParameters();
      phones.put(contact.getStringArray(106, 0)[1], contact.getString(115, 0) + " " + contact.getString(103, 0));
    }
    assertEquals("0622222222 0622222222@example.org", phones.get("Bob"));
    assertEquals(3, phones.size());
  }

  /** The server's item whose data holds a text */
  private String serverItem(String a_Text) throws Exception {
    for (Map.Entry<String, byte[]> item : server.getItems("ann", "./Address").entrySet()) {
      if (new String(item.getValue(), "UTF-8").contains(a_Text)) {
        return item.getKey();
      }
    }
    return null;
  }

  @Test
  public void twoWaySyncCarriesAnEditOfEachSide() throws Exception {
    BContactList list = contacts();
    addContact(list, "Lee", "Ann", "0611111111");
    addContact(list, "Roe", "Bob", "0622222222");
    assertEquals(0, sync(200));
    assertEquals(2, server.getItems("ann", "./Address").size());

    // Ann's phone changes on the device, Bob's on the server
    ContentValues phone = new ContentValues();
    phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "0699999999");
    context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, phone,
        ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[] { "0611111111" });
    server.replaceItem("ann", "./Address", serverItem("0622222222"), vcard("Roe;Bob", "0688888888"));

    assertEquals(0, sync(200));

    assertEquals(2, server.getItems("ann", "./Address").size());
    assertTrue(serverItem("0699999999") != null && serverItem("0611111111") == null);
    assertEquals(2, list.count());
    String phones = "";
    Enumeration<TSyncId> ids = list.ids(PIMList.MODE_CONTACT, new BContactObjectEncoder(list).getFields());
    while (ids.hasMoreElements()) {
      phones += ((Contact) ids.nextElement().getParameters()).getString(115, 0) + " ";
    }
    assertTrue(phones, phones.contains("0699999999") && phones.contains("0688888888"));
  }

  @Test
  public void wrongPasswordIsRefusedAndChangesNothing() throws Exception {
    server.setPassword("ann", "other");
    BContactList list = contacts();
    addContact(list, "Lee", "Ann", "0611111111");

    assertEquals(8209, sync(203));

    assertEquals(0, server.getItems("ann", "./Address").size());
    assertEquals(1, list.count());
  }

  @Test
  public void photoLargerThanAMessageGoesAndComesBackInChunks() throws Exception {
    BContactList list = contacts();
    Contact contact = list.createContact();
    contact.addStringArray(106, 0, new String[] { "Lee", "Ann", null, null, null });
    byte[] photo = new byte[30000];
    new Random(1).nextBytes(photo);
    contact.addBinary(110, 1, photo, 0, photo.length);
    contact.commit(null);
    assertEquals(0, sync(203));
    context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), null, null);

    assertEquals(0, sync(205));

    Enumeration<TSyncId> ids = list.ids(PIMList.MODE_CONTACT, new BContactObjectEncoder(list).getFields());
    assertArrayEquals(photo, ((Contact) ids.nextElement().getParameters()).getBinary(110, 0));
    assertFalse(ids.hasMoreElements());
  }
}
