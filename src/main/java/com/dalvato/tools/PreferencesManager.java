package com.dalvato.tools;

import android.content.Context;
import android.content.SharedPreferences;

// //////////////////////
// Preferences settings
// //////////////////////
public class PreferencesManager {
	/**
	 * Keys are unique only within one preferences file. "backupmode", "reminder",
	 * "autosyncdayofmonth" and "autosyncdayofweek" appear both with PREFS_NAME and with
	 * PREFS_SRV_NAME constants, so the file name passed in decides which value is read.
	 */
	public static final String PREFS_REMINDER = "reminder";	
	public static final String PREFS_FIRST_LAUNCH = "firstLaunch";	
	// Constants for shared preferences
	public static final String PREFS_NAME = "Settings";
	public static final String PREFS_FIRST_BOOT = "firstboot";
	public static final String PREFS_BACKUP_MODE = "backupmode";
	public static final String PREFS_SCHEDULE_MIN = "scheduleminute";
	public static final String PREFS_SCHEDULE_HOUR = "schedulehour";
	public static final String PREFS_SCHEDULE_TIME = "scheduletime";
	public static final String PREFS_SYNC_DAYOFMONTH = "autosyncdayofmonth";
	public static final String PREFS_SYNC_DAYOFWEEK = "autosyncdayofweek";
	// for server pref
	public static final String PREFS_SRV_NAME = "SRVSettings";
	public static final String PREFS_SRV_NEW_VERSION = "newversion";
	public static final String PREFS_SRV_OLD_VERSION_NB = "oldversionnumber";
	public static final String PREFS_SRV_BACKUP_MODE = "backupmode";
	public static final String PREFS_SRV_REMINDER = "reminder";
	public static final String PREFS_SRV_SIM_NUMBER = "SimNumber";
	public static final String PREFS_SRV_APP_STATUS = "AppStatus";
	public static final String PREFS_SRV_READ_APPSTATUS = "ReadAppStatus";
	// for UI pref
	public static final String PREFS_UI_NAME = "UISettings";
	public static final String PREFS_UI_SYNC_ONCE_PER_DAY = "synconceperday";
	public static final String PREFS_SRV_RETRY_COUNT = "retrycount";
	public static final String PREFS_SRV_RETRY_TIME = "retrytime";
	public static final String PREFS_SRV_RETRY_DBS = "retrydbs";
	public static final String PREFS_SRV_RETRY_MODES = "retrymodes";
	public static final String PREFS_SRV_LAST_SYNCRETRY_DATE = "lastautosyncdate";
	public static final String PREFS_SRV_SYNC_DAYOFMONTH = "autosyncdayofmonth";
	public static final String PREFS_SRV_SYNC_DAYOFWEEK = "autosyncdayofweek";
	public static final String PREFS_SRV_PROMPT_CHANGES = "popupAfterNChanges";
	public static final String PREFS_SRV_STIMULATION_TYPE = "stimulationtype";
	public static final String PREFS_SRV_STIMULATION_DBIDS = "stimulationdbids";

	public static final String PREFS_AUTO_SYNC = "AutoSync";
	public static final String PREFS_SYNC_INTERRUPTED = "syncinterrupted";
	public static final String PREFS_SIM_SWAP = "SimSwap";
	
	// backupmode values
	public static final int PREFS_BACKUP_MODE_AT_CHANGES = 5;
	/**
	 * These integers are what gets stored, so renumbering them changes the meaning of settings
	 * already saved.
	 */
	public static final int PREFS_BACKUP_MODE_MONTHLY = 4;
	public static final int PREFS_BACKUP_MODE_WEEKLY  = 3;
	public static final int PREFS_BACKUP_MODE_DAILY   = 2;
	public static final int PREFS_BACKUP_MODE_MANUAL  = 1;
	// retrymodes values
	public final static int FREQUENCY_NONE                = 0; 
	/**
	 * These are the values of the "retrymodes" key.
	 */
	public final static int FREQUENCY_ONCE_PER_DAY        = 1; 
	// newversion values
	public static final int PREFS_NEW_VERSION_NONE            = 0;
	public static final int PREFS_NEW_VERSION_AVAILABLE       = 1;
	public static final int PREFS_NEW_VERSION_CRITICAL        = 2;
	// stimulationtype values
	public static final int PREFS_STIMULATION_NEVER_USED      = 0;
	public static final int PREFS_STIMULATION_NON_USAGE       = 1;
	public static final int PREFS_STIMULATION_USER_INACTIVITY = 2;
	// autosyncdayofweek values
	public static final int PREFS_AUTOSYNC_DAY_SUNDAY         = 1;
	/**
	 * Sunday is 1 and Saturday is 7, the same numbering as java.util.Calendar.
	 */
	public static final int PREFS_AUTOSYNC_DAY_MONDAY         = 2;
	public static final int PREFS_AUTOSYNC_DAY_TUESDAY        = 3;
	public static final int PREFS_AUTOSYNC_DAY_WEDNESDAY      = 4; 
	public static final int PREFS_AUTOSYNC_DAY_THURSDAY       = 5;
	public static final int PREFS_AUTOSYNC_DAY_FRIDAY         = 6;
	public static final int PREFS_AUTOSYNC_DAY_SATURDAY       = 7;
	
	// autosyncinterrupteddbs values
	public static final int PREFS_INTERRUPT_NONE              = 0;
	/**
	 * These are stored values, so they must stay distinct from each other.
	 */
	public static final int PREFS_INTERRUPT_BACKUP            = 1;
	public static final int PREFS_INTERRUPT_RESTORE           = 2;
	public static final int PREFS_INTERRUPT_SYNC              = 3;
    
	
	/**
	 * Read value in boolean shared preferences
	 * 
	 * @param a_Context
	 *            : Application context
	 * @param a_PrefsName
	 *            : Preferences file name
	 * @param a_Key
	 *            : value name
	 * @param a_DefaultValue
	 *            : Return a_DefaultValue if value not found
	 * @return Value (a_DefaultValue if not found)
	 */
	public static synchronized boolean getBoolean(final Context a_Context,
			final String a_PrefsName,
			final String a_Key,
			final boolean a_DefaultValue) {
		// All methods are synchronized on the class, so reads and writes made through this class
		// never run at the same time. A key saved with another type makes this read throw
		// ClassCastException.
		boolean l_Result = a_DefaultValue;

		// The file is looked up by name on every call. MODE_PRIVATE keeps it to this app.
		final SharedPreferences settings = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		l_Result = settings.getBoolean(a_Key, a_DefaultValue);

		return l_Result;
	}

	/**
	 * Read value in integer shared preferences
	 * 
	 * @param a_Context
	 *            : Application context
	 * @param a_PrefsName
	 *            : Preferences file name
	 * @param a_Key
	 *            : value name
	 * @param a_DefaultValue
	 *            : Return a_DefaultValue if value not found
	 * @return Value (a_DefaultValue if not found)
	 */
	public static synchronized int getInt(final Context a_Context,
			final String a_PrefsName,
			final String a_Key,
			final int a_DefaultValue) {
		// A missing key returns a_DefaultValue, and so does a missing file.
		int l_Result = a_DefaultValue;

		final SharedPreferences settings = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		l_Result = settings.getInt(a_Key, a_DefaultValue);

		return l_Result;
	}

	/**
	 * Read value in long shared preferences
	 * 
	 * @param a_Context
	 *            : Application context
	 * @param a_PrefsName
	 *            : Preferences file name
	 * @param a_Key
	 *            : value name
	 * @param a_DefaultValue
	 *            : Return a_DefaultValue if value not found
	 * @return Value (a_DefaultValue if not found)
	 */
	public static synchronized long getLong(final Context a_Context,
			final String a_PrefsName,
			final String a_Key,
			final long a_DefaultValue) {
		// A value saved with putInt is not read back here as a long.
		long l_Result = a_DefaultValue;

		final SharedPreferences settings = a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);
		l_Result = settings.getLong(a_Key, a_DefaultValue);

		return l_Result;
	}

	/**
	 * Store value in boolean shared preferences
	 * 
	 * @param a_Context
	 *            : Application context
	 * @param a_PrefsName
	 *            : Preferences file name
	 * @param a_Key
	 *            : value name
	 * @param a_Value
	 *            : value
	 */
	public static synchronized void setBoolean(final Context a_Context,
			final String a_PrefsName,
			final String a_Key,
			final boolean a_Value) {
		final SharedPreferences settings =
				a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);

		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(a_Key, a_Value);
		// commit() writes to storage on the calling thread while the class lock is held, so other
		// callers wait until it finishes.
		editor.commit();
	}

	/**
	 * Store value in integer shared preferences
	 * 
	 * @param a_Context
	 *            : Application context
	 * @param a_PrefsName
	 *            : Preferences file name
	 * @param a_Key
	 *            : value name
	 * @param a_Value
	 *            : value
	 */
	public static synchronized void setInt(final Context a_Context,
			final String a_PrefsName,
			final String a_Key,
			final int a_Value) {
		final SharedPreferences settings =
				a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);

		final SharedPreferences.Editor editor = settings.edit();
		editor.putInt(a_Key, a_Value);
		// Saving writes the whole file synchronously, as in setBoolean.
		editor.commit();
	}

	/**
	 * Store value in long shared preferences
	 * 
	 * @param a_Context
	 *            : Application context
	 * @param a_PrefsName
	 *            : Preferences file name
	 * @param a_Key
	 *            : value name
	 * @param a_Value
	 *            : value
	 */
	public static synchronized void setLong(final Context a_Context,
			final String a_PrefsName,
			final String a_Key,
			final long a_Value) {
		final SharedPreferences settings =
				a_Context.getSharedPreferences(a_PrefsName, Context.MODE_PRIVATE);

		final SharedPreferences.Editor editor = settings.edit();
		editor.putLong(a_Key, a_Value);
		// A long saved here must be read back with getLong, not getInt.
		editor.commit();
	}

	
}
