/*
 * Holds one Android raw contact as a record of numeric field codes and moves it between that
 * in-memory form and the platform contacts provider. Callers fill it through the set and add
 * methods, or createAndLoad reads the provider's data rows into the fields; getFields, countValues
 * and the getters then report what is present. save chooses between create, which inserts a raw
 * contact plus its data rows in one batch, and update, which compares each stored data row with
 * the in-memory values and batches only the needed updates, deletes and inserts. Phone, email and
 * postal entries keep Android type codes in memory and are translated to and from attribute values
 * at the interface. An optional additional-PIM helper from the owning list adds extra fields and
 * is loaded, saved, hashed and deleted along with the contact.
 */
package com.dalvato.sync.client.pim.adapter20;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.dalvato.app.AppConfig;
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

public class BContact implements Contact {

	private static final String	TAG									= "BContact - ";

	public static final int loadInfo									= 31;

	// Android phone types (CommonDataKinds.Phone) handled by the sync
	private static final Integer phoneTypes[] = {
		new Integer(CommonDataKinds.Phone.TYPE_WORK),
		new Integer(CommonDataKinds.Phone.TYPE_HOME),
		new Integer(CommonDataKinds.Phone.TYPE_FAX_WORK),
		new Integer(CommonDataKinds.Phone.TYPE_FAX_HOME),
		new Integer(CommonDataKinds.Phone.TYPE_PAGER),
		new Integer(CommonDataKinds.Phone.TYPE_OTHER_FAX),
		new Integer(CommonDataKinds.Phone.TYPE_CAR),
		new Integer(CommonDataKinds.Phone.TYPE_COMPANY_MAIN),
		new Integer(CommonDataKinds.Phone.TYPE_ISDN),
		new Integer(CommonDataKinds.Phone.TYPE_MAIN),
		new Integer(CommonDataKinds.Phone.TYPE_RADIO),
		new Integer(CommonDataKinds.Phone.TYPE_TELEX),
		new Integer(CommonDataKinds.Phone.TYPE_TTY_TDD),
		new Integer(CommonDataKinds.Phone.TYPE_MOBILE),
		new Integer(CommonDataKinds.Phone.TYPE_WORK_MOBILE),
		new Integer(CommonDataKinds.Phone.TYPE_WORK_PAGER),
		new Integer(CommonDataKinds.Phone.TYPE_ASSISTANT),
		new Integer(CommonDataKinds.Phone.TYPE_MMS),
		new Integer(CommonDataKinds.Phone.TYPE_CALLBACK),
		new Integer(CommonDataKinds.Phone.TYPE_OTHER) };

	/**
	 * Email types the sync handles. The constructor turns this list into mEmailSupportedTypes;
	 * loadOthers drops stored rows of any other type, and update never deletes them.
	 */
	private static final Integer emailTypes[] = {
		new Integer(CommonDataKinds.Email.TYPE_WORK),
		new Integer(CommonDataKinds.Email.TYPE_HOME),
		new Integer(CommonDataKinds.Email.TYPE_OTHER),
		new Integer(CommonDataKinds.Email.TYPE_MOBILE) };

	/**
	 * Postal types the sync handles, used the same way as emailTypes through mAddrSupportedTypes.
	 */
	private static final Integer addressTypes[] = {
		new Integer(CommonDataKinds.StructuredPostal.TYPE_WORK),
		new Integer(CommonDataKinds.StructuredPostal.TYPE_HOME),
		new Integer(CommonDataKinds.StructuredPostal.TYPE_OTHER) };

	/**
	 * Field codes this class can report. Within this class only the array's length is used, to
	 * size the buffer in getFields, so adding a code here also adds a slot there.
	 */
	public static final int	_supportedFields[] = { 117, 106, 107, 109, 116, 108, 115, 103, 100, 101, 118, 110, 1315 };

	protected Context				_context;

	protected String				_org;

	protected String				_title;

	protected TDataType				mName;

	protected String				mNickname;

	protected String				_formattedName;

	protected TDataType[]			_address;

	protected TDataType[]			_phones;

	protected TDataType[]			_emails;

	protected String				_note;

	/**
	 * A value of -1 means the contact has not been stored yet: save then calls create, which
	 * replaces it with the new raw contact's id.
	 */
	public long							_rawContactId;

	protected byte[]				_photoData;

	protected String				_revision;

	/**
	 * Set by the constructor for a non-negative id, by load(Cursor, boolean), or by create from
	 * the batch result; while it is null, load(int, IFields) does nothing and load(Cursor,
	 * boolean) is allowed to fill in the id.
	 */
	protected Uri						_contactUri;

	/**
	 * Set to the photo's byte length by addBinary; stays 0 while no photo has been added.
	 */
	protected int						mPhotoLengthHashCode	= 0;

	/**
	 * Owning list: supplies the account, the device helper for birthdays and field support, the
	 * version map, the empty-phone-type flag and the URI wrapping that every provider call in this
	 * class goes through.
	 */
	protected BContactList				_pimList;

	/**
	 * When true, hashCode skips the list's version map and reads the version straight from the
	 * provider.
	 */
	protected boolean				_forUpdate;
	/**
	 * Starred flag: read from cursor column 4 in load, written by create and, when field 1315 is
	 * supported, by update; setInt and getInt expose it as field 1315.
	 */
	protected int						mStarred;
	protected String				mUid;
	/**
	 * Provider version of the raw contact, taken from cursor column 5 or the list's version map;
	 * hashCode returns it as the change marker.
	 */
	protected int						mContactVersion;
	/**
	 * Birthday as the device's date string; setDate and getDate convert it through the list's
	 * device helper.
	 */
	protected String				mBirthday;
	/**
	 * Lookup sets built by the constructor from the type arrays; loadOthers keeps, and update
	 * deletes, only rows whose Android type is present here.
	 */
	protected SparseBooleanArray	mPhoneSupportedTypes;
	protected SparseBooleanArray	mEmailSupportedTypes;
	protected SparseBooleanArray	mAddrSupportedTypes;
	protected String				mUrl;
	/**
	 * Optional helper made by the list's factory; null when the list has no factory or the factory
	 * returns none, and each use below checks for null first.
	 */
	protected ListIAdditionalPIM	mListIAdditionalPIM;

	/**
	 * Appends the id to RawContacts.CONTENT_URI, e.g. id 42 gives that URI with a last segment of
	 * 42; parseContactUri reads the id back from the last segment.
	 */
	public static Uri contactUri(long a_Id) {
		return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, a_Id);
	}

	/**
	 * Long.parseLong throws NumberFormatException when the last path segment is not a number.
	 */
	public static long parseContactUri(Uri a_ContactUri) {
		return Long.parseLong(a_ContactUri.getLastPathSegment());
	}

	/**
	 * Create a contact
	 */
	private BContact(Context a_Context, long a_Id) throws PIMException {
		// Shared setup for both constructors: keeps context and id and builds the three
		// supported-type sets. A negative id leaves _contactUri null, which marks the contact as
		// not yet stored.
		_context = a_Context;

		_rawContactId = a_Id;

		if (_rawContactId >= 0) {
			_contactUri = contactUri(_rawContactId);
		}

		// Each Android type from the array is marked true. SparseBooleanArray.get returns false
		// for an absent key, and that is how unsupported types are filtered out later.
		mPhoneSupportedTypes = new SparseBooleanArray(phoneTypes.length);
		int i;
		for (i = 0; i < phoneTypes.length; i++) {
			mPhoneSupportedTypes.put(phoneTypes[i].intValue(), true);
		}

		mEmailSupportedTypes = new SparseBooleanArray(emailTypes.length);
		for (i = 0; i < emailTypes.length; i++) {
			mEmailSupportedTypes.put(emailTypes[i].intValue(), true);
		}

		mAddrSupportedTypes = new SparseBooleanArray(addressTypes.length);
		for (i = 0; i < addressTypes.length; i++) {
			mAddrSupportedTypes.put(addressTypes[i].intValue(), true);
		}
	}

	/**
	 * Create a contact
	 */
	public BContact(Context a_Context, long a_Id, BContactList a_PimList) throws PIMException {
		// Runs the private constructor first, then binds the list and, when the list offers a
		// factory, creates the helper and initialises it with the same context.
		this(a_Context, a_Id);

		_pimList = a_PimList;

		if (a_PimList.getIListAdditionalPIMFactory() != null) {
			mListIAdditionalPIM = a_PimList.getIListAdditionalPIMFactory().newListIAdditionalPIM();
			if (mListIAdditionalPIM != null) {
				mListIAdditionalPIM.init(a_Context);
			}
		}
	}

	/**
	 * Stores a single-valued text field after trimming. The note also has CRLF line ends turned
	 * into LF, so " a\r\nb " becomes "a\nb". Codes without a case are ignored.
	 */
	private void setString(int a_Type, String a_Data) {
		switch (a_Type) {
			case 105:
				_formattedName = a_Data.trim();
				break;

			case 107:
				mNickname = a_Data.trim();
				break;

			case 109:
				_org = a_Data.trim();
				break;

			case 116:
				_title = a_Data.trim();
				break;

			case 108:
				_note = a_Data.trim().replace("\r\n", "\n");
				break;

			case 117:
				mUid = a_Data.trim();
				break;

			case 118:
				mUrl = a_Data.trim();
				break;
		}
	}

	/**
	 * Reads back what the private setString stored. 117 has no case here, so the uid is only
	 * reachable through getUid.
	 */
	private String getString(int a_Type) {
		switch (a_Type) {
			case 105:
				return _formattedName;

			case 107:
				return mNickname;

			case 109:
				return _org;

			case 116:
				return _title;

			case 108:
				return _note;

			case 118:
				return mUrl;

			default:
				return null;
		}
	}

	/**
	 * Only field 101 is handled: the list's device helper turns the date value into the birthday
	 * string stored in mBirthday. Any other code is ignored.
	 */
	public void setDate(int a_Type, long a_Date) {
		switch (a_Type) {
			case 101:
				mBirthday = _pimList.getIAndroidDevice().birthdayToDeviceFormat(a_Date);
				break;
		}
	}

	/**
	 * 114 parses _revision as a long, 101 converts the stored birthday string back through the
	 * device helper, and every other code gives 0.
	 */
	public long getDate(int a_Type) {
		switch (a_Type) {
			case 114:
				return Long.parseLong(_revision);

			case 101:
				return _pimList.getIAndroidDevice().birthdayFromDeviceFormat(mBirthday);

			default:
				return 0;
		}
	}

	/**
	 * Single-valued text fields ignore a_Index. For phones, emails and addresses the index picks
	 * the entry and its Data is returned, or null when the index is past the end; for an address
	 * that is only the first of its seven parts, while getStringArray returns all of them.
	 */
	public String getString(int a_Field, int a_Index) {
		switch (a_Field) {
			case 105:
			case 107:
			case 109:
			case 116:
			case 108:
			case 118:
				return getString(a_Field);

			case 115:
			case 103:
			case 100:
				TDataType[] dtArray = getDataType(a_Field);
				if ((dtArray != null) && (dtArray.length > a_Index)) {
					return dtArray[a_Index].Data;
				}
				return null;

			default:
				return null;
		}
	}

	/**
	 * Maps the three multi-valued field codes to their backing arrays; setDataType is the matching
	 * writer.
	 */
	private TDataType[] getDataType(int a_Type) {
		switch (a_Type) {
			case 100:
				return _address;

			case 103:
				return _emails;

			case 115:
				return _phones;

			default:
				return null;
		}
	}

	/**
	 * Maps a field attribute to the matching Android data type.
	 */
	private int getAndroidAttribute(int a_Field, int a_Attribute) {
		// Unknown fields and unlisted attributes give 0. Several phone values are sums of others
		// in this table: 528 is 512 plus 16, which alone map to TYPE_WORK and TYPE_MOBILE, and 528
		// maps to TYPE_WORK_MOBILE. A sum that is not listed, such as 520, falls through to 0.
		switch (a_Field) {
			case 115:
				switch (a_Attribute) {
					case 1:
						return CommonDataKinds.Phone.TYPE_ASSISTANT;

					case 2:
						return CommonDataKinds.Phone.TYPE_CAR;

					case 36:
						return CommonDataKinds.Phone.TYPE_OTHER_FAX;

					case 8:
						return CommonDataKinds.Phone.TYPE_HOME;

					case 16:
						return CommonDataKinds.Phone.TYPE_MOBILE;

					case 528:
						return CommonDataKinds.Phone.TYPE_WORK_MOBILE;

					case 32:
						return CommonDataKinds.Phone.TYPE_OTHER;

					case 64:
						return CommonDataKinds.Phone.TYPE_PAGER;

					case 576:
						return CommonDataKinds.Phone.TYPE_WORK_PAGER;

					case 512:
						return CommonDataKinds.Phone.TYPE_WORK;

					case 4608:
						return CommonDataKinds.Phone.TYPE_COMPANY_MAIN;

					case 8192:
						return CommonDataKinds.Phone.TYPE_RADIO;

					case 16384:
						return CommonDataKinds.Phone.TYPE_TELEX;

					case 32768:
						return CommonDataKinds.Phone.TYPE_TTY_TDD;

					case 12:
						return CommonDataKinds.Phone.TYPE_FAX_HOME;

					case 516:
						return CommonDataKinds.Phone.TYPE_FAX_WORK;

					case 4096:
						return CommonDataKinds.Phone.TYPE_MAIN;

					case 1024:
						return CommonDataKinds.Phone.TYPE_ISDN;

					case 65536:
						return CommonDataKinds.Phone.TYPE_MMS;

					case 2048:
						return CommonDataKinds.Phone.TYPE_CALLBACK;
				}
				return 0;

			case 103:
				switch (a_Attribute) {
					case 512:
						return CommonDataKinds.Email.TYPE_WORK;

					case 8:
						return CommonDataKinds.Email.TYPE_HOME;

					case 32:
						return CommonDataKinds.Email.TYPE_OTHER;

					case 16:
						return CommonDataKinds.Email.TYPE_MOBILE;
				}
				return 0;

			case 100:
				switch (a_Attribute) {
					case 512:
						return CommonDataKinds.StructuredPostal.TYPE_WORK;

					case 8:
						return CommonDataKinds.StructuredPostal.TYPE_HOME;

					case 32:
						return CommonDataKinds.StructuredPostal.TYPE_OTHER;
				}
				return 0;

		}
		return 0;
	}

	/**
	 * Maps an Android data type to the matching field attribute.
	 */
	private int getAttributeFromType(int a_Field, int a_AndroidType) {
		// Inverse of getAndroidAttribute. Each type in phoneTypes, emailTypes and addressTypes has
		// exactly one attribute in both tables, so a round trip returns the same value; an Android
		// type outside those lists, including 0, gives attribute 0.
		switch (a_Field) {
			case 115:
				switch (a_AndroidType) {
					case CommonDataKinds.Phone.TYPE_ASSISTANT:
						return 1;

					case CommonDataKinds.Phone.TYPE_CAR:
						return 2;

					case CommonDataKinds.Phone.TYPE_FAX_HOME:
						return 12;

					case CommonDataKinds.Phone.TYPE_OTHER_FAX:
						return 36;

					case CommonDataKinds.Phone.TYPE_FAX_WORK:
						return 516;

					case CommonDataKinds.Phone.TYPE_HOME:
						return 8;

					case CommonDataKinds.Phone.TYPE_MAIN:
						return 4096;

					case CommonDataKinds.Phone.TYPE_ISDN:
						return 1024;

					case CommonDataKinds.Phone.TYPE_MOBILE:
						return 16;

					case CommonDataKinds.Phone.TYPE_WORK_MOBILE:
						return 528;

					case CommonDataKinds.Phone.TYPE_OTHER:
						return 32;

					case CommonDataKinds.Phone.TYPE_PAGER:
						return 64;

					case CommonDataKinds.Phone.TYPE_WORK_PAGER:
						return 576;

					case CommonDataKinds.Phone.TYPE_WORK:
						return 512;

					case CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
						return 4608;

					case CommonDataKinds.Phone.TYPE_RADIO:
						return 8192;

					case CommonDataKinds.Phone.TYPE_TELEX:
						return 16384;

					case CommonDataKinds.Phone.TYPE_TTY_TDD:
						return 32768;

					case CommonDataKinds.Phone.TYPE_MMS:
						return 65536;

					case CommonDataKinds.Phone.TYPE_CALLBACK:
						return 2048;
				}
				return 0;

			case 103:
				switch (a_AndroidType) {
					case CommonDataKinds.Email.TYPE_WORK:
						return 512;

					case CommonDataKinds.Email.TYPE_HOME:
						return 8;

					case CommonDataKinds.Email.TYPE_OTHER:
						return 32;

					case CommonDataKinds.Email.TYPE_MOBILE:
						return 16;
				}
				return 0;

			case 100:
				switch (a_AndroidType) {
					case CommonDataKinds.StructuredPostal.TYPE_WORK:
						return 512;

					case CommonDataKinds.StructuredPostal.TYPE_HOME:
						return 8;

					case CommonDataKinds.StructuredPostal.TYPE_OTHER:
						return 32;

				}
				return 0;
		}

		return 0;
	}

	/**
	 * Replaces the backing array for 100, 115 or 103. It is needed because setData returns a new
	 * array instead of growing the old one in place.
	 */
	private void setDataType(int a_Type, TDataType[] a_DataType) {
		switch (a_Type) {
			case 100:
				_address = a_DataType;
				break;

			case 115:
				_phones = a_DataType;
				break;

			case 103:
				_emails = a_DataType;
				break;
		}
	}

	/**
	 * For phones, emails and addresses the entry's Android type is turned back into an attribute
	 * value; an index past the end is treated as type 0, which gives attribute 0. Example: a phone
	 * entry of TYPE_WORK_MOBILE gives 528.
	 */
	public int getAttributes(int a_Field, int a_Index) {
		switch (a_Field) {
			case 115:
			case 103:
			case 100:
				int android_type;
				TDataType[] dataType = getDataType(a_Field);
				if ((dataType != null) && (dataType.length > a_Index)) {
					android_type = dataType[a_Index].Type;
				} else {
					android_type = 0;
				}

				int type = getAttributeFromType(a_Field, android_type);
				return type;

			case 108:
			case 101:
			case 105:
			case 106:
			case 107:
			case 109:
			case 116:
			case 114:
			case 118:
			case 1300:
				return 0;

			// Photo attributes: 0 when no photo bytes are held, 2 when the bytes pass the png
			// signature check in isPngPhoto, 1 for any other data.
			case 110:
				if ((_photoData != null) && (_photoData.length > 0)) {
					if (isPngPhoto()) {
						return 2;
					} else {
						return 1;
					}
				} else {
					return 0;
				}

			case 1310:
				return 0;

			default:
				return 0;
		}
	}

	/**
	 * Tell if the attached photo is png encoded.
	 * 
	 * @return true if photo is png format
	 */
	private boolean isPngPhoto() {
		// check the png signature
		return (_photoData != null) && (_photoData.length >= 8) && (_photoData[0] == (byte)0x89) && (_photoData[1] == 0x50) && (_photoData[2] == 0x4E)
				&& (_photoData[3] == 0x47) && (_photoData[4] == 0x0D) && (_photoData[5] == 0x0A) && (_photoData[6] == 0x1A) && (_photoData[7] == 0x0A);
	}

	/**
	 * Lists the field codes that currently hold a value, in the fixed order of the checks below,
	 * then lets the helper append its own codes. An empty string or empty array counts as no
	 * value, while the name counts once mName exists.
	 */
	public int[] getFields() {
		int[] fields;
		int fieldCount = 0;
		int[] supportedFields = _supportedFields;

		if (mListIAdditionalPIM != null) {
			fieldCount = mListIAdditionalPIM.supportedFieldsCount();
		}

		// Thirteen supported codes minus one gives the twelve slots for the twelve checks below,
		// plus whatever count the helper reports; with no helper the buffer holds 12.
		fields = new int[supportedFields.length + fieldCount - 1];

		int pos = 0;

		if (_formattedName != null && _formattedName.length() > 0) {
			fields[pos++] = 105;
		}

		if (mName != null) {
			fields[pos++] = 106;
		}

		if (mNickname != null && mNickname.length() > 0) {
			fields[pos++] = 107;
		}

		if (_org != null && _org.length() > 0) {
			fields[pos++] = 109;
		}

		if (_title != null && _title.length() > 0) {
			fields[pos++] = 116;
		}

		if (_phones != null && _phones.length > 0) {
			fields[pos++] = 115;
		}

		if (_emails != null && _emails.length > 0) {
			fields[pos++] = 103;
		}

		if (_note != null && _note.length() > 0) {
			fields[pos++] = 108;
		}

		if (_address != null && _address.length > 0) {
			fields[pos++] = 100;
		}

		if (mBirthday != null && mBirthday.length() > 0) {
			fields[pos++] = 101;
		}

		if (mUrl != null && mUrl.length() > 0) {
			fields[pos++] = 118;
		}

		if (_photoData != null && _photoData.length > 0) {
			fields[pos++] = 110;
		}

		if (mListIAdditionalPIM != null) {
			// The helper writes its codes from pos onward and returns the next free position.
			pos = mListIAdditionalPIM.getFields(fields, pos);
		}

		// Trims the buffer to the used length. Example: a contact holding only a name and two
		// phones ends with pos 2 and returns {106, 115}.
		if (pos < fields.length) {
			int[] temp = new int[pos];

			for (int i = 0; i < temp.length; ++i) {
				temp[i] = fields[i];
			}

			fields = temp;
		}

		return fields;
	}

	/**
	 * Single-valued fields count 0 or 1, with an empty string counted as absent; phones, emails
	 * and addresses count their entries; 1300 and 1310 are answered by the helper, or 0 without
	 * one. Codes not listed count 0.
	 */
	public int countValues(int a_Field) {
		switch (a_Field) {
			case 105:
				return (_formattedName == null || _formattedName.length() == 0) ? 0 : 1;

			case 107:
				return (mNickname == null || mNickname.length() == 0) ? 0 : 1;

			case 109:
				return (_org == null || _org.length() == 0) ? 0 : 1;

			case 116:
				return (_title == null || _title.length() == 0) ? 0 : 1;

			case 108:
				return (_note == null || _note.length() == 0) ? 0 : 1;

			case 106:
				return (mName == null) ? 0 : 1;

			case 115:
				return (_phones == null || _phones.length == 0) ? 0 : _phones.length;

			case 103:
				return (_emails == null || _emails.length == 0) ? 0 : _emails.length;

			case 100:
				return (_address == null || _address.length == 0) ? 0 : _address.length;

			case 101:
				return (mBirthday == null || mBirthday.length() == 0) ? 0 : 1;

			case 114:
				return (_revision == null || _revision.length() == 0) ? 0 : 1;

			case 118:
				return (mUrl == null || mUrl.length() == 0) ? 0 : 1;

			case 110:
				return (_photoData == null || _photoData.length == 0) ? 0 : 1;

			case 1300:
				if (mListIAdditionalPIM != null) {
					return mListIAdditionalPIM.countValues(a_Field);
				}
				return 0;

			case 1310:
				if (mListIAdditionalPIM != null) {
					return mListIAdditionalPIM.countValues(a_Field);
				}
				return 0;

			default:
				return 0;
		}
	}

	/**
	 * @return the _id (RawContact)
	 */
	public String getId() {
		// Returns the raw contact id as text, which is "-1" before the contact has been created.
		return Long.toString(_rawContactId);
	}

	@Override
	public String getUid() {
		return mUid;
	}

	/**
	 * create a new contact
	 * 
	 * @throws PIMException
	 */
	public void create() throws PIMException {
		// Builds a single batch. Operation 0 inserts the raw contact under the list's account with
		// the starred flag, and each later insert fills RAW_CONTACT_ID by back reference to
		// operation 0, so every row attaches to the new raw contact within one applyBatch call.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(RawContacts.CONTENT_URI)).withValue(RawContacts.ACCOUNT_TYPE, _pimList.getAccount().type).withValue(
				RawContacts.ACCOUNT_NAME, _pimList.getAccount().name).withValue(RawContacts.STARRED, mStarred).build());
		// Each optional value adds a row only when non-null; an empty string still produces a row
		// here.
		if (mName != null) {
			operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValueBackReference(
					ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(
					CommonDataKinds.StructuredName.FAMILY_NAME, mName.Data).withValue(CommonDataKinds.StructuredName.GIVEN_NAME, mName.Data2).withValue(
					CommonDataKinds.StructuredName.MIDDLE_NAME, mName.Data3).withValue(CommonDataKinds.StructuredName.PREFIX, mName.Data4).withValue(
					CommonDataKinds.StructuredName.SUFFIX, mName.Data5).build());
		}
		if (mNickname != null) {
			operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValueBackReference(
					ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE).withValue(
					CommonDataKinds.Nickname.NAME, mNickname).build());
		}
		// Company and title share one organization row, added when either is set; the unset one is
		// written as null.
		if (_org != null || _title != null) {
			operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValueBackReference(
					ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE).withValue(
					CommonDataKinds.Organization.COMPANY, _org).withValue(CommonDataKinds.Organization.TITLE, _title).build());
		}

		if (_note != null) {
			operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValueBackReference(
					ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Note.NOTE,
					_note).build());
		}

		if (_phones != null) {
			for (TDataType phone : _phones) {
				operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(
						CommonDataKinds.Phone.NUMBER, phone.Data).withValue(CommonDataKinds.Phone.TYPE, phone.Type).build());
			}
		}

		if (_emails != null) {
			for (TDataType email : _emails) {
				operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(
						CommonDataKinds.Email.DATA, email.Data).withValue(CommonDataKinds.Email.TYPE, email.Type).build());
			}
		}

		// Address parts map Data to POBOX and Data3 to Data7 to street, city, region, postcode and
		// country; Data2 is not written to the provider.
		if (_address != null) {
			for (TDataType addr : _address) {
				operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(
						CommonDataKinds.StructuredPostal.TYPE, addr.Type).withValue(CommonDataKinds.StructuredPostal.POBOX, addr.Data).withValue(CommonDataKinds.StructuredPostal.STREET,
						addr.Data3).withValue(CommonDataKinds.StructuredPostal.CITY, addr.Data4).withValue(CommonDataKinds.StructuredPostal.REGION, addr.Data5).withValue(
						CommonDataKinds.StructuredPostal.POSTCODE, addr.Data6).withValue(CommonDataKinds.StructuredPostal.COUNTRY, addr.Data7).build());
			}
		}

		if (_photoData != null) {
			operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValueBackReference(
					ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Photo.PHOTO,
					_photoData).build());
		}

		if (mBirthday != null) {
			operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValueBackReference(
					ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE).withValue(
					CommonDataKinds.Event.START_DATE, mBirthday).withValue(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY).build());
		}

		if (mUrl != null) {
			operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValueBackReference(
					ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Website.URL, mUrl).build());
		}

		// Every created contact also gets this custom profile data row with two fixed text values
		// in DATA2 and DATA3.
		operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValueBackReference(
				ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE,
				"vnd.android.cursor.item/vnd.org.c99.SyncProviderDemo.profile").withValue(ContactsContract.Data.DATA2, "Phonebackup").withValue(ContactsContract.Data.DATA3,
				"Edit contact").build());

		try {
			final ContentProviderResult[] results = _context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
			// Success needs one result per operation. The first result's URI belongs to the new
			// raw contact, and its last path segment becomes _rawContactId.
			if (results != null && results.length == operations.size()) {
				_contactUri = results[0].uri;
				if (_contactUri == null) {
					throw new PIMException("Can not create new contact", 1);
				}
				_rawContactId = Long.parseLong(_contactUri.getLastPathSegment());
				// Helper data is saved with the new URI and uid and flagged as new; a failure
				// there is only logged, so the contact stays created.
				if (mListIAdditionalPIM != null) {
					try {
						mListIAdditionalPIM.save(_contactUri, mUid, true);
					} catch (Throwable ex) {
						Log.e("MOBILEBACKUP_SRV", "create contact", ex);
					}
				}
			} else {
				// When fewer results than operations come back, the raw contact named by the first
				// result is deleted again, provided there is more than one result and that result
				// has a URI.
				if (results != null && results.length > 1 && results[0].uri != null) {
					deleteContact(_context, _pimList, Long.parseLong(results[0].uri.getLastPathSegment()));
				}
			}
		} catch (Exception e) {
			// Exceptions from the batch or from parsing the id end here as PIMException with code
			// 1.
			throw new PIMException("Can not create new contact", 1);
		}
	}

	/**
	 * Update the stored contact, or create it when it has no data yet.
	 * 
	 * @param a_Fields
	 * @throws PIMException
	 */
	public void update(IFields a_Fields) throws PIMException {
		// Syncs the in-memory values onto an existing raw contact in three passes: read all its
		// data rows, turn each row into an update, a delete or nothing, then insert whatever found
		// no matching row. All changes go into one batch. The b flags record which single-valued
		// kinds already matched a stored row, so the insert pass skips them.
		boolean bName = false;
		boolean bNickname = false;
		boolean bOrg = false;
		boolean bNote = false;
		boolean bPhoto = false;
		boolean bBirthday = false;
		boolean bUrl = false;

		ArrayList<ContentProviderOperation> operations = null;
		Cursor oldCont = null;
		// Per-type occurrence counters: the n-th stored row of a type is paired with the n-th
		// in-memory entry of that type.
		Map<Integer, Integer> phoneTypesCount = new HashMap<Integer, Integer>(phoneTypes.length);
		Map<Integer, Integer> emailTypesCount = new HashMap<Integer, Integer>(emailTypes.length);
		Map<Integer, Integer> addrTypesCount = new HashMap<Integer, Integer>(addressTypes.length);

		oldCont = _context.getContentResolver().query(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI), null, ContactsContract.Data.RAW_CONTACT_ID + "=?",
				new String[] { String.valueOf(_rawContactId) }, null);

		// With no cursor or no data rows there is nothing to merge, so the contact is created from
		// scratch and receives a new raw contact id from create.
		if (oldCont == null) {
			create();
		} else if (!oldCont.moveToFirst()) {
			oldCont.close();
			create();
		} else {
			String mimeType;
			ArrayList<TDataType> mergedTypes = new ArrayList<TDataType>(oldCont.getCount());
			TDataType dataType;
			operations = new ArrayList<ContentProviderOperation>();
			long id;
			// Starting at true makes the loop ignore event rows and skips the birthday insert; the
			// flag is cleared only when the device supports field 101.
			bBirthday = true;
			// check whether the device supports birthday
			if (_pimList.getIAndroidDevice().supportField(101)) {
				bBirthday = false;
			}

			try {
			do {
				mimeType = oldCont.getString(oldCont.getColumnIndex(ContactsContract.Data.MIMETYPE));
				// Only the first organization row is examined, since bOrg is set on it whatever
				// happens; later organization rows are left as they are. That row is deleted when
				// both company and title are null, and updated otherwise.
				if (!bOrg && CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
					bOrg = true;
					id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
					if (_org == null && _title == null) {
						operations.add(ContentProviderOperation.newDelete(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build());
					} else {
						String s = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.Organization.COMPANY));
						String t = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.Organization.TITLE));

						// A column counts as changed when either side is non-null and the two are
						// not equal. Example: stored company "A" with _org "A", stored title null
						// with _title "B" gives an update that writes both columns.
						if ((_org != null || s != null) && !(s != null && s.equals(_org)) || (_title != null || t != null) && !(t != null && t.equals(_title))) {
							operations.add(ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).withValue(
									CommonDataKinds.Organization.COMPANY, _org).withValue(CommonDataKinds.Organization.TITLE, _title).build());
						}
					}
				} else if (!bNickname && CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
					id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
					// bNickname is set only when a nickname is kept, so with mNickname null every
					// stored nickname row is deleted, as long as a_Fields supports field 107.
					if (mNickname != null) {
						bNickname = true;
						String s = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.Nickname.NAME));
						if (s == null || !s.equals(mNickname)) {
							operations.add(ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).withValue(
									CommonDataKinds.Nickname.NAME, mNickname).build());
						}
					} else if (a_Fields.isSupported(107, 0)) {
						operations.add(ContentProviderOperation.newDelete(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build());
					}
				} else if (!bNote && CommonDataKinds.Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
					id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
					// Unlike the nickname, each stored note row is deleted whenever _note is null,
					// without asking a_Fields; the name and photo branches below behave the same
					// way.
					if (_note != null) {
						bNote = true;
						String s = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.Note.NOTE));
						if (s == null || !s.equals(_note)) {
							operations.add(ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).withValue(
									CommonDataKinds.Note.NOTE, _note).build());
						}
					} else {
						operations.add(ContentProviderOperation.newDelete(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build());
					}
				} else if (!bName && CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
					id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
					if (mName != null) {
						bName = true;
						String fname = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME));
						String gname = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME));
						String aname = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.StructuredName.MIDDLE_NAME));
						String pname = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.StructuredName.PREFIX));
						String sname = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.StructuredName.SUFFIX));
						// Each of the five name parts is compared with the same null-aware rule as
						// the organization columns, and any difference rewrites all five.
						if (((mName.Data != null || fname != null) && !(fname != null && fname.equals(mName.Data))) || ((mName.Data2 != null || gname != null) && !(gname != null && gname.equals(mName.Data2)))
								|| ((mName.Data3 != null || aname != null) && !(aname != null && aname.equals(mName.Data3)))
								|| ((mName.Data4 != null || pname != null) && !(pname != null && pname.equals(mName.Data4))) || ((mName.Data5 != null || sname != null) && !(sname != null && sname.equals(mName.Data5)))) {
							operations.add(ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).withValue(
									CommonDataKinds.StructuredName.FAMILY_NAME, mName.Data).withValue(CommonDataKinds.StructuredName.GIVEN_NAME, mName.Data2).withValue(
									CommonDataKinds.StructuredName.MIDDLE_NAME, mName.Data3).withValue(CommonDataKinds.StructuredName.PREFIX, mName.Data4).withValue(
									CommonDataKinds.StructuredName.SUFFIX, mName.Data5).build());
						}
					} else {
						operations.add(ContentProviderOperation.newDelete(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build());
					}
				} else if (!bPhoto && CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
					id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
					if (_photoData != null) {
						bPhoto = true;
						// The photo row is rewritten whenever a photo is held; the bytes are not
						// compared first.
						operations.add(ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).withValue(
								CommonDataKinds.Photo.PHOTO, _photoData).build());
					} else {
						// no photo any more: delete the stored one
						operations.add(ContentProviderOperation.newDelete(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build());
					}
				} else if (!bBirthday && CommonDataKinds.Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
					id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
					final int type = oldCont.getInt(oldCont.getColumnIndex(CommonDataKinds.Event.TYPE));
					// Only birthday events are touched; other event types stay as they are. A
					// delete also sets bBirthday, so only the first stored birthday is removed and
					// nothing is inserted for it later.
					if (type == CommonDataKinds.Event.TYPE_BIRTHDAY) {
						if (mBirthday != null) {
							bBirthday = true;
							String s = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.Event.START_DATE));
							if (s == null || !s.equalsIgnoreCase(mBirthday)) {
								operations.add(ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).withValue(
										CommonDataKinds.Event.START_DATE, mBirthday).build());
							}
						} else if (a_Fields.isSupported(101, 0)) {
							operations.add(ContentProviderOperation.newDelete(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build());
							bBirthday = true;
						}
					}
				} else if (!bUrl && CommonDataKinds.Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
					id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
					if (mUrl != null) {
						bUrl = true;
						String s = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.Website.URL));
						if (s == null || !s.equalsIgnoreCase(mUrl)) {
							operations.add(ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).withValue(
									CommonDataKinds.Website.URL, mUrl).build());
						}
					} else if (a_Fields.isSupported(118, 0)) {
						operations.add(ContentProviderOperation.newDelete(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build());
					}
				} else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
					id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
					int type = oldCont.getInt(oldCont.getColumnIndex(CommonDataKinds.Phone.TYPE));

					// an empty phone type is handled as mobile when the list asks for it
					if (type == 0 && _pimList.mManageEmptyPhoneType) {
						// This mirrors the type 0 mapping in loadOthers, so a row read as mobile
						// there is matched against mobile entries here.
						type = CommonDataKinds.Phone.TYPE_MOBILE;
					}

					// Example: two stored home rows and one home entry in _phones. The first row
					// gets count 1, is paired with entry 0 and is updated if its number differs;
					// the second gets count 2, finds no entry at index 1 and is deleted if its
					// type is supported and a_Fields accepts its attribute.
					if (_phones != null && _phones.length > 0) {
						Integer typeObj = new Integer(type);
						Integer countObj = phoneTypesCount.get(typeObj);
						if (countObj == null) {
							countObj = new Integer(1);
						} else {
							countObj = new Integer(countObj.intValue() + 1);
						}

						phoneTypesCount.put(typeObj, countObj);

						dataType = getPhoneNumber(type, countObj.intValue() - 1);
						if (dataType != null) {
							mergedTypes.add(dataType);
							String s = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.Phone.NUMBER));
							if (s == null || !s.equalsIgnoreCase(dataType.Data)) {
								operations.add(ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).withValue(
										CommonDataKinds.Phone.NUMBER, dataType.Data).build());
							}
						} else if (mPhoneSupportedTypes.get(type) && a_Fields.isSupported(115, getAttributeFromType(115, type))) {
							operations.add(ContentProviderOperation.newDelete(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build());
						}
					} else {
						// With no phones in memory, each stored phone of a supported and accepted
						// type is deleted.
						if (mPhoneSupportedTypes.get(type) && a_Fields.isSupported(115, getAttributeFromType(115, type))) {
							operations.add(ContentProviderOperation.newDelete(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build());
						}
					}
				} else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
					id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
					String eType = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.Email.TYPE));
					int type;
					// An empty or null type column is read as TYPE_OTHER, as loadOthers does,
					// before matching.
					if (eType == null || eType.length() == 0) {
						type = CommonDataKinds.Email.TYPE_OTHER;
					} else {
						type = oldCont.getInt(oldCont.getColumnIndex(CommonDataKinds.Email.TYPE));
					}

					if (_emails != null && _emails.length > 0) {
						Integer typeObj = new Integer(type);
						Integer countObj = emailTypesCount.get(typeObj);
						if (countObj == null) {
							countObj = new Integer(1);
						} else {
							countObj = new Integer(countObj.intValue() + 1);
						}

						emailTypesCount.put(typeObj, countObj);

						dataType = getEmail(type, countObj.intValue() - 1);
						if (dataType != null) {
							mergedTypes.add(dataType);
							String s = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.Email.DATA));
							if (s == null || !s.equalsIgnoreCase(dataType.Data)) {
								operations.add(ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).withValue(
										CommonDataKinds.Email.DATA, dataType.Data).build());
							}
						} else if (mEmailSupportedTypes.get(type) && a_Fields.isSupported(103, getAttributeFromType(103, type))) {
							operations.add(ContentProviderOperation.newDelete(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build());
						}
					} else {
						if (mEmailSupportedTypes.get(type) && a_Fields.isSupported(103, getAttributeFromType(103, type))) {
							operations.add(ContentProviderOperation.newDelete(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build());
						}
					}
				} else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
					id = oldCont.getLong(oldCont.getColumnIndex(ContactsContract.Data._ID));
					final int type = oldCont.getInt(oldCont.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE));
					if (_address != null && _address.length > 0) {
						Integer typeObj = new Integer(type);
						Integer countObj = addrTypesCount.get(typeObj);
						if (countObj == null) {
							countObj = new Integer(1);
						} else {
							countObj = new Integer(countObj.intValue() + 1);
						}

						addrTypesCount.put(typeObj, countObj);

						dataType = getAddress(type, countObj.intValue() - 1);
						if (dataType != null) {
							mergedTypes.add(dataType);
							String s1 = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.StructuredPostal.POBOX));
							String s2 = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.StructuredPostal.STREET));
							String s3 = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.StructuredPostal.CITY));
							String s5 = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.StructuredPostal.REGION));
							String s6 = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.StructuredPostal.POSTCODE));
							String s7 = oldCont.getString(oldCont.getColumnIndex(CommonDataKinds.StructuredPostal.COUNTRY));
							// Six address columns are compared with the null-aware rule; Data2
							// takes part neither in the comparison nor in the update.
							if (((dataType.Data != null || s1 != null) && !(s1 != null && s1.equals(dataType.Data))) || ((dataType.Data3 != null || s2 != null) && !(s2 != null && s2.equals(dataType.Data3)))
									|| ((dataType.Data4 != null || s3 != null) && !(s3 != null && s3.equals(dataType.Data4))) || ((dataType.Data5 != null || s5 != null) && !(s5 != null && s5.equals(dataType.Data5)))
									|| ((dataType.Data6 != null || s6 != null) && !(s6 != null && s6.equals(dataType.Data6))) || ((dataType.Data7 != null || s7 != null) && !(s7 != null && s7.equals(dataType.Data7)))) {
								operations.add(ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).withValue(
										CommonDataKinds.StructuredPostal.POBOX, dataType.Data).withValue(CommonDataKinds.StructuredPostal.STREET, dataType.Data3).withValue(
										CommonDataKinds.StructuredPostal.CITY, dataType.Data4).withValue(CommonDataKinds.StructuredPostal.REGION, dataType.Data5).withValue(
										CommonDataKinds.StructuredPostal.POSTCODE, dataType.Data6).withValue(CommonDataKinds.StructuredPostal.COUNTRY, dataType.Data7).build());
							}
						} else if (mAddrSupportedTypes.get(type) && a_Fields.isSupported(100, getAttributeFromType(100, type))) {
							operations.add(ContentProviderOperation.newDelete(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build());
						}
					} else {
						if (mAddrSupportedTypes.get(type) && a_Fields.isSupported(100, getAttributeFromType(100, type))) {
							operations.add(ContentProviderOperation.newDelete(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build());
						}
					}
				}
			} while (oldCont.moveToNext());
			} finally {
				oldCont.close();
			}

			// Second pass: single-valued kinds with no matching stored row are inserted with the
			// known raw contact id instead of a back reference, because the raw contact already
			// exists.
			if (true != bName && mName != null) {
				operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValue(ContactsContract.Data.RAW_CONTACT_ID,
						_rawContactId).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.StructuredName.FAMILY_NAME, mName.Data)
						.withValue(CommonDataKinds.StructuredName.GIVEN_NAME, mName.Data2).withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, mName.Data3).withValue(
								CommonDataKinds.StructuredName.PREFIX, mName.Data4).withValue(CommonDataKinds.StructuredName.SUFFIX, mName.Data5).build());
			}

			if (true != bNickname && mNickname != null) {
				operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValue(ContactsContract.Data.RAW_CONTACT_ID,
						_rawContactId).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Nickname.NAME, mNickname).build());
			}

			if (true != bOrg && (_org != null || _title != null)) {
				operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValue(ContactsContract.Data.RAW_CONTACT_ID,
						_rawContactId).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Organization.COMPANY, _org).withValue(
						CommonDataKinds.Organization.TITLE, _title).build());
			}

			if (true != bNote && _note != null) {
				operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValue(ContactsContract.Data.RAW_CONTACT_ID,
						_rawContactId).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Note.NOTE, _note).build());
			}

			if (true != bPhoto && _photoData != null) {
				operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValue(ContactsContract.Data.RAW_CONTACT_ID,
						_rawContactId).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Photo.PHOTO, _photoData).build());
			}

			if (true != bBirthday && mBirthday != null) {
				operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValue(ContactsContract.Data.RAW_CONTACT_ID,
						_rawContactId).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Event.START_DATE, mBirthday).withValue(
						CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY).build());
			}

			if (true != bUrl && mUrl != null) {
				operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValue(ContactsContract.Data.RAW_CONTACT_ID,
						_rawContactId).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Website.URL, mUrl).build());
			}

			// Third pass: entries paired with a row during the loop are found in mergedTypes and
			// skipped, and an entry with null Data is skipped as well, so only new, non-empty
			// values are inserted.
			if (_phones != null) {
				for (int i = 0; i < _phones.length; i++) {
					if (mergedTypes.contains(_phones[i])) {
						continue;
					}
					final String s = _phones[i].Data;
					if (s == null) {
						continue;
					}
					operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValue(ContactsContract.Data.RAW_CONTACT_ID,
							_rawContactId).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Phone.NUMBER, _phones[i].Data).withValue(
							CommonDataKinds.Phone.TYPE, _phones[i].Type).build());
				}
			}

			if (_emails != null) {
				for (int i = 0; i < _emails.length; i++) {
					if (mergedTypes.contains(_emails[i])) {
						continue;
					}
					final String s = _emails[i].Data;
					if (s == null) {
						continue;
					}
					operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValue(ContactsContract.Data.RAW_CONTACT_ID,
							_rawContactId).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Email.DATA, _emails[i].Data).withValue(
							CommonDataKinds.Email.TYPE, _emails[i].Type).build());
				}
			}

			if (_address != null) {
				for (int i = 0; i < _address.length; i++) {
					if (mergedTypes.contains(_address[i])) {
						continue;
					}
					final String s1 = _address[i].Data;
					final String s2 = _address[i].Data3;
					final String s3 = _address[i].Data4;
					final String s4 = _address[i].Data5;
					final String s5 = _address[i].Data6;
					final String s6 = _address[i].Data7;
					// An address is inserted only when at least one of its six written parts is
					// non-null.
					if (s1 == null && s2 == null && s3 == null && s4 == null && s5 == null && s6 == null) {
						continue;
					}
					operations.add(ContentProviderOperation.newInsert(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI)).withValue(ContactsContract.Data.RAW_CONTACT_ID,
							_rawContactId).withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.StructuredPostal.TYPE,
							_address[i].Type).withValue(CommonDataKinds.StructuredPostal.POBOX, _address[i].Data).withValue(CommonDataKinds.StructuredPostal.STREET, _address[i].Data3).withValue(
							CommonDataKinds.StructuredPostal.CITY, _address[i].Data4).withValue(CommonDataKinds.StructuredPostal.REGION, _address[i].Data5).withValue(
							CommonDataKinds.StructuredPostal.POSTCODE, _address[i].Data6).withValue(CommonDataKinds.StructuredPostal.COUNTRY, _address[i].Data7).build());
				}
			}

			// The starred flag is written only when field 1315 is supported, so a field set
			// without it leaves the stored flag unchanged.
			if (a_Fields.isSupported(1315, 0)) {
				operations.add(ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(RawContacts.CONTENT_URI, _rawContactId))).withValue(RawContacts.STARRED,
						mStarred).build());
			}

			try {
				// The whole batch is applied at once. Helper data is then saved as an existing
				// contact, and a failure there, unlike in create, turns into a PIMException for
				// the update.
				_context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
				if (mListIAdditionalPIM != null) {
					mListIAdditionalPIM.save(_contactUri, mUid, false);
				}
			} catch (Exception e) {
				throw new PIMException("Can not update contact", 1);
			}

		}
	}

	/**
	 * @param a_Fields
	 * @return true if the contact was created
	 * @throws PIMException
	 */
	public boolean save(IFields a_Fields) throws PIMException {
		// A -1 id means the contact was never stored. The result is true only on that path, even
		// when update itself falls back to create.
		boolean created = false;

		if (_rawContactId == -1) {
			create();
			created = true;
		} else {
			update(a_Fields);
		}

		return created;
	}

	/**
	 * Builds an unsaved contact, takes its id, starred flag and version from the current cursor
	 * row, then reads all its data rows. The elapsed time is logged only when AppConfig.DEBUG is
	 * set.
	 */
	public static BContact createAndLoad(Context a_Context, BContactList a_PimList, Cursor a_Cursor, IFields a_Fields) throws PIMException {
		long start = 0;

		if (AppConfig.DEBUG) {
			start = System.currentTimeMillis();
		}

		// Id -1 leaves _contactUri null, which is what lets load(Cursor, boolean) take the id from
		// the cursor.
		BContact contact = new BContact(a_Context, -1, a_PimList);
		contact.load(a_Cursor, true);
		contact.loadOthers(30, a_Fields);

		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", "loadSync - createAndLoad, due = " + (System.currentTimeMillis() - start));
		}

		return contact;
	}

	/**
	 * Reads column 0 as the raw contact id, 4 as starred and 5 as version, so the caller's
	 * projection must use that order. Nothing happens for a null cursor or a contact that already
	 * has a URI.
	 */
	private void load(Cursor a_Cursor, boolean a_ForHashCode) throws PIMException {
		if ((a_Cursor != null) && (_contactUri == null)) {
			_rawContactId = a_Cursor.getLong(0);
			mStarred = a_Cursor.getInt(4);
			mContactVersion = a_Cursor.getInt(5);
			_contactUri = contactUri(_rawContactId);
		}
	}

	/**
	 * Walks the raw contact's data rows once. For single-valued kinds the first row wins, because
	 * each is read only while its field is still unset; phones, emails and addresses are collected
	 * into lists, keeping only supported Android types whose attribute a_Fields accepts.
	 */
	protected void loadOthers(int a_Load, IFields a_Fields) {
		ArrayList<TDataType> addrs = null;
		ArrayList<TDataType> emails = null;
		ArrayList<TDataType> phones = null;

		Cursor cur = _context.getContentResolver().query(_pimList.addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI), null, ContactsContract.Data.RAW_CONTACT_ID + "=?",
				new String[] { String.valueOf(_rawContactId) }, null);

		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					String mimeType = cur.getString(cur.getColumnIndex(ContactsContract.Data.MIMETYPE));

					if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
						if (mName == null) {
							mName = new TDataType();
							mName.Data = cur.getString(cur.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME));
							mName.Data2 = cur.getString(cur.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME));
							mName.Data3 = cur.getString(cur.getColumnIndex(CommonDataKinds.StructuredName.MIDDLE_NAME));
							mName.Data4 = cur.getString(cur.getColumnIndex(CommonDataKinds.StructuredName.PREFIX));
							mName.Data5 = cur.getString(cur.getColumnIndex(CommonDataKinds.StructuredName.SUFFIX));
						}
					} else if (CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
						if (mNickname == null) {
							mNickname = cur.getString(cur.getColumnIndex(CommonDataKinds.Nickname.NAME));
						}
					} else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
						// Company and title come from the same row and are taken only while both
						// are still unset.
						if (_org == null && _title == null) {
							_org = cur.getString(cur.getColumnIndex(CommonDataKinds.Organization.COMPANY));
							_title = cur.getString(cur.getColumnIndex(CommonDataKinds.Organization.TITLE));
						}
					} else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
						if (_note == null) {
							_note = cur.getString(cur.getColumnIndex(CommonDataKinds.Note.NOTE));
						}
					} else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
						if (phones == null) {
							phones = new ArrayList<TDataType>(cur.getCount());
						}

						TDataType dataType = new TDataType();
						dataType.Type = cur.getInt(cur.getColumnIndex(CommonDataKinds.Phone.TYPE));
						// A phone stored with type 0 is treated as mobile when the list asks for
						// it; otherwise type 0 is not in mPhoneSupportedTypes and the row is
						// dropped.
						if ((dataType.Type == 0) && (_pimList.mManageEmptyPhoneType)) {
							dataType.Type = CommonDataKinds.Phone.TYPE_MOBILE;
						}

						// A phone row that fails the filter is dropped without its number being
						// read.
						if (mPhoneSupportedTypes.get(dataType.Type) && a_Fields.isSupported(115, getAttributeFromType(115, dataType.Type))) {
							dataType.Data = cur.getString(cur.getColumnIndex(CommonDataKinds.Phone.NUMBER));
							phones.add(dataType);
						}
					} else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
						if (emails == null) {
							emails = new ArrayList<TDataType>(cur.getCount());
						}

						TDataType dataType = new TDataType();

						String type = cur.getString(cur.getColumnIndex(CommonDataKinds.Email.TYPE));
						if (type == null || type.length() == 0) {
							dataType.Type = CommonDataKinds.Email.TYPE_OTHER;
						} else {
							dataType.Type = cur.getInt(cur.getColumnIndex(CommonDataKinds.Email.TYPE));
						}
						if (mEmailSupportedTypes.get(dataType.Type) && a_Fields.isSupported(103, getAttributeFromType(103, dataType.Type))) {
							dataType.Data = cur.getString(cur.getColumnIndex(CommonDataKinds.Email.DATA));
							emails.add(dataType);
						}
					} else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
						if (addrs == null) {
							addrs = new ArrayList<TDataType>(cur.getCount());
						}

						TDataType dataType = new TDataType();
						dataType.Type = cur.getInt(cur.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE));
						if (mAddrSupportedTypes.get(dataType.Type) && a_Fields.isSupported(100, getAttributeFromType(100, dataType.Type))) {
							dataType.Data = cur.getString(cur.getColumnIndex(CommonDataKinds.StructuredPostal.POBOX));
							dataType.Data3 = cur.getString(cur.getColumnIndex(CommonDataKinds.StructuredPostal.STREET));
							dataType.Data4 = cur.getString(cur.getColumnIndex(CommonDataKinds.StructuredPostal.CITY));
							dataType.Data5 = cur.getString(cur.getColumnIndex(CommonDataKinds.StructuredPostal.REGION));
							dataType.Data6 = cur.getString(cur.getColumnIndex(CommonDataKinds.StructuredPostal.POSTCODE));
							dataType.Data7 = cur.getString(cur.getColumnIndex(CommonDataKinds.StructuredPostal.COUNTRY));
							addrs.add(dataType);
						}
					} else if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
						if (_photoData == null) {
							_photoData = cur.getBlob(cur.getColumnIndex(CommonDataKinds.Photo.PHOTO));
						}
					} else if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
						if (mUrl == null) {
							mUrl = cur.getString(cur.getColumnIndex(CommonDataKinds.Website.URL));
						}
					}

					else if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
						// Birthday, only read when the device supports the field
						if (cur.getInt(cur.getColumnIndex(CommonDataKinds.Event.TYPE)) == CommonDataKinds.Event.TYPE_BIRTHDAY) {
							if (mBirthday == null) {
								// The birthday string is taken only from the first birthday event,
								// and only on a device that supports field 101.
								if (_pimList.getIAndroidDevice().supportField(101) == true) {
									mBirthday = cur.getString(cur.getColumnIndex(CommonDataKinds.Event.START_DATE));
								}
							}
						}
					}

				} while (cur.moveToNext());
			}

			cur.close();

			// The arrays are replaced only when at least one entry passed the filter; otherwise
			// any earlier array stays.
			if (phones != null && phones.size() > 0) {
				_phones = new TDataType[phones.size()];
				phones.toArray(_phones);
			}

			if (emails != null && emails.size() > 0) {
				_emails = new TDataType[emails.size()];
				emails.toArray(_emails);
			}

			if (addrs != null && addrs.size() > 0) {
				_address = new TDataType[addrs.size()];
				addrs.toArray(_address);
			}
		}

		// The helper loads by raw contact id even when the query returned no cursor.
		if (mListIAdditionalPIM != null) {
			mListIAdditionalPIM.load(_rawContactId);
		}
	}

	/**
	 * Loads data rows only for a contact that has a URI, that is one created with a non-negative
	 * id or already loaded.
	 */
	public void load(int a_Load, IFields a_Fields) {
		if (_contactUri != null) {
			loadOthers(a_Load, a_Fields);
		}
	}

	/**
	 * Returns the a_Pos-th entry of the given Android type, or null.
	 */
	protected TDataType getData(TDataType[] a_DataType, int a_Pos, int a_Type) {
		// Counts only non-null entries of the wanted type. Example: [home A, work B, home C] with
		// type home and a_Pos 1 skips B and returns C; a_Pos 2 returns null.
		if ((a_DataType == null) || (a_DataType.length == 0)) {
			return null;
		}

		int count = 0;
		for (int i = 0; i < a_DataType.length; ++i) {
			if (a_DataType[i] != null) {
				if (a_DataType[i].Type == a_Type) {
					if (count == a_Pos) {
						return a_DataType[i];
					}
					count++;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the Data of each email in array order, or null when there are none.
	 */
	public String[] getEmails() {
		if ((_emails == null) || (_emails.length == 0)) {
			return null;
		}

		String[] email = new String[_emails.length];

		for (int i = 0; i < _emails.length; ++i) {
			email[i] = _emails[i].Data;
		}

		return email;
	}

	/**
	 * Appends a new entry to the array and returns the new array.
	 */
	protected TDataType[] setData(TDataType[] a_DataType, int a_Type, String a_Data) {
		// The passed array is never changed in place: null or empty gives a one-element array,
		// otherwise a copy one longer with the new entry last. Example: 2 entries in, 3 out, new
		// one at index 2. Callers must store the result through setDataType.
		int idx = -1;

		if ((a_DataType == null) || (a_DataType.length == 0)) {
			a_DataType = new TDataType[] { new TDataType() };
			idx = 0;
		}

		if (idx == -1) {
			final TDataType[] old = a_DataType;

			a_DataType = new TDataType[old.length + 1];

			int i;

			for (i = 0; i < old.length; ++i) {
				a_DataType[i] = old[i];
			}

			idx = i;
			a_DataType[idx] = new TDataType();
		}

		a_DataType[idx].Type = a_Type;
		a_DataType[idx].Data = a_Data;

		return a_DataType;
	}

	/**
	 * Appends a new structured entry (7 values) to the array and returns the new array.
	 */
	protected TDataType[] setData(TDataType[] a_DataType, int a_Type, String[] a_Data) {
		// Same growth rules as the single-value version; a_Data needs at least seven elements,
		// which setStringArray checks before calling.
		int idx = -1;

		if ((a_DataType == null) || (a_DataType.length == 0)) {
			a_DataType = new TDataType[] { new TDataType() };
			idx = 0;
		}

		if (idx == -1) {
			final TDataType[] old = a_DataType;

			a_DataType = new TDataType[old.length + 1];

			int i;

			for (i = 0; i < old.length; ++i) {
				a_DataType[i] = old[i];
			}

			idx = i;
			a_DataType[idx] = new TDataType();
		}

		a_DataType[idx].Type = a_Type;
		a_DataType[idx].Data = a_Data[0];
		a_DataType[idx].Data2 = a_Data[1];
		a_DataType[idx].Data3 = a_Data[2];
		a_DataType[idx].Data4 = a_Data[3];
		a_DataType[idx].Data5 = a_Data[4];
		a_DataType[idx].Data6 = a_Data[5];
		a_DataType[idx].Data7 = a_Data[6];

		return a_DataType;
	}

	/**
	 * Returns the Data of each phone in array order, or null when there are none.
	 */
	public String[] getPhoneNumbers() {
		if ((_phones == null) || (_phones.length == 0)) {
			return null;
		}

		String[] number = new String[_phones.length];

		for (int i = 0; i < _phones.length; ++i) {
			number[i] = _phones[i].Data;
		}

		return number;
	}

	/**
	 * Finds the a_Pos-th phone of a_Type, counting from 0; update uses this to pair stored rows
	 * with entries, as getEmail and getAddress do for their arrays.
	 */
	protected TDataType getPhoneNumber(int a_Type, int a_Pos) {
		return getData(_phones, a_Pos, a_Type);
	}

	protected TDataType getEmail(int a_Type, int a_Pos) {
		return getData(_emails, a_Pos, a_Type);
	}

	protected TDataType getAddress(int a_Type, int a_Pos) {
		return getData(_address, a_Pos, a_Type);
	}

	/**
	 * Appends an address with only its first part set; the other six parts stay null.
	 */
	protected void setAddress(int a_Type, String a_Data) {
		_address = setData(_address, a_Type, a_Data);
	}

	/**
	 * a_Index is ignored: single-valued codes overwrite, while phones and emails always append a
	 * new entry with the attribute turned into an Android type, where an unmapped attribute gives
	 * type 0. Addresses are set through setStringArray instead.
	 */
	public void setString(int a_Field, int a_Index, int a_Attributes, String a_Value) {
		switch (a_Field) {
			case 105:
			case 107:
			case 109:
			case 116:
			case 108:
			case 117:
			case 118:
				setString(a_Field, a_Value);
				break;

			case 115:
			case 103:
				TDataType[] dataType1 = getDataType(a_Field);
				int android_attr = getAndroidAttribute(a_Field, a_Attributes);

				TDataType[] dataType2 = setData(dataType1, android_attr, a_Value);
				setDataType(a_Field, dataType2);
				break;

			default:
				break;
		}
	}

	public int getPreferredIndex(int a_Field) {
		return 0;
	}

	/**
	 * Only the photo is kept; the array is stored as given, and a_Offset and a_Length are not
	 * applied.
	 */
	public void addBinary(int a_Field, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
		switch (a_Field) {
			case 110:
				_photoData = a_Value;
				if (_photoData != null) {
					mPhotoLengthHashCode = _photoData.length;
				}
				break;

			default:
				break;
		}
	}

	public void addBoolean(int a_Field, int a_Attributes, boolean a_Value) {
	}

	/**
	 * Forwards to setDate, where only the field code and value are used.
	 */
	public void addDate(final int a_Field, final int a_Attributes, final long a_Value) {
		setDate(a_Field, 0, a_Attributes, a_Value);
	}

	public void addInt(final int a_Field, final int a_Attributes, final int a_Value) {
		setInt(a_Field, 0, a_Attributes, a_Value);
	}

	/**
	 * Forwards at index 0; for phones and emails this still appends a new entry.
	 */
	public void addString(int a_Field, int a_Attributes, String a_Value) {
		setString(a_Field, 0, a_Attributes, a_Value);
	}

	public void addStringArray(int a_Field, int a_Attributes, String[] a_Value) {
		setStringArray(a_Field, 0, a_Attributes, a_Value);
	}

	public void addToCategory(String a_Category) {
	}

	/**
	 * @param a_ForUpdate
	 */
	public void setForUpdate(boolean a_ForUpdate) {
		_forUpdate = a_ForUpdate;
	}

	/**
	 * Writes the contact through save, which creates or updates it.
	 */
	public void commit(IFields a_Fields) throws PIMException {
		save(a_Fields);
	}

	public byte[] getBinary(int a_Field, int a_Index) {
		switch (a_Field) {
			case 110:
				return _photoData;

			default:
				return null;
		}
	}

	public boolean getBoolean(int a_Field, int a_Index) {
		return false;
	}

	public String[] getCategories() {
		return null;
	}

	public long getDate(int a_Field, int a_Index) {
		return getDate(a_Field);
	}

	public int getInt(int a_Field) {
		return 0;
	}

	/**
	 * Only field 1315 has a value: the starred flag.
	 */
	public int getInt(int a_Field, int a_Index) {
		switch (a_Field) {
			case 1315:
				return mStarred;
			default:
				break;
		}

		return 0;
	}

	public PIMList getPIMList() {
		return _pimList;
	}

	/**
	 * An address returns all seven parts of the entry at a_Index, or null past the end; a name
	 * always returns five slots, all null when no name is set; 1300 and 1310 come from the helper.
	 */
	public String[] getStringArray(int a_Field, int a_Index) {
		switch (a_Field) {
			case 100:
				TDataType[] dataType = getDataType(a_Field);
				if ((dataType != null) && (dataType.length > a_Index)) {
					return new String[] { dataType[a_Index].Data, dataType[a_Index].Data2, dataType[a_Index].Data3, dataType[a_Index].Data4, dataType[a_Index].Data5, dataType[a_Index].Data6,
							dataType[a_Index].Data7 };
				} else {
					return null;
				}

			case 106:
				String[] structName = new String[5];

				if (mName != null) {
					structName[0] = mName.Data;
					structName[1] = mName.Data2;
					structName[2] = mName.Data3;
					structName[3] = mName.Data4;
					structName[4] = mName.Data5;
				}

				return structName;

			default:
				if ((a_Field == 1300) && (mListIAdditionalPIM != null)) {
					return mListIAdditionalPIM.getStringArray(a_Field, a_Index);
				}

				if ((a_Field == 1310) && (mListIAdditionalPIM != null)) {
					return mListIAdditionalPIM.getStringArray(a_Field, a_Index);
				}
		}

		return null;
	}

	public boolean isModified() {
		return false;
	}

	public int maxCategories() {
		return 0;
	}

	public void removeFromCategory(String a_Category) {
	}

	public void removeValue(int a_Field, int a_Index) {
	}

	public void setBinary(int a_Field, int a_Index, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
	}

	public void setBoolean(int a_Field, int a_Index, int a_Attributes, boolean a_Value) {
	}

	public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {
		setDate(a_Field, a_Value);
	}

	/**
	 * Only field 1315 is stored, as the starred flag; other codes are ignored.
	 */
	public void setInt(int a_Field, int a_Value) {
		switch (a_Field) {
			case 1315:
				mStarred = a_Value;
				break;

			default:
				break;
		}
	}

	public void setInt(int a_Field, int a_Index, int a_Attributes, int a_Value) {
	}

	/**
	 * Values of the wrong length are ignored: an address needs exactly seven parts and a name
	 * exactly five. A name replaces mName, while an address is appended with its attribute mapped
	 * to an Android type.
	 */
	public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Value) {
		switch (a_Field) {
			case 100:
				if ((a_Value != null) && (a_Value.length == 7)) {
					TDataType[] dataType1 = getDataType(a_Field);
					int android_attr = getAndroidAttribute(a_Field, a_Attributes);
					TDataType[] dataType2 = setData(dataType1, android_attr, a_Value);
					setDataType(a_Field, dataType2);
				}
				break;

			case 106:
				if ((a_Value != null) && (a_Value.length == 5)) {
					mName = new TDataType();
					mName.Data = a_Value[0];
					mName.Data2 = a_Value[1];
					mName.Data3 = a_Value[2];
					mName.Data4 = a_Value[3];
					mName.Data5 = a_Value[4];
				}
				break;

			default:
				if ((a_Field == 1300) && (mListIAdditionalPIM != null)) {
					mListIAdditionalPIM.setStringArray(a_Field, a_Index, a_Attributes, a_Value);
				}
				if ((a_Field == 1310) && (mListIAdditionalPIM != null)) {
					mListIAdditionalPIM.setStringArray(a_Field, a_Index, a_Attributes, a_Value);
				}
				break;
		}
	}

	/**
	 * Returns the raw contact's provider version, combined with the helper's hash when present, so
	 * a changed contact gives a different value. A nonzero cached version is used at once;
	 * otherwise the list's version map is tried, looked up by the id as an int, unless _forUpdate
	 * is set, and as a last step the VERSION column is queried.
	 */
	@Override
	public int hashCode() {
		int ret = mContactVersion;

		if (mContactVersion == 0) {
			if (_forUpdate == false && _pimList.mVersionMap != null) {
				mContactVersion = _pimList.mVersionMap.get((int)_rawContactId);
				ret = mContactVersion;
			}

			if (mContactVersion == 0) {
				Cursor cur = _context.getContentResolver().query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, _rawContactId),
						new String[] { RawContacts.VERSION }, null, null, null);

				if (cur != null) {
					if (cur.moveToFirst()) {
						// The queried version goes into the return value only, not into
						// mContactVersion.
						ret = cur.getInt(0);
					}

					cur.close();
				}
			}
		}

		if (mListIAdditionalPIM != null) {
			ret = BUtils.combineHash(ret, mListIAdditionalPIM.hashCode());
		}

		return ret;
	}

	/**
	 * Sorts the array by descending type.
	 */
	protected void order(TDataType[] a_Array) {
		// Selection sort: each pass moves the entry with the largest remaining Type to position x,
		// so index_of_min ends each pass on the largest value. Example: types [1, 3, 2] become [3,
		// 2, 1].
		for (int x = 0; x < a_Array.length; x++) {
			int index_of_min = x;
			for (int y = x; y < a_Array.length; y++) {
				if (a_Array[index_of_min].Type < a_Array[y].Type) {
					index_of_min = y;
				}
			}

			// then perform the swap

			final TDataType temp = a_Array[x];
			a_Array[x] = a_Array[index_of_min];
			a_Array[index_of_min] = temp;
		}
	}

	/**
	 * The helper's data is removed before the raw contact itself.
	 */
	public void deleteContact() {
		if (mListIAdditionalPIM != null) {
			mListIAdditionalPIM.delete(_rawContactId);
		}
		deleteContact(_context, _pimList, _rawContactId);
	}

	/**
	 * Deletes the raw contact row by id, passing its URI through the list's wrapping; no separate
	 * delete is issued here for its data rows.
	 */
	public static void deleteContact(Context a_Context, BContactList a_PimList, long a_ContactId) {
		a_Context.getContentResolver().delete(a_PimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, a_ContactId)), null, null);
	}
}
