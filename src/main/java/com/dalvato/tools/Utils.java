/*
 * Static helpers used across the app: OS version and launcher checks, building an object from a
 * class name, converting between epoch milliseconds and compact UTC-style timestamp strings,
 * showing and hiding the soft keyboard, prefixing phone numbers and dumping the heap to external
 * storage. The methods are independent, except that the one-argument toUtc and toDate overloads
 * delegate to the two-argument forms, which default to GMT, and toDate accepts the strings toUtc
 * produces. The HTC check caches its answer in two static fields, so only the first call queries
 * the package manager.
 */
package com.dalvato.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalvato.app.AppConfig;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utils {
	private static final String TAG = "Utils - ";
	/**
	 * Cached result of the launcher lookup; it means something only once isCheckDone is true.
	 */
	private static boolean isHtcSense = false;
	private static boolean isCheckDone = false;

	public static int getOsVersion() {
		if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "RELEASE = " + Build.VERSION.RELEASE);
		// Parses the API level string, so "8" gives 8; a non-numeric value would throw
		// NumberFormatException.
		int version = Integer.parseInt(Build.VERSION.SDK);
		return version;
	}

	public static boolean isHtcSensePhone(Context a_Context) {
		if (!isCheckDone) {
			// This is set before the lookup, so every later call returns the first answer, even
			// when it is given another Context.
			isCheckDone = true;
			PackageManager pm = a_Context.getPackageManager();
			try {
				// Only the presence of the package matters; flags of 0 fetch no extra info, and a
				// missing package lands in the catch.
				pm.getPackageInfo("com.htc.launcher", 0);
				isHtcSense = true;
			} catch (PackageManager.NameNotFoundException e) {
				isHtcSense = false;
			}
		}
		return isHtcSense;
	}

	/**
	 * Create an Object instance using its full ClassName.
	 * 
	 * @param a_ClassName
	 *            the unique and full class name of the Object to instantiate
	 *            (package + class, like com.dalvato.utils.MyKlass )
	 * @return an Object instance
	 */
	public static Object createInstance(String a_ClassName) {
		Class cl;
		Object obj = null;
		try {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			// The thread's context loader can be null, so the system loader is tried next.
			if (classLoader == null) classLoader = ClassLoader.getSystemClassLoader();

			if (classLoader != null) {
				cl = classLoader.loadClass(a_ClassName);
			}
			else {
				if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", "Classloader is null");
				obj = null;
				return obj;
			}
		}
		catch (ClassNotFoundException exClassNotFound) {
			if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", "ClassNotFoundException : " + exClassNotFound.getMessage());
			obj = null;
			return obj;
		}

		try {
			// This needs an accessible no-argument constructor. A failure to load or instantiate
			// returns null, but an exception thrown inside the constructor itself is not caught
			// here.
			obj = cl.newInstance();
		}
		catch (InstantiationException exInstantiation) {
			if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", "InstantiationException : " + exInstantiation.getMessage());
			obj = null;
		}
		catch (IllegalAccessException exIllegalAccess) {
			if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", "IllegalAccessException : " + exIllegalAccess.getMessage());
			obj = null;
		}

		return obj;
	}
	
	public static String toUtc(long a_Time, TimeZone a_TimeZone) {
		// The result has 16 characters: eight date digits, a literal T, six time digits and a
		// literal Z. The Z is plain text, so it is printed even when a non-GMT zone is passed.
		SimpleDateFormat sdf = (new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'"));
		if (a_TimeZone != null) {
			sdf.setTimeZone(a_TimeZone);
		}
		else { 
			sdf.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		}
		return sdf.format(new java.util.Date(a_Time));
	}

	public static Date toDate(String a_Utc) {
		return toDate(a_Utc, null);
	}

	/**
	 * @param a_TimeZone
	 *            may be null
	 */
	public static Date toDate(String a_Utc, TimeZone a_TimeZone) {
		if (a_Utc == null) {
			return null;
		}
		SimpleDateFormat sdf;
		// The pattern is chosen by length. 8 means date only; 15 means date and time without the
		// Z; any other length, including the 16 characters from toUtc, is parsed with the trailing
		// Z. Date-only strings ignore the given zone and are read as midnight GMT.
		if (a_Utc.length() == 8) {
			sdf = (new SimpleDateFormat("yyyyMMdd"));
			a_TimeZone = null;
		}
		else if (a_Utc.length() == 15) {
			sdf = (new SimpleDateFormat("yyyyMMdd'T'HHmmss"));
		}
		else {
			sdf = (new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'"));
		}
		if (a_TimeZone != null) {
			sdf.setTimeZone(a_TimeZone);
		}
		else {
			sdf.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		}
		java.util.Date date = null;
		try {
			// A ParseException is swallowed, so unparsable input yields null rather than an
			// exception.
			date = sdf.parse(a_Utc);
		}
		catch (ParseException e) {
			// unparsable date: return null
		}
		return date;
	}

	public static String toUtc(long a_Time) {
		return toUtc(a_Time, null);
	}

	/**
	 * Show the softkeyboard.
	 * 
	 * @param a_Context
	 *            The context
	 * @param a_View
	 *            The view that want the softkeyboard raise on
	 */
	public static void showKeyBoard(Context a_Context, View a_View) {
		if (a_Context == null || a_View == null) {
			return;
		}
		try {
			InputMethodManager imm = (InputMethodManager) a_Context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Any failure here, including a null service, is swallowed and logged only in debug
			// builds.
			imm.showSoftInput(a_View, 0);
		}
		catch (Exception ex) {
			if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG + "search", ex);
		}
	}

	/**
	 * Hide the software keyboard.
	 */
	public static void hideKeyBoard(Context a_Context, View a_View) {
		if (a_Context == null || a_View == null) {
			return;
		}
		try {
			InputMethodManager imm = (InputMethodManager) a_Context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hiding goes through the view's window token, so the view needs to be attached to a
			// window.
			imm.hideSoftInputFromWindow(a_View.getWindowToken(), 0);
		}
		catch (Exception ex) {
			if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG + "search", ex);
		}
	}
	

    /**
     * try to normalize the phone number.
     * 
     * if the number does not start with '+' or '0', a leading '+' is added.
     * 
     * @param a_PhoneNumber
     *            the phone number to normalize
     * @return a normalized phone number
     */
    public static String normalizePhoneNumber(final String a_PhoneNumber) {

	// a_PhoneNumber must not be null. For example, "33612" becomes "+33612", while "+33612",
	// "0612" and "0033612" stay as they are, and a one-character number is returned unchanged.
	String number = a_PhoneNumber;
    	if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "number not normalized = " + number);

	// the main test is on adding the "+"
	if (a_PhoneNumber.length() > 1 && a_PhoneNumber.charAt(0) != '+' && !a_PhoneNumber.substring(0, 2).equals("00")
		&& a_PhoneNumber.charAt(0) != '0') {
		// add the '+'
		number = "+".concat(a_PhoneNumber);
	}

    	if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "number normalized = " + number);
	return number;
    }
    
    public static void dumpHprofDataToSd() {
	    // The file is named after the current time in milliseconds at the external storage root,
	    // so 1234 gives 1234.hprof. It is logged at warning level even in release builds.
	    String path = new File(Environment.getExternalStorageDirectory(), ((Long) System.currentTimeMillis()).toString()).getAbsolutePath() + ".hprof";
	    Log.w("MOBILEBACKUP", TAG + "Dumping the heap to " + path);
	    try {
	      Debug.dumpHprofData(path);
	    } catch (IOException ioe) {
	      Log.e("MOBILEBACKUP", TAG + "Cannot dump the heap", ioe);
	    }
  }
}
