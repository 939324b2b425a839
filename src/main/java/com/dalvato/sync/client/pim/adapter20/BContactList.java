/*
 * Implements the contact list over Android's contacts provider for the sync adapter's account
 * type. The constructor captures the Context, the database id, the device and the first matching
 * account, and attaches an optional list of additional handlers from the factory. It then builds
 * the supported-field array and a map of the fields the device accepts. Contacts are BContact
 * objects bound to this list: createContact makes them, and getContact either loads them or marks
 * them for update. Id enumeration and counting go through ContactIdEnumeration, while the
 * category, label, item-search and import methods do nothing and return null, false or 0.
 */
package com.dalvato.sync.client.pim.adapter20;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.IAndroidDevice;
import com.dalvato.sync.client.ab_provider.pim20.ABSyncAdapter;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactList;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.pim.ContactFactory;
import com.dalvato.sync.client.pim.IListAdditionalPIMFactory;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.util.Enumeration;

public class BContactList implements ContactList {
    
    protected int mDbId;

    /**
     * Returned by getParameters and handed to every BContact and ContactIdEnumeration this list
     * creates.
     */
    protected Context _context;
    
    /**
     * Either BContact's static base array itself or, when there are additional handlers, a longer
     * copy with their fields appended; getSupportedFields returns this array without copying it.
     */
    protected int[] mSupportedFields;
    
    /**
     * Holds only the fields the device accepts, so a field listed in mSupportedFields can still be
     * absent; isSupportedField reads it.
     */
    protected SparseBooleanArray mSupportedFieldsMap;
    
    protected SparseIntArray mVersionMap;
    
    protected IAndroidDevice mIAndroidDevice;
    
    // when set, formatted names coming from the server are not reversed
    protected boolean mDontReverseFormattedName;
    
    protected boolean mManageEmptyPhoneType;
    
    /**
     * Null when no factory was given or the factory returned null; buildSupportedFields then uses
     * the base fields alone.
     */
    protected ListIAdditionalPIM mListIAdditionalPIM;
    protected IListAdditionalPIMFactory mIListAdditionalPIMFactory;
    /**
     * The first account of the sync adapter's type, or null when there is none.
     */
    protected Account mAccount;
    
    
    private static final String TAG = "BContactList - ";

    /**
     * Order matters here: the additional-handler list must be created and initialised before
     * buildSupportedFields, which sizes the field array from its count. a_Param must be a Context,
     * or the cast throws ClassCastException.
     */
    public BContactList(final int a_DbId,
                        final Object a_Param,
                        final IListAdditionalPIMFactory a_IListAdditionalPIMFactory,
                        final IAndroidDevice a_AndroidDevice) {
        _context = (Context) a_Param;
        mDbId = a_DbId;
        mIAndroidDevice = a_AndroidDevice;
        AccountManager lAccountManager = AccountManager.get(_context);
        Account [] lList = lAccountManager.getAccountsByType(ABSyncAdapter.ACCOUNT_TYPE);
        // Any further accounts of the same type are ignored; with none, mAccount stays null.
        if(lList!=null && lList.length >0){
            mAccount = lList[0];
        }
        if(a_IListAdditionalPIMFactory!=null){
            mIListAdditionalPIMFactory = a_IListAdditionalPIMFactory;
            mListIAdditionalPIM = mIListAdditionalPIMFactory.newListIAdditionalPIM();
            if(mListIAdditionalPIM!=null){
                mListIAdditionalPIM.init(_context);
            }
        }
        buildSupportedFields();
    }

    /**
     * @see ContactList#getDbId()
     */
    public int getDbId() {
        return mDbId;
    }

    /**
     * @see ContactList#getParameters()
     */
    public Object getParameters() {
        return _context;
    }
    
    public IAndroidDevice getIAndroidDevice() {
        return mIAndroidDevice;
    }

    public IListAdditionalPIMFactory getIListAdditionalPIMFactory(){
        return mIListAdditionalPIMFactory;
    }
    /**
     * @see ContactList#getDontReverseFormattedName()
     */
    public boolean getDontReverseFormattedName() {
        return mDontReverseFormattedName;
    }

    /**
     * @see ContactList#setDontReverseFormattedName(boolean)
     */
    public void setDontReverseFormattedName(boolean a_DontReverseFormattedName) {
        mDontReverseFormattedName = a_DontReverseFormattedName;
    }

    /**
     * @see ContactList#setGroupId(String)
     */
    public void setGroupId(String a_GroupId) {

    }

    /**
     * Always null; setGroupId above stores nothing.
     */
    public String getGroupId() {
        return null;
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.CategorySupport#addCategory(java.lang.String)
     */
    public void addCategory(String a_Category) {

    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#close()
     */
    public void close() {

    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.CategorySupport#deleteCategory(java.lang.String,
     *      boolean)
     */
    public void deleteCategory(String category, boolean deleteUnassignedItems) {

    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getArrayElementLabel(int,
     *      int)
     */
    public String getArrayElementLabel(int stringArrayField, int arrayElement) {
        return null;
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getAttributeLabel(int)
     */
    public String getAttributeLabel(int attribute) {
        return null;
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.CategorySupport#getCategories()
     */
    public String[] getCategories() {
        return null;
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getFieldDataType(int)
     */
    public int getFieldDataType(int a_Field) {
        // Maps field ids to data type codes: 100, 106, 1300 and 1310 give 5; 101 and 114 give 2;
        // 102 gives 3; 110 gives 0; any other field, including unsupported ones, gives 4.
        switch (a_Field) {
            case 100:
            case 106:
            case 1300:
            case 1310:
                return 5;
            case 101:
            case 114:
                return 2;
            case 102:
                return 3;
            case 110:
                return 0;
            default:
                return 4;
        }
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getFieldLabel(int)
     */
    public String getFieldLabel(int field) {
        return null;
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getName()
     */
    public String getName() {
        return ContactFactory.getDatabaseName();
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getSupportedArrayElements(int)
     */
    public int[] getSupportedArrayElements(int stringArrayField) {
        return null;
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getSupportedAttributes(int)
     */
    public int[] getSupportedAttributes(int a_Field) {
        // Returns a new attribute-code array for fields 100, 103, 110 and 115, and null for every
        // other field.
        switch (a_Field) {
            case 100:
                return new int[] {
                        32, 8, 512
                };
            case 103:
                return new int[] {
                        32, 8, 512, 16
                };
            case 110:
                return new int[] {
                        1, 2
                };
            case 115:
                return new int[] {
                        8, 16, 512, 516, 12, 64, 32, 2, 1024, 36, 528, 576,
                        2048, 4608, 4096, 8192, 16384, 32768, 1, 65536
                };
            default:
                return null;
        }
    }

    /**
     * Called from the constructor after the handler list is ready; it replaces both
     * mSupportedFields and mSupportedFieldsMap.
     */
    public void buildSupportedFields() {

        // Allocates fields array
        mSupportedFields = BContact._supportedFields;
        if(mListIAdditionalPIM!=null){
            // Example: 20 base fields and handlers reporting 3 give a 23-slot array; the loop
            // copies indexes 0 to 19 and leaves i at 20, where the handlers write their fields.
            int[] lTmpFields = new int[mSupportedFields.length + mListIAdditionalPIM.supportedFieldsCount()];
            int i=0;
            for (i = 0; i < mSupportedFields.length; i++) {
                lTmpFields[i] = mSupportedFields[i];
            }
            mSupportedFields = lTmpFields;
            // The returned end position is not checked; any slot a handler leaves unwritten keeps
            // the default 0.
            mListIAdditionalPIM.getSupportedFields(mSupportedFields, i);
        }
        mSupportedFieldsMap = new SparseBooleanArray(mSupportedFields.length);

        // Adds supported field to map
        for (int field : mSupportedFields) {
            // A null device adds nothing, so isSupportedField then returns false for every field.
            if (mIAndroidDevice != null && mIAndroidDevice.supportField(field)) {
                mSupportedFieldsMap.put(field, true);
            }
        }

    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getSupportedFields()
     */
    public int[] getSupportedFields() {
        return mSupportedFields;
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.CategorySupport#isCategory(java.lang.String)
     */
    public boolean isCategory(String category) {
        return false;
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#isSupportedArrayElement(int,
     *      int)
     */
    public boolean isSupportedArrayElement(int stringArrayField,
            int arrayElement) {
        return false;
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#isSupportedAttribute(int,
     *      int)
     */
    public boolean isSupportedAttribute(int field, int attribute) {
        return false;
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#isSupportedField(int)
     */
    public boolean isSupportedField(int a_Field) {
        // SparseBooleanArray.get gives false for any key never put, which covers fields outside
        // mSupportedFields.
        return mSupportedFieldsMap.get(a_Field);
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#items()
     */
    public Enumeration<PIMItem> items() {
        return null;
    }

    /**
     * Each call builds a new enumeration over the provider, carrying the fill mode and the field
     * selection.
     */
    public Enumeration<TSyncId> ids(int a_FillMode, IFields a_Fields)  throws PIMException {
        return new ContactIdEnumeration(_context, this, a_FillMode, a_Fields);
    }

    public Enumeration<PIMItem> items(PIMItem a_MatchingItem) {
        return null;
    }
    
    /**
     * createContact returns a BContact, so the cast holds. With a_Load the contact reads its data
     * for the given fields now; otherwise nothing is read and the contact is only flagged for
     * update.
     */
    public BContact getContact(long a_RawContactId, boolean a_Load, IFields a_Fields) throws PIMException {
        BContact lBContact = (BContact) this.createContact(a_RawContactId);
        if (a_Load) {
            lBContact.load(31, a_Fields);
        } else {
            lBContact.setForUpdate(true);
        }
        return lBContact;
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#items(java.lang.String)
     */
    public Enumeration<PIMItem> items(String a_MatchingValue) {
        return null;
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#itemsByCategory(java.lang.String)
     */
    public Enumeration<PIMItem> itemsByCategory(String a_Category) {
        return null;
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#maxCategories()
     */
    public int maxCategories() {
        return 0;
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#maxValues(int)
     */
    public int maxValues(int field) {
        return 0;
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.CategorySupport#renameCategory(java.lang.String,
     *      java.lang.String)
     */
    public void renameCategory(String a_CurrentCategory, String a_NewCategory) {
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#stringArraySize(int)
     */
    public int stringArraySize(int a_StringArrayField) {
        // Element counts per array field: 100 has 7, 106 has 5, and 1300 and 1310 have 2; any
        // other field gives 0.
        switch (a_StringArrayField) {
            case 100:
                return 7;
            case 106:
                return 5;
            case 1300:
            case 1310:
                return 2;
        }
        return 0;
    }

    /**
     * @see ContactList#createContact()
     */
    public Contact createContact() {
        // Passes -1 as the raw contact id; a PIMException is only logged in debug builds and gives
        // null.
        Contact lResultat = null;
        try {
            lResultat = createContact(-1);
        } catch (PIMException e) {
            if(AppConfig.DEBUG)Log.d("MOBILEBACKUP_SRV", TAG + " createContact", e);
        }
        return lResultat;
    }

    public Contact createContact(long a_RawContactId) throws PIMException {
        return new BContact(_context, a_RawContactId, this);
    }
    
    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#importContact(Contact)
     */
    public BContact importContact(Contact contact) {
        return null;
    }

    /**
     * @see ContactList#removeContact(Contact)
     */
    public void removeContact(Contact a_Contact)  throws PIMException {
        ((BContact) a_Contact).deleteContact();
    }
    
    /**
     * a_Id must be a decimal raw contact id; otherwise Long.parseLong throws
     * NumberFormatException.
     */
    public void delete(String a_Id){
        BContact.deleteContact(_context, this, Long.parseLong(a_Id));
    }

    public void updateContactUID(String a_Id, String a_ServerId) {
    }
    
    /**
     * Deletes the whole contact through delete, not just the extra data.
     */
    public void deleteContactExtraInfo(String a_Id) {
        delete(a_Id);
        
    }
    
    /**
     * Counts through ContactIdEnumeration using this list's Context.
     */
    public int count() {
        return ContactIdEnumeration.getCount(_context, this);
    }
    
    /**
     * Like getContact, but a PIMException is swallowed and null is returned.
     */
    public PIMItem getItem(long a_RawContactId, boolean a_Load, IFields a_Fields) {
        BContact lBContact = null;
        try {
            lBContact = getContact(a_RawContactId, a_Load, a_Fields);
        } catch (PIMException e) {
            if(AppConfig.DEBUG)Log.d("MOBILEBACKUP_SRV", TAG + "getItem ", e);
        }
        return lBContact;
    }

    /**
     * Appends caller_is_syncadapter=true, so the contacts provider treats writes through the URI
     * as coming from a sync adapter rather than from the user.
     */
    protected Uri addCallerIsSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(
                ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }    

    public Account getAccount() {
        return mAccount;
    }
    
    /**
     * @see PIMList#supportDetectionModifications()
     */
    public boolean supportDetectionModifications() {
        return true;
    }

    /**
     * @see ContactList#setManageEmptyPhoneType(boolean)
     */
    public void setManageEmptyPhoneType(boolean a_ManageEmptyPhoneType) {
        mManageEmptyPhoneType = a_ManageEmptyPhoneType;
    }




}
