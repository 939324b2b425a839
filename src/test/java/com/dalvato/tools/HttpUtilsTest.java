package com.dalvato.tools;

import static org.junit.Assert.assertEquals;

import com.dalvato.example.EngineExtrasExample;
import com.dalvato.stubs.SyncServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

  @Test
  public void postedTextIsAnsweredAndReadBack() throws Exception {
    SyncServerStub server = new SyncServerStub(0);
    try {
      String url = "http://127.0.0.1:" + server.getPort() + "/notes/1";

      assertEquals("Call Bob back", EngineExtrasExample.post(url, "Call Bob back"));
      assertEquals("Call Bob back", HttpUtils.get(url, "test"));
    } finally {
      server.stop();
    }
  }
}
