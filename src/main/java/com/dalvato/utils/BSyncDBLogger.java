package com.dalvato.utils;

/**
 * This class is a way to log different categories of messages. It forwards
 * them to the ISyncDBLogger given to init(), so that the output can be
 * changed without touching the callers.
 * This tool is intended to substitute Log.[v|d|] methods.
 */
public class BSyncDBLogger {
	private static ISyncDBLogger mSyncDBLogger = null;
	
	public static void init(ISyncDBLogger a_SyncDBLogger) {
		mSyncDBLogger = a_SyncDBLogger;	
	}
	
	public static void clear() {}
	
	public static String getLogin() { return "";}

	public static int getLogNumber() { return -1; }

	public static void setSessionId(String a_SessionId) {}

	public static void setLogin(String a_Login) {}

	public static void setDeviceKey(String a_DeviceKey) {}

	public static void setUri(String a_Uri) {}

	public static void setPath(String a_Path) {}

	public static void setLogNumber(int a_LogNumber) {}

	public static void setExternalId(String a_ExternalId) {}

	public static boolean isInDebugMode() {
		return mSyncDBLogger != null ? mSyncDBLogger.isDebugMode() : false;
	}

	public static boolean isInInfoMode() {
		return true;
	}

	public static boolean isInWarnMode() {
		return true;
	}

	/**
	 * For debug purpose.
	 * 
	 * @param a_Text
	 *            the message to log
	 */
	public static void debug(final String a_Text) {
        try {
            if (mSyncDBLogger != null && isInDebugMode() && a_Text != null) {
                mSyncDBLogger.logD("SYNC - " + a_Text);
            }
        }catch (Throwable e) {
            // logging must never make the caller fail
        }
	}

	/**
	 * For debug purpose.
	 * 
	 * @param a_Throwable
	 *            the throwable to log
	 */
	public static void debug(final Throwable a_Throwable) {
		if (mSyncDBLogger != null && isInDebugMode() && a_Throwable != null) {
			mSyncDBLogger.logD("SYNC - " , a_Throwable);
		}
	}

	/**
	 * For info purpose. It's the level just above debug
	 * 
	 * @param a_Text
	 *            the message to log
	 */
	public static void info(final String a_Text) {
		if (mSyncDBLogger != null && isInInfoMode()) {
			mSyncDBLogger.logD("SYNC - " + a_Text);
		}
	}

	/**
	 * For warning messages purpose.
	 * 
	 * @param a_Text
	 *            the message to log
	 */
	public static void warn(final String a_Text) {
		if (mSyncDBLogger != null && isInWarnMode()) {
			mSyncDBLogger.logW("SYNC - " + a_Text);
		}
	}

	/**
	 * For error messages purpose.
	 * 
	 * @param a_Text
	 *            the message to log
	 */
	public static void error(final String a_Text) {
		if (mSyncDBLogger != null) {
			mSyncDBLogger.logE("SYNC - " + a_Text);
		}
	}
	
	/**
	 * For error messages purpose.
	 * 
	 * @param a_Text
	 *            the messages to log
	 */
	public static void error(final String a_Text, final Throwable a_Throwable) {
		if (a_Throwable != null && mSyncDBLogger != null) {
			mSyncDBLogger.logE("SYNC - " + a_Text, a_Throwable);
		}
	}
	

	/**
	 * Write an error in the log.
	 * 
	 * @param a_Throwable
	 *            The error to log.
	 */
	public static void error(final Throwable a_Throwable) {
		if (a_Throwable != null && mSyncDBLogger != null) {
			mSyncDBLogger.logE("SYNC", a_Throwable);
		}
	}
}
