package com.dalvato.sync.client.config;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.ISyncDBLogger;

/**
 * This class implements ISyncDBLogger and provides a logging system for the
 * Mbiz synchronisation.
 */
public class AndroidDBLogger implements ISyncDBLogger {
    /**
     * log d
     */
    public void logD(String a_Text) {
        // The instance methods log in every build, while the static helpers below only log when
        // AppConfig.DEBUG is set.
        Log.d("MOBILEBACKUP_SRV", a_Text);
    }

    /**
     * log d
     * 
     * @param a_Text
     *            the message associated to the d traces
     * @param a_Throwable
     *            the Throwable instance attached to the traces
     */
    public void logD(String a_Text, Throwable a_Throwable) {
        Log.d("MOBILEBACKUP_SRV", a_Text, a_Throwable);
    }

    /**
     * log e
     */
    public void logE(String a_Text) {
        Log.e("MOBILEBACKUP_SRV", a_Text);
    }

    /**
     * log e
     */
    public void logE(String a_Text, Throwable a_Throwable) {
        Log.e("MOBILEBACKUP_SRV", a_Text, a_Throwable);
    }

    /**
     * log w
     */
    public void logW(String a_Text) {
        Log.w("MOBILEBACKUP_SRV", a_Text);
    }

    /**isDebugMode
     * 
     * @return true if debug traces have to be logged
     */
    public boolean isDebugMode() {
        // This is the same value as the static check, so it follows AppConfig.DEBUG.
        return isInDebugMode();
    }

    /**
     * Traces messages to the default console output: let Logcat be able to
     * intercept Mbiz info traces
     * 
     * @return true since the default console output supports trace levels
     */
    public static boolean isInInfoMode() {
        // Always true, as is isInWarnMode, so only AppConfig.DEBUG decides whether the static
        // helpers log.
        return true;
    }

    /**
     * Traces messages to the default console output: let Logcat be able to
     * intercept Mbiz warning traces
     * 
     * @return true since the default console output supports trace levels
     */
    public static boolean isInWarnMode() {
        return true;
    }

    /**
     * Traces messages to the default console output: let Logcat be able to
     * intercept Mbiz debug traces
     * 
     * @return true if the application is in debug mode
     */
    public static boolean isInDebugMode() {
        return AppConfig.DEBUG;
    }

    /**
     * Traces debug messages to the default console output
     * 
     * @param a_Text
     *            the message associated to the debug traces
     */
    public static void debug(String a_Text) {
        // Null text is dropped rather than logged as "SYNC - null".
        if (AppConfig.DEBUG && (a_Text != null)) {
            Log.d("MOBILEBACKUP_SRV", "SYNC - " + a_Text);
        }
    }

    /**
     * A null throwable is ignored, and the message part is just the prefix.
     */
    public static void debug(Throwable a_Throwable) {
        if (AppConfig.DEBUG && (a_Throwable != null)) {
            Log.d("MOBILEBACKUP_SRV", "SYNC - ", a_Throwable);
        }
    }

    /**
     * Traces info messages to the default console output
     * 
     * @param a_Text
     *            the message associated to the info traces
     */
    public static void info(String a_Text) {
        if (AppConfig.DEBUG) {
            // Info messages go out at debug level, and only in debug builds. A null text is logged
            // as "SYNC - null".
            Log.d("MOBILEBACKUP_SRV", "SYNC - " + a_Text);
        }
    }

    /**
     * Traces warning messages to the default console output
     * 
     * @param a_Text
     *            the message associated to the warning traces
     */
    public static void warn(String a_Text) {
        if (isInWarnMode()) {
            if (AppConfig.DEBUG) {
                Log.w("MOBILEBACKUP_SRV", "SYNC - " + a_Text);
            }
        }
    }

    /**
     * Traces error messages to the default console output
     * 
     * @param a_Text
     *            the message associated to the error traces
     */
    public static void error(String a_Text) {
        if (AppConfig.DEBUG) {
            Log.e("MOBILEBACKUP_SRV", "SYNC - " + a_Text);
        }
    }

    /**
     * Traces error messages to the default console output
     * 
     * @param a_Text
     *            the message associated to the error traces
     * @param a_Throwable
     *            the Throwable instance attached to the traces
     */
    public static void error(String a_Text, Throwable a_Throwable) {
        // With a null throwable nothing is logged, not even the text.
        if (AppConfig.DEBUG && (a_Throwable != null)) {
            Log
                    .e("MOBILEBACKUP_SRV", "SYNC - " + a_Text, a_Throwable);
        }
    }

    /**
     * Traces error messages to the default console output
     * 
     * @param a_Throwable
     *            the Throwable instance attached to the traces
     */
    public static void error(Throwable a_Throwable) {
        if (AppConfig.DEBUG && (a_Throwable != null)) {
            // The message here is "SYNC" with no trailing separator, unlike the other helpers.
            Log.e("MOBILEBACKUP_SRV", "SYNC", a_Throwable);
        }
    }
}
