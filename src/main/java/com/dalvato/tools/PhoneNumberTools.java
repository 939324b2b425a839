package com.dalvato.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Locale;

/**
 * PhoneNumberTools class : tools for phone number.
 */
public final class PhoneNumberTools {
	// ////////////
	// Constants
	// ////////////
	private static final String TAG = "PhoneNumberTools - ";
	
	/** Minimum phone number lenght */
	public static final int MINIMUM_PHONENUMBER_LENGHT = 4;
	/** Plus */
	public static final String PLUS = "+";
	/** double zero */
    public static final String DOUBLE_ZERO = "00";
    /** zero */
    public static final String ZERO = "0";
	// ////////////
	// Attributes
	// ////////////
	/** To filter phone number */
	public static final String FILTER = "[ -]";
	/** The phone number format international prefixed by 'zero zero' */
	public static final int PHONENUMBER_FORMAT_INTERNATIONAL_WITH_DOUBLE_ZERO = 4;
	/** The phone number format international prefixed by '+' */
	public static final int PHONENUMBER_FORMAT_INTERNATIONAL_WITH_PLUS = 3;
	/** The phone number format international */
	public static final int PHONENUMBER_FORMAT_INTERNATIONAL = 2;
	/** The phone number format national */
	public static final int PHONENUMBER_FORMAT_NATIONAL = 1;
	/** The phone number unknown format */
	public static final int PHONENUMBER_FORMAT_UNKNOWN = 0;
	/** Unknown call (prevented phone number not call to the contact) */
	public static final int PHONENUMBER_UNKNOWN_CALL = 5;
	

	// //////////////////
	// public functions
	// //////////////////
	/**
	 * Check digit
	 * 
	 * @param a_Str
	 *            String
	 * @return boolean<br>
	 *         - true, if list contains only numerical string<br>
	 *         - false, otherwise
	 */
	public static boolean isOnlyNumeric(final String a_Str) {
		// Null or empty input is not numeric. Only ASCII '0' to '9' count, so '+', spaces and
		// hyphens all make it false.
		boolean l_IsValidFormat = false;
		if (a_Str != null && a_Str.length() != 0) {
			l_IsValidFormat = true;
			final char[] l_Tmp = a_Str.toCharArray();
			for (int i = 0; i < l_Tmp.length; i++) {
				if ((l_Tmp[i] < '0') || (l_Tmp[i] > '9')) {
					l_IsValidFormat = false;
					break;
				}
			}
		}
		return l_IsValidFormat;
	}
	
	/**
	 * To filter national phone number (replace ' ' and '-')
	 * 
	 * @param a_PhoneNumber
	 *            String phone number
	 * @return String filtered phone number, or the phone number itself if it is hidden
	 */
	public static String filterPhoneNumber(final String a_PhoneNumber) {
		// hack to display phone number "Unavailable" or "Private"
		if (isHiddenPhoneNumber(a_PhoneNumber)) {
			// Hidden markers are returned unchanged, because stripping '-' would turn "-1" into
			// "1", which looks like a plain number.
			return a_PhoneNumber;
		}
		
		if (a_PhoneNumber == null) {
			return null;
		}
		// FILTER is a regex class matching one space or one hyphen, e.g. "06 12-34" becomes
		// "061234".
		final String l_Filtered = a_PhoneNumber.replaceAll(FILTER, "");
		return l_Filtered;
	}
	
	/**
	 * Check phone number
	 * 
	 * @param a_PhoneNumber
	 *            String phone number
	 * @return boolean<br>
	 *         - true, if phone number is well formated<br>
	 *         - false, otherwise
	 */
	public static boolean isPhoneNumber(final String a_PhoneNumber) {
		boolean l_IsPhoneNumber = false;
		
		final String l_PhoneNumber = filterPhoneNumber(a_PhoneNumber);
		// National is tried first. Hidden markers count as national, so this returns true for them
		// too.
		final boolean l_IsNationalPhoneNumber = PhoneNumberTools.isNationalPhoneNumber(l_PhoneNumber);
		if (l_IsNationalPhoneNumber) {
			l_IsPhoneNumber = true;
		} else {
			final boolean l_IsInternationalPhoneNumber = PhoneNumberTools.isInternationalPhoneNumber(l_PhoneNumber);
			l_IsPhoneNumber = l_IsInternationalPhoneNumber;
		}
		
		return l_IsPhoneNumber;
	}
	
	/**
	 * Check national phone number
	 * 
	 * @param a_PhoneNumber
	 *            String phone number
	 * @return boolean<br>
	 *         - true, if phone number is well formated<br>
	 *         - false, otherwise
	 */
	public static boolean isNationalPhoneNumber(final String a_PhoneNumber) {
		boolean l_IsNationalPhoneNumber = false;
		
		// hack to display phone number "Unavailable" or "Private"
		if (isHiddenPhoneNumber(a_PhoneNumber)) {
			// Hidden markers pass as national numbers.
			return true;
		}
		
		final String l_PhoneNumber = filterPhoneNumber(a_PhoneNumber);
		// Anything starting with '+' or "00" is left to the international check. A single leading
		// '0' stays national, e.g. "06 12" gives "0612", which is true.
		if (l_PhoneNumber != null && !l_PhoneNumber.startsWith(PLUS) && !l_PhoneNumber.startsWith(DOUBLE_ZERO)) {
			l_IsNationalPhoneNumber = isOnlyNumeric(l_PhoneNumber);
		}
		
		return l_IsNationalPhoneNumber;
	}
	
	/**
	 * Check international phone number
	 * 
	 * @param a_PhoneNumber
	 *            String phone number
	 * @return boolean<br>
	 *         - true, if phone number is well formated<br>
	 *         - false, otherwise
	 */
	public static boolean isInternationalPhoneNumber(final String a_PhoneNumber) {
		boolean l_IsInternationalPhoneNumber = false;
		
		// hack to display phone number "Unavailable" or "Private"
		if (isHiddenPhoneNumber(a_PhoneNumber)) {
			// A hidden marker is never international.
			return false;
		}
		
		String l_PhoneNubber = filterPhoneNumber(a_PhoneNumber);
		// The number needs at least MINIMUM_PHONENUMBER_LENGHT characters, prefix included, e.g.
		// "+331". This also keeps charAt(1) in range.
		if (null == l_PhoneNubber) {
			l_IsInternationalPhoneNumber = false;
		} else if (l_PhoneNubber.length() < MINIMUM_PHONENUMBER_LENGHT) {
			l_IsInternationalPhoneNumber = false;
		} else if ((l_PhoneNubber.startsWith(PLUS) && l_PhoneNubber.charAt(1) != '0')
				|| l_PhoneNubber.startsWith(DOUBLE_ZERO)) {
			if (l_PhoneNubber.length() < MINIMUM_PHONENUMBER_LENGHT) {
				l_IsInternationalPhoneNumber = false;
			} else {
				// Dropping the first character removes the '+' or one '0' of "00", and the rest
				// must be digits. "+33612" checks "33612" and "0033612" checks "033612". "+0..."
				// is rejected.
				l_PhoneNubber = l_PhoneNubber.substring(1);
				l_IsInternationalPhoneNumber = PhoneNumberTools.isOnlyNumeric(l_PhoneNubber);
			}
		}
		
		return l_IsInternationalPhoneNumber;
	}
	
	/**
	 * Check International prefix
	 * 
	 * @param a_Prefix
	 *            String prefix
	 * @return boolean<br>
	 *         - true, if prefix is well formated<br>
	 *         - false, otherwise
	 */
	public static boolean isInternationalPrefix(final String a_Prefix) {
		boolean l_IsInternationalPrefix = false;
		
		String l_PhoneNubber = filterPhoneNumber(a_Prefix);
		// Two characters keep charAt(1) in range: "+3" and "00" pass, "+0" fails. Only the start
		// is checked, not the digits after it.
		if (null == l_PhoneNubber) {
			l_IsInternationalPrefix = false;
		} else if (l_PhoneNubber.length() < 2) {
			l_IsInternationalPrefix = false;
		} else if ((l_PhoneNubber.startsWith(PLUS) && l_PhoneNubber.charAt(1) != '0')
				|| l_PhoneNubber.startsWith(DOUBLE_ZERO)) {
			l_IsInternationalPrefix = true;
		}
		
		return l_IsInternationalPrefix;
	}
	
	/**
	 * Get phone number format
	 * 
	 * @param a_PhoneNumber
	 *            String phone number
	 * @return PhoneNumberFormat
	 *         - PHONENUMBER_UNKNOWN_CALL if the phone number is hidden<br>
	 *         - PHONENUMBER_FORMAT_INTERNATIONAL_WITH_PLUS if "+(zone)(local)"<br>
	 *         - PHONENUMBER_FORMAT_INTERNATIONAL_WITH_DOUBLE_ZERO if
	 *         "00(zone)(local)"<br>
	 *         - PHONENUMBER_FORMAT_NATIONAL if "(local)"<br>
	 *         - PHONENUMBER_FORMAT_UNKNOWN, otherwise
	 */
	public static int getPhoneNumberFormat(final String a_PhoneNumber) {
		// International is tested before national. PHONENUMBER_FORMAT_INTERNATIONAL is never
		// returned here.
		int l_PhoneNumberFormat = PHONENUMBER_FORMAT_UNKNOWN;
		
		String l_PhoneNumber = filterPhoneNumber(a_PhoneNumber);
		// hack to display phone number "Unavailable" or "Private"
		if (isHiddenPhoneNumber(a_PhoneNumber)) {
			l_PhoneNumberFormat = PHONENUMBER_UNKNOWN_CALL;
		} else if (isInternationalPhoneNumber(l_PhoneNumber)) {
			if (l_PhoneNumber.startsWith(PLUS)) {
				l_PhoneNumberFormat = PHONENUMBER_FORMAT_INTERNATIONAL_WITH_PLUS;
			} else if (l_PhoneNumber.startsWith(DOUBLE_ZERO)) {
				l_PhoneNumberFormat = PHONENUMBER_FORMAT_INTERNATIONAL_WITH_DOUBLE_ZERO;
			}
		} else if (isNationalPhoneNumber(l_PhoneNumber)) {
			l_PhoneNumberFormat = PHONENUMBER_FORMAT_NATIONAL;
		}
		
		return l_PhoneNumberFormat;
	}
	
	/**
	 * Build international prefix
	 * 
	 * @param a_InternationalPrefix
	 *            String is just international prefix
	 * @param a_InternationalFormat
	 *            int PHONENUMBER_FORMAT_INTERNATIONAL_WITH_PLUS or
	 *            PHONENUMBER_FORMAT_INTERNATIONAL_WITH_DOUBLE_ZERO, empty prefix otherwise
	 * @return String
	 */
	public static String buildInternationalPrefix(final String a_InternationalPrefix, final int a_InternationalFormat) {
		// Any format other than the two international ones yields an empty prefix.
		String l_InternationalPrefix = "";
		// Filtering first lets spaced input such as "+ 33" still match on its start.
		String l_InternationalPrefixFiltered = filterPhoneNumber(a_InternationalPrefix);
		switch (a_InternationalFormat) {
		// "0033" is kept, "+33" becomes "0033" and "33" becomes "0033".
		case PHONENUMBER_FORMAT_INTERNATIONAL_WITH_DOUBLE_ZERO:
			// double zero start with 00
			if (l_InternationalPrefixFiltered.startsWith(DOUBLE_ZERO)) {
				l_InternationalPrefix = l_InternationalPrefixFiltered;
			} else {
				// + start plus
				if (l_InternationalPrefixFiltered.startsWith(PLUS)) {
					l_InternationalPrefix = l_InternationalPrefixFiltered.substring(1);
				} else {
					l_InternationalPrefix = l_InternationalPrefixFiltered;
				}
				// add 00
				l_InternationalPrefix = DOUBLE_ZERO + l_InternationalPrefix;
			}
			break;
		// "+33" is kept, "0033" becomes "+33" and "33" becomes "+33".
		case PHONENUMBER_FORMAT_INTERNATIONAL_WITH_PLUS:
			// + start plus
			if (l_InternationalPrefixFiltered.startsWith(PLUS)) {
				l_InternationalPrefix = l_InternationalPrefixFiltered;
			} else {
				// double zero start with 00
				if (l_InternationalPrefixFiltered.startsWith(DOUBLE_ZERO)) {
					l_InternationalPrefix = l_InternationalPrefixFiltered.substring(2);
				} else {
					l_InternationalPrefix = l_InternationalPrefixFiltered;
				}
				// add +
				l_InternationalPrefix = PLUS + l_InternationalPrefix;
			}
			break;
		default:
			break;
		}
		return l_InternationalPrefix;
	}
	
	/**
	 * Build international phone number
	 * 
	 * @param a_InternationalPrefix
	 *            String is just international prefix
	 * @param a_NationalPhoneNumber
	 *            String is just national number
	 * @param a_InternationalFormat
	 *            int format of the international prefix
	 * @return String international phone number
	 */
	public static String buildInternationalPhoneNumber(final String a_InternationalPrefix,
			final String a_NationalPhoneNumber, final int a_InternationalFormat) {
		String l_InternationalPhoneNumber = "";
		
		// hack to display phone number "Unavailable" or "Private"
		if (isHiddenPhoneNumber(a_NationalPhoneNumber)) {
			// A hidden marker is returned as is, with no prefix added.
			l_InternationalPhoneNumber = a_NationalPhoneNumber;
		} else {
			String l_NationalPhoneNumberFiltered = filterPhoneNumber(a_NationalPhoneNumber);
			String l_InternationalPrefixFiltered = filterPhoneNumber(a_InternationalPrefix);
			// remove first 0
			if (l_NationalPhoneNumberFiltered.startsWith(ZERO)) {
				l_NationalPhoneNumberFiltered = l_NationalPhoneNumberFiltered.substring(1);
			}
			// Only one leading zero is dropped. Prefix "33" with number "06 12" and WITH_PLUS
			// gives "+33612".
			l_InternationalPhoneNumber = buildInternationalPrefix(l_InternationalPrefixFiltered, a_InternationalFormat)
					+ l_NationalPhoneNumberFiltered;
		}
		
		return l_InternationalPhoneNumber;
	}
	
	/**
	 * Remove prefix of phone number
	 * 
	 * @param phoneNumber
	 * @return phone number without prefix
	 */
	public static String removePrefix(String phoneNumber) {
		// Null, hidden and empty input all return null.
		String l_phoneNumber = null;
		
		if (phoneNumber == null) {
			l_phoneNumber = null;
		    if (AppConfig.DEBUG)
		    	Log.e("MOBILEBACKUP", TAG + "removePrefix: phoneNumber IS NULL");
		} else if (isHiddenPhoneNumber(phoneNumber) || TextUtils.isEmpty(phoneNumber)) {
		    if (AppConfig.DEBUG)
		    	Log.e("MOBILEBACKUP", TAG + "removePrefix: unknow number");
		} else {
			// Only literal spaces and hyphens are removed here.
			l_phoneNumber = phoneNumber.replace(" ", "");
			l_phoneNumber = l_phoneNumber.replace("-", "");
			// remove prefix
			if (l_phoneNumber.startsWith(DOUBLE_ZERO)) {
				// This is tested before the single zero case, since "00..." also starts with '0'.
				// "00" plus two more characters are dropped, e.g. "0033612" gives "612". A number
				// of four characters or fewer is kept as is.
				if (l_phoneNumber.length() > 4)
					l_phoneNumber = l_phoneNumber.substring(4);
			} else if (l_phoneNumber.startsWith(ZERO)) {
				// "0612" gives "612".
				l_phoneNumber = l_phoneNumber.substring(1);
			} else if (l_phoneNumber.startsWith(PLUS) && (l_phoneNumber.length() > 3)) {
				// '+' and two more characters are dropped, e.g. "+33612" gives "612".
				l_phoneNumber = l_phoneNumber.substring(3);
			}
        }
		
		return l_phoneNumber;
	}
	
	/**
	 * Replace prefix <br>
	 * Ex : 0612345678 to +33612345678
	 * 
	 * @param phoneNumber
	 *            String
	 * @param countryPrefix
	 *            the country prefix to set
	 * @return phone number with prefix
	 */
	public static String replacePrefix(String phoneNumber, String countryPrefix) {
		String l_phoneNumber = null;
		// Null input gives null.
		if (phoneNumber == null) {
			l_phoneNumber = null;
			if (AppConfig.DEBUG)
				Log.e("MOBILEBACKUP", TAG + "getJID: phoneNumber IS NULL");
		} else {
			l_phoneNumber = phoneNumber.replace(" ", "");
			l_phoneNumber = l_phoneNumber.replace("-", "");
			// +33xxx format
			if (l_phoneNumber.startsWith(ZERO) && !l_phoneNumber.startsWith(DOUBLE_ZERO)) {
				// countryPrefix is given without '+', e.g. "0612345678" with "33" gives
				// "+33612345678".
				l_phoneNumber = PLUS + countryPrefix + l_phoneNumber.substring(1);
			}
			if (l_phoneNumber.startsWith(DOUBLE_ZERO)) {
				// format +
				l_phoneNumber = PLUS + l_phoneNumber.substring(2);
			}
		}
		return l_phoneNumber;
	}
	/**
	 * Not a number ot Private 
	 * 
	 * @param a_PhoneNumber String phone number
	 * @return True if hidden phone number is hidden, False otherwise
	 */
	public static boolean isHiddenPhoneNumber(final String a_PhoneNumber) {
		// Only "-1" and "-2" are hidden markers. Null and empty are not hidden.
		if (!TextUtils.isEmpty(a_PhoneNumber)) {
			return (a_PhoneNumber.equals("-1") || a_PhoneNumber.equals("-2")); 
		}
		return false;
	}

    /** Fetch International prefix from SIM/user locale
     * 
     *  @param context Context
     *  @param a_CountryCodeTab String[]
     *  @param a_CountryPrefixTab String[]
     *  
     *  @return countryPrefix String, "001" if none is found
     */

    public static String getInternationalPrefixFromLocaleOrSim(Context context, String[] a_CountryCodeTab,
    		String[] a_CountryPrefixTab) {
    	
    	// An empty string means no match. Both arrays are read at the same index, so
    	// a_CountryPrefixTab needs an entry for every a_CountryCodeTab index.
    	String countryCodeSim = "";
    	String countryCodeLocale = "";
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Locale loc = null;
        Resources res = context.getResources(); 

        Configuration conf = res.getConfiguration(); 
        if (conf != null) {
            loc = conf.locale;
        }
        
        for (int i=0;i<a_CountryCodeTab.length;i++) {
	        // When the SIM matches an entry, the locale is not compared for that entry. A later
	        // matching entry overwrites an earlier one. Codes are compared ignoring case, so "fr"
	        // matches "FR".
	        if (mTelephonyManager.getSimCountryIso().equalsIgnoreCase(a_CountryCodeTab[i])) {
	        	countryCodeSim = a_CountryPrefixTab[i];
	        } else if (loc.getCountry().equalsIgnoreCase(a_CountryCodeTab[i])) {
	        	countryCodeLocale = a_CountryPrefixTab[i];
	        }
        }
        // A matching entry whose prefix is empty counts as no match.
        if (countryCodeSim.equalsIgnoreCase("") && countryCodeLocale.equalsIgnoreCase("")) {
        	// default international prefix
        	return "001";
        }
        // A SIM match wins over a locale match.
        if (!countryCodeSim.equalsIgnoreCase("")) {
        	return countryCodeSim;
        } else {
        	return countryCodeLocale;
        }
    }
}
