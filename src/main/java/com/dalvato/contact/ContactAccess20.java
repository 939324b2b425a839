package com.dalvato.contact;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccount20;
import com.dalvato.account.ContactAccountAccess20;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

/**
 * Contact Access interface.<br>
 * Use the Android 2.0 API
 * 
 */
public class ContactAccess20 extends ContactAccess {
	private static final String TAG = "ContactAccess20 - ";

	/**
	 * The maximum number of content provider operations.
	 */
	private static final int MAX_CONTENT_PROVIDER_OPERATIONS = 490;

	/** Standard projection to get contact ID. */
	private static final String[] PROJECTION_ID = { ContactsContract.Data.CONTACT_ID,
			ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.LOOKUP_KEY };

	/**
	 * Projection for the most-frequently-contacted query in getContactsOfGroup. It holds _ID at
	 * index 0, display name at 1, starred at 2, photo id at 3, _ID again at indexes 4 to 7, and
	 * TIMES_CONTACTED at index 8. Code that reads that cursor must use these fixed positions.
	 */
	private static final String[] PROJECTION_GROUP_MOST_FREQUENTLY_USED = new String[] {
			ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED,
			ContactsContract.CommonDataKinds.GroupMembership.PHOTO_ID,
			ContactsContract.Contacts._ID, ContactsContract.Contacts._ID,
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.TIMES_CONTACTED
	};

	/**
	 * Columns read from the RawContacts table by getContactsOfGroupByAccount: the row id, the
	 * starred flag and the times-contacted count, at indexes 0, 1 and 2.
	 */
	private static final String[] PROJECTION_GROUP_BY_ACCOUNTD = new String[] { ContactsContract.Contacts._ID,
			ContactsContract.Contacts.STARRED, ContactsContract.Contacts.TIMES_CONTACTED };

	/**
	 * Projection shared by the contact list queries (startContactListQuery, queryContactList and
	 * getContactsOfGroup): contact id at 0, display name at 1, starred at 2 and photo id at 3.
	 */
	private static final String[] CONTACTS_PROJECTION = new String[] { ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED,
			ContactsContract.Contacts.PHOTO_ID };

	/** Standard projection to get contact data rows. */
	private static final String[] METHODS_PROJECTION = { ContactsContract.Data._ID, ContactsContract.Data.MIMETYPE,
			ContactsContract.Data.IS_PRIMARY, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2,
			ContactsContract.Data.DATA3, ContactsContract.Data.DATA4, ContactsContract.Data.DATA5,
			ContactsContract.Data.DATA6, ContactsContract.Data.DATA7, ContactsContract.Data.DATA8,
			ContactsContract.Data.DATA9, ContactsContract.Data.DATA10, ContactsContract.Data.DATA15,
			ContactsContract.Data.RAW_CONTACT_ID };
	/**
	 * Indexes into METHODS_PROJECTION. Index 0 is the row id, 1 the mimetype and 2 the primary
	 * flag. Indexes 3 to 12 hold DATA1 to DATA10, index 13 holds DATA15 and index 14 the raw
	 * contact id. Each kind below gives these same positions its own meaning.
	 */
	private static final int ID_COLUMN = 0;
	private static final int MIME_TYPE_COLUMN = 1;
	private static final int IS_PRIMARY_COLUMN = 2;

	/**
	 * Email rows keep the address in DATA1 (index 3), the native type in DATA2 (index 4) and the
	 * custom label in DATA3 (index 5).
	 */
	private static final int EMAIL_DATA_COLUMN = 3;
	private static final int EMAIL_TYPE_COLUMN = 4;
	private static final int EMAIL_LABEL_COLUMN = 5;

	/**
	 * In postal rows, DATA1 at index 3 is the formatted address and DATA2/DATA3 carry type and
	 * label. Indexes 6 to 12 are DATA4 to DATA10, which StructuredPostal names street, PO box,
	 * neighborhood, city, region, postcode and country, in that order.
	 */
	private static final int POSTAL_FORMATTED_ADDRESS = 3;
	private static final int POSTAL_TYPE_COLUMN = 4;
	private static final int POSTAL_LABEL_COLUMN = 5;
	private static final int POSTAL_STREET = 6;
	private static final int POSTAL_POBOX = 7;
	private static final int POSTAL_NEIGHBORHOOD = 8;
	private static final int POSTAL_CITY = 9;
	private static final int POSTAL_REGION = 10;
	private static final int POSTAL_POSTCODE = 11;
	private static final int POSTAL_COUNTRY = 12;

	/**
	 * IM rows keep the handle in DATA1, the protocol in DATA5 (index 7) and the custom protocol
	 * name in DATA6 (index 8). Index 6 (DATA4) is not read for this kind.
	 */
	private static final int IM_DATA_COLUMN = 3;
	private static final int IM_TYPE_COLUMN = 4;
	private static final int IM_LABEL = 5;
	private static final int IM_PROTOCOL = 7;
	private static final int IM_CUSTOM_PROTOCOL = 8;

	/**
	 * Organization indexes, listed out of order here: company DATA1 (3), type DATA2 (4), label
	 * DATA3 (5), then title, department, job description, symbol, phonetic name and office
	 * location in DATA4 to DATA9 (indexes 6 to 11).
	 */
	private static final int ORGANIZATION_TYPE_COLUMN = 4;
	private static final int COMPANY_COLUMN = 3;
	private static final int COMPANY_LABEL_COLUMN = 5;
	private static final int JOB_COLUMN = 8;
	private static final int TITLE_COLUMN = 6;
	private static final int DEPARTEMENT_COLUMN = 7;
	private static final int SYMBOL_COLUMN = 9;
	private static final int PHONETIC_NAME_COLUMN = 10;
	private static final int OFFICE_LOCATION_COLUMN = 11;

	/**
	 * Phone rows share the email layout: number at index 3, native type at 4, label at 5.
	 */
	private static final int PHONE_NUMBER_COLUMN = 3;
	private static final int PHONE_TYPE_COLUMN = 4;
	private static final int PHONE_LABEL_COLUMN = 5;

	/**
	 * Structured name rows use DATA1 to DATA9 (indexes 3 to 11): display name, given, family,
	 * prefix, middle and suffix, then the three phonetic names.
	 */
	private static final int DISPLAY_NAME_COLUMN = 3;
	private static final int GIVEN_NAME_COLUMN = 4;
	private static final int FAMILY_NAME_COLUMN = 5;
	private static final int PREFIX_COLUMN = 6;
	private static final int MIDDLE_NAME_COLUMN = 7;
	private static final int SUFFIX_COLUMN = 8;
	private static final int PHONETIC_GIVEN_NAME_COLUMN = 9;
	private static final int PHONETIC_MIDDLE_NAME_COLUMN = 10;
	private static final int PHONETIC_FAMILY_NAME_COLUMN = 11;

	/**
	 * A note row keeps its whole text in DATA1.
	 */
	private static final int NOTE_COLUMN = 3;
	/** Photo Thumbnail */
	private static final int PHOTO_COLUMN = 13;

	/**
	 * The last projected column. ContactField20 reads it for every row so each field knows which
	 * raw contact owns it.
	 */
	private static final int RAW_CONTACT_ID_COLUMN = 14;

	/**
	 * Nickname, event and website rows all use index 3 for the value, 4 for the native type and 5
	 * for the label, the same common layout as email and phone.
	 */
	private static final int NICKNAME_COLUMN = 3;
	private static final int EVENT_COLUMN = 3;
	private static final int EVENT_TYPE_COLUMN = 4;
	private static final int EVENT_LABEL_COLUMN = 5;
	private static final int NICKNAME_TYPE_COLUMN = 4;
	private static final int NICKNAME_LABEL_COLUMN = 5;
	private static final int WEBSITE_TYPE_COLUMN = 4;
	private static final int WEBSITE_LABEL_COLUMN = 5;
	private static final int WEBSITE_COLUMN = 3;

	/** Groups/Contacts projection */
	private static final String[] GROUPS_PROJECTION = new String[] { ContactsContract.Groups.TITLE };
	/** BirthDays projection */
	private static final String[] BIRTHDAY_PROJECTION = new String[] { Event._ID, Event.CONTACT_ID, Event.START_DATE };

	/**
	 * System id of an account's My Contacts group. addToGroupGoogleMyContacts matches the same
	 * text, written inline in its query.
	 */
	private static final String GROUP_SYSTEM_ID_MY_CONTACTS = "Contacts";

	/**
	 * Group titles that getGroups can exclude. getGroups, queryContactList and getContactsOfGroup
	 * write these same strings inline.
	 */
	private static final String GROUP_NAME_STARRED = "Starred in Android";
	private static final String GROUP_NAME_MY_CONTACTS = "System Group: My Contacts";

	/**
	 * The order by clause sorting birthdays by the number of days until their next occurrence.
	 */
	public static final String BIRTHDAY_ORDER_BY = "case when"
			+ " (julianday(substr(date('now', 'start of day'), 1, 4) ||"
			+ " '-' || substr(" + Event.START_DATE + ", 6, 5)) -"
			+ " julianday('now', 'start of day') < 0)  then"
			+ " (julianday(substr(date('now', 'start of day', '+1 year'), 1, 4) ||"
			+ " '-' || substr(" + Event.START_DATE + ", 6, 5)) - julianday('now', 'start of day') )"
			+ " else (julianday(substr(date('now', 'start of day'), 1, 4) || '-' ||"
			+ " substr(" + Event.START_DATE + ", 6, 5)) - julianday('now', 'start of day')) end";

	/**
	 * Default account
	 */
	protected static final ContactAccount mDefaultContactAccount = ContactAccountFactory.createDefaultAccount();

	/**
	 * Transform a native protocol type to a ContactAccessProtocol type.
	 * 
	 * @param a_NativeProtocol
	 *            the native type to transform
	 * @return the transformed constant
	 */
	private static int toContactAccessProtocol(int a_NativeProtocol) {
		// Maps a native Im protocol code to this layer's codes 0 to 8, in the order AIM, MSN,
		// Yahoo, Skype, QQ, Google Talk, ICQ, Jabber, NetMeeting. Any other native value, such as
		// a custom protocol, stays -1. toNativeProtocol is the exact inverse for codes 0 to 8.
		int ret = -1;
		switch (a_NativeProtocol) {
		case Im.PROTOCOL_AIM:
			ret = 0;
			break;
		case Im.PROTOCOL_MSN:
			ret = 1;
			break;
		case Im.PROTOCOL_YAHOO:
			ret = 2;
			break;
		case Im.PROTOCOL_SKYPE:
			ret = 3;
			break;
		case Im.PROTOCOL_QQ:
			ret = 4;
			break;
		case Im.PROTOCOL_GOOGLE_TALK:
			ret = 5;
			break;
		case Im.PROTOCOL_ICQ:
			ret = 6;
			break;
		case Im.PROTOCOL_JABBER:
			ret = 7;
			break;
		case Im.PROTOCOL_NETMEETING:
			ret = 8;
			break;
		}
		return ret;
	}

	/**
	 * Transform a ContactAccessProtocol type to a Native protocol type.
	 * 
	 * @param a_ContactAccessProtocol
	 *            the ContactAccessProtocol type to transform
	 * @return the transformed constant
	 */
	private static int toNativeProtocol(int a_ContactAccessProtocol) {
		// Inverse of toContactAccessProtocol: codes 0 to 8 become the matching Im.PROTOCOL_*
		// constant. Any other code becomes -1, the value the library uses for Im.PROTOCOL_CUSTOM,
		// so an unknown code is written as a custom protocol.
		int ret = -1;
		switch (a_ContactAccessProtocol) {
		case 0:
			ret = Im.PROTOCOL_AIM;
			break;
		case 1:
			ret = Im.PROTOCOL_MSN;
			break;
		case 2:
			ret = Im.PROTOCOL_YAHOO;
			break;
		case 3:
			ret = Im.PROTOCOL_SKYPE;
			break;
		case 4:
			ret = Im.PROTOCOL_QQ;
			break;
		case 5:
			ret = Im.PROTOCOL_GOOGLE_TALK;
			break;
		case 6:
			ret = Im.PROTOCOL_ICQ;
			break;
		case 7:
			ret = Im.PROTOCOL_JABBER;
			break;
		case 8:
			ret = Im.PROTOCOL_NETMEETING;
			break;
		}
		return ret;
	}

	/**
	 * Transform a native type to a ContactAccessType type.
	 * 
	 * @param a_ContactAccessKind
	 *            ContactAccess kind of field
	 * @param a_NativeType
	 *            the native type to transform
	 * @return the transformed constant
	 */
	public static int toContactAccessType(int a_ContactAccessKind, int a_NativeType) {
		// Starts at 7, which every native type or kind not listed below maps to. Kinds follow the
		// field-kind bits: 1 email, 2 postal, 4 IM, 16 phone, 8 organization.
		int ret = 7;

		switch (a_ContactAccessKind) {
		// Email, postal and IM share one table: native 0 and 1 keep their value, native 2 becomes
		// 3, and anything else becomes 7. Example: an email row with DATA2 = 2 is reported as type
		// 3, and toNativeType(1, 3) gives 2 back.
		case 1:
			switch (a_NativeType) {
			case 0:
				ret = 0;
				break;
			case 1:
				ret = 1;
				break;
			case 2:
				ret = 3;
				break;
			}
			break;
		case 2:
			switch (a_NativeType) {
			case 0:
				ret = 0;
				break;
			case 1:
				ret = 1;
				break;
			case 2:
				ret = 3;
				break;
			}
			break;
		case 4:
			switch (a_NativeType) {
			case 0:
				ret = 0;
				break;
			case 1:
				ret = 1;
				break;
			case 2:
				ret = 3;
				break;
			}
			break;
		// Phone types 0 to 6 pass through unchanged. Higher native phone types all collapse to 7,
		// so toNativeType cannot recover which one it was.
		case 16:
			switch (a_NativeType) {
			case 0:
				ret = 0;
				break;
			case 1:
				ret = 1;
				break;
			case 2:
				ret = 2;
				break;
			case 3:
				ret = 3;
				break;
			case 4:
				ret = 4;
				break;
			case 5:
				ret = 5;
				break;
			case 6:
				ret = 6;
				break;
			}
			break;
		// Organization native 0 stays 0 and native 1 becomes 3. Any other organization type
		// becomes 7.
		case 8:
			switch (a_NativeType) {
			case 0:
				ret = 0;
				break;
			case 1:
				ret = 3;
				break;
			}
			break;
		}
		return ret;
	}

	/**
	 * Transform a ContactAccessType type to a Native type.
	 * 
	 * @param a_ContactAccessKind
	 *            ContactAccesskind of field
	 * @param a_ContactAccessType
	 *            the ContactAccessType type to transform
	 * @return the transformed constant
	 */
	public static int toNativeType(int a_ContactAccessKind, int a_ContactAccessType) {
		// Starts at 0 so that the case-0 branches below, which assign nothing, return native 0.
		int ret = 0;

		switch (a_ContactAccessKind) {
		// For email, postal and IM: 0 goes to 0, 1 to 1, 3 to 2, and every other value, including
		// 2 and 7, goes to 3. Round trip example: native 3 reads as 7 and writes back as 3, while
		// native 2 reads as 3 and writes back as 2.
		case 1:
			switch (a_ContactAccessType) {
			case 0:
				break;
			case 1:
				ret = 1;
				break;
			case 3:
				ret = 2;
				break;
			default:
				ret = 3;
				break;
			}
			break;
		case 2:
			switch (a_ContactAccessType) {
			case 0:
				break;
			case 1:
				ret = 1;
				break;
			case 3:
				ret = 2;
				break;
			default:
				ret = 3;
				break;
			}
			break;
		case 4:
			switch (a_ContactAccessType) {
			case 0:
				break;
			case 1:
				ret = 1;
				break;
			case 3:
				ret = 2;
				break;
			default:
				ret = 3;
				break;
			}
			break;
		// Phone types 1 to 6 are identity; every other value, including 7, writes native 7.
		case 16:
			switch (a_ContactAccessType) {
			case 0:
				break;
			case 1:
				ret = 1;
				break;
			case 2:
				ret = 2;
				break;
			case 3:
				ret = 3;
				break;
			case 4:
				ret = 4;
				break;
			case 5:
				ret = 5;
				break;
			case 6:
				ret = 6;
				break;
			default:
				ret = 7;
				break;
			}
			break;
		// Organization: 0 goes to 0, 3 to 1, and any other value to 2. Native 2 therefore survives
		// a round trip through 7, but every other unlisted native type comes back as 2.
		case 8:
			switch (a_ContactAccessType) {
			case 0:
				break;
			case 3:
				ret = 1;
				break;
			default:
				ret = 2;
				break;
			}
			break;
		// Kinds without a table, such as website or events, keep the given type unchanged.
		default:
			ret = a_ContactAccessType;
			break;
		}

		return ret;
	}

	/**
	 * Default constructor. Initialize the Context of ContactAccount
	 * 
	 * @param a_Context
	 */
	public ContactAccess20(Context a_Context) {
		super(a_Context);
		// mDefaultContactAccount is static and shared by every instance, so each new
		// ContactAccess20 rebinds its context to the latest one passed here.
		mDefaultContactAccount.setContext(mContext);
	}

	/**
	 * Returns the localized display text for a field type of kind 1, 2, 16 or 8, converting the
	 * type to its native code first. For kind 4, a_Type is treated as an IM protocol code instead
	 * of a type. Any other kind returns null. The platform getTypeLabel and getProtocolLabel calls
	 * return a_Label itself when the native code is the custom one and the label is non-empty.
	 */
	@Override
	public String getDisplayLabel(int a_Kind, int a_Type, String a_Label) {
		String ret = null;

		switch (a_Kind) {
		case 1:
			// toString is needed because the platform label methods return a CharSequence.
			ret = Email.getTypeLabel(mContext.getResources(), toNativeType(a_Kind, a_Type), a_Label).toString();
			break;
		case 2:
			ret = StructuredPostal.getTypeLabel(mContext.getResources(), toNativeType(a_Kind, a_Type), a_Label)
					.toString();
			break;
		case 4:
			// IM labels describe the protocol, so a_Type goes through toNativeProtocol rather than
			// toNativeType.
			ret = Im.getProtocolLabel(mContext.getResources(), toNativeProtocol(a_Type), a_Label).toString();
			break;
		case 16:
			ret = Phone.getTypeLabel(mContext.getResources(), toNativeType(a_Kind, a_Type), a_Label).toString();
			break;
		case 8:
			ret = Organization.getTypeLabel(mContext.getResources(), toNativeType(a_Kind, a_Type), a_Label).toString();
			break;

		}

		// Stays null for kinds without a case above.
		return ret;
	}

	/**
	 * Reverse of the kind-4 label: finds which protocol code 0 to 8 has the given text as its
	 * localized label. Comparison ignores case and follows the fixed order AIM to NetMeeting. An
	 * empty, null or unmatched label returns -1.
	 */
	@Override
	public int getImProtocolFromLabel(String a_Label) {
		int ret = -1;
		// Empty or null input skips all the resource lookups.
		if (a_Label == null || a_Label.length() == 0) {
			return ret;
		}
		Resources res = mContext.getResources();
		// Passing an empty label makes getProtocolLabel return the built-in localized text for
		// that protocol, which is what gets compared.
		String label = Im.getProtocolLabel(res, Im.PROTOCOL_AIM, "").toString(); //$NON-NLS-1$
		if (a_Label.equalsIgnoreCase(label)) {
			ret = 0;
		} else {
			label = Im.getProtocolLabel(res, Im.PROTOCOL_MSN, "").toString(); //$NON-NLS-1$
			if (a_Label.equalsIgnoreCase(label)) {
				ret = 1;
			} else {
				label = Im.getProtocolLabel(res, Im.PROTOCOL_YAHOO, "").toString(); //$NON-NLS-1$
				if (a_Label.equalsIgnoreCase(label)) {
					ret = 2;
				} else {
					label = Im.getProtocolLabel(res, Im.PROTOCOL_SKYPE, "").toString(); //$NON-NLS-1$
					if (a_Label.equalsIgnoreCase(label)) {
						ret = 3;
					} else {
						label = Im.getProtocolLabel(res, Im.PROTOCOL_QQ, "").toString(); //$NON-NLS-1$
						if (a_Label.equalsIgnoreCase(label)) {
							ret = 4;
						} else {
							label = Im.getProtocolLabel(res, Im.PROTOCOL_GOOGLE_TALK, "").toString(); //$NON-NLS-1$
							if (a_Label.equalsIgnoreCase(label)) {
								ret = 5;
							} else {
								label = Im.getProtocolLabel(res, Im.PROTOCOL_ICQ, "").toString(); //$NON-NLS-1$
								if (a_Label.equalsIgnoreCase(label)) {
									ret = 6;
								} else {
									label = Im.getProtocolLabel(res, Im.PROTOCOL_JABBER, "").toString(); //$NON-NLS-1$
									if (a_Label.equalsIgnoreCase(label)) {
										ret = 7;
									} else {
										label = Im.getProtocolLabel(res, Im.PROTOCOL_NETMEETING, "").toString(); //$NON-NLS-1$
										if (a_Label.equalsIgnoreCase(label)) {
											ret = 8;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Return the field(s) selection String
	 * 
	 * @param a_FieldsKinds
	 *            The fields kind.
	 * @return The selection string that could be used with a CursorService
	 *         query.
	 */
	private String buildSelection(long a_FieldsKinds) {
		// Builds a WHERE fragment that keeps only data rows whose mimetype belongs to one of the
		// requested kind bits, joined with OR. The fragment opens a parenthesis but never closes
		// it, and every caller appends ') AND ...' to balance it. Example: kinds 17 (email 1 plus
		// phone 16) give "(mimetype='<Email type>' OR mimetype='<Phone type>'", and the caller
		// then adds ") AND raw_contact_id=?". It returns null for 8191, in which case callers drop
		// the mimetype filter.
		String selection = null;

		// 8191L selects every field kind: no filter needed
		if (8191L != a_FieldsKinds) {
			// The first matching bit writes the opening '(' and every later bit writes ' OR ', so
			// each check below must keep testing the builder length.
			StringBuilder sbSelection = new StringBuilder();
			if ((a_FieldsKinds & 1L) == 1L) {
				if (sbSelection.length() > 0) {
					sbSelection.append(" OR "); //$NON-NLS-1$
				} else {
					sbSelection.append("("); //$NON-NLS-1$
				}
				sbSelection.append(ContactsContract.Data.MIMETYPE);
				sbSelection.append("='"); //$NON-NLS-1$
				sbSelection.append(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				sbSelection.append("'"); //$NON-NLS-1$
			}
			if ((a_FieldsKinds & 2L) == 2L) {
				if (sbSelection.length() > 0) {
					sbSelection.append(" OR "); //$NON-NLS-1$
				} else {
					sbSelection.append("("); //$NON-NLS-1$
				}
				sbSelection.append(ContactsContract.Data.MIMETYPE);
				sbSelection.append("='"); //$NON-NLS-1$
				sbSelection.append(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				sbSelection.append("'"); //$NON-NLS-1$
			}
			if ((a_FieldsKinds & 4L) == 4L) {
				if (sbSelection.length() > 0) {
					sbSelection.append(" OR "); //$NON-NLS-1$
				} else {
					sbSelection.append("("); //$NON-NLS-1$
				}
				sbSelection.append(ContactsContract.Data.MIMETYPE);
				sbSelection.append("='"); //$NON-NLS-1$
				sbSelection.append(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
				sbSelection.append("'"); //$NON-NLS-1$
			}
			if ((a_FieldsKinds & 8L) == 8L) {
				if (sbSelection.length() > 0) {
					sbSelection.append(" OR "); //$NON-NLS-1$
				} else {
					sbSelection.append("("); //$NON-NLS-1$
				}
				sbSelection.append(ContactsContract.Data.MIMETYPE);
				sbSelection.append("='"); //$NON-NLS-1$
				sbSelection.append(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
				sbSelection.append("'"); //$NON-NLS-1$
			}
			if ((a_FieldsKinds & 16L) == 16L) {
				if (sbSelection.length() > 0) {
					sbSelection.append(" OR "); //$NON-NLS-1$
				} else {
					sbSelection.append("("); //$NON-NLS-1$
				}
				sbSelection.append(ContactsContract.Data.MIMETYPE);
				sbSelection.append("='"); //$NON-NLS-1$
				sbSelection.append(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				sbSelection.append("'"); //$NON-NLS-1$
			}
			if ((a_FieldsKinds & 32L) == 32L) {
				if (sbSelection.length() > 0) {
					sbSelection.append(" OR "); //$NON-NLS-1$
				} else {
					sbSelection.append("("); //$NON-NLS-1$
				}
				sbSelection.append(ContactsContract.Data.MIMETYPE);
				sbSelection.append("='"); //$NON-NLS-1$
				sbSelection.append(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
				sbSelection.append("'"); //$NON-NLS-1$
			}
			if ((a_FieldsKinds & 64L) == 64L) {
				if (sbSelection.length() > 0) {
					sbSelection.append(" OR "); //$NON-NLS-1$
				} else {
					sbSelection.append("("); //$NON-NLS-1$
				}
				sbSelection.append(ContactsContract.Data.MIMETYPE);
				sbSelection.append("='"); //$NON-NLS-1$
				sbSelection.append(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
				sbSelection.append("'"); //$NON-NLS-1$
			}
			if ((a_FieldsKinds & 128L) == 128L) {
				if (sbSelection.length() > 0) {
					sbSelection.append(" OR "); //$NON-NLS-1$
				} else {
					sbSelection.append("("); //$NON-NLS-1$
				}
				sbSelection.append(ContactsContract.Data.MIMETYPE);
				sbSelection.append("='"); //$NON-NLS-1$
				sbSelection.append(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
				sbSelection.append("'"); //$NON-NLS-1$
			}
			if ((a_FieldsKinds & 256L) == 256L) {
				if (sbSelection.length() > 0) {
					sbSelection.append(" OR "); //$NON-NLS-1$
				} else {
					sbSelection.append("("); //$NON-NLS-1$
				}
				sbSelection.append(ContactsContract.Data.MIMETYPE);
				sbSelection.append("='"); //$NON-NLS-1$
				sbSelection.append(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
				sbSelection.append("'"); //$NON-NLS-1$
			}
			if ((a_FieldsKinds & 512L) == 512L) {
				if (sbSelection.length() > 0) {
					sbSelection.append(" OR "); //$NON-NLS-1$
				} else {
					sbSelection.append("("); //$NON-NLS-1$
				}
				sbSelection.append(ContactsContract.Data.MIMETYPE);
				sbSelection.append("='"); //$NON-NLS-1$
				sbSelection.append(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				sbSelection.append("'"); //$NON-NLS-1$
			}

			// Birthday and other events share Event.CONTENT_ITEM_TYPE, so both event bits add a
			// nested clause on Event.TYPE. This one keeps only the birthday type.
			if ((a_FieldsKinds & 1024L) == 1024L) {
				if (sbSelection.length() > 0) {
					sbSelection.append(" OR "); //$NON-NLS-1$
				} else {
					sbSelection.append("("); //$NON-NLS-1$
				}

				sbSelection.append("(");

				sbSelection.append(ContactsContract.Data.MIMETYPE);
				sbSelection.append("='"); //$NON-NLS-1$
				sbSelection.append(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
				sbSelection.append("' AND ");
				sbSelection.append(ContactsContract.CommonDataKinds.Event.TYPE);
				sbSelection.append("=");
				sbSelection.append(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
				sbSelection.append(")");
			}

			if ((a_FieldsKinds & 2048L) == 2048L) {
				if (sbSelection.length() > 0) {
					sbSelection.append(" OR "); //$NON-NLS-1$
				} else {
					sbSelection.append("("); //$NON-NLS-1$
				}
				// Events other than birthdays
				sbSelection.append("(");

				sbSelection.append(ContactsContract.Data.MIMETYPE);
				sbSelection.append("='"); //$NON-NLS-1$
				sbSelection.append(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
				sbSelection.append("' AND ");
				sbSelection.append(ContactsContract.CommonDataKinds.Event.TYPE);
				// The '<>' test keeps every event row whose type is not birthday. Bits 1024 and
				// 2048 together therefore select all event rows.
				sbSelection.append("<>");
				sbSelection.append(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
				sbSelection.append(")");
			}

			// Bits not listed above, such as 4096, add no clause.
			selection = sbSelection.toString();
		}

		return selection;
	}

	/**
	 * Returns the fields of one raw contact, limited to the kinds in a_FieldsKinds and to rows
	 * whose DATA2 column equals a_Type. a_Type is compared as given, with no toNativeType
	 * conversion. DATA2 holds the type only for kinds that store one there; for name rows it is
	 * the given name.
	 */
	@Override
	public ContactFieldsIterator getFields(ContactHandle a_ContactHandle, long a_FieldsKinds, int a_Type) {
		Assert.assertNotNull(a_ContactHandle);
		Uri uri = ContactsContract.Data.CONTENT_URI;
		uri = addCallerIsSyncAdapter(uri);
		Cursor cursor = null;
		String selection = buildSelection(a_FieldsKinds);

		if (selection != null) {
			// The ')' closes the parenthesis that buildSelection opened.
			selection += ") AND " + ContactsContract.Data.RAW_CONTACT_ID + "=?";
		} else {
			selection = ContactsContract.Data.RAW_CONTACT_ID + "=?";
		}

		// Both placeholders are bound in order: raw contact id first, then the type.
		selection += " AND " + ContactsContract.Data.DATA2 + "=?";
		String[] selectionArgs = new String[] { String.valueOf(a_ContactHandle.RawContactId), String.valueOf(a_Type) };

		// The cursor is handed to ContactFieldsIterator20, which closes it when iteration ends or
		// when close() is called.
		cursor = mContext.getContentResolver().query(uri, METHODS_PROJECTION, selection, selectionArgs, null);

		return new ContactFieldsIterator20(cursor, uri);
	}

	/**
	 * Same as the three-argument getFields but without the DATA2 filter: every data row of the raw
	 * contact whose mimetype is among the requested kinds.
	 */
	@Override
	public ContactFieldsIterator getFields(ContactHandle a_ContactHandle, long a_FieldsKinds) {
		Assert.assertNotNull(a_ContactHandle);
		Uri uri = ContactsContract.Data.CONTENT_URI;
		Cursor cursor = null;
		String selection = buildSelection(a_FieldsKinds);
		if (selection != null) {
			selection += ") AND " + ContactsContract.Data.RAW_CONTACT_ID + "=?";
		} else {
			selection = ContactsContract.Data.RAW_CONTACT_ID + "=?";
		}

		// The raw contact id is the only bound argument; the mimetype values are already inline in
		// the selection text.
		cursor = mContext.getContentResolver().query(uri, METHODS_PROJECTION, selection,
				new String[] { String.valueOf(a_ContactHandle.RawContactId) }, null);

		return new ContactFieldsIterator20(cursor, uri);
	}

	/**
	 * Matches on CONTACT_ID instead of RAW_CONTACT_ID, so the rows come from every raw contact
	 * joined into the aggregate. They are still filtered by kind and by DATA2 = a_Type.
	 */
	@Override
	public ContactFieldsIterator getAllFields(ContactHandle a_ContactHandle, long a_FieldsKinds, int a_Type,
			ContactAccount[] a_arrayContactAccount) {

		Assert.assertNotNull(a_ContactHandle);

		Uri uri = ContactsContract.Data.CONTENT_URI;
		uri = addCallerIsSyncAdapter(uri);
		Cursor cursor = null;

		String selection = buildSelection(a_FieldsKinds);
		if (selection != null) {
			// Selecting on the aggregate id is what merges the rows of all linked raw contacts
			// into one iterator.
			selection += ") AND " + ContactsContract.Data.CONTACT_ID + "=?";
		} else {
			selection = ContactsContract.Data.CONTACT_ID + "=?";
		}

		selection += " AND " + ContactsContract.Data.DATA2 + "=?";
		String[] selectionArgs = new String[] { String.valueOf(a_ContactHandle.ContactId), String.valueOf(a_Type) };

		cursor = mContext.getContentResolver().query(uri, METHODS_PROJECTION, selection, selectionArgs, null);

		return new ContactFieldsIterator20(cursor, uri);
	}

    /** {@inheritDoc} */
    @Override
    public ContactFieldsIterator getAllFields(ContactHandle a_ContactHandle, long a_FieldsKinds,
            ContactAccount[] a_arrayContactAccount) {
        // Aggregate-wide variant without the type filter: all rows of the requested kinds across
        // every raw contact of a_ContactHandle.ContactId.
        Assert.assertNotNull(a_ContactHandle);
        Uri lUri = Data.CONTENT_URI;
        String lSelection = buildSelection(a_FieldsKinds);
        if (null != lSelection) {
            lSelection += ") AND " + Data.CONTACT_ID + "=?";
        } else {
            lSelection = Data.CONTACT_ID + "=?";
        }
        // Rows come back in provider order, so fields from different raw contacts may be
        // interleaved.
        Cursor lNewCursor = mContext.getContentResolver().query(lUri, METHODS_PROJECTION, lSelection,
                new String[] {String.valueOf(a_ContactHandle.ContactId)}, null);

        return new ContactFieldsIterator20(lNewCursor, lUri);
    }

    /** Returns the given URI unchanged. */
    protected static Uri addCallerIsSyncAdapter(Uri uri) {
        // Every provider URI in this class passes through here, so this path never sets the
        // sync-adapter query parameter. deleteAllContacts adds that parameter itself.
        return uri;
    }


    /**
     * Mutable holder for one desired data row in update(), filled from the caller's ContentValues.
     * Slot meaning depends on the kind. Email, phone and note use Data1 for the value.
     * Organization uses Data1 for company and Data2 for title. IM uses Data1 for the handle, Data5
     * for the native protocol as text and Data6 for the custom protocol. Postal uses Data1 PO box,
     * Data3 street, Data4 city, Data5 region, Data6 postcode and Data7 country. The name holder
     * uses Data2 given, Data3 family, Data4 prefix, Data5 middle and Data6 suffix. Type is always
     * the native type code.
     */
    private class TDataType {
        public int Type;
        public String Label;
        public String Data1;
        public String Data2;
        public String Data3;
        public String Data4;
        public String Data5;
        public String Data6;
        public String Data7;
    }
  
    /**
     * Brings the data rows of one raw contact in line with the given values. a_CoreValues carries
     * single values: starred, times contacted, name parts, photo and birthday. a_DataKingValues
     * holds one ContentValues per multi-valued row, with its field kind under "KING". Existing
     * rows are walked once. A row equal to a desired value marks that value found; a differing row
     * is rewritten when a_Merge is false; a row with no desired counterpart is deleted when
     * a_Merge is false. Unfound values are then inserted and starred/times contacted written, all
     * in one applyBatch followed by an update broadcast.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean update(ContactHandle a_ContactHandle, ContentValues a_CoreValues,
            List<ContentValues> a_DataKingValues, boolean a_Merge) {

        // Stays true unless the raw contact has no data rows or the batch throws.
        boolean l_Rc = true;
        // These flags are set when an existing name, birthday or photo row was reused for the
        // desired value, so the insert step after the row walk does not add a second one.
        boolean l_IsNameVnNameDone = false;
        boolean l_IsBirthdayVnNameDone = false;
        boolean l_IsPhotoVnNameDone = false;
        @SuppressWarnings("rawtypes")
        Map.Entry l_Entry;
        String l_Firstname = null;
        String l_Lastname = null;
        String l_Middlename = null;
        String l_Prefix = null;
        String l_Suffix = null;
        String l_Birthday = null;
        // l_NumNote, l_NumNickname and l_NumURL count the existing rows of that kind already
        // paired. The n-th existing note, nickname or website row is therefore compared with the
        // n-th desired one.
        int l_NumNote = 0;
        byte[] l_Photo = null;
        int l_NumNickname = 0;
        int l_NumURL = 0;
        String l_CurrentURLStr;
        String l_BufNote;
        String l_BufNumber, l_BufLabel, l_BufEmail, l_BufURL;
        String l_BufOrg, l_BufOrgTitle;
        String l_BufProtocol, l_BufCustomProtocol;
        String l_BufPoBox, l_BufStreet, l_BufCity, l_BufRegion, l_BufPostCode, l_BufCountry;
        int l_FieldType;
        // Written to RawContacts.STARRED on every call, so leaving STARRED out of a_CoreValues
        // clears the star.
        int l_FavToAdd = 0;
        // -1 means TIMES_CONTACTED was not supplied. The final raw-contact update only writes it
        // when it is 0 or more.
        int l_TimesContactedToAdd = -1;
        ContentValues l_CoreValues;
        ContentProviderOperation.Builder l_OpBuilder;
        ArrayList<TDataType> l_PrefNotes = null;
        TDataType l_pns = null;
        TDataType l_pnote;
        ArrayList<ContentProviderOperation> l_OpsList;

        // Data URL
        ArrayList<String> l_PrefURL = null;
        String l_BufLinks;

        // Nickname
        ArrayList<String> l_PrefNicknames = null;
        String l_BufNickname = null;
        String l_pnns;

        // Organizations
        ArrayList<TDataType> l_PrefOrgs = null;
        TDataType l_por;

        // Phone numbers
        ArrayList<TDataType> l_PrefPhoneNumbers = null;
        TDataType l_ppn;

        // Emails
        ArrayList<TDataType> l_PrefEmails = null;
        TDataType l_pem;

        // IM
        ArrayList<TDataType> l_PrefIMs = null;
        TDataType l_pim;

        // Addresses
        ArrayList<TDataType> l_PrefAddresses = null;
        TDataType l_paddress;

        // Number of rows already seen for each native type, per datatype
        Map<Integer, Integer> l_PhoneNumbersDataPositions = new HashMap<Integer, Integer>();
        Map<Integer, Integer> l_PhoneEmailsDataPositions = new HashMap<Integer, Integer>();
        Map<Integer, Integer> l_PhoneAddressesDataPositions = new HashMap<Integer, Integer>();
        Map<Integer, Integer> l_PhoneIMsDataPositions = new HashMap<Integer, Integer>();
        Map<Integer, Integer> l_PhoneOrganizationsDataPositions = new HashMap<Integer, Integer>();

        Integer l_Position;

        Assert.assertNotNull(a_ContactHandle);

        // A null projection loads all columns of every data row of this raw contact, so each
        // mimetype branch can read its own columns by name.
        Cursor l_OldCont = mContext.getContentResolver().query(
                        addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI),
                        null, Data.RAW_CONTACT_ID + "=?",
                        new String[] { String.valueOf(a_ContactHandle.RawContactId) }, null);

        // Without existing data rows nothing is written and false is returned, even when new
        // values were supplied.
        if (l_OldCont == null) {
            l_Rc = false;
        } else if (l_OldCont.moveToFirst() == false) {
            l_OldCont.close();
            l_Rc = false;
        } else {

            // Core values are only gathered into locals here. They take effect later, through the
            // row walk and the insert steps.
            if (a_CoreValues != null) {
                @SuppressWarnings("rawtypes")
                Iterator l_Iterator2 = a_CoreValues.valueSet().iterator();
                while (l_Iterator2.hasNext()) {
                    l_Entry = (Map.Entry) l_Iterator2.next();
                    // Keys are matched with ==, so a key matches only when it is the same String
                    // instance as the literal, as compile-time constants and interned strings are.
                    // Values are cast to Integer, String or byte[], and a value of another type
                    // throws ClassCastException.
                    if (l_Entry.getKey() == "STARRED") {
                        l_FavToAdd = (Integer) l_Entry.getValue();
                    } else if (l_Entry.getKey() == "TIMES_CONTACTED") {
                        l_TimesContactedToAdd = (Integer) l_Entry.getValue();
                    } else if (l_Entry.getKey() == "NAME_FAMILY_NAME"
                            || l_Entry.getKey() == "NAME_GIVEN_NAME"
                            || l_Entry.getKey() == "NAME_MIDDLE_NAME"
                            || l_Entry.getKey() == "NAME_PREFIX"
                            || l_Entry.getKey() == "NAME_SUFFIX") {

                        // The name holder exists only if at least one name key was given. A null
                        // holder means no name was supplied, and existing name rows are then
                        // deleted when a_Merge is false.
                        if (l_pns == null) {
                            l_pns = new TDataType();
                        }
                        if (l_Entry.getKey() == "NAME_FAMILY_NAME") {
                            // Family, given, middle, prefix and suffix go to Data3, Data2, Data5,
                            // Data4 and Data6, the same order StructuredName uses for DATA3,
                            // DATA2, DATA5, DATA4 and DATA6.
                            l_pns.Data3 = (String) l_Entry.getValue();
                        } else if (l_Entry.getKey() == "NAME_GIVEN_NAME") {
                            l_pns.Data2 = (String) l_Entry.getValue();
                        } else if (l_Entry.getKey() == "NAME_MIDDLE_NAME") {
                            l_pns.Data5 = (String) l_Entry.getValue();
                        } else if (l_Entry.getKey() == "NAME_PREFIX") {
                            l_pns.Data4 = (String) l_Entry.getValue();
                        } else if (l_Entry.getKey() == "NAME_SUFFIX") {
                            l_pns.Data6 = (String) l_Entry.getValue();
                        }
                    } else if (l_Entry.getKey() == "PHOTO") {
                        l_Photo = (byte[]) l_Entry.getValue();
                    } else if (l_Entry.getKey() == "BIRTHDAY") {
                        l_Birthday = (String) l_Entry.getValue();
                    }
                }
            }

            // Each ContentValues becomes at most one TDataType, or one plain string per key for
            // URL and nickname. Each is appended to the list of its kind in input order, and the
            // positional matching below relies on that order.
            if (a_DataKingValues != null) {
                @SuppressWarnings("rawtypes")
                Iterator l_Iterator2 = a_DataKingValues.iterator();
                while (l_Iterator2.hasNext()) {
                    l_CoreValues = (ContentValues) l_Iterator2.next();
                    @SuppressWarnings("rawtypes")
                    Iterator l_CVIterator = l_CoreValues.valueSet().iterator();
                    // getAsInteger returns null when "KING" is missing, and unboxing it then
                    // throws NullPointerException.
                    int l_CoreKing = l_CoreValues.getAsInteger("KING");
                    // Reset for each ContentValues so that all keys of one ContentValues fill the
                    // same holder.
                    TDataType l_CurrDataGroup = null;
                    while (l_CVIterator.hasNext()) {
                        l_Entry = (Map.Entry) l_CVIterator.next();
                        switch (l_CoreKing) {
                        case 1: // email
                            if (l_Entry.getKey() == "EMAIL_DATA"
                                    || l_Entry.getKey() == "EMAIL_TYPE"
                                    || l_Entry.getKey() == "EMAIL_LABEL") {

                                // The holder is created and appended only when a recognised key
                                // appears, so a ContentValues holding just "KING" adds nothing.
                                if (l_CurrDataGroup == null) {
                                    l_CurrDataGroup = new TDataType();
                                    if (l_PrefEmails == null) {
                                        l_PrefEmails = new ArrayList<TDataType>();
                                    }
                                    l_PrefEmails.add(l_CurrDataGroup);
                                }
                                if (l_Entry.getKey() == "EMAIL_DATA") {
                                    l_CurrDataGroup.Data1 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "EMAIL_TYPE") {
                                    // Types are stored in native form so they can be compared
                                    // directly with DATA2 of existing rows.
                                    l_CurrDataGroup.Type = toNativeType(
                                            l_CoreKing, (Integer) l_Entry.getValue());
                                } else if (l_Entry.getKey() == "EMAIL_LABEL") {
                                    l_CurrDataGroup.Label = (String) l_Entry.getValue();
                                }
                            }

                            break;
                        case 2: // postal address
                            if (l_Entry.getKey() == "POSTAL_TYPE"
                                    || l_Entry.getKey() == "POSTAL_LABEL"
                                    || l_Entry.getKey() == "POSTAL_POBOX"
                                    || l_Entry.getKey() == "POSTAL_STREET"
                                    || l_Entry.getKey() == "POSTAL_CITY"
                                    || l_Entry.getKey() == "POSTAL_REGION"
                                    || l_Entry.getKey() == "POSTAL_POSTCODE"
                                    || l_Entry.getKey() == "POSTAL_COUNTRY") {

                                if (l_CurrDataGroup == null) {
                                    l_CurrDataGroup = new TDataType();
                                    if (l_PrefAddresses == null) {
                                        l_PrefAddresses = new ArrayList<TDataType>();
                                    }
                                    l_PrefAddresses.add(l_CurrDataGroup);
                                }

                                if (l_Entry.getKey() == "POSTAL_TYPE") {
                                    l_CurrDataGroup.Type = toNativeType(
                                            l_CoreKing, (Integer) l_Entry.getValue());
                                } else if (l_Entry.getKey() == "POSTAL_LABEL") {
                                    l_CurrDataGroup.Label = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "POSTAL_POBOX") {
                                    // The PO box goes to Data1 and the street to Data3. update()
                                    // keeps this layout for both the comparison and the insert of
                                    // postal rows.
                                    l_CurrDataGroup.Data1 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "POSTAL_STREET") {
                                    l_CurrDataGroup.Data3 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "POSTAL_CITY") {
                                    l_CurrDataGroup.Data4 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "POSTAL_REGION") {
                                    l_CurrDataGroup.Data5 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "POSTAL_POSTCODE") {
                                    l_CurrDataGroup.Data6 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "POSTAL_COUNTRY") {
                                    l_CurrDataGroup.Data7 = (String) l_Entry.getValue();
                                }
                            }

                            break;
                        case 8: // organization
                            if (l_Entry.getKey() == "ORGANIZATION_COMPANY"
                                    || l_Entry.getKey() == "ORGANIZATION_TITLE"
                                    || l_Entry.getKey() == "ORGANIZATION_TYPE"
                                    || l_Entry.getKey() == "ORGANIZATION_LABEL") {

                                if (l_CurrDataGroup == null) {
                                    l_CurrDataGroup = new TDataType();
                                    if (l_PrefOrgs == null) {
                                        l_PrefOrgs = new ArrayList<TDataType>();
                                    }
                                    l_PrefOrgs.add(l_CurrDataGroup);
                                }
                                if (l_Entry.getKey() == "ORGANIZATION_COMPANY") {
                                    l_CurrDataGroup.Data1 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "ORGANIZATION_TITLE") {
                                    l_CurrDataGroup.Data2 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "ORGANIZATION_TYPE") {
                                    l_CurrDataGroup.Type = toNativeType(
                                            l_CoreKing, (Integer) l_Entry.getValue());
                                } else if (l_Entry.getKey() == "ORGANIZATION_LABEL") {
                                    l_CurrDataGroup.Label = (String) l_Entry.getValue();
                                }
                            }
                            break;

                        case 16: // telephone
                            if (l_Entry.getKey() == "PHONE_NUMBER"
                                    || l_Entry.getKey() == "PHONE_TYPE"
                                    || l_Entry.getKey() == "PHONE_LABEL") {

                                if (l_CurrDataGroup == null) {
                                    l_CurrDataGroup = new TDataType();
                                    if (l_PrefPhoneNumbers == null) {
                                        l_PrefPhoneNumbers = new ArrayList<TDataType>();
                                    }
                                    l_PrefPhoneNumbers.add(l_CurrDataGroup);
                                }
                                if (l_Entry.getKey() == "PHONE_NUMBER") {
                                    l_CurrDataGroup.Data1 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "PHONE_TYPE") {
                                    l_CurrDataGroup.Type = toNativeType(
                                            l_CoreKing, (Integer) l_Entry.getValue());
                                } else if (l_Entry.getKey() == "PHONE_LABEL") {
                                    l_CurrDataGroup.Label = (String) l_Entry.getValue();
                                }
                            }
                            break;

                        case 32: // note
                            if (l_Entry.getKey() == "NOTE") {
                                if (l_CurrDataGroup == null) {
                                    l_CurrDataGroup = new TDataType();
                                    if (l_PrefNotes == null) {
                                        l_PrefNotes = new ArrayList<TDataType>();
                                    }
                                    l_PrefNotes.add(l_CurrDataGroup);
                                }
                                l_CurrDataGroup.Data1 = (String) l_Entry.getValue();
                            }
                            break;

                        case 512: // URL

                            // Each URL or nickname key appends a plain string, so these kinds
                            // carry only their value, with no type or label.
                            if (l_Entry.getKey() == "URL") {
                                if (l_PrefURL == null) {
                                    l_PrefURL = new ArrayList<String>(4);
                                }
                                l_PrefURL.add(((String) l_Entry.getValue()));
                            }
                            break;
                        case 64: // nickname

                            if (l_Entry.getKey() == "NICKNAME") {
                                if (l_PrefNicknames == null) {
                                    l_PrefNicknames = new ArrayList<String>();
                                }
                                l_PrefNicknames.add(((String) l_Entry.getValue()));
                            }
                            break;
                        case 4: // instant message

                            if (l_Entry.getKey() == "IM_DATA"
                                    || l_Entry.getKey() == "IM_PROTOCOL"
                                    || l_Entry.getKey() == "IM_CUSTOM_PROTOCOL"
                                    || l_Entry.getKey() == "IM_LABEL"
                                    || l_Entry.getKey() == "IM_TYPE") {

                                if (l_CurrDataGroup == null) {
                                    l_CurrDataGroup = new TDataType();
                                    if (l_PrefIMs == null) {
                                        l_PrefIMs = new ArrayList<TDataType>();
                                    }
                                    l_PrefIMs.add(l_CurrDataGroup);
                                }
                                if (l_Entry.getKey() == "IM_DATA") {
                                    l_CurrDataGroup.Data1 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "IM_PROTOCOL") {
                                    // The protocol is kept as the decimal text of the native code
                                    // because it is later compared with the DATA5 string of
                                    // existing rows.
                                    l_CurrDataGroup.Data5 = String.valueOf(
                                            toNativeProtocol((Integer) l_Entry.getValue()));
                                } else if (l_Entry.getKey() == "IM_CUSTOM_PROTOCOL") {
                                    l_CurrDataGroup.Data6 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "IM_TYPE") {
                                    l_CurrDataGroup.Type = toNativeType(
                                            l_CoreKing, (Integer) l_Entry.getValue());
                                } else if (l_Entry.getKey() == "IM_LABEL") {
                                    l_CurrDataGroup.Label = (String) l_Entry.getValue();
                                }
                            }

                        default:
                            break;
                        }
                    }
                }
            }

            // l_FoundType holds holders already satisfied by an existing row and is searched with
            // contains, which for TDataType means identity. l_FoundSingle holds nickname and URL
            // strings and is searched with String.equals, so two equal desired strings count as
            // found together.
            ArrayList<TDataType> l_FoundType = new ArrayList<TDataType>(l_OldCont
                    .getCount());
            ArrayList<String> l_FoundSingle = new ArrayList<String>(l_OldCont
                    .getCount());

            l_OpsList = new ArrayList<ContentProviderOperation>();
            // A do-while is used because moveToFirst already positioned the cursor on the first
            // row.
            do {
                long l_DataRowID = 0;
                // The mimetype decides which branch handles the row; every branch compares it
                // ignoring case.
                String l_DataType = l_OldCont.getString(l_OldCont
                        .getColumnIndex(Data.MIMETYPE));

                // Mimetypes only handled when core values are given
                if (a_CoreValues != null) {

                    // Name rows are updated when a name was supplied, and deleted when none was
                    // supplied and a_Merge is false.
                    if (StructuredName.CONTENT_ITEM_TYPE
                            .equalsIgnoreCase(l_DataType)) {
                        // The row id is read in every branch because updates and deletes target
                        // the row through its own URI.
                        l_DataRowID = l_OldCont.getLong(l_OldCont
                                .getColumnIndex(Data._ID));
                        // Stored name parts are read only when there is something to compare them
                        // with.
                        if (l_pns != null) {
                            l_Lastname = l_OldCont.getString(l_OldCont
                                    .getColumnIndex(StructuredName.FAMILY_NAME));
                            l_Firstname = l_OldCont.getString(l_OldCont
                                    .getColumnIndex(StructuredName.GIVEN_NAME));
                            l_Middlename = l_OldCont.getString(l_OldCont
                                    .getColumnIndex(StructuredName.MIDDLE_NAME));
                            l_Prefix = l_OldCont.getString(l_OldCont
                                    .getColumnIndex(StructuredName.PREFIX));
                            l_Suffix = l_OldCont.getString(l_OldCont
                                    .getColumnIndex(StructuredName.SUFFIX));

                            // For each name part, the row differs when either side is non-null and
                            // the two are not equal. Example: stored family "X" with desired
                            // family null gives (true) && (!"X".equals(null)) = true, so the row
                            // is rewritten with a null family name.
                            if (((l_pns.Data3 != null || l_Lastname != null) && (l_Lastname == null || !l_Lastname
                                    .equals(l_pns.Data3)))
                                    || ((l_pns.Data2 != null || l_Firstname != null) && (l_Firstname == null || !l_Firstname
                                            .equals(l_pns.Data2)))
                                    || ((l_pns.Data5 != null || l_Middlename != null) && (l_Middlename == null || !l_Middlename
                                            .equals(l_pns.Data5)))
                                    || ((l_pns.Data4 != null || l_Prefix != null) && (l_Prefix == null || !l_Prefix
                                            .equals(l_pns.Data4)))
                                    || ((l_pns.Data6 != null || l_Suffix != null) && (l_Suffix == null || !l_Suffix
                                            .equals(l_pns.Data6)))) {

                                // Name rows are rewritten even in merge mode and always with all
                                // five parts, so a part missing from a_CoreValues is written as
                                // null.
                                l_OpsList.add(ContentProviderOperation
                                        .newUpdate(
                                                addCallerIsSyncAdapter(ContentUris
                                                                .withAppendedId(
                                                                        ContactsContract.Data.CONTENT_URI,
                                                                        l_DataRowID)))
                                        .withValue(StructuredName.FAMILY_NAME,
                                                l_pns.Data3)
                                        .withValue(StructuredName.GIVEN_NAME,
                                                l_pns.Data2)
                                        .withValue(StructuredName.MIDDLE_NAME,
                                                l_pns.Data5)
                                        .withValue(StructuredName.PREFIX,
                                                l_pns.Data4)
                                        .withValue(StructuredName.SUFFIX,
                                                l_pns.Data6).build());
                            }
                            // Set even when nothing changed, so no second name row is inserted.
                            l_IsNameVnNameDone = true;
                        } else if (a_Merge == false) {
                            // No name was supplied and merging is off, so the existing name row is
                            // removed.
                            l_OpsList.add(ContentProviderOperation.newDelete(
                                    addCallerIsSyncAdapter(ContentUris
                                                    .withAppendedId(
                                                            ContactsContract.Data.CONTENT_URI,
                                                            l_DataRowID)))
                                   .build());
                        }
                    }

                    else if (Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_DataType)) {
                        // Nickname rows are compared by position in the desired list, not by value
                        // lookup.
                        l_DataRowID = l_OldCont.getLong(l_OldCont
                                .getColumnIndex(Data._ID));

                        // Only existing rows up to the number of desired nicknames are compared.
                        // Extra existing rows fall to the delete branch below.
                        if (l_PrefNicknames != null
                                && l_PrefNicknames.size() > l_NumNickname) {
                            // Compare
                            l_BufNickname = l_OldCont.getString(l_OldCont
                                    .getColumnIndex(Nickname.NAME));
                            // l_pnns is the desired nickname at the same position as this existing
                            // row.
                            l_pnns = l_PrefNicknames.get(l_NumNickname);
                            // An exact, case-sensitive match keeps the row and marks the nickname
                            // found. In merge mode a mismatch leaves both: the row stays and the
                            // nickname is inserted later as an extra row.
                            if (l_BufNickname != null && l_BufNickname.equals(l_pnns))
                                l_FoundSingle.add(l_pnns);
                            else if (a_Merge == false) {
                                // Adding the nickname to l_FoundSingle before queuing the rewrite
                                // stops the insert step from adding it again.
                                l_FoundSingle.add(l_pnns);

                                // update
                                l_OpsList
                                        .add(ContentProviderOperation
                                                .newUpdate(
                                                        addCallerIsSyncAdapter(ContentUris
                                                                        .withAppendedId(
                                                                                ContactsContract.Data.CONTENT_URI,
                                                                                l_DataRowID)))
                                                .withValue(Nickname.NAME, l_pnns).build());
                            }
                            // Advances even when the merge branch left the row alone, so pairing
                            // stays positional.
                            l_NumNickname++;
                        } else if (a_Merge == false) {
                            // Delete data
                            l_OpsList.add(ContentProviderOperation
                                    .newDelete(
                                            addCallerIsSyncAdapter(ContentUris
                                                            .withAppendedId(
                                                                    ContactsContract.Data.CONTENT_URI,
                                                                    l_DataRowID)))
                                    .build());
                        }
                    }

                    else if (Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_DataType)) {
                        l_DataRowID = l_OldCont.getLong(l_OldCont.getColumnIndex(Data._ID));
                        // A supplied photo overwrites each existing photo row without comparing
                        // bytes. With no photo and no merge, the rows are deleted.
                        if (l_Photo != null) {
                            l_OpsList.add(ContentProviderOperation.newUpdate(
                                    addCallerIsSyncAdapter(ContentUris
                                            .withAppendedId(
                                                    ContactsContract.Data.CONTENT_URI,
                                                    l_DataRowID)))
                                    .withValue(Photo.PHOTO, l_Photo).build());

                            l_IsPhotoVnNameDone = true;
                        } else if (a_Merge == false) {
                            l_OpsList.add(ContentProviderOperation.newDelete(
                                    addCallerIsSyncAdapter(ContentUris
                                                    .withAppendedId(
                                                            ContactsContract.Data.CONTENT_URI,
                                                            l_DataRowID)))
                                    .build());
                        }
                    }

                    else if (Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_DataType)) {
                        l_DataRowID = l_OldCont.getLong(
                                l_OldCont.getColumnIndex(Data._ID));

                        if (l_PrefURL != null && l_PrefURL.size() > l_NumURL) {
                            // Compare
                            l_BufURL = l_OldCont.getString(
                                    l_OldCont.getColumnIndex(Website.URL));
                            l_CurrentURLStr = l_PrefURL.get(l_NumURL);
                            // Website URLs are compared ignoring case, unlike nicknames, and are
                            // otherwise paired positionally in the same way.
                            if (l_BufURL != null && l_BufURL.equalsIgnoreCase(l_CurrentURLStr))
                                l_FoundSingle.add(l_CurrentURLStr);
                            else if (a_Merge == false) {
                                l_FoundSingle.add(l_CurrentURLStr);

                                // update data
                                l_OpsList.add(ContentProviderOperation
                                                .newUpdate(
                                                        addCallerIsSyncAdapter(ContentUris
                                                                .withAppendedId(
                                                                    ContactsContract.Data.CONTENT_URI,
                                                                    l_DataRowID)))
                                        .withValue(Website.URL, l_CurrentURLStr)
                                        .build());

                            }
                            l_NumURL++;
                        } else if (a_Merge == false) {
                            // Delete data
                            l_OpsList.add(ContentProviderOperation
                                    .newDelete(
                                            addCallerIsSyncAdapter(ContentUris
                                                            .withAppendedId(
                                                                    ContactsContract.Data.CONTENT_URI,
                                                                    l_DataRowID)))
                                    .build());
                        }
                    }
                }

                // Notes and every kind after them are handled whether or not a_CoreValues was
                // given.
                if (Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_DataType)) {
                    l_DataRowID = l_OldCont.getLong(l_OldCont.getColumnIndex(Data._ID));
                    // Same positional pairing as nicknames: the n-th existing note is compared
                    // with the n-th desired note.
                    if (l_PrefNotes != null
                            && l_PrefNotes.size() > l_NumNote) {
                        l_BufNote = l_OldCont.getString(l_OldCont.getColumnIndex(Note.NOTE));
                        l_pnote = l_PrefNotes.get(l_NumNote);

                        // Note text is compared ignoring case. A match only marks the desired note
                        // found; nothing is written for it.
                        if (l_BufNote != null && l_BufNote.equalsIgnoreCase(l_pnote.Data1))
                            l_FoundType.add(l_pnote);
                        else if (a_Merge == false) {
                            l_FoundType.add(l_pnote);
                            // update
                            l_OpsList.add(ContentProviderOperation.newUpdate(
                                            addCallerIsSyncAdapter(ContentUris
                                                    .withAppendedId(
                                                            ContactsContract.Data.CONTENT_URI,
                                                            l_DataRowID)))
                                    .withValue(Note.NOTE, l_pnote.Data1).build());
                        }
                        l_NumNote++;
                    } else if (a_Merge == false) {
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newDelete(
                                                addCallerIsSyncAdapter(ContentUris
                                                                .withAppendedId(
                                                                        ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                        .build());
                    }
                }

                else if (Event.CONTENT_ITEM_TYPE
                        .equalsIgnoreCase(l_DataType)) {
                    l_DataRowID = l_OldCont.getLong(l_OldCont
                            .getColumnIndex(Data._ID));
                    
                    // Only birthday events are synced. Other event rows are never changed or
                    // deleted here, even without merge.
                    if (l_OldCont.getInt(l_OldCont.getColumnIndex(Data.DATA2)) == Event.TYPE_BIRTHDAY) {
                        if (l_Birthday != null) {
                            String l_BufBirhday = l_OldCont.getString(l_OldCont
                                    .getColumnIndex(Data.DATA1));
                            // A stored birthday is rewritten when it is missing or differs
                            // ignoring case, in merge mode too.
                            if (l_BufBirhday == null
                                    || l_BufBirhday.equalsIgnoreCase(l_Birthday) == false) {
                                l_OpsList
                                        .add(ContentProviderOperation
                                                .newUpdate(
                                                        addCallerIsSyncAdapter(ContentUris
                                                                        .withAppendedId(
                                                                                ContactsContract.Data.CONTENT_URI,
                                                                                l_DataRowID)))
                                                .withValue(Data.DATA1,
                                                        l_Birthday).build());
                            }

                            // Set whether or not the stored date changed, so no second birthday
                            // row is inserted.
                            l_IsBirthdayVnNameDone = true;
                        } else if (a_Merge == false) {
                            // No birthday was supplied and merging is off, so the birthday row is
                            // deleted.
                            l_OpsList.add(ContentProviderOperation
                                    .newDelete(
                                            addCallerIsSyncAdapter(ContentUris
                                                            .withAppendedId(
                                                                    ContactsContract.Data.CONTENT_URI,
                                                                    l_DataRowID)))
                                    .build());
                        }
                    }
                }

                else if (Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_DataType)) {
                    l_DataRowID = l_OldCont.getLong(l_OldCont.getColumnIndex(Data._ID));
                    // A non-empty list turns on pairing by type and position. An empty or absent
                    // list deletes every organization row unless merging.
                    if (l_PrefOrgs != null && l_PrefOrgs.size() > 0) {

                        // Get current position and update it
                        l_FieldType = l_OldCont.getInt(l_OldCont.getColumnIndex(Data.DATA2));
                        Integer l_FieldTypeKey = new Integer(l_FieldType);
                        // Positions are counted per native type. Example: existing rows with DATA2
                        // values 1, 1 and 2 get positions 1, 2 and 1. They are paired with the
                        // first and second desired entries of type 1 and the first of type 2;
                        // getData returns null when there is no such entry.
                        l_Position = l_PhoneOrganizationsDataPositions.get(l_FieldTypeKey);
                        if (l_Position == null)
                            l_Position = 1;
                        else
                            l_Position++;
                        l_PhoneOrganizationsDataPositions.put(l_FieldTypeKey, l_Position);

                        // Find corresponding type with position
                        l_por = getData(l_PrefOrgs, l_FieldType, l_Position - 1);

                        if (l_por != null) {

                            // Organization.DATA4 is the title column, which matches holder slot
                            // Data2.
                            l_BufOrg = l_OldCont.getString(l_OldCont.getColumnIndex(Organization.DATA1));
                            l_BufOrgTitle = l_OldCont.getString(l_OldCont.getColumnIndex(Organization.DATA4));
                            l_BufLabel = l_OldCont.getString(l_OldCont.getColumnIndex(Organization.LABEL));

                            // Company and title must match exactly, with two nulls counting as
                            // equal. The label only counts when the desired type is the custom
                            // one.
                            if (((l_por.Data1 == null && l_BufOrg == null) || (l_BufOrg != null && l_BufOrg.equals(l_por.Data1)))
                                    && ((l_por.Data2 == null && l_BufOrgTitle == null) || (l_BufOrgTitle != null && l_BufOrgTitle
                                            .equals(l_por.Data2)))
                                    && (l_por.Type != Organization.TYPE_CUSTOM
                                            || (l_BufLabel != null && l_BufLabel
                                                    .equals(l_por.Label)))) {

                                l_FoundType.add(l_por);
                            } else if (a_Merge == false) {
                                // When not merging, the row is rewritten in place and the holder
                                // marked found. In merge mode the row stays and the holder is not
                                // marked, so a new organization row is inserted after the walk.
                                l_FoundType.add(l_por);
                                // Only custom types also write the label. The stored type itself
                                // is never changed, since rows were paired by it.
                                if (l_por.Type == Organization.TYPE_CUSTOM) {
                                    // update Data and Label
                                    l_OpsList
                                            .add(ContentProviderOperation
                                                    .newUpdate(
                                                            addCallerIsSyncAdapter(ContentUris
                                                                            .withAppendedId(
                                                                                    ContactsContract.Data.CONTENT_URI,
                                                                                    l_DataRowID)))
                                                    .withValue(
                                                            Organization.DATA1,
                                                            l_por.Data1)
                                                    .withValue(
                                                            Organization.DATA4,
                                                            l_por.Data2)
                                                    .withValue(
                                                            Organization.LABEL,
                                                            l_por.Label).build());
                                } else {
                                    // update Data
                                    l_OpsList
                                            .add(ContentProviderOperation
                                                    .newUpdate(
                                                            addCallerIsSyncAdapter(ContentUris
                                                                    .withAppendedId(
                                                                            ContactsContract.Data.CONTENT_URI,
                                                                            l_DataRowID)))
                                                    .withValue(
                                                            Organization.DATA1,
                                                            l_por.Data1)
                                                    .withValue(
                                                            Organization.DATA4,
                                                            l_por.Data2)
                                                    .build());
                                }
                            }
                        } else if (a_Merge == false) {
                            // There is no desired entry at this type and position, so the surplus
                            // row is deleted unless merging.
                            l_OpsList
                                    .add(ContentProviderOperation
                                            .newDelete(
                                                    addCallerIsSyncAdapter(ContentUris
                                                                    .withAppendedId(
                                                                            ContactsContract.Data.CONTENT_URI,
                                                                            l_DataRowID)))
                                            .build());
                        }
                    } else if (a_Merge == false) {
                        // No organizations were supplied at all, so every existing organization
                        // row goes unless merging.
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newDelete(
                                                addCallerIsSyncAdapter(ContentUris
                                                                .withAppendedId(
                                                                        ContactsContract.Data.CONTENT_URI,
                                                                        l_DataRowID)))
                                        .build());
                    }

                }

                else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                        .equalsIgnoreCase(l_DataType)) {
                    l_DataRowID = l_OldCont.getLong(l_OldCont
                            .getColumnIndex(Data._ID));
                    // Phones use the same per-type positional pairing as organizations, with their
                    // own counter map.
                    if (l_PrefPhoneNumbers != null
                            && l_PrefPhoneNumbers.size() > 0) {

                        // Get current position and update it
                        l_FieldType = l_OldCont.getInt(l_OldCont.getColumnIndex(Data.DATA2));
                        Integer l_FieldTypeKey = new Integer(l_FieldType);
                        l_Position = l_PhoneNumbersDataPositions.get(l_FieldTypeKey);
                        if (l_Position == null)
                            l_Position = 1;
                        else
                            l_Position++;
                        l_PhoneNumbersDataPositions.put(l_FieldTypeKey, l_Position);

                        // Find corresponding type with position
                        l_ppn = getData(l_PrefPhoneNumbers, l_FieldType,
                                l_Position - 1);

                        if (l_ppn != null) {

                            l_BufNumber = l_OldCont.getString(l_OldCont
                                    .getColumnIndex(CommonDataKinds.Phone.NUMBER));
                            // DATA3 is the phone label column, compared only for custom types.
                            l_BufLabel = l_OldCont.getString(l_OldCont.getColumnIndex(Data.DATA3));

                            // Numbers are compared as text ignoring case, so the same number
                            // written with different spacing counts as different. Example: stored
                            // "0123" against desired "0123" of the same type marks it found.
                            // Against desired "0456", a_Merge false rewrites the row, while
                            // a_Merge true keeps it and inserts "0456" as an extra phone later.
                            if (((l_BufNumber != null && l_BufNumber.equalsIgnoreCase(l_ppn.Data1))) && (l_ppn.Type != Phone.TYPE_CUSTOM || (l_BufLabel != null && l_BufLabel.equals(l_ppn.Label)))) {
                                l_FoundType.add(l_ppn);

                            } else if (a_Merge == false) {
                                l_FoundType.add(l_ppn);

                                // Rewrites the number, plus the label for custom types, of the
                                // paired row. Its type stays as stored.
                                if (l_ppn.Type == Phone.TYPE_CUSTOM) {
                                    // update Data and Label
                                    l_OpsList.add(ContentProviderOperation.newUpdate(
                                                            addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                                            ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                                    .withValue(CommonDataKinds.Phone.NUMBER,
                                                            l_ppn.Data1)
                                                    .withValue(Data.DATA3, l_ppn.Label)
                                                    .build());
                                } else {
                                    // update Data
                                    l_OpsList.add(ContentProviderOperation.newUpdate(
                                    		   addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                                    ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                                    .withValue(CommonDataKinds.Phone.NUMBER, l_ppn.Data1).build());
                                }
                            }
                        } else if (a_Merge == false) {
                            l_OpsList.add(ContentProviderOperation.newDelete(
                            			addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                            ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                    .build());
                        }

                    } else if (a_Merge == false) {
                        l_OpsList.add(ContentProviderOperation.newDelete(
                        		addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                        ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                .build());
                    }

                }

                else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_DataType)) {
                    l_DataRowID = l_OldCont.getLong(l_OldCont.getColumnIndex(Data._ID));
                    // Emails follow the phone logic: per-type position, address compared ignoring
                    // case, and the label checked for custom types only.
                    if (l_PrefEmails != null && l_PrefEmails.size() > 0) {

                        // Get current position and update it
                        l_FieldType = l_OldCont.getInt(l_OldCont.getColumnIndex(Data.DATA2));
                        Integer l_FieldTypeKey = new Integer(l_FieldType);
                        l_Position = l_PhoneEmailsDataPositions.get(l_FieldTypeKey);
                        if (l_Position == null)
                            l_Position = new Integer(1);
                        else {
                            l_Position = new Integer(l_Position.intValue() + 1);
                        }
                        l_PhoneEmailsDataPositions.put(l_FieldTypeKey, l_Position);

                        // Find corresponding type with position
                        l_pem = getData(l_PrefEmails, l_FieldType, l_Position.intValue() - 1);
                        if (l_pem != null) {
                            l_BufEmail = l_OldCont.getString(l_OldCont.getColumnIndex(CommonDataKinds.Email.ADDRESS));
                            l_BufLabel = l_OldCont.getString(l_OldCont.getColumnIndex(Data.DATA3));

                            if ((l_BufEmail != null && l_BufEmail.equalsIgnoreCase(l_pem.Data1)) && (l_pem.Type != Email.TYPE_CUSTOM || (l_BufLabel != null && l_BufLabel.equals(l_pem.Label)))) {
                                l_FoundType.add(l_pem);

                            } else if (a_Merge == false) {
                                l_FoundType.add(l_pem);

                                if (l_pem.Type == Email.TYPE_CUSTOM) {
                                	
                                    l_OpsList.add(ContentProviderOperation.newUpdate(
                                                    addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                                            ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                                  .withValue(CommonDataKinds.Email.ADDRESS, l_pem.Data1).withValue(Data.DATA3, l_pem.Label)
                                                    .build());
                                } else {
                                    // update Data
                                    l_OpsList.add(ContentProviderOperation.newUpdate(
                                    					addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                                        ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                            .withValue(CommonDataKinds.Email.ADDRESS, l_pem.Data1)
                                            .build());

                                }
                            }

                        } else if (a_Merge == false) {
                            l_OpsList.add(ContentProviderOperation.newDelete(
                            		addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                            ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                    .build());
                        }
                    } else if (a_Merge == false) {
                        l_OpsList.add(ContentProviderOperation.newDelete(
                        		addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                        ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                .build());
                    }
                }

                else if (Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_DataType)) {
                    l_DataRowID = l_OldCont.getLong(l_OldCont.getColumnIndex(Data._ID));
                    // IM rows are paired by the native IM type in DATA2, not by protocol.
                    if (l_PrefIMs != null && l_PrefIMs.size() > 0) {

                        // Get current position and update it
                        l_FieldType = l_OldCont.getInt(l_OldCont.getColumnIndex(Data.DATA2));
                        Integer l_FieldTypeKey = new Integer(l_FieldType);
                        l_Position = l_PhoneIMsDataPositions.get(l_FieldTypeKey);
                        if (l_Position == null) {
                            l_Position = new Integer(1);
                        } else {
                            l_Position = new Integer(l_Position.intValue() + 1);
                        }
                        l_PhoneIMsDataPositions.put(l_FieldTypeKey, l_Position);

                        // Find corresponding type with position
                        l_pim = getData(l_PrefIMs, l_FieldType, l_Position.intValue() - 1);
                        
                        if (l_pim != null) {
                            // l_BufEmail is reused here for the IM handle in DATA1.
                            l_BufEmail = l_OldCont.getString(l_OldCont.getColumnIndex(Data.DATA1));
                            l_BufProtocol = l_OldCont.getString(l_OldCont.getColumnIndex(Data.DATA5));
                            l_BufCustomProtocol = l_OldCont.getString(l_OldCont.getColumnIndex(Data.DATA6));

                            l_BufLabel = l_OldCont.getString(l_OldCont.getColumnIndex(Data.DATA3));

                            // All four conditions must hold: the handle is equal ignoring case,
                            // the protocol text is equal, the custom protocol name is equal when
                            // the stored protocol is PROTOCOL_CUSTOM, and the label is equal when
                            // the desired type is custom. A desired entry without IM_PROTOCOL has
                            // a null Data5 and so never matches.
                            if ((l_BufEmail != null && l_BufEmail.equalsIgnoreCase(l_pim.Data1))
                                    && (l_BufProtocol != null && l_BufProtocol.equalsIgnoreCase(l_pim.Data5))
                                    && (!l_BufProtocol.equalsIgnoreCase(String.valueOf(Im.PROTOCOL_CUSTOM)) || 
                                    		(l_BufCustomProtocol != null && l_BufCustomProtocol.equalsIgnoreCase(l_pim.Data6)))
                                    && (l_pim.Type != Im.TYPE_CUSTOM || (l_BufLabel != null && l_BufLabel.equals(l_pim.Label)))) {

                                l_FoundType.add(l_pim);

                            } else if (a_Merge == false) {
                                l_FoundType.add(l_pim);

                                // The rewrite always writes handle, protocol and custom protocol,
                                // and writes the label only for custom types.
                                if (l_pim.Type == Im.TYPE_CUSTOM)  {
                                    // update Data, Label, Protocol and CustomProtocol
                                    l_OpsList
                                            .add(ContentProviderOperation
                                                    .newUpdate(
                                                    		addCallerIsSyncAdapter(ContentUris
                                                                    .withAppendedId(
                                                                    		ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                                    .withValue(Data.DATA1, l_pim.Data1)
                                                    .withValue(Data.DATA3, l_pim.Label)
                                                    .withValue(Data.DATA5, l_pim.Data5)
                                                    .withValue(Data.DATA6, l_pim.Data6)
                                                    .build());

                                } else {
                                    // update Data, Protocol, and CustomProtocol
                                    l_OpsList
                                            .add(ContentProviderOperation
                                                    .newUpdate(
                                                    		addCallerIsSyncAdapter(ContentUris
                                                                    .withAppendedId(
                                                                    		ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                                    .withValue(Data.DATA1, l_pim.Data1)
                                                    .withValue(Data.DATA5, l_pim.Data5)
                                                    .withValue(Data.DATA6, l_pim.Data6)
                                                    .build());

                                }
                            }

                        } else if (a_Merge == false) {
                            l_OpsList
                                    .add(ContentProviderOperation
                                            .newDelete(
                                            		addCallerIsSyncAdapter(ContentUris
                                                            .withAppendedId(
                                                            		ContactsContract.Data.CONTENT_URI,
                                                                    l_DataRowID))).build());
                        }

                    } else if (a_Merge == false) {
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newDelete(
                                        		addCallerIsSyncAdapter(ContentUris
                                                        .withAppendedId(
                                                        		ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                        .build());
                    }

                }

                else if (StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_DataType)) {

                    l_DataRowID = l_OldCont.getLong(l_OldCont.getColumnIndex(Data._ID));
                    // Postal rows use the same per-type positional pairing, with their own counter
                    // map.
                    if (l_PrefAddresses != null && l_PrefAddresses.size() > 0) {

                        // Get current position and update it
                        l_FieldType = l_OldCont.getInt(l_OldCont.getColumnIndex(Data.DATA2));
                        Integer l_FieldTypeKey = new Integer(l_FieldType);

                        l_Position = l_PhoneAddressesDataPositions.get(l_FieldTypeKey);

                        if (l_Position == null)
                            l_Position = 1;
                        else
                            l_Position++;

                        l_PhoneAddressesDataPositions.put(l_FieldTypeKey, l_Position);

                        // Find corresponding type with position
                        l_paddress = getData(l_PrefAddresses, l_FieldType, l_Position - 1);

                        if (l_paddress != null) {

                            l_BufPoBox = l_OldCont.getString(l_OldCont.getColumnIndex(StructuredPostal.POBOX));
                            l_BufStreet = l_OldCont.getString(l_OldCont.getColumnIndex(StructuredPostal.STREET));
                            l_BufCity = l_OldCont.getString(l_OldCont.getColumnIndex(StructuredPostal.CITY));
                            l_BufRegion = l_OldCont.getString(l_OldCont.getColumnIndex(StructuredPostal.REGION));
                            l_BufPostCode = l_OldCont.getString(l_OldCont.getColumnIndex(StructuredPostal.POSTCODE));
                            l_BufCountry = l_OldCont.getString(l_OldCont.getColumnIndex(StructuredPostal.COUNTRY));

                            // All six address parts must match exactly, with nulls equal to nulls.
                            // Type and label are not compared.
                            if (((l_paddress.Data1 == null && l_BufPoBox == null) || (l_BufPoBox != null && l_BufPoBox.equals(l_paddress.Data1)))
                                    && ((l_paddress.Data3 == null && l_BufStreet == null) || (l_BufStreet != null && l_BufStreet.equals(l_paddress.Data3)))
                                    && ((l_paddress.Data4 == null && l_BufCity == null) || (l_BufCity != null && l_BufCity.equals(l_paddress.Data4)))
                                    && ((l_paddress.Data5 == null && l_BufRegion == null) || (l_BufRegion != null && l_BufRegion.equals(l_paddress.Data5)))
                                    && ((l_paddress.Data6 == null && l_BufPostCode == null) || (l_BufPostCode != null && l_BufPostCode.equals(l_paddress.Data6)))
                                    && ((l_paddress.Data7 == null && l_BufCountry == null) || (l_BufCountry != null && l_BufCountry.equals(l_paddress.Data7)))) {

                                l_FoundType.add(l_paddress);

                            } else if (a_Merge == false) {
                                l_FoundType.add(l_paddress);

                                // The rewrite also puts the desired label into DATA3, the postal
                                // label column, even though labels play no part in the match.
                                l_OpsList.add(ContentProviderOperation
                                        .newUpdate(
                                        		addCallerIsSyncAdapter(ContentUris
                                                        .withAppendedId(
                                                        		ContactsContract.Data.CONTENT_URI,l_DataRowID)))
                                        .withValue(StructuredPostal.POBOX,
                                                l_paddress.Data1)
                                        .withValue(StructuredPostal.STREET,
                                                l_paddress.Data3)
                                        .withValue(StructuredPostal.CITY,
                                                l_paddress.Data4)
                                        .withValue(StructuredPostal.REGION,
                                                l_paddress.Data5)
                                        .withValue(StructuredPostal.POSTCODE,
                                                l_paddress.Data6)
                                        .withValue(StructuredPostal.COUNTRY,
                                                l_paddress.Data7)
                                        .withValue(Data.DATA3, l_paddress.Label)
                                        .build());
                            }

                        } else if (a_Merge == false) {
                            l_OpsList
                                    .add(ContentProviderOperation
                                            .newDelete(
                                            		addCallerIsSyncAdapter(ContentUris
                                                            .withAppendedId(
                                                            		ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                            .build());
                        }

                    } else if (a_Merge == false) {
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newDelete(
                                        		addCallerIsSyncAdapter(ContentUris
                                                        .withAppendedId(
                                                        		ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                        .build());
                    }

                }

            }
            while (l_OldCont.moveToNext() == true);

            // Inserted only when no name row existed. The raw contact id is written directly
            // because this raw contact already exists.
            if (l_IsNameVnNameDone == false && l_pns != null) {
                // Add name
                l_OpsList.add(ContentProviderOperation
                        .newInsert(
                        		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(Data.RAW_CONTACT_ID,
                                Long.valueOf(a_ContactHandle.RawContactId))
                        .withValue(Data.MIMETYPE,
                                StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.FAMILY_NAME, l_pns.Data3)
                        .withValue(StructuredName.GIVEN_NAME, l_pns.Data2)
                        .withValue(StructuredName.MIDDLE_NAME, l_pns.Data5)
                        .withValue(StructuredName.PREFIX, l_pns.Data4)
                        .withValue(StructuredName.SUFFIX, l_pns.Data6).build());
            }

            // Every desired nickname not matched or rewritten above becomes a new row.
            if (l_PrefNicknames != null) {
                Iterator<String> l_NicknameIt = l_PrefNicknames.iterator();
                while (l_NicknameIt.hasNext()) {
                    l_pnns = l_NicknameIt.next();
                    // The check uses String equality, so a nickname listed twice is inserted twice
                    // only when neither copy was paired.
                    if (l_FoundSingle.contains(l_pnns) == false) {
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newInsert(
                                        		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                        .withValue(Data.RAW_CONTACT_ID,
                                                Long.valueOf(a_ContactHandle.RawContactId))
                                        .withValue(
                                                Data.MIMETYPE,
                                                Nickname.CONTENT_ITEM_TYPE)
                                        .withValue(Nickname.NAME, l_pnns)
                                        .build());
                    }

                }
            }
            
            // Notes whose holder was found above are skipped, as are those with null text.
            if (l_PrefNotes != null) {
            	Iterator<TDataType> l_NotesIt = l_PrefNotes.iterator();
            	while (l_NotesIt.hasNext()) {
            		l_pnote = l_NotesIt.next();
            		if (l_pnote.Data1 != null) {
            			if (l_FoundType.contains(l_pnote) == false) {
            				l_OpsList
            				.add(ContentProviderOperation
            						.newInsert(
            								addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
            								.withValue(Data.RAW_CONTACT_ID,
            										Long.valueOf(a_ContactHandle.RawContactId))
            										.withValue(
            												Data.MIMETYPE,
            												Note.CONTENT_ITEM_TYPE)
            												.withValue(Note.NOTE, l_pnote.Data1)
            												.build());
            			}
            		}

            	}
            }

            // No photo row existed, so a supplied photo is inserted as a new row.
            if (l_IsPhotoVnNameDone == false && l_Photo != null) {
                // Add photo
                l_OpsList
                        .add(ContentProviderOperation
                                .newInsert(
                                		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                .withValue(Data.RAW_CONTACT_ID,
                                        Long.valueOf(a_ContactHandle.RawContactId))
                                .withValue(Data.MIMETYPE,
                                        Photo.CONTENT_ITEM_TYPE)
                                .withValue(Photo.PHOTO, l_Photo).build());
            }

            // The inserted birthday sets DATA2 to Event.TYPE_BIRTHDAY so a later call finds it in
            // the birthday branch above.
            if (l_IsBirthdayVnNameDone == false && l_Birthday != null) {
                // Add birthday
                l_OpsList
                        .add(ContentProviderOperation
                                .newInsert(
                                		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                .withValue(Data.RAW_CONTACT_ID,
                                        Long.valueOf(a_ContactHandle.RawContactId))
                                .withValue(Data.MIMETYPE,
                                        Event.CONTENT_ITEM_TYPE)
                                .withValue(Data.DATA1, l_Birthday)
                                .withValue(Data.DATA2, Integer.valueOf(Event.TYPE_BIRTHDAY))
                                .build());
            }

            if (l_PrefURL != null) {
                Iterator<String> l_UrlIt = l_PrefURL.iterator();
                while (l_UrlIt.hasNext()) {
                    l_BufLinks = l_UrlIt.next();
                    // Null URLs are skipped, as are URLs already matched or rewritten.
                    if (l_BufLinks != null
                            && l_FoundSingle.contains(l_BufLinks) == false) {
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newInsert(
                                        		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                        .withValue(Data.RAW_CONTACT_ID,
                                                Long.valueOf(a_ContactHandle.RawContactId))
                                        .withValue(Data.MIMETYPE,
                                                Website.CONTENT_ITEM_TYPE)
                                        .withValue(Website.URL, l_BufLinks)
                                        .build());
                    }

                }
            }

            // Remaining organizations need a company or a title to be inserted. l_paddress is
            // reused as the loop variable for every kind below, and inserts carry type and label
            // as held in the holder.
            if (l_PrefOrgs != null) {
                Iterator<TDataType> l_OrgIt = l_PrefOrgs.iterator();
                while (l_OrgIt.hasNext()) {
                    l_paddress = l_OrgIt.next();
                    if (l_FoundType.contains(l_paddress) == false
                            && (l_paddress.Data1 != null || l_paddress.Data2 != null)) {
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newInsert(
                                        		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                        .withValue(Data.RAW_CONTACT_ID,
                                                Long.valueOf(a_ContactHandle.RawContactId))
                                        .withValue(
                                                Data.MIMETYPE,
                                                Organization.CONTENT_ITEM_TYPE)
                                        .withValue(Organization.DATA1,
                                                l_paddress.Data1)
                                        .withValue(Organization.DATA4,
                                                l_paddress.Data2)
                                        .withValue(Organization.TYPE,
                                                Integer.valueOf(l_paddress.Type))
                                        .withValue(Organization.LABEL,
                                                l_paddress.Label).build());
                    }
                }
            }

            // Unfound phones are inserted only when they have a number.
            if (l_PrefPhoneNumbers != null) {
                Iterator<TDataType> l_PhoneIt = l_PrefPhoneNumbers.iterator();
                while (l_PhoneIt.hasNext()) {
                    l_paddress = l_PhoneIt.next();
                    if (l_FoundType.contains(l_paddress) == false
                            && l_paddress.Data1 != null) {
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newInsert(
                                        		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                        .withValue(Data.RAW_CONTACT_ID,
                                                Long.valueOf(a_ContactHandle.RawContactId))
                                        .withValue(
                                                Data.MIMETYPE,
                                                CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                        .withValue(
                                                CommonDataKinds.Phone.NUMBER,
                                                l_paddress.Data1)
                                        .withValue(Phone.TYPE, Integer.valueOf(l_paddress.Type))
                                        .withValue(Phone.LABEL, l_paddress.Label).build());
                    }
                }
            }

            if (l_PrefEmails != null) {
                Iterator<TDataType> l_EmailIt = l_PrefEmails.iterator();
                while (l_EmailIt.hasNext()) {
                    l_paddress = l_EmailIt.next();
                    if (l_FoundType.contains(l_paddress) == false && l_paddress.Data1 != null) {
                        // The label goes through Phone.LABEL, which names the same DATA3 label
                        // column as Email.LABEL.
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newInsert(
                                        		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                        .withValue(Data.RAW_CONTACT_ID,
                                                Long.valueOf(a_ContactHandle.RawContactId))
                                        .withValue(
                                                Data.MIMETYPE,
                                                CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                        .withValue(CommonDataKinds.Email.ADDRESS, l_paddress.Data1)
                                        .withValue(Email.TYPE, Integer.valueOf(l_paddress.Type))
                                        .withValue(Phone.LABEL, l_paddress.Label).build());
                    }
                }
            }

            // IM inserts write the type, the label in DATA3, the native protocol text in DATA5 and
            // the custom protocol in DATA6.
            if (l_PrefIMs != null) {
                Iterator<TDataType> l_ImIt = l_PrefIMs.iterator();
                while (l_ImIt.hasNext()) {
                    l_paddress = l_ImIt.next();
                    if (l_FoundType.contains(l_paddress) == false && l_paddress.Data1 != null) {
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newInsert(
                                        		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                        .withValue(Data.RAW_CONTACT_ID,
                                                Long.valueOf(a_ContactHandle.RawContactId))
                                        .withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                                        .withValue(Data.DATA1, l_paddress.Data1)
                                        .withValue(Im.TYPE, Integer.valueOf(l_paddress.Type))
                                        .withValue(Data.DATA3, l_paddress.Label)
                                        .withValue(Data.DATA5, l_paddress.Data5)
                                        .withValue(Data.DATA6, l_paddress.Data6).build());
                    }
                }
            }

            // An address is inserted only when at least one part besides type and label is set.
            if (l_PrefAddresses != null) {
                Iterator<TDataType> l_addressit = l_PrefAddresses.iterator();
                while (l_addressit.hasNext()) {
                    l_paddress = l_addressit.next();
                    if (!l_FoundType.contains(l_paddress) && (l_paddress.Data1 != null
                            || l_paddress.Data3 != null
                            || l_paddress.Data4 != null
                            || l_paddress.Data5 != null
                            || l_paddress.Data6 != null
                            || l_paddress.Data7 != null)) {

                        l_OpsList
                                .add(ContentProviderOperation
                                        .newInsert(
                                        		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                        .withValue(Data.RAW_CONTACT_ID,
                                                Long.valueOf(a_ContactHandle.RawContactId))
                                        .withValue(
                                                Data.MIMETYPE,
                                                StructuredPostal.CONTENT_ITEM_TYPE)
                                        .withValue(StructuredPostal.TYPE,
                                                Integer.valueOf(l_paddress.Type))
                                        .withValue(Data.DATA3, l_paddress.Label)
                                        .withValue(StructuredPostal.POBOX,
                                                l_paddress.Data1)
                                        .withValue(StructuredPostal.STREET,
                                                l_paddress.Data3)
                                        .withValue(StructuredPostal.CITY,
                                                l_paddress.Data4)
                                        .withValue(StructuredPostal.REGION,
                                                l_paddress.Data5)
                                        .withValue(StructuredPostal.POSTCODE,
                                                l_paddress.Data6)
                                        .withValue(StructuredPostal.COUNTRY,
                                                l_paddress.Data7).build());
                    }

                }
            }

            // The raw-contact update is queued last, after all data-row changes.
            l_OpBuilder = ContentProviderOperation.newUpdate(
            		addCallerIsSyncAdapter(
                            ContentUris.withAppendedId(RawContacts.CONTENT_URI, a_ContactHandle.RawContactId)));
            // Always written, with 0 when STARRED was not supplied.
            l_OpBuilder.withValue(RawContacts.STARRED, l_FavToAdd);
            
            if (l_TimesContactedToAdd >= 0)
            {
            	l_OpBuilder.withValue(RawContacts.TIMES_CONTACTED, l_TimesContactedToAdd);
            }
            l_OpsList.add(l_OpBuilder.build());

            // The cursor is closed before the batch runs. It is always non-null in this branch.
            if (l_OldCont != null) {
                l_OldCont.close();
            }

            try {
                // All changes go in one batch. Any exception is logged and turns the result to
                // false, and no broadcast is sent.
                mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, l_OpsList);

                // Notify contact update
                Intent l_Intent = new Intent(ACTION_UPDATE_CONTACT,
                		ContentUris.withAppendedId(Contacts.CONTENT_URI, a_ContactHandle.ContactId));
                // The update broadcast carries the aggregate contact URI built from the handle's
                // ContactId.
                sendBroadcast(l_Intent);

            } catch (Exception e) {
                Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", e);
                l_Rc = false;
            }
        }

        return l_Rc;
    }

    /** {@inheritDoc} */
    @Override
    public int delete(ContactHandle a_ContactHandle) {
        // Deletes the raw contact through its RawContacts URI and returns the provider's row
        // count. The ACTION_DELETE_CONTACT broadcast is typed as a contact item, carries the
        // handle, and is sent only when at least one row was deleted.
        Assert.assertNotNull(a_ContactHandle);
        Uri lUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, a_ContactHandle.RawContactId);
        int lReturn = mContext.getContentResolver().delete(lUri, null, null);
        if (lReturn > 0) {
            Intent lIntent = new Intent(ContactAccess.ACTION_DELETE_CONTACT);
            lIntent.setType(Contacts.CONTENT_ITEM_TYPE);
            lIntent.putExtra(ContactAccess.EXTRA_CONTACT_HANDLE, a_ContactHandle);
            sendBroadcast(lIntent);
        }
        return lReturn;
    }

    /** {@inheritDoc} */
    @Override
    public int delete(ContactHandle[] a_ContactHandle) {
        // Deletes several raw contacts in a single batch with no size limit. The broadcast carries
        // the whole handle array and is sent once the batch returns. The result is the sum of the
        // per-operation counts, or 0 when the batch throws, because counting happens only after
        // success.
        Assert.assertNotNull(a_ContactHandle);
        int lReturn = 0;
        ArrayList<ContentProviderOperation> lOperations = new ArrayList<ContentProviderOperation>(
                a_ContactHandle.length);
        for (int i = 0; i < a_ContactHandle.length; i++) {
            // Each handle contributes one delete on its raw contact URI. This batch is not split,
            // unlike deleteContact(ContactHandle[]).
            Uri lUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, a_ContactHandle[i].RawContactId);
            lOperations.add(ContentProviderOperation.newDelete(lUri).build());
        }
        try {
            ContentProviderResult[] lResults = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                    lOperations);
            Intent lIntent = new Intent(ContactAccess.ACTION_DELETE_CONTACT);
            lIntent.setType(Contacts.CONTENT_ITEM_TYPE);
            lIntent.putExtra(ContactAccess.EXTRA_CONTACT_HANDLE, a_ContactHandle);
            sendBroadcast(lIntent);
            // Each result count is the number of rows that operation deleted.
            for (ContentProviderResult result : lResults) {
                lReturn += result.count.intValue();
            }
        } catch (Exception ex) {
            Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", ex);
        }
        return lReturn;
    }

    /** {@inheritDoc} */
    @Override
    public int deleteContact(ContactHandle a_ContactHandle) {
        // Deletes the whole aggregate through the Contacts URI, which removes every raw contact
        // joined into it. The broadcast is sent only on a positive count.
        Assert.assertNotNull(a_ContactHandle);
        Uri lUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, a_ContactHandle.ContactId);
        int lReturn = mContext.getContentResolver().delete(lUri, null, null);
        if (lReturn > 0) {
            Intent lIntent = new Intent(ContactAccess.ACTION_DELETE_CONTACT);
            lIntent.setType(Contacts.CONTENT_ITEM_TYPE);
            lIntent.putExtra(ContactAccess.EXTRA_CONTACT_HANDLE, a_ContactHandle);
            sendBroadcast(lIntent);
        }
        return lReturn;
    }

    /** {@inheritDoc} */
    @Override
    public void deleteContact(ContactHandle[] a_ContactHandle) {
        // Aggregate deletes are grouped as the comment below describes. Example: 1000 handles send
        // 490 deletes at i = 490, 490 more at i = 980, and the last 20 after the loop.
        Assert.assertNotNull(a_ContactHandle);
        // Deletions are applied in batches of at most 490 operations
        ArrayList<ContentProviderOperation> lOperations = new ArrayList<ContentProviderOperation>(
                a_ContactHandle.length > 490
                        ? 490
                        : a_ContactHandle.length);
        for (int i = 0; i < a_ContactHandle.length; i++) {
            if (lOperations.size() >= 490) {
                // A failing intermediate batch is logged only in debug builds, and the loop
                // carries on with the next batch.
                try {
                    mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, lOperations);
                } catch (Exception ex) {
                    if (AppConfig.DEBUG) {
                        Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", ex);
                    }
                }
                lOperations.clear();
            }
            Uri lUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, a_ContactHandle[i].ContactId);
            lOperations.add(ContentProviderOperation.newDelete(lUri).build());

        }
        try {
            // The broadcast is sent only if the final batch succeeds, and it carries every handle,
            // including those of earlier batches. An empty array still sends an empty batch and
            // the broadcast.
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, lOperations);
            Intent lIntent = new Intent(ContactAccess.ACTION_DELETE_CONTACT);
            lIntent.setType(Contacts.CONTENT_ITEM_TYPE);
            lIntent.putExtra(ContactAccess.EXTRA_CONTACT_HANDLE, a_ContactHandle);
            sendBroadcast(lIntent);
        } catch (Exception ex) {
            Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", ex);
        }
    }

    /**
     * Inserts a new raw contact with its data rows into the Android database.
     * 
     * @param a_ContactAccount
     *            The account the raw contact belongs to
     * @param a_CoreFields
     *            The values of the raw contact record.
     * @param a_MultipleLineFields
     *            The values of the data for multiple records of one contact
     * @return The encapsulation of the Android record, or the empty handle on failure.
     */
    @Override
    public ContactHandle add(ContactAccount a_ContactAccount, ContentValues a_CoreFields,
            List<ContentValues> a_MultipleLineFields) {
        // The batch is built so that operation 0 inserts the raw contact and every data insert
        // takes its raw contact id from operation 0's result through withValueBackReference.
        // Single-valued fields come from a_CoreFields. Each ContentValues of a_MultipleLineFields
        // yields one or more data rows according to its "KING" kind. Keys are compared with ==, as
        // in update().
        ArrayList<ContentProviderOperation> lOperations = new ArrayList<ContentProviderOperation>();

        // a_CoreFields must not be null, since valueSet() is called on it directly.
        Iterator<Map.Entry<String, Object>> itForCoreValues = a_CoreFields.valueSet().iterator();
        ContentProviderOperation.Builder lCoreOperation = null;
        ContentProviderOperation.Builder lNameOperation = null;
        ContentProviderOperation.Builder lPhotoOperation = null;
        ContentProviderOperation.Builder lNicknameOperation = null;
        ContentProviderOperation.Builder lBirthdayOperation = null;
        List<ContentProviderOperation.Builder> lMultipleLineOperations = null;
        // An account that is null or equal to the empty account leaves the account type and name
        // null on the new raw contact.
        ContactAccount oContactAccountEmpty = ContactAccountFactory.createEmpty();

        // Create raw contact
        lCoreOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(RawContacts.CONTENT_URI));
        lCoreOperation = lCoreOperation.withValue(RawContacts.ACCOUNT_TYPE,
                a_ContactAccount != null && !a_ContactAccount.equals(oContactAccountEmpty) ? a_ContactAccount.type
                        : null);
        lCoreOperation = lCoreOperation.withValue(RawContacts.ACCOUNT_NAME,
                a_ContactAccount != null && !a_ContactAccount.equals(oContactAccountEmpty) ? a_ContactAccount.name
                        : null);

        while (itForCoreValues.hasNext()) {
            Map.Entry<String, Object> entry = itForCoreValues.next();

            if (entry.getKey() == "STARRED") {
                // STARRED and TIMES_CONTACTED values go onto the raw contact insert exactly as
                // given.
                lCoreOperation = lCoreOperation.withValue(RawContacts.STARRED, entry.getValue());
            } else if (entry.getKey() == "TIMES_CONTACTED") {
                lCoreOperation = lCoreOperation.withValue(RawContacts.TIMES_CONTACTED, entry.getValue());
            } else if (entry.getKey() == "NAME_FAMILY_NAME"
                    || entry.getKey() == "NAME_GIVEN_NAME"
                    || entry.getKey() == "NAME_MIDDLE_NAME"
                    || entry.getKey() == "NAME_PREFIX"
                    || entry.getKey() == "NAME_SUFFIX") {
                // The name insert is created at the first name key. Phone.RAW_CONTACT_ID names the
                // same raw_contact_id column that Data uses, filled from operation 0's result.
                if (lNameOperation == null) {
                    lNameOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                    lNameOperation = lNameOperation.withValueBackReference(Phone.RAW_CONTACT_ID, 0).withValue(
                            Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                }
                if (entry.getKey() == "NAME_FAMILY_NAME") {
                    lNameOperation = lNameOperation.withValue(StructuredName.FAMILY_NAME, entry.getValue());
                } else if (entry.getKey() == "NAME_GIVEN_NAME") {
                    lNameOperation = lNameOperation.withValue(StructuredName.GIVEN_NAME, entry.getValue());
                } else if (entry.getKey() == "NAME_MIDDLE_NAME") {
                    lNameOperation = lNameOperation.withValue(StructuredName.MIDDLE_NAME, entry.getValue());
                } else if (entry.getKey() == "NAME_PREFIX") {
                    lNameOperation = lNameOperation.withValue(StructuredName.PREFIX, entry.getValue());
                } else if (entry.getKey() == "NAME_SUFFIX") {
                    lNameOperation = lNameOperation.withValue(StructuredName.SUFFIX, entry.getValue());
                }
            } else if (entry.getKey() == "PHOTO") {
                // The photo insert is created lazily, like the name insert, and filled from the
                // PHOTO value.
                if (lPhotoOperation == null) {
                    lPhotoOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                    lPhotoOperation = lPhotoOperation.withValueBackReference(Phone.RAW_CONTACT_ID, 0).withValue(
                            Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                }
                lPhotoOperation = lPhotoOperation.withValue(Photo.PHOTO, entry.getValue());
            } else if (entry.getKey() == "BIRTHDAY") {
                // The birthday insert is created lazily and stores the value as the event start
                // date.
                if (lBirthdayOperation == null) {
                    lBirthdayOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                    lBirthdayOperation = lBirthdayOperation.withValueBackReference(Phone.RAW_CONTACT_ID, 0).withValue(
                            Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
                }
                // The value goes to START_DATE and the event type is set to the literal 3.
                lBirthdayOperation = lBirthdayOperation.withValue(Event.START_DATE, entry.getValue());
                lBirthdayOperation = lBirthdayOperation.withValue(Event.TYPE, 3);
            }
        }

        // Create Multiple Rows
        if (a_MultipleLineFields != null) {
            // Without multi-line values, lMultipleLineOperations stays null and only the core
            // inserts are sent.
            Iterator<ContentValues> itForContentValues = a_MultipleLineFields.iterator();
            lMultipleLineOperations = new ArrayList<ContentProviderOperation.Builder>();
            while (itForContentValues.hasNext()) {
                ContentValues lMultipleLineFields = itForContentValues.next();

                Iterator<Map.Entry<String, Object>> itForMultipleLineFields = lMultipleLineFields.valueSet().iterator();
                ContentProviderOperation.Builder lMultipleLineOperation = null;
                // Unboxing throws NullPointerException when "KING" is missing.
                int lContactAccessKind = lMultipleLineFields.getAsInteger("KING").intValue();
                while (itForMultipleLineFields.hasNext()) {
                    Map.Entry<String, Object> entry = itForMultipleLineFields.next();

                    switch (lContactAccessKind) {
                    case 16: // phone
                        if (entry.getKey() == "PHONE_NUMBER" || entry.getKey() == "PHONE_TYPE"
                                || entry.getKey() == "PHONE_LABEL") {
                            // The builder goes into the list as soon as it is created. Later
                            // withValue calls still reach it because each Builder method returns
                            // the same builder.
                            if (lMultipleLineOperation == null) {
                                lMultipleLineOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                                lMultipleLineOperation = lMultipleLineOperation.withValueBackReference(
                                        Phone.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                                lMultipleLineOperations.add(lMultipleLineOperation);
                            }
                            if (entry.getKey() == "PHONE_NUMBER") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Phone.NUMBER,
                                        entry.getValue());
                            } else if (entry.getKey() == "PHONE_TYPE") {
                                // Phone, email, organization, postal and IM types are converted
                                // with toNativeType, using the kind as the first argument.
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Phone.TYPE,
                                        ContactAccess20.toNativeType(16, ((Integer) entry.getValue()).intValue()));
                            } else if (entry.getKey() == "PHONE_LABEL") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Phone.LABEL,
                                        entry.getValue());
                            }
                        }
                        break;
                    case 1: // email
                        if (entry.getKey() == "EMAIL_DATA" || entry.getKey() == "EMAIL_TYPE"
                                || entry.getKey() == "EMAIL_LABEL") {
                            if (lMultipleLineOperation == null) {
                                lMultipleLineOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                                lMultipleLineOperation = lMultipleLineOperation.withValueBackReference(
                                        Email.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE,
                                        Email.CONTENT_ITEM_TYPE);
                                lMultipleLineOperations.add(lMultipleLineOperation);
                            }
                            if (entry.getKey() == "EMAIL_DATA") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Email.DATA,
                                        entry.getValue());
                            } else if (entry.getKey() == "EMAIL_TYPE") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Email.TYPE,
                                        ContactAccess20.toNativeType(1, ((Integer) entry.getValue()).intValue()));
                            } else if (entry.getKey() == "EMAIL_LABEL") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Email.LABEL,
                                        entry.getValue());
                            }
                        }
                        break;
                    case 8: // organization
                        if (entry.getKey() == "ORGANIZATION_COMPANY"
                                || entry.getKey() == "ORGANIZATION_TITLE"
                                || entry.getKey() == "ORGANIZATION_TYPE"
                                || entry.getKey() == "ORGANIZATION_LABEL") {
                            if (lMultipleLineOperation == null) {
                                lMultipleLineOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                                lMultipleLineOperation = lMultipleLineOperation.withValueBackReference(
                                        Organization.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE,
                                        Organization.CONTENT_ITEM_TYPE);
                                lMultipleLineOperations.add(lMultipleLineOperation);
                            }
                            if (entry.getKey() == "ORGANIZATION_COMPANY") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Organization.COMPANY,
                                        entry.getValue());
                            } else if (entry.getKey() == "ORGANIZATION_TITLE") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Organization.TITLE,
                                        entry.getValue());
                            } else if (entry.getKey() == "ORGANIZATION_TYPE") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Organization.TYPE,
                                        ContactAccess20.toNativeType(8, ((Integer) entry.getValue()).intValue()));
                            } else if (entry.getKey() == "ORGANIZATION_LABEL") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Organization.LABEL,
                                        entry.getValue());
                            }
                        }
                        break;
                    case 2: // postal
                        if (entry.getKey() == "POSTAL_TYPE"
                                || entry.getKey() == "POSTAL_LABEL"
                                || entry.getKey() == "POSTAL_POBOX"
                                || entry.getKey() == "POSTAL_STREET"
                                || entry.getKey() == "POSTAL_CITY"
                                || entry.getKey() == "POSTAL_REGION"
                                || entry.getKey() == "POSTAL_POSTCODE"
                                || entry.getKey() == "POSTAL_COUNTRY") {
                            if (lMultipleLineOperation == null) {
                                lMultipleLineOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                                lMultipleLineOperation = lMultipleLineOperation.withValueBackReference(
                                        StructuredPostal.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE,
                                        StructuredPostal.CONTENT_ITEM_TYPE);
                                lMultipleLineOperations.add(lMultipleLineOperation);
                            }
                            if (entry.getKey() == "POSTAL_TYPE") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(StructuredPostal.TYPE,
                                        ContactAccess20.toNativeType(2, ((Integer) entry.getValue()).intValue()));
                            } else if (entry.getKey() == "POSTAL_LABEL") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(StructuredPostal.LABEL,
                                        entry.getValue());
                            } else if (entry.getKey() == "POSTAL_POBOX") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(StructuredPostal.POBOX,
                                        entry.getValue());
                            } else if (entry.getKey() == "POSTAL_STREET") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(StructuredPostal.STREET,
                                        entry.getValue());
                            } else if (entry.getKey() == "POSTAL_CITY") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(StructuredPostal.CITY,
                                        entry.getValue());
                            } else if (entry.getKey() == "POSTAL_REGION") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(StructuredPostal.REGION,
                                        entry.getValue());
                            } else if (entry.getKey() == "POSTAL_POSTCODE") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(StructuredPostal.POSTCODE,
                                        entry.getValue());
                            } else if (entry.getKey() == "POSTAL_COUNTRY") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(StructuredPostal.COUNTRY,
                                        entry.getValue());
                            }
                        }
                        break;
                    case 64: // nickname
                        if (entry.getKey() == "NICKNAME") {
                            // Each nickname or URL key gets its own insert, unlike the
                            // per-ContentValues builders of the other kinds.
                            lMultipleLineOperation = ContentProviderOperation.newInsert(
                                    addCallerIsSyncAdapter(Data.CONTENT_URI)).withValueBackReference(
                                    Nickname.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                                    .withValue(Nickname.NAME, entry.getValue());
                            lMultipleLineOperations.add(lMultipleLineOperation);
                        }
                    case 512: // url
                        if (entry.getKey() == "URL") {
                            lMultipleLineOperation = ContentProviderOperation.newInsert(
                                    addCallerIsSyncAdapter(Data.CONTENT_URI)).withValueBackReference(
                                    StructuredPostal.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                                    .withValue(Website.URL, entry.getValue());
                            lMultipleLineOperations.add(lMultipleLineOperation);
                        }
                    case 32: // note
                        if (entry.getKey() == "NOTE") {
                            if (lMultipleLineOperation == null) {
                                lMultipleLineOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                                lMultipleLineOperation = lMultipleLineOperation.withValueBackReference(
                                        Note.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
                                lMultipleLineOperations.add(lMultipleLineOperation);
                            }
                            if (entry.getKey() == "NOTE") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Note.NOTE, entry.getValue());
                            }
                        }
                    case 4: // im
                        if (entry.getKey() == "IM_DATA" || entry.getKey() == "IM_PROTOCOL"
                                || entry.getKey() == "IM_CUSTOM_PROTOCOL"
                                || entry.getKey() == "IM_LABEL"
                                || entry.getKey() == "IM_TYPE") {
                            if (lMultipleLineOperation == null) {
                                lMultipleLineOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                                lMultipleLineOperation = lMultipleLineOperation.withValueBackReference(Im.RAW_CONTACT_ID,
                                        0).withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
                                lMultipleLineOperations.add(lMultipleLineOperation);
                            }
                            if (entry.getKey() == "IM_DATA") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Im.DATA, entry.getValue());
                            } else if (entry.getKey() == "IM_PROTOCOL") {
                                // The protocol is stored as the native Im code.
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Im.PROTOCOL,
                                        ContactAccess20.toNativeProtocol(((Integer) entry.getValue()).intValue()));
                            } else if (entry.getKey() == "IM_CUSTOM_PROTOCOL") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Im.CUSTOM_PROTOCOL, entry
                                        .getValue());
                            } else if (entry.getKey() == "IM_TYPE") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Im.TYPE, ContactAccess20
                                        .toNativeType(4, ((Integer) entry.getValue()).intValue()));
                            } else if (entry.getKey() == "IM_LABEL") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Im.LABEL, entry.getValue());
                            }
                        }
                        break;
                    }
                }
            }
        }

        // Execute ContentOperation
        if (lCoreOperation != null) {
            // Operations are queued in this order: raw contact, name, photo, nickname, birthday,
            // then multi-line rows in input order. Index 0 must stay the raw contact because every
            // back reference points to it.
            lOperations.add(lCoreOperation.build());
        }
        if (lNameOperation != null) {
            lOperations.add(lNameOperation.build());
        }
        if (lPhotoOperation != null) {
            lOperations.add(lPhotoOperation.build());
        }
        if (lNicknameOperation != null) {
            lOperations.add(lNicknameOperation.build());
        }
        if (lBirthdayOperation != null) {
            lOperations.add(lBirthdayOperation.build());
        }
        // Builders are turned into operations only now, after every value has been set.
        if (lMultipleLineOperations != null) {
            for (ContentProviderOperation.Builder builder : lMultipleLineOperations) {
                lOperations.add(builder.build());
            }
        }

        ContactHandle lReturn;
        try {
            ContentProviderResult[] lResults = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                    lOperations);
            // The last path segment of the raw contact URI is its id. The handle is created with
            // ContactId -1 and that raw id, and its ContactId is then used for the create
            // broadcast.
            if (null != lResults[0].uri) {
                lReturn = ContactAccessFactory.create(mContext, -1L, Long.parseLong(lResults[0].uri
                        .getLastPathSegment()));
                Intent lIntent = new Intent(ContactAccess.ACTION_CREATE_CONTACT, ContentUris.withAppendedId(
                        Contacts.CONTENT_URI, lReturn.ContactId));
                sendBroadcast(lIntent);
                return lReturn;
            }
        } catch (Exception ex) {
            Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", ex);
        }

        // On failure, including an exception or a null result URI, the shared empty handle is
        // returned.
        lReturn = mEmptyContactHandle;
        return lReturn;
    }

    @Override
    public ContactHandle add(ContentValues a_CoreFields, List<ContentValues> a_MultipleLineFields) {
        // When no default account is loaded yet, it is loaded here and then kept in the shared
        // static field for later calls.
        if (mDefaultContactAccount.isEmpty()) {
            mDefaultContactAccount.loadDefaultAccount();
        }
        return add(mDefaultContactAccount, a_CoreFields, a_MultipleLineFields);
    }

    /**
     * Looks for a specific type within a specialised list of datas.
     * 
     * @param a_DataTypes
     *            A complete list of datas
     * @param a_Type
     *            The type to found
     * @param a_Pos
     *            The position inside the corresponding datas
     * @return The matching data, or null if there is none
     */
    private TDataType getData(List<TDataType> a_DataTypes, int a_Type, int a_Pos) {
        // Returns the a_Pos-th holder (counting from 0) whose Type equals a_Type, counting only
        // holders of that type and skipping nulls. Example: types [1, 2, 1] with a_Type 1 and
        // a_Pos 1 return the third holder; a_Pos 2 returns null.
        int i = 0;

        if (a_DataTypes == null || a_DataTypes.isEmpty()) {
            return null;
        }
        for (TDataType lData : a_DataTypes) {
            if (lData != null && lData.Type == a_Type) {
                if (i == a_Pos) {
                    return lData;
                }
                ++i;
            }
        }

        return null;
    }


	@Override
	public String getName(ContactHandle a_ContactHandle) {
		// A null handle logs a warning with a stack trace and returns null.
		if (a_ContactHandle == null) {
			Log.w("MOBILEBACKUP","ContactAccess20 - getName called with an invalid ContactHandle", new Exception());
			return null;
		}
		Cursor cur = null;
		String name = null;
		// Lookup order is aggregate id, then raw contact id, then lookup key. The raw-contact
		// branch reads DATA1 of the name row, which holds its display name. Ids are concatenated
		// into the selection as numbers.
		if (a_ContactHandle.ContactId > 0) {
			cur = mContext.getContentResolver().query(Contacts.CONTENT_URI,
					new String[] { Data.DISPLAY_NAME },
					Contacts._ID + "=" + a_ContactHandle.ContactId, null, null);
		} else if (a_ContactHandle.RawContactId > 0) {
			cur = mContext.getContentResolver().query(Data.CONTENT_URI,
					new String[] { Data.DATA1 },
					Data.RAW_CONTACT_ID + "=" + a_ContactHandle.RawContactId +
					" AND mimetype= 'vnd.android.cursor.item/name'", null, null);
		} else if (a_ContactHandle.LookupKey != null) {
		    cur = mContext.getContentResolver().query(Contacts.getLookupUri(0, a_ContactHandle.LookupKey),
		            new String[] { Data.DISPLAY_NAME },
		            null, null, null);
		} else {
		    Log.w("MOBILEBACKUP","ContactAccess20 - getName called with an invalid ContactHandle", new Exception());
		    return null;
		}
		if (cur != null) {
			if (cur.moveToFirst()) {
				// Only the first row's value is returned; the result is null when there is no row.
				name = cur.getString(0);
			}
			cur.close();
		}
		return name;
	}

    /**
     * Tells whether some other raw contact has a name matching a_FieldNameValue. Only kind 128
     * builds a query; any other kind returns false. If either given name (Data2) or family name
     * (Data3) is empty, the other is matched against both the given and family columns. If both
     * are set, they must match in the same order or swapped. Matching uses LIKE, so ASCII case is
     * ignored and % or _ inside a name act as wildcards.
     */
    @Override
    public boolean willAgregateContact(ContactHandle a_ContactHandle, ContactField a_FieldNameValue) {
        Cursor cur = null;
        StringBuilder selection = new StringBuilder();

        // 128: structured name field
        if (a_FieldNameValue.Kind == 128) {
            // Single quotes are doubled to keep the SQL literal intact. This writes back into the
            // caller's ContactField, so its Data2/Data3 keep the doubled quotes after the call.
            if ((a_FieldNameValue.Data2 == null) || (a_FieldNameValue.Data2.length() == 0)) {
                if (a_FieldNameValue.Data3 != null) {
                    a_FieldNameValue.Data3 = a_FieldNameValue.Data3.replace("'", "''");
                }
                selection.append("(");
                selection.append(CommonDataKinds.StructuredName.DATA2);
                selection.append(" LIKE '");
                selection.append(a_FieldNameValue.Data3);
                selection.append("' OR ");
                selection.append(CommonDataKinds.StructuredName.DATA3);
                selection.append(" LIKE '");
                selection.append(a_FieldNameValue.Data3);
                selection.append("')");
            }
            else if ((a_FieldNameValue.Data3 == null) || (a_FieldNameValue.Data3.length() == 0)) {
                if (a_FieldNameValue.Data2 != null) {
                    a_FieldNameValue.Data2 = a_FieldNameValue.Data2.replace("'", "''");
                }
                selection.append("(");
                selection.append(CommonDataKinds.StructuredName.DATA2);
                selection.append(" LIKE '");
                selection.append(a_FieldNameValue.Data2);
                selection.append("' OR ");
                selection.append(CommonDataKinds.StructuredName.DATA3);
                selection.append(" LIKE '");
                selection.append(a_FieldNameValue.Data2);
                selection.append("')");
            }
            else {
                a_FieldNameValue.Data2 = a_FieldNameValue.Data2.replace("'", "''");
                a_FieldNameValue.Data3 = a_FieldNameValue.Data3.replace("'", "''");
                // Example: given "A" and family "B" build ((data2 LIKE 'A' AND data3 LIKE 'B') OR
                // (data2 LIKE 'B' AND data3 LIKE 'A')).
                selection.append("((");
                selection.append(CommonDataKinds.StructuredName.DATA2);
                selection.append(" LIKE '");
                selection.append(a_FieldNameValue.Data2);
                selection.append("' AND ");
                selection.append(CommonDataKinds.StructuredName.DATA3);
                selection.append(" LIKE '");
                selection.append(a_FieldNameValue.Data3);
                selection.append("')");
                selection.append(" OR ");
                selection.append("(");
                selection.append(CommonDataKinds.StructuredName.DATA2);
                selection.append(" LIKE '");
                selection.append(a_FieldNameValue.Data3);
                selection.append("' AND ");
                selection.append(CommonDataKinds.StructuredName.DATA3);
                selection.append(" LIKE '");
                selection.append(a_FieldNameValue.Data2);
                selection.append("'))");
            }
        }
        // The selection has no mimetype filter, so any data row whose DATA2 or DATA3 text matches
        // counts. A non-null handle excludes its own raw contact.
        if (selection.length() > 0) {
            if (a_ContactHandle != null) {
                selection.append(" AND ");
                selection.append(Data.RAW_CONTACT_ID);
                selection.append(" <> ");
                selection.append(a_ContactHandle.RawContactId);
            }
            cur = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] { Data._ID }, selection
                    .toString(), null, null);
        }
        if (cur != null) {
            boolean result = false;
            // True as soon as one row exists.
            if (cur.moveToFirst()) {
                result = true;
            }
            cur.close();
            return result;
        }
        return false;
    }

	/**
	 * Capability flags: this implementation reads and writes structured names, structured
	 * addresses and several notes per contact.
	 */
	@Override
	public boolean supportStructuredName() {
		return true;
	}

	@Override
	public boolean supportStructuredPostal() {
		return true;
	}

	@Override
	public boolean supportMultiNotes() {
		return true;
	}

	/**
	 * Sorts by the primary display name using the device locale's collation.
	 */
	static final private String FILTER_AND_SORT_CLAUSE =
        Contacts.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC";

    /**
     * Starts an asynchronous contact list load on a lazily created ASyncQueryHandler, first
     * cancelling any query pending under the same token. A non-empty filter uses the contacts
     * filter URI with the text URI-encoded.
     */
    @Override
    public void startContactListQuery(int a_Token, Object a_Cookie, String a_Filter) {
        if (mNativeQueryHandler == null) {
            mNativeQueryHandler = new ASyncQueryHandler(mContext);
        } else {
            mNativeQueryHandler.cancelOperation(a_Token);
        }
        if ((a_Filter == null) || (a_Filter.length() == 0)) {
            mNativeQueryHandler.startQuery(a_Token, a_Cookie, Contacts.CONTENT_URI, CONTACTS_PROJECTION,
                    null, null, FILTER_AND_SORT_CLAUSE);
        } else {
            mNativeQueryHandler.startQuery(a_Token, a_Cookie, Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI,
                    Uri.encode(a_Filter)), CONTACTS_PROJECTION, null, null,
                    FILTER_AND_SORT_CLAUSE);
        }
    }

    /**
     * Builds a merged list from two queries. The first finds name rows whose family or given name
     * matches matchingCharacters letter by letter. The second finds phone rows that are either
     * primary phones of those contacts or numbers starting with matchingNumber.
     * mergeNameAndPhoneCursor combines them into the returned MatrixCursor, and both source
     * cursors are closed afterwards.
     */
    @Override
    public Cursor getFilteredContactList(ArrayList<char[]> matchingCharacters, char[] matchingNumber) {
        StringBuilder where = new StringBuilder("");
        // Name clauses are added only when characters are given. Otherwise the name query returns
        // every structured-name row.
        if ((matchingCharacters != null) && (matchingCharacters.size() > 0)) {
            where.append(" AND (");
            // Example: [[a, b], [c]] on data3 gives (LOWER(SUBSTR(data3,1,1)) IN ('a', 'b') AND
            // LOWER(SUBSTR(data3,2,1)) IN ('c')). The family and given clauses are OR'ed inside
            // one AND (...) group.
            createMatchNameWhereClause(where, matchingCharacters, CommonDataKinds.StructuredName.DATA3).append(" OR ");
            createMatchNameWhereClause(where, matchingCharacters, CommonDataKinds.StructuredName.DATA2).append(")");
        }

        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV", "ContactAccess20 - startFilteredContactListQuery, where = " + where.toString());
        }
        Cursor curName = mContext.getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data.CONTACT_ID, Data.DISPLAY_NAME, Data.STARRED, Data.PHOTO_ID }, Data.MIMETYPE + "=?"
                        + where.toString(), new String[] {
                    CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
                Data.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC");
        where.delete(0, where.length());

        // The contact ids found by the name query are listed inline, separated by commas; isLast
        // leaves out the comma after the final id.
        if (curName.getCount() > 0) {
            where.append(" AND (").append(Data.IS_PRIMARY).append("=1 AND ").append(Data.CONTACT_ID)
                    .append(" IN (");
            // The cursor is still before its first row here, so moveToNext visits every row.
            while (curName.moveToNext()) {
                where.append(curName.getLong(0));
                if (!curName.isLast()) {
                    where.append(",");
                }
            }
            where.append(")");
        }

        // Because AND binds tighter than OR, the result reads mimetype=? AND ((is_primary=1 AND
        // contact_id IN (...)) OR (number LIKE '...%')). Without name matches, only the number
        // clause follows AND. With neither, every phone row is returned.
        if ((matchingNumber != null) && (matchingNumber.length > 0)) {
            if (curName.getCount() > 0) {
                where.append(" OR (");
            } else {
                where.append(" AND (");
            }
            // number compared without spaces, dashes and dots
            where.append("REPLACE(REPLACE(REPLACE(").append(Phone.NUMBER).append(", ' ', ''), '-', ''), '.', '')")
                    .append(" LIKE '").append(String.valueOf(matchingNumber).replace("'", "''")).append("%')");
        }
        // Closes the ' AND (' opened before the id list.
        if (curName.getCount() > 0) {
            where.append(")");
        }

        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV", "ContactAccess20 - startFilteredContactListQuery, where = " + where.toString());
        }
        // Phones are ordered by display name, with the primary number first within a contact.
        Cursor curPhone = mContext.getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data.CONTACT_ID, Data.DISPLAY_NAME_PRIMARY, Data.STARRED, Phone.NUMBER, Phone.TYPE,
                        Phone.LABEL, Data._ID, Data.PHOTO_ID }, Data.MIMETYPE + "=?"
                        + where.toString(), new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
                Data.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC, " + CommonDataKinds.Phone.IS_PRIMARY + " DESC");

        MatrixCursor mx = mergeNameAndPhoneCursor(curName, curPhone);
        if (curName != null) {
            curName.close();
        }
        if (curPhone != null) {
            curPhone.close();
        }
        return mx;
    }

    /**
     * Appends a clause requiring character i+1 of contactField, lower-cased, to be one of the
     * characters in matchingCharacters[i], for every position. Returns sb so calls can be chained.
     */
    private StringBuilder createMatchNameWhereClause(StringBuilder sb, ArrayList<char[]> matchingCharacters, String contactField) {
        int nbCharToMatch = matchingCharacters.size();
        sb.append("(");
        // SUBSTR positions start at 1, hence i + 1.
        for (int i = 0; i < nbCharToMatch; i++) {
            sb.append("LOWER(SUBSTR(").append(contactField);
            sb.append(",").append(i + 1).append(",1)) IN (");
            char[] tab = matchingCharacters.get(i);
            for (int j = 0; j < tab.length; j++) {
                // A single quote character is doubled so it stays inside the SQL literal.
                sb.append("'").append(tab[j] == '\'' ? "''" : String.valueOf(tab[j])).append("'");
                if (j + 1 < tab.length) {
                    sb.append(", ");
                }
            }
            sb.append(")");
            if (i + 1 < nbCharToMatch) {
                sb.append(" AND ");
            }
        }
        sb.append(")");
        return sb;
    }

	/**
	 * Cancels only when a handler exists, that is after a list or group query has been started.
	 */
	@Override
	public void cancelOperation(int a_Token) {
		if (mNativeQueryHandler != null) {
			mNativeQueryHandler.cancelOperation(a_Token);
		}
	}

	/**
	 * Synchronous contact list query. Only selection code 3 adds a clause (starred > ?); other
	 * codes are ignored. a_SelectionArgs must supply one value per added placeholder. With no
	 * codes, an empty selection string is passed.
	 */
	@Override
	public Cursor queryContactList(int[] a_Selection, String[] a_SelectionArgs, String a_Filter) {
		String sortOrder = FILTER_AND_SORT_CLAUSE;
		StringBuilder selection = new StringBuilder();
		if (a_Selection != null) {
			for (int select : a_Selection) {
				switch (select) {
					case 3: // favorites
						if (selection.length() > 0) {
							selection.append(" AND ");
						}
						// The comparison value comes from a_SelectionArgs, for example "0" to keep
						// only starred contacts.
						selection.append(Contacts.STARRED).append(">?");
						if(AppConfig.DEBUG) Log.d("MOBILEBACKUP","ContactAccess20 - contactAccess20:" + selection.toString());
					break;
				}
			}
		}
		if ((a_Filter == null) || (a_Filter.length() == 0)) {
			return mContext.getContentResolver().query(Contacts.CONTENT_URI,
												CONTACTS_PROJECTION, selection.toString(),
												a_SelectionArgs, sortOrder);
		} else {
			return mContext.getContentResolver().query(Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(a_Filter)),
					CONTACTS_PROJECTION, selection.toString(), a_SelectionArgs, sortOrder);
		}
	}

	/**
	 * Returns the raw contact ids of the account, skipping rows flagged deleted. The selection
	 * comes from the account's getQuerySelection. Unlike the four-argument overload, an empty
	 * account is not rejected here.
	 */
	@Override
	public Cursor queryContactListByAccount(ContactAccount a_ContactAccount) {
		Cursor cursor = null;
		if ((a_ContactAccount == null)) {
			if(AppConfig.DEBUG) Log.d("MOBILEBACKUP","ContactAccess20 - queryContactListByAccount failed account null or empty");
			return cursor;
		}
		cursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
										new String[]{RawContacts._ID},
										a_ContactAccount.getQuerySelection().toString() + " AND " + RawContacts.DELETED + " <>1",
										null,
										null);
        return cursor;
	}

	@Override
	public Cursor queryContactList(String a_Filter, int a_SortOrder) {
		// -1 means no row limit.
		return queryContactList(a_Filter, a_SortOrder, -1);
	}

	@Override
	public Cursor queryContactList(String a_Filter, int a_SortOrder, int a_iLimit) {
		// Sort code 2 means provider order, 3 means ascending contact id, and anything else sorts
		// by display name. addLimit combines the order with the row limit.
		String sortOrder = null;
		switch (a_SortOrder) {
			case 2:
				sortOrder = null;
			break;
			case 3:
				sortOrder = Contacts._ID + " ASC";
			break;
			default:
				sortOrder = FILTER_AND_SORT_CLAUSE;
			break;
		}

		if ((a_Filter == null) || (a_Filter.length() == 0)) {
			return	mContext.getContentResolver().query(Contacts.CONTENT_URI,
												CONTACTS_PROJECTION, null,
												null, addLimit(sortOrder, a_iLimit));
		} else {
			return mContext.getContentResolver().query(Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(a_Filter)),
					CONTACTS_PROJECTION, null, null, addLimit(sortOrder, a_iLimit));
		}
	}

	@Override
	public Cursor queryContactList(int[] a_Selection, String[] a_SelectionArgs, int a_SortOrder) {
		return queryContactList(a_Selection, a_SelectionArgs, a_SortOrder, -1);
	}

	@Override
	public Cursor queryContactList(int[] a_Selection, String[] a_SelectionArgs, int a_SortOrder, int a_iLimit) {
		// Builds a selection from codes: 2 switches to the group URI of the My Contacts group, 3
		// adds starred > ?, 5 times contacted > ?, 6 _id > ?, 8 times contacted = ?. Any other
		// code returns null without querying. Placeholders are appended in array order, so
		// a_SelectionArgs must follow that order. Example: codes {3, 5} with args {"0", "2"} give
		// starred>? AND times_contacted>?.
		StringBuilder selection = new StringBuilder();
		String sortOrder = null;
		Uri contactsUri = Contacts.CONTENT_URI;

		for (int select : a_Selection) {
			switch (select) {
				case 2:
					// Switching to the group URI keeps the clauses of the other codes, which then
					// apply within that group.
					contactsUri = Uri.withAppendedPath(Contacts.CONTENT_GROUP_URI,"System Group: My Contacts");
				break;
				case 3: // favorites
					if (selection.length() > 0) {
						selection.append(" AND ");
					}
					selection.append(Contacts.STARRED).append(">?");
					if(AppConfig.DEBUG) Log.d("MOBILEBACKUP","ContactAccess20 - contactAccess20:" + selection.toString());
				break;
				case 5:
					if (selection.length() > 0) {
						selection.append(" AND ");
					}
					selection.append(Contacts.TIMES_CONTACTED).append(">?");
				break;
				case 6:
					if (selection.length() > 0) {
						selection.append(" AND ");
					}
					selection.append(Contacts._ID).append(">?");
				break;
				case 8:
					if (selection.length() > 0) {
						selection.append(" AND ");
					}
					selection.append(Contacts.TIMES_CONTACTED).append("=?");
				break;
				default:
					return null;
			}
	    }

		// Sort 0 puts the most contacted first, 1 adds the most recent contact time as a tiebreak,
		// 2 is provider order and 3 is ascending id. Other codes leave the order null.
		switch (a_SortOrder) {
			case 0:
				sortOrder = PhoneLookup.TIMES_CONTACTED + " DESC";
			break;
			case 1:
				sortOrder = PhoneLookup.TIMES_CONTACTED + " DESC, " + PhoneLookup.LAST_TIME_CONTACTED + " DESC";
			break;
			case 2:
				sortOrder = null;
			break;
			case 3:
				sortOrder = PhoneLookup._ID + " ASC";
			break;
		}
		return mContext.getContentResolver().query(contactsUri,
													new String[]{Contacts._ID},
													selection.toString(),
													a_SelectionArgs,
													addLimit(sortOrder, a_iLimit));
	}

	/**
	 * Returns raw contact ids for one account, using the same selection codes as queryContactList
	 * except 8. Code 2 keeps the RawContacts URI and unknown codes return null. A null or empty
	 * account returns null.
	 */
	@Override
	public Cursor queryContactListByAccount(ContactAccount a_ContactAccount, int[] a_Selection, String[] a_SelectionArgs, int a_SortOrder) {
		Cursor cursor = null;
		StringBuilder selection = new StringBuilder();
		String sortOrder = null;
		Uri contactsUri = RawContacts.CONTENT_URI;

		if ((a_ContactAccount == null) || (a_ContactAccount.isEmpty())) {
		    if(AppConfig.DEBUG) Log.d("MOBILEBACKUP","ContactAccess20 - queryContactListByAccount failed account null or empty");
		    return cursor;
		}
		// selection is still empty at this point, so the account clause always comes first.
		if (selection.length()>0) {
			selection.append(" AND ");
		}
	    selection.append(a_ContactAccount.getQuerySelection().toString());
		for (int select : a_Selection) {
			switch (select) {
				case 2:
					contactsUri = RawContacts.CONTENT_URI;
				break;
				case 3: // favorites
					if (selection.length() > 0) {
						selection.append(" AND ");
					}
					selection.append(Contacts.STARRED).append(">?");
					if(AppConfig.DEBUG) Log.d("MOBILEBACKUP","ContactAccess20 - contactAccess20:" + selection.toString());
				break;
				case 5:
					if (selection.length() > 0) {
						selection.append(" AND ");
					}
					selection.append(Contacts.TIMES_CONTACTED).append(">?");
				break;
				case 6:
					if (selection.length() > 0) {
						selection.append(" AND ");
					}
					selection.append(Contacts._ID).append(">?");
				break;
				default:
					return null;
			}
	    }
		switch (a_SortOrder) {
			case 0:
				sortOrder = PhoneLookup.TIMES_CONTACTED + " DESC";
			break;
			case 1:
				sortOrder = PhoneLookup.TIMES_CONTACTED + " DESC, " + PhoneLookup.LAST_TIME_CONTACTED + " DESC";
			break;
			case 2:
				sortOrder = null;
			break;
			case 3:
				sortOrder = PhoneLookup._ID + " ASC";
			break;
		}
        // Unlike queryContactList, no row limit is applied.
        cursor = mContext.getContentResolver().query(contactsUri,
										new String[]{RawContacts._ID},
										selection.toString(),
										a_SelectionArgs,
										sortOrder);
        return cursor;
	}

	/**
	 * Deletes one data row through its URI in a batch of one. Returns true when the batch returns,
	 * whatever number of rows was deleted, and false when it throws.
	 */
	@Override
    public boolean deleteField(int a_Kind, Uri a_FieldUri) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        operationList.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(a_FieldUri)).build());
        try {
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
            return true;
        } catch (Exception e) {
            Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", e);
            return false;
        }
    }


    /**
     * Get a ContentProviderOperation from given a_ContactHandle and a_FieldValues.
     *
     * @param a_ContactHandle contact to insert the data for, or null to refer to the first operation of the batch
     * @param a_FieldValues field values to insert
     * @return a new ContentProviderOperation, or null for an unsupported kind
     * @throws IllegalArgumentException if a_FieldValues is null
     */
    private ContentProviderOperation getContentProviderOperation(ContactHandle a_ContactHandle,
        ContactField a_FieldValues) {

        // Slot usage per kind mirrors ContactField20, so a field read there can be written back
        // here unchanged.
        ContentProviderOperation.Builder oBuilder;

        // Parameter control
        if (a_FieldValues == null) {
            throw new IllegalArgumentException("a_FieldValues == null");
        }

        // Each field kind is inserted as a row of the data table
        switch (a_FieldValues.Kind) {
            // Postal slots: Data2 street, Data3 PO box, Data5 city, Data6 region, Data7 postcode,
            // Data8 country, the slots ContactField20 fills from DATA4 to DATA10. Data1 (formatted
            // address) and Data4 (neighborhood) are not written.
            case 2:
                oBuilder = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                    // Set the type of address
                    .withValue(StructuredPostal.TYPE,
                        ContactAccess20.toNativeType(a_FieldValues.Kind, a_FieldValues.Type))
                    // The name of the address
                    .withValue(StructuredPostal.LABEL, a_FieldValues.Label)
                    .withValue(StructuredPostal.POBOX, a_FieldValues.Data3)
                    .withValue(StructuredPostal.STREET, a_FieldValues.Data2)
                    .withValue(StructuredPostal.CITY, a_FieldValues.Data5)
                    .withValue(StructuredPostal.REGION, a_FieldValues.Data6)
                    .withValue(StructuredPostal.POSTCODE, a_FieldValues.Data7)
                    .withValue(StructuredPostal.COUNTRY, a_FieldValues.Data8)
                    .withValue(Data.IS_PRIMARY,
                        a_FieldValues.IsPrimary ? 1 : 0);
                break;

            // IM uses Data1 for the handle and Data3 for the custom protocol name. The protocol
            // code is converted to its native value.
            case 4:
                oBuilder = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                    .withValue(Im.DATA, a_FieldValues.Data1)
                    .withValue(Im.TYPE,
                        ContactAccess20.toNativeType(a_FieldValues.Kind, a_FieldValues.Type))
                    .withValue(Im.LABEL, a_FieldValues.Label)
                    .withValue(Im.PROTOCOL, toNativeProtocol(a_FieldValues.Protocol))
                    .withValue(Im.CUSTOM_PROTOCOL, a_FieldValues.Data3)
                    .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                break;

            // Only type 0 writes the label. For other organization types the TYPE column is not
            // written at all, whereas phone and email write the type in both branches.
            case 8:
                // A type of 0 also carries a custom label
                if (a_FieldValues.Type == 0) {
                    oBuilder = ContentProviderOperation
                        .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.COMPANY, a_FieldValues.Data1)
                        .withValue(Organization.TITLE, a_FieldValues.Data2)
                        .withValue(Organization.DEPARTMENT, a_FieldValues.Data3)
                        .withValue(Organization.JOB_DESCRIPTION, a_FieldValues.Data4)
                        .withValue(Organization.SYMBOL, a_FieldValues.Data5)
                        .withValue(Organization.PHONETIC_NAME, a_FieldValues.Data6)
                        .withValue(Organization.OFFICE_LOCATION, a_FieldValues.Data7)
                        .withValue(Organization.TYPE,
                            ContactAccess20.toNativeType(a_FieldValues.Kind, a_FieldValues.Type))
                        .withValue(Organization.LABEL, a_FieldValues.Label)
                        .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                } else {
                    oBuilder = ContentProviderOperation
                        .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.COMPANY, a_FieldValues.Data1)
                        .withValue(Organization.TITLE, a_FieldValues.Data2)
                        .withValue(Organization.DEPARTMENT, a_FieldValues.Data3)
                        .withValue(Organization.JOB_DESCRIPTION, a_FieldValues.Data4)
                        .withValue(Organization.SYMBOL, a_FieldValues.Data5)
                        .withValue(Organization.PHONETIC_NAME, a_FieldValues.Data6)
                        .withValue(Organization.OFFICE_LOCATION, a_FieldValues.Data7)
                        .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                }
                break;

            // Name slots: Data1 display, Data2 given, Data3 family, Data4 prefix, Data5 middle,
            // Data6 suffix and Data7 to Data9 the phonetic names, the order of DATA1 to DATA9.
            case 128:
                oBuilder = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, a_FieldValues.Data1)
                    .withValue(StructuredName.FAMILY_NAME, a_FieldValues.Data3)
                    .withValue(StructuredName.GIVEN_NAME, a_FieldValues.Data2)
                    .withValue(StructuredName.MIDDLE_NAME, a_FieldValues.Data5)
                    .withValue(StructuredName.PREFIX, a_FieldValues.Data4)
                    .withValue(StructuredName.SUFFIX, a_FieldValues.Data6)
                    .withValue(StructuredName.PHONETIC_GIVEN_NAME, a_FieldValues.Data7)
                    .withValue(StructuredName.PHONETIC_MIDDLE_NAME, a_FieldValues.Data8)
                    .withValue(StructuredName.PHONETIC_FAMILY_NAME, a_FieldValues.Data9)
                    .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                break;

            case 64:
                oBuilder = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                    .withValue(Nickname.NAME, a_FieldValues.Data1)
                    .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                break;

            case 32:
                oBuilder = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                    .withValue(Note.NOTE, a_FieldValues.Data1)
                    .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                break;

            case 16:
                // A type of 0 also carries a custom label
                if (a_FieldValues.Type == 0) {
                    oBuilder = ContentProviderOperation
                        .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, a_FieldValues.Data1)
                        .withValue(Phone.TYPE,
                            ContactAccess20.toNativeType(a_FieldValues.Kind, a_FieldValues.Type))
                        .withValue(Phone.LABEL, a_FieldValues.Label)
                        .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                } else {
                    oBuilder = ContentProviderOperation
                        .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, a_FieldValues.Data1)
                        .withValue(Phone.TYPE,
                            ContactAccess20.toNativeType(a_FieldValues.Kind, a_FieldValues.Type))
                        .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                }
                break;
            case 1:
                // A type of 0 also carries a custom label
                if (a_FieldValues.Type == 0) {
                    oBuilder = ContentProviderOperation
                        .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.ADDRESS, a_FieldValues.Data1)
                        .withValue(Email.TYPE,
                            ContactAccess20.toNativeType(a_FieldValues.Kind, a_FieldValues.Type))
                        .withValue(Email.LABEL, a_FieldValues.Label)
                        .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                } else {
                    oBuilder = ContentProviderOperation
                        .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.ADDRESS, a_FieldValues.Data1)
                        .withValue(Email.TYPE,
                            ContactAccess20.toNativeType(a_FieldValues.Kind, a_FieldValues.Type))
                        .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                }
                break;

            // The photo bytes come from Blob.
            case 256:
                oBuilder = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                    .withValue(Photo.PHOTO, a_FieldValues.Blob)
                    .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                break;

            // The website type is written unconverted, and the label comes from Data2.
            case 512:
                oBuilder = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                    .withValue(Website.URL, a_FieldValues.Data1)
                    .withValue(Website.LABEL, a_FieldValues.Data2)
                    .withValue(Website.TYPE, a_FieldValues.Type)
                    .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                break;

            // Kind 4096 has no data row to insert; null tells callers the field was skipped.
            case 4096:
                return null;

            // Both event kinds insert an Event row with the field's Type unconverted, so a
            // birthday field must already hold the native birthday type.
            case 1024:
            case 2048:
                oBuilder = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                    .withValue(Event.START_DATE, a_FieldValues.Data1)
                    .withValue(Event.LABEL, a_FieldValues.Label)
                    .withValue(Event.TYPE, a_FieldValues.Type);
                break;

            default:
                return null;
        }

        if (a_ContactHandle == null) {
            // Refer to the raw contact inserted by the first operation of the batch
            oBuilder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        } else {

            // An existing raw contact gets its id written directly instead of a back reference.
            oBuilder.withValue(ContactsContract.Data.RAW_CONTACT_ID, a_ContactHandle.RawContactId);
        }

        return oBuilder.build();
    }

    ////////////////
    // Inherited
    ////////////////

    @Override
    public boolean addField(ContactHandle a_ContactHandle, ContactField[] a_FieldValues) {
        // Builds one insert per non-null field for the given raw contact and applies them all in a
        // single batch. Returns false when no operation could be built, when the batch throws, or
        // when any result has no URI.
        boolean bReturn = true;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for (int i = 0; i < a_FieldValues.length; i++) {
            if (a_FieldValues[i] != null) {
                ContentProviderOperation oContentProviderOperation = getContentProviderOperation(
                    a_ContactHandle, a_FieldValues[i]);
                if (oContentProviderOperation != null) {
                    if (!ops.add(oContentProviderOperation)) {
                    	if (AppConfig.DEBUG) {
                            Log.e("MOBILEBACKUP_SRV",
                                "ContactAccess20 - addField a_ContactHandle add operation FAILED");
                        }
                    }
                } else {
                	if (AppConfig.DEBUG) {
                        Log.e("MOBILEBACKUP_SRV",
                            "ContactAccess20 - addField a_ContactHandle getContentProviderOperation FAILED");
                    }
                }
            }
        }

        // An empty list means every field was null or of a kind with no insert.
        if (!ops.isEmpty()) {
            try {
                ContentProviderResult[] oContentProviderResult = mContext.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, ops);
                for (int u = 0; u < oContentProviderResult.length; u++) {
                    if (oContentProviderResult[u].uri == null) {
                    	if (AppConfig.DEBUG) {
                            Log.e("MOBILEBACKUP_SRV",
                                "ContactAccess20 - addField some oContentProviderResult is null");
                        }
                        bReturn = false;
                        break;

                    }
                }
            } catch (Exception e) {
                Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", e);
                bReturn = false;
            }
        } else {
        	if (AppConfig.DEBUG) {
                Log.w("MOBILEBACKUP_SRV",
                    "ContactAccess20 - addField a_ContactHandle ops.isEmpty FAILED");
            }
            bReturn = false;
        }

        return bReturn;
    }

    /**
     * Creates a raw contact in contactAccount together with its fields in one batch. Operation 0
     * inserts the raw contact, and getContentProviderOperation is called with a null handle so
     * each field references operation 0. Returns a handle for the new raw contact URI, or null
     * when the batch fails.
     */
    public ContactHandle createRawContact(ContactAccount contactAccount, ContactField[] a_FieldValues) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentResolver resolver = mContext.getContentResolver();

        // Add an insert operation to the operations list. Insert first raw contact
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
            .withValue(RawContacts.ACCOUNT_TYPE, contactAccount.type)
            .withValue(RawContacts.ACCOUNT_NAME, contactAccount.name)
            .build());

        // Field order in the batch follows a_FieldValues.
        for (int i = 0; i < a_FieldValues.length; i++) {
        	// Add the field to the raw contact inserted by the 0th operation
            ContentProviderOperation oOperation = getContentProviderOperation(null, a_FieldValues[i]);
            // Add the operation to the list of operations.
            ops.add(oOperation);
        }

        try {
            final ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            final Uri rawContactUri = results[0].uri;
            return ContactAccessFactory.create(mContext, rawContactUri);
        } catch (RemoteException e) {
            Log.e("MOBILEBACKUP", "ContactAccess20 - createRawContact", e);
            return null;
        } catch (OperationApplicationException e) {
            Log.e("MOBILEBACKUP", "ContactAccess20 - createRawContact", e);
            return null;
        }
    }

    /**
     * Inserts one field for an existing raw contact and returns the new data row URI. Returns null
     * when the handle is null, the kind is unsupported or the batch throws.
     */
    @Override
    public Uri addField(final ContactHandle a_ContactHandle, final ContactField a_FieldValues) {
        boolean bReturn;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Uri oUriReturn = null;

        if (a_ContactHandle == null) {
        	if (AppConfig.DEBUG) {
                Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - manageField a_ContactHandle null");
            }
        } else {
            ContentProviderOperation oContentProviderOperation = getContentProviderOperation(
                a_ContactHandle, a_FieldValues);
            if (oContentProviderOperation != null) {
                bReturn = ops.add(oContentProviderOperation);

                if (bReturn) {
                    try {
                        ContentProviderResult[] oContentProviderResult = mContext.getContentResolver()
                            .applyBatch(ContactsContract.AUTHORITY, ops);

                        Uri oUri = oContentProviderResult[0].uri;
                        oUriReturn = oUri;
                    } catch (Exception e) {
                        Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", e);
                    }
                } else {
                	if (AppConfig.DEBUG) {
                        Log.e("MOBILEBACKUP_SRV",
                            "ContactAccess20 - manageField a_ContactHandle add operation FAILED");
                    }
                }
            } else {
            	if (AppConfig.DEBUG) {
                    Log.e("MOBILEBACKUP_SRV",
                        "ContactAccess20 - manageField a_ContactHandle getContentProviderOperation FAILED");
                }
            }
        }

        return oUriReturn;
    }

            /**
             * Updates the row at a_FieldValues.FieldUri in place with the values for its kind.
             * Kinds without a case return false without touching the provider. Name, nickname,
             * note, photo and website update only their value columns; the other kinds also write
             * type, label and primary flag.
             */
            @Override
            public boolean updateField( final ContactField a_FieldValues)      {

            	boolean bReturn = true;
        		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        		switch (a_FieldValues.Kind) {
        			case 2:
        				// Postal updates use the same slot layout as the insert: Data2 street,
        				// Data3 PO box, Data5 to Data8 city to country.
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        	    			.withValue( StructuredPostal.POBOX, a_FieldValues.Data3 )
        	    			.withValue( StructuredPostal.STREET, a_FieldValues.Data2 )
        	    			.withValue( StructuredPostal.CITY, a_FieldValues.Data5 )
        	    			.withValue( StructuredPostal.REGION, a_FieldValues.Data6 )
        	    			.withValue( StructuredPostal.POSTCODE, a_FieldValues.Data7 )
        	    			.withValue( StructuredPostal.COUNTRY, a_FieldValues.Data8 )
        	    			.withValue( StructuredPostal.TYPE, toNativeType( 2, a_FieldValues.Type) )
        	    			.withValue( StructuredPostal.LABEL, a_FieldValues.Label )
        	    			.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        	    			.build());

        				break;
        			case 1:
        				// A type of 0 also carries a custom label
        				if ( a_FieldValues.Type == 0 ) {
                			ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        						.withValue( Email.ADDRESS , a_FieldValues.Data1 )
        						.withValue( Email.TYPE, toNativeType( 1, a_FieldValues.Type) )
        						.withValue( Email.LABEL, a_FieldValues.Label )
        						.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        						.build());

        				} else {
                			ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        						.withValue( Email.ADDRESS , a_FieldValues.Data1 )
        						.withValue( Email.TYPE, toNativeType( 1, a_FieldValues.Type) )
        						.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        						.build());

        				}
        				break;
        			case 4:
                		ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        					.withValue( Im.DATA , a_FieldValues.Data1 )
        					.withValue( Im.TYPE, toNativeType( 4, a_FieldValues.Type) )
        					.withValue( Im.LABEL, a_FieldValues.Label )
        					.withValue( Im.PROTOCOL, toNativeProtocol( a_FieldValues.Protocol) )
        					.withValue( Im.CUSTOM_PROTOCOL, a_FieldValues.Data3 )
        					.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        					.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        					.build());

        				break;
        			case 128:
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        	    			.withValue( StructuredName.FAMILY_NAME, a_FieldValues.Data3 )
        	    			.withValue( StructuredName.GIVEN_NAME, a_FieldValues.Data2 )
        	    			.withValue( StructuredName.MIDDLE_NAME, a_FieldValues.Data5 )
        	    			.withValue( StructuredName.PREFIX, a_FieldValues.Data4 )
        	    			.withValue( StructuredName.SUFFIX, a_FieldValues.Data6 )
        	    			.build());

        					break;
        			case 64:
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        	  				.withValue( Nickname.NAME, a_FieldValues.Data1 )
        	  				.build());

        				break;
        			case 32:
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        	  				.withValue( Note.NOTE, a_FieldValues.Data1 )
        	  				.build());

        				break;
        			case 8:
        				// A type of 0 also carries a custom label
        				if ( a_FieldValues.Type == 0 ) {
                			ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        						.withValue( Organization.COMPANY, a_FieldValues.Data1 )
        						.withValue( Organization.TITLE, a_FieldValues.Data2 )
        						.withValue( Organization.LABEL, a_FieldValues.Label )
        						.withValue( Organization.TYPE, toNativeType( 8, a_FieldValues.Type) )
        						.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        						.build());

        				} else {
                			ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        						.withValue( Organization.COMPANY, a_FieldValues.Data1 )
        						.withValue( Organization.TITLE, a_FieldValues.Data2 )
        						.withValue( Organization.TYPE, toNativeType( 8, a_FieldValues.Type) )
        						.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        						.build());
        				}

        				break;
        			case 256:
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
    						.withValue( Photo.PHOTO , a_FieldValues.Blob )
    						.build());

        				break;
        			case 16:
        				// A type of 0 also carries a custom label
        				if ( a_FieldValues.Type == 0 ) {
                			ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        						.withValue( Phone.NUMBER, a_FieldValues.Data1 )
        						.withValue( Phone.TYPE, toNativeType( 16, a_FieldValues.Type) )
        						.withValue( Phone.LABEL, a_FieldValues.Label )
        						.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        						.build());

        				} else {

                			ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        						.withValue( Phone.NUMBER, a_FieldValues.Data1 )
        						.withValue( Phone.TYPE, toNativeType( 16, a_FieldValues.Type) )
        						.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        						.build());

        				}
        				break;
        			case 512:
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
            	  				.withValue( Website.URL, a_FieldValues.Data1 )
            	  				.build());

        				break;
        			// Kind 1024 forces the event type to birthday.
        			case 1024:
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
            	  				.withValue( Event.START_DATE, a_FieldValues.Data1 )
            	  				.withValue( Event.TYPE, Event.TYPE_BIRTHDAY )
            	  				.build());

        				break;
        			// Kinds 4096 and 8192 write Contacts columns (custom ringtone,
        			// send-to-voicemail) to FieldUri as given. Kind 4096 also resets
        			// send-to-voicemail to 0.
        			case 4096:
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
            	  				.withValue( Contacts.CUSTOM_RINGTONE, a_FieldValues.Data1 )
            	  				.withValue( Contacts.SEND_TO_VOICEMAIL, 0 )
            	  				.build());

        				break;
        			case 8192:
        				// Data1 must be an integer string. Integer.valueOf throws
        				// NumberFormatException otherwise, outside the try below and before any
        				// batch is applied.
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
            	  				.withValue( Contacts.SEND_TO_VOICEMAIL, Integer.valueOf(a_FieldValues.Data1) )
            	  				.build());
        				break;
        			default:
        				bReturn = false;
        				break;
        		}

        		if ( bReturn )
        		{
        			try
        			{
        				mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        			}catch( Exception e )
        			{
        				Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", e);
        				bReturn = false;
        			}
        		}

        		return bReturn;
            }

	
	//-------------------------------------------
	// ACCESS METHODS
	//-------------------------------------------
	
	/**
	 * @see ContactAccess#updateFirstField(ContactAccess.ContactField)
	 */
	@Override
	public boolean updateFirstField(ContactField a_FieldValues) {
		// Writes one value to every row of the given kind for a_FieldValues.RawContactId, then
		// broadcasts an update for its contact. Nickname and photo insert a row when none exists;
		// the name branch only updates given and family names and never inserts. Other kinds
		// return false.
		boolean ret = false;
		
		switch (a_FieldValues.Kind) {
		case 64: // nickname
			ContentValues values = new ContentValues(1);
			values.put(Nickname.NAME, a_FieldValues.Data1);
			int count = mContext.getContentResolver()
					.update(
							Data.CONTENT_URI, 
							values,
							Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
							new String[] {String.valueOf(a_FieldValues.RawContactId), Nickname.CONTENT_ITEM_TYPE});
			// count is the number of nickname rows updated. Zero means the raw contact had none,
			// so the same values plus mimetype and raw contact id become an insert.
			if (count == 0) { //no existing nickname
				values.put(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.Data.RAW_CONTACT_ID, a_FieldValues.RawContactId);
				mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			}
			// The handle is rebuilt from the raw id with ContactId -1 so its contact-based URI can
			// address the broadcast.
			ContactHandle contactHandle = ContactAccessFactory.create(mContext, -1L, a_FieldValues.RawContactId);
			sendBroadcast(new Intent(ContactAccess.ACTION_UPDATE_CONTACT).setData(contactHandle.getContactBasedUri()));
			ret = true;
			break;
		case 128: // structured name
			ContentValues nameValues = new ContentValues(2);
			// Only given and family names are written; the other name parts and the display name
			// column keep their stored values.
			nameValues.put(StructuredName.GIVEN_NAME, a_FieldValues.Data2);
			nameValues.put(StructuredName.FAMILY_NAME, a_FieldValues.Data3);
			mContext.getContentResolver()
					.update(
							Data.CONTENT_URI,
							nameValues,
							Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
							new String[] {String.valueOf(a_FieldValues.RawContactId), StructuredName.CONTENT_ITEM_TYPE});
			contactHandle = ContactAccessFactory.create(mContext, -1L, a_FieldValues.RawContactId);
			sendBroadcast(new Intent(ContactAccess.ACTION_UPDATE_CONTACT).setData(contactHandle.getContactBasedUri()));
			ret = true;
			break;
		case 256: // photo
			ContentValues photoValues = new ContentValues(1);
			photoValues.put(Photo.PHOTO, a_FieldValues.Blob);
			count = mContext.getContentResolver()
					.update(
							Data.CONTENT_URI,
							photoValues,
							Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",							
							new String[] {String.valueOf(a_FieldValues.RawContactId), Photo.CONTENT_ITEM_TYPE});
			// Same upsert as nickname: a photo is inserted when no photo row was updated.
			if (count == 0) { //no existing photo
				photoValues.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
				photoValues.put(ContactsContract.Data.RAW_CONTACT_ID, a_FieldValues.RawContactId);
				mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photoValues);
			}
			contactHandle = ContactAccessFactory.create(mContext, -1L, a_FieldValues.RawContactId);
			sendBroadcast(new Intent(ContactAccess.ACTION_UPDATE_CONTACT).setData(contactHandle.getContactBasedUri()));
			ret = true;
			break;
		default:
			if (AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - updateFirstField FIELD NOT MANAGED");
			break;
		}
		
		return ret;
	}

	/**
	 * @see ContactAccess#getContactsOfGroup(int,Object,int,String,String)
	 */
	@Override
	public void getContactsOfGroup(int a_Token, Object a_Cookie, int filter,
									String groupName, String sortOrderOption) {
		// Starts an asynchronous query for one contact filter, cancelling any query pending under
		// the same token. sortOrderOption is appended to the ORDER BY text with no separator, so
		// it must start with its own comma or space. Every startQuery here passes null as the
		// cookie.
		if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "ContactAccess20 - getContactOfGroup, filter="+filter+", gp name="+groupName);
		String sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		if (sortOrderOption != null) {
			sortOrder += sortOrderOption;
		}
		
		// The handler is created once and reused by the list and group queries of this instance.
		if(mNativeQueryHandler==null)
		{
			mNativeQueryHandler = new ASyncQueryHandler(mContext);
		} else {
			mNativeQueryHandler.cancelOperation(a_Token);
		}
		
		Uri groupUri;
		switch (filter) {
		case 3: // starred contacts
            String starredClause = Contacts.STARRED + "=1";
			mNativeQueryHandler.startQuery(a_Token, null, Contacts.CONTENT_URI, CONTACTS_PROJECTION, starredClause, null, sortOrder);
			break;
		case 4: // contacts of the named group
			groupUri = Uri.withAppendedPath(Contacts.CONTENT_GROUP_URI, groupName);
			mNativeQueryHandler.startQuery(a_Token, null, groupUri, CONTACTS_PROJECTION, null, null, sortOrder);
			break;
		case 2: // "My Contacts" system group
			groupUri = Uri.withAppendedPath(Contacts.CONTENT_GROUP_URI, "System Group: My Contacts");
			mNativeQueryHandler.startQuery(a_Token, null, groupUri, CONTACTS_PROJECTION, null, null, sortOrder);
			break;
		case 1: // contacts having a phone number
			String hasPhoneClause = Contacts.HAS_PHONE_NUMBER + "=1";
			mNativeQueryHandler.startQuery(a_Token, null, Contacts.CONTENT_URI, CONTACTS_PROJECTION, hasPhoneClause, null, sortOrder);
			break;
		case 5: // most frequently contacted
			// This filter replaces the name sort with most-contacted first and uses the wider
			// PROJECTION_GROUP_MOST_FREQUENTLY_USED, whose TIMES_CONTACTED sits at index 8.
			sortOrder = Contacts.TIMES_CONTACTED + " DESC";
			if (sortOrderOption != null) {
				sortOrder += sortOrderOption;
			}
		    String timesContactedClause = Contacts.TIMES_CONTACTED + ">0";
		    mNativeQueryHandler.startQuery(a_Token, null, Contacts.CONTENT_URI, 
					PROJECTION_GROUP_MOST_FREQUENTLY_USED, timesContactedClause, null, sortOrder);
		    break;
        // Only 10-character start dates pass, since the sort reads month and day as characters 6
        // to 10. The sort is the BIRTHDAY_ORDER_BY expression, ascending. It builds this year's
        // date with the birthday's month-day and takes the day difference from today; a negative
        // difference is replaced by the distance to next year's date. Example: a birthday 10 days
        // ago gives -10, so next year's occurrence, about 355 days away, is used and it sorts
        // late.
        case 7: // birthdays, sorted by the next upcoming date
            mNativeQueryHandler.startQuery(a_Token, null, Data.CONTENT_URI, 
            							   BIRTHDAY_PROJECTION,
                                           Data.MIMETYPE + " = ? and " +
                                           Event.TYPE + " = ? and " +
                                           "length(" + Event.START_DATE + ") = 10 ", 
                                           new String[]{Event.CONTENT_ITEM_TYPE,
                                        		        String.valueOf(Event.TYPE_BIRTHDAY)
                                                       }, 
                                       		"case when (julianday(substr(date('now', 'start of day'), 1, 4) || '-' || substr(" + 
                                                    Event.START_DATE + ", 6, 5)) - julianday('now', 'start of day') < 0) " +
                                                " then (julianday(substr(date('now', 'start of day', '+1 year'), 1, 4) || '-' || substr(" + 
                                                    Event.START_DATE + ", 6, 5)) - julianday('now', 'start of day') )" +
                                                " else (julianday(substr(date('now', 'start of day'), 1, 4) || '-' || substr(" + 
                                                    Event.START_DATE + ", 6, 5)) - julianday('now', 'start of day')) end ASC");
            break;
		default:
			// Any other filter lists all contacts sorted by name.
			mNativeQueryHandler.startQuery(a_Token, null, Contacts.CONTENT_URI, CONTACTS_PROJECTION, null, null, sortOrder);
			break;
		}
	}
	
	
	
		@Override
		public void getContactsOfGroupByAccount(ContactAccount a_ContactAccount,
				int a_Token, Object a_Cookie, int filter, String groupName,
				String sortOrderOption) {
			// Account-scoped variant on RawContacts, with the sort defaulting to ascending id. A
			// null or empty account returns before anything else. Only filters 3 (starred) and 5
			// (most contacted) start a query; for other filters, the query pending under a_Token
			// has still been cancelled.
			if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "ContactAccess20 - getContactOfGroup, filter="+filter+", gp name="+groupName);
			String sortOrder = "_id ASC ";
			if(a_ContactAccount ==null || a_ContactAccount.isEmpty())
			{
				if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "ContactAccess20 - getContactsOfGroupByAccount failed account null or empty");
				return;
			}
			// A null account clause starts from an empty builder, so the filter clause then stands
			// alone.
			StringBuilder oContactAccountWhereClause = a_ContactAccount.getQuerySelection();
			if(oContactAccountWhereClause == null)
				oContactAccountWhereClause = new StringBuilder();
			if(sortOrderOption != null)
			{
				sortOrder += sortOrderOption;
			}
			
			if(mNativeQueryHandler==null)
			{
				mNativeQueryHandler = new ASyncQueryHandler(mContext);
			} else {
				mNativeQueryHandler.cancelOperation(a_Token);
			}
			
			switch (filter) {
			case 3: // starred contacts
				// ' AND ' is added only when the account clause is non-empty.
				if((oContactAccountWhereClause != null) && (oContactAccountWhereClause.length()>0) )
				 {
					 oContactAccountWhereClause.append(" AND " );
				 }
				 oContactAccountWhereClause.append(Contacts.STARRED + "=1");
				mNativeQueryHandler.startQuery(a_Token, null, RawContacts.CONTENT_URI, PROJECTION_GROUP_BY_ACCOUNTD, oContactAccountWhereClause.toString(), null, sortOrder);
				break;
			case 5: // most frequently contacted
				// Most contacted replaces the id order, and sortOrderOption is appended again to
				// the new text.
				sortOrder = Contacts.TIMES_CONTACTED + " DESC";
				if (sortOrderOption != null) {
					sortOrder += sortOrderOption;
				}
				if((oContactAccountWhereClause != null) && (oContactAccountWhereClause.length()>0) )
				 {
					 oContactAccountWhereClause.append(" AND " );
				 }
				 oContactAccountWhereClause.append(Contacts.TIMES_CONTACTED + ">0");
				 
			    mNativeQueryHandler.startQuery(a_Token, null, RawContacts.CONTENT_URI, 
						PROJECTION_GROUP_BY_ACCOUNTD, oContactAccountWhereClause.toString(), null, sortOrder);
			    break;
			default:
				break;
			}
		}
	
	/**
	 * Returns group titles, optionally without the two system groups, which are matched by title
	 * text. With both flags false the selection is the empty string and all groups are returned.
	 */
	@Override
	public Cursor getGroups(boolean excludeMyContacts, boolean excludeStarred) {
	    StringBuilder where = new StringBuilder();
	    ArrayList<String> params = new ArrayList<String>(2);

	    if (excludeMyContacts) {
	    	where.append(Groups.TITLE + " != ?");
	    	params.add("System Group: My Contacts");
	    }
	    if (excludeStarred) {
	        // The joining ' and ' is needed only when the first condition was written.
	        if(excludeMyContacts){
				where.append(" and ");
			}
	        where.append(Groups.TITLE + " != ?");
	        params.add("Starred in Android");
	    }

	    return mContext.getContentResolver().query(Groups.CONTENT_URI,
	            GROUPS_PROJECTION,
	            where.toString(), 
	            params.toArray(new String[params.size()]), null);
	}

	
	/**
	 * @see ContactAccess#isStarred(ContactHandle)
	 */
	@Override
	public boolean isStarred(ContactHandle a_ContactHandle) {
		// Reads STARRED from the handle's raw-contact URI; returns false when the row is missing.
		Assert.assertNotNull(a_ContactHandle);
		
		Cursor cursor = mContext.getContentResolver()
			.query(a_ContactHandle.getRawContactBasedUri(), 
					new String[] {Contacts.STARRED}, 
					null, null, null);
		int starred = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				starred = cursor.getInt(0);
			}
		    cursor.close();
		}
		return starred>0;
	}
	
	/**
	 * @see ContactAccess#setStarred(ContactHandle,boolean)
	 */
	@Override
	public boolean setStarred(ContactHandle a_ContactHandle, boolean a_Favorite) {
		boolean ret = false;
		
		// Sets the star on one raw contact and returns true only when exactly one row changed. A
		// handle without a positive raw id returns false.
		if (a_ContactHandle != null && a_ContactHandle.RawContactId > 0 ) {
			ContentValues values = new ContentValues(1);
			values.put(RawContacts.STARRED, a_Favorite?1L:0L);
			
			int count = mContext.getContentResolver().update(
					a_ContactHandle.getRawContactBasedUri(), 
					values, 
					null, null);
			ret = (count == 1);
		}
		
		return ret;
	}
	
	
	@Override
	public boolean setContactStarred(ContactHandle a_ContactHandle, boolean a_Favorite) {
		boolean ret = false;
		
		// Stars or unstars every raw contact of the aggregate, since the selection is by
		// CONTACT_ID; returns true when at least one row changed.
		if (a_ContactHandle != null && a_ContactHandle.ContactId > 0 ) {
			ContentValues values = new ContentValues(1);
			values.put(RawContacts.STARRED, a_Favorite?1L:0L);
			
			int count = mContext.getContentResolver().update(
					RawContacts.CONTENT_URI, 
					values, 
					RawContacts.CONTACT_ID + "=" + a_ContactHandle.ContactId, 
					null);
			ret = (count > 0);
		}
		
		return ret;
	}
	
	
	@Override
	public ContactHandle getContactHandleWithPhoneNumber(String a_Number) {
		if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "ContactAccess20 - getContactHandleWithPhoneNumber a_Number "+a_Number);
		// Looks the number up through PhoneLookup. An empty number or "-1" returns a fresh empty
		// handle.
		ContactHandle oContactIds = ContactAccessFactory.createEmpty();
		if (TextUtils.isEmpty(a_Number) || a_Number.equals("-1"))
		{
			return oContactIds;
		}
		 Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(a_Number));
		 Cursor oCursor = mContext.getContentResolver().query(uri,
		            new String[] { Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME },
		            null, null, null);		
		if (oCursor != null)
		{
			if (oCursor.moveToFirst()) {
				// The same handle object is refilled for each matching contact until isEmpty()
				// reports false or the rows run out, so the result can still be empty after
				// several rows.
				do {
					oContactIds.ContactId = oCursor.getLong(0);
					oContactIds.LookupKey = oCursor.getString(1);
					oContactIds.setContext(mContext, false);
					oContactIds.setRawContactId();
				} while (oCursor.moveToNext() && oContactIds.isEmpty());				
				oCursor.close();
			} else {
				oCursor.close();
			}
		}
		
		return oContactIds;
	}

	
	@Override
	public ContactHandle getContactHandleWithPhoneNoPrefix(String a_Number) {
		// Unlike the PhoneLookup variant, a miss returns the shared mEmptyContactHandle and a
		// match returns a new handle.
		ContactHandle oContactIds = mEmptyContactHandle;
		if (TextUtils.isEmpty(a_Number) || a_Number.equals("-1"))
		{
			return oContactIds;
		}
		
		// Matches numbers ending with a_Number, ignoring spaces and dashes
		Cursor phonesCursor = mContext.getContentResolver().query(
			ContactsContract.Data.CONTENT_URI,
	       	PROJECTION_ID,
	       	" replace(replace(" + ContactsContract.Data.DATA1 + ", ' ', ''), '-', '') LIKE ?",
	       	new String[] {"%" + a_Number},
	       	null
		);
		
		// Only the first matching row is used. The selection has no mimetype filter, so DATA1 of
		// any data kind is compared. Example: stored "01 23-45" becomes "012345" and ends with
		// a_Number "2345".
		if (phonesCursor != null)
		{
			if (phonesCursor.moveToFirst()) {
				oContactIds = ContactAccessFactory.createEmpty();
				oContactIds.ContactId = phonesCursor.getLong(0);
				oContactIds.RawContactId = phonesCursor.getLong(1);
				oContactIds.LookupKey = phonesCursor.getString(2);
				oContactIds.setContext(mContext, false);				
			}
			phonesCursor.close();
		}

		return oContactIds;
	}
	
	@Override
	public ContactHandle getContactHandleWithIm(String a_Im) {
		// Exact DATA1 match on IM rows; the first row wins, and the shared empty handle is
		// returned otherwise.
		ContactHandle oContactIds = mEmptyContactHandle;
		Cursor oCursorIm = mContext.getContentResolver().query(
			ContactsContract.Data.CONTENT_URI,
	       	PROJECTION_ID,
	       	ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.DATA1 + "=?",
	       	new String[] {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, a_Im},
	       	null
		);
		if (oCursorIm != null)
		{
			if (oCursorIm.moveToFirst()) {
	
				oContactIds = ContactAccessFactory.createEmpty();
				oContactIds.ContactId = oCursorIm.getLong(0);
				oContactIds.RawContactId = oCursorIm.getLong(1);
				oContactIds.LookupKey = oCursorIm.getString(2);
				oContactIds.setContext(mContext, false);				
			}
			oCursorIm.close();
		}
		
		
		return oContactIds;
	}

	/**
	 * @see ContactAccess#queryBirthdays()
	 */
	@Override
	public Cursor queryBirthdays() {
		
		// Returns the contact id and start date of every birthday event, unsorted; the caller owns
		// the cursor.
		final String[] projection = new String[] { Data.CONTACT_ID, Event.START_DATE };
		final String[] selection = new String[] { Event.CONTENT_ITEM_TYPE, String.valueOf(Event.TYPE_BIRTHDAY) };
		return mContext.getContentResolver().query(
				Data.CONTENT_URI, 
				projection,								
				Data.MIMETYPE + "=? and " + Event.TYPE + "=?",
				selection, 
				null);
	}

	/**
	 * @see ContactAccess#getCount(ContactAccount a_Account)
	 * @param a_Account
	 * @return
	 */
	@Override
	public int getCount(ContactAccount a_Account){
		// Counts all contacts, or the raw contacts of one account, by loading a cursor and taking
		// its size. Returns 0 when the cursor is null or empty.
		Cursor cur;		
		  if(a_Account == null)
		  {
			  cur= queryContactList(null);//for all accounts
		  }else
		  {
			  cur= queryContactListByAccount(a_Account);
		  }
		  
		  int count = 0;
		  if (cur != null && cur.moveToFirst())
		  {
			  count = cur.getCount();
		  }
		  if(cur != null)
		  {
			  cur.close();
		  }
		return count;		
	}
	/**
	 * @see ContactAccess#getCount()
	 */
	@Override
	public int getCount() {
		Cursor cur = queryContactList(null);
		int count = 0;
		if(cur != null && cur.moveToFirst()){
			count = cur.getCount();
		}
		if(cur != null){
			cur.close();
		}
		return count;
	}

	/**
	 * @see ContactAccess#hasPhoneNumber(ContactHandle)
	 */
	@Override
	public boolean hasPhoneNumber(ContactHandle a_ContactHandle) {
		boolean ret = false;
		
		// Only a positive ContactId is queried, and the aggregate's HAS_PHONE_NUMBER must be
		// exactly 1.
		if (a_ContactHandle != null && a_ContactHandle.ContactId > 0) {
			Uri oUriIn = ContentUris.withAppendedId(Contacts.CONTENT_URI, a_ContactHandle.ContactId);
			Cursor oCursor = mContext.getContentResolver().query(oUriIn, new String[] {Contacts.HAS_PHONE_NUMBER}, null, null, null);
			
			if (oCursor != null)
			{	
				if (oCursor.moveToFirst()) {
					if (oCursor.getInt(0) == 1)
					{
						ret = true;
					}
					else {
						ret = false;
					}
				}
				oCursor.close();
			}			
		}else {
			if (AppConfig.DEBUG) Log.e("MOBILEBACKUP", "ContactAccess20 - Contact id:"+(a_ContactHandle != null ? String.valueOf(a_ContactHandle.ContactId) : "null"));
			ret =  false;
		}
		
		return ret;
	}

	/**
	 * @see ContactAccess#isContactExist(ContactHandle)
	 */
	@Override
	public boolean isContactExist(ContactHandle a_ContactHandle) {
		// A null handle or negative raw id returns false without a query. A raw id of 0 or more is
		// checked against the raw-contact URI.
		boolean ret = false;
		
		if (a_ContactHandle == null) {
			if (AppConfig.DEBUG) Log.e("MOBILEBACKUP", "ContactAccess20 - isContactExist FAILED a_ContactHandle null");
		} else if (a_ContactHandle.RawContactId < 0) {
			if (AppConfig.DEBUG) Log.w("MOBILEBACKUP", "ContactAccess20 - isContactExist FAILED a_ContactHandle.RawContactId :" + a_ContactHandle.RawContactId);
		} else {
			if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "ContactAccess20 - isContactExist a_ContactHandle.ContactId :" + a_ContactHandle.ContactId);
			if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "ContactAccess20 - isContactExist a_ContactHandle.RawContactId :" + a_ContactHandle.RawContactId);
			
			// Raw contacts marked as deleted do not count as existing
			Cursor oCursor = mContext.getContentResolver().query(a_ContactHandle.getRawContactBasedUri(), new String[] {RawContacts._ID}, RawContacts.DELETED + "=0", null, null);
			try{
				ret = oCursor != null && oCursor.moveToNext();
			}
			finally{
				if(oCursor != null){
					oCursor.close();
				}
			}
		}
		
		return ret;
	}

	
	/**
	 * @see ContactAccess#resetTimesContacted()
	 */
	@Override
	public int resetTimesContacted() {
		// Sets TIMES_CONTACTED to 0 on every contact at once and returns the number of updated
		// rows.
		ContentValues oContentValues = new ContentValues(1);
		oContentValues.put(ContactsContract.Contacts.TIMES_CONTACTED, 0);
		
		return mContext.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, oContentValues, null, null);
	}

	/**
	 * @see ContactAccess#queryPerfectMatches(Set,String[])
	 */
	@Override
	public Cursor queryPerfectMatches(Set<Long> alreadyMatchedContacts,
			String[] displayNames) {
		// Returns contacts not yet matched whose display name equals one of displayNames exactly,
		// compared byte for byte (collate binary). Example: matched {4, 9} and names X, Y give _id
		// not in (4,9) AND ( display_name collate binary ='X' or display_name collate binary
		// ='Y'). doubleQuote writes each name between the quotes.
		final int len = displayNames.length;
		StringBuilder whereClause = new StringBuilder(len*20);

		whereClause.append(ContactsContract.Contacts._ID).append(" not in (")
				.append(TextUtils.join(",", alreadyMatchedContacts)).append(")");

		if (len > 0) {
			whereClause.append(" AND ");
			whereClause.append("( ");
			for (int i = 0; i < len; i++) {
				if (i != 0)
					whereClause.append(" or ");
				whereClause.append(ContactsContract.Contacts.DISPLAY_NAME);
				whereClause.append(" collate binary ");
				whereClause.append("='");
				doubleQuote(whereClause, displayNames[i]);
				whereClause.append("'");
			}
			whereClause.append(")");
		}

		if (AppConfig.DEBUG)
			Log.d("MOBILEBACKUP", "ContactAccess20 - whereClause="
					+ whereClause);

		String colId = ContactsContract.Contacts._ID;
		String colDisplayName = ContactsContract.Contacts.DISPLAY_NAME;

		String[] projections = new String[] { colId, colDisplayName };

		return mContext.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI,
				projections,
				whereClause.toString(),
				null,
				ContactsContract.Contacts.DISPLAY_NAME +" collate binary ASC");
	}

	/**
	 * Returns every contact outside alreadyMatchedContacts, with id and display name, sorted by
	 * display name ascending with the default collation.
	 */
	@Override
	public Cursor queryPartialMatches(Set<Long> alreadyMatchedContacts) {
		
		// All contacts not matched yet
        String where = ContactsContract.Contacts._ID + " not in ("
                + TextUtils.join(",", alreadyMatchedContacts)
                + ")";

        String colId = Contacts._ID;
        String colDisplayName = Contacts.DISPLAY_NAME;
        
        String[] projections = new String[] { colId, colDisplayName };
        String sortBy = Contacts.DISPLAY_NAME + " ASC";
        return mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                projections,
                where,
                null,
                sortBy);
	}


	/**
	 * Registers for the three contact broadcasts of this class, restricted to the data type
	 * vnd.android.cursor.item/contact, which is the Contacts.CONTENT_ITEM_TYPE the delete intents
	 * set.
	 */
	@Override
	public void registerContactBroadcastReceiver(BroadcastReceiver a_Receiver) {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", "ContactAccess20 - Registering broadcast receiver for contact creation, update, deletion");
		}
		IntentFilter lIntentFilter = new IntentFilter(ACTION_CREATE_CONTACT);
		lIntentFilter.addAction(ACTION_UPDATE_CONTACT);
		lIntentFilter.addAction(ACTION_DELETE_CONTACT);
		try{
			lIntentFilter.addDataType("vnd.android.cursor.item/contact");
		}
		catch (IntentFilter.MalformedMimeTypeException e){
			// The mime type is a fixed literal, so this exception cannot arise from input and is
			// rethrown as AssertionError.
			throw new AssertionError(e);
		}
		mContext.registerReceiver(a_Receiver, lIntentFilter);
	}
	
	/**
	 * The contact list projections of this class hold no phone number column.
	 */
	@Override
	public boolean isPhoneAvailableInQueries() {
		return false;
	}

	@Override
	public String[] getUnsubscribedContactPhones(String a_ServiceName) {
		// Returns one address per matching phone row: getJID of the number, plus "@" and
		// a_ServiceName when that name is non-empty. The where clause keeps rows with data2 = 2
		// whose raw contact has no IM row with data5 = 7 and data1 ending in a_ServiceName.
		// Returns null when the cursor is null or empty.
		String[] r = null;
		String l_Where = "data2=2 and raw_contact_id not in ( select raw_contact_id from data where mimetype='vnd.android.cursor.item/im' and data5=7 and data1 like ? )";
		Cursor l_PhoneContactCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String [] { ContactsContract.Data.DATA1 }, 
				l_Where, new String[] { "%" + a_ServiceName }, null);
		
		if (l_PhoneContactCursor != null) {
			if (l_PhoneContactCursor.moveToFirst()) {
				// The array is sized by the row count, and the loop guard also stops at that size.
				r = new String[l_PhoneContactCursor.getCount()];
				StringBuilder l_ServiceJidBuilder = new StringBuilder();
				int l_Index = 0;
				do {
					// One builder is cleared and reused for each row.
					if (l_ServiceJidBuilder.length() > 0) l_ServiceJidBuilder.delete(0, l_ServiceJidBuilder.length());
					String l_Number = l_PhoneContactCursor.getString(0);
					l_ServiceJidBuilder.append(getJID(l_Number));
					if ((a_ServiceName != null) && !TextUtils.isEmpty(a_ServiceName)) {
						l_ServiceJidBuilder.append("@");
						l_ServiceJidBuilder.append(a_ServiceName);
					}
					r[l_Index] = l_ServiceJidBuilder.toString();
					if (AppConfig.DEBUG) {
						Log.d("MOBILEBACKUP", "ContactAccess20 - getUnsubscribedContactPhones: " + l_Index + " generated jid " + l_ServiceJidBuilder.toString());
					}
					l_Index++;
				}
				while(l_PhoneContactCursor.moveToNext() && (l_Index < r.length));
				l_PhoneContactCursor.close();
			}
			else {
				if (AppConfig.DEBUG) Log.e("MOBILEBACKUP", "ContactAccess20 - getUnsubscribedContactPhones: could not move to first in cursor");
				l_PhoneContactCursor.close();
				r = null;
			}
		}
		return r;
	}

	@Override
	public int deleteAllContacts(ContactAccount a_Account) {
		// Deletes every raw contact of the account in one provider call. A null or empty account
		// returns 0 and deletes nothing.
		int r = 0;
		StringBuilder l_Selection = new StringBuilder();
		if ((a_Account == null) || (a_Account.isEmpty())) {
			if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "ContactAccess20 - deleteAllContacts : mAccountName and mAccountType empty");
			return r;
		}
		l_Selection.append(ContactsContract.RawContacts.ACCOUNT_NAME);
		l_Selection.append("='");
		// Single quotes in the account name are doubled so the name stays one SQL literal;
		// String.valueOf turns a null name into the text "null".
		l_Selection.append(String.valueOf(a_Account.name).replace("'", "''"));
		l_Selection.append("'");
		l_Selection.append(" AND ");
		l_Selection.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
		l_Selection.append("='");
		l_Selection.append(a_Account.type);
		l_Selection.append("'");
		if (AppConfig.DEBUG) Log.e("MOBILEBACKUP", "ContactAccess20 - deleteAllContacts : selection.toString() " + l_Selection.toString());
		// With the sync-adapter parameter set, the provider removes the raw contacts outright
		// instead of flagging them deleted.
		Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,"true")
				.build();

		r = mContext.getContentResolver().delete(rawContactUri, l_Selection.toString(), null);
		// A result of 0 or less is only logged; the count is returned either way.
		if (r <= 0) {
			if (AppConfig.DEBUG) Log.e("MOBILEBACKUP", "ContactAccess20 - deleteAllContacts : delete FAILED");
		}
		return r;
	}


	/**
	 * Splits an aggregate into its raw contacts, ordered by raw id. For each one it returns a
	 * handle carrying its account, with the read-only flag from ContactAccountAccess20, mapped to
	 * an open iterator over its fields of the requested kinds. The LinkedHashMap keeps that order.
	 * Each iterator holds a cursor until it is drained or closed.
	 */
	public Map<ContactHandle, ContactFieldsIterator> getFieldsByAccount(ContactHandle a_ContactHandle, long a_FieldsKinds) {
		
		ContactAccountAccess20 contactAccountAccess = new ContactAccountAccess20(mContext);
		Cursor c = mContext.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME },
				ContactsContract.RawContacts.CONTACT_ID + "=" + a_ContactHandle.ContactId,
				null,
				ContactsContract.RawContacts._ID);
		
		// Map is used to keep rawContactId and account order
		Map<ContactHandle, ContactFieldsIterator> res = new LinkedHashMap<ContactHandle, ContactFieldsIterator>(c.getCount());
		while( c.moveToNext() ) {
			Long rawContactId = c.getLong(0);
			String accountType = c.getString(1);
			String accountName = c.getString(2);
			// The account is rebuilt from the row's type and name rather than looked up, then
			// given its full data descriptor.
			ContactAccount account = new ContactAccount20(mContext, accountName, accountType, contactAccountAccess.isReadOnly(accountType));
			account.setFullDataDescriptor();
			
	    	ContactHandle contactHandle = ContactAccessFactory.create(a_ContactHandle.ContactId, rawContactId.longValue());
	    	contactHandle.mContactAccount = account;
	    	// getFields filters by this handle's raw contact id, so each iterator holds only that
	    	// raw contact's rows.
	    	res.put(contactHandle, getFields(contactHandle, a_FieldsKinds));
		}
		c.close();
		return res;
	}


	/**
	 * Inserts a bare raw contact for the account, outside any batch, and wraps the returned URI in
	 * a handle.
	 */
	public ContactHandle createEmptyRawContact(ContactAccount account) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
		values.put(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
		Uri rawContactUri = mContext.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
		return ContactAccessFactory.create(mContext, rawContactUri);
	}

	
	
	/**
	 * Adds a keep-together aggregation exception for every ordered pair of the ids, in both
	 * directions, in one batch. n ids make n*(n-1) operations, so 3 ids make 6. Failures are only
	 * logged.
	 */
	public void joinAggregate(Long[] rawContactIds) {

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // Build join operations between every pair of raw contacts
        for (int i = 0 ; i < rawContactIds.length ; i++) {
            for (int j = 0 ; j < rawContactIds.length ; j++) {
                if (i != j)
                    buildJoinContactDiff(operations, rawContactIds[i], rawContactIds[j]);
            }
        }

        // Apply batch
        try {
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (RemoteException e) {
			Log.e("MOBILEBACKUP", "ContactAccess20 - joinAggregate", e);
		} catch (OperationApplicationException e) {
			Log.e("MOBILEBACKUP", "ContactAccess20 - joinAggregate", e);
		}
	}
	
	/**
	 * Build join operation between two contacts
	 */
	private void buildJoinContactDiff(ArrayList<ContentProviderOperation> operations, long rawContactId1, long rawContactId2) {
	   // Aggregation exceptions are written as an update on their table that sets the type and
	   // both raw contact ids.
	   ContentProviderOperation.Builder builder = ContentProviderOperation
	         .newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
	   builder.withValue(ContactsContract.AggregationExceptions.TYPE,
	         ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
	   builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1,
	         rawContactId1);
	   // The ID of the second raw contact is an actual ID, not a back reference.
	   builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2,
	         rawContactId2);
	   operations.add(builder.build());
	}

	
	/**
	 * Add a contact to My contacts Group in case of Google Account
	 */
	public void addToGroupGoogleMyContacts(ContactHandle contactHandle, ContactAccount contactAccount) {
		// Only accounts of type com.google are handled. The group with system id 'Contacts' in
		// that account is looked up, and when found, a group membership row linking the raw
		// contact to it is inserted. Nothing happens if the group does not exist.
		if ("com.google".equals(contactAccount.type)) {

			// Put contact in "My Contacts" group if Google contact
			ContentResolver cr = mContext.getContentResolver();
			Cursor c = cr.query(ContactsContract.Groups.CONTENT_URI,
					new String[] { ContactsContract.Groups._ID },
					ContactsContract.Groups.ACCOUNT_TYPE + "='" + contactAccount.type + "'" +
							" and " + ContactsContract.Groups.ACCOUNT_NAME + "='" + contactAccount.name.replace("'", "''") + "'" +
							" and " + ContactsContract.Groups.SYSTEM_ID + "='Contacts'",
							null,
							null);
			// Only the first matching group is used.
			if (c.moveToFirst()) {
				long myGroupsId = c.getLong(0);
				ContentValues values = new ContentValues(3);
				values.put(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(contactHandle.RawContactId));
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, Long.valueOf(myGroupsId));
				cr.insert(ContactsContract.Data.CONTENT_URI, values);
			}
			c.close();
		}
	}
	
	
	/**
	 * @see com.dalvato.contact.ContactAccess#supportVcard()
	 */
	@Override
	public boolean supportVcard() {
		return true;
	}
	
	
	/**
	 * @see com.dalvato.contact.ContactAccess#supportQuickContact()
	 */
	@Override
	public boolean supportQuickContact() {
		return true;
	}
	
	
	/**
	 * @see com.dalvato.contact.ContactAccess#sendAsVcard(com.dalvato.contact.ContactHandle)
	 */
	@Override
	public void sendAsVcard(ContactHandle a_ContactHandle) {
		// Shares the contact as a vCard stream through a chooser. It needs a non-empty handle with
		// its LookupKey, since the vCard URI is built from that key.
		if ( (a_ContactHandle != null) && (!a_ContactHandle.isEmpty()) && (mContext != null)){
			// Share the contact as a vCard through its vCard URI
			Uri oContactVcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, a_ContactHandle.LookupKey);
			
			final Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("*/*");
			i.putExtra(Intent.EXTRA_STREAM, oContactVcardUri);
			mContext.startActivity(Intent.createChooser(i, null));
		}
		else {
			if (AppConfig.DEBUG) Log.e("MOBILEBACKUP","ContactAccess20 - sendAsVcard invlaid contact handle");
		}
	}


	/*
	 * @see com.dalvato.contact.ContactAccess#showQuickContact(android.view.View, com.dalvato.contact.ContactHandle)
	 */
	@Override
	public void showQuickContact(View a_Target, ContactHandle a_ContactHandle) {
		// Opens the medium-size quick-contact window anchored on a_Target, using the lookup URI
		// built from ContactId and LookupKey.
		if ( (a_ContactHandle != null) && (!a_ContactHandle.isEmpty()) && (mContext != null)) {
			ContactsContract.QuickContact. showQuickContact(mContext, a_Target, ContactsContract.Contacts.getLookupUri(a_ContactHandle.ContactId, a_ContactHandle.LookupKey), ContactsContract.QuickContact.MODE_MEDIUM, null);
		}
		else {
			if (AppConfig.DEBUG) Log.e("MOBILEBACKUP","ContactAccess20 - showQuickContact invlaid contact handle");
		}
			
	}
	
	/**
	 * @see com.dalvato.contact.ContactAccess#getPhotoData(long)
	 */
	@Override
	public byte[] getPhotoData(long a_PhotoId) {
		// a_PhotoId is a data-row id. Returns that row's PHOTO blob, or null when the row is
		// missing or holds no bytes.
		byte[] r = null;
		Cursor photoCursor = mContext.getContentResolver().query(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, a_PhotoId) , new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
		if (photoCursor != null) {
			if (photoCursor.moveToFirst() && (!photoCursor.isNull(0))) {
				r = photoCursor.getBlob(0);
			}
			photoCursor.close();
		}
		return r;
	}

	/**
	 * Converts the current row of a METHODS_PROJECTION cursor into a ContactField. The mimetype
	 * chooses the kind, which slots are filled, and whether type and protocol go through
	 * toContactAccessType/toContactAccessProtocol. The cursor is read at its current position and
	 * never moved. FieldUri is a_Uri with the row id appended.
	 */
	public static class ContactField20 extends ContactAccess.ContactField {

		public ContactField20(Cursor a_Cursor, Uri a_Uri) {

			String l_Mime = a_Cursor.getString(1);
			// Column 14 is RAW_CONTACT_ID, read for every mimetype, including ones not handled
			// below.
			this.RawContactId = a_Cursor.getLong(14);
			
			// Name fields copy DATA1 to DATA9 into Data1 to Data9 unchanged, the layout
			// getContentProviderOperation writes back.
			if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				this.Kind = 128;
				this.Data1 = a_Cursor.getString(3);
				this.Data2 = a_Cursor.getString(4);
				this.Data3 = a_Cursor.getString(5);
				this.Data4 = a_Cursor.getString(6);
				this.Data5 = a_Cursor.getString(7);
				this.Data6 = a_Cursor.getString(8);
				this.Data7 = a_Cursor.getString(9);
				this.Data8 = a_Cursor.getString(10);
				this.Data9 = a_Cursor.getString(11);
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				// Nickname keeps the native type unconverted and takes the label from DATA3 into
				// Data2, as website does.
				this.Kind = 64;
				this.Type = a_Cursor.getInt(4);
				this.Data1 = a_Cursor.getString(3);
				this.Data2 = a_Cursor.getString(5);
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				// Organization slots: Data1 company, Data2 title, Data3 department, Data4 job
				// description, Data5 symbol, Data6 phonetic name, Data7 office location.
				this.Kind = 8;
				this.Type = toContactAccessType(this.Kind, a_Cursor.getInt(4));
				this.Label = a_Cursor.getString(5);
				this.Data1 = a_Cursor.getString(3);
				this.Data2 = a_Cursor.getString(6);
				this.Data3 = a_Cursor.getString(7);
				this.Data4 = a_Cursor.getString(8);
				this.Data5 = a_Cursor.getString(9);
				this.Data6 = a_Cursor.getString(10);
				this.Data7 = a_Cursor.getString(11);
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				this.Kind = 32;
				this.Data1 = a_Cursor.getString(3);
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				this.Kind = 16;
				this.Type = toContactAccessType(this.Kind, a_Cursor.getInt(4));
				this.Data1 = a_Cursor.getString(3);
				this.Label = a_Cursor.getString(5);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.Id = a_Cursor.getLong(0);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				this.Kind = 1;
				this.Label = a_Cursor.getString(5);
				this.Data1 = a_Cursor.getString(3);
				this.Type = toContactAccessType(this.Kind, a_Cursor.getInt(4));
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				// Postal slots: Data1 formatted address, Data2 street, Data3 PO box, Data4
				// neighborhood, Data5 city, Data6 region, Data7 postcode, Data8 country.
				this.Kind = 2;
				this.Label = a_Cursor.getString(5);
				this.Data1 = a_Cursor.getString(3);
				this.Data2 = a_Cursor.getString(6);
				this.Data3 =  a_Cursor.getString(7);
				this.Data4 = a_Cursor.getString(8);
				this.Data5 = a_Cursor.getString(9);
				this.Data6 = a_Cursor.getString(10);
				this.Data7 = a_Cursor.getString(11);
				this.Data8 = a_Cursor.getString(12);
				this.Type = toContactAccessType(this.Kind, a_Cursor.getInt(4));
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				this.Kind = 4;
				this.Data1 = a_Cursor.getString(3);
				// The protocol comes from DATA5 (index 7), and the custom protocol name from DATA6
				// (index 8) goes into Data3.
				this.Protocol = toContactAccessProtocol(a_Cursor.getInt(7));
				this.Data3 = a_Cursor.getString(8);
				this.Label = a_Cursor.getString(5);
				this.Type = toContactAccessType(this.Kind, a_Cursor.getInt(4));
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				this.Kind = 256;
				// The photo bytes are DATA15, at index 13.
				this.Blob = a_Cursor.getBlob(13);
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				this.Kind = 512;
				this.Type = a_Cursor.getInt(4);
				this.Data1 = a_Cursor.getString(3);
				this.Data2 = a_Cursor.getString(5);
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				// Birthday events become kind 1024 and all other events 2048, matching
				// buildSelection's event bits. Type stays native, and IsPrimary is not read for
				// events.
				if (a_Cursor.getInt(4) == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
					this.Kind = 1024;
				}
				else {
					this.Kind = 2048;
				}
				this.Type = a_Cursor.getInt(4);
				this.Data1 = a_Cursor.getString(3);
				this.Label = a_Cursor.getString(5);
				this.Id = a_Cursor.getLong(0);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			
			// Kind 0 marks a mimetype not handled above, such as a group membership row. The field
			// still carries its raw contact id.
			if (this.Kind == 0) {
				if (AppConfig.DEBUG) Log.w("MOBILEBACKUP_SRV","ContactAccess20 - ContactField20 unknown mimeType "+l_Mime);
			}
		}
	}
	
	/**
	 * Iterates fields over a cursor it owns. The cursor is positioned on the row next() will
	 * return, and it is closed and dropped once the last row is consumed, when the result is
	 * empty, or on close().
	 */
	public class ContactFieldsIterator20 implements ContactFieldsIterator {

		private Uri mUri; 
		private Cursor mCursor;
		/**
		 * True while the cursor sits on an unread row.
		 */
		private boolean mHasNext;
		public ContactFieldsIterator20(Cursor a_Cursor, Uri a_Uri) {
			this.mCursor = a_Cursor;
			this.mUri = a_Uri;
			// An empty result is closed at once with mHasNext false, and a null cursor just yields
			// nothing.
			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					this.mHasNext = true;
				}
				else {
					this.mHasNext = false;
					mCursor.close();
					mCursor = null;
				}
			}
			else {
				this.mHasNext = false;
			}
		}
		@Override
		public void close() {
			// Safe to call more than once, and after the iterator has released the cursor itself.
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = null;
		}
		/**
		 * Counts the cursor's rows only while it is open. After the last next(), an empty result
		 * or close(), it returns 0.
		 */
		@Override
		public int getCount() {
			int r = 0;
			if (mCursor != null) {
				r = mCursor.getCount();
			}
			return r;
		}
		@Override
		public boolean hasNext() {
			return this.mHasNext;
		}
		@Override
		public ContactField next() {
			// Past the end, next() returns null instead of throwing.
			ContactField r = null;
			if (this.mHasNext) {
				// The row is converted before the cursor moves, since ContactField20 reads the
				// current position.
				ContactField20 l_ContactField20 = new ContactField20(this.mCursor, this.mUri);
				r = l_ContactField20;
				this.mHasNext = false;
				if (this.mCursor != null) {
					this.mHasNext = this.mCursor.moveToNext();
					if (this.mHasNext == false) {
						mCursor.close();
						mCursor = null;
					}
				}
			}
			return r;
		}
		/**
		 * Removal is not supported and does nothing.
		 */
		@Override
		public void remove() {
		}
	}
}
