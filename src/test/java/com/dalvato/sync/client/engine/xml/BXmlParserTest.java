package com.dalvato.sync.client.engine.xml;

import static org.junit.Assert.assertEquals;

import com.dalvato.example.EngineExtrasExample;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BXmlParserTest {

  @Test
  public void documentBecomesEventCalls() throws Exception {
    assertEquals(Arrays.asList("start contacts {}", "start contact {id=1, kind=home}", "start name {}", "data Ann Lee",
        "end name", "end contact", "end contacts"),
        EngineExtrasExample.parse("<contacts><contact id=\"1\" kind=\"home\"><name>Ann Lee</name></contact></contacts>"));
  }
}
