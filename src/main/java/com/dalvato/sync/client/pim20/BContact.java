/*
 * Maps a contact between a generic PIM contact interface and Android's raw contact and data rows.
 * Callers address each value by a numbered field, and list values carry an attribute bit pattern
 * that the mapping helpers convert to and from Android type and protocol codes. Reading goes
 * through createAndLoad, which takes the id, starred flag and version from a cursor and then runs
 * loadOthers. loadOthers queries every data row of the raw contact, keeps only types allowed by
 * the supported-type tables and by the IFields filter, and rejects an empty result. Writing fills
 * the fields through the set and add methods, then commit calls save, which runs create for a new
 * contact (one batch of inserts) or update (a batch that changes the existing rows to match the
 * fields). hashCode and getVersionAndId build change-detection values, and an optional
 * additional-PIM helper joins in load, save, delete and hashing.
 */
package com.dalvato.sync.client.pim20;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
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
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;
import com.dalvato.sync.client.pim.TDataType;
import com.dalvato.utils.BUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * BContact
 */
public class BContact implements Contact {

	/** Log Debug tag */
	private static final String TAG = "BContact - ";

	/** Phone data supported types */
	private static final Integer[] phoneTypes = new Integer[] {
			Integer.valueOf(Phone.TYPE_MOBILE),
			Integer.valueOf(Phone.TYPE_HOME),
			Integer.valueOf(Phone.TYPE_WORK),
			Integer.valueOf(Phone.TYPE_FAX_WORK),
			Integer.valueOf(Phone.TYPE_FAX_HOME),
			Integer.valueOf(Phone.TYPE_PAGER),
			Integer.valueOf(Phone.TYPE_OTHER),
			Integer.valueOf(Phone.TYPE_CAR),
			Integer.valueOf(Phone.TYPE_ISDN),
			Integer.valueOf(Phone.TYPE_OTHER_FAX),
			Integer.valueOf(Phone.TYPE_WORK_MOBILE),
			Integer.valueOf(Phone.TYPE_WORK_PAGER),
			Integer.valueOf(Phone.TYPE_CALLBACK),
			Integer.valueOf(Phone.TYPE_COMPANY_MAIN),
			Integer.valueOf(Phone.TYPE_MAIN),
			Integer.valueOf(Phone.TYPE_RADIO),
			Integer.valueOf(Phone.TYPE_TELEX),
			Integer.valueOf(Phone.TYPE_TTY_TDD),
			Integer.valueOf(Phone.TYPE_ASSISTANT),
			Integer.valueOf(Phone.TYPE_MMS)
	};

	/** Email data supported types */
	private static final Integer[] emailTypes = new Integer[] {
			Integer.valueOf(Email.TYPE_OTHER),
			Integer.valueOf(Email.TYPE_HOME),
			Integer.valueOf(Email.TYPE_WORK),
			Integer.valueOf(Email.TYPE_MOBILE) };

	/** Address data supported types */
	private static final Integer[] addressTypes = new Integer[] {
			Integer.valueOf(StructuredPostal.TYPE_OTHER),
			Integer.valueOf(StructuredPostal.TYPE_HOME),
			Integer.valueOf(StructuredPostal.TYPE_WORK) };

	/** IM data supported types */
	private static final Integer[] imTypes = new Integer[] {
			Integer.valueOf(Im.TYPE_OTHER),
			Integer.valueOf(Im.TYPE_HOME),
			Integer.valueOf(Im.TYPE_WORK) };

	/** URL data supported types */
	private static final Integer[] urlTypes = new Integer[] {
			Integer.valueOf(Website.TYPE_HOMEPAGE),
			Integer.valueOf(Website.TYPE_BLOG),
			Integer.valueOf(Website.TYPE_PROFILE),
			Integer.valueOf(Website.TYPE_HOME),
			Integer.valueOf(Website.TYPE_WORK),
			Integer.valueOf(Website.TYPE_FTP),
			Integer.valueOf(Website.TYPE_OTHER)
	};

	/** Fields supported by this implementation */
	public static final int[] _supportedFields = { 117, 106, 107, 109, 116,
			108, 115, 103, 100, 101, 119, 118, 110, 1315, 1100 };

	/** Contact name data */
	protected TDataType mName;

	/** Contact nick name data */
	protected String mNickname;

	/** Contact organisation */
	protected String _org;

	/** Contact title */
	protected String _title;

	/** Contact note (person description) */
	protected String _note;

	/** Contact formatted name */
	protected String _formattedName;

	/** Contact ID */
	protected String mUid;

	/** Contact revision */
	protected String _revision;

	/** Contact phone numbers */
	protected TDataType _phones[];

	/** Contact e-mails */
	protected TDataType _emails[];

	/** Contact instant messaging */
	protected TDataType mIms[];

	/** Contact addresses */
	protected TDataType _address[];

	/** Contact URL */
	protected TDataType mUrls[];

	/** Contact photo data */
	protected byte _photoData[];

	/**
	 * Set by addBinary to the byte length of the photo just stored; it stays 0 until a photo
	 * arrives through that path.
	 */
	protected int mPhotoLengthHashCode = 0;

	/** Raw Contact ID when native access */
	public long _rawContactId;

	/** Context used for PIM access */
	protected Context _context;

	/** Contact list */
	protected BContactList _pimList;

	/**
	 * Holds the birthday as a device-format string, either from birthdayToDeviceFormat in setDate
	 * or read directly from the Event start-date column in loadOthers; update compares it as text,
	 * ignoring case.
	 */
	protected String mBirthday;

	/**
	 * Anniversary counterpart of mBirthday, filled and compared the same way through field 119.
	 */
	protected String mAnniversary;

	/**
	 * Null until the raw contact id is known: the constructor sets it for ids of 0 or more,
	 * load(Cursor, boolean) sets it for contacts built by createAndLoad, and create sets it from
	 * the batch result; load(int, IFields) does nothing while it is null.
	 */
	protected Uri _contactUri;

	/**
	 * Written only by setForUpdate.
	 */
	protected boolean _forUpdate;

	/**
	 * Version read from cursor column 2 in load(Cursor, boolean); hashCode uses it directly, and a
	 * value of 0 makes hashCode query the raw contact row instead.
	 */
	private int mRawContactVersion;

	/**
	 * Lookup table keyed by Android phone type and filled from phoneTypes in the constructor.
	 * SparseBooleanArray.get returns false for absent keys, so phone rows of an unlisted type are
	 * skipped by loadOthers and are never deleted by update.
	 */
	protected SparseBooleanArray mPhoneSupportedTypes;

	/**
	 * Email counterpart of mPhoneSupportedTypes, filled from emailTypes; unlisted email types are
	 * neither loaded nor deleted.
	 */
	protected SparseBooleanArray mEmailSupportedTypes;

	/**
	 * IM counterpart of mPhoneSupportedTypes, keyed by IM type only; the protocol is checked
	 * separately through IFields.
	 */
	protected SparseBooleanArray mImSupportedTypes;

	/**
	 * Address counterpart of mPhoneSupportedTypes, filled from addressTypes; it controls which
	 * device address rows loadOthers keeps and which update may delete.
	 */
	protected SparseBooleanArray mAddrSupportedTypes;

	/**
	 * URL counterpart of mPhoneSupportedTypes, filled from urlTypes.
	 */
	protected SparseBooleanArray mUrlSupportedTypes;

	/**
	 * Optional per-contact helper; it stays null when the list has no factory or the factory
	 * returns null, and every use in this class checks for null first.
	 */
	protected ListIAdditionalPIM mListIAdditionalPIM;

	/**
	 * Favourite flag kept as 1 or 0, read from the cursor or set by setBoolean, and written to
	 * RawContacts.STARRED by create and update.
	 */
	protected int mStarred;

	/**
	 * Records an existing device address row while update runs: its data row id, its type, and
	 * whether a local address has already claimed it.
	 */
	class TDataId {
		public long Id;

		public int Type;

		/**
		 * Becomes true once a local address matches or reuses this row, or once the row is
		 * scheduled for deletion; getDataId and the final cleanup loop in update skip rows where
		 * it is true.
		 */
		public boolean Used;

		public TDataId(long a_id, int a_Type, boolean a_Used) {
			this.Id = a_id;
			this.Type = a_Type;
			this.Used = a_Used;
		}

	}

	/**
	 * Contact URI for a raw contact
	 * 
	 * @param a_Id
	 * @return
	 */
	public static Uri contactUri(long a_Id, BContactList a_PimList) {
		// The id becomes the last path segment of the account's raw contact URI; for example, id
		// 42 gives that base URI followed by /42, which parseContactUri turns back into 42.
		return ContentUris.withAppendedId(a_PimList.getSyncAccountManager()
				.getContactRawUri(), a_Id);
	}

	public static long parseContactUri(Uri a_ContactUri) {
		// Reads the id back from the last path segment; a segment that is not numeric throws
		// NumberFormatException.
		return Long.parseLong(a_ContactUri.getLastPathSegment());
	}

	/**
	 * Create an empty contact
	 * 
	 * @param a_Context
	 * @param a_Id
	 * @param a_PimList
	 * 
	 * @throws PIMException
	 */
	public BContact(final Context a_Context, final long a_Id,
			final BContactList a_PimList) throws PIMException {
		this._context = a_Context;
		this._rawContactId = a_Id;
		this._pimList = a_PimList;

		// A negative id marks a contact not yet in the provider (createAndLoad and new contacts
		// pass -1); such a contact keeps a null URI until load(Cursor, boolean) or create sets
		// one.
		if (this._rawContactId >= 0) // not creating a new contact
			this._contactUri = contactUri(this._rawContactId, this._pimList);
		// Builds the supported-type tables from the static arrays, each listed Android type mapped
		// to true; the Integer elements are unboxed to int keys.
		mPhoneSupportedTypes = new SparseBooleanArray(phoneTypes.length);
		int i;
		for (i = 0; i < phoneTypes.length; i++) {
			mPhoneSupportedTypes.put(phoneTypes[i], true);
		}

		mEmailSupportedTypes = new SparseBooleanArray(emailTypes.length);
		for (i = 0; i < emailTypes.length; i++) {
			mEmailSupportedTypes.put(emailTypes[i], true);
		}

		mImSupportedTypes = new SparseBooleanArray(imTypes.length);
		for (i = 0; i < imTypes.length; i++) {
			mImSupportedTypes.put(imTypes[i], true);
		}

		mAddrSupportedTypes = new SparseBooleanArray(addressTypes.length);
		for (i = 0; i < addressTypes.length; i++) {
			mAddrSupportedTypes.put(addressTypes[i], true);
		}

		mUrlSupportedTypes = new SparseBooleanArray(urlTypes.length);
		for (i = 0; i < urlTypes.length; i++) {
			mUrlSupportedTypes.put(urlTypes[i], true);
		}

		// Each contact gets its own helper from the list's factory and initialises it with the
		// context before any load, save or hash call uses it.
		if (a_PimList.getIListAdditionalPIMFactory() != null) {
			mListIAdditionalPIM = a_PimList.getIListAdditionalPIMFactory()
					.newListIAdditionalPIM();
			if (mListIAdditionalPIM != null)
				mListIAdditionalPIM.init(a_Context);
		}
	}

	/**
	 * Set a string data
	 * 
	 * @param a_Type
	 *            String type
	 * @param a_Data
	 *            String value
	 */
	private void setString(int a_Type, String a_Data) {
		// Stores a scalar text field after trimming; a null value throws NullPointerException from
		// trim, and field numbers outside the five cases are ignored.
		switch (a_Type) {
		case 105:
			// Native formatted Name
			this._formattedName = a_Data.trim();
			break;
		case 116:
			// Native Title
			this._title = a_Data.trim();
			break;
		case 117:
			// Native ID
			this.mUid = a_Data.trim();
			break;
		case 107:
			// Android nickname
			this.mNickname = a_Data.trim();
			break;

		case 108:
			// Android notes
			this._note = a_Data.trim().replace("\r\n", "\n");
			break;

		default:
			break;
		}
	}

	/**
	 * Get a string data
	 * 
	 * @param a_Type
	 *            The field type
	 * @return The field data set
	 */
	private String getString(int a_Type) {
		// Returns the scalar text fields that setString(int, String) writes, except field 117,
		// which getUid exposes instead; any other field gives null.
		String data;
		switch (a_Type) {
		case 105:
			// Native formatted Name
			data = _formattedName;
			break;
		case 107:
			data = mNickname;
			break;
		case 108:
			data = _note;
			break;
		case 116:
			// Mapped to Android's org title
			data = _title;
			break;

		default:
			data = null;
			break;
		}

		return data;
	}

	/**
	 * Set a date data
	 * 
	 * @param a_Type
	 *            The field type
	 * @param a_Date
	 *            The date in UTC format
	 */
	public void setDate(final int a_Type, final long a_Date) {
		// Converts a long date into the device's string form through IAndroidDevice; fields other
		// than 101 and 119 are ignored.
		switch (a_Type) {
		case 101:
			// Native's birthday (BDAY in vCard)
			this.mBirthday = this._pimList.getIAndroidDevice()
					.birthdayToDeviceFormat(a_Date);
			break;
		case 119:
			// Mapped to Android's anniversary
			this.mAnniversary = this._pimList.getIAndroidDevice()
					.birthdayToDeviceFormat(a_Date);
			break;
		default:
			break;
		}
	}

	/**
	 * Get a date data
	 * 
	 * @param a_Type
	 *            The field type
	 * @return The date in UTC format
	 */
	public long getDate(int a_Type) {
		// Turns the stored device strings back into long values through the same device helper;
		// field 114 parses _revision, which throws NumberFormatException when it is null or not
		// numeric, and unknown fields give 0.
		final long data;
		switch (a_Type) {
		case 101:
			data = this._pimList.getIAndroidDevice().birthdayFromDeviceFormat(
					this.mBirthday);
			break;
		case 119:
			data = this._pimList.getIAndroidDevice().birthdayFromDeviceFormat(
					this.mAnniversary);
			break;
		case 114:
			data = Long.parseLong(this._revision);
			break;
		default:
			data = 0;
			break;
		}

		return data;
	}

	/**
	 * Get a string data set given by comp index
	 * 
	 * @param a_Field
	 *            The data type
	 * @param a_Index
	 *            The component index
	 * @return The found data
	 */
	@Override
	public String getString(final int a_Field, final int a_Index) {
		// Scalar fields ignore the index and give their single value; list fields give the Data of
		// the entry at that index, or null when the array is missing or too short.
		final String data;
		switch (a_Field) {
		case 107:
		case 105:
		case 116:
		case 108:
			data = getString(a_Field);
			break;
		case 1100:
		case 100:
		case 118:
		case 103:
		case 115:
			// For addresses Data is only the first of the seven components (the POBOX column);
			// getStringArray returns the full set.
			TDataType temp[] = getDataType(a_Field);
			if ((temp != null) && (temp.length > a_Index)) {
				data = temp[a_Index].Data;
			} else
				data = null;
			break;

		default:
			data = null;
			break;
		}

		return data;
	}

	/**
	 * Selects the array behind a list field; setDataType is the matching writer, and both must
	 * cover the same five field numbers or values set through setString would be lost.
	 */
	private TDataType[] getDataType(int a_Type) {
		TDataType[] datatype;
		switch (a_Type) {

		case 1100:
			datatype = mIms;
			break;
		case 100:
			datatype = _address;
			break;
		case 118:
			datatype = mUrls;
			break;
		case 103:
			datatype = _emails;
			break;
		case 115:
			datatype = _phones;
			break;
		default:
			datatype = null;
			break;
		}

		return datatype;
	}

	/**
	 * Get the Android data type for a MPIM attribute
	 * 
	 * @param a_Field
	 *            The MPIM field number
	 * @param a_Attribute
	 *            The MPIM attribute
	 * @return The Android data type
	 */
	private int getAndroidAttribute(int a_Field, int a_Attribute) {
		// Converts an attribute into an Android type by exact match of the whole value, so a
		// combination that is not listed, such as phone attribute 520, gives 0 instead of a
		// partial type.
		switch (a_Field) {
		/* ANDROID-ADDRESS */
		case 100:
			switch (a_Attribute) {
			case 8:
				return StructuredPostal.TYPE_HOME;
			case 32:
				return StructuredPostal.TYPE_OTHER;
			case 512:
				return StructuredPostal.TYPE_WORK;
			default:
				break;
			}
			// Other address attributes use the URL mapping below
			break;
		/* ANDROID-EMAIL */
		case 103:
			switch (a_Attribute) {
			case 8:
				return Email.TYPE_HOME;
			case 16:
				return Email.TYPE_MOBILE;
			case 32:
				return Email.TYPE_OTHER;
			case 512:
				return Email.TYPE_WORK;
			default:
				return 0;
			}
		/* ANDROID-PHONE */
		case 115:
			// Combined phone attributes are listed as single values; for example 516 is 512 plus 4
			// and maps to TYPE_FAX_WORK, while 512 alone maps to TYPE_WORK.
			switch (a_Attribute) {
			case 1:
				return Phone.TYPE_ASSISTANT;
			case 2:
				return Phone.TYPE_CAR;
			case 8:
				return Phone.TYPE_HOME;
			case 12:
				return Phone.TYPE_FAX_HOME;
			case 16:
				return Phone.TYPE_MOBILE;
			case 32:
				return Phone.TYPE_OTHER;
			case 36:
				return Phone.TYPE_OTHER_FAX;
			case 64:
				return Phone.TYPE_PAGER;
			case 512:
				return Phone.TYPE_WORK;
			case 516:
				return Phone.TYPE_FAX_WORK;
			case 528:
				return Phone.TYPE_WORK_MOBILE;
			case 576:
				return Phone.TYPE_WORK_PAGER;
			case 1024:
				return Phone.TYPE_ISDN;
			case 2048:
				return Phone.TYPE_CALLBACK;
			case 4096:
				return Phone.TYPE_MAIN;
			case 4608:
				return Phone.TYPE_COMPANY_MAIN;
			case 8192:
				return Phone.TYPE_RADIO;
			case 16384:
				return Phone.TYPE_TELEX;
			case 32768:
				return Phone.TYPE_TTY_TDD;
			case 65536:
				return Phone.TYPE_MMS;
			default:
				return 0;
			}
		/* ANDROID-URL */
		case 118:
			break;
		/* ANDROID-IM */
		case 1100:
			// Only the low 16 bits are compared because getAndroidProtocol reads the protocol from
			// the high bits; for example 0x4000008 keeps 8 and maps to Im.TYPE_HOME.
			switch (a_Attribute & 0xFFFF) {
			case 8:
				return Im.TYPE_HOME;
			case 32:
				return Im.TYPE_OTHER;
			case 512:
				return Im.TYPE_WORK;
			default:
				return 0;
			}
		default:
			return 0;
		}

		// Reached only for field 118 and for address attributes not matched above; for example
		// address attribute 1 ends here and returns Website.TYPE_HOMEPAGE.
		switch (a_Attribute) {
		case 1:
			return Website.TYPE_HOMEPAGE;
		case 2:
			return Website.TYPE_BLOG;
		case 4:
			return Website.TYPE_PROFILE;
		case 8:
			return Website.TYPE_HOME;
		case 16:
			return Website.TYPE_FTP;
		case 32:
			return Website.TYPE_OTHER;
		case 512:
			return Website.TYPE_WORK;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Get the MPIM attribute for an Android data type
	 * 
	 * @param a_Field
	 *            The MPIM field number
	 * @param a_AndroidType
	 *            The Android data type
	 * @return The MPIM attribute
	 */
	private int getAttributeFromType(int a_Field, int a_AndroidType) {
		// Inverse of getAndroidAttribute, used to build the attribute that IFields.isSupported
		// checks during load and update; for example phone TYPE_WORK_MOBILE gives 528, and 528
		// maps back to TYPE_WORK_MOBILE.
		switch (a_Field) {
		/* ANDROID-ADDRESS */
		case 100:
			switch (a_AndroidType) {
			case StructuredPostal.TYPE_HOME:
				return 8;
			case StructuredPostal.TYPE_WORK:
				return 512;
			case StructuredPostal.TYPE_OTHER:
				return 32;
			default:
				break;
			}
			// Other address types use the URL mapping below
			break;
		/* ANDROID-EMAIL */
		case 103:
			switch (a_AndroidType) {
			case Email.TYPE_HOME:
				return 8;
			case Email.TYPE_WORK:
				return 512;
			case Email.TYPE_OTHER:
				return 32;
			case Email.TYPE_MOBILE:
				return 16;
			default:
				return 0;
			}
		/* ANDROID-PHONE */
		case 115:
			switch (a_AndroidType) {
			case Phone.TYPE_HOME:
				return 8;
			case Phone.TYPE_MOBILE:
				return 16;
			case Phone.TYPE_WORK:
				return 512;
			case Phone.TYPE_FAX_WORK:
				return 516;
			case Phone.TYPE_FAX_HOME:
				return 12;
			case Phone.TYPE_PAGER:
				return 64;
			case Phone.TYPE_OTHER:
				return 32;
			case Phone.TYPE_CALLBACK:
				return 2048;
			case Phone.TYPE_CAR:
				return 2;
			case Phone.TYPE_COMPANY_MAIN:
				return 4608;
			case Phone.TYPE_ISDN:
				return 1024;
			case Phone.TYPE_MAIN:
				return 4096;
			case Phone.TYPE_OTHER_FAX:
				return 36;
			case Phone.TYPE_RADIO:
				return 8192;
			case Phone.TYPE_TELEX:
				return 16384;
			case Phone.TYPE_TTY_TDD:
				return 32768;
			case Phone.TYPE_WORK_MOBILE:
				return 528;
			case Phone.TYPE_WORK_PAGER:
				return 576;
			case Phone.TYPE_ASSISTANT:
				return 1;
			case Phone.TYPE_MMS:
				return 65536;
			default:
				return 0;
			}
		/* ANDROID-URL */
		case 118:
			break;
		default:
			return 0;
		}

		// Reached for URLs and for address types not matched above, using the same values as the
		// URL branch of getAndroidAttribute.
		switch (a_AndroidType) {
		case Website.TYPE_HOMEPAGE:
			return 1;
		case Website.TYPE_BLOG:
			return 2;
		case Website.TYPE_PROFILE:
			return 4;
		case Website.TYPE_HOME:
			return 8;
		case Website.TYPE_WORK:
			return 512;
		case Website.TYPE_FTP:
			return 16;
		case Website.TYPE_OTHER:
			return 32;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Get the Android protocol for a attribute field
	 * 
	 * @param a_Attribute
	 *            The MPIM attribute
	 * @return The Android protocol
	 */
	private int getAndroidProtocol(final int a_Attribute) {
		// Reads only the high 16 bits and needs an exact match, so an attribute carrying two
		// protocol bits, or none, gives -1.
		int protocol;

		switch (a_Attribute & 0xFFFF0000) {
		case 0x10000:
			protocol = Im.PROTOCOL_AIM;
			break;
		case 0x20000:
			protocol = Im.PROTOCOL_ICQ;
			break;
		case 0x40000:
			protocol = Im.PROTOCOL_JABBER;
			break;
		/* MSN */
		case 0x80000:
			protocol = Im.PROTOCOL_MSN;
			break;
		/* YAHOO */
		case 0x400000:
			protocol = Im.PROTOCOL_YAHOO;
			break;
		case 0x1000000:
			protocol = Im.PROTOCOL_GOOGLE_TALK;
			break;
		/* QQ */
		case 0x2000000:
			protocol = Im.PROTOCOL_QQ;
			break;
		/* SKYPE */
		case 0x4000000:
			protocol = Im.PROTOCOL_SKYPE;
			break;
		case 0x8000000:
			protocol = Im.PROTOCOL_NETMEETING;
			break;
		default:
			protocol = -1; // Custom is not supported!
			break;
		}

		return protocol;
	}

	/**
	 * Get the MPIM attribute for an Android IM type and protocol
	 * 
	 * @param a_AndroidType
	 *            The Android IM type
	 * @param a_Protocol
	 *            The Android protocol
	 * @return The MPIM attribute
	 */
	private int getAttributeFromTypeAndProtocol(final int a_AndroidType,
			final String a_Protocol) {
		// Builds the attribute for an IM row: the type bits (8, 512 or 32) in the low half, ORed
		// with one protocol bit; for example TYPE_HOME with the Skype protocol string gives 8 |
		// 0x4000000.
		int attribute;

		switch (a_AndroidType) {

		case Im.TYPE_HOME:
			/* HOME */
			attribute = 8;
			break;
		case Im.TYPE_WORK:
			/* WORK */
			attribute = 512;
			break;
		case Im.TYPE_OTHER:
			attribute = 32;
			break;
		default:
			attribute = 0;
			break;
		}

		if (a_Protocol != null) {
			// The protocol is stored as a decimal string, so a non-numeric value throws
			// NumberFormatException; the string "-1" that setString stores for an unmatched
			// protocol reaches the default branch and adds no protocol bit.
			int protocol = Integer.parseInt(a_Protocol);
			switch (protocol) {
			case Im.PROTOCOL_AIM:
				attribute |= 0x10000;
				break;
			/* MSN */
			case Im.PROTOCOL_MSN:
				attribute |= 0x80000;
				break;
			/* YAHOO */
			case Im.PROTOCOL_YAHOO:
				attribute |= 0x400000;
				break;
			/* SKYPE */
			case Im.PROTOCOL_SKYPE:
				attribute |= 0x4000000;
				break;
			/* QQ */
			case Im.PROTOCOL_QQ:
				attribute |= 0x2000000;
				break;
			case Im.PROTOCOL_GOOGLE_TALK:
				attribute |= 0x1000000;
				break;
			case Im.PROTOCOL_ICQ:
				attribute |= 0x20000;
				break;
			case Im.PROTOCOL_JABBER:
				attribute |= 0x40000;
				break;
			case Im.PROTOCOL_NETMEETING:
				attribute |= 0x8000000;
				break;

			default:
				break;
			}
		}
		return attribute;
	}

	/**
	 * Set a data
	 * 
	 * @param a_Field
	 *            The data type
	 * @param a_DataType
	 *            The data table
	 */
	private void setDataType(final int a_Field, final TDataType[] a_DataType) {
		// Writer counterpart of getDataType; unknown fields are ignored, so values set for them
		// are dropped.
		switch (a_Field) {
		case 115:
			this._phones = a_DataType;
			break;
		case 103:
			this._emails = a_DataType;
			break;
		case 100:
			this._address = a_DataType;
			break;
		case 118:
			this.mUrls = a_DataType;
			break;
		case 1100:
			this.mIms = a_DataType;
			break;
		default:
			break;
		}
	}

	/**
	 * Get the attributes for component of a field
	 * 
	 * @param a_Field
	 *            The data type
	 * @param a_Index
	 *            The component index
	 * @return The found attributes
	 */
	@Override
	public int getAttributes(final int a_Field, final int a_Index) {
		// List fields give the attribute rebuilt from the stored Android type, and IMs also fold
		// in the protocol; an index beyond the array gives 0.
		final int attribute;
		switch (a_Field) {
		case 1100:
		case 100:
		case 118:
		case 103:
		case 115:
			TDataType temp[] = getDataType(a_Field);
			if ((temp != null) && (temp.length > a_Index)) {
				// IM entries keep the protocol in Data2, so their attribute depends on both type
				// and protocol and not on type alone.
				if (a_Field == 1100)
					attribute = getAttributeFromTypeAndProtocol(
							temp[a_Index].Type, temp[a_Index].Data2);
				else
					attribute = getAttributeFromType(a_Field, temp[a_Index].Type);
			} else
				attribute = 0;
			break;
		case 110: {
			// The photo attribute is 2 when the bytes start with the PNG signature and 1 for any
			// other non-empty photo.
			if ((this._photoData != null) && (this._photoData.length > 0)) {
				if (isPngPhoto())
					attribute = 2;
				else
					attribute = 1;
			} else {
				attribute = 0;
			}
		}
			break;
		case 114:
		case 106:
		case 107:
		case 101:
		case 105:
		case 109:
		case 108:
		case 116:
		case 1300:
		case 1310:
			attribute = 0;
			break;
		default:
			attribute = 0;
			break;
		}

		return attribute;
	}

	/**
	 * Needs at least eight bytes; shorter data is never reported as PNG, so getAttributes gives 1
	 * for it.
	 */
	private boolean isPngPhoto() {
		// PNG signature check
		return (this._photoData != null && this._photoData.length >= 8
				&& this._photoData[0] == (byte) 0x89
				&& this._photoData[1] == 0x50 && this._photoData[2] == 0x4e
				&& this._photoData[3] == 0x47 && this._photoData[4] == 0x0d
				&& this._photoData[5] == 0x0a && this._photoData[6] == 0x1a && this._photoData[7] == 0x0a);
	}

	/**
	 * Get stored fields
	 * 
	 * @return The table containing stored fields
	 */
	@Override
	public int[] getFields() {
		// Lists only the fields that currently hold a value; count is both the write position and
		// the number of filled entries.
		int count = 0;

		final int[] fieldSupported = BContact._supportedFields;

		int addCount = 0;
		if (mListIAdditionalPIM != null)
			addCount = mListIAdditionalPIM.supportedFieldsCount();
		// Sized for the largest possible list: every field this method can add plus the slots the
		// additional helper says it may fill.
		final int[] field = new int[fieldSupported.length + addCount];

		if ((_formattedName != null) && (_formattedName.length() > 0))
			field[count++] = 105;
		if (mName != null)
			field[count++] = 106;
		if ((mNickname != null) && (mNickname.length() > 0))
			field[count++] = 107;
		if ((_org != null) && (_org.length() > 0))
			field[count++] = 109;
		if ((_title != null) && (_title.length() > 0))
			field[count++] = 116;
		if ((_phones != null) && (_phones.length > 0))
			field[count++] = 115;
		if ((_emails != null) && (_emails.length > 0))
			field[count++] = 103;
		if ((mIms != null) && (mIms.length > 0))
			field[count++] = 1100;

		if ((_note != null) && (_note.length() > 0))
			field[count++] = 108;
		if ((_address != null) && (_address.length > 0))
			field[count++] = 100;
		if ((mBirthday != null) && (mBirthday.length() > 0))
			field[count++] = 101;

		if ((mAnniversary != null) && (mAnniversary.length() > 0))
			field[count++] = 119;

		if ((mUrls != null) && (mUrls.length > 0))
			field[count++] = 118;
		if ((_photoData != null) && (_photoData.length > 0))
			field[count++] = 110;

		// Favorite Info
		field[count++] = 1315;

		// The helper writes its own field numbers from position count onward and returns the new
		// count, using the slots reserved when the array was sized.
		if (mListIAdditionalPIM != null) {
			count = mListIAdditionalPIM.getFields(field, count);
		}

		// Copies the filled prefix into an exact-size array so callers never see trailing zero
		// entries.
		if (count < field.length) // check if some fields were not supported by
			// device
		{
			final int[] supportedfield = new int[count];
			for (int i = 0; i < supportedfield.length; i++)
				supportedfield[i] = field[i];
			return supportedfield;
		}
		return field;
	}

	/**
	 * Get the number of value stored for a data
	 * 
	 * @param a_Field
	 *            The data type
	 * @return The number of value for given field
	 */
	@Override
	public int countValues(final int a_Field) {
		// Scalar fields count as 0 or 1, list fields as their array length, and an empty string
		// counts as absent.
		final int count;
		switch (a_Field) {
		case 115:
			count = (this._phones == null || this._phones.length == 0) ? 0
					: this._phones.length;
			break;
		case 1100:
			// Same result as the other list cases: an empty array already has length 0.
			count = (this.mIms == null) ? 0 : this.mIms.length;
			break;
		case 103:
			count = (this._emails == null || this._emails.length == 0) ? 0
					: this._emails.length;
			break;
		case 100:
			count = (this._address == null || this._address.length == 0) ? 0
					: this._address.length;
			break;
		case 118:
			count = (this.mUrls == null) ? 0 : this.mUrls.length;
			break;
		case 107:
			/** Only the first value shall be returned */
			count = (this.mNickname == null || this.mNickname.length() == 0) ? 0
					: 1;
			break;
		case 105:
			count = (this._formattedName == null || this._formattedName
					.length() == 0) ? 0 : 1;
			break;
		case 106:
			count = (this.mName == null) ? 0 : 1;
			break;
		case 116:
			/** Only the first value shall be returned */
			count = (this._title == null || this._title.length() == 0) ? 0 : 1;
			break;
		case 114:
			/** Only the first value shall be returned */
			count = (this._revision == null || this._revision.length() == 0) ? 0
					: 1;
			break;
		case 108:
			/** Only the first value shall be returned */
			count = (this._note == null || this._note.length() == 0) ? 0 : 1;
			break;
		case 109:
			/** Only the first value shall be returned */
			count = (this._org == null || this._org.length() == 0) ? 0 : 1;
			break;
		case 101:
			/** Only the first value shall be returned */
			count = (this.mBirthday == null || this.mBirthday.length() == 0) ? 0
					: 1;
			break;
		case 119:
			/** Only the first value shall be returned */
			count = (this.mAnniversary == null || this.mAnniversary.length() == 0) ? 0
					: 1;
			break;
		case 110:
			/** Only the first value shall be returned */
			count = (this._photoData == null || this._photoData.length == 0) ? 0
					: 1;
			break;
		case 1315:
			/** Only the first value shall be returned */
			count = 1;
			break;
		default:
			// Fields 1300 and 1310 belong to the additional helper and count 0 when there is none.
			if (a_Field == 1300 && mListIAdditionalPIM != null) {
				count = mListIAdditionalPIM.countValues(a_Field);
			} else if (a_Field == 1310 && mListIAdditionalPIM != null) {
				count = mListIAdditionalPIM.countValues(a_Field);
			} else {
				count = 0;
			}
			break;
		}

		return count;
	}

	/**
	 * Get the ID of the current item, the raw contact ID
	 * 
	 * @return The ID as String
	 */
	@Override
	public String getId() {
		// Gives -1 for a contact that create has not yet stored.
		return Long.toString(_rawContactId);
	}

	/**
	 * Get the UID of the current item
	 * 
	 * @return The UID as String
	 */
	@Override
	public String getUid() {
		return this.mUid;
	}

	/**
	 * Create an Android contact
	 * 
	 * @throws PIMException
	 *             The contact could not be created
	 */
	public void create() throws PIMException {
		// Builds one batch: the raw contact insert first, then one data-row insert per value held.
		// A data row is added only when its field is non-null, and list entries are inserted
		// without any IFields filter.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// The contact doesn't exist yet so we have to insert the row and get
		// the new Uri
		ContentProviderOperation contact = ContentProviderOperation
				.newInsert(
						this._pimList.addCallerIsSyncAdapter(this._pimList
								.getSyncAccountManager().getContactRawUri()))
				.withValue(RawContacts.STARRED, Integer.valueOf(mStarred))
				.build();

		// Must stay at position 0: every data insert below uses
		// withValueBackReference(Data.RAW_CONTACT_ID, 0), which takes the new raw contact id from
		// result 0 of the same batch. Moving it would attach rows to the wrong result.
		ops.add(contact);

		// The five name parts map in order to family, given, middle, prefix and suffix, matching
		// setStringArray field 106.
		if (mName != null) {
			ContentProviderOperation itemStructName = ContentProviderOperation
					.newInsert(
							this._pimList
									.addCallerIsSyncAdapter(Data.CONTENT_URI))
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(
							Data.MIMETYPE,
							StructuredName.CONTENT_ITEM_TYPE)
					.withValue(
							StructuredName.FAMILY_NAME,
							mName.Data)
					.withValue(
							StructuredName.GIVEN_NAME,
							mName.Data2)
					.withValue(
							StructuredName.MIDDLE_NAME,
							mName.Data3)
					.withValue(
							StructuredName.PREFIX,
							mName.Data4)
					.withValue(
							StructuredName.SUFFIX,
							mName.Data5).build();
			ops.add(itemStructName);

		}

		// Only null is checked here, so an empty nickname string still produces a row.
		if (mNickname != null) {
			ContentProviderOperation itemNickName = ContentProviderOperation
					.newInsert(
							this._pimList
									.addCallerIsSyncAdapter(Data.CONTENT_URI))
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(
							Data.MIMETYPE,
							Nickname.CONTENT_ITEM_TYPE)
					.withValue(
							/*Nickname.NAME*/
							Data.DATA1,
							mNickname).build();
			ops.add(itemNickName);
		}

		// One organisation row holds both company and title, written when either one is present
		// and always typed as work.
		if (_org != null || _title != null) {
			ContentProviderOperation itemName = ContentProviderOperation
					.newInsert(
							this._pimList
									.addCallerIsSyncAdapter(Data.CONTENT_URI))
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)

					.withValue(
							Data.MIMETYPE,
							Organization.CONTENT_ITEM_TYPE)

					.withValue(
							/*Organization.COMPANY*/
							Data.DATA1,
							_org)
					.withValue(
							/*Organization.TITLE*/
							Data.DATA4,
							_title)
					.withValue(
							/*Organization.TYPE*/
							Data.DATA2,
							Integer.valueOf(Organization.TYPE_WORK)).build();

			ops.add(itemName);
		}

		if (_note != null) {
			ContentProviderOperation itemNote = ContentProviderOperation
					.newInsert(
							this._pimList
									.addCallerIsSyncAdapter(Data.CONTENT_URI))
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(
							Data.MIMETYPE,
							Note.CONTENT_ITEM_TYPE)
					.withValue(
							/*Note.NOTE*/
							Data.DATA1,
							_note).build();
			ops.add(itemNote);
		}

		// Every phone entry is inserted with its Android type, even one whose number is null;
		// update skips such entries.
		if (_phones != null) {
			for (TDataType p : _phones) {
				// add number
				ContentProviderOperation itemNumber = ContentProviderOperation
						.newInsert(
								this._pimList
										.addCallerIsSyncAdapter(Data.CONTENT_URI))
						.withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(
								Data.MIMETYPE,
								Phone.CONTENT_ITEM_TYPE)
						.withValue(
								/*Phone.NUMBER*/
								Data.DATA1,
								p.Data)
						.withValue(
								/*Phone.TYPE*/
								Data.DATA2,
								Integer.valueOf(p.Type)).build();
				ops.add(itemNumber);
			}
		}

		if (_emails != null) {
			for (TDataType e : _emails) {
				// add email
				ContentProviderOperation itemEmail = ContentProviderOperation
						.newInsert(
								this._pimList
										.addCallerIsSyncAdapter(Data.CONTENT_URI))
						.withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(
								Data.MIMETYPE,
								Email.CONTENT_ITEM_TYPE)
						.withValue(
								/*Email.DATA*/
								Data.DATA1,
								e.Data)
						.withValue(
								/*Email.TYPE*/
								Data.DATA2,
								Integer.valueOf(e.Type)).build();
				ops.add(itemEmail);
			}
		}

		// Data2 holds the protocol as a decimal string and goes to the protocol column as it is.
		if (mIms != null) {
			for (TDataType im : mIms) {
				// add IM
				ContentProviderOperation itemIm = ContentProviderOperation
						.newInsert(
								this._pimList
										.addCallerIsSyncAdapter(Data.CONTENT_URI))
						.withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(
								Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
						.withValue(
								/*Im.TYPE*/
								Data.DATA2,
								Integer.valueOf(im.Type))
						.withValue(
								/*Im.DATA*/
								Data.DATA1,
								im.Data)
								.withValue(
									/*Im.PROTOCOL*/
								Data.DATA5,
									im.Data2).build();

				ops.add(itemIm);
			}
		}

		// Data to Data7 map in order to POBOX, NEIGHBORHOOD, STREET, CITY, REGION, POSTCODE and
		// COUNTRY, which is the order setStringArray field 100 and getStringArray use.
		if (_address != null) {
			for (TDataType a : _address) {
				// add address
				ContentProviderOperation itemAddr = ContentProviderOperation
						.newInsert(
								this._pimList
										.addCallerIsSyncAdapter(Data.CONTENT_URI))
						.withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(
								Data.MIMETYPE,
								StructuredPostal.CONTENT_ITEM_TYPE)
						.withValue(
								StructuredPostal.TYPE,
								Integer.valueOf(a.Type))
						.withValue(
								/*StructuredPostal.POBOX*/
								Data.DATA5,
								a.Data)
						.withValue(
								/*StructuredPostal.NEIGHBORHOOD*/
								Data.DATA6,
								a.Data2)
						.withValue(
								/*StructuredPostal.STREET*/
								Data.DATA4,
								a.Data3)
						.withValue(
								/*StructuredPostal.CITY*/
								Data.DATA7,
								a.Data4)
						.withValue(
								/*StructuredPostal.REGION*/
								Data.DATA8,
								a.Data5)
						.withValue(
								/*StructuredPostal.POSTCODE*/
								Data.DATA9,
								a.Data6)
								.withValue(
									/*StructuredPostal.COUNTRY*/
									Data.DATA10,
									a.Data7).build();
				ops.add(itemAddr);
			}
		}
		// The photo bytes go in unchanged, with no size or format check.
		if (_photoData != null) {
			ContentProviderOperation itemPhoto = ContentProviderOperation
					.newInsert(
							this._pimList
									.addCallerIsSyncAdapter(Data.CONTENT_URI))
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(
							Data.MIMETYPE,
							Photo.CONTENT_ITEM_TYPE)
					.withValue(
							/*Photo.PHOTO*/
							Data.DATA15,
							_photoData).build();
			ops.add(itemPhoto);
		}

		// Birthday and anniversary share the Event mimetype and differ only by the Event type
		// value.
		if (mBirthday != null) {
			ContentProviderOperation itemBirthday = ContentProviderOperation
					.newInsert(
							this._pimList
									.addCallerIsSyncAdapter(Data.CONTENT_URI))
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(
							Data.MIMETYPE,
							Event.CONTENT_ITEM_TYPE)
					.withValue(
							/*Event.START_DATE*/
							Data.DATA1,
							mBirthday)
					.withValue(
							/*Event.TYPE*/
							Data.DATA2,
							Integer.valueOf(Event.TYPE_BIRTHDAY)).build();

			ops.add(itemBirthday);
		}

		if (mAnniversary != null) {
			ContentProviderOperation itemAnni = ContentProviderOperation
					.newInsert(
							this._pimList
									.addCallerIsSyncAdapter(Data.CONTENT_URI))
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(
							Data.MIMETYPE,
							Event.CONTENT_ITEM_TYPE)
					.withValue(
							/*Event.START_DATE*/
							Data.DATA1,
							mAnniversary)
					.withValue(
							/*Event.TYPE*/
							Data.DATA2,
							Integer.valueOf(Event.TYPE_ANNIVERSARY)).build();

			ops.add(itemAnni);
		}

		// Each URL keeps its Android type, as set through getAndroidAttribute for field 118.
		if (mUrls != null) {
			for (TDataType u : mUrls) {
				// add URL
				ContentProviderOperation itemWeb = ContentProviderOperation
						.newInsert(
								this._pimList
										.addCallerIsSyncAdapter(Data.CONTENT_URI))
						.withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(
								Data.MIMETYPE,
								Website.CONTENT_ITEM_TYPE)
						.withValue(
								/*Website.URL*/
								Data.DATA1,
								u.Data)
						.withValue(
								/*Website.TYPE*/
								Data.DATA2,
								Integer.valueOf(u.Type)).build();
				ops.add(itemWeb);
			}
		}

		// Any exception from applyBatch or later, including the PIMException thrown here for a
		// null URI, is caught below and rethrown as a new PIMException with code 1.
		try {
			ContentProviderResult[] res = this._context.getContentResolver()
			.applyBatch(ContactsContract.AUTHORITY, ops);

			// Success means one result per operation. If the result count differs, the raw contact
			// was created (result 0 has a URI) and there is more than one result, the raw contact
			// is deleted again; any other mismatch leaves the contact unchanged and raises
			// nothing.
			if ((res != null) && (res.length == ops.size())) {
				this._contactUri = res[0].uri;

				if (this._contactUri == null)
					throw new PIMException("Can not create new contact", 1);

				// From here the contact refers to the stored row, so a later save goes to update
				// instead of create.
				this._rawContactId = parseContactUri(this._contactUri);
				/** call specific of Add Phone Pims **/
				if (mListIAdditionalPIM != null) {
					try {
						// The helper is saved with true here and false in update; a failure there
						// is only logged and does not undo the created contact.
						mListIAdditionalPIM.save(_contactUri, mUid, true);
					} catch (Throwable ee) {
						Log.e("MOBILEBACKUP_SRV", "create contact", ee);
					}
				}

			} else if ((res != null) && (res.length > 1) && (res[0].uri != null)) {
				// The RawContact was created but other parts failed
				// --> remove the RawContact
				BContact.deleteContact(this._context, this._pimList, BContact
						.parseContactUri(res[0].uri));
			}
		} catch (Exception e2) {
			throw new PIMException("Can not create new contact", 1);
		}

	}

	/**
	 * Update an Android contact
	 * 
	 * @param a_Fields
	 *            The fields to update
	 * @throws PIMException
	 *             The contact could not be updated
	 */
	public void update(final IFields a_Fields) throws PIMException {
		// Compares every existing data row of the raw contact with the local fields and queues
		// updates, deletes and inserts so the device matches. Rows of unsupported types or
		// attributes are left alone. Scalar fields use a done flag so that only the first matching
		// row is handled, and list fields pair device rows with local entries by type and
		// occurrence.
		boolean nameDone = false;
		boolean nicknameDone = false;
		boolean orgDone = false;
		boolean noteDone = false;
		boolean anniversaryDone = false;
		boolean birthdayDone;
		boolean photoDone = false;
		// One counter per type: the nth device row of a type is paired with the nth local entry of
		// the same type, through getPhoneNumber, getEmail, getIm or getUrl.
		final Map<Integer, Integer> phoneTypes = new HashMap<Integer, Integer>(
				BContact.phoneTypes.length);
		final Map<Integer, Integer> emailTypes = new HashMap<Integer, Integer>(
				BContact.emailTypes.length);
		final Map<Integer, Integer> imTypes = new HashMap<Integer, Integer>(
				BContact.imTypes.length);
		final Map<Integer, Integer> webTypes = new HashMap<Integer, Integer>(
				BContact.urlTypes.length);
		// Flags telling which address (7) and name (5) components the peer supports; they are
		// indexed 0 to 6 and 0 to 4 below, and unsupported components are neither compared nor
		// written.
		boolean addrSupComps[] = a_Fields.getSupportedComponents(100);
		boolean nameSupComps[] = a_Fields.getSupportedComponents(106);

		final Cursor oldCont = _context.getContentResolver().query(
				_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI),
				null, Data.RAW_CONTACT_ID + "=?",
				new String[] { String.valueOf(this._rawContactId) }, null);

		// With no cursor, or no data rows, the contact is inserted as new by create, which ignores
		// a_Fields.
		if (oldCont == null)
			this.create();
		else if (!oldCont.moveToFirst()) {
			oldCont.close();
			this.create();
		} else {

			// Collects the local entries already paired with a device row so the insert pass at
			// the end skips them; it is checked with ArrayList.contains.
			final ArrayList<TDataType> processedData = new ArrayList<TDataType>(
					oldCont.getCount());

			final ArrayList<TDataId> address_Id = new ArrayList<TDataId>(4);

			/*
			 * native function that replaces all contacts fields... this
			 * algorithm build update / insert / delete requests to modify the
			 * current database value to match the given list of fields
			 */
			final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// When the device does not support field 101 the birthday counts as done from the
			// start, so birthday rows are not touched and no birthday is inserted.
			birthdayDone = !_pimList.getIAndroidDevice().supportField(101);

			try {
			do {
				final String dataType = oldCont.getString(oldCont
						.getColumnIndex(Data.MIMETYPE));

				// Only the first organisation row is examined; later ones go to the general
				// branch, match none of its types and stay as they are. This branch does not
				// consult IFields.
				if (!orgDone
						&& Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(dataType)) {
					final long dataId = oldCont.getLong(oldCont
							.getColumnIndex(Data._ID));

					// With neither company nor title held locally, the device row is deleted.
					if ((_org == null) && (_title == null)) {
						ops.add(ContentProviderOperation.newDelete(
								this._pimList.addCallerIsSyncAdapter(ContentUris
										.withAppendedId(Data.CONTENT_URI, dataId)))
										.build());
						orgDone = true;
					} else {
						final String a_Org = oldCont.getString(oldCont
								.getColumnIndex(/*Organization.COMPANY*/Data.DATA1));

						final String a_Title = oldCont.getString(oldCont
								.getColumnIndex(/*Organization.TITLE*/Data.DATA4));
						// Null-safe comparison: both null gives false, so no change; for example
						// local "Acme" against device "Acme" gives false, and against null gives
						// true.
						boolean orgModified = (((_org == null) && (a_Org == null)) ? false
								: !((a_Org != null) && (a_Org.equals(_org))));
						boolean titleModified = (((_title == null) && (a_Title == null)) ? false
								: !((a_Title != null) && (a_Title.equals(_title))));

						if (orgModified || titleModified) {
							// The organisation has been modified
							ops.add(ContentProviderOperation
									.newUpdate(
											_pimList.addCallerIsSyncAdapter(ContentUris
													.withAppendedId(
															Data.CONTENT_URI,
															dataId)))
															.withValue(
																	/*Organization.COMPANY*/
																	Data.DATA1,
																	_org)
																	.withValue(
																			/*Organization.TITLE*/
																			Data.DATA4,
																			_title).build());
						}
						// Else the organisation is identical,
						// the update is not necessary
						orgDone = true;
					}
				} else if (!nicknameDone
						&& Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(dataType)
						&& a_Fields.isSupported(107, 0)) {
					final long dataId = oldCont.getLong(oldCont
							.getColumnIndex(Data._ID));

					// With a local nickname the first row is updated if needed and later nickname
					// rows are kept. With none, each nickname row is deleted, since the done flag
					// stays false.
					if (mNickname != null) {
						final String a_NickName = oldCont.getString(oldCont
								.getColumnIndex(/*Nickname.NAME*/Data.DATA1));
						boolean nicknameModified = !((a_NickName != null) && (a_NickName
								.equals(mNickname)));

						if (nicknameModified) {
							// The nickname has been modified
							ops.add(ContentProviderOperation
									.newUpdate(
											_pimList.addCallerIsSyncAdapter(ContentUris
													.withAppendedId(
															Data.CONTENT_URI,
															dataId))).withValue(
																	/*Nickname.NAME*/
																	Data.DATA1,
																	mNickname).build());
						}

						// Else the nickname does exist and is equal
						// the update is not necessary
						nicknameDone = true;
					} else {
						ops.add(ContentProviderOperation.newDelete(
								this._pimList.addCallerIsSyncAdapter(ContentUris
										.withAppendedId(Data.CONTENT_URI, dataId)))
										.build());
					}
				} else if (!noteDone
						&& Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(dataType)
						&& a_Fields.isSupported(108, 0)) {
					final long dataId = oldCont.getLong(oldCont
							.getColumnIndex(Data._ID));

					if (_note != null) {
						final String a_Note = oldCont.getString(oldCont
								.getColumnIndex(/*Note.NOTE*/Data.DATA1));
						boolean noteModified = !((a_Note != null) && (a_Note
								.equals(_note)));

						if (noteModified) {
							// The note has been modified
							ops.add(ContentProviderOperation
									.newUpdate(
											this._pimList.addCallerIsSyncAdapter(ContentUris
													.withAppendedId(
															Data.CONTENT_URI,
															dataId)))
															.withValue(
																	/*Note.NOTE*/
																	Data.DATA1,
																	_note).build());
						}

						// Else the note does exist and the note is equal
						// the update is not necessary
						noteDone = true;
					} else {
						ops.add(ContentProviderOperation.newDelete(
								this._pimList.addCallerIsSyncAdapter(ContentUris
										.withAppendedId(Data.CONTENT_URI, dataId)))
										.build());
					}
				} else if (!nameDone
						&& StructuredName.CONTENT_ITEM_TYPE
						.equalsIgnoreCase(dataType)) {
					final long dataId = oldCont.getLong(oldCont
							.getColumnIndex(Data._ID));

					// With no local name every structured name row is deleted, because nameDone
					// stays false in that case.
					if (mName != null) {
						String lastNameAndroid = oldCont.getString(oldCont
								.getColumnIndex(StructuredName.FAMILY_NAME));
						String firstNameAndroid = oldCont.getString(oldCont
								.getColumnIndex(StructuredName.GIVEN_NAME));
						String middleNameAndroid = oldCont.getString(oldCont
								.getColumnIndex(StructuredName.MIDDLE_NAME));
						String prefixAndroid = oldCont.getString(oldCont
								.getColumnIndex(StructuredName.PREFIX));
						String suffixAndroid = oldCont.getString(oldCont
								.getColumnIndex(StructuredName.SUFFIX));

						// A component counts only when the peer supports it; both null counts as
						// equal, so a name that differs only in an unsupported part causes no
						// update.
						boolean lnModified = (nameSupComps[0] && (((lastNameAndroid == null) && (mName.Data == null)) ? false
								: !((lastNameAndroid != null) && (lastNameAndroid
										.equals(mName.Data)))));
						boolean fnModified = (nameSupComps[1] && (((firstNameAndroid == null) && (mName.Data2 == null)) ? false
								: !((firstNameAndroid != null) && (firstNameAndroid
										.equals(mName.Data2)))));
						boolean mnModified = (nameSupComps[2] && (((middleNameAndroid == null) && (mName.Data3 == null)) ? false
								: !((middleNameAndroid != null) && (middleNameAndroid
										.equals(mName.Data3)))));
						boolean pNModified = (nameSupComps[3] && (((prefixAndroid == null) && (mName.Data4 == null)) ? false
								: !((prefixAndroid != null) && (prefixAndroid
										.equals(mName.Data4)))));
						boolean sNModified = (nameSupComps[4] && (((suffixAndroid == null) && (mName.Data5 == null)) ? false
								: !((suffixAndroid != null) && (suffixAndroid
										.equals(mName.Data5)))));
						if (lnModified || fnModified || mnModified || pNModified
								|| sNModified) {
							// Only supported components are written, so device values of
							// unsupported parts survive the update.
							ContentProviderOperation.Builder update = ContentProviderOperation
									.newUpdate(
											_pimList.addCallerIsSyncAdapter(ContentUris
													.withAppendedId(
															Data.CONTENT_URI,
															dataId)));

							if (nameSupComps[0])
								update = update
								.withValue(
										StructuredName.FAMILY_NAME,
										mName.Data);
							if (nameSupComps[1])
								update = update
								.withValue(
										StructuredName.GIVEN_NAME,
										mName.Data2);
							if (nameSupComps[2])
								update = update
								.withValue(
										StructuredName.MIDDLE_NAME,
										mName.Data3);
							if (nameSupComps[3])
								update = update
								.withValue(
										StructuredName.PREFIX,
										mName.Data4);
							if (nameSupComps[4])
								update = update
								.withValue(
										StructuredName.SUFFIX,
										mName.Data5);

							ops.add(update.build());
						}

						// Else the name does exist and is equal
						// the update is not necessary
						nameDone = true;
					} else {
						ops.add(ContentProviderOperation.newDelete(
								this._pimList.addCallerIsSyncAdapter(ContentUris
										.withAppendedId(Data.CONTENT_URI, dataId)))
										.build());
					}
				} else if (!photoDone
						&& Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(dataType)
						&& a_Fields.isSupported(110, 0)) {
					final long dataId = oldCont.getLong(oldCont
							.getColumnIndex(Data._ID));

					// The photo is rewritten on every update, with no comparison against the
					// stored bytes.
					if (_photoData != null) {
						final byte[] processedPhoto = _photoData;
						ops.add(ContentProviderOperation
								.newUpdate(
										_pimList.addCallerIsSyncAdapter(ContentUris
												.withAppendedId(
														Data.CONTENT_URI,
														dataId)))
														.withValue(
																/*Photo.PHOTO*/
																Data.DATA15,
																processedPhoto)
																.build());
						photoDone = true;
					} else {
						ops.add(ContentProviderOperation.newDelete(
								this._pimList.addCallerIsSyncAdapter(ContentUris
										.withAppendedId(Data.CONTENT_URI, dataId)))
										.build());
					}
				} else if (birthdayDone
						&& anniversaryDone
						|| !Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(dataType)) {
					// Reached by every non-Event row, and by Event rows once both dates are done,
					// because && binds tighter than ||; the inner checks dispatch by mimetype, and
					// rows matching none of them are kept.
					if (Website.CONTENT_ITEM_TYPE
							.equalsIgnoreCase(dataType)
							&& a_Fields.isSupported(118, 0)) {
						final long dataId = oldCont.getLong(oldCont
								.getColumnIndex(Data._ID));
						final String a_TypeHex = oldCont.getString(oldCont
								.getColumnIndex(/*Website.TYPE*/Data.DATA2));
						int a_Type;

						// A null or empty type column is treated as TYPE_OTHER, the same rule
						// loadOthers uses, so pairing sees the same type on both sides.
						if ((a_TypeHex == null) || (a_TypeHex.length() == 0))
							a_Type = Website.TYPE_OTHER;
						else
							a_Type = oldCont.getInt(oldCont
									.getColumnIndex(/*Website.TYPE*/Data.DATA2));

						// Example: two device HOME URLs with one local HOME URL. The first device
						// row gets count 1 and pairs with getUrl(HOME, 0); the second gets count
						// 2, getUrl(HOME, 1) returns null, and the row is deleted if its type is
						// supported.
						if ((mUrls != null) && (mUrls.length > 0)) {
							Integer typeCount = new Integer(a_Type);
							Integer count = webTypes.get(typeCount);

							if (count == null)
								count = new Integer(1);
							else
								count = new Integer(count.intValue() + 1);
							webTypes.put(typeCount, count);
							final TDataType matchingArg = getUrl(a_Type,
									count.intValue() - 1);

							if (matchingArg != null) {
								processedData.add(matchingArg);

								final String a_Data = oldCont.getString(oldCont
										.getColumnIndex(/*Website.URL*/ Data.DATA1));
								// The comparison ignores case, so a URL differing only in letter
								// case is not rewritten.
								boolean urlModified = !((a_Data != null) && (a_Data
										.equalsIgnoreCase(matchingArg.Data)));

								if (urlModified) {
									// The URL has been modified
									ops.add(ContentProviderOperation
											.newUpdate(
													this._pimList.addCallerIsSyncAdapter(ContentUris
															.withAppendedId(
																	Data.CONTENT_URI,
																	dataId)))
																	.withValue(
																			/*Website.URL*/
																			Data.DATA1,
																			matchingArg.Data)
																			.build());
								}

								// Else the URL does exist and the URL is equal
								// the update is not necessary
							} else if (this.mUrlSupportedTypes.get(a_Type)
									&& a_Fields.isSupported(118,
											getAttributeFromType(118, a_Type))) {
								// The URL doesn't exist on the server
								// => delete it
								ops.add(ContentProviderOperation.newDelete(
										this._pimList
										.addCallerIsSyncAdapter(ContentUris
												.withAppendedId(Data.CONTENT_URI,
														dataId))).build());
							}
						} else if (this.mUrlSupportedTypes.get(a_Type)
								&& a_Fields.isSupported(118,
										getAttributeFromType(118, a_Type))) {
							// The URL doesn't exist on the server
							// => delete it
							ops.add(ContentProviderOperation.newDelete(
									this._pimList.addCallerIsSyncAdapter(ContentUris
											.withAppendedId(Data.CONTENT_URI, dataId)))
											.build());
						}
						// else
						// The Url cannot be managed by MPIM so the update
						// for this element is not possible
					} else if (Phone.CONTENT_ITEM_TYPE
							.equalsIgnoreCase(dataType)) {
						final long dataId = oldCont.getLong(oldCont
								.getColumnIndex(Data._ID));
						int a_Type = oldCont.getInt(oldCont
								.getColumnIndex(/*Phone.TYPE*/Data.DATA2));

						// Same custom-to-mobile rule as loadOthers, applied before counting so
						// that loaded and stored numbers pair under the same type.
						if ((a_Type == Phone.TYPE_CUSTOM)
								&& _pimList.mManageEmptyPhoneType)
							a_Type = Phone.TYPE_MOBILE;

						// When the contact has no local phones, each device phone of a supported
						// type and attribute is deleted; unsupported ones stay.
						if ((_phones != null) && (_phones.length > 0)) {
							Integer typeCount = new Integer(a_Type);
							Integer count = phoneTypes.get(typeCount);

							if (count == null)
								count = new Integer(1);
							else
								count = new Integer(count.intValue() + 1);
							phoneTypes.put(typeCount, count);
							final TDataType matchingArg = getPhoneNumber(a_Type,
									count.intValue() - 1);

							if (matchingArg != null) {
								processedData.add(matchingArg);

								final String a_Data = oldCont.getString(oldCont
										.getColumnIndex(/*Phone.NUMBER*/Data.DATA1));
								// Numbers are compared ignoring case; for example "+1 555" and "+1
								// 555" match and produce no update.
								boolean numberModified = !((a_Data != null) && (a_Data
										.equalsIgnoreCase(matchingArg.Data)));

								if (numberModified) {
									// The phone number has been modified
									ops.add(ContentProviderOperation
											.newUpdate(
													this._pimList.addCallerIsSyncAdapter(ContentUris
															.withAppendedId(
																	Data.CONTENT_URI,
																	dataId)))
																	.withValue(
																			/*Phone.NUMBER*/
																			Data.DATA1,
																			matchingArg.Data)
																			.build());
								}

								// Else the phone number does exist and is
								// equal the update is not necessary
							} else if (this.mPhoneSupportedTypes.get(a_Type)
									&& a_Fields.isSupported(115,
											getAttributeFromType(115, a_Type))) {
								// The phone number doesn't exist on the server
								// but is supported by MPIM => delete it
								ops.add(ContentProviderOperation.newDelete(
										this._pimList
										.addCallerIsSyncAdapter(ContentUris
												.withAppendedId(Data.CONTENT_URI,
														dataId))).build());
							}
						} else if (this.mPhoneSupportedTypes.get(a_Type)
								&& a_Fields.isSupported(115,
										getAttributeFromType(115, a_Type))) {
							// The phone number doesn't exist on the server
							// but is supported by MPIM => delete it
							ops.add(ContentProviderOperation.newDelete(
									this._pimList.addCallerIsSyncAdapter(ContentUris
											.withAppendedId(Data.CONTENT_URI, dataId)))
											.build());
						}
						// else
						// The phone number cannot be managed by MPIM so the update
						// for this element is not possible
					} else if (Email.CONTENT_ITEM_TYPE
							.equalsIgnoreCase(dataType)) {
						final long dataId = oldCont.getLong(oldCont
								.getColumnIndex(Data._ID));
						final String a_TypeHex = oldCont.getString(oldCont
								.getColumnIndex(/*Email.TYPE*/Data.DATA2));
						int a_Type;

						// A null or empty email type becomes TYPE_OTHER, matching the rule used
						// when loading.
						if ((a_TypeHex == null) || (a_TypeHex.length() == 0))
							a_Type = Email.TYPE_OTHER;
						else
							a_Type = oldCont.getInt(oldCont
									.getColumnIndex(/*Email.TYPE*/Data.DATA2));

						// Email pairing follows the same nth-of-type rule as phones; device emails
						// with no local counterpart are deleted only when their type and attribute
						// are supported.
						if ((_emails != null) && (_emails.length > 0)) {
							Integer typeCount = new Integer(a_Type);
							Integer count = emailTypes.get(typeCount);

							if (count == null)
								count = new Integer(1);
							else
								count = new Integer(count.intValue() + 1);
							emailTypes.put(typeCount, count);
							final TDataType matchingArg = getEmail(a_Type,
									count.intValue() - 1);

							if (matchingArg != null) {
								processedData.add(matchingArg);

								final String a_Data = oldCont.getString(oldCont
										.getColumnIndex(/*Email.DATA*/Data.DATA1));
								boolean emailModified = !((a_Data != null) && (a_Data
										.equalsIgnoreCase(matchingArg.Data)));

								if (emailModified) {
									// The email has been modified
									ops.add(ContentProviderOperation
											.newUpdate(
													this._pimList.addCallerIsSyncAdapter(ContentUris
															.withAppendedId(
																	Data.CONTENT_URI,
																	dataId)))
																	.withValue(
																			/*Email.DATA*/
																			Data.DATA1,
																			matchingArg.Data)
																			.build());
								}

								// Else the email does exist and the email is equal
								// the update is not necessary
							} else if (this.mEmailSupportedTypes.get(a_Type)
									&& a_Fields.isSupported(103,
											getAttributeFromType(103, a_Type))) {
								// The email doesn't exist on the server
								// => delete it
								ops.add(ContentProviderOperation.newDelete(
										this._pimList
										.addCallerIsSyncAdapter(ContentUris
												.withAppendedId(Data.CONTENT_URI,
														dataId))).build());
							}
						} else if (this.mEmailSupportedTypes.get(a_Type)
								&& a_Fields.isSupported(103,
										getAttributeFromType(103, a_Type))) {
							// The email doesn't exist on the server
							// => delete it
							ops.add(ContentProviderOperation.newDelete(
									this._pimList.addCallerIsSyncAdapter(ContentUris
											.withAppendedId(Data.CONTENT_URI, dataId)))
											.build());
						}
						// else
						// The email cannot be managed by MPIM so the update
						// for this element is not possible
					} else if (Im.CONTENT_ITEM_TYPE
							.equalsIgnoreCase(dataType)) {
						final long dataId = oldCont.getLong(oldCont
								.getColumnIndex(Data._ID));
						final int a_Type = oldCont.getInt(oldCont
								.getColumnIndex(/*Im.TYPE*/Data.DATA2));
						final String a_Protocol = oldCont.getString(oldCont
								.getColumnIndex(/*Im.PROTOCOL*/Data.DATA5));

						if ((mIms != null) && (mIms.length > 0)) {
							// The counter key includes the protocol, so home Skype and home ICQ
							// rows are counted separately; getIm likewise matches type and the
							// exact protocol string.
							Integer typeCount = new Integer(
									getAttributeFromTypeAndProtocol(a_Type,
											a_Protocol));
							Integer count = imTypes.get(typeCount);

							if (count == null)
								count = new Integer(1);
							else
								count = new Integer(count.intValue() + 1);
							imTypes.put(typeCount, count);
							final TDataType matchingArg = getIm(a_Type,
									a_Protocol, count.intValue() - 1);

							if (matchingArg != null) {
								processedData.add(matchingArg);

								final String a_Data = oldCont.getString(oldCont
										.getColumnIndex(/*Im.DATA*/Data.DATA1));
								// The row is rewritten when the address differs (ignoring case),
								// when the protocol differs, or when the device row has no
								// protocol at all.
								boolean imModified = !(((a_Data != null) && (a_Data
										.equalsIgnoreCase(matchingArg.Data)))
										&& ((a_Protocol != null) && (a_Protocol
												.equals(matchingArg.Data2))));

								if (imModified) {
									// The IM has been modified
									ops.add(ContentProviderOperation
											.newUpdate(
													this._pimList.addCallerIsSyncAdapter(ContentUris
															.withAppendedId(
																	Data.CONTENT_URI,
																	dataId)))
																	.withValue(
																			/*Im.DATA*/
																			Data.DATA1,
																			matchingArg.Data)
																			.withValue(
																					/*Im.PROTOCOL*/Data.DATA5,
																					matchingArg.Data2)
																					.build());
								}

								// Else the IM does exist and is equal
								// the update is not necessary
							} else if (this.mImSupportedTypes.get(a_Type)
									&& a_Fields
									.isSupported(
											1100,
											getAttributeFromTypeAndProtocol(
													a_Type, a_Protocol))) {
								// The IM doesn't exist on the server
								// => delete it
								ops.add(ContentProviderOperation.newDelete(
										this._pimList
										.addCallerIsSyncAdapter(ContentUris
												.withAppendedId(Data.CONTENT_URI,
														dataId))).build());
							}
						} else if (this.mImSupportedTypes.get(a_Type)
								&& a_Fields.isSupported(1100,
										getAttributeFromTypeAndProtocol(a_Type,
												a_Protocol))) {
							// The IM doesn't exist on the server
							// => delete it
							ops.add(ContentProviderOperation.newDelete(
									this._pimList.addCallerIsSyncAdapter(ContentUris
											.withAppendedId(Data.CONTENT_URI, dataId)))
											.build());
						}
						// else
						// The IM cannot be managed by MPIM so the update for
						// this element is not possible
					} else if (StructuredPostal.CONTENT_ITEM_TYPE
							.equalsIgnoreCase(dataType)) {
						// Addresses are paired by content, not by position: a device row is
						// matched to the first unused local address of the same type whose
						// supported components are all equal.
						boolean already = false;
						final long dataId = oldCont.getLong(oldCont
								.getColumnIndex(Data._ID));
						final int a_Type = oldCont.getInt(oldCont
								.getColumnIndex(/*StructuredPostal.TYPE*/Data.DATA2));

						if ((_address != null) && (_address.length > 0)) {
							final String addressLine1 = oldCont.getString(oldCont
									.getColumnIndex(/*StructuredPostal.POBOX*/Data.DATA5));

							final String addressLine2 = oldCont.getString(oldCont
									.getColumnIndex(/*StructuredPostal.NEIGHBORHOOD*/Data.DATA6));

							final String addressLine3 = oldCont.getString(oldCont
									.getColumnIndex(/*StructuredPostal.STREET*/Data.DATA4));

							final String addressLine4 = oldCont.getString(oldCont
									.getColumnIndex(/*StructuredPostal.CITY*/Data.DATA7));

							final String addressLine5 = oldCont.getString(oldCont
									.getColumnIndex(/*StructuredPostal.REGION*/Data.DATA8));

							final String addressLine6 = oldCont.getString(oldCont
									.getColumnIndex(/*StructuredPostal.POSTCODE*/Data.DATA9));

							final String addressLine7 = oldCont.getString(oldCont
									.getColumnIndex(/*StructuredPostal.COUNTRY*/Data.DATA10));

							for (final TDataType item : _address) {
								// Each component test reads as: unsupported, or both null, or
								// equal, because && binds tighter than ||. A matched local entry
								// is flagged Used so it cannot match a second device row, and the
								// flag stays on the entry after update returns.
								if (!item.Used && (item.Type == a_Type)
										&& (!addrSupComps[0] || item.Data == null
												&& addressLine1 == null || addressLine1 != null
												&& addressLine1.equals(item.Data))
										&& (!addrSupComps[1] || item.Data2 == null
												&& addressLine2 == null || addressLine2 != null
												&& addressLine2.equals(item.Data2))
										&& (!addrSupComps[2] || item.Data3 == null
												&& addressLine3 == null || addressLine3 != null
												&& addressLine3.equals(item.Data3))
										&& (!addrSupComps[3] || item.Data4 == null
												&& addressLine4 == null || addressLine4 != null
												&& addressLine4.equals(item.Data4))
										&& (!addrSupComps[4] || item.Data5 == null
												&& addressLine5 == null || addressLine5 != null
												&& addressLine5.equals(item.Data5))
										&& (!addrSupComps[5] || item.Data6 == null
												&& addressLine6 == null || addressLine6 != null
												&& addressLine6.equals(item.Data6))
										&& (!addrSupComps[6] || item.Data7 == null
												&& addressLine7 == null || addressLine7 != null
												&& addressLine7.equals(item.Data7))) {
									// Identical address already stored
									item.Used = true;
									already = true;
									break;
								}
							}

							// Unmatched device rows are recorded with Used false so an unmatched
							// local address of the same type can reuse them below, or they are
							// deleted at the end.
							address_Id.add(new TDataId(dataId, a_Type, already));
						} else if (this.mAddrSupportedTypes.get(a_Type)
								&& a_Fields.isSupported(100,
										getAttributeFromType(100, a_Type))) {
							// The address doesn't exist on the server
							// => delete it
							address_Id.add(new TDataId(dataId, a_Type, true));
							ops.add(ContentProviderOperation.newDelete(
									this._pimList.addCallerIsSyncAdapter(ContentUris
											.withAppendedId(Data.CONTENT_URI, dataId)))
											.build());
						}
					}
				} else {
					final long dataId = oldCont.getLong(oldCont
							.getColumnIndex(Data._ID));

					// Only the first birthday row is handled, and only when the peer supports
					// field 101; later Event rows of the same type reach this branch but match
					// neither test and are kept.
					if (!birthdayDone
							&& oldCont.getInt(oldCont.getColumnIndex(/*Event.TYPE*/Data.DATA2)) == Event.TYPE_BIRTHDAY
							&& a_Fields.isSupported(101, 0)) {
						if (mBirthday != null) {
							final String a_Birthday = oldCont.getString(oldCont
									.getColumnIndex(/*Event.START_DATE*/Data.DATA1));

							if ((a_Birthday == null)
									|| !a_Birthday.equalsIgnoreCase(mBirthday)) {
								// The birthday has been modified
								ops.add(ContentProviderOperation
										.newUpdate(
												this._pimList.addCallerIsSyncAdapter(ContentUris
														.withAppendedId(
																Data.CONTENT_URI,
																dataId)))
																.withValue(
																		/*Event.START_DATE*/
																		Data.DATA1,
																		mBirthday).build());
							}
							birthdayDone = true;
						} else {
							// With no local birthday, the first birthday row is deleted and the
							// birthday counts as done, so no new one is inserted.
							ops.add(ContentProviderOperation.newDelete(
									this._pimList.addCallerIsSyncAdapter(ContentUris
											.withAppendedId(Data.CONTENT_URI, dataId)))
											.build());
							birthdayDone = true;
						}
					} else if (!anniversaryDone
							&& oldCont.getInt(oldCont.getColumnIndex(/*Event.TYPE*/Data.DATA2)) == Event.TYPE_ANNIVERSARY
							&& a_Fields.isSupported(119, 0)) {
						// Anniversary rows follow the birthday rules, gated by field 119.
						if (mAnniversary != null) {
							final String a_Anniversary = oldCont.getString(oldCont
									.getColumnIndex(/*Event.START_DATE*/Data.DATA1));

							if ((a_Anniversary == null)
									|| !a_Anniversary.equalsIgnoreCase(mAnniversary)) {
								// The anniversary has been modified
								ops.add(ContentProviderOperation
										.newUpdate(
												this._pimList.addCallerIsSyncAdapter(ContentUris
														.withAppendedId(
																Data.CONTENT_URI,
																dataId)))
																.withValue(
																		/*Event.START_DATE*/
																		Data.DATA1,
																		mAnniversary).build());
							}
							anniversaryDone = true;
						} else {
							ops.add(ContentProviderOperation.newDelete(
									this._pimList.addCallerIsSyncAdapter(ContentUris
											.withAppendedId(Data.CONTENT_URI, dataId)))
											.build());
							anniversaryDone = true;
						}
					}
				}
			} while (oldCont.moveToNext());
			} finally {
				// The cursor is closed even when building an operation throws.
				oldCont.close();
			}

			// Inserts use the existing raw contact id directly, since no raw contact insert is in
			// this batch to back-reference.
			if (!nameDone && (mName != null)) {
				ops.add(ContentProviderOperation
						.newInsert(
								this._pimList
								.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
								.withValue(Data.RAW_CONTACT_ID,
										this._rawContactId)
										.withValue(
												Data.MIMETYPE,
												StructuredName.CONTENT_ITEM_TYPE)
												.withValue(
														StructuredName.FAMILY_NAME,
														mName.Data)
														.withValue(
																StructuredName.GIVEN_NAME,
																mName.Data2)
																.withValue(
																		StructuredName.MIDDLE_NAME,
																		mName.Data3)
																		.withValue(
																				StructuredName.PREFIX,
																				mName.Data4)
																				.withValue(
																						StructuredName.SUFFIX,
																						mName.Data5).build());
			}

			// The nickname is inserted even when the peer does not support field 107, because the
			// done flag only changes inside the supported branch.
			if (!nicknameDone && (mNickname != null)) {
				ops.add(ContentProviderOperation
						.newInsert(
								this._pimList
								.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
								.withValue(Data.RAW_CONTACT_ID,
										this._rawContactId)
										.withValue(
												Data.MIMETYPE,
												Nickname.CONTENT_ITEM_TYPE)
												.withValue(Nickname.NAME,
														mNickname).build());
			}

			if (!orgDone && (_org != null || _title != null)) {
				ops.add(ContentProviderOperation
						.newInsert(
								this._pimList
								.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
								.withValue(Data.RAW_CONTACT_ID,
										this._rawContactId)
										.withValue(
												Data.MIMETYPE,
												Organization.CONTENT_ITEM_TYPE)
												.withValue(
														Organization.COMPANY,
														_org)
														.withValue(
																Organization.TITLE,
																_title)
																.withValue(
																		Organization.TYPE,
																		Organization.TYPE_WORK)
																		.build());
			}

			if (!noteDone && (_note != null)) {
				ops.add(ContentProviderOperation
						.newInsert(
								this._pimList
								.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
								.withValue(Data.RAW_CONTACT_ID,
										this._rawContactId)
										.withValue(
												Data.MIMETYPE,
												Note.CONTENT_ITEM_TYPE)
												.withValue(Note.NOTE, _note)
												.build());
			}

			if (!photoDone && (_photoData != null)) {
				ops.add(ContentProviderOperation
						.newInsert(
								this._pimList
								.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
								.withValue(Data.RAW_CONTACT_ID,
										this._rawContactId)
										.withValue(
												Data.MIMETYPE,
												Photo.CONTENT_ITEM_TYPE)
												.withValue(
														Photo.PHOTO,
														_photoData)
														.build());
			}

			if (!birthdayDone && (mBirthday != null)) {
				ops.add(ContentProviderOperation
						.newInsert(
								this._pimList
								.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
								.withValue(Data.RAW_CONTACT_ID,
										this._rawContactId)
										.withValue(
												Data.MIMETYPE,
												Event.CONTENT_ITEM_TYPE)
												.withValue(
														Event.START_DATE,
														mBirthday)
														.withValue(
																Event.TYPE,
																Event.TYPE_BIRTHDAY).build());
			}

			if (!anniversaryDone && (mAnniversary != null)) {
				ops.add(ContentProviderOperation
						.newInsert(
								this._pimList
								.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
								.withValue(Data.RAW_CONTACT_ID,
										this._rawContactId)
										.withValue(
												Data.MIMETYPE,
												Event.CONTENT_ITEM_TYPE)
												.withValue(
														Event.START_DATE,
														mAnniversary)
														.withValue(
																Event.TYPE,
																Event.TYPE_ANNIVERSARY).build());
			}

			if (_phones != null) {
				for (int k = 0; k < _phones.length; k++) {
					// Local phones not paired with a device row are inserted; entries with a null
					// number are skipped.
					if (processedData.contains(_phones[k]) == false) {
						final String a_Data = _phones[k].Data;

						if (a_Data != null) {
							ops.add(ContentProviderOperation
									.newInsert(this._pimList
											.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
											.withValue(
													Data.RAW_CONTACT_ID,
													this._rawContactId)
													.withValue(Data.MIMETYPE,
															Phone.CONTENT_ITEM_TYPE)
															.withValue(Phone.NUMBER,
																	_phones[k].Data)
																	.withValue(Phone.TYPE,
																			_phones[k].Type)
																			.build());
						}
					}
				}
			}
			if (_emails != null) {
				for (int k = 0; k < _emails.length; k++) {
					if (processedData.contains(_emails[k]) == false) {
						final String a_Data = _emails[k].Data;
						if (a_Data != null) {
							ops.add(ContentProviderOperation
									.newInsert(this._pimList
											.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
											.withValue(
													Data.RAW_CONTACT_ID,
													this._rawContactId)
													.withValue(Data.MIMETYPE,
															Email.CONTENT_ITEM_TYPE)
															.withValue(Email.DATA,
																	_emails[k].Data)
																	.withValue(Email.TYPE,
																			_emails[k].Type)
																			.build());
						}
					}
				}
			}
			if (mIms != null) {
				for (int k = 0; k < mIms.length; k++) {
					// An IM is inserted only with both an address and a protocol string.
					if ((processedData.contains(mIms[k]) == false) &&
							(mIms[k].Data != null) && (mIms[k].Data2 != null)) {
						ops.add(ContentProviderOperation
								.newInsert(this._pimList
										.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
										.withValue(
												Data.RAW_CONTACT_ID,
												this._rawContactId)
												.withValue(Data.MIMETYPE,
														Im.CONTENT_ITEM_TYPE)
														.withValue(Im.TYPE,
																mIms[k].Type)
																.withValue(Im.DATA,
																		mIms[k].Data)
																		.withValue(Im.PROTOCOL,
																				mIms[k].Data2)
																				.build());
					}
				}
			}

			if (_address != null) {
				for (int k = 0; k < _address.length; k++) {
					if (_address[k].Used == false) {
						// An unmatched local address first reuses an unclaimed device row of the
						// same type, through an in-place update, before any insert is considered.
						final TDataId oldId = getDataId(address_Id,
								_address[k].Type);

						if (oldId != null) {
							ContentProviderOperation.Builder update = ContentProviderOperation
									.newUpdate(
											this._pimList.addCallerIsSyncAdapter(ContentUris
													.withAppendedId(
															Data.CONTENT_URI,
															oldId.Id)));
							// Only supported components are written into the reused row, so
							// unsupported parts keep their device values.
							if (addrSupComps[0]) {
								update = update
								.withValue(
										/*StructuredPostal.POBOX*/
										Data.DATA5,
										_address[k].Data);
							}
							if (addrSupComps[1]) {
								update = update
								.withValue(
										/*StructuredPostal.NEIGHBORHOOD*/
										Data.DATA6,
										_address[k].Data2);
							}
							if (addrSupComps[2]) {
								update = update
								.withValue(
										/*StructuredPostal.STREET*/
										Data.DATA4,
										_address[k].Data3);
							}
							if (addrSupComps[3]) {
								update = update
								.withValue(
										/*StructuredPostal.CITY*/
										Data.DATA7,
										_address[k].Data4);
							}
							if (addrSupComps[4]) {
								update = update
								.withValue(
										/*StructuredPostal.REGION*/
										Data.DATA8,
										_address[k].Data5);
							}
							if (addrSupComps[5]) {
								update = update
								.withValue(
										/*StructuredPostal.POSTCODE*/
										Data.DATA9,
										_address[k].Data6);
							}
							if (addrSupComps[6]) {
								update = update
								.withValue(
										/*StructuredPostal.COUNTRY*/
										Data.DATA10,
										_address[k].Data7);
							}

							ops.add(update.build());
							// Marked used so the row is neither reused for another local address
							// nor deleted by the cleanup loop.
							oldId.Used = true;
						} else {
							/*
							 * Do not add an insert if there is no
							 * supported value
							 */
							if ((addrSupComps[0] && (_address[k].Data != null))
									|| (addrSupComps[1] && (_address[k].Data2 != null))
									|| (addrSupComps[2] && (_address[k].Data3 != null))
									|| (addrSupComps[3] && (_address[k].Data4 != null))
									|| (addrSupComps[4] && (_address[k].Data5 != null))
									|| (addrSupComps[5] && (_address[k].Data6 != null))
									|| (addrSupComps[6] && (_address[k].Data7 != null))) {
								ops.add(ContentProviderOperation
										.newInsert(this._pimList
												.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
												.withValue(
														Data.RAW_CONTACT_ID,
														this._rawContactId)
														.withValue(
																Data.MIMETYPE,
																StructuredPostal.CONTENT_ITEM_TYPE)
																.withValue(
																		StructuredPostal.TYPE,
																		_address[k].Type)
																		/*StructuredPostal.POBOX*/.withValue(Data.DATA5,
																				_address[k].Data)
																				/*StructuredPostal.NEIGHBORHOOD*/.withValue(Data.DATA6,
																						_address[k].Data2)
																						/*StructuredPostal.STREET*/.withValue(Data.DATA4,
																								_address[k].Data3)
																								/*StructuredPostal.CITY*/.withValue(Data.DATA7,
																										_address[k].Data4)
																										/*StructuredPostal.REGION*/.withValue(Data.DATA8,
																												_address[k].Data5)
																												/*StructuredPostal.POSTCODE*/.withValue(Data.DATA9,
																														_address[k].Data6)
																														/*StructuredPostal.COUNTRY*/.withValue(Data.DATA10,
																																_address[k].Data7)
																																.build());

							}
						}
					}
				}
			}

			// Device addresses that no local address matched or reused are deleted, but only when
			// their type and attribute are supported.
			for (final TDataId id : address_Id) {
				if (id.Used == false) {
					if ((this.mAddrSupportedTypes.get(id.Type))
							&& (a_Fields.isSupported(100,
									getAttributeFromType(100, id.Type)))) {
						// The address doesn't exist on the server
						// but is supported by MPIM => delete it
						ops.add(ContentProviderOperation
								.newDelete(
										this._pimList
										.addCallerIsSyncAdapter(ContentUris
												.withAppendedId(
														Data.CONTENT_URI,
														id.Id))).build());
					}
				}
			}

			if (mUrls != null) {
				for (int k = 0; k < mUrls.length; k++) {
					// URL inserts follow the phone rule: unpaired entries with non-null Data are
					// added.
					if (processedData.contains(mUrls[k]) == false) {
						final String a_Data = mUrls[k].Data;

						if (a_Data != null) {
							ops.add(ContentProviderOperation
									.newInsert(this._pimList
											.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
											.withValue(
													Data.RAW_CONTACT_ID,
													this._rawContactId)
													.withValue(
															Data.MIMETYPE,
															Website.CONTENT_ITEM_TYPE)
															.withValue(
																	Website.URL,
																	mUrls[k].Data)
																	.withValue(
																			Website.TYPE,
																			mUrls[k].Type)
																			.build());
						}
					}
				}
			}

			// The favourite flag lives on the raw contact row, not on a data row, so it is written
			// through the account's raw contact URI.
			if (a_Fields.isSupported(1315, 0)) {
				if (AppConfig.DEBUG)
					Log.d("MOBILEBACKUP_SRV", TAG + "update - set RawContact "
							+ this._rawContactId + " favorite status to : " + mStarred);
				ops.add(ContentProviderOperation
						.newUpdate(this._pimList
								.addCallerIsSyncAdapter(ContentUris
										.withAppendedId(this._pimList
												.getSyncAccountManager()
												.getContactRawUri(),
												this._rawContactId)))
												.withValue(RawContacts.STARRED,
														Integer.valueOf(mStarred)).build());
			}

			// All queued operations run as one batch; any failure there or in the helper save is
			// rethrown as PIMException code 1.
			try {
				this._context.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, ops);

				if (mListIAdditionalPIM != null) {
					mListIAdditionalPIM.save(this._contactUri,
							mUid, false);
				}
			} catch (Exception e) {
				throw new PIMException("Can not update contact", 1);
			}
		}

	}

	/**
	 * Get a address ID
	 * 
	 * @param a_DataIds
	 *            The list containing
	 * @param a_Type
	 *            The type to find
	 * @return The found address ID
	 */
	private TDataId getDataId(ArrayList<TDataId> a_DataIds, int a_Type) {
		// Returns the first record of the given type that is not yet used, or null; for example,
		// with records [HOME used, WORK, HOME], a HOME search returns the third.
		final TDataId dataId;
		if ((a_DataIds != null) && (!a_DataIds.isEmpty())) {
			int i = 0;
			TDataId iter = null;

			while (i < a_DataIds.size()) {
				iter = a_DataIds.get(i);

				if ((iter != null) && (iter.Used == false)
						&& (iter.Type == a_Type)) {
					break;
				}

				iter = null;
				i++;
			}

			dataId = iter;
		} else
			dataId = null;

		return dataId;
	}

	/**
	 * Save the contact
	 * 
	 * @param a_Fields
	 *            The fields to update if options enables partial update
	 * @return true if a new contact was created
	 * @throws PIMException
	 *            in case of error
	 */
	public boolean save(IFields a_Fields) throws PIMException {
		// An id of exactly -1 means not stored yet; any other id goes to update, which itself
		// falls back to create when the contact has no data rows.
		boolean newItem = false;

		if (this._rawContactId == -1) // new contact, create it
		{
			this.create();
			newItem = true;
		} else {
			this.update(a_Fields);
		}

		return newItem;
	}

	/**
	 * Create and load a contact
	 * 
	 * @param a_Context
	 *            The context used for loading
	 * @param a_PimList
	 *            The list containing the contact
	 * @param a_Cursor
	 *            The cursor on contact
	 * @return The PIM loaded
	 * @throws PIMException
	 *             Contact list access issue
	 */
	public static BContact createAndLoad(Context a_Context,
			BContactList a_PimList, Cursor a_Cursor, IFields a_Fields)
	throws PIMException {
		// The start time is taken only for the debug duration log.
		final long time1;
		if (AppConfig.DEBUG)
			time1 = System.currentTimeMillis();
		else
			time1 = 0;

		// Built with id -1 so _contactUri stays null and load(Cursor, boolean) takes the id,
		// starred flag and version from the cursor.
		BContact contact = new BContact(a_Context, -1, a_PimList);

		contact.load(a_Cursor, true);

		// loadOthers ends with checkItem, so a contact without any usable data raises PIMException
		// code 12 here.
		contact.loadOthers(30, a_Fields);

		if (AppConfig.DEBUG)
			Log.d("MOBILEBACKUP_SRV", "loadSync - createAndLoad, due = "
					+ (System.currentTimeMillis() - time1));

		return contact;
	}

	/**
	 * Get the combined version and ID from a raw ID
	 * 
	 * @param a_Context
	 *            The context to get native items
	 * @param a_PimList
	 *            The list containing the contact
	 * @param a_Cursor
	 *            The valid cursor on id, starred and version
	 * @return The combined version and id
	 */
	public static TSyncId getVersionAndId(final Context a_Context,
			final BContactList a_PimList, final Cursor a_Cursor) {

		// The cursor must have the id, starred flag and version in columns 0, 1 and 2; the version
		// is combined with the starred flag in the same order hashCode uses.
		int value = a_Cursor.getInt(2); // RawContact.VERSION
		value = BUtils.combineHash(value, a_Cursor.getInt(1)); // RawContact.STARRED
		long version = a_Cursor.getLong(0);
		// The helper hash is folded in only for a positive column 0 value; a fresh helper is
		// created and loaded for each call.
		if (a_PimList.getIListAdditionalPIMFactory() != null && version > 0) {
			ListIAdditionalPIM addPims = a_PimList
					.getIListAdditionalPIMFactory()
					.newListIAdditionalPIM();
			if (addPims != null) {
				addPims.init(a_Context);
				addPims.load(version);
				value = BUtils.combineHash(value, addPims.hashCode());
			}
		}
		// Column 0 becomes the string id of the returned TSyncId and the combined hash becomes its
		// value.
		return new TSyncId(Long.toString(version), 0L, value);
	}

	/**
	 * Load a contact
	 * 
	 * @param a_Cursor
	 *            The cursor from where the contact is load
	 * @throws PIMException
	 *             Contact list access issue
	 */
	private void load(final Cursor a_Cursor, boolean a_ForHashCode)
	throws PIMException {
		// Acts only on a contact without a URI, so it does not overwrite the id of a contact built
		// with a known id.
		if ((a_Cursor != null) && (null == this._contactUri)) {
			this._rawContactId = a_Cursor.getLong(0);
			this.mStarred = a_Cursor.getInt(1);
			mRawContactVersion = a_Cursor.getInt(2);
			this._contactUri = BContact.contactUri(this._rawContactId,
					this._pimList);
		}
	}

	/**
	 * Load contact data set
	 * 
	 * @param a_Load
	 *            The mode how data are loaded
	 * @throws PIMException
	 *             Contact list access issue or empty item
	 */
	protected void loadOthers(final int a_Load, final IFields a_Fields)
	throws PIMException {

		// Reads every data row of the raw contact in one query and fills the fields. Scalar fields
		// keep the first row found, and list rows are kept only when both the type table and
		// IFields accept them.
		ArrayList<TDataType> address = null;
		ArrayList<TDataType> emails = null;
		ArrayList<TDataType> phones = null;
		ArrayList<TDataType> instantMessagings = null;
		ArrayList<TDataType> urls = null;
		boolean firstTime = true;

		final Cursor cursor = _context.getContentResolver().query(
				_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI),
				null, Data.RAW_CONTACT_ID + "=?",
				new String[] { String.valueOf(this._rawContactId) }, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				if (firstTime) {
					// The starred flag is read from the first row's RawContacts.STARRED column.
					mStarred = cursor.getInt(cursor
							.getColumnIndex(RawContacts.STARRED));

				}

				do {
					final String dataType = cursor.getString(cursor
							.getColumnIndex(ContactsContract.Data.MIMETYPE));

					if (StructuredName.CONTENT_ITEM_TYPE
							.equalsIgnoreCase(dataType)) {
						// Only the first structured name row is kept; later ones are ignored.
						if (mName == null) {
							mName = new TDataType();
							mName.Data = cursor.getString(cursor
									.getColumnIndex(StructuredName.FAMILY_NAME));
							mName.Data2 = cursor.getString(cursor
									.getColumnIndex(StructuredName.GIVEN_NAME));
							mName.Data3 = cursor.getString(cursor
									.getColumnIndex(StructuredName.MIDDLE_NAME));
							mName.Data4 = cursor.getString(cursor
									.getColumnIndex(StructuredName.PREFIX));
							mName.Data5 = cursor.getString(cursor
									.getColumnIndex(StructuredName.SUFFIX));
						}
					} else if (Nickname.CONTENT_ITEM_TYPE
							.equalsIgnoreCase(dataType)
							&& a_Fields.isSupported(107, 0)) {
						if (mNickname == null)
							mNickname = cursor.getString(cursor
									.getColumnIndex(/*Nickname.NAME*/Data.DATA1));
					} else if (Organization.CONTENT_ITEM_TYPE
							.equalsIgnoreCase(dataType)) {
						// The first organisation row fills both company and title; later rows are
						// ignored even when one of the two was null.
						if ((_org == null) && (_title == null)) {
							_org = cursor.getString(cursor
									.getColumnIndex(/*Organization.COMPANY*/Data.DATA1));
							_title = cursor.getString(cursor
									.getColumnIndex(/*Organization.TITLE*/Data.DATA4));
						}
					} else if (Note.CONTENT_ITEM_TYPE
							.equalsIgnoreCase(dataType)
							&& a_Fields.isSupported(108, 0)) {
						if (_note == null)
							_note = cursor.getString(cursor
									.getColumnIndex(/*Note.NOTE*/Data.DATA1));
					} else if (Phone.CONTENT_ITEM_TYPE
							.equalsIgnoreCase(dataType)) {
						final TDataType item;

						// The list is created at the first phone row even when that row is
						// filtered out; the array is assigned only when something was kept.
						if (phones == null)
							phones = new ArrayList<TDataType>(cursor.getCount());

						item = new TDataType();
						item.Type = cursor.getInt(cursor
								.getColumnIndex(/*Phone.TYPE*/Data.DATA2));
						// Custom-type phones are treated as mobile when the list requests it, so
						// they pass the supported-type check.
						if (item.Type == Phone.TYPE_CUSTOM
								&& _pimList.mManageEmptyPhoneType)
							item.Type = Phone.TYPE_MOBILE;

						if (this.mPhoneSupportedTypes.get(item.Type)
								&& a_Fields.isSupported(115,
										getAttributeFromType(115, item.Type))) {
							item.Data = cursor.getString(cursor
									.getColumnIndex(/*Phone.NUMBER*/Data.DATA1));
							phones.add(item);
						}
					} else if (Email.CONTENT_ITEM_TYPE
							.equalsIgnoreCase(dataType)) {
						if (emails == null)
							emails = new ArrayList<TDataType>(cursor.getCount());

						final TDataType item = new TDataType();
						final String emailType = cursor.getString(cursor
								.getColumnIndex(/*Email.TYPE*/Data.DATA2));

						if ((emailType == null) || (emailType.length() == 0))
							item.Type = Email.TYPE_OTHER;
						else
							item.Type = cursor.getInt(cursor
									.getColumnIndex(/*Email.TYPE*/Data.DATA2));

						if (this.mEmailSupportedTypes.get(item.Type)
								&& a_Fields.isSupported(103,
										getAttributeFromType(103, item.Type))) {
							item.Data = cursor.getString(cursor
									.getColumnIndex(/*Email.DATA*/Data.DATA1));
							emails.add(item);
						}
					} else if (Im.CONTENT_ITEM_TYPE
							.equalsIgnoreCase(dataType)) {
						final TDataType item;

						if (instantMessagings == null)
							instantMessagings = new ArrayList<TDataType>(
									cursor.getCount());

						item = new TDataType();
						item.Type = cursor.getInt(cursor
								.getColumnIndex(/*Im.TYPE*/Data.DATA2));
						item.Data2 = cursor.getString(cursor
								.getColumnIndex(/*Im.PROTOCOL*/Data.DATA5));

						// IM rows are filtered by type in the table and by the combined type and
						// protocol attribute in IFields.
						if (this.mImSupportedTypes.get(item.Type)
								&& a_Fields.isSupported(
										1100,
										getAttributeFromTypeAndProtocol(
												item.Type, item.Data2))) {
							item.Data = cursor.getString(cursor
									.getColumnIndex(/*Im.DATA*/Data.DATA1));
							instantMessagings.add(item);
						}
					} else if (StructuredPostal.CONTENT_ITEM_TYPE
							.equalsIgnoreCase(dataType)) {
						if (address == null)
							address = new ArrayList<TDataType>(cursor.getCount());

						final TDataType item = new TDataType();
						item.Type = cursor.getInt(cursor
								.getColumnIndex(/*StructuredPostal.TYPE*/Data.DATA2));

						// An address row is kept only when its type and attribute are supported,
						// and then all seven components are read.
						if (this.mAddrSupportedTypes.get(item.Type)
								&& a_Fields.isSupported(100,
										getAttributeFromType(100, item.Type))) {
							item.Data = cursor.getString(cursor
									.getColumnIndex(/*StructuredPostal.POBOX*/Data.DATA5));
							item.Data2 = cursor.getString(cursor
									.getColumnIndex(/*StructuredPostal.NEIGHBORHOOD*/Data.DATA6));
							item.Data3 = cursor.getString(cursor
									.getColumnIndex(/*StructuredPostal.STREET*/Data.DATA4));
							item.Data4 = cursor.getString(cursor
									.getColumnIndex(/*StructuredPostal.CITY*/Data.DATA7));
							item.Data5 = cursor.getString(cursor
									.getColumnIndex(/*StructuredPostal.REGION*/Data.DATA8));
							item.Data6 = cursor.getString(cursor
									.getColumnIndex(/*StructuredPostal.POSTCODE*/Data.DATA9));
							item.Data7 = cursor.getString(cursor
									.getColumnIndex(/*StructuredPostal.COUNTRY*/Data.DATA10));
							address.add(item);
						}
					} else if (Photo.CONTENT_ITEM_TYPE
							.equalsIgnoreCase(dataType)
							&& a_Fields.isSupported(110, 0)) {
						// Only the first photo row is kept.
						if (this._photoData == null) {
							this._photoData = cursor.getBlob(cursor
									.getColumnIndex(/*Photo.PHOTO*/Data.DATA15));
						}
					} else if (Website.CONTENT_ITEM_TYPE
							.equalsIgnoreCase(dataType)
							&& a_Fields.isSupported(118, 0)) {
						if (urls == null)
							urls = new ArrayList<TDataType>(cursor.getCount());

						final TDataType item = new TDataType();
						final String websiteType = cursor.getString(cursor
								.getColumnIndex(/*Website.TYPE*/Data.DATA2));

						if ((websiteType == null) || (websiteType.length() == 0))
							item.Type = Website.TYPE_OTHER;
						else
							item.Type = cursor.getInt(cursor
									.getColumnIndex(/*Website.TYPE*/Data.DATA2));

						if (this.mUrlSupportedTypes.get(item.Type)
								&& a_Fields.isSupported(118,
										getAttributeFromType(118, item.Type))) {
							item.Data = cursor.getString(cursor
									.getColumnIndex(/*Website.URL*/Data.DATA1));
							urls.add(item);
						}
					} else if (Event.CONTENT_ITEM_TYPE
							.equalsIgnoreCase(dataType)) {
						// A birthday also needs device support for field 101, so on devices
						// without it mBirthday stays null.
						if (cursor.getInt(cursor.getColumnIndex(/*Event.TYPE*/Data.DATA2)) == Event.TYPE_BIRTHDAY
								&& a_Fields.isSupported(101, 0)) {
							if (mBirthday == null) {
								if (this._pimList.getIAndroidDevice()
										.supportField(101)) {
									mBirthday = cursor.getString(cursor
											.getColumnIndex(/*Event.START_DATE*/Data.DATA1));
								}
							}
						} else if (cursor.getInt(cursor
								.getColumnIndex(/*Event.TYPE*/Data.DATA2)) == Event.TYPE_ANNIVERSARY
								&& a_Fields.isSupported(119, 0)) {
							if (mAnniversary == null) {
								if (this._pimList.getIAndroidDevice()
										.supportField(119)) {
									mAnniversary = cursor.getString(cursor
											.getColumnIndex(/*Event.START_DATE*/Data.DATA1));
								}
							}
						}
					}
				} while (cursor.moveToNext());
			}

			// The cursor is closed after the loop but not in a finally block.
			cursor.close();

			/* Set the phones field if existing */
			if ((phones != null) && (phones.size() > 0)) {
				// Each array is assigned only when at least one row was kept; otherwise the field
				// keeps its earlier value, which is null for a new contact.
				this._phones = new TDataType[phones.size()];
				phones.toArray(this._phones);
			}

			/* Set the emails field if existing */
			if ((emails != null) && (emails.size() > 0)) {
				this._emails = new TDataType[emails.size()];
				emails.toArray(this._emails);
			}

			/* Set the IM field if existing */
			if ((instantMessagings != null) && (instantMessagings.size() > 0)) {
				this.mIms = new TDataType[instantMessagings.size()];
				instantMessagings.toArray(this.mIms);
			}

			/* Set the address field if existing */
			if ((address != null) && (address.size() > 0)) {
				this._address = new TDataType[address.size()];
				address.toArray(this._address);
			}

			/* Set the URL field if existing */
			if ((urls != null) && (urls.size() > 0)) {
				this.mUrls = new TDataType[urls.size()];
				urls.toArray(this.mUrls);
			}
		}

		// The helper loads its own data by raw contact id before the empty check runs.
		if (mListIAdditionalPIM != null) {
			mListIAdditionalPIM.load(_rawContactId);
		}
		checkItem();
	}

	/**
	 * Accepts the contact as soon as any field holds data. A name needs at least one non-empty
	 * part, while the other text fields are checked only for null, so an empty string still
	 * counts.
	 */
	private void checkItem() throws PIMException {
		if (this.mName != null
				&& (!TextUtils.isEmpty(this.mName.Data)
						|| !TextUtils.isEmpty(this.mName.Data2)
						|| !TextUtils.isEmpty(this.mName.Data3)
						|| !TextUtils.isEmpty(this.mName.Data4) || !TextUtils
						.isEmpty(this.mName.Data5)))
			return;
		if (this._address != null && this._address.length != 0)
			return;
		if (this._phones != null && this._phones.length != 0)
			return;
		if (this._emails != null && this._emails.length != 0)
			return;
		if (this.mIms != null && this.mIms.length != 0)
			return;
		if (this.mUrls != null && this.mUrls.length != 0)
			return;
		if (this.mAnniversary != null)
			return;
		if (this.mBirthday != null)
			return;
		if (this._photoData != null)
			return;
		if (this._org != null)
			return;
		if (this._title != null)
			return;
		if (this._note != null)
			return;
		if (this.mNickname != null)
			return;
		if (AppConfig.DEBUG)
			Log.e("MOBILEBACKUP_SRV", "loadOthers - empty item");
		// Code 12 separates an empty contact from the access failures reported with code 1.
		throw new PIMException("This Item is invalid", 12);
	}

	/**
	 * Load data set
	 * 
	 * @param a_Load
	 *            The mode how data are loaded
	 * @throws PIMException
	 *             Contact list access issue
	 */
	public void load(final int a_Load, final IFields a_Fields)
	throws PIMException {
		// Runs only for a contact with a known URI; a new contact has nothing to load.
		if (this._contactUri != null)
			this.loadOthers(a_Load, a_Fields);
	}

	/**
	 * Get a specific data
	 * 
	 * @param a_DataType
	 * @param a_Pos
	 * @param a_Type
	 * @return
	 */
	protected TDataType getData(final TDataType a_DataType[], final int a_Pos,
			final int a_Type) {
		// Returns the a_Pos-th entry of type a_Type, counted from zero; for example with types
		// [HOME, MOBILE, HOME], type HOME and position 1 give index 2, and position 2 gives null.
		final TDataType item;
		if ((a_DataType != null) && (a_DataType.length != 0)) {
			int i = 0;
			int found = 0;

			while (i < a_DataType.length) {
				if ((a_DataType[i] != null) && (a_DataType[i].Type == a_Type)) {
					if (found == a_Pos) {
						break;
					}
					found++;
				}

				i++;
			}

			if (i < a_DataType.length)
				item = a_DataType[i];
			else
				item = null;
		} else
			item = null;

		return item;
	}

	/**
	 * Set a data
	 * 
	 * @param a_DataType
	 *            The table that contains data
	 * @param a_Type
	 *            The data type
	 * @param a_Data
	 *            The data to set
	 * @return The updated table
	 */
	protected TDataType[] setData(TDataType[] a_DataType, final int a_Type,
			final String a_Data) {
		// Always appends: a null or empty array becomes a one-entry array, otherwise the array is
		// copied into one a slot longer; for example two entries become three, with the new value
		// at index 2.
		int update = -1;

		if ((a_DataType == null) || (a_DataType.length == 0)) {
			a_DataType = new TDataType[1];
			a_DataType[0] = new TDataType();
			update = 0;
		}

		if (update == -1) {
			final TDataType[] newAddress = new TDataType[a_DataType.length + 1];

			int i = 0;
			while (i < a_DataType.length) {
				newAddress[i] = a_DataType[i];
				i++;
			}

			a_DataType = newAddress;
			update = i;
			a_DataType[update] = new TDataType();
		}

		a_DataType[update].Type = a_Type;

		a_DataType[update].Data = a_Data;

		return a_DataType;
	}

	/**
	 * Set a data
	 * 
	 * @param a_DataType
	 *            The table that contains data
	 * @param a_Type
	 *            The data type
	 * @param a_Data
	 *            The data to set
	 * @return The updated table
	 */
	protected TDataType[] setData(TDataType[] a_DataType, final int a_Type,
			final String a_Data[]) {
		// Same append as the single-string version but fills all seven components, so a_Data needs
		// at least seven entries; setStringArray only calls it with exactly seven.
		int update = -1;

		if ((a_DataType == null) || (a_DataType.length == 0)) {
			a_DataType = new TDataType[1];
			a_DataType[0] = new TDataType();
			update = 0;
		}

		if (update == -1) {
			final TDataType[] newAddress = new TDataType[a_DataType.length + 1];

			int i = 0;
			while (i < a_DataType.length) {
				newAddress[i] = a_DataType[i];
				i++;
			}

			a_DataType = newAddress;
			update = i;
			a_DataType[update] = new TDataType();
		}

		a_DataType[update].Type = a_Type;

		a_DataType[update].Data = a_Data[0];
		a_DataType[update].Data2 = a_Data[1];
		a_DataType[update].Data3 = a_Data[2];
		a_DataType[update].Data4 = a_Data[3];
		a_DataType[update].Data5 = a_Data[4];
		a_DataType[update].Data6 = a_Data[5];
		a_DataType[update].Data7 = a_Data[6];

		return a_DataType;
	}

	/**
	 * Get a phone number
	 * 
	 * @param a_Type
	 *            The phone type
	 * @param a_Pos
	 *            The occurrence position
	 * @return The found phone number
	 */
	protected TDataType getPhoneNumber(final int a_Type, final int a_Pos) {

		return getData(this._phones, a_Pos, a_Type);
	}

	/**
	 * Get a E-Mail
	 * 
	 * @param a_Type
	 *            The e-mail type
	 * @param a_Pos
	 *            The occurrence position
	 * @return The found e-mail
	 */
	protected TDataType getEmail(final int a_Type, final int a_Pos) {

		return getData(this._emails, a_Pos, a_Type);
	}

	/**
	 * Get a IM
	 * 
	 * @param a_Type
	 *            The IM type
	 * @param a_Protocol
	 *            The protocol
	 * @param a_Pos
	 *            The occurrence position
	 * @return The found IM
	 */
	protected TDataType getIm(final int a_Type, final String a_Protocol,
			int a_Pos) {
		// Works like getData but also requires the stored protocol string to equal a_Protocol
		// exactly; entries with a null protocol never match.
		final TDataType item;
		if ((this.mIms != null) && (this.mIms.length != 0)) {
			int i = 0;
			int found = 0;

			while (i < this.mIms.length) {
				if ((this.mIms[i] != null) && (this.mIms[i].Type == a_Type)
						&& (this.mIms[i].Data2 != null)
						&& (this.mIms[i].Data2.equals(a_Protocol))) {
					if (found == a_Pos)
						break;
					found++;
				}

				i++;
			}

			if (i < this.mIms.length)
				item = this.mIms[i];
			else
				item = null;
		} else
			item = null;

		return item;
	}

	/**
	 * Get a address
	 * 
	 * @param a_Type
	 *            The address type
	 * @param a_Pos
	 *            The occurrence position
	 * @return The found address
	 */
	protected TDataType getAddress(final int a_Type, final int a_Pos) {

		return getData(this._address, a_Pos, a_Type);
	}

	/**
	 * Get a URL
	 * 
	 * @param a_Type
	 *            The URL type
	 * @param a_Pos
	 *            The occurrence position
	 * @return The found URL
	 */
	protected TDataType getUrl(final int a_Type, final int a_Pos) {

		return getData(this.mUrls, a_Pos, a_Type);
	}

	/**
	 * Set a address
	 * 
	 * @param a_Type
	 *            The address type
	 * @param a_Address
	 *            The address value
	 */
	protected void setAddress(final int a_Type, final String a_Address) {

		// A single string fills only the first address component; the other six stay null.
		this._address = this.setData(this._address, a_Type, a_Address);
	}

	public void deleteContact() {
		// The helper data is removed first through this contact's helper, then the static method
		// removes the raw contact row.
		if (mListIAdditionalPIM != null) {
			mListIAdditionalPIM.delete(this._rawContactId);
		}

		BContact.deleteContact(this._context, this._pimList,
				this._rawContactId);
	}

	/**
	 * Delete contact without loading
	 * 
	 * @param a_Context
	 * @param a_PimList
	 * @param a_RawId
	 *            Raw contact ID to delete
	 */
	public static void deleteContact(Context a_Context, BContactList a_PimList,
			long a_RawId) {
		// The helper is created only for a positive id; the raw contact row is then deleted with
		// the sync-adapter flag added to the URI.
		if (a_PimList.getIListAdditionalPIMFactory() != null && a_RawId > 0) {
			ListIAdditionalPIM addPims = a_PimList
					.getIListAdditionalPIMFactory()
					.newListIAdditionalPIM();
			if (addPims != null) {
				addPims.init(a_Context);
				addPims.delete(a_RawId);
			}
		}

		a_Context
		.getContentResolver()
		.delete(
				a_PimList
				.addCallerIsSyncAdapter(ContentUris
						.withAppendedId(
								a_PimList
								.getSyncAccountManager()
								.getContactRawUri(),
								a_RawId)),
								null, null);
	}

	@Override
	public void addBinary(int a_Field, int a_Attributes, byte[] a_Value,
			int a_Offset, int a_Length) {
		// Stores the array reference as given; a_Offset and a_Length are not applied, and fields
		// other than 110 are ignored.
		switch (a_Field) {
		case 110:
			this._photoData = a_Value;
			if (this._photoData != null)
				mPhotoLengthHashCode = this._photoData.length;
			break;
		}
	}

	@Override
	public void addBoolean(int a_Field, int a_Attributes, boolean a_Value) {
		// Each add method writes index 0 through the matching set method, so it replaces a scalar
		// value rather than adding a second one.
		setBoolean(a_Field, 0, a_Attributes, a_Value);
	}

	@Override
	public void addDate(int a_Field, int a_Attributes, long a_Value) {
		setDate(a_Field, 0, a_Attributes, a_Value);

	}

	@Override
	public void addInt(int field, int attributes, int value) {
		setInt(field, 0, attributes, value);
	}

	@Override
	public void addString(int a_Field, int a_Attributes, String a_Value) {
		// For list fields the set path appends a new entry, so each addString call adds one value.
		setString(a_Field, 0, a_Attributes, a_Value);
	}

	@Override
	public void addStringArray(int a_Field, int a_Attributes,
			String[] a_Value) {
		setStringArray(a_Field, 0, a_Attributes, a_Value);
	}

	@Override
	public void addToCategory(String category) {
	}

	public void setForUpdate(final boolean a_ForUpdate) {
		_forUpdate = a_ForUpdate;
	}

	@Override
	public void commit(IFields a_Fields) throws PIMException {
		// The created-or-updated result of save is not passed on.
		save(a_Fields);
	}

	@Override
	public byte[] getBinary(int a_Field, int a_Index) {
		switch (a_Field) {
		case 110:
			// Returns the stored photo array itself for field 110 and null for other fields.
			return this._photoData;
		}
		return null;
	}

	@Override
	public boolean getBoolean(int a_Field, int index) {
		switch (a_Field) {
		case 1315:
			// True only when the stored flag is exactly 1.
			return (mStarred == 1);
		}
		return false;
	}

	@Override
	public String[] getCategories() {
		return null;
	}

	@Override
	public long getDate(int a_Field, int a_Index) {
		// The index is ignored because the date fields hold a single value.
		return getDate(a_Field);
	}

	@Override
	public int getInt(int a_Field, int a_Index) {
		// Integer fields are not stored, so this always gives 0.
		return 0;
	}

	public int getInt(int a_Field) {
		return 0;
	}

	@Override
	public PIMList getPIMList() {
		return this._pimList;
	}

	@Override
	public String[] getStringArray(int a_Field, int a_Index) {
		// Field 109 gives a one-element array whose entry is null when no company is held, field
		// 100 gives the seven address components, field 106 the five name parts (nulls when there
		// is no name), and other fields give null.
		String[] values = null;
		if (a_Field == 109) {
			values = new String[1];
			if (_org != null)
				values[0] = _org;
		} else if (a_Field == 100) {
			TDataType[] localDatas = getDataType(a_Field);
			if (localDatas != null && localDatas.length > a_Index) {
				values = new String[] { localDatas[a_Index].Data,
						localDatas[a_Index].Data2, localDatas[a_Index].Data3,
						localDatas[a_Index].Data4, localDatas[a_Index].Data5,
						localDatas[a_Index].Data6, localDatas[a_Index].Data7 };
			}
		} else if (a_Field == 106) {
			values = new String[5];
			if (mName != null) {
				values[0] = mName.Data;
				values[1] = mName.Data2;
				values[2] = mName.Data3;
				values[3] = mName.Data4;
				values[4] = mName.Data5;
			}
		} else if (a_Field == 1300 && mListIAdditionalPIM != null) {
			values = mListIAdditionalPIM.getStringArray(a_Field, a_Index);
		} else if (a_Field == 1310 && mListIAdditionalPIM != null) {
			values = mListIAdditionalPIM.getStringArray(a_Field, a_Index);
		}
		return values;
	}

	@Override
	public boolean isModified() {
		return false;
	}

	@Override
	public int maxCategories() {
		return 0;
	}

	@Override
	public void removeFromCategory(String category) {
	}

	@Override
	public void removeValue(int a_Field, int a_Index) {
	}

	@Override
	public void setBinary(int a_Field, int a_Index, int a_Attributes,
			byte[] a_Value, int a_Offset, int a_Length) {
	}

	@Override
	public void setBoolean(int a_Field, int a_Index, int a_Attributes,
			boolean a_Value) {
		switch (a_Field) {
		case 1315:
			// true stores 1 and false stores 0, the values written to RawContacts.STARRED.
			mStarred = (a_Value ? 1 : 0);
			break;
		}
	}

	@Override
	public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {
		// Index and attributes are ignored; only the field and value reach the conversion.
		setDate(a_Field, a_Value);
	}

	public void setInt(int a_Field, int a_Value) {
	}

	@Override
	public void setInt(int field, int index, int attributes, int value) {
	}

	@Override
	public void setString(int a_Field, int a_Index, int a_Attributes,
			String a_Value) {
		// Scalar text fields go to setString(int, String), list fields append a new entry, and
		// other fields are ignored.
		switch (a_Field) {
		case 108:
		case 105:
		case 107:
		case 116:
		case 117:
			this.setString(a_Field, a_Value);
			break;
		case 115:
		case 103:
		case 118: {
			final TDataType[] currentData = getDataType(a_Field);
			// The attribute becomes the Android type; an attribute with no mapping gives type 0,
			// which is not in any supported-type table.
			final TDataType[] updatedData = setData(currentData,
					getAndroidAttribute(a_Field, a_Attributes), a_Value);
			setDataType(a_Field, updatedData);
		}
		break;
		case 1100: {
			final TDataType[] currentData = getDataType(a_Field);
			final TDataType[] updatedData = setData(currentData,
					getAndroidAttribute(a_Field, a_Attributes), a_Value);
			// The protocol is stored as a decimal string in the new last entry, "-1" when the
			// attribute has no recognised protocol bit.
			updatedData[updatedData.length - 1].Data2 = String
			.valueOf(this.getAndroidProtocol(a_Attributes));
			setDataType(a_Field, updatedData);
		}
		break;
		}
	}

	@Override
	public void setStringArray(int a_Field, int a_Index, int a_Attributes,
			String[] a_Values) {
		// Field 109 uses only the first value; an empty array throws
		// ArrayIndexOutOfBoundsException.
		if (a_Field == 109 && a_Values != null) {
			this._org = a_Values[0];
		} else if (a_Field == 100 && a_Values != null
				&& a_Values.length == 7) {
			// Addresses need exactly seven values; any other length is ignored.
			final TDataType[] currentData = getDataType(a_Field);
			final TDataType[] updatedData = setData(currentData,
					getAndroidAttribute(a_Field, a_Attributes), a_Values);
			setDataType(a_Field, updatedData);
		} else if (a_Field == 106 && a_Values != null
				&& a_Values.length == 5) {

			// A five-value name replaces the whole name, including parts left null.
			this.mName = new TDataType();
			mName.Data = a_Values[0];
			mName.Data2 = a_Values[1];
			mName.Data3 = a_Values[2];
			mName.Data4 = a_Values[3];
			mName.Data5 = a_Values[4];
		} else if (a_Field == 1300 && mListIAdditionalPIM != null) {
			mListIAdditionalPIM.setStringArray(a_Field, a_Index, a_Attributes,
					a_Values);
		} else if (a_Field == 1310 && mListIAdditionalPIM != null) {
			mListIAdditionalPIM.setStringArray(a_Field, a_Index, a_Attributes,
					a_Values);
		}
	}

	@Override
	public int getPreferredIndex(int field) {
		return 0;
	}

	@Override
	public int hashCode() {
		// Must give the same value as getVersionAndId for an unchanged contact: version first,
		// then the starred flag, then the helper hash.
		int value = mRawContactVersion;
		// A zero version means the contact was not loaded from a cursor, so version and starred
		// are read from the raw contact row; when that row is missing the value stays 0.
		if (mRawContactVersion == 0) {
			Cursor c = _context.getContentResolver().query(
					ContentUris.withAppendedId(this._pimList
							.getSyncAccountManager().getContactRawUri(),
							this._rawContactId),
							new String[] { RawContacts.VERSION, RawContacts.STARRED },
							null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					value = c.getInt(0);
					value = BUtils.combineHash(value, c.getInt(1));
				}
				c.close();
			}
		} else {
			value = BUtils.combineHash(value, this.mStarred);
		}

		// Changes held only by the helper also change the hash.
		if (this.mListIAdditionalPIM != null)
			value = BUtils.combineHash(value,
					this.mListIAdditionalPIM.hashCode());

		return value;
	}
}
