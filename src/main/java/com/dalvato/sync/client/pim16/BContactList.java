/*
 * Serves one contacts database to the sync engine through the ContactList interface, backed by the
 * Context passed as the constructor parameter. The constructor may set up an additional-PIM list
 * from the factory and then builds the supported-field table, so the fields that list reports are
 * merged in before any lookup. Id enumeration and counting go through ContactIdEnumeration. Single
 * contacts are BContact objects, each built from this list and the stored Context. Category, label
 * and item-search operations are left empty and return null, 0 or false.
 */
package com.dalvato.sync.client.pim16;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;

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

/**
 * PIM implementation for Contact List.
 */
public class BContactList implements ContactList {

    /**
     * Lookup form of mSupportedFields, rebuilt together with it in buildSupportedFields; codes
     * absent from it read as false in SparseBooleanArray.get.
     */
    protected SparseBooleanArray mSupportedFieldsMap;
    protected int[] mSupportedFields;
    protected Context _context;
    protected String _groupId = null;
    protected int mDbId;
    protected IListAdditionalPIMFactory mIListAdditionalPIMFactory;
    protected ListIAdditionalPIM mListIAdditionalPIM;
    /**
     * Only stored and returned by the getter and setter below; this class does not read it itself.
     */
    protected boolean mDontReverseFormattedName;
    protected boolean mManageEmptyPhoneType;

    /**
     * Instantiates a new b contact list.
     * 
     * @param dbId
     *            the identifier of this database
     * @param param
     *            the optional parameter. The expected type depends of the
     *            PimAdapter.
     * @param iListAdditionalPIMFactory
     *            the i list additional pim factory
     */
    public BContactList(int dbId, Object param,
        IListAdditionalPIMFactory iListAdditionalPIMFactory) {
        // param must be a Context; any other type fails here with ClassCastException.
        _context = (Context) param;
        mDbId = dbId;
        if (iListAdditionalPIMFactory != null) {
            mIListAdditionalPIMFactory = iListAdditionalPIMFactory;
            // The factory may return null; the list then runs with BContact's fields alone and
            // buildSupportedFields skips the merge.
            mListIAdditionalPIM = mIListAdditionalPIMFactory.newListIAdditionalPIM();
            if (mListIAdditionalPIM != null) {
                mListIAdditionalPIM.init(_context);
            }
        }
        // Must run after mListIAdditionalPIM is set up; otherwise the additional fields are left
        // out of both the array and the map.
        buildSupportedFields();
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getDbId()
     */
    @Override
    public int getDbId() {
        return mDbId;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getParameters()
     */
    @Override
    public Object getParameters() {
        // Hands back the same Context given as param, so the constructor's parameter and
        // getParameters agree.
        return _context;
    }

    /**
     * Gets the i list additional pim factory.
     * 
     * @return the i list additional pim factory
     */
    public IListAdditionalPIMFactory getIListAdditionalPIMFactory() {
        return mIListAdditionalPIMFactory;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.ContactList#getDontReverseFormattedName()
     */
    @Override
    public boolean getDontReverseFormattedName() {
        return mDontReverseFormattedName;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.ContactList#setDontReverseFormattedName(boolean)
     */
    @Override
    public void setDontReverseFormattedName(boolean dontGuessDisplayName) {
        mDontReverseFormattedName = dontGuessDisplayName;
    }

    /**
     * Sets the group id.
     * 
     * @param groupId
     *            the new group id
     */
    public void setGroupId(String groupId) {
        // Stored for getGroupId only; the query behind count and ids does not filter by it.
        _groupId = groupId;
    }

    /**
     * Gets the group id.
     * 
     * @return the group id, or null if none
     */
    public String getGroupId() {
        return _groupId;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#addCategory(java.lang.String)
     */
    public void addCategory(String category) {
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#close()
     */
    public void close() {
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#deleteCategory(java.lang.String,
     *      boolean)
     */
    public void deleteCategory(String category, boolean assignToNull) {
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getArrayElementLabel(int,
     *      int)
     */
    public String getArrayElementLabel(int field, int index) {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getAttributeLabel(int)
     */
    public String getAttributeLabel(int attribute) {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getCategories()
     */
    public String[] getCategories() {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getFieldDataType(int)
     */
    public int getFieldDataType(int field) {
        // Maps field codes to data type codes by group: 100, 106, 1300 and 1310 give 5; 101 and
        // 114 give 2; 102 gives 3; 110 gives 0; 1315 gives 1; any other code gives 4. The four
        // fields typed 5 are exactly those with a nonzero stringArraySize.
        int result;

        switch (field) {
            case 100:
            case 106:
            case 1300:
            case 1310:
                result = 5;
                break;
            case 101:
            case 114:
                result = 2;
                break;
            case 102:
                result = 3;
                break;
            case 110:
                result = 0;
                break;
            case 1315:
                result = 1;
                break;
            default:
                result = 4;
                break;
        }

        return result;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getFieldLabel(int)
     */
    public String getFieldLabel(int field) {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getName()
     */
    public String getName() {
        // The name comes from ContactFactory, not from mDbId, so lists with different database ids
        // report the same name.
        return ContactFactory.getDatabaseName();
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getSupportedArrayElements(int)
     */
    public int[] getSupportedArrayElements(int field) {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getSupportedAttributes(int)
     */
    public int[] getSupportedAttributes(int field) {
        // Builds a new array on each call for fields 100 and 103, which share the same three
        // codes, and for 110 and 115. Every other field gets null, including supported fields not
        // listed here.
        int[] result = null;

        switch (field) {
            case 100:
                result = new int[] {
                    32,
                    8,
                    512
                };
                break;
            case 103:
                result = new int[] {
                    32,
                    8,
                    512
                };
                break;
            case 110:
                result = new int[] {
                    1,
                    2
                };
                break;
            case 115:
                result = new int[] {
                    8,
                    16,
                    512,
                    64,
                    32,
                    516,
                    12
                };
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Build supported fields.
     */
    public void buildSupportedFields() {
        // Without an additional list this is the very array BContact._supportedFields, not a copy.
        mSupportedFields = BContact._supportedFields;

        if (mListIAdditionalPIM != null) {
            // Grows the array by the count the additional list reports; for example, 20 base
            // fields and 3 extra ones give 23 slots.
            int[] supportedFields = new int[mSupportedFields.length
                + mListIAdditionalPIM.supportedFieldsCount()];
            int offset;
            for (offset = 0; offset < mSupportedFields.length; offset++) {
                supportedFields[offset] = mSupportedFields[offset];
            }
            mSupportedFields = supportedFields;
            // After the copy loop offset equals the base length, so the additional list writes its
            // fields from there on; in the example that is indices 20 to 22.
            mListIAdditionalPIM.getSupportedFields(mSupportedFields, offset);
        }

        // Built from the final array, so the map covers base and additional fields alike; a
        // duplicate code only sets the same key again.
        mSupportedFieldsMap = new SparseBooleanArray(mSupportedFields.length);
        for (int field : mSupportedFields) {
            mSupportedFieldsMap.put(field, true);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getSupportedFields()
     */
    public int[] getSupportedFields() {
        return mSupportedFields;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#isCategory(java.lang.String)
     */
    public boolean isCategory(String category) {
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#isSupportedArrayElement(int,
     *      int)
     */
    public boolean isSupportedArrayElement(int field, int arrayElement) {
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#isSupportedAttribute(int,
     *      int)
     */
    public boolean isSupportedAttribute(int field, int attribute) {
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#isSupportedField(int)
     */
    public boolean isSupportedField(int field) {
        return mSupportedFieldsMap.get(field);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#items()
     */
    public Enumeration<PIMItem> items() {
        // Item enumerations return null here; contacts are enumerated through ids, which builds a
        // ContactIdEnumeration.
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#ids(int,
     *      com.dalvato.sync.client.engine.pim.api.IFields)
     */
    public Enumeration<TSyncId> ids(int fillMode, IFields fields) throws PIMException {
        // Each call builds a fresh enumeration that queries the provider immediately; the fill
        // mode and fields are passed through unchanged.
        return new ContactIdEnumeration(_context, this, fillMode, fields);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.ContactList#items(com.dalvato.sync.client.engine.pim.api.PIMItem)
     */
    public Enumeration<PIMItem> items(PIMItem proto) {
        return null;
    }

    /**
     * Gets the contact.
     * 
     * @param contactId
     *            the contact id
     * @param load
     *            the load
     * @param fields
     *            the fields
     * @return the contact
     */
    public BContact getContact(long contactId, boolean load, IFields fields) {
        // The cast holds because createContact(long) builds a BContact.
        BContact contact = (BContact) createContact(contactId);
        if (load) {
            // With load set, the contact is filled at once, with the argument 31 and the given
            // fields. Otherwise nothing is read and the contact is only marked for update, as
            // getItem also relies on.
            contact.load(31, fields);
        } else {
            contact.setForUpdate(true);
        }
        return contact;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#items(java.lang.String)
     */
    public Enumeration<PIMItem> items(String matchingValue) {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#itemsByCategory(java.lang.String)
     */
    public Enumeration<PIMItem> itemsByCategory(String category) {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#maxCategories()
     */
    public int maxCategories() {
        return 0;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#maxValues(int)
     */
    public int maxValues(int field) {
        return 0;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#renameCategory(java.lang.String,
     *      java.lang.String)
     */
    public void renameCategory(String currentCategory, String newCategory) {
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#stringArraySize(int)
     */
    public int stringArraySize(int field) {
        int result;

        // Gives size 7 for field 100, 5 for 106, 2 for 1300 and 1310, and 0 for the rest, matching
        // the fields that getFieldDataType types as 5.
        switch (field) {
            case 100:
                result = 7;
                break;
            case 106:
                result = 5;
                break;
            case 1300:
            case 1310:
                result = 2;
                break;
            default:
                result = 0;
                break;
        }

        return result;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.ContactList#createContact()
     */
    public Contact createContact() {
        // -1 is passed when the new contact has no known id.
        return createContact(-1L);
    }

    /**
     * Creates a contact specifying its id.
     * 
     * @param id
     *            the id of the contact if known
     * 
     * @return the contact
     */
    public Contact createContact(long id) {
        return new BContact(_context, id, this);
    }

    /**
     * Import contact.
     * 
     * @param contact
     *            the contact
     * 
     * @return the i contact
     */
    public BContact importContact(Contact contact) {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#removeContact(com.dalvato.sync.client.engine.pim.api.Contact)
     */
    public void removeContact(Contact contact) throws PIMException {
        ((BContact) contact).deleteContact();
    }

    /**
     * Delete.
     * 
     * @param rowId
     *            the row id
     * 
     */
    public void delete(String rowId) {
        // rowId must be a decimal number; Long.parseLong throws NumberFormatException otherwise,
        // before any delete runs.
        BContact.deleteContact(_context, Long.parseLong(rowId));
    }

    /**
     * Update contact uid.
     * 
     * @param rowId
     *            the row id
     * @param id
     *            the server id
     */
    public void updateContactUID(String rowId, String id) {
        // Nothing specific to do
    }

    /**
     * Delete contact extra info.
     * 
     * @param rowId
     *            the row id
     */
    public void deleteContactExtraInfo(String rowId) {
        // Unlike delete, this passes the list itself to the three-argument BContact.deleteContact
        // overload.
        BContact.deleteContact(_context, this, Long.parseLong(rowId));
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#count()
     */
    @Override
    public int count() {
        // Counts the rows returned by ContactIdEnumeration.getList; the group id passed there does
        // not narrow the query, so the count covers every row it returns. A null cursor counts as
        // 0, and the cursor is closed right after counting.
        int result = 0;

        Cursor cursor = ContactIdEnumeration.getList(_context, this, getGroupId());

        if (cursor == null) {
            result = 0;
        } else {
            result = cursor.getCount();
            cursor.close();
        }

        return result;
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getItem(long, boolean, com.dalvato.sync.client.engine.pim.api.IFields)
     */
    @Override
    public PIMItem getItem(long id, boolean load, IFields fields) {
        // Same as getContact: the load flag decides between a filled contact and one only marked
        // for update.
        return getContact(id, load, fields);
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#supportDetectionModifications()
     */
    @Override
    public boolean supportDetectionModifications() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.pim.api.ContactList#setManageEmptyPhoneType(boolean)
     */
    @Override
    public void setManageEmptyPhoneType(boolean manageEmptyPhoneType) {
        mManageEmptyPhoneType = manageEmptyPhoneType;
    }

}
