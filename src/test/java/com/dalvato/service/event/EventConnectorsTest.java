package com.dalvato.service.event;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.dalvato.example.EngineExtrasExample;
import com.dalvato.stubs.DeviceHost;
import com.dalvato.stubs.SyncServerStub;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The feed and message connectors back up logged events, handed out by the example's factory */
@RunWith(RobolectricTestRunner.class)
public class EventConnectorsTest {

  private SyncServerStub server;

  @Test
  public void loggedCallAndSmsGoToTheFeedsAndTheMessagesOfTheServer() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    server = new SyncServerStub(0);
    try {
      DeviceHost.setUp(context, server, "ann", "secret");
      EngineExtrasExample.logEvents(context, "0622222222", "0611111111", "See you at 8");
      // the listing grouped by type keeps the caller's selection and its arguments
      Cursor grouped = context.getContentResolver().query(Event.CONTENT_GROUP_BY_TYPE_URI, null,
          "_type=?", new String[] {"101"}, null);
      assertEquals(1, grouped.getCount());
      grouped.close();

      assertEquals(0, EngineExtrasExample.backUpEvents(context));

      assertEquals("100 3 0622222222 null", item("./feeds"));
      assertEquals("101 1 0611111111 See you at 8", item("./messages"));
    } finally {
      server.stop();
    }
  }

  /** The one item of a database of the server, read back as an event */
  private String item(String a_Db) throws Exception {
    Map<String, byte[]> items = server.getItems("ann", a_Db);
    assertEquals(1, items.size());
    TEvent event = new TEvent();
    new BFeedObjectParser(event).parse(items.values().iterator().next());
    return event.Type + " " + event.Status + " " + event.Msisdn + " " + event.Data;
  }
}
