/*
 * Holds the app's settings as static fields with built-in defaults, and overwrites some of them
 * from an XML resource when it is constructed with Resources. That constructor calls parse on
 * R.xml.appconfig. parse walks the pull-parser events and, for each start tag whose first
 * attribute is named "value", passes the tag name and that value to parameter. parameter matches
 * the name without regard to case and writes the matching static field. Because the fields are
 * static, the whole process shares them, and readers see parsed values only after an AppConfig has
 * been constructed.
 */
package com.dalvato.app;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.KeyEvent;

import com.dalvato.sync.MobileBackup2.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppConfig {

  public static final String PRODUCT_LANGUAGE = "en";

  public static final String PRODUCT_NAME = "mobilebackup";

  public static final String PRODUCT_LINE_SYNC = "sync";
  public static final String PRODUCT_LINE_BACKUP = "backup";

  public static final String PREFS_NAME = "Settings";

  // Mobile backup tag
  public static final String TAG_SRV = "MOBILEBACKUP_SRV";

  public static final String TAG_APP = "MOBILEBACKUP";

  /***************************************************************************/
  /* GLOBAL DEBUG & BEHAVIOR */
  /***************************************************************************/

  public static boolean DEBUG = true;

  public static boolean VERBOSE = true;

  public static final boolean FONT_ENABLED = false;

  // Display a "delete confirmation" window
  public static final boolean DISPLAY_DELETE_CONFIRMATION = true;

  public static boolean MENU_DEBUG = true;

  public static final boolean DEBUG_REMINDER = false;

  public static boolean DEBUG_APP_STATUS = false;

  public static int DEBUG_APP_STATUS_VALUE = 1;

  public static String SYNC_SERVER_URL = "";

  public static String APP_STATUS_URL = "";

  /**
   * The default of 20000 is kept unless a "ServiceStatusTimeout" entry is parsed. That entry goes
   * through Integer.parseInt, so its text must be a plain decimal integer.
   */
  public static int SERVICE_STATUS_TIMEOUT = 20000;

  public static boolean LAUNCH_SIM_IMPORT = true;

  public static int AFTER_N_CHANGES = 0;

  public static final int MASK_TYPE = 0;

  public static boolean AUTH_MSISDN = false;

  public static boolean BACKUP_PRODUCT = false;

  public static boolean SYNC_OVER_WIFI = false;

  public static boolean SYNC_WHILE_ROAMING = false;

  public static boolean EDIT_SYNC_URL = false;

  public static boolean SYNC_HIDE_AUTO = false;

  // Send key settings use ALT
  public static boolean KEY_SETTINGS_USE_ALT = true;

  // Set key settings
  public static int KEY_SETTINGS = 31;

  public static final boolean ENABLE_CUSTOM_DEFAULT_CONTACT_ACCOUNT = true;

  public static boolean SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN = true;

  public static boolean ENABLE_CUSTOM_XVOXKEY = false;

  public static boolean ENABLE_ACCOUNT_REMOVAL = false;

  public static String SYNC_ACCOUNT_NAME = "T-Mobile Contacts";

  public static String SYNC_ACCOUNT_TYPE = "vnd.tmobileus.contact.phone";

  public static final boolean SYNC_ADAPTER_LOGIN_ACTIVITY = false;

  public static boolean UNGROUPED_VISIBLE = true;

  public static boolean STOP_IF_NO_SYNC_ACCOUNT = true;

  public static final int SCREEN_SAVER_SHUTDOWN_DELAY = 0;

  // Constructor

  public AppConfig() {
  }

  /**
   * Constructor
   */
  public AppConfig(final Resources a_Ressources) {
    // Get configuration from file
    parse(a_Ressources, R.xml.appconfig);
  }

  /**
   * The parser
   */
  protected void parse(final Resources a_Ressources, final int a_Id) {
    // getXml opens a parser on the compiled XML resource. The finally block closes it whether the
    // loop ends at END_DOCUMENT or leaves through one of the catch clauses.
    XmlResourceParser xpp = a_Ressources.getXml(a_Id);
    try {
      // While not eof
      int eventType = xpp.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        switch (eventType) {
          // Begin parsing
        case XmlPullParser.START_DOCUMENT:
          // Ignore
          break;
        case XmlPullParser.END_DOCUMENT:
          // Ignore
          break;
        case XmlPullParser.START_TAG: {
          // Is Attributes available ?
          if ((xpp.getAttributeCount() > 0) && (xpp.getAttributeName(0).equals("value"))) {
            // Only attribute index 0 is checked. For example, <Debug value="false"/> calls
            // parameter("Debug", "false"), but a tag whose "value" attribute is not its first
            // attribute is skipped entirely.
            parameter(xpp.getName(), xpp.getAttributeValue(0));
          }
        }
          break;
        case XmlPullParser.END_TAG: {
          // Ignore
        }
          break;
        case XmlPullParser.TEXT: {
          // Ignore
        }
          break;
        }
        // Go to next element
        eventType = xpp.next();
      }
    }
    catch (IOException ex) {
      // An IO or XML error stops the walk where it happened. Settings applied before that point
      // stay set, and later entries keep their defaults. The error is logged only if DEBUG is true
      // at that moment, and an earlier "Debug" entry may already have changed DEBUG.
      if (AppConfig.DEBUG) {
        Log.e(TAG_APP, "AppConfig ", ex);
      }
    }
    catch (XmlPullParserException ex) {
      if (AppConfig.DEBUG) {
        Log.e(TAG_APP, "AppConfig ", ex);
      }
    }
    finally {
      xpp.close();
    }
  }

  /**
   * The parsed attribute values
   */
  public void parameter(String a_Name, final String a_Value) {

    // Branches are tried in order and the first name that matches wins. A name that matches no
    // branch changes nothing. Boolean entries use Boolean.parseBoolean, so any text other than
    // "true" (in any case) gives false.
    if (a_Name.equalsIgnoreCase("Debug")) {
      DEBUG = Boolean.parseBoolean(a_Value);

    }
    else if (a_Name.equalsIgnoreCase("Verbose")) {
      VERBOSE = Boolean.parseBoolean(a_Value);

    }
    else if (a_Name.equalsIgnoreCase("MenuDebug")) {
      MENU_DEBUG = Boolean.parseBoolean(a_Value);

    }
    else if (a_Name.equalsIgnoreCase("SyncServerUrl")) {
      SYNC_SERVER_URL = a_Value;

    }
    else if (a_Name.equalsIgnoreCase("AppStatusUrl")) {
      APP_STATUS_URL = a_Value;

    }
    else if (a_Name.equalsIgnoreCase("ServiceStatusTimeout")) {
      // A non-numeric value makes Integer.parseInt throw NumberFormatException. parse catches only
      // IOException and XmlPullParserException, so this exception escapes parse and the AppConfig
      // constructor.
      SERVICE_STATUS_TIMEOUT = Integer.parseInt(a_Value);

    }
    else if (a_Name.equalsIgnoreCase("KeySettingsUseAlt")) {
      KEY_SETTINGS_USE_ALT = Boolean.parseBoolean(a_Value);

    }
    else if (a_Name.equalsIgnoreCase("KeySettings")) {
      // Only "C", "S" and "]" are recognised, without regard to case. Any other value leaves
      // KEY_SETTINGS at its current value.
      if (a_Value.equalsIgnoreCase("C")) {
        KEY_SETTINGS = KeyEvent.KEYCODE_C;
      }
      else if (a_Value.equalsIgnoreCase("S")) {
        KEY_SETTINGS = KeyEvent.KEYCODE_S;
      }
      else if (a_Value.equalsIgnoreCase("]")) {
        if (DEBUG) {
          Log.v(TAG_APP, "parameter - bracket");
        }
        if (DEBUG) {
          Log.v(TAG_APP, "android.os.Build.DEVICE = " + android.os.Build.DEVICE);
        }
        // When Build.DEVICE equals "dream" (ignoring case), "]" is mapped to B and
        // KEY_SETTINGS_USE_ALT is forced to true. This overrides any earlier KeySettingsUseAlt
        // entry, but a KeySettingsUseAlt tag that comes later in the document sets the flag again,
        // so tag order matters.
        if (android.os.Build.DEVICE.equalsIgnoreCase("dream")) {
          if (DEBUG) {
            Log.v(TAG_APP, "Dream phone set ALT + B ");
          }
          KEY_SETTINGS_USE_ALT = true;
          KEY_SETTINGS = KeyEvent.KEYCODE_B;
        }
        else {
          KEY_SETTINGS = KeyEvent.KEYCODE_RIGHT_BRACKET;
        }
      }

    }
    else if (a_Name.equalsIgnoreCase("LaunchSimImport")) {
      LAUNCH_SIM_IMPORT = Boolean.parseBoolean(a_Value);

    }
    else if (a_Name.equalsIgnoreCase("AfterNChanges")) {
      AFTER_N_CHANGES = Integer.parseInt(a_Value);

    }
    else if (a_Name.equalsIgnoreCase("AuthMsisdn")) {
      AUTH_MSISDN = Boolean.parseBoolean(a_Value);

    }
    else if (a_Name.equalsIgnoreCase("SyncOverWifi")) {
      SYNC_OVER_WIFI = Boolean.parseBoolean(a_Value);

    }
    else if (a_Name.equalsIgnoreCase("SyncWhileRoaming")) {
      SYNC_WHILE_ROAMING = Boolean.parseBoolean(a_Value);

    }
    else if (a_Name.equalsIgnoreCase("EditSyncUrl")) {
      EDIT_SYNC_URL = Boolean.parseBoolean(a_Value);

    }
    else if (a_Name.equalsIgnoreCase("ProductLineSync")) {
      // The flag is the inverse of the parsed text. "true" gives BACKUP_PRODUCT false, while
      // "false", an empty value or any other text gives true.
      BACKUP_PRODUCT = !Boolean.parseBoolean(a_Value);

    }
    else if (a_Name.equalsIgnoreCase("SyncHideAuto")) {
      SYNC_HIDE_AUTO = Boolean.parseBoolean(a_Value);

    }
    else if (a_Name.equalsIgnoreCase("SyncAccountName")) {
      SYNC_ACCOUNT_NAME = a_Value;

    }
    else if (a_Name.equalsIgnoreCase("SyncAccountType")) {
      SYNC_ACCOUNT_TYPE = a_Value;

    }
    else if (a_Name.equalsIgnoreCase("StopIfNoAccount")) {
      STOP_IF_NO_SYNC_ACCOUNT = Boolean.parseBoolean(a_Value);
    }
  }

}
