package com.dalvato.sync.client.pim16;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;
import com.dalvato.sync.client.pim.TDataType;
import com.dalvato.utils.BUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Class dedicated to the Contact.
 *
 * Field identifiers: 100 address, 101 birthday, 103 email, 105 formatted name, 108 note,
 * 109 organization, 110 photo, 114 revision, 115 phone, 116 title, 117 uid, 1315 starred.
 * Attributes: 8 home, 12 fax home, 16 mobile, 32 other, 64 pager, 512 work, 516 fax work.
 */
public class BContact implements Contact
{
    private static final String TAG = "BContact - ";

    /**
     * Total fields supported for a contact
     */
    public static final int[] _supportedFields = {117, 105, 109, 116, 108, 115, 103, 100, 110, 1315};

    /**
     * 31 = 1+2+4+8+16: the main row plus every group loadOthers reads.
     */
    public static final int loadInfo = 31;

    /**
     * In the shown code, only the lengths of these arrays are used, as initial capacities.
     */
    private static final Integer[] phoneTypes = new Integer[] {
        new Integer(Contacts.Phones.TYPE_MOBILE),
        new Integer(Contacts.Phones.TYPE_HOME),
        new Integer(Contacts.Phones.TYPE_WORK),
        new Integer(Contacts.Phones.TYPE_FAX_WORK),
        new Integer(Contacts.Phones.TYPE_FAX_HOME),
        new Integer(Contacts.Phones.TYPE_PAGER),
        new Integer(Contacts.Phones.TYPE_OTHER)
    };

    private static final Integer[] emailTypes = new Integer[] {
        new Integer(Contacts.ContactMethods.TYPE_OTHER),
        new Integer(Contacts.ContactMethods.TYPE_HOME),
        new Integer(Contacts.ContactMethods.TYPE_WORK)
    };

    private static final Integer[] addressTypes = new Integer[] {
        new Integer(Contacts.ContactMethods.TYPE_OTHER),
        new Integer(Contacts.ContactMethods.TYPE_HOME),
        new Integer(Contacts.ContactMethods.TYPE_WORK)
    };

    /**
     * Uri to the contact
     */
    protected Uri _contactUri;
    /**
     * Id of the contact
     */
    public long _id;
    /**
     * Context ...
     */
    protected Context _context;
    /**
     * Is the current contact used for update only ?
     */
    protected boolean _forUpdate;
    protected String _formattedName;
    protected String _org;
    protected String _title;
    protected String _note;
    protected String _revision;
    protected String _mBirthday;

    protected TDataType[] _emails;
    protected TDataType[] _phones;
    protected TDataType[] _address;
    protected byte[] _photoData;
    protected String mUid;
    protected int mStarred;
    /**
     * 0 means no length was recorded by addBinary.
     */
    protected int mPhotoLengthHashCode = 0;

    public static final String[] projectionPeople = new String[] {
        Contacts.People._ID,
        Contacts.People.NAME,
        Contacts.People.NOTES,
        Contacts.People.STARRED};
    private static final String[] projectionOrg = new String[] {
        Contacts.Organizations.COMPANY,
        Contacts.Organizations.TITLE};
    private static final String[] projectionPhoto = new String[] {
        Contacts.Photos.DATA};
    private static final String[] projectionPhone = new String[] {
        Contacts.Phones.TYPE,
        Contacts.Phones.NUMBER};
    private static final String[] projectionSavePhone = new String[] {
        Contacts.Phones._ID,
    Contacts.Phones.TYPE,
    Contacts.Phones.NUMBER};
    private static final String[] projectionMethod = new String[] {
        Contacts.ContactMethods.KIND,
        Contacts.ContactMethods.TYPE,
    Contacts.ContactMethods.DATA};
    private static final String[] projectionSaveMethod = new String[] {
        Contacts.ContactMethods._ID,
    Contacts.ContactMethods.KIND,
    Contacts.ContactMethods.TYPE,
    Contacts.ContactMethods.DATA};

    /**
     * These are non-standard email type values that loadOthers maps to home, work and other.
     */
    private static final int HTC_TYPE_EMAIL1 = 1001;
    private static final int HTC_TYPE_EMAIL2 = 1002;
    private static final int HTC_TYPE_EMAIL3 = 1003;

    protected BContactList _pimList;

    /**
     * List of additional implementation
     */
    protected ListIAdditionalPIM mListIAdditionalPIM = null;

    /**
     * Constructor
     * @param a_Context context
     * @param a_Id id of the contact
     */
    private BContact(final Context a_Context, final long a_Id) {
        _context = a_Context;
        _id = a_Id;
        // A negative id leaves _contactUri null; save then creates the contact.
        if (_id >= 0) {
            _contactUri = BContact.contactUri(_id);
        }
    }

    /**
     * Constructor
     * @param a_Context context
     * @param a_Id id of the contact
     * @param a_PimList list containing the PIM (should contains contact)
     */
    public BContact(final Context a_Context, final long a_Id, final BContactList a_PimList) {
        this(a_Context, a_Id);
        _pimList = a_PimList;

        // Create the ListIAdditionalPIM
        if (_pimList.getIListAdditionalPIMFactory() != null) {
            // Each contact gets its own additional data object from the factory, initialised with
            // the context. A null factory or a null result leaves it null.
            mListIAdditionalPIM = _pimList.getIListAdditionalPIMFactory().newListIAdditionalPIM();
            if (mListIAdditionalPIM != null) {
                mListIAdditionalPIM.init(a_Context);
            }
        }
    }

    /**
     * Generate the contact Uri from the contact id
     * @param a_Id contact id
     * @return the uri
     */
    public static Uri contactUri(final long a_Id) {
        return ContentUris.withAppendedId(Contacts.People.CONTENT_URI, a_Id);
    }

    /**
     * Get the contact id from its content uri
     * @param a_ContactUri uri (content) of the contact
     * @return id of the contact
     */
    public static long parseContactUri(final Uri a_ContactUri) {
        // Throws NumberFormatException if the last path segment is not numeric.
        return Long.parseLong(a_ContactUri.getLastPathSegment());
    }

    /**
     * a_Data must be non-null, since every value is trimmed. Unknown fields are ignored.
     */
    public void setString(int a_Type, String a_Data) {
        switch(a_Type) {
        case 117:
            mUid = a_Data.trim();
            break;
        case 105:
            _formattedName = a_Data.trim();
            break;
        case 108:
            // Note line endings are normalised from CRLF to LF.
            _note = a_Data.trim().replace("\r\n", "\n");
            break;
        case 109:
            _org = a_Data.trim();
            break;
        case 116:
            _title = a_Data.trim();
            break;
        }
    }

    /**
     * The uid (117) is not returned here; use getUid.
     */
    public String getString(int a_Type) {
        String str = null;
        switch(a_Type) {
        case 105:
            str = _formattedName;
            break;
        case 108:
            str = _note;
            break;
        case 109:
            str = _org;
            break;
        case 116:
            str = _title;
            break;
        }
        return str;

    }

    public void setDate(int a_Type, final long a_Date) {
        switch(a_Type) {
        case 101:
            _mBirthday = toString(a_Date);
            break;
        }
    }

    public long getDate(int a_Type) {
        long date = 0;
        switch(a_Type) {
        case 101:
            date = toDate(_mBirthday);
            break;
        case 114:
            date = Long.parseLong(_revision);
            break;
        }
        return date;
    }

    /**
     * Transform a date into a BirthDay
     * 
     * @param a_Date Date
     * @return Birthday
     */
    public static String toString(final long a_Date) {
        // The output is ddmmyyyy in the default time zone. Example: 5 March 1984 gives "05031984".
        final Calendar calendar = Calendar.getInstance();
        StringBuilder result = new StringBuilder(8);
        calendar.setTimeInMillis(a_Date);

        result.append(toString(calendar.get(Calendar.DAY_OF_MONTH), 2))
        .append(toString(calendar.get(Calendar.MONTH) + 1, 2))
        .append(toString(calendar.get(Calendar.YEAR),  2));
        return result.toString();
    }

    /**
     * Transform an integer into a string of at least "digit" length, padded with leading zeros
     * 
     * @param a_Value integer
     * @param a_Digit number of digits desired
     * @return String with at least a_Digit digits
     */
    public static String toString(final int a_Value, final int a_Digit) {
        // Pads only and never truncates. Example: (7, 2) gives "07", and (1984, 2) stays "1984".
        StringBuilder result = new StringBuilder(a_Digit);
        result.append(a_Value);
        int length = result.length();
        for (int i = 0; i < (a_Digit - length); i++) {
            result.insert(0,  '0');
        }
        return result.toString();
    }

    /**
     * Transform a BirthDay (ddmmyyyy) into a date
     * 
     * @param a_Date Birthday
     * @return date
     */
    public static long toDate(final String a_Date) {
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV", "toDate - date = "+ a_Date);
        }

        // Only strings of exactly 8 characters are parsed; anything else gives 0. Non-digit text
        // throws NumberFormatException.
        if ((a_Date == null) || (a_Date.length() != 8)) {
            return 0;
        }

        // set(year, month, day) replaces only the date fields. Hour, minute, second and
        // millisecond keep the time of this call. The calendar is lenient, so "31022000" rolls
        // over into March.
        Calendar calendar = Calendar.getInstance();
        String temp = a_Date.substring(0, 2);
        if ((temp == null) || (temp.length() <= 0)) {
            return 0;
        }
        int day = Integer.parseInt(temp);

        temp = a_Date.substring(2, 4);
        if ((temp == null) || (temp.length() <= 0)) {
            return 0;
        }
        // Calendar months are zero based, so "03" becomes 2.
        int month = Integer.parseInt(temp) - 1;

        temp = a_Date.substring(4);
        if ((temp == null) || (temp.length() <= 0)) {
            return 0;
        }
        int year = Integer.parseInt(temp);

        // Years before 1970 are clamped to 1970
        if (year < 1970) {
            calendar.set(1970, month, day);
        } else {
            calendar.set(year, month, day);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Each call appends a new entry. Unsupported field and attribute pairs are ignored.
     */
    public void setString(int a_Type, int a_Attribute, String a_Data) {
        switch(a_Type) {
        case 115:
            switch(a_Attribute) {
            case 8:
                setPhoneNumber(Contacts.Phones.TYPE_HOME, a_Data);
                break;
            case 12:
                setPhoneNumber(Contacts.Phones.TYPE_FAX_HOME, a_Data);
                break;
            case 16:
                setPhoneNumber(Contacts.Phones.TYPE_MOBILE, a_Data);
                break;
            case 32:
                setPhoneNumber(Contacts.Phones.TYPE_OTHER, a_Data);
                break;
            case 64:
                setPhoneNumber(Contacts.Phones.TYPE_PAGER, a_Data);
                break;
            case 512:
                setPhoneNumber(Contacts.Phones.TYPE_WORK, a_Data);
                break;
            case 516:
                setPhoneNumber(Contacts.Phones.TYPE_FAX_WORK, a_Data);
                break;
            }
            break;
        case 103:
            switch(a_Attribute) {
            case 8:
                setEmail(Contacts.ContactMethods.TYPE_HOME, a_Data);
                break;
            case 32:
                setEmail(Contacts.ContactMethods.TYPE_OTHER, a_Data);
                break;
            case 512:
                setEmail(Contacts.ContactMethods.TYPE_WORK, a_Data);
                break;
            }
            break;
        case 100:
            switch(a_Attribute) {
            case 8:
                setAddress(Contacts.ContactMethods.TYPE_HOME, a_Data);
                break;
            case 32:
                setAddress(Contacts.ContactMethods.TYPE_OTHER, a_Data);
                break;
            case 512:
                setAddress(Contacts.ContactMethods.TYPE_WORK, a_Data);
                break;
            }
            break;
        }
    }

    public String getString(int a_Field, int a_Index) {
        String str = null;
        TDataType[] type = null;
        switch(a_Field) {
        case 103:
        case 115:
        case 100:
            type = getDataType(a_Field);
            // An index beyond the list gives null.
            if ((type != null) && (type.length > a_Index)) {
                str = type[a_Index].Data;
            }
            break;
        case 105:
        case 108:
        case 109:
        case 116:
            str = getString(a_Field);
            break;
        }
        return str;
    }

    public TDataType[] getDataType(int a_Type) {
        TDataType[] type = null;
        switch(a_Type) {
        case 103:
            type = _emails;
            break;
        case 115:
            type = _phones;
            break;
        case 100:
            type = _address;
            break;
        }
        return type;
    }

    /**
     * An unmapped field or attribute gives 0.
     */
    public int getAndroidAttribute(int a_Field, int a_Attribute) {
        switch(a_Field) {
        case 103:
            switch(a_Attribute) {
            case 8:
                return Contacts.ContactMethods.TYPE_HOME;
            case 32:
                return Contacts.ContactMethods.TYPE_OTHER;
            case 512:
                return Contacts.ContactMethods.TYPE_WORK;
            }
            break;
        case 115:
            switch(a_Attribute) {
            case 8:
                return Contacts.Phones.TYPE_HOME;
            case 12:
                return Contacts.Phones.TYPE_FAX_HOME;
            case 16:
                return Contacts.Phones.TYPE_MOBILE;
            case 32:
                return Contacts.Phones.TYPE_OTHER;
            case 64:
                return Contacts.Phones.TYPE_PAGER;
            case 512:
                return Contacts.Phones.TYPE_WORK;
            case 516:
                return Contacts.Phones.TYPE_FAX_WORK;
            }
            break;
        case 100:
            switch(a_Attribute) {
            case 8:
                return Contacts.ContactMethods.TYPE_HOME;
            case 32:
                return Contacts.ContactMethods.TYPE_OTHER;
            case 512:
                return Contacts.ContactMethods.TYPE_WORK;
            }
            break;
        }
        return 0;
    }

    public void setDataType(int a_Type, final TDataType[] a_DataType) {
        switch(a_Type) {
        case 103:
            _emails = a_DataType;
            break;
        case 115:
            _phones = a_DataType;
            break;
        case 100:
            _address = a_DataType;
            break;
        }
    }

    /**
     * Maps stored Android types back to the attribute codes listed on the class. Unknown types,
     * unknown fields and out-of-range indexes give 0.
     */
    public int getAttributes(int item, int index) {
        switch(item) {
        case 100:
        case 103: {
            TDataType[] type = getDataType(item);
            if ((type != null) && (type.length > index)) {
                switch(type[index].Type) {
                case Contacts.ContactMethods.TYPE_HOME:
                    return 8;
                case Contacts.ContactMethods.TYPE_WORK:
                    return 512;
                case Contacts.ContactMethods.TYPE_OTHER:
                    return 32;
                }
            }
            return 0;
        }
        case 115: {
            TDataType[] type = getDataType(item);
            if ((type != null) && (type.length > index)) {
                switch(type[index].Type) {
                case Contacts.Phones.TYPE_HOME:
                    return 8;
                case Contacts.Phones.TYPE_MOBILE:
                    return 16;
                case Contacts.Phones.TYPE_WORK:
                    return 512;
                case Contacts.Phones.TYPE_FAX_WORK:
                    return 516;
                case Contacts.Phones.TYPE_FAX_HOME:
                    return 12;
                case Contacts.Phones.TYPE_PAGER:
                    return 64;
                case Contacts.Phones.TYPE_OTHER:
                    return 32;
                }
            }
            return 0;
        }
        case 101:
        case 105:
        case 108:
        case 109:
        case 114:
        case 116:
        case 118:
        case 1300:
        case 1310:
            return 0;
        case 110:
            // Returns 2 when the photo starts with the PNG signature and 1 for any other non-empty
            // photo.
            if ((_photoData != null) && (_photoData.length > 0)) {
                if (isPngPhoto()) {
                    return 2;
                } else {
                    return 1;
                }
            } else {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Check if it's a PngPhoto
     * @return true if the data are PngPhoto, false otherwise
     */
    private boolean isPngPhoto() {
        final byte[] PNG_SIGNATURE = {(byte) 0x89, // 0x89 = 137
                (byte) 'P',
                (byte) 'N',  
                (byte) 'G',
                (byte) 0x0D, // 0x0D = 13
                (byte) 0x0A, // 0x0A = 10
                (byte) 0x1A, // 0x1A = 26
        (byte) 0x0A}; // 0x0A = 10
        // Compares the first 8 bytes with the PNG file signature. Shorter data is never treated as
        // PNG.
        if ((_photoData != null) && (_photoData.length >= PNG_SIGNATURE.length)) {
            // check PNG signature
            if ((_photoData[0] == PNG_SIGNATURE[0]) &&
                    (_photoData[1] == PNG_SIGNATURE[1]) &&
                    (_photoData[2] == PNG_SIGNATURE[2]) &&
                    (_photoData[3] == PNG_SIGNATURE[3]) &&
                    (_photoData[4] == PNG_SIGNATURE[4]) &&
                    (_photoData[5] == PNG_SIGNATURE[5]) &&
                    (_photoData[6] == PNG_SIGNATURE[6]) &&
                    (_photoData[7] == PNG_SIGNATURE[7])) {
                return true;
            }
        }
        return false;
    }

    public int[] getFields() {
        int pos = 0;
        int a_Fields[] = _supportedFields;
        int nbAdditionalFields = 0;

        if (mListIAdditionalPIM != null) {
            nbAdditionalFields = mListIAdditionalPIM.supportedFieldsCount();
        }

        // UID is excluded from the count. Example: the 10 supported fields plus 2 additional ones
        // give 10 + 2 - 1 = 11 slots.
        int tmpFields[] = new int[a_Fields.length + nbAdditionalFields - 1]; // UID is never listed
        if ((_formattedName != null) && (_formattedName.length() > 0)) {
            tmpFields[pos++] = 105;
        }
        if ((_org != null) && (_org.length() > 0)) {
            tmpFields[pos++] = 109;
        }
        if ((_title != null) && (_title.length() > 0)) {
            tmpFields[pos++] = 116;
        }
        if ((_phones != null) && (_phones.length > 0)) {
            tmpFields[pos++] = 115;
        }
        if ((_emails != null) && (_emails.length > 0)) {
            tmpFields[pos++] = 103;
        }
        if ((_note != null) && (_note.length() > 0)) {
            tmpFields[pos++] = 108;
        }
        if ((_address != null) && (_address.length > 0)) {
            tmpFields[pos++] = 100;
        }
        if ((_photoData != null) && (_photoData.length > 0)) {
            tmpFields[pos++] = 110;
        }
        // Starred is always listed, even when never set, matching countValues.
        tmpFields[pos++] = 1315;

        if (mListIAdditionalPIM != null) {
            // The additional data writes its fields from pos onward and returns the new end.
            pos = mListIAdditionalPIM.getFields(tmpFields, pos);
        }

        // The result is trimmed to the slots actually filled.
        if (pos < tmpFields.length) {
            final int[] tmpFields2 = new int[pos];
            for (int ii = 0; ii < tmpFields2.length; ii++) {
                tmpFields2[ii] = tmpFields[ii];
            }
            tmpFields = tmpFields2;
        }
        return tmpFields;
    }

    /**
     * Fields not listed here give 0.
     */
    public int countValues(int field) {
        int res = 0;
        switch (field) {
        case 105:
            res = ((_formattedName != null) && (_formattedName.length() != 0)) ? 1 : 0;
            break;
        case 103:
            res = ((_emails != null) && (_emails.length != 0)) ? _emails.length : 0;
            break;
        case 114:
            res = ((_revision != null) && (_revision.length() != 0)) ? 1 : 0;
            break;
        case 100:
            res = ((_address != null) && (_address.length != 0)) ? _address.length : 0;
            break;
        case 101:
            break;
        case 110:
            res = ((_photoData != null) && (_photoData.length != 0)) ? 1 : 0;
            break;
        case 115:
            res = ((_phones != null) && (_phones.length != 0)) ? _phones.length : 0;
            break;
        case 108:
            res = ((_note != null) && (_note.length() != 0)) ? 1 : 0;
            break;
        case 109:
            res = ((_org != null) && (_org.length() != 0)) ? 1 : 0;
            break;
        case 116:
            res = ((_title != null) && (_title .length() != 0)) ? 1 : 0;
            break;
        // Starred is always reported as one value.
        case 1315:
            res = 1;
            break;
        case 1300:
            if (mListIAdditionalPIM != null)
                res = mListIAdditionalPIM.countValues(field);
            break;
        case 1310:
            if (mListIAdditionalPIM != null)
                res = mListIAdditionalPIM.countValues(field);
            break;
        }
        return res;
    }

    public String getId() {
        return Long.toString(_id);
    }

    public String getUid() {
        return mUid;
    }

    /**
     * Save the content of this contact
     * 
     * @param a_Fields fields supported by the contact
     * @return true if the contact has been created
     * @throws PIMException exception
     */
    public boolean save(final IFields a_Fields) throws PIMException {
        // Returns true only when a new contact was created. An _id of -1 means the contact does
        // not exist yet.
        boolean creation = false;
        Uri uri = null;
        if (_id == -1) {
            uri = createBody();
            if (uri == null) {
                throw new PIMException("impossible to create contact", 1);
            }
            final String temp = uri.getLastPathSegment();
            // The new id is the last path segment of the created uri; a non-numeric segment throws
            // NumberFormatException.
            _id = Long.parseLong(temp);
            creation = true;
            _contactUri = uri;
        } else {
            uri = saveBody(a_Fields);
        }
        try {
            // Any failure while writing the other rows is logged and reported as a PIMException.
            // A contact created by this call is deleted again, so no partial contact remains. An
            // existing contact keeps whatever was written before the failure.
            saveOthers(uri, creation, a_Fields);
        } catch (Throwable ex) {
            Log.e("MOBILEBACKUP_SRV", TAG, ex);
            if (creation && (_id > 0) && (_contactUri != null)) {
                deleteContact(_context, _id);
            }
            throw new PIMException("impossible to save contact", 1);
        }
        return creation;
    }

    /**
     * Create and load the contact according to a cursor (data from the PIM)
     * @param a_Context context
     * @param a_PimList list of PIM
     * @param a_Cursor cursor (represents the data)
     * @param a_Fields fields supported
     * @return the BContact created
     */
    public static BContact createAndLoad(final Context a_Context, final BContactList a_PimList, final Cursor a_Cursor, final IFields a_Fields) {
        // The cursor already holds the main columns, so loadOthers gets 30 = 2+4+8+16: every group
        // except the main row. The id of -1 lets load(cursor) take the id from column 0.
        long time1 = System.currentTimeMillis();
        BContact contact = new BContact(a_Context, -1, a_PimList);
        contact.load(a_Cursor, true);
        contact.loadOthers(30, a_Fields);
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV", "loadSync - createAndLoad, due = " + (System.currentTimeMillis() - time1));
        }
        return contact;
    }

    /**
     * Load the main data (id, name, notes, starred) from the cursor
     * @param a_Cursor cursor where the data are contains
     * @param a_ForHashCode unused
     */
    protected void load(final Cursor a_Cursor, final boolean a_ForHashCode) {
        if (a_Cursor != null) {
            // The id is taken from the cursor only when no uri exists yet, that is for a contact
            // built with a negative id.
            if (_contactUri == null) {
                // Columns are read by position and must follow projectionPeople: id, name, notes,
                // starred.
                _id = a_Cursor.getLong(0);
                _contactUri = contactUri(_id);
            }
            _formattedName = a_Cursor.getString(1);
            _note = a_Cursor.getString(2);
            mStarred = a_Cursor.getInt(3);
        }
    }

    /**
     * Load other data according to parameter a_Load. It is designed to be called after a load.
     * @param a_Load the data to load (2 phones, 4 emails and addresses, 8 photo, 16 organization)
     * @param a_Fields fields supported for the load
     */
    protected void loadOthers(final int a_Load, IFields a_Fields) {
        // Each group overwrites its fields only when rows are found. A group with no rows keeps
        // its previous values. Example: a_Load 6 reloads phones, emails and addresses but keeps
        // the photo and organization.
        Cursor cur;
        //PHOTO
        if ((a_Load & 8) > 0) {
            cur = _context.getContentResolver().query(Contacts.Photos.CONTENT_URI, projectionPhoto, Contacts.Photos.PERSON_ID + '=' + _id, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    _photoData = cur.getBlob(0);
                    cur.close();
                } else {
                    cur.close();
                }
            }
        }

        //ORGANIZATION
        if ((a_Load & 0x10) > 0) {
            cur = _context.getContentResolver().query(Contacts.Organizations.CONTENT_URI,
                    projectionOrg, Contacts.Organizations.PERSON_ID + '=' + _id, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    _org = cur.getString(0);
                    _title = cur.getString(1);
                    cur.close();
                } else {
                    cur.close();
                }
            }
        }

        //PHONE
        if ((a_Load & 2) > 0) {
            // Rows whose type is 0 are excluded.
            cur = _context.getContentResolver().query(Contacts.Phones.CONTENT_URI,
                    projectionPhone, Contacts.Phones.PERSON_ID + "=? AND "
                    + Contacts.Phones.TYPE + "<>?",
                    new String[] {String.valueOf(_id),String.valueOf(0)} , null);
            if (cur != null) {
                int total = 0;
                if (cur.moveToFirst()) {
                    // The array is sized from the cursor count, and the loop stops at that size.
                    _phones = new TDataType[cur.getCount()];
                    do {
                        _phones[total] = new TDataType();
                        _phones[total].Type = cur.getInt(0);
                        _phones[total].Data = cur.getString(1);
                        total++;
                    } while (cur.moveToNext() && total < _phones .length);
                    cur.close();
                } else {
                    cur.close();
                }

            }
        }

        //METHODS : Email and Address
        if ((a_Load & 4) > 0) {
            cur = _context.getContentResolver().query(Contacts.ContactMethods.CONTENT_URI,
                    projectionMethod, Contacts.ContactMethods.PERSON_ID + "=? AND "
                    + Contacts.ContactMethods.TYPE + "<>?",
                    new String[] {String.valueOf(_id),String.valueOf(0)} , null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    ArrayList<TDataType> addresses = new ArrayList<TDataType> (cur.getCount());
                    ArrayList<TDataType> mails = new ArrayList<TDataType> (cur.getCount());
                    do {
                        int kind = cur.getInt(0);
                        TDataType temp = new TDataType();
                        temp.Type = cur.getInt(1);
                        temp.Data = cur.getString(2);

                        // Email types 1001, 1002 and 1003 are mapped to home, work and other so
                        // that getAttributes can translate them. Other types are kept as read, and
                        // rows of any other kind are dropped.
                        if (kind == Contacts.KIND_EMAIL) {
                            switch(temp.Type) {
                            case HTC_TYPE_EMAIL1:
                                temp.Type = Contacts.ContactMethods.TYPE_HOME;
                                break;
                            case HTC_TYPE_EMAIL2:
                                temp.Type = Contacts.ContactMethods.TYPE_WORK;
                                break;
                            case HTC_TYPE_EMAIL3:
                                temp.Type = Contacts.ContactMethods.TYPE_OTHER;
                                break;
                            }
                            mails.add(temp);
                        } else if (kind == Contacts.KIND_POSTAL) {
                            addresses.add(temp);
                        }
                    } while (cur.moveToNext());
                    cur.close();
                    // _emails and _address are replaced only when at least one row of that kind
                    // was read.
                    if (mails.size() > 0) {
                        _emails = new TDataType[mails.size()];
                        mails.toArray(_emails);
                    }
                    if (addresses.size() > 0) {
                        _address = new TDataType[addresses.size()];
                        addresses.toArray(_address);
                    }
                } else {
                    cur.close();
                }
            }
        }

        // Additional data is loaded on every call, whatever a_Load holds.
        if (mListIAdditionalPIM != null) {
            mListIAdditionalPIM.load(_id);
        }
    }

    /**
     * Load the data of the contact
     * @param a_Load the data to load (1 main data, then see loadOthers)
     * @param a_Fields fields supported for the load
     */
    public void load(final int a_Load, final IFields a_Fields) {
        // Nothing is loaded for a contact without a uri, that is one built with a negative id.
        if (_contactUri != null) {
            Cursor cur;
            if ((a_Load & 1) > 0) {
                cur = _context.getContentResolver().query(_contactUri, projectionPeople, null, null, null);
                // If the main row is not found, the method returns before loading the other
                // groups.
                if (cur.moveToFirst()) {
                    load(cur, false);
                    cur.close();
                } else {
                    cur.close();
                    return;
                }
            }
            loadOthers(a_Load, a_Fields);
        }
    }

    /**
     * Retrieve the data from a dataType (Email, Address, Phone)
     * @param a_DataType list of data (According to the ContentProvider type)
     * @param a_Pos data index among the data of the same type
     * @param a_Type Android type of the data
     * @return data searched
     */
    protected TDataType getData(final TDataType[] a_DataType, final int a_Pos, final int a_Type) {
        // Returns the a_Pos-th entry (zero based) whose Type equals a_Type, skipping null entries,
        // or null when there is none. Example: with types {HOME, WORK, HOME}, a_Pos 1 for HOME
        // gives the entry at index 2.
        TDataType data = null;
        if ((a_DataType == null) || (a_DataType.length == 0)) {
            return data;
        }

        int total = 0;
        for (int i = 0; i < a_DataType.length; i++) {
            if ((a_DataType[i] != null) && (a_DataType[i].Type == a_Type)) {
                if (total == a_Pos) {
                    data = a_DataType[i];
                    break;
                }
                ++total;
            }
        }
        return data;
    }

    /**
     * Get the emails
     * @return the emails as an array of string
     */
    public String[] getEmails() {
        if ((_emails == null) || (_emails.length == 0)) {
            return null;
        }
        String data[] = new String[_emails.length];
        for (int i = 0; i < _emails.length; i++) {
            data[i] = _emails[i].Data;

        }
        return data;
    }

    /**
     * Append a Data to a_DataType
     * @param a_DataType data dataType  (Email, Address, Phone)
     * @param a_Type Android type of the data
     * @param a_Data data value
     * @return the new array of data
     */
    protected TDataType[] setData(final TDataType[] a_DataType, final int a_Type, final String a_Data) {
        // Always appends and never replaces an entry of the same type. The array passed in is not
        // changed; a new one, one element longer, is returned and must be stored by the caller.
        // Example: two entries become three, with the new value at index 2.
        TDataType[] datas = a_DataType;
        int pos = -1;
        // A null or empty array gives a one-element result.
        if ((datas == null) || (datas.length == 0)) {
            datas = new TDataType[1];
            datas[0] = new TDataType();
            pos = 0;
        }

        if (pos == -1) {
            TDataType temp[] = new TDataType[datas.length + 1];
            for (pos = 0; pos < datas.length; pos++) {
                temp[pos] = datas[pos];
            }
            datas = temp;
            datas[pos] = new TDataType();
        }
        datas[pos].Type = a_Type;
        datas[pos].Data = a_Data;
        return datas;
    }

    /**
     * Get the phone numbers
     * @return the phone numbers as an array of string
     */
    public String[] getPhoneNumbers() {
        if ((_phones == null) || (_phones.length == 0)) {
            return null;
        }
        String data[] = new String[_phones.length];
        for (int i = 0; i < _phones.length; i++) {
            data[i] = _phones[i].Data;
        }
        return data;
    }

    /**
     * get the data according to the phoneType and its position
     * @param a_Type phoneType
     * @param a_Pos position in the data list
     * @return the phone number
     */
    protected TDataType getPhoneNumber(final int a_Type, final int a_Pos) {
        return getData(_phones, a_Pos, a_Type);
    }

    /**
     * Add a phone number
     * @param a_Type phone type
     * @param a_Data phone number
     */
    private void setPhoneNumber(final int a_Type, final String a_Data) {
        _phones = setData(_phones, a_Type, a_Data);
    }

    /**
     * get the data according to the email type and its position
     * @param a_Type email type
     * @param a_Pos position in the data list
     * @return the email
     */
    protected TDataType getEmail(final int a_Type, final int a_Pos) {
        return getData(_emails, a_Pos, a_Type);
    }

    /**
     * Add an email
     * @param a_Type email type
     * @param a_Data email
     */
    private void setEmail(final int a_Type, final String a_Data) {
        _emails = setData(_emails, a_Type, a_Data);
    }

    /**
     * get the data according to the addressType and its position
     * @param a_Type addressType
     * @param a_Pos position in the data list
     * @return the address
     */
    protected TDataType getAddress(final int a_Type, final int a_Pos) {
        return getData(_address, a_Pos, a_Type);
    }

    /**
     * Add an address
     * @param a_Type addressType
     * @param a_Data address
     */
    protected void setAddress(final int a_Type, final String a_Data) {
        _address = setData(_address, a_Type, a_Data);
    }

    /**
     * Set a string in a column. Tries to update a value in a contentProvider. If no data but forceEmpty is true,
     * the value will be saved too. If there is no data and forceEmpty is false, there is no save.
     * @param a_Uri contentProvider uri
     * @param a_Cursor cursor for the data to set
     * @param a_Column column name (used to identify which data are modified)
     * @param a_Value value to set
     * @param a_ForceEmpty true if the value should be set even if empty
     * @return true if the value is empty
     */
    protected boolean setString(final Uri a_Uri,
            final Cursor a_Cursor,
            final String a_Column,
            final String a_Value,
            final boolean a_ForceEmpty) {
        // Returns whether the value is empty, so the caller can delete the row when nothing was
        // written or an empty value was forced.
        final boolean isEmpty = ((a_Value == null) || (a_Value.length() == 0));
        if (a_ForceEmpty || !isEmpty) {
            final ContentValues values = new ContentValues(1);
            values.put(a_Column, a_Value);
            updateRow(a_Uri, a_Cursor, values); 
        }
        return isEmpty;
    }

    /**
     * Set a string in a column. Tries to update a value in a contentProvider. If no data but forceEmpty is true,
     * the value will be saved too. If there is no data and forceEmpty is false, there is no save.
     * @param a_ContentResolver resolver (unused)
     * @param a_Uri contentProvider uri
     * @param a_Cursor cursor for the data to set
     * @param a_Column column name (used to identify which data are modified)
     * @param a_Value value to set
     * @param a_ForceEmpty true if the value should be set even if empty
     * @return true if the value is empty
     */
    protected boolean setString(final ContentResolver a_ContentResolver,
            final Uri a_Uri,
            final Cursor a_Cursor,
            final String a_Column,
            final String a_Value,
            final boolean a_ForceEmpty) {
        final boolean isEmpty = ((a_Value == null) || (a_Value.length() == 0));
        if (a_ForceEmpty || !isEmpty) {
            final ContentValues values = new ContentValues(1);
            values.put(a_Column, a_Value);
            updateRow(a_Uri, a_Cursor, values); 
        }
        return isEmpty;
    }

    /**
     * Insert a typed row with up to two data values
     * @param a_Uri data uri
     * @param a_ColumnType name (of the type)
     * @param a_Type Type value
     * @param a_ColumnData1 first data name
     * @param a_Data1 first data value
     * @param a_ColumnData2 second data name
     * @param a_Data2 second data value
     */
    protected void insertString(final Uri a_Uri,
            final String a_ColumnType,
            final Integer a_Type,
            final String a_ColumnData1,
            final String a_Data1,
            final String a_ColumnData2,
            final String a_Data2) {
        // The type column is added only when at least one data value is non-empty, so no row
        // holding just a type is inserted.
        final ContentValues values = new ContentValues(3);
        if ((a_Data1 != null) && (a_Data1.length() > 0)) {
            values.put(a_ColumnData1, a_Data1);
        }
        if ((a_Data2 != null) && (a_Data2.length() > 0)) {
            values.put(a_ColumnData2, a_Data2);
        }
        if (values.size() > 0) {
            values.put(a_ColumnType, a_Type);
            _context.getContentResolver().insert(a_Uri, values);
        }
    }

    /**
     * Insert a Data of 2 elements
     * @param a_Uri data uri
     * @param a_ColumnType name (of the type)
     * @param a_Type Type value
     * @param a_ColumnData name
     * @param a_Data value
     */
    protected void insertString(final Uri a_Uri,
            final String a_ColumnType,
            final Integer a_Type,
            final String a_ColumnData,
            final String a_Data) {
        // Nothing is inserted when a_Data is null or empty.
        if ((a_Data != null) && (a_Data.length() > 0)) {
            final ContentValues values = new ContentValues(2);
            values.put(a_ColumnType, a_Type);
            values.put(a_ColumnData, a_Data);
            _context.getContentResolver().insert(a_Uri, values);
        }
    }

    /**
     * Insert a Data of 3 elements
     * @param a_Uri data uri
     * @param a_ColumnType1 first column type name (of element 1)
     * @param a_Type1 first type value
     * @param a_ColumnType2 second column type name (of element 2)
     * @param a_Type2 second type value
     * @param a_ColumnData data name
     * @param a_Data data value
     */
    protected void insertString(final Uri a_Uri,
            final String a_ColumnType1,
            final Integer a_Type1,
            final String a_ColumnType2,
            final Integer a_Type2,
            final String a_ColumnData,
            final String a_Data) {
        if ((a_Data != null) && (a_Data.length() > 0)) {
            final ContentValues values = new ContentValues(3);
            values.put(a_ColumnType1, a_Type1);
            values.put(a_ColumnType2, a_Type2);
            values.put(a_ColumnData, a_Data);
            _context.getContentResolver().insert(a_Uri, values);
        }
    }

    /**
     * Insert a Data of 4 elements
     * @param a_Uri data uri
     * @param a_ColumnType1 first column type name (of element 1)
     * @param a_Type1 first type value
     * @param a_ColumnType2 second column type name (of element 2)
     * @param a_Type2 second type value
     * @param a_ColumnLabel label name
     * @param a_Label label value
     * @param a_ColumnData data name
     * @param a_Data data value
     */
    protected void insertString(final Uri a_Uri,
            final String a_ColumnType1,
            final Integer a_Type1,
            final String a_ColumnType2,
            final Integer a_Type2,
            final String a_ColumnLabel,
            final String a_Label,
            final String a_ColumnData,
            final String a_Data) {
        if ((a_Data != null) && (a_Data.length() > 0)) {
            final ContentValues values = new ContentValues(4);
            values.put(a_ColumnType1, a_Type1);
            values.put(a_ColumnType2, a_Type2);
            values.put(a_ColumnLabel, a_Label);
            values.put(a_ColumnData, a_Data);
            _context.getContentResolver().insert(a_Uri, values);
        }
    }

    /**
     * Insert a Data of 5 elements
     * @param a_Uri data uri
     * @param a_ColumnType1 first column type name (of element 1)
     * @param a_Type1 first type value
     * @param a_ColumnType2 second column type name (of element 2)
     * @param a_Type2 second type value
     * @param a_ColumnLabel label name
     * @param a_Label label value
     * @param a_ColumnAuxData auxiliary data name
     * @param a_AuxData auxiliary data value
     * @param a_ColumnData data name
     * @param a_Data data value
     */
    protected void insertString(final Uri a_Uri,
            final String a_ColumnType1,
            final Integer a_Type1,
            final String a_ColumnType2,
            final Integer a_Type2,
            final String a_ColumnLabel,
            final String a_Label,
            final String a_ColumnAuxData,
            final String a_AuxData,
            final String a_ColumnData,
            final String a_Data) {
        if ((a_Data != null) && (a_Data.length() > 0)) {
            final ContentValues values = new ContentValues(5);
            values.put(a_ColumnType1, a_Type1);
            values.put(a_ColumnType2, a_Type2);
            values.put(a_ColumnLabel, a_Label);
            values.put(a_ColumnAuxData, a_AuxData);
            values.put(a_ColumnData, a_Data);
            _context.getContentResolver().insert(a_Uri, values);
        }
    }

    /**
     * Insert a Data into a table
     * @param a_Context context
     * @param a_Uri data uri
     * @param a_ColumnName name (of the column)
     * @param a_Name name of the inserted object
     * @param a_ColumnData name
     * @param a_Data data to insert
     */
    protected void insertString(final Context a_Context,
            final Uri a_Uri,
            final String a_ColumnName,
            final String a_Name,
            final String a_ColumnData,
            final String a_Data) {
        if ((a_Data != null) && (a_Data.length() > 0)) {
            final ContentValues values = new ContentValues(2);
            values.put(a_ColumnName, a_Name);
            values.put(a_ColumnData, a_Data);
            a_Context.getContentResolver().insert(a_Uri, values);
        }
    }

    /**
     * Save the photo
     * @param a_ContactUri  contact uri for the person
     */
    protected void savePhoto(final Uri a_ContactUri) {
        // _photoData is cleared once written. getBinary and getAttributes then report no photo,
        // and hashCode relies on mPhotoLengthHashCode.
        if (a_ContactUri != null) {
            Contacts.People.setPhotoData(_context.getContentResolver(), a_ContactUri, _photoData);
            _photoData = null;
        }
    }

    /**
     * Create the contact in the contentprovider. Should be used if the contact does not already exists
     * @return the Uri of the created contact
     */
    protected Uri createBody() {
        // On creation, starred is always written and the photo only when present. A null uri
        // returned here makes save throw.
        final ContentValues values = new ContentValues(3);
        values.put(Contacts.People.NAME, _formattedName);
        values.put(Contacts.People.NOTES, _note);
        values.put(Contacts.People.STARRED, mStarred);

        final Uri uri = Contacts.People.createPersonInMyContactsGroup(_context.getContentResolver(), values);
        if (_photoData != null) {
            savePhoto(uri);
        }
        return uri;
    }

    /**
     * Update a contact. The uri should represent an existing contact
     * @param  a_Fields fields supported by the contact
     * @return the uri of the updated contact
     */
    protected Uri saveBody(final IFields a_Fields) {
        final ContentValues values = new ContentValues(3);
        values.put(Contacts.People.NAME, _formattedName);
        values.put(Contacts.People.NOTES, _note);
        // Starred is updated only when field 1315 is supported, so a source without that field
        // does not reset the stored star. Name and notes are always written, even when null.
        if (a_Fields.isSupported(1315, 0)) {
            values.put(Contacts.People.STARRED, mStarred);
        }

        _context.getContentResolver().update(_contactUri, values, null, null);
        savePhoto(_contactUri);
        return _contactUri;
    }

    /**
     * Delete a row, the one of the cursor if given
     * @param a_Uri  Uri of the table or row
     * @param a_Cursor  Cursor containing the data to delete
     */
    protected void deleteRow(final Uri a_Uri,
            final Cursor a_Cursor) {
        // With a cursor, the cursor's _id is appended to a_Uri, as in updateRow. Without one,
        // a_Uri itself is deleted.
        Uri uri = a_Uri;
        if (a_Cursor != null) {
            uri = ContentUris.withAppendedId(a_Uri,
                    a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow(BaseColumns._ID)));
        }
        _context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Update a row, the one of the cursor if given
     * @param a_Uri  Uri of the table or row
     * @param a_Cursor  Cursor containing the data to update
     * @param a_Values  Value(s) to update
     */
    protected void updateRow(final Uri a_Uri,
            final Cursor a_Cursor,
            final ContentValues a_Values) {
        // With a cursor, the row id is appended to a_Uri, so the cursor must include the _id
        // column (getColumnIndexOrThrow throws otherwise) and a_Uri must be a table uri. Without a
        // cursor, every row a_Uri designates is updated.
        Uri uri = a_Uri;
        if (a_Cursor != null) {
            uri = ContentUris.withAppendedId(a_Uri,
                    a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow(BaseColumns._ID)));
        }
        _context.getContentResolver().update(uri, a_Values, null, null);
    }

    /**
     * Writes the organization, phones, emails and addresses of the contact at a_ContactUri. For an
     * existing contact, stored rows are paired with in-memory entries by type and rank: the n-th
     * stored row of a type goes with the n-th in-memory entry of the same type (see getData). A
     * paired row is kept, rewritten if its text differs, or deleted if the new text is empty. A
     * stored row with no partner is deleted. In-memory entries left unpaired are bulk-inserted
     * afterwards. For a new contact nothing is queried and every entry is inserted.
     */
    protected void saveOthers(final Uri a_ContactUri, final boolean a_NewContact, final IFields a_Fields) {
        Cursor cur;
        boolean create;
        Uri uri;
        TDataType temp;
        ArrayList<ContentValues> values = null;
        final Map<Integer, Integer> phoneTypesCount = new HashMap<Integer, Integer>(phoneTypes.length);
        final Map<Integer, Integer> emailTypesCount = new HashMap<Integer, Integer>(emailTypes.length);
        final Map<Integer, Integer> addrTypesCount = new HashMap<Integer, Integer>(addressTypes.length);

        //ORGANIZATION
        create = false;
        uri = a_ContactUri.buildUpon().appendPath(Contacts.Organizations.CONTENT_DIRECTORY).build();
        // A new contact has no organization row, so the query is skipped and create stays false,
        // which leads to the insert below.
        if (!a_NewContact) {
            int total = 0;
            cur = _context.getContentResolver().query(uri, null, null, null, null);
            try {
            if (cur.moveToFirst()) {
                // create records that a row already exists. The insert below is then skipped even
                // if that row is deleted here.
                create = true;
                // Both columns are written with forceEmpty set, so a cleared title or company
                // overwrites the stored value. setString returns true for each empty value.
                if (setString(Contacts.Organizations.CONTENT_URI, cur, Contacts.Organizations.TITLE, _title, true)) {
                    total++;
                }
                if (setString(Contacts.Organizations.CONTENT_URI, cur, Contacts.Organizations.COMPANY, _org, true)) {
                    total++;
                }
                // Title and company are both empty, so the row is removed rather than kept with
                // nothing in it.
                if (total == 2) {
                    deleteRow(Contacts.Organizations.CONTENT_URI, cur);
                }
            }
            } finally {
                cur.close();
            }
        }
        if (!create) {
            // This insert writes nothing when title and company are both empty, so no empty
            // organization row is created. The type is always work.
            insertString(uri, Contacts.Organizations.TYPE, Integer.valueOf(Contacts.Organizations.TYPE_WORK), Contacts.Organizations.TITLE, _title, Contacts.Organizations.COMPANY, _org);
        }

        //PHONE
        uri = a_ContactUri.buildUpon().appendPath(Contacts.People.Phones.CONTENT_DIRECTORY).build();
        final ArrayList<TDataType> savedOrModifiedPhoneNumbers = new ArrayList<TDataType> (phoneTypes.length);

        if (!a_NewContact) {
            // Rows of type 0 are left untouched. They are not counted, paired or deleted.
            cur = _context.getContentResolver().query(uri, projectionSavePhone, "type<>?" , new String[] {String.valueOf(0)} , null);
            try {
            if (cur.moveToFirst()) {
                Integer itemType;
                do {
                    int type = cur.getInt(1);
                    itemType = new Integer(type);
                    // phoneTypesCount holds how many stored rows of this type have been seen so
                    // far, and that count minus one is the rank passed to getPhoneNumber. Example:
                    // the second stored mobile row is paired with the second mobile entry of
                    // _phones.
                    Integer oldItemTypePosition = phoneTypesCount.get(itemType);
                    if (oldItemTypePosition == null) {
                        oldItemTypePosition = new Integer(1);
                    } else {
                        oldItemTypePosition = new Integer(oldItemTypePosition.intValue() + 1);
                    }
                    phoneTypesCount.put(itemType, oldItemTypePosition);
                    temp = getPhoneNumber(type, oldItemTypePosition.intValue() - 1);
                    // There are more stored rows of this type than in-memory entries, so the extra
                    // row is deleted.
                    if (temp == null) {
                        deleteRow(uri, cur);
                    } else {
                        // Recording the entry here keeps it out of the bulk insert below, whether
                        // or not its text changes.
                        savedOrModifiedPhoneNumbers.add(temp);
                        if (!cur.getString(2).equals(temp.Data)) {
                            // forceEmpty is false, so an empty new number is not written.
                            // setString then returns true and the row is deleted instead.
                            if (setString(uri, cur, Contacts.Phones.NUMBER, temp.Data, false)) {
                                deleteRow(uri, cur);
                            }
                        }
                    }
                } while (cur.moveToNext());
            }
            } finally {
                cur.close();
            }
        }

        if (_phones != null) {
            // values exists only when _phones is non-null; the email and address section reuses it
            // when present.
            values = new ArrayList<ContentValues>();
            for (int i = 0; i < _phones.length; i++) {
                // Entries already paired with a stored row are skipped. Entries with a null number
                // are never inserted.
                if (a_NewContact || !(savedOrModifiedPhoneNumbers.contains(_phones[i]))) {
                    final String phone = _phones[i].Data;
                    if (phone != null) {
                        final ContentValues itemValues = new ContentValues(2);
                        itemValues.put(Contacts.Phones.TYPE, Integer.valueOf(_phones[i].Type));
                        itemValues.put(Contacts.Phones.NUMBER, phone);
                        values.add(itemValues);
                    }
                }
            }
            if (values.size() > 0) {
                final ContentValues[] valuesArray = new ContentValues[values.size()];
                values.toArray(valuesArray);
                _context.getContentResolver().bulkInsert(uri, valuesArray);
                values.clear();
            }
        }

        //MAIL and ADDRESS
        uri = a_ContactUri.buildUpon().appendPath(Contacts.People.ContactMethods.CONTENT_DIRECTORY).build();
        final ArrayList<TDataType> savedOrModifiedEmailsAndAddresses = new ArrayList<TDataType> (emailTypes.length + addressTypes.length);
        if (!a_NewContact) {
            // Pairing works as for phones, but emails and addresses share one table and are told
            // apart by kind. Each kind has its own per-type counter, so ranks never mix. In
            // projectionSaveMethod, column 1 is kind, column 2 type and column 3 data.
            cur = _context.getContentResolver().query(uri, projectionSaveMethod, "type<>?" , new String[] {String.valueOf(0)} , null);
            try {
            if (cur.moveToFirst()) {
                Integer itemType;
                do {
                    // Rows of any other kind are neither paired nor deleted.
                    int kind = cur.getInt(1);
                    if (kind == Contacts.KIND_EMAIL) {
                        int type = cur.getInt(2);
                        itemType = new Integer(type);
                        Integer oldItemTypePosition = emailTypesCount.get(itemType);
                        if (oldItemTypePosition == null) {
                            oldItemTypePosition = new Integer(1);
                        } else {
                            oldItemTypePosition = new Integer(oldItemTypePosition.intValue() + 1);
                        }
                        emailTypesCount.put(itemType, oldItemTypePosition);
                        temp = getEmail(type, oldItemTypePosition.intValue() - 1);
                        if (temp == null) {
                            deleteRow(uri, cur);
                        } else {
                            savedOrModifiedEmailsAndAddresses.add(temp);
                            if (!cur.getString(3).equals(temp.Data)) {
                                if (setString(uri, cur, Contacts.ContactMethods.DATA, temp.Data, false)) {
                                    deleteRow(uri, cur);
                                }
                            }
                        }
                    } else if (kind == Contacts.KIND_POSTAL) {
                        int type = cur.getInt(2);
                        itemType = new Integer(type);
                        Integer oldItemTypePosition = addrTypesCount.get(itemType);
                        if (oldItemTypePosition == null) {
                            oldItemTypePosition = new Integer(1);
                        } else {
                            oldItemTypePosition = new Integer(oldItemTypePosition.intValue() + 1);
                        }
                        addrTypesCount.put(itemType, oldItemTypePosition);
                        temp = getAddress(type, oldItemTypePosition.intValue() - 1);
                        if (temp == null) {
                            deleteRow(uri, cur);
                        } else {
                            savedOrModifiedEmailsAndAddresses.add(temp);
                            if (!cur.getString(3).equals(temp.Data)) {
                                if (setString(uri, cur, Contacts.ContactMethods.DATA, temp.Data, false)) {
                                    deleteRow(uri, cur);
                                }
                            }
                        }
                    }
                } while (cur.moveToNext());
            }
            } finally {
                cur.close();
            }
        }
        // Reuses the list from the phone section after clearing it. A list is created only when
        // there are emails or addresses to insert.
        if ((values == null) && ((_emails != null) || (_address != null))) {
            values = new ArrayList<ContentValues>();
        } else if (values != null) {
            values.clear();
        }
        if (_emails != null) {
            for (int i = 0; i < _emails.length; i++) {
                // Entries already paired with a stored row are skipped, as for phones.
                if (a_NewContact || !(savedOrModifiedEmailsAndAddresses.contains(_emails[i]))) {
                    final String email = _emails[i].Data;
                    if (email != null) {
                        final ContentValues itemValues = new ContentValues(3);
                        itemValues.put(Contacts.ContactMethods.KIND, Integer.valueOf(Contacts.KIND_EMAIL));
                        itemValues.put(Contacts.ContactMethods.TYPE, Integer.valueOf(_emails[i].Type));
                        itemValues.put(Contacts.ContactMethods.DATA, email);
                        values.add(itemValues);
                    }
                }
            }
        }
        if (_address != null) {
            for (int i = 0; i < _address.length; i++) {
                if (a_NewContact || !(savedOrModifiedEmailsAndAddresses.contains(_address[i]))) {
                    final String mAddress = _address[i].Data;
                    if (mAddress != null) {
                        final ContentValues itemValues = new ContentValues(3);
                        itemValues.put(Contacts.ContactMethods.KIND, Integer.valueOf(Contacts.KIND_POSTAL));
                        itemValues.put(Contacts.ContactMethods.TYPE, Integer.valueOf(_address[i].Type));
                        itemValues.put(Contacts.ContactMethods.DATA, mAddress);
                        values.add(itemValues);
                    }
                }
            }
        }
        //Do not call bulkinsert is data are not available
        if ((values != null) && (values.size() > 0)) {
            final ContentValues[] valuesArray = new ContentValues[values.size()];
            values.toArray(valuesArray);
            _context.getContentResolver().bulkInsert(uri, valuesArray);
            values.clear();
        }

        if (mListIAdditionalPIM != null) {
            // Extra data is saved after the standard rows, with the uid and whether the contact is
            // new.
            mListIAdditionalPIM.save(a_ContactUri,  mUid, a_NewContact);
        }
    }

    /**
     * Returns the long value of the given column of the cursor
     * @param a_Cursor Cursor
     * @param a_Columns column name
     * @return the value, -1 if the column index is negative
     */
    public static long getLong(final Cursor a_Cursor, final String a_Columns) {
        final int index = a_Cursor.getColumnIndexOrThrow(a_Columns);
        return (index >= 0) ? a_Cursor.getLong(index) : -1;
    }

    /**
     * Delete the current Contact
     */
    public void deleteContact() {
        // Additional data is removed before the person row.
        if (mListIAdditionalPIM != null) {
            mListIAdditionalPIM.delete(_id);
        }

        deleteContact(_context, _id);
    }

    public static void deleteContact(final Context a_Context, final BContactList a_PimList, final long a_RawId) {
        if (a_PimList.getIListAdditionalPIMFactory() != null) {
            // Only positive ids get their additional data deleted.
            if (a_RawId > 0) { // Only if existing in system
                final ListIAdditionalPIM listIAdditionalPIM = a_PimList.getIListAdditionalPIMFactory().newListIAdditionalPIM();
                if (listIAdditionalPIM != null) {
                    listIAdditionalPIM.init(a_Context);
                    listIAdditionalPIM.delete(a_RawId);
                }
            }
        }

        // The person row is deleted even when there is no factory or the id is not positive.
        deleteContact(a_Context,  a_RawId);
    }

    public static void deleteContact(final Context a_Context, final long a_ContactId) {
        // This builds the same uri as contactUri.
        final Uri contactUri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, Long.toString(a_ContactId));
        a_Context.getContentResolver().delete(contactUri, null, null);
    }

    public void addBinary(int item, int attributes, byte[] value, int offset, int length) {
        switch (item) {
        case 110:
            // offset and length are ignored, and the array itself is kept, not a copy.
            _photoData = value;
            if (_photoData != null) {
                // Keep the original length for the hash code
                mPhotoLengthHashCode = _photoData.length;
            }
            break;
        }
    }

    public void addBoolean(int item, int attributes, boolean value) {
        setBoolean(item, 0, attributes, value);
    }

    public void addDate(int item, int attributes, long value) {
        setDate(item, 0, attributes, value);
    }

    public void addInt(int item, int attributes, int value) {
        setInt(item, 0, attributes, value);
    }

    public void addString(int item, int attributes, String value) {
        setString(item, 0, attributes, value);
    }

    public void addStringArray(int item, int attributes, String[] value) {
        setStringArray(item, 0, attributes, value);
    }

    public void addToCategory(String category) {
        // This method is not supported
    }

    public void setForUpdate(boolean forUpdate) {
        _forUpdate = forUpdate;
    }

    public void commit(IFields a_Fields) throws PIMException {
        save(a_Fields);
    }

    public byte[] getBinary(int item, int index) {
        byte[] res = null;
        switch (item) {
        case 110:
            res = _photoData;
            break;
        }
        return res;
    }

    public boolean getBoolean(int item, int index) {
        boolean res = false;
        switch (item) {
        case 1315:
            // Only the value 1 counts as starred.
            res = (mStarred == 1);
            break;
        }

        return res;
    }

    public String[] getCategories() {
        return null;
    }

    public long getDate(int item, int index) {
        return getDate(item);
    }

    public int getInt(int a_Field) {
        return 0;
    }

    public int getInt(int a_Field, int index) {
        return 0;
    }

    public PIMList getPIMList () {
        return _pimList;
    }

    public String[] getStringArray(int a_Field, int index) {
        String[] res = null;
        if (a_Field == 100) {
            final TDataType[] dataType = getDataType(a_Field);
            if ((dataType != null) && (dataType.length > index)) {
                // The whole stored address text is returned in element 2 of a 7-element array, and
                // the other elements are null.
                res = new String[7];
                res[2] = dataType[index].Data;
            }
        } else if ((a_Field == 1300) && (mListIAdditionalPIM != null)) {
            res = mListIAdditionalPIM.getStringArray(a_Field, index);
        } else if ((a_Field == 1310) && (mListIAdditionalPIM != null)) {
            res = mListIAdditionalPIM.getStringArray(a_Field, index);
        }
        return res;

    }

    public boolean isModified() {
        return false;
    }

    public int maxCategories() {
        return 0;
    }

    public void removeFromCategory(String category) {
    }

    public void removeValue(int a_Field, int index) {
    }

    public void setBinary(int item, int index, int attributes, byte[] value, int offset, int length) {
    }

    public void setBoolean(int a_Field, int index, int attributes, boolean value) {
        switch (a_Field) {
        case 1315:
            mStarred = (value ? 1 : 0); 
            break;
        }
    }

    public void setDate(int a_Field, int index, int attributes, long value) {
        setDate(a_Field,  value);
    }

    public void setInt(int a_Field, int value) {
    }

    public void setInt(int a_Field, int index, int attributes, int value) {
    }

    /**
     * Addresses are not handled here; they arrive through setStringArray.
     */
    public void setString(int a_Field, int index, int attributes, String value) {
        switch (a_Field) {
        case 103:
        case 115:
            TDataType[] dataType = getDataType(a_Field);
            // An unmapped attribute is stored with type 0.
            dataType = setData(dataType, getAndroidAttribute(a_Field, attributes), value);
            setDataType(a_Field, dataType);
            break;
        case 105:
        case 108:
        case 109:
        case 116:
        case 117:
            setString(a_Field, value);
            break;
        }
    }

    public void setStringArray(int a_Field, int index, int a_Attributes, String[] value) {
        // Only address arrays of exactly 7 elements are taken. Non-null parts are joined with
        // single spaces. Example: {null, null, "1 Main St", null, "Springfield", null, null} gives
        // "1 Main St Springfield".
        if ((a_Field == 100) && ((value != null) && (value.length == 7))) {
            final StringBuilder add = new StringBuilder(200);
            boolean space = false;
            for (int i = 0; i < 7; i++) {
                if (value[i] != null) {
                    if (space) {
                        add.append(" ");
                    }
                    add.append(value[i].replace("\r\n", "\n"));
                    space = true;
                }
            }
            TDataType[] dataType = getDataType(a_Field);
            dataType  = setData(dataType, getAndroidAttribute(a_Field, a_Attributes), add.toString());
            setDataType(a_Field, dataType);
        } else if ((a_Field == 1300) && (mListIAdditionalPIM != null)) {
            mListIAdditionalPIM.setStringArray(a_Field, index, a_Attributes, value);
        } else if ((a_Field == 1310) && (mListIAdditionalPIM != null)) {
            mListIAdditionalPIM.setStringArray(a_Field, index, a_Attributes, value);
        }
    }

    public int getPreferredIndex(int field) {
        return 0;
    }

    /**
     * Get an hashcode for the contact based on its datas
     * @return integer
     */
    public int hashCode()
    {
        // The seed is the additional data's hash, or -1 when there is none.
        int hashcode = (mListIAdditionalPIM != null ? mListIAdditionalPIM.hashCode() : -1);
        hashcode = BUtils.createHash(hashcode, _formattedName);
        hashcode = BUtils.createHash(hashcode, _note);
        hashcode = BUtils.createHash(hashcode, _org);
        hashcode = BUtils.createHash(hashcode, _title);
        hashcode = BUtils.createHash(hashcode, _mBirthday);
        hashcode = BUtils.combineHash(hashcode, mStarred);
        // mPhotoLengthHashCode is set by addBinary and survives savePhoto clearing _photoData, so
        // the hash is the same before and after a save. Only the photo length is hashed, never its
        // bytes.
        if (mPhotoLengthHashCode != 0)
            hashcode = BUtils.combineHash(hashcode, mPhotoLengthHashCode);
        else if (_photoData != null)
            hashcode = BUtils.combineHash(hashcode, _photoData.length);

        // order() sorts the member arrays in place. After hashCode, index-based getters such as
        // getString(field, index) and getAttributes see these lists in descending type order.
        if (_phones != null) {
            // Sort by type so that the hash does not depend on the order
            order(_phones);
            hashcode = BUtils.combineHash(hashcode, _phones.length);
            for (int i_Cpt = 0; i_Cpt < _phones.length; i_Cpt++) {
                if (_phones[i_Cpt] != null) {
                    hashcode = BUtils.combineHash(hashcode, _phones[i_Cpt].Type);
                    hashcode = BUtils.createHash(hashcode, _phones[i_Cpt].Data);
                }
            }
        }

        if (_address != null) {
            // Sort by type so that the hash does not depend on the order
            order(_address);
            hashcode = BUtils.combineHash(hashcode, _address.length);
            for (int i_Cpt = 0; i_Cpt < _address.length; i_Cpt++) {
                if (_address[i_Cpt] != null) {
                    hashcode = BUtils.combineHash(hashcode, _address[i_Cpt].Type);
                    hashcode = BUtils.createHash(hashcode, _address[i_Cpt].Data);
                }
            }
        } else {
            // An absent list still adds a 0.
            hashcode = BUtils.combineHash(hashcode, 0);
        }

        if (_emails != null) {
            // Sort by type so that the hash does not depend on the order
            order(_emails);
            hashcode = BUtils.combineHash(hashcode, _emails.length);
            for (int i_Cpt = 0; i_Cpt < _emails.length; i_Cpt++) {
                if (_emails[i_Cpt] != null) {
                    hashcode = BUtils.combineHash(hashcode, _emails[i_Cpt].Type);
                    hashcode = BUtils.createHash(hashcode, _emails[i_Cpt].Data);
                }
            }
        } else {
            hashcode = BUtils.combineHash(hashcode, 0);
        }

        if (AppConfig.DEBUG) { 
            Log.d("MOBILEBACKUP_SRV", TAG + "hashcode - " + hashcode);
        }

        return hashcode;
    }

    /**
     * Sort the array by descending type.
     * 
     * @param a_Array TDataType Array
     */
    protected void order(final TDataType[] a_Array)
    {
        // This is a selection sort by descending Type, and index_of_min ends up holding the index
        // of the largest remaining type. Entries must be non-null. Example: types {1, 3, 2} become
        // {3, 2, 1}.
        for (int x = 0; x < a_Array.length; x++) {
            int index_of_min = x;

            for (int y = x; y < a_Array.length; y++) {
                if (a_Array[index_of_min].Type <  a_Array[y].Type)
                    index_of_min = y;
            }
            TDataType temp = a_Array[x];
            a_Array[x] = a_Array[index_of_min];
            a_Array[index_of_min] = temp;
        }
    }
}
