/*
 * Re-exports this package's generated R resource IDs through nested classes named after the
 * resource types, such as string, id, layout, drawable and styleable. Code that reads
 * AppResProxy.string.ok therefore gets R.string.ok. Entries assigned R fields take the generated
 * IDs. Entries assigned literal 0 point to no resource, because 0 is not a valid Android resource
 * ID, and the negative id values can never equal a generated ID. The styleable class holds
 * attribute positions inside the int arrays declared at the top, and getFont returns null, so
 * callers must handle a null Typeface.
 */
package com.dalvato.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.dalvato.sync.MobileBackup2.R;

public class AppResProxy {

  static private final String TAG = "AppResProxy - ";

  /**
   * Each array lists the attribute resource IDs of one custom view's declare-styleable. The
   * constants in the nested styleable class are positions inside these arrays, so each must equal
   * the position of its attribute in the matching R.styleable array.
   */
  static public final int[] styleable_TabItem         = R.styleable.TabItem;
  static public final int[] styleable_BDrawableButton = R.styleable.BDrawableButton;
  static public final int[] styleable_BImageButton    = R.styleable.BImageButton;
  static public final int[] styleable_ToolbarWidget   = R.styleable.ToolbarWidget;
  static public final int[] styleable_MyListView      = R.styleable.MyListView;

  //---------------------------------------------------------------------------
  //  PUBLIC class raw
  //---------------------------------------------------------------------------
  public class raw {}

  //---------------------------------------------------------------------------
  //  PUBLIC class xml
  //---------------------------------------------------------------------------
  public class xml {
    /**
     * xml is a non-static inner class. Before Java 16, an inner class may declare static fields
     * only if they are compile-time constants, so these lines compile only while the R fields they
     * copy are constant variables. appconfig is the same resource that AppConfig reads directly.
     */
    static public final int servicefactory = R.xml.servicefactory;
    static public final int appconfig      = R.xml.appconfig;
    static public final int account        = R.xml.account;
  }

  //---------------------------------------------------------------------------
  //  PUBLIC class dimen
  //---------------------------------------------------------------------------
  static public final class dimen {

    /**
     * Unlike most entries, this is a literal number rather than an R reference. Its value
     * therefore stays fixed whatever ID the generated R assigns.
     */
    static public final int text_add_photo = 2131165186;
  }

  //---------------------------------------------------------------------------
  //  PUBLIC class style
  //---------------------------------------------------------------------------
  public class style {}

  //---------------------------------------------------------------------------
  //  PUBLIC class color
  //---------------------------------------------------------------------------
  public class color {
    
    // Only public attributes defined in R
    static public final int transparent         = R.color.transparent;
    static public final int window_background   = R.color.window_background;
    /**
     * A literal 0 names no colour resource. Any lookup through it needs its own guard.
     */
    static public final int list_item_text      = 0;
    
  }

  //---------------------------------------------------------------------------
  //  PUBLIC class id
  //---------------------------------------------------------------------------
  public class id {
    
    // Only public attributes defined in R
    static public final int text      = R.id.text;
    /**
     * These IDs come from R.id and match views declared in the layout resources.
     */
    static public final int title     = R.id.title;
    static public final int time      = R.id.time;
    static public final int icon      = R.id.icon;
    static public final int textnotification = R.id.textnotification;
    static public final int progressbar      = R.id.progressbar;
    
    
    // Not defined in layout file
    static public final int one        = -1;
    /**
     * The values -1 to -13 are all distinct. Being negative, none of them can equal an R.id value
     * generated for this package, since those are positive, so they can be assigned to views
     * created in code without clashing with layout IDs.
     */
    static public final int two        = -2;
    static public final int three      = -3;
    static public final int four       = -4;
    static public final int five       = -5;
    static public final int six        = -6;
    static public final int seven      = -7;
    static public final int eight      = -8;
    static public final int nine       = -9;
    static public final int star       = -10;
    static public final int pound      = -11;
   

    static public final int backspace  = -12;
    static public final int digits     = -13;
    
    /**
     * The dialer button IDs continue at -20 to -22, leaving -14 to -19 unassigned. All of them
     * stay distinct from the key IDs above.
     */
    static public final int dialer_button_latest  = -20;
    static public final int dialer_button_call    = -21;
    static public final int dialer_button_save    = -22;
    
    /**
     * All of zero, parent, name, handle, buttonOk, buttonCancel, details, image and type are 0.
     * Comparing a view ID against any one of them cannot tell these entries apart, and 0 matches
     * no real view ID.
     */
    static public final int zero            = 0;
    static public final int parent          = 0;
    static public final int name            = 0;
    static public final int handle          = 0;
    
    static public final int buttonOk        = 0;
    static public final int buttonCancel    = 0;
    static public final int details         = 0;
    
    static public final int image           = 0;
    static public final int type            = 0;

    /**
     * Both crop zone IDs are also 0, so they are equal to each other and to the other zero
     * entries.
     */
    static public final int cropZoneSquare       = 0;
    static public final int cropZoneCircle       = 0;
  }

  //---------------------------------------------------------------------------
  //  PUBLIC class layout
  //---------------------------------------------------------------------------
  public class layout {
   
    /**
     * These layouts exist in R and can be inflated.
     */
    static public final int methods_list_dlg         = R.layout.methods_list_dlg;
    static public final int methods_list_item        = R.layout.methods_list_item;
    static public final int notification_progress_bar = R.layout.notification_progress_bar;
    
    /**
     * Layout not defined in xml file
     */
    static public final int add_photo                        = 0;
    /**
     * add_photo and image_cropping are both 0, which names no layout resource.
     */
    static public final int image_cropping                   = 0;
  }

  //---------------------------------------------------------------------------
  //  PUBLIC class drawable
  //---------------------------------------------------------------------------
  public class drawable {
    // Only public attributes defined in R
    static public final int icon                 = R.drawable.icon;
    /**
     * These four drawables resolve through R.
     */
    static public final int icon_phone           = R.drawable.icon_phone;
    static public final int icon_status_bar      = R.drawable.icon_status_bar;
    static public final int icon_status_bar_warning      = R.drawable.icon_status_bar_warning;

    /**
     * Drawables not defined in resources
     */
    static public final int picto_photos_contact = 0;
    /**
     * Every drawable from here to the end of the class is 0, so none of them names an actual
     * image.
     */
    static public final int picto_take_picture   = 0;
    static public final int picto_avatar_library = 0;
    
    static public final int avatar_default_man_thumbnail = 0;
    static public final int avatar_default_man_60 = 0;
    static public final int avatar_default_man_128 = 0;
    static public final int avatar_default_man = 0;
    
    static public final int btn_dial_textfield = 0;
    static public final int btn_dial_textfield_active = 0;
    static public final int btn_dial_delete = 0;
    static public final int btn_dial_delete_active = 0;
    static public final int ic_dial_number = 0;
    static public final int expander_ic_expandablelistview = 0;
    
    static public final int icon_mobile_24 = 0;
    static public final int icon_home_24 = 0;
    static public final int icon_work_24 = 0;
    static public final int icon_mail_24 = 0;
    
  }

  //---------------------------------------------------------------------------
  //  PUBLIC class array
  //---------------------------------------------------------------------------
  public class array {
    // Only public attributes defined in R
    static public final int arraymccmnc             = R.array.arraymccmnc;
    /**
     * Each array ID resolves through R.array. Its element type and length are set by the array
     * resource, not here.
     */
    static public final int databasesToBackup       = R.array.databasesToBackup;
    static public final int databasesBackupSyncModes= R.array.databasesBackupSyncModes;
    static public final int databasesRestoreSyncModes= R.array.databasesRestoreSyncModes;
    static public final int databasesToRestore      = R.array.databasesToRestore;
    static public final int databasesToSync         = R.array.databasesToSync;
    static public final int databasesSyncSyncModes  = R.array.databasesSyncSyncModes;
 }

  
  private static final int NB_FONT = 3;
  private static String[] arrayFontStr = new String[NB_FONT];
  private static Typeface[] arrayFont = new Typeface[NB_FONT];

  
  // Custom fonts are disabled: always returns null
  static public Typeface getFont(final Context a_Context, final String a_strFontName) {
    if (AppConfig.DEBUG) {
      Log.d(AppConfig.TAG_APP, "AppResProxy - getFont, AppConfig.FONT_ENABLED disabled");
    }
    return null;
  }

  //---------------------------------------------------------------------------
  //  PUBLIC class string
  //---------------------------------------------------------------------------
  public class string {
    // Only public attributes defined in R
    static public final int app_name                   = R.string.app_name;
    /**
     * Every entry in this class copies an R.string ID, so each one resolves to a localised string
     * resource.
     */
    static public final int ok                         = R.string.ok;
    
    static public final int sim_swap                   = R.string.sim_swap;
    static public final int sim_swap_toast             = R.string.sim_swap_toast;
    
    /**
     * Date utils string
     */
    static public final int dateutils_datetime_prefix  = R.string.dateutils_datetime_prefix;
    /**
     * These are the labels for relative dates, from today and yesterday through days, weeks and
     * months ago.
     */
    static public final int dateutils_days_ago         = R.string.dateutils_days_ago;
    static public final int dateutils_last_month       = R.string.dateutils_last_month;
    static public final int dateutils_last_week        = R.string.dateutils_last_week;
    static public final int dateutils_months_ago       = R.string.dateutils_months_ago;
    static public final int dateutils_today            = R.string.dateutils_today;
    static public final int dateutils_weeks_ago        = R.string.dateutils_weeks_ago;
    static public final int dateutils_yesterday        = R.string.dateutils_yesterday;

    /**
     * Sync string
     */
    static public final int service_sync_contact  = R.string.service_sync_contact;
    static public final int service_sync_file     = R.string.service_sync_file;
    /**
     * These are the service labels for sync start, first sync and completion.
     */
    static public final int service_sync_started  = R.string.service_sync_started;
    static public final int service_firstsync_text  = R.string.service_firstsync_text;
    static public final int service_synccomplete_text  = R.string.service_synccomplete_text;
    static public final int service_sync_label     = R.string.service_sync_label;
    
    /**
     * Database string
     */
    static public final int database_contact      = R.string.database_contact;
    /**
     * These are the display names for the contact, file and SMS databases.
     */
    static public final int database_file         = R.string.database_file;
    static public final int database_sms          = R.string.database_sms;
    
    /**
     *  SMS
     */
    static public final int message_sending = R.string.message_sending;
    /**
     * These are the SMS send and delivery status strings, including one per send failure cause.
     */
    static public final int message_sent = R.string.message_sent;
    static public final int message_unsent = R.string.message_unsent;
    static public final int message_delivered = R.string.message_delivered;
    static public final int message_unsent_no_service = R.string.message_unsent_no_service;
    static public final int message_unsent_null_pdu = R.string.message_unsent_null_pdu;
    static public final int message_unsent_radio_off = R.string.message_unsent_radio_off;
    static public final int message_unsent_generic_failure = R.string.message_unsent_generic_failure;


    static public final int add_photo_avatar         = R.string.add_photo_avatar;
    static public final int add_photo_camera_album   = R.string.add_photo_camera_album;
    static public final int add_photo_camera         = R.string.add_photo_camera;
    static public final int phone_label_home         = R.string.phone_label_home;
    static public final int phone_label_work         = R.string.phone_label_work;
    static public final int phone_label_mobile       = R.string.phone_label_mobile;
    static public final int sync_suspended           = R.string.sync_suspended;
    
    static public final int sync_first_use           = R.string.sync_first_use;
    static public final int sync_first_use_toast     = R.string.sync_first_use_toast;
    static public final int error_creating_account_alreadyexist = R.string.error_creating_account_alreadyexist;
    static public final int phone_account_name = R.string.phone_account_name;
    
    // Sync dictionary items
    static public final int sync_intializing = R.string.sync_intializing;
    /**
     * These are the status texts for each sync phase, from connecting and authenticating through
     * sending, receiving and finalising, plus the suspend, terminate and refusal states. The
     * spelling of sync_intializing must be kept as is, because it is the R field name.
     */
    static public final int sync_connecting = R.string.sync_connecting;
    static public final int sync_authenticating = R.string.sync_authenticating;
    static public final int sync_checking_differences = R.string.sync_checking_differences;
    static public final int sync_sending = R.string.sync_sending;
    static public final int sync_receiving = R.string.sync_receiving;
    static public final int sync_finalizing = R.string.sync_finalizing;
    static public final int sync_backup_suspending = R.string.sync_backup_suspending;
    static public final int sync_restore_suspending = R.string.sync_restore_suspending;
    static public final int sync_sync_suspending = R.string.sync_sync_suspending;
    static public final int sync_terminated = R.string.sync_terminated;
    static public final int sync_renew_token = R.string.sync_renew_token;
    static public final int sync_blacklisted = R.string.sync_blacklisted;
    static public final int sync_forbidden = R.string.sync_forbidden;
    
    static public final int sync_sync_item = R.string.sync_sync_item;
    static public final int sync_send_item = R.string.sync_send_item;
    static public final int sync_receive_item = R.string.sync_receive_item;

    static public final int sync_contact_db = R.string.sync_contact_db;
    static public final int sync_sms_db = R.string.sync_sms_db;
    static public final int sync_file_db = R.string.sync_file_db;

    static public final int ui_activity_authenticating_waiting = R.string.ui_activity_authenticating_waiting;

    /**
     * These are the account-related errors and the sync server URL label.
     */
    static public final int sync_no_account = R.string.sync_no_account;
    static public final int sync_error_creating_account = R.string.sync_error_creating_account;
    static public final int sync_error_updating_account = R.string.sync_error_updating_account;
    static public final int sync_server_url = R.string.sync_server_url;

    /**
     * These are the time-unit and "ago" phrases for durations in seconds, minutes, hours and
     * years.
     */
    static public final int time_seconds = R.string.time_seconds;
    static public final int time_minutes = R.string.time_minutes;
    static public final int time_hours = R.string.time_hours;
    static public final int time_years = R.string.time_years;
    static public final int time_one_minute = R.string.time_one_minute;
    static public final int time_one_hour = R.string.time_one_hour;
    static public final int time_one_year = R.string.time_one_year;
    static public final int time_min_ago = R.string.time_min_ago;
    static public final int time_hours_ago = R.string.time_hours_ago;
    static public final int time_one_hour_ago = R.string.time_one_hour_ago;
  }

  //---------------------------------------------------------------------------
  //  PUBLIC class styleable
  //---------------------------------------------------------------------------
  public class styleable {
    // Attribute indexes within the styleable arrays
    static public final int TabItem_bckNormal        = 0;
    /**
     * TabItem uses positions 0 to 11 of styleable_TabItem. The three background states come first,
     * at 0 to 2.
     */
    static public final int TabItem_bckSelected      = 1;
    static public final int TabItem_bckPressed       = 2;
    
    
    static public final int TabItem_textColorNormal  = 3;
    /**
     * Pressed is 5 and Selected is 4, so these are not in line order here. Each constant must
     * match its own attribute's position in R.styleable.TabItem, not the order in which these
     * lines appear.
     */
    static public final int TabItem_textColorPressed = 5;
    static public final int TabItem_textColorSelected = 4;

    
    
    static public final int TabItem_leftMargin  = 7;
    static public final int TabItem_rightMargin = 8;
    /**
     * tag sits at 6, between the text colours (3 to 5) and the margins (7 to 8). activity,
     * selected and font follow at 9, 10 and 11.
     */
    static public final int TabItem_tag         = 6;
    static public final int TabItem_activity    = 9;
    static public final int TabItem_selected    = 10;
    static public final int TabItem_font        = 11;
    
    
    

    /**
     * The nine button drawables form three groups of three: On (0 to 2), Off (3 to 5) and Clicked
     * (6 to 8). Within each group the order is center, right, left. The index is therefore 3 ×
     * group + position; for example, srcLeftClicked is 3 × 2 + 2 = 8.
     */
    static public final int BDrawableButton_srcCenterOn      = 0;
    static public final int BDrawableButton_srcRightOn       = 1;
    static public final int BDrawableButton_srcLeftOn        = 2;
    static public final int BDrawableButton_srcCenterOff     = 3;
    static public final int BDrawableButton_srcRightOff      = 4;
    static public final int BDrawableButton_srcLeftOff       = 5;
    static public final int BDrawableButton_srcCenterClicked = 6;
    static public final int BDrawableButton_srcRightClicked  = 7;
    static public final int BDrawableButton_srcLeftClicked   = 8;

    /**
     * There are six slots: On, Off and Clicked at 0 to 2, then the same three states when checked
     * at 3 to 5. Each checked index is its unchecked index plus 3; for example, srcClickedChecked
     * is 2 + 3 = 5.
     */
    static public final int BImageButton_srcOn               = 0;
    static public final int BImageButton_srcOff              = 1;
    static public final int BImageButton_srcClicked          = 2;
    static public final int BImageButton_srcOnChecked        = 3;
    static public final int BImageButton_srcOffChecked       = 4;
    static public final int BImageButton_srcClickedChecked   = 5;

    /**
     * The MyListView constants run from 2 to 5, with pressed at 4, selected at 3, default at 2 and
     * dividerColor at 5. Each is a position in styleable_MyListView.
     */
    static public final int MyListView_bckg_pressed    = 4;
    static public final int MyListView_bckg_selected   = 3;
    static public final int MyListView_bckg_default    = 2;
    static public final int MyListView_dividerColor    = 5;
    
    
    /**
     * The ToolbarWidget constants run from 0 to 5. The background drawable is at 0, the four
     * separator corners are at 1 to 4, and the separator colour is at 5.
     */
    static public final int ToolbarWidget_bckDrawable    = 0;
    static public final int ToolbarWidget_sepLeftCorner  = 1;
    static public final int ToolbarWidget_sepRightCorner = 2;
    static public final int ToolbarWidget_sepTopCorner   = 3;
    static public final int ToolbarWidget_sepBottomCorner = 4;
    static public final int ToolbarWidget_sepColor       = 5;
    
    
    static public final int StatusBar_titleText       = 0;
    
  }
}
