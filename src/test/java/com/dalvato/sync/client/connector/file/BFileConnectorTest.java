package com.dalvato.sync.client.connector.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.dalvato.stubs.MediaStoreStub;
import com.dalvato.sync.client.launcher.SyncTestSetup;
import com.dalvato.tools.IoUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BFileConnectorTest {

  private static final Uri PHOTOS = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

  private SyncTestSetup setup;
  private ContentResolver resolver;

  @Before
  public void start() throws Exception {
    setup = new SyncTestSetup();
    Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
    resolver = setup.context.getContentResolver();
  }

  @After
  public void stop() {
    setup.server.stop();
  }

  private byte[] addPhoto(String a_Name, int a_Size) throws Exception {
    byte[] data = new byte[a_Size];
    new Random(a_Size).nextBytes(data);
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DISPLAY_NAME, a_Name);
    OutputStream out = resolver.openOutputStream(resolver.insert(PHOTOS, values));
    out.write(data);
    out.close();
    return data;
  }

  /** @return the content of each photo of the store, by name */
  private Map<String, byte[]> photos() throws Exception {
    Map<String, byte[]> photos = new HashMap<String, byte[]>();
    Cursor c = resolver.query(PHOTOS, new String[] { "_id", "_display_name" }, null, null, null);
    while (c.moveToNext()) {
      InputStream in = resolver.openInputStream(ContentUris.withAppendedId(PHOTOS, c.getLong(0)));
      photos.put(c.getString(1), IoUtils.inputStreamToByteArray(in));
      in.close();
    }
    c.close();
    return photos;
  }

  @Test
  public void photosGoToTheServerAndComeBackByteForByteALargeOneInChunks() throws Exception {
    byte[] beach = addPhoto("beach.jpg", 3000);
    // larger than a message (10000 bytes): it goes and comes back in chunks
    byte[] party = addPhoto("party.png", 25000);

    assertEquals(0, setup.sync(4, 203));

    Map<String, byte[]> items = setup.server.getItems("ann", "./Files");
    assertEquals(2, items.size());
    String all = "";
    for (byte[] item : items.values()) {
      all += new String(item, "ISO-8859-1");
    }
    assertTrue(all.contains("beach.jpg") && all.contains(new String(beach, "ISO-8859-1")));
    assertTrue(all.contains("party.png") && all.contains(new String(party, "ISO-8859-1")));

    resolver.delete(PHOTOS, null, null);
    assertEquals(0, setup.sync(4, 205));

    Map<String, byte[]> photos = photos();
    assertEquals(2, photos.size());
    assertArrayEquals(beach, photos.get("beach.jpg"));
    assertArrayEquals(party, photos.get("party.png"));
  }
}
