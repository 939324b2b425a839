package com.dalvato.utils;

import com.dalvato.tools.DateTools;

import org.apache.commons.codec.binary.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Helpers of the sync engine: UTC dates, string splitting, hash codes and the SyncML MD5
 * credential.
 */
public class BUtils {

	/**
	 * @return the date as "yyyyMMddTHHmmssZ" in GMT
	 */
	public static String dateToUTC(long a_Date) {
		return DateTools.dateToUTC(new Date(a_Date));
	}

	/**
	 * @return the date as "yyyyMMddTHHmmssZ", in GMT or in the local time zone
	 */
	public static String dateToUTC(long a_Date, boolean a_GmtTimezone) {
		return DateTools.dateToUTC(new Date(a_Date), a_GmtTimezone);
	}

	/**
	 * @return the date in the local time zone as "yyyyMMddTHHmmss", without the Z that marks GMT
	 */
	public static String dateToUTCInLocalTime(long a_Date) {
		String date = DateTools.dateToUTC(new Date(a_Date), false);
		return date.substring(0, date.length() - 1);
	}

	public static Date UTCToDate(String a_Date) {
		return DateTools.UTCToDate(a_Date);
	}

	public static Date UTCToDate(String a_Date, boolean a_ForceGmtTime, boolean a_ForceLocalTime) {
		return DateTools.UTCToDate(a_Date, a_ForceGmtTime, a_ForceLocalTime);
	}

	/**
	 * Reads a number, or a UTC date ("yyyyMMddTHHmmss[Z]") as its time in milliseconds.
	 */
	public static long toLong(String a_Value) {
		String value = a_Value.trim();
		for (int i = 0; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i)) && !(i == 0 && value.charAt(0) == '-')) {
				return UTCToDate(value).getTime();
			}
		}
		return Long.parseLong(value);
	}

	/**
	 * Splits a string at each separator.
	 *
	 * @param a_KeepEmpty
	 *            false drops the empty pieces
	 * @return the pieces, or null for a null string
	 */
	public static String[] split(String a_String, char a_Separator, boolean a_KeepEmpty) {
		if (a_String == null) {
			return null;
		}
		ArrayList<String> pieces = new ArrayList<String>();
		int start = 0;
		int pos;
		do {
			pos = a_String.indexOf(a_Separator, start);
			String piece = (pos == -1) ? a_String.substring(start) : a_String.substring(start, pos);
			if (a_KeepEmpty || piece.length() > 0) {
				pieces.add(piece);
			}
			start = pos + 1;
		} while (pos != -1);
		return pieces.toArray(new String[pieces.size()]);
	}

	/**
	 * Adds a value to a running hash code.
	 */
	public static int combineHash(int a_Hash, int a_Value) {
		return 31 * a_Hash + a_Value;
	}

	/**
	 * Adds a string (null counts as 0) to a running hash code.
	 */
	public static int createHash(int a_Hash, String a_Value) {
		return combineHash(a_Hash, (a_Value == null) ? 0 : a_Value.hashCode());
	}

	/**
	 * SyncML MD5 credential: b64(md5(b64(md5(login:password)) + ":" + nonce)).
	 */
	public static String getMD5Key(String a_Login, String a_Password, String a_Nonce) {
		try {
			byte[] userDigest = Base64.encodeBase64(new MD5((a_Login + ":" + a_Password).getBytes("UTF-8")).getDigest());
			String key = new String(userDigest, "US-ASCII") + ":" + a_Nonce;
			return new String(Base64.encodeBase64(new MD5(key.getBytes("UTF-8")).getDigest()), "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
