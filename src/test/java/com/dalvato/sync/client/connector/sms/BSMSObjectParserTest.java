package com.dalvato.sync.client.connector.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import org.junit.Test;

public class BSMSObjectParserTest {

  @Test
  public void encodedSmsIsReadBackUnchanged() throws Exception {
    TSMS sms = new TSMS();
    sms.mFolder = "Outbox";
    sms.mReceived = 1614834367000L;
    sms.mSender = "+33612345678";
    sms.mSubject = "Hi";
    sms.mNbAttachments = 1;
    sms.mAttachments = new ArrayList<TSMS.TSMSAttachment>();
    TSMS.TSMSAttachment body = new TSMS.TSMSAttachment();
    body.Name = "body";
    body.MimeType = "text/plain";
    body.Body = "Hello, été".getBytes("UTF-8");
    sms.mAttachments.add(body);

    TSMS read = new TSMS();
    new BSMSObjectParser(read).parse(new BSMSObjectEncoder(sms).encode(false));

    assertEquals("Outbox", read.mFolder);
    assertEquals(sms.mReceived, read.mReceived);
    assertEquals(sms.mSender, read.mSender);
    assertEquals("Hi", read.mSubject);
    assertEquals(1, read.mAttachments.size());
    TSMS.TSMSAttachment att = read.mAttachments.get(0);
    assertEquals("body", att.Name);
    assertEquals("text/plain", att.MimeType);
    assertArrayEquals(body.Body, att.Body);
  }
}
