package com.dalvato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

  @Test
  public void loadsAppConfigXml() {
    Context context = RuntimeEnvironment.getApplication();
    AppConfig.SYNC_SERVER_URL = "";
    AppConfig.BACKUP_PRODUCT = false;
    new AppConfig(context.getResources());
    assertEquals("http://127.0.0.1:18080/sync", AppConfig.SYNC_SERVER_URL);
    assertEquals("http://127.0.0.1:18080/appstatus", AppConfig.APP_STATUS_URL);
    // ProductLineSync is inverted: false makes this the backup product
    assertTrue(AppConfig.BACKUP_PRODUCT);
  }

  @Test
  public void serviceStatusTimeoutIsSetByItsOwnElement() {
    AppConfig config = new AppConfig(RuntimeEnvironment.getApplication().getResources());
    config.parameter("ServiceStatusTimeout", "5000");
    try {
      assertEquals(5000, AppConfig.SERVICE_STATUS_TIMEOUT);
    } finally {
      AppConfig.SERVICE_STATUS_TIMEOUT = 20000;
    }
  }
}
