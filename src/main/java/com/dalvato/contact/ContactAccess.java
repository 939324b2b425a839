/*
 * Declares the shared base for contact storage access: string, int and bit-flag constants for
 * intent actions, sort and filter groups, field kinds, value keys, IM protocols, types and cursor
 * column indexes, plus the Parcelable ContactField row that moves field data around. Concrete
 * subclasses supply every query and edit, while this base keeps the Context, a static empty handle
 * and the QueryHandler to which the inner AsyncQueryHandler forwards finished asynchronous
 * queries. The concrete helpers build on the abstract getFields to pick a contact's main phone or
 * phones by id, closing the iterator in a finally block. Other helpers merge a name cursor and a
 * phone cursor into one contact list cursor, format birthdays, strip phone numbers and escape
 * single quotes.
 */
package com.dalvato.contact;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.dalvato.account.ContactAccount;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class ContactAccess
{
    

    /** Used for debug purposes. */
    private static final String   TAG            = ContactAccess.class.getSimpleName() + " - ";
    /**
     * Common action separator, to have the same prefix for every action. As a
     * consequence, it needs to be qualified.
     */
    private static final String   ACTION_PREFIX  =ContactAccess.class.getName() +".";
    /**
     * Each action is the qualified class name, a dot and the constant's own name, for example
     * com.dalvato.contact.ContactAccess.ACTION_CREATE_CONTACT.
     */
    public static final String    ACTION_CREATE_CONTACT             = ACTION_PREFIX + "ACTION_CREATE_CONTACT";
    public static final String    ACTION_UPDATE_CONTACT             = ACTION_PREFIX + "ACTION_UPDATE_CONTACT";
    public static final String    ACTION_DELETE_CONTACT             = ACTION_PREFIX + "ACTION_DELETE_CONTACT";
    /**
     * Intent extra key built with the same prefix as the actions, so its text is
     * com.dalvato.contact.ContactAccess.EXTRA_CONTACT_HANDLE.
     */
    public static final String    EXTRA_CONTACT_HANDLE              = ACTION_PREFIX + "EXTRA_CONTACT_HANDLE";

    

    /**
     * Sort group ids are plain consecutive ints 0 to 3, told apart only by value, so each must
     * stay distinct.
     */
    public static final int SORT_GROUP_STARRED = 0;
    public static final int SORT_GROUP_MOST_FREQUENTLY_USED = 1;
    public static final int SORT_GROUP_DEFAULT = 2;
    public static final int SORT_BY_INDEX = 3;


    /**
     * Filter ids run 0 to 8 as plain ints, not bit flags, so only one filter can be named by a
     * single value.
     */
    public static final int FILTER_GROUP_ALL = 0;
    public static final int FILTER_GROUP_WITH_PHONES = 1;
    public static final int FILTER_GROUP_MY_CONTACTS = 2;
    public static final int FILTER_GROUP_STARRED = 3;
    public static final int FILTER_GROUP_USER = 4;
    public static final int FILTER_GROUP_MOST_FREQUENTLY_USED = 5;
    public static final int FILTER_GROUP_FROM_CONTACT = 6;
    public static final int FILTER_BIRTHDAYS = 7;
    public static final int FILTER_GROUP_NB_USED = 8;

    
    
    /**
     * Each kind is a distinct power of two so kinds can be OR-ed into the long mask that getFields
     * and getAllFields take; declaration order differs from bit order, since IM is 4 and
     * ORGANIZATION is 8.
     */
    public static final int KIND_EMAIL = 1;
    public static final int KIND_POSTAL = 2;
    public static final int KIND_ORGANIZATION = 8;
    public static final int KIND_IM = 4;
    public static final int KIND_PHONE = 16;
    public static final int KIND_NOTE = 32;
    public static final int KIND_NICKNAME = 64;
    public static final int KIND_NAME = 128;
    public static final int KIND_PHOTO = 256;
    public static final int KIND_WEBSITE = 512;
    public static final int KIND_BIRTHDAY = 1024;
    public static final int KIND_OTHER_EVENT = 2048;
    public static final int KIND_RINGTONE = 4096;
    public static final int KIND_VOICEMAIL = 8192;
    
    /**
     * The thirteen kinds from 1 to 4096 add up to 8191, bits 0 to 12; KIND_VOICEMAIL, 8192, is
     * outside this mask, so getFields(handle) without a mask does not ask for it.
     */
    public static final int KIND_ALL = KIND_EMAIL
                                     | KIND_POSTAL
                                     | KIND_ORGANIZATION
                                     | KIND_IM
                                     | KIND_PHONE
                                     | KIND_NOTE
                                     | KIND_NICKNAME
                                     | KIND_NAME
                                     | KIND_PHOTO
                                     | KIND_WEBSITE
                                     | KIND_BIRTHDAY
                                     | KIND_OTHER_EVENT
                                     | KIND_RINGTONE;
    
    /**
     * String keys for single contact values; unlike the action constants above they carry no class
     * prefix.
     */
    public static final String VALUE_KING = "KING";
    public static final String VALUE_STARRED = "STARRED";
    public static final String VALUE_EMAIL_DATA = "EMAIL_DATA";
    public static final String VALUE_EMAIL_TYPE = "EMAIL_TYPE";
    public static final String VALUE_EMAIL_LABEL = "EMAIL_LABEL";
    public static final String VALUE_POSTAL_STREET = "POSTAL_STREET";
    public static final String VALUE_POSTAL_CITY = "POSTAL_CITY";
    public static final String VALUE_POSTAL_REGION = "POSTAL_REGION";
    public static final String VALUE_POSTAL_POSTCODE = "POSTAL_POSTCODE";
    public static final String VALUE_POSTAL_POBOX = "POSTAL_POBOX";
    public static final String VALUE_POSTAL_COUNTRY = "POSTAL_COUNTRY";
    public static final String VALUE_POSTAL_TYPE = "POSTAL_TYPE";
    public static final String VALUE_POSTAL_LABEL = "POSTAL_LABEL";
    public static final String VALUE_ORGANIZATION_COMPANY = "ORGANIZATION_COMPANY";
    public static final String VALUE_ORGANIZATION_TITLE = "ORGANIZATION_TITLE";
    public static final String VALUE_ORGANIZATION_LABEL = "ORGANIZATION_LABEL";
    public static final String VALUE_ORGANIZATION_TYPE = "ORGANIZATION_TYPE";
    public static final String VALUE_IM_DATA = "IM_DATA";
    public static final String VALUE_IM_TYPE = "IM_TYPE";
    public static final String VALUE_IM_LABEL = "IM_LABEL";
    public static final String VALUE_IM_PROTOCOL = "IM_PROTOCOL";
    public static final String VALUE_IM_CUTOM_PROTOCOL = "IM_CUSTOM_PROTOCOL";
    public static final String VALUE_PHONE_NUMBER = "PHONE_NUMBER";
    public static final String VALUE_PHONE_TYPE = "PHONE_TYPE";
    public static final String VALUE_PHONE_LABEL = "PHONE_LABEL";
    public static final String VALUE_NOTE = "NOTE";
    public static final String VALUE_NICKNAME = "NICKNAME";
    public static final String VALUE_NAME_PREFIX = "NAME_PREFIX";
    public static final String VALUE_NAME_GIVEN_NAME = "NAME_GIVEN_NAME";
    public static final String VALUE_NAME_MIDDLE_NAME = "NAME_MIDDLE_NAME";
    public static final String VALUE_NAME_FAMILY_NAME = "NAME_FAMILY_NAME";
    public static final String VALUE_NAME_SUFFIX = "NAME_SUFFIX";
    public static final String VALUE_NAME_FORMATTED_NAME = "NAME_FORMATTED_NAME";
    public static final String VALUE_PHOTO = "PHOTO";
    public static final String VALUE_URL = "URL";
    public static final String VALUE_BIRTHDAY = "BIRTHDAY";
    public static final String VALUE_TIMES_CONTACTED = "TIMES_CONTACTED";

    

    // do not change order of these IDs !!!
    public static final int IM_PROTOCOL_AIM = 0;
    public static final int IM_PROTOCOL_MSN = 1;
    public static final int IM_PROTOCOL_YAHOO = 2;
    public static final int IM_PROTOCOL_SKYPE = 3;
    public static final int IM_PROTOCOL_QQ = 4;
    public static final int IM_PROTOCOL_GOOGLE_TALK = 5;
    public static final int IM_PROTOCOL_ICQ = 6;
    public static final int IM_PROTOCOL_JABBER = 7;
    public static final int IM_PROTOCOL_NETMEETING = 8;
    /**
     * The custom marker is -1, outside the 0 to 8 range of the fixed protocols, so it cannot be
     * mistaken for any of them.
     */
    public static final int IM_PROTOCOL_CUSTOM = -1;

    
    
    /**
     * Shares the value 3 with TYPE_WORK below, so a Type value is meaningful only together with
     * the field's Kind.
     */
    public static final int TYPE_BIRTHDAY = 3;
    /**
     * Full-date pattern matching what formatBirthday writes when the year is known; the year-less
     * form it writes, --MM-dd, does not fit this pattern.
     */
    public static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";

    
    
    /**
     * Codes stored in ContactField.Type; a field made by newField keeps Type 0, which reads as
     * TYPE_CUSTOM, and getMainPhone and getFieldIds give TYPE_MOBILE priority over other types.
     */
    public static final int TYPE_CUSTOM = 0;
    public static final int TYPE_HOME = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_WORK = 3;
    public static final int TYPE_FAX_WORK = 4;
    public static final int TYPE_FAX_HOME = 5;
    public static final int TYPE_PAGER = 6;
    public static final int TYPE_OTHER = 7;
    
    
    /**
     * Indexes 0 to 7 follow the column order of the MatrixCursor built by mergeNameAndPhoneCursor:
     * _id, DISPLAY_NAME, STARRED, PHOTO_ID, NUMBER, TYPE, LABEL, PHONE_ID; index 8 lies past those
     * eight columns.
     */
    public static final int CONTACT_LIST_COLUMN_ID = 0;
    public static final int CONTACT_LIST_COLUMN_DISPLAY_NAME = 1;
    public static final int CONTACT_LIST_COLUMN_STARRED = 2;
    public static final int CONTACT_LIST_COLUMN_PHOTO_ID = 3;
    public static final int CONTACT_LIST_COLUMN_NUMBER = 4;
    public static final int CONTACT_LIST_COLUMN_TYPE = 5;
    public static final int CONTACT_LIST_COLUMN_LABEL = 6;
    public static final int CONTACT_LIST_COLUMN_PHONE_ID = 7;
    public static final int CONTACT_LIST_TIMES_CONTACTED = 8;
    /**
     * These two indexes restart at 0 for a separate per-account cursor layout, so they overlap the
     * contact list indexes above and must not be mixed with them.
     */
    public static final int CONTACT_LIST_BYACCOUNT_COLUMN_ID = 0;
    public static final int CONTACT_LIST_BYACCOUNT_COLUMN_ID2 = 1;
    
    /**
     * Column positions for a birthday cursor: row id, owning contact id and the stored date text.
     */
    public static final int BIRTHDAY_COLUMN_ID = 0;
    public static final int BIRTHDAY_COLUMN_CONTACT_ID = 1;
    public static final int BIRTHDAY_COLUMN_DATA = 2;
    
    
    /**
     * Callback for asynchronous queries; it receives the token and cookie given when the query was
     * started, and the cursor it receives is not closed afterwards by ASyncQueryHandler.
     */
    public interface QueryHandler
    {
        void onQueryComplete(int a_Token, Object a_Cookie, Cursor a_Cursor);
    }

    /**
     * One contact data row in a generic shape: Kind holds a KIND_ bit, Type a TYPE_ code, Protocol
     * an IM_PROTOCOL_ id, Data1 to Data9 free strings and Blob binary data; getFieldIds matches
     * rows by Id, and updateField(field, handle) points FieldUri at the contact.
     */
    public static class ContactField implements Parcelable
    {
        public String AccountName;
        public String AccountType;
        public long RawContactId;
        public int Kind;
        public int Protocol;
        public String Label;
        public int Type;
        public String Data1;
        public String Data2;
        public String Data3;
        public String Data4;
        public String Data5;
        public String Data6;
        public String Data7;
        public String Data8;
        public String Data9;

        public long Id;
        public boolean IsPrimary;
        public Uri FieldUri;

        public byte [] Blob;

        /**
         * Leaves numbers at 0, strings and FieldUri null and IsPrimary false; callers fill the
         * public fields directly, as newField does.
         */
        public ContactField()
        {
        }

        @Override
        public String toString() {
            // Null strings are skipped entirely instead of printed as null, while numbers and
            // IsPrimary always appear; Blob is shortened to at most its first ten bytes so a photo
            // does not flood the log.
            StringBuilder builder = new StringBuilder();
            builder.append("ContactField [");
            if (AccountName != null) {
                builder.append("AccountName=").append(AccountName)
                        .append(", ");
            }
            if (AccountType != null) {
                builder.append("AccountType=").append(AccountType)
                        .append(", ");
            }
            builder.append("RawContactId=").append(RawContactId).append(", Kind=")
                    .append(Kind).append(", Protocol=").append(Protocol)
                    .append(", ");
            if (Label != null) {
                builder.append("Label=").append(Label).append(", ");
            }
            builder.append("Type=").append(Type).append(", ");
            if (Data1 != null) {
                builder.append("Data1=").append(Data1).append(", ");
            }
            if (Data2 != null) {
                builder.append("Data2=").append(Data2).append(", ");
            }
            if (Data3 != null) {
                builder.append("Data3=").append(Data3).append(", ");
            }
            if (Data4 != null) {
                builder.append("Data4=").append(Data4).append(", ");
            }
            if (Data5 != null) {
                builder.append("Data5=").append(Data5).append(", ");
            }
            if (Data6 != null) {
                builder.append("Data6=").append(Data6).append(", ");
            }
            if (Data7 != null) {
                builder.append("Data7=").append(Data7).append(", ");
            }
            if (Data8 != null) {
                builder.append("Data8=").append(Data8).append(", ");
            }
            if (Data9 != null) {
                builder.append("Data9=").append(Data9).append(", ");
            }
            builder.append("Id=").append(Id).append(", IsPrimary=").append(IsPrimary)
                    .append(", ");
            if (FieldUri != null) {
                builder.append("FieldUri=").append(FieldUri).append(", ");
            }
            if (Blob != null) {
                builder.append("Blob=").append(arrayToString(Blob, Blob.length, 10));
            }
            builder.append("]");
            return builder.toString();
        }
        /**
         * Prints at most maxLen elements, for example a 300-byte Blob with maxLen 10 gives ten
         * signed values such as [-1, 40, ...]; only byte arrays get their elements written out.
         */
        private String arrayToString(Object array, int len, int maxLen)
        {
            StringBuilder builder = new StringBuilder();
            len = Math.min(len, maxLen);
            builder.append("[");
            for (int index = 0; index < len; index++) {
                if (index > 0) {
                    builder.append(", ");
                }
                if (array instanceof byte[] ) {
                    builder.append(((byte[])array)[index]);
                }
            }
            builder.append("]");
            return builder.toString();
        }
        /**
         * Returns 0 because the parcel holds no file descriptors.
         */
        public int describeContents() {
            return 0;
        }
        /**
         * Packs every field into one Bundle keyed by the field's name and writes that Bundle; the
         * Parcel constructor reads the same keys back, so adding or renaming a field means
         * changing both places together.
         */
        public void writeToParcel(Parcel dest, int flags)
        {
            Bundle bundle = new Bundle();
            bundle.putString("AccountName", AccountName);
            bundle.putString("AccountType", AccountType);
            bundle.putLong("RawContactId", RawContactId);
            bundle.putInt("Kind", Kind);
            bundle.putInt("Protocol", Protocol);
            bundle.putString("Label", Label);
            bundle.putInt("Type", Type);
            bundle.putString("Data1", Data1);
            bundle.putString("Data2", Data2);
            bundle.putString("Data3", Data3);
            bundle.putString("Data4", Data4);
            bundle.putString("Data5", Data5);
            bundle.putString("Data6", Data6);
            bundle.putString("Data7", Data7);
            bundle.putString("Data8", Data8);
            bundle.putString("Data9", Data9);
    
            bundle.putLong("Id", Id);
            bundle.putBoolean("IsPrimary", IsPrimary);
            bundle.putParcelable("FieldUri", FieldUri);
    
            bundle.putByteArray("Blob", Blob);
    
            dest.writeBundle(bundle);
        }
        private ContactField (Parcel in)
        {
            // Keys absent from the Bundle come back as 0, false or null, so a parcel written
            // without some field still yields a usable object.
            Bundle bundle = in.readBundle();
    
            AccountName = bundle.getString("AccountName");
            AccountType = bundle.getString("AccountType");
            RawContactId = bundle.getLong("RawContactId");
            Kind = bundle.getInt("Kind");
            Protocol = bundle.getInt("Protocol");
            Label = bundle.getString("Label");
            Type = bundle.getInt("Type");
            Data1 = bundle.getString("Data1");
            Data2 = bundle.getString("Data2");
            Data3 = bundle.getString("Data3");
            Data4 = bundle.getString("Data4");
            Data5 = bundle.getString("Data5");
            Data6 = bundle.getString("Data6");
            Data7 = bundle.getString("Data7");
            Data8 = bundle.getString("Data8");
            Data9 = bundle.getString("Data9");
    
            Id = bundle.getLong("Id");
            IsPrimary = bundle.getBoolean("IsPrimary");
            FieldUri = bundle.getParcelable("FieldUri");
    
            Blob = bundle.getByteArray("Blob");
        }
        /**
         * Required by Parcelable so Android can rebuild ContactField objects, and arrays of them,
         * from a Parcel, for instance when they travel as Intent extras.
         */
        public static final Parcelable.Creator<ContactField> CREATOR = new Parcelable.Creator<ContactField>()
        {
            public ContactField createFromParcel(Parcel in)
            {
                return new ContactField(in);
            }
    
            public ContactField[] newArray(int size)
            {
                return new ContactField[size];
            }
        };
        
    }

    /**
     * Iterator over a contact's fields that also reports how many there are; the caller must call
     * close when done, which getMainPhone and getFieldIds do in a finally block.
     */
    public interface ContactFieldsIterator extends Iterator<ContactField>
    {
        public int getCount();
        public void close();
    }

    /**
     * Static, so created once when the class loads and shared by every instance; each constructor
     * calls setContext on this same handle with its own Context.
     */
    protected static final ContactHandle mEmptyContactHandle = ContactAccessFactory.createEmpty();
    protected Context mContext;
    /**
     * Read anew on every completed query, so it may be set or replaced at any time before results
     * arrive.
     */
    protected QueryHandler mQueryHandler;
    protected ASyncQueryHandler mNativeQueryHandler;
    
    /**
     * Non-static inner class bound to the content resolver of the given Context, so completed
     * queries reach the enclosing instance's current mQueryHandler.
     */
    protected class ASyncQueryHandler extends AsyncQueryHandler
    {
        public ASyncQueryHandler(Context a_Context)
        {
            super(a_Context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int a_Token, Object a_Cookie, Cursor a_Cursor)
        {
            // Get result.
            if (AppConfig.DEBUG) Log.d("ASyncQueryHandler", "ContactAccess.onQueryComplete, token = " + a_Token);
            // With no handler set, the query result is not forwarded to anyone and is closed.
            if (mQueryHandler != null)
            {
                // The cursor is handed over without being closed here, so the receiving handler
                // must close it.
                mQueryHandler.onQueryComplete(a_Token, a_Cookie, a_Cursor);
            }
            else if (a_Cursor != null)
            {
                a_Cursor.close();
            }
        }
    }

    /**
     * Every new instance also passes its Context to the shared empty handle, so that static handle
     * ends up bound to the Context of the latest instance.
     */
    public ContactAccess(Context a_Context)
    {
        mContext = a_Context;
        mEmptyContactHandle.setContext(mContext, false);
    }

    

    /**
     * Passing null is allowed; results completed afterwards are closed unread by
     * ASyncQueryHandler.
     */
    public void setQueryHandler(QueryHandler a_Handler)
    {
        mQueryHandler = a_Handler;
    }

    public abstract void startContactListQuery(int a_Token, Object a_Cookie, String a_QueryText);

    public abstract void getContactsOfGroup(int a_GroupId, Object a_Cookie, int a_Token, String a_QueryText, String selection);

    public abstract void getContactsOfGroupByAccount(
        ContactAccount a_Account,
        int a_GroupId,
        Object a_Cookie,
        int a_Token,
        String a_QueryText,
        String a_SelectionOverride);

    public abstract void cancelOperation(int a_Token);

    public abstract Cursor getGroups(boolean a_GroupOnly, boolean a_HaveApplicationContacts);

    public abstract Cursor getFilteredContactList(ArrayList<char []> a_GroupIds, char [] a_GroupId);

    public abstract void sendAsVcard(ContactHandle a_ContactHandle);

    public abstract boolean setContactStarred(ContactHandle a_ContactHandle, boolean a_bStarred);

    public abstract int deleteContact(ContactHandle a_ContactHandle);

    public abstract boolean setStarred(ContactHandle a_ContactHandle, boolean a_bStarred); 

    public abstract int delete(ContactHandle a_ContactHandle);
    
    public abstract int delete(ContactHandle a_ContactHandle [] );

    public abstract void deleteContact(ContactHandle [] a_ContactHandle);

    public abstract int deleteAllContacts(ContactAccount a_Account);

    public abstract ContactFieldsIterator getFields(ContactHandle a_ContactHandle, long a_lMask);

    /**
     * Defaults the mask to KIND_ALL, i.e. 8191, so voicemail fields are not requested.
     */
    public ContactFieldsIterator getFields(ContactHandle a_ContactHandle)
    {
        return getFields(a_ContactHandle, KIND_ALL);
    }

    public abstract ContactFieldsIterator getFields(ContactHandle a_ContactHandle, long a_lMask, int a_iInterval);

    public abstract ContactFieldsIterator getAllFields(
        ContactHandle a_ContactHandle,
        long a_lMask,
        int a_iInterval,
        ContactAccount a_Account[]);

    public abstract ContactFieldsIterator getAllFields(
        ContactHandle a_ContactHandle,
        long a_lMask,
        ContactAccount a_Account[]);

    public abstract int getCount();

    public abstract int getCount(ContactAccount a_Account); 
    

    public abstract ContactHandle add(ContentValues a_CoreValues, List<ContentValues> a_DataKingValues); 

    public abstract ContactHandle add(ContactAccount a_Account, ContentValues a_CoreValues, List<ContentValues> a_DataKingValues); 

    public abstract Uri addField(ContactHandle a_ContactHandle, ContactField a_Fieldvalues);

    public abstract boolean addField(ContactHandle a_ContactHandle, ContactField [] a_Fieldvalues);

    /**
     * Delegates with notify set to false.
     */
    public boolean update(ContactHandle a_ContactHandle, ContentValues a_CoreValues, List<ContentValues> a_DataKingValues)
    {
        return update(a_ContactHandle, a_CoreValues, a_DataKingValues, false);
    }

    public abstract boolean update(ContactHandle a_ContactHandle, ContentValues a_CoreValues, List<ContentValues> a_DataKingValues, boolean notify);
    
    /**
     * Only Kind and FieldUri are set; everything else keeps the defaults of the no-argument
     * constructor, so Type reads as TYPE_CUSTOM.
     */
    public ContactField newField(int a_Kind, Uri a_FieldUri)
    {
        ContactField field = new ContactField();
        field.Kind = a_Kind;
        field.FieldUri = a_FieldUri;
        return field;
    }

    public abstract boolean updateField(ContactField a_Fieldvalues);

    /**
     * Overwrites FieldUri on the caller's object with the contact-based URI before delegating, so
     * the field's previous URI is lost; a null handle returns false and leaves the field
     * untouched.
     */
    public boolean updateField(ContactField a_FieldValues, ContactHandle a_ContactHandle)
    {
        boolean ret = false;
        if (a_ContactHandle != null)
        {
            a_FieldValues.FieldUri = a_ContactHandle.getContactBasedUri();
            ret = updateField(a_FieldValues);
        }

        return ret;
    }

    public abstract boolean updateFirstField(ContactField a_Fieldvalues);

    public abstract boolean deleteField(int a_iField, Uri a_FieldUri);

    public abstract ContactHandle getContactHandleWithPhoneNumber(String a_phoneNumber);
    
    public abstract ContactHandle getContactHandleWithPhoneNoPrefix(String a_phoneNumber);

    public abstract ContactHandle getContactHandleWithIm(String a_IM); 

    public abstract boolean isContactExist(ContactHandle a_ContactHandle);

    public abstract byte[] getPhotoData(long a_Photoid);

    public abstract String getDisplayLabel(int a_Kind, int a_Type, String a_Label);

    public abstract void showQuickContact(View a_anchorView, ContactHandle a_ContactHandle);

    public abstract void registerContactBroadcastReceiver(BroadcastReceiver a_Receiver);

    /**
     * The receiver must have been registered on this same Context; Android throws
     * IllegalArgumentException for one that is not registered.
     */
    public void unregisterContactBroadcastReceiver(BroadcastReceiver a_Receiver)
    {
        mContext.unregisterReceiver(a_Receiver);
    }

    public abstract int getImProtocolFromLabel(String a_Label);

    

    /**
     * Logs the intent only in debug builds, then broadcasts it through the stored Context.
     */
    protected void sendBroadcast(Intent a_Intent)
    {
        if (AppConfig.DEBUG)
        {
            Log.d("MOBILEBACKUP", TAG+"broadcast " + a_Intent);
        }
        mContext.sendBroadcast(a_Intent);
    }

    public abstract boolean willAgregateContact(ContactHandle a_ContactHandle, ContactField a_FieldValues);

    public abstract String getName(ContactHandle a_Handle);

    /**
     * Returns the primary phone of the contact, else its first mobile phone,
     * else its first other phone.
     */
    public ContactField getMainPhone(ContactHandle a_Handle)
    {
        // Phones are read in iterator order; for phones work, mobile, mobile-primary the third is
        // returned, and without a primary phone the first mobile wins over the work phone.
        ContactFieldsIterator iterator = getFields(a_Handle, KIND_PHONE);
        ContactField mobilePhone = null;
        ContactField firstPhone = null;
        try
        {
            while (iterator.hasNext())
            {
                ContactField field = iterator.next();
                if (field.IsPrimary)
                {
                    // Returning from inside try still runs the finally block, so the iterator is
                    // closed on this path too.
                    return field;
                }
                if (field.Type == TYPE_MOBILE)
                {
                    if (mobilePhone == null)
                    {
                        mobilePhone = field;
                    }
                }
                else if (firstPhone == null)
                {
                    firstPhone = field;
                }
            }
        }
        finally
        {
            iterator.close();
        }
        // Null when the contact has no phone fields at all.
        return mobilePhone != null ? mobilePhone : firstPhone;
    }

    /**
     * The limit is appended to the sort order text, for example ("DISPLAY_NAME ASC", 20) gives
     * "DISPLAY_NAME ASC LIMIT 20"; a negative limit or a null sort order returns the input
     * unchanged.
     */
    protected String addLimit(String a_strSortOrder, int limit)
    {
        String strRet = a_strSortOrder;
        if (limit >= 0 && a_strSortOrder != null)
        {
            strRet += " LIMIT " + limit;
        }

        return strRet;
    }

    public Cursor queryContactList(String a_Filter)
    {
        return queryContactList(null, null, a_Filter);
    }

    public abstract Cursor queryContactListByAccount(ContactAccount a_Account); 

    public abstract Cursor queryContactListByAccount(ContactAccount a_Account,
            int[] a_Ids, String[] a_Projection, int a_Limit); 

    public abstract Cursor queryBirthdays();

    public abstract Cursor queryContactList(final String a_Filter, int limit);

    public abstract Cursor queryContactList(final String a_Filter, int limit, int offset);

    public abstract Cursor queryContactList(int[] a_Ids, String[] a_Projection, int limit);

    public abstract Cursor queryContactList(int[] a_Ids, String[] a_Projection, int limit, int offset);

    public abstract Cursor queryContactList(
        int[] a_Ids,
        String[] a_Projection,
        String a_SortOrder);

    public abstract Cursor queryPerfectMatches(Set<Long> phoneNumbers, String[] projection);

    public abstract Cursor queryPartialMatches(Set<Long> phoneNumbers);

    /**
     * Both cursors must be sorted by display name in the same order; name rows have contact id,
     * name, starred and photo id first, and phone rows have contact id, name, starred, number,
     * type, label, phone id and photo id. One pass emits a row per phone, plus one row per contact
     * that has no phone.
     */
    protected MatrixCursor mergeNameAndPhoneCursor(Cursor curName, Cursor curPhone)
    {
        MatrixCursor mc = new MatrixCursor(new String[]{"_id", "DISPLAY_NAME", "STARRED", "PHOTO_ID", "NUMBER", "TYPE",
                "LABEL", "PHONE_ID"});
        // tab is reused for every row; MatrixCursor.addRow copies the values in, so later writes
        // to tab do not alter rows already added.
        Object[] tab = new Object[mc.getColumnCount()];
        // Have to parse the 2 cursors really simultaneously
        // so that we can match on the phone number as well.
        int phoneField = 0;

        // moveToPosition returns false past the last row, which ends the walk over the name
        // cursor.
        for (int nameField=0 ; curName.moveToPosition(nameField) ; nameField++)
        {
            boolean phoneMatch = false;

            long curNameId = curName.getLong(0);
            String curNameName = curName.getString(1);
            int curNameStarred = curName.getInt(2);
            long curPhotoId = curName.getLong(3);
            while (curPhone.moveToPosition(phoneField))
            {
                long curPhoneId = curPhone.getLong(0);
                String curPhoneName = curPhone.getString(1);
                // Stops at a phone of another contact whose name sorts at or after the current
                // name, or when either name is null. Names A(id 1), B(id 2) and phones (1, A), (3,
                // AB), (2, B) give: A matches phone 0; AB stops the walk since A sorts first;
                // under B, phone AB sorts earlier and is emitted alone, then (2, B) matches.
                if (curPhoneId != curNameId && (curNameName == null || curPhoneName == null || curNameName.compareTo(curPhoneName) <= 0))
                {
                    // The phone belongs to a later contact
                    break;
                }
                if (curPhoneId == curNameId)
                {
                    // We have a phone number match
                    phoneMatch =true;
                    tab[0] = Long.valueOf(curNameId);
                    tab[1] = curNameName;
                    tab[2] = Integer.valueOf(curNameStarred);
                    tab[3] = Long.valueOf(curPhotoId);
                }
                else
                {
                    // Phone of a contact that is not in the name cursor
                    tab[0] = Long.valueOf(curPhone.getLong(0));
                    tab[1] = curPhone.getString(1);
                    tab[2] = Integer.valueOf(curPhone.getInt(2));
                    tab[3] = Long.valueOf(curPhone.getLong(7));
                }
                tab[4] = curPhone.getString(3);
                tab[5] = Integer.valueOf(curPhone.getInt(4));
                tab[6] = curPhone.getString(5);
                tab[7] = Long.valueOf(curPhone.getLong(6));

                mc.addRow(tab);
                // phoneField only moves forward, so each phone row is emitted exactly once across
                // all contacts.
                phoneField++;
            }
            // A contact with no phone row still gets one row, so contacts without numbers stay in
            // the list.
            if (!phoneMatch)
            {
                // Contact without matching phone: take the phone columns
                // from the name cursor when it has them
                tab[0] = Long.valueOf(curNameId);
                tab[1] = curNameName;
                tab[2] = Integer.valueOf(curNameStarred);
                tab[3] = Long.valueOf(curPhotoId);
                // When the name cursor carries its own phone columns, columns 4 onward supply
                // number, type, label and phone id.
                if (curName.getColumnCount() >= 7)
                {
                    tab[4] = curName.getString(4);
                    tab[5] = Integer.valueOf(curName.getInt(5));
                    tab[6] = curName.getString(6);
                    tab[7] = Long.valueOf(curName.getLong(7));
                }
                else
                {
                    // Without phone data the text columns are blank and the phone id is -1.
                    tab[4] = "";
                    tab[5] = "";
                    tab[6] = "";
                    tab[7] = -1;
                }

                mc.addRow(tab);
            }
        }

        //
        // There might be remaining phone numbers that
        // do not have any name attached. We now have the phone number, so add them
        //
        for (; curPhone.moveToPosition(phoneField) ; phoneField++)
        {
            // Phones left after the last name are emitted as phone-only rows; every slot of tab is
            // overwritten, with the photo id taken from phone column 7.
            tab[0] =
                    Long.valueOf(curPhone.getLong(0));
            tab[1] =
                    curPhone.getString(1);
            tab[2] =
                    Integer.valueOf(curPhone.getInt(2));
            tab[4] =
                    curPhone.getString(3);
            tab[5] =
                    Integer.valueOf(curPhone.getInt(4));
            tab[6] =
                    curPhone.getString(5);
            tab[7] =
                    Long.valueOf(curPhone.getLong(6));
            tab[3] = Long.valueOf(curPhone.getLong(7));
            mc.addRow(tab);
        }
        
        return mc;
    }

    public static String formatBirthday(int year, int month, int day)
    {
        // A year of -1 means unknown: (-1, 3, 7) gives "--03-07" while (1990, 3, 7) gives
        // "1990-03-07"; month is written as given, with no offset applied.
        return year == -1 ?
                String.format("--%02d-%02d", month, day) : String.format("%04d-%02d-%02d", year, month, day);
    }

    public static String getJID(String a_PhoneNumber)
    {
        // A null number is logged in debug builds and returns null.
        String ret = null;
        if (a_PhoneNumber == null)
        {
            if (AppConfig.DEBUG)
            {
                Log.e("MOBILEBACKUP", TAG+"getJID: phoneNumber IS NULL");
            }
        }
        else
        {
            // Spaces and dashes go first, then one leading "0" is dropped, or the "+" and the next
            // two characters when longer than three: "06 12-34" gives "61234" and "+33 612" gives
            // "612".
            ret = a_PhoneNumber.replace(" ", "");
            ret = ret.replace("-", "");
            if (ret.startsWith("0"))
            {
                ret = ret.substring(1);
            }
            else if (ret.startsWith("+"))
            {
                int l = ret.length();
                if (l > 3)
                {
                    ret = ret.substring(3);
                }
            }
        }
        
        return ret;
    }

    /**
     * Appends a_String with each single quote doubled, for example O'Neil becomes O''Neil, so it
     * can sit inside an SQL string literal; no surrounding quotes are added and a_String must not
     * be null.
     */
    protected static void doubleQuote(StringBuilder a_StringBuilder, String a_String)
    {
        int len = a_String.length();
        for (int i = 0; i < len; i++) {
            char ch = a_String.charAt(i);
            if (ch == '\'') {
                a_StringBuilder.append("''");
                continue;
            }
            a_StringBuilder.append(ch);
        }
    }
    
    public abstract boolean isStarred(ContactHandle a_Handle);

    public abstract boolean supportVcard();

    public abstract boolean supportStructuredName();

    public abstract boolean supportStructuredPostal();

    public abstract boolean isPhoneAvailableInQueries();

    public abstract String [] getUnsubscribedContactPhones(String a_Action);

    public abstract boolean hasPhoneNumber(ContactHandle a_Handle);

    public abstract boolean supportMultiNotes();

    public abstract boolean supportQuickContact();

    public abstract int resetTimesContacted();

    /**
     * Returns the phone fields with the given ids; ids not found fall back to
     * the primary, else mobile, else first phone of the contact.
     */
    public ContactField [] getFieldIds(ContactHandle a_Handle, long [] a_Ids)
    {
        ContactField[] fields = null;
        // A null id array returns null without reading any field.
        if (a_Ids != null)
        {
            ContactFieldsIterator iterator = getFields(a_Handle, KIND_PHONE);
            ContactField primaryPhone = null;
            ContactField mobilePhone = null;
            try
            {
                ContactField firstPhone = null;
                // Slots follow the order of a_Ids, so fields[i] answers a_Ids[i]; a duplicated id
                // fills each of its slots with the same field.
                fields = new ContactField[a_Ids.length];
                while (iterator.hasNext())
                {
                    ContactField field = iterator.next();
                    // Each field is checked against every requested id, so a field matching one id
                    // can still be kept as a fallback while testing the others; primaryPhone keeps
                    // the last primary seen, while mobilePhone and firstPhone keep the first.
                    for (int i = 0; i < a_Ids.length; i++)
                    {
                        if (field.Id == a_Ids[i])
                        {
                            fields[i] = field;
                        }
                        else if (field.IsPrimary)
                        {
                            primaryPhone = field;
                        }
                        else if (field.Type == TYPE_MOBILE)
                        {
                            if (mobilePhone == null)
                            {
                                mobilePhone = field;
                            }
                        }
                        else if (firstPhone == null)
                        {
                            firstPhone = field;
                        }
                    }
                }
                // Unmatched slots fall back to the primary, then mobile, then first other phone;
                // if the contact has no phones they stay null.
                for (int i = 0; i < fields.length; i++)
                {
                    if (fields[i] == null)
                    {
                        if (primaryPhone != null)
                        {
                            fields[i] = primaryPhone;
                        }
                        else if (mobilePhone != null)
                        {
                            fields[i] = mobilePhone;
                        }
                        else if (firstPhone != null)
                        {
                            fields[i] = firstPhone;
                        }
                    }
                }
            }
            finally
            {
                iterator.close();
            }
        }
        return fields;
    }
}
