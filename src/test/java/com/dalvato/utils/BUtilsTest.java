package com.dalvato.utils;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.Base64;
import org.junit.Test;

public class BUtilsTest {

  @Test
  public void md5CredentialFollowsSyncML() throws Exception {
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    String user = Base64.getEncoder().encodeToString(md5.digest("bob:secret".getBytes("UTF-8")));
    String expected = Base64.getEncoder().encodeToString(md5.digest((user + ":nonce42").getBytes("UTF-8")));
    assertEquals(expected, BUtils.getMD5Key("bob", "secret", "nonce42"));
  }

  @Test
  public void utcDateRoundTrip() {
    long instant = 1614834367000L; // 2021-03-04 05:06:07 GMT
    String utc = BUtils.dateToUTC(instant);
    assertEquals("20210304T050607Z", utc);
    assertEquals(instant, BUtils.UTCToDate(utc).getTime());
    // the SMS parser reads the date the SMS encoder writes with toLong
    assertEquals(instant, BUtils.toLong(utc));
  }
}
