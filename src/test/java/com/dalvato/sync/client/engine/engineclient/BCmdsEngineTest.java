package com.dalvato.sync.client.engine.engineclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dalvato.example.EngineExtrasExample;
import com.dalvato.stubs.DeviceHost;
import com.dalvato.stubs.SyncServerStub;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server command tasks 2001-2003, started through BSyncLauncher as the example does */
@RunWith(RobolectricTestRunner.class)
public class BCmdsEngineTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private SyncServerStub server;
  private String ann, bob;

  @Before
  public void start() throws Exception {
    server = new SyncServerStub(0);
    DeviceHost.setUp(context, server, "ann", "secret");
    ann = server.addItem("ann", "./Address", EngineExtrasExample.vcard("Lee;Ann"));
    bob = server.addItem("ann", "./Address", EngineExtrasExample.vcard("Roe;Bob"));
  }

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void getItemsWritesTheAskedItemsOnTheDevice() throws Exception {
    server.addItem("ann", "./Address", EngineExtrasExample.vcard("Day;Cy"));

    assertEquals(0, EngineExtrasExample.startTask(context, 2001, new String[] { bob }, null));

    assertEquals(Arrays.asList("Bob"), EngineExtrasExample.contacts(context));
  }

  @Test
  public void numberOfChangesCountsTheServerItemsAndTheirSize() throws Exception {
    long size = EngineExtrasExample.vcard("Lee;Ann").length + EngineExtrasExample.vcard("Roe;Bob").length;

    assertArrayEquals(new long[] { 2, size }, EngineExtrasExample.numberOfChanges(context));
  }

  @Test
  public void deleteItemsRemovesThemFromTheServer() throws Exception {
    assertEquals(0, EngineExtrasExample.startTask(context, 2003, new String[] { bob }, null));

    assertEquals(Arrays.asList(ann), Arrays.asList(server.getItems("ann", "./Address").keySet().toArray()));
  }
}
