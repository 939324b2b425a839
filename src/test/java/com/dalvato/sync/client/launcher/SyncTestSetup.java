package com.dalvato.sync.client.launcher;

import android.content.Context;

import com.dalvato.stubs.DeviceHost;
import com.dalvato.stubs.SyncServerStub;
import com.dalvato.sync.client.connector.factory.BConnectorFactory;
import com.dalvato.sync.client.engine.parser.PARSERENUM;

import org.robolectric.RuntimeEnvironment;

/**
 * What a test of a sync through BSyncLauncher needs (DeviceHost.setUp) with the server stand-in
 * and the account ann / secret, and a sync started as the service starts one.
 */
public class SyncTestSetup {

  public final Context context;
  public final SyncServerStub server;

  public SyncTestSetup() throws Exception {
    context = RuntimeEnvironment.getApplication();
    server = new SyncServerStub(0);
    DeviceHost.setUp(context, server, "ann", "secret");
  }

  /** As service BSyncManager.startSync starts a sync of one database (messages of 10000 bytes at most) */
  public int sync(int a_DbId, int a_Mode) {
    BSyncLauncher launcher = new BSyncLauncher(context, false, "MobileBackup", "en", 2,
        new BConnectorFactory(false), null, false, 30000, 10000, 1, 500);
    return launcher.startSync(new int[] { a_DbId }, new int[] { a_Mode },
        new String[] { BConnectorFactory.getDataBaseName(a_DbId) },
        new Object[] { BConnectorFactory.newConnectorParameter(a_DbId, context, "", false) }, null,
        PARSERENUM.SyncMode.isSlowMode(a_Mode), false, false, false, true, false, false);
  }
}
