package com.dalvato.contact;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;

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

	/** Standard projection to get contact fields. */
	private static final String[] PROJECTION_GROUP_MOST_FREQUENTLY_USED = new String[] {
			ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED,
			ContactsContract.CommonDataKinds.GroupMembership.PHOTO_ID,
			ContactsContract.Contacts._ID, ContactsContract.Contacts._ID,
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.TIMES_CONTACTED
	};

	private static final String[] PROJECTION_GROUP_BY_ACCOUNTD = new String[] { ContactsContract.Contacts._ID,
			ContactsContract.Contacts.STARRED, ContactsContract.Contacts.TIMES_CONTACTED };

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
	 * These indices are positions in METHODS_PROJECTION: 3 is DATA1, 4 is DATA2, 5 is DATA3, 6 to
	 * 12 are DATA4 to DATA10, 13 is DATA15 and 14 is RAW_CONTACT_ID. Reordering that array shifts
	 * every constant below. Kinds can share an index because each row carries only one MIMETYPE.
	 */
	private static final int ID_COLUMN = 0;
	private static final int MIME_TYPE_COLUMN = 1;
	private static final int IS_PRIMARY_COLUMN = 2;

	private static final int EMAIL_DATA_COLUMN = 3;
	private static final int EMAIL_TYPE_COLUMN = 4;
	private static final int EMAIL_LABEL_COLUMN = 5;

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

	private static final int IM_DATA_COLUMN = 3;
	private static final int IM_TYPE_COLUMN = 4;
	private static final int IM_LABEL = 5;
	private static final int IM_PROTOCOL = 7;
	private static final int IM_CUSTOM_PROTOCOL = 8;

	private static final int ORGANIZATION_TYPE_COLUMN = 4;
	private static final int COMPANY_COLUMN = 3;
	private static final int COMPANY_LABEL_COLUMN = 5;
	private static final int JOB_COLUMN = 8;
	private static final int TITLE_COLUMN = 6;
	private static final int DEPARTEMENT_COLUMN = 7;
	private static final int SYMBOL_COLUMN = 9;
	private static final int PHONETIC_NAME_COLUMN = 10;
	private static final int OFFICE_LOCATION_COLUMN = 11;

	private static final int PHONE_NUMBER_COLUMN = 3;
	private static final int PHONE_TYPE_COLUMN = 4;
	private static final int PHONE_LABEL_COLUMN = 5;

	private static final int DISPLAY_NAME_COLUMN = 3;
	private static final int GIVEN_NAME_COLUMN = 4;
	private static final int FAMILY_NAME_COLUMN = 5;
	private static final int PREFIX_COLUMN = 6;
	private static final int MIDDLE_NAME_COLUMN = 7;
	private static final int SUFFIX_COLUMN = 8;
	private static final int PHONETIC_GIVEN_NAME_COLUMN = 9;
	private static final int PHONETIC_MIDDLE_NAME_COLUMN = 10;
	private static final int PHONETIC_FAMILY_NAME_COLUMN = 11;

	private static final int NOTE_COLUMN = 3;
	/** Photo Thumbnail */
	private static final int PHOTO_COLUMN = 13;

	private static final int RAW_CONTACT_ID_COLUMN = 14;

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

	private static final String GROUP_SYSTEM_ID_MY_CONTACTS = "Contacts";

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
		// Codes 0 to 8 are the exact inverse of toNativeProtocol. Any native protocol outside
		// these nine returns -1.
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
		// Any code outside 0 to 8 returns -1. Both callers pass that straight to
		// Im.getProtocolLabel.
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
		// Any kind or native type not listed here falls back to 7. For email, postal and IM,
		// native 2 maps to 3, and native 3 is not listed, so it maps to 7. Phone types 0 to 6 map
		// to themselves.
		int ret = 7;

		switch (a_ContactAccessKind) {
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
		// Type 0 keeps 0 in every listed kind. An unlisted type becomes that kind's last native
		// value: 3 for kinds 1, 2 and 4, 7 for phone, 2 for organization. An unlisted kind returns
		// the type unchanged. Round trip for email: native 2 becomes 3 here, and 3 maps back to
		// native 2.
		int ret = 0;

		switch (a_ContactAccessKind) {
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
		// mDefaultContactAccount is static and shared by every instance. Each construction
		// replaces its context with this instance's context.
		mDefaultContactAccount.setContext(mContext);
	}

	@Override
	public String getDisplayLabel(int a_Kind, int a_Type, String a_Label) {
		// Kind 4 treats a_Type as a protocol code from toNativeProtocol, not as a type. Any kind
		// other than 1, 2, 4, 8 or 16 returns null.
		String ret = null;

		switch (a_Kind) {
		case 1:
			ret = Email.getTypeLabel(mContext.getResources(), toNativeType(a_Kind, a_Type), a_Label).toString();
			break;
		case 2:
			ret = StructuredPostal.getTypeLabel(mContext.getResources(), toNativeType(a_Kind, a_Type), a_Label)
					.toString();
			break;
		case 4:
			ret = Im.getProtocolLabel(mContext.getResources(), toNativeProtocol(a_Type), a_Label).toString();
			break;
		case 16:
			ret = Phone.getTypeLabel(mContext.getResources(), toNativeType(a_Kind, a_Type), a_Label).toString();
			break;
		case 8:
			ret = Organization.getTypeLabel(mContext.getResources(), toNativeType(a_Kind, a_Type), a_Label).toString();
			break;

		}

		return ret;
	}

	@Override
	public int getImProtocolFromLabel(String a_Label) {
		// Null or empty labels return -1 without touching resources. -1 is also returned when no
		// protocol label matches.
		int ret = -1;
		if (a_Label == null || a_Label.length() == 0) {
			return ret;
		}
		// Labels come from the current Resources, so matches depend on the device language. The
		// comparison ignores case, and the first protocol that matches wins.
		Resources res = mContext.getResources();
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
		// Returns null only for the exact mask 8191, which means no MIMETYPE filter. Any other
		// mask, including one with extra higher bits, goes through the bit checks below.
		String selection = null;

		// 8191L selects every field kind: no filter needed
		if (8191L != a_FieldsKinds) {
			// The first selected kind opens a "(" that is never closed here. Every caller appends
			// ") AND ..." to close it, so a non-null result is not a complete clause on its own.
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

			if ((a_FieldsKinds & 1024L) == 1024L) {
				if (sbSelection.length() > 0) {
					sbSelection.append(" OR "); //$NON-NLS-1$
				} else {
					sbSelection.append("("); //$NON-NLS-1$
				}

				// The inner parentheses keep the AND bound to this term, so it does not combine
				// with the neighbouring OR terms.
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

			// With both 1024 and 2048 set, the two event terms together match every Event row.
			// With only one set, birthdays and other events are split by TYPE.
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
				sbSelection.append("<>");
				sbSelection.append(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
				sbSelection.append(")");
			}

			selection = sbSelection.toString();
		}

		return selection;
	}

	@Override
	public ContactFieldsIterator getFields(ContactHandle a_ContactHandle, long a_FieldsKinds, int a_Type) {
		// A null handle fails the assertion before any query runs.
		Assert.assertNotNull(a_ContactHandle);
		Uri uri = ContactsContract.Data.CONTENT_URI;
		uri = addCallerIsSyncAdapter(uri);
		Cursor cursor = null;
		String selection = buildSelection(a_FieldsKinds);

		if (selection != null) {
			// The leading ")" closes the group opened in buildSelection, so the kind filter is
			// ORed inside and ANDed with the row id.
			selection += ") AND " + ContactsContract.Data.RAW_CONTACT_ID + "=?";
		} else {
			selection = ContactsContract.Data.RAW_CONTACT_ID + "=?";
		}

		// DATA2 is compared as a string to the decimal form of a_Type. The test applies to every
		// selected kind, including kinds whose DATA2 is not a type, such as GIVEN_NAME_COLUMN for
		// names.
		selection += " AND " + ContactsContract.Data.DATA2 + "=?";
		String[] selectionArgs = new String[] { String.valueOf(a_ContactHandle.RawContactId), String.valueOf(a_Type) };

		cursor = mContext.getContentResolver().query(uri, METHODS_PROJECTION, selection, selectionArgs, null);

		return new ContactFieldsIterator20(cursor, uri);
	}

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

		cursor = mContext.getContentResolver().query(uri, METHODS_PROJECTION, selection,
				new String[] { String.valueOf(a_ContactHandle.RawContactId) }, null);

		return new ContactFieldsIterator20(cursor, uri);
	}

	@Override
	public ContactFieldsIterator getAllFields(ContactHandle a_ContactHandle, long a_FieldsKinds, int a_Type,
			ContactAccount[] a_arrayContactAccount) {

		Assert.assertNotNull(a_ContactHandle);

		Uri uri = ContactsContract.Data.CONTENT_URI;
		// Unlike the two-argument getFields, this query runs on the sync-adapter form of the Data
		// URI.
		uri = addCallerIsSyncAdapter(uri);
		Cursor cursor = null;

		String selection = buildSelection(a_FieldsKinds);
		if (selection != null) {
			// This matches CONTACT_ID rather than RAW_CONTACT_ID, so rows from every raw contact
			// joined into this contact are returned.
			selection += ") AND " + ContactsContract.Data.CONTACT_ID + "=?";
		} else {
			selection = ContactsContract.Data.CONTACT_ID + "=?";
		}

		selection += " AND " + ContactsContract.Data.DATA2 + "=?";
		String[] selectionArgs = new String[] { String.valueOf(a_ContactHandle.ContactId), String.valueOf(a_Type) };

		cursor = mContext.getContentResolver().query(uri, METHODS_PROJECTION, selection, selectionArgs, null);

		return new ContactFieldsIterator20(cursor, uri);
	}

}
