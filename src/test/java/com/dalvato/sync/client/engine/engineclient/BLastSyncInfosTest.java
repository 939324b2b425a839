package com.dalvato.sync.client.engine.engineclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BLastSyncInfosTest {

  @Test
  public void savedInfosAreLoadedAfterARestart() {
    Context context = RuntimeEnvironment.getApplication();
    BLastSyncInfos infos = new BLastSyncInfos(context);
    infos.setObjectIdCustomPrefix("client1");
    infos.setFirstSync(2, false);

    BLastSyncInfos restarted = new BLastSyncInfos(context);
    restarted.setObjectIdCustomPrefix("client1");
    restarted.load();
    assertEquals(Boolean.FALSE, restarted.getFirstSync(2));

    BLastSyncInfos otherClient = new BLastSyncInfos(context);
    otherClient.setObjectIdCustomPrefix("client2");
    otherClient.load();
    assertNull(otherClient.getFirstSync(2));
  }
}
