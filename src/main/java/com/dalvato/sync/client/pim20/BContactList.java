/*
 * Exposes the device's raw contacts as a contact list for the sync engine. The constructor stores
 * the context, device and adapter mode, creates an account manager, optionally creates and
 * initialises an additional-PIM list from the factory, and then builds the supported-field table,
 * which reads that list, so the order matters. Contacts are created, loaded and deleted through
 * BContact with this list passed in, and ids are enumerated through RawIdEnumeration, which
 * queries raw contacts through the account manager. Many interface methods are stubs that return
 * null, false or zero, or do nothing.
 */
package com.dalvato.sync.client.pim20;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.dalvato.app.AppConfig;
import com.dalvato.service.SyncAccountManager;
import com.dalvato.service.devices.IAndroidDevice;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactList;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.pim.ContactFactory;
import com.dalvato.sync.client.pim.IListAdditionalPIMFactory;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.io.IOException;
import java.util.Enumeration;

public class BContactList implements ContactList {

	private static final String TAG = "BContactList - ";

	protected int mDbId = 0;
	protected Context mContext;
	protected IListAdditionalPIMFactory mIListAdditionalPIMFactory;
	protected ListIAdditionalPIM mListIAdditionalPIM;
	protected IAndroidDevice mIAndroidDevice;
	protected int[] mSupportedFields;
	/**
	 * Holds only the fields that are in mSupportedFields and also accepted by the device; any
	 * other field reads as false through SparseBooleanArray's default.
	 */
	protected SparseBooleanArray mSupportedFieldsMap;
	protected boolean mDontReverseFormattedName;
	protected boolean mUsePersonalSyncAdapter;
	protected SyncAccountManager mAccountManager;
	protected boolean mManageEmptyPhoneType;

	public BContactList(int a_DbId, Object a_Param,
			IListAdditionalPIMFactory a_IListAdditionalPIMFactory,
			IAndroidDevice a_AndroidDevice, boolean a_UsePersonalSyncAdapter)
			throws IOException {
		// a_Param must be a Context, or the cast throws ClassCastException before any other field
		// is set.
		this.mContext = (Context) a_Param;
		this.mDbId = a_DbId;
		this.mIAndroidDevice = a_AndroidDevice;
		this.mUsePersonalSyncAdapter = a_UsePersonalSyncAdapter;
		this.mAccountManager = new SyncAccountManager(this.mContext);


		// With no factory, or when the factory returns null, mListIAdditionalPIM stays null and no
		// extra fields are appended.
		if (a_IListAdditionalPIMFactory != null) {
			this.mIListAdditionalPIMFactory = a_IListAdditionalPIMFactory;
			this.mListIAdditionalPIM = this.mIListAdditionalPIMFactory.newListIAdditionalPIM();
			if (this.mListIAdditionalPIM != null) {
				this.mListIAdditionalPIM.init(this.mContext);
			}
		}
		// Runs last because it reads mListIAdditionalPIM and mIAndroidDevice, which are set above.
		buildSupportedFields();
	}

	@Override
	public int getDbId() {
		return mDbId;
	}

	@Override
	public Object getParameters() {
		return mContext;
	}

	public IAndroidDevice getIAndroidDevice() {
		return this.mIAndroidDevice;
	}

	public IListAdditionalPIMFactory getIListAdditionalPIMFactory() {
		return mIListAdditionalPIMFactory;
	}

	@Override
	public boolean getDontReverseFormattedName() {
		return mDontReverseFormattedName;
	}

	@Override
	public void setDontReverseFormattedName(boolean a_DontReverseFormattedName) {
		this.mDontReverseFormattedName = a_DontReverseFormattedName;
	}


	@Override
	public void setGroupId(String a_GroupId) {}
	public String getGroupId() { return null; }

	@Override
	public void addCategory(String a_Category) {}

	@Override
	public void close() {}

	@Override
	public void deleteCategory(String a_Category,
			boolean a_DeleteUnassignedItems) {}

	@Override
	public String getArrayElementLabel(int a_StringArrayField, int a_ArrayElement) {
		return null;
	}

	@Override
	public String getAttributeLabel(int a_Attribute) {
		return null;
	}

	@Override
	public String[] getCategories() {
		return null;
	}

	/**
	 * Maps field ids to data-type codes in fixed groups: for example 101 gives 2, 1315 gives 1,
	 * and any id not listed, such as 103, falls through to 4.
	 */
	@Override
	public int getFieldDataType(int a_Field) {
		int lDataType;
		switch (a_Field) {
			case 100:
			case 106:
			case 109:
			case 1300:
			case 1310:
				lDataType = 5;
				break;

			case 101:
			case 114:
			case 119:
				lDataType = 2;
				break;

			case 102:
				lDataType = 3;
				break;

			case 110:
				lDataType = 0;
				break;

			case 1315:
				lDataType = 1;
				break;

			default:
				lDataType = 4;
				break;
		}

		return lDataType;
	}

	@Override
	public String getFieldLabel(int a_Field) {
		return null;
	}

	@Override
	public String getName() {
		return ContactFactory.getDatabaseName();
	}

	@Override
	public int[] getSupportedArrayElements(int a_StringArrayField) {
		return null;
	}

	/**
	 * Builds a new array on every call for the six listed fields and returns null for every other
	 * field.
	 */
	@Override
	public int[] getSupportedAttributes(int a_Field) {
		int[] lSupportedAttributes = null;

		switch (a_Field) {
			case 100:
				lSupportedAttributes = new int[] { 32, 8, 512 };
				break;

			case 103:
				lSupportedAttributes = new int[] { 32, 8, 512, 16 };
				break;

			case 110:
				lSupportedAttributes = new int[] { 1, 2 };
				break;

			case 115:
				lSupportedAttributes = new int[] { 8, 16, 512, 516, 12, 64, 32, 2, 1024, 36, 528, 576,
					2048, 4608, 4096, 8192, 16384, 32768, 1, 65536 };
				break;

			case 118:
				lSupportedAttributes = new int[] { 1, 2, 4, 8, 512, 16, 32 };
				break;

			case 1100:
				lSupportedAttributes =
					new int[] {
						65568, 131104, 262176, 524320, 1048608, 2097184, 4194336, 8388640, 67108896, 16777248,
						65544, 131080, 262152, 524296, 1048584, 2097160, 4194312, 8388616, 67108872, 16777224,
						66048, 131584, 262656, 524800, 1049088, 2097664, 4194816, 8389120, 67109376, 16777728,
						65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 67108864, 16777216
					};
				break;

			default:
				break;
		}

		return lSupportedAttributes;
	}

	/**
	 * Starts from BContact's static field list and, when an additional-PIM list exists, copies it
	 * into a larger array whose tail that list fills from the old length; for example, 30 base
	 * fields and 4 extra give 34 slots, filled by the list from index 30.
	 */
	public void buildSupportedFields() {
		// Without an additional list this keeps a reference to BContact's static array rather than
		// a copy.
		mSupportedFields = BContact._supportedFields;
		if (mListIAdditionalPIM != null) {
			int lAdditionalFieldsIndex = mSupportedFields.length;
			int[] lSupportedFieldsTmp = new int[lAdditionalFieldsIndex + mListIAdditionalPIM.supportedFieldsCount()];

			for (int i = 0; i < lAdditionalFieldsIndex; i++) {
				lSupportedFieldsTmp[i] = mSupportedFields[i];
			}

			mSupportedFields = lSupportedFieldsTmp;

			mListIAdditionalPIM.getSupportedFields(mSupportedFields, lAdditionalFieldsIndex);
		}

		// Only fields the device accepts are marked; with no device the map stays empty and
		// isSupportedField answers false for every field.
		mSupportedFieldsMap = new SparseBooleanArray(mSupportedFields.length);
		for (int lField : mSupportedFields) {
			if (mIAndroidDevice != null) {
				if (mIAndroidDevice.supportField(lField)) {
					mSupportedFieldsMap.put(lField, true);
				}
			}
		}
	}

	/**
	 * Returns the full list, including fields the device rejected; isSupportedField gives the
	 * filtered view.
	 */
	@Override
	public int[] getSupportedFields() {
		return mSupportedFields;
	}

	@Override
	public boolean isCategory(String a_Category) {
		return false;
	}

	@Override
	public boolean isSupportedArrayElement(int a_StringArrayField, int a_ArrayElement) {
		return false;
	}

	@Override
	public boolean isSupportedAttribute(int a_Field, int a_Attribute) {
		return false;
	}

	@Override
	public boolean isSupportedField(int a_Field) {
		return mSupportedFieldsMap.get(a_Field);
	}

	@Override
	public Enumeration<PIMItem> items() {
		return null;
	}

	@Override
	public Enumeration<TSyncId> ids(int a_FillMode, IFields a_Fields) throws PIMException {
		// Each call opens a new cursor over the raw contacts; fill mode 0 yields only ids and
		// versions, and any other mode loads whole contacts with a_Fields.
		return new RawIdEnumeration(mContext, this, a_FillMode, a_Fields);
	}

	@Override
	public Enumeration<PIMItem> items(PIMItem a_MatchingItem) {
		return null;
	}

	/**
	 * With a_Load the contact is read at once with the given fields; otherwise it is not loaded
	 * and is only flagged through setForUpdate.
	 */
	public BContact getContact(long a_RawContactId, boolean a_Load, IFields a_Fields) throws PIMException {
		BContact lContact = (BContact) createContact(a_RawContactId);
		if (a_Load) {
			lContact.load(0, a_Fields);
		} else {
			lContact.setForUpdate(true);
		}
		return lContact;
	}

	@Override
	public Enumeration<PIMItem> items(String a_MatchingValue) {
		return null;
	}

	@Override
	public Enumeration<PIMItem> itemsByCategory(String a_Category) {
		return null;
	}

	@Override
	public int maxCategories() {
		return 0;
	}

	@Override
	public int maxValues(int a_Field) {
		return 0;
	}

	@Override
	public void renameCategory(String a_CurrentCategory, String a_NewCategory) {
	}

	/**
	 * Gives the element count of each string-array field: 100 has 7, 106 has 5, 109 has 1, and
	 * 1300 and 1310 have 2. These are the same fields getFieldDataType maps to 5, and every other
	 * field gets 0.
	 */
	@Override
	public int stringArraySize(int a_StringArrayField) {
		int lMaxSize;

		switch (a_StringArrayField) {
			case 100:
				lMaxSize = 7;
				break;

			case 106:
				lMaxSize = 5;
				break;

			case 109:
				lMaxSize = 1;
				break;

			case 1300:
			case 1310:
				lMaxSize = 2;
				break;

			default:
				lMaxSize = 0;
				break;
		}

		return lMaxSize;
	}

	/**
	 * Creates a new empty Contact object. This method only creates the Contact object. The newly created Contact
	 * is not part of this ContactList array, however the Contacts list is passed as parameter of the Contact object.
	 *
	 * @return the new Contact or null if no new Contact can be created.
	 */
	@Override
	public Contact createContact() {
		Contact lContact = null;
		try {
			// Uses -1 as the raw contact id of the new contact; a PIMException is logged only in
			// debug builds, and null is returned.
			lContact =  createContact(-1L);
		} catch (PIMException e) {
			if(AppConfig.DEBUG)
				Log.d("MOBILEBACKUP_SRV", TAG + " createContact", e);
		}
		return lContact;
	}

	public Contact createContact(long a_RawContactId) throws PIMException {
		return new BContact(mContext, a_RawContactId, this);
	}

	@Override
	public BContact importContact(Contact a_Contact) {
		return null;
	}

	@Override
	public void removeContact(Contact a_Contact) throws PIMException {
		((BContact) a_Contact).deleteContact();
	}

	/**
	 * Long.parseLong throws NumberFormatException when a_Id is not numeric.
	 */
	@Override
	public void delete(String a_Id) {
		// a_Id is a raw contact id
		BContact.deleteContact(mContext, this, Long.parseLong(a_Id));
	}

	@Override
	public void updateContactUID(String a_Id, String a_Column) {
	}

	/**
	 * Removes extra info only in personal sync adapter mode, and then by deleting the whole raw
	 * contact through delete.
	 */
	@Override
	public void deleteContactExtraInfo(String a_RawId) {
		if (mUsePersonalSyncAdapter) {
			delete(a_RawId);
		}
	}

	@Override
	public int count() {
		// Runs the same query RawIdEnumeration iterates and closes the cursor at once; a null
		// cursor counts as 0.
		Cursor lCursor = RawIdEnumeration.getList(mContext, this);
		int lCount = 0;
		if (lCursor != null) {
			lCount = lCursor.getCount();
			lCursor.close();
		}
		return lCount;
	}

	/**
	 * Unlike getContact, this does not propagate a PIMException: it logs it in debug builds and
	 * returns null.
	 */
	@Override
	public PIMItem getItem(long a_RawContactId, boolean a_Load, IFields a_Fields) {
		PIMItem lItem = null;
		try {
			lItem = getContact(a_RawContactId, a_Load, a_Fields);
		} catch (PIMException e) {
			if(AppConfig.DEBUG)
					Log.d("MOBILEBACKUP_SRV", TAG + "getItem ", e);
	 	}

		return lItem;
	}

	protected boolean isPersonalAdapter() {
		return mUsePersonalSyncAdapter;
	}
	protected Uri addCallerIsSyncAdapter(Uri a_Uri) {
		// In personal sync adapter mode, appends the CALLER_IS_SYNCADAPTER=true query parameter so
		// the contacts provider treats the call as coming from a sync adapter; otherwise the URI
		// is returned unchanged.
		return (mUsePersonalSyncAdapter) ? a_Uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build() : a_Uri;
	}

	public SyncAccountManager getSyncAccountManager() {
		return mAccountManager;
	}

	@Override
	public boolean supportDetectionModifications() {
		return false;
	}

	@Override
	public void setManageEmptyPhoneType(boolean a_ManageEmptyPhoneType) {
		mManageEmptyPhoneType = a_ManageEmptyPhoneType;
	}
 
}
