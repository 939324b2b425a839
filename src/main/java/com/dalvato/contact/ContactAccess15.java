/*
 * Implements the contact access API on top of the legacy android.provider.Contacts providers.
 * Static converters near the top translate between the application's kind, type and IM protocol
 * numbers and the platform constants. Reads go through getFields, which opens one cursor per
 * requested table and hands them to ContactFieldsIterator15; its next() turns each row into a
 * ContactField15 in a fixed table order. Writes go through add, update and manageField: they parse
 * ContentValues into TDataType rows, insert, rewrite or delete people, organization, phone,
 * contact-method and extension rows, and broadcast a create, update or delete intent. List, group,
 * birthday and match queries either return a cursor directly or start an asynchronous query, keyed
 * by a token, on the shared mNativeQueryHandler.
 */
package com.dalvato.contact;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Contacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.dalvato.account.ContactAccount;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

/**
 * Contact access through the legacy android.provider.Contacts content providers (people, phones, contact methods,
 * organizations, photos and extensions tables).
 */
public class ContactAccess15 extends ContactAccess {
    /**
     * Prefix for log messages; the log tag itself is passed separately at each call.
     */
    private static final String TAG = ContactAccess15.class.getSimpleName() + " - ";

    /**
     * Projection for people list queries. Positions 0 and 3 both read the person _id, and the
     * phone columns come from the person's primary phone as exposed by the legacy People table, so
     * each row also carries that phone's number, type and label. Cursor consumers read these by
     * position, so reordering the array changes what they get.
     */
    private static final String[] CONTACTS_PROJECTION = new String[] { Contacts.People._ID, // 0
            Contacts.People.DISPLAY_NAME, // 1
            Contacts.People.STARRED, // 2
            Contacts.People._ID, // 3
            Contacts.Phones.NUMBER, // 4
            Contacts.Phones.TYPE, // 5
            Contacts.Phones.LABEL, // 6
            Contacts.People.PRIMARY_PHONE_ID, // 7
            Contacts.People.TIMES_CONTACTED // 8
    };
    /**
     * Indexes into PHONES_PROJECTION read by ContactField15.initWithPhonesCursor; each must equal
     * the position of its column in the array below.
     */
    private static final int PHONES_ID_COLUMN = 0;
    private static final int PHONES_NUMBER_COLUMN = 1;
    private static final int PHONES_TYPE_COLUMN = 2;
    private static final int PHONES_LABEL_COLUMN = 3;
    private static final int PHONES_ISPRIMARY_COLUMN = 4;
    /**
     * Rows of a person's phones sub-directory, read in getFields and ordered with the primary
     * phone first.
     */
    private static final String[] PHONES_PROJECTION = new String[] { Contacts.Phones._ID, // 0
            Contacts.Phones.NUMBER, // 1
            Contacts.Phones.TYPE, // 2
            Contacts.Phones.LABEL, // 3
            Contacts.Phones.ISPRIMARY // 4
    };
    /**
     * Indexes into METHODS_PROJECTION read by initWithMethodsCursor; each must equal the position
     * of its column in the array below.
     */
    private static final int METHODS_ID_COLUMN = 0;
    private static final int METHODS_KIND_COLUMN = 1;
    private static final int METHODS_DATA_COLUMN = 2;
    private static final int METHODS_TYPE_COLUMN = 3;
    private static final int METHODS_LABEL_COLUMN = 4;
    private static final int METHODS_ISPRIMARY_COLUMN = 5;
    private static final int METHODS_AUX_DATA_COLUMN = 6;
    private static final int METHODS_STATUS_COLUMN = 7;
    /**
     * Contact methods hold email, postal and IM rows alike. KIND tells them apart, and AUX_DATA
     * holds the encoded IM protocol.
     */
    private static final String[] METHODS_PROJECTION = new String[] { Contacts.ContactMethods._ID, // 0
            Contacts.ContactMethods.KIND, // 1
            Contacts.ContactMethods.DATA, // 2
            Contacts.ContactMethods.TYPE, // 3
            Contacts.ContactMethods.LABEL, // 4
            Contacts.ContactMethods.ISPRIMARY, // 5
            Contacts.ContactMethods.AUX_DATA // 6
    };
    /**
     * Name and notes are both read from the single people row, in this order, by
     * initWithPeopleCursor.
     */
    private static final int PEOPLE_NAME_COLUMN = 0;
    private static final int PEOPLE_NOTES_COLUMN = 1;
    private static final String[] PEOPLE_PROJECTION = new String[] { Contacts.People.NAME, Contacts.People.NOTES };
    /**
     * Photo rows are looked up by person id in getFields; DATA is the image blob and _id builds
     * the field URI.
     */
    private static final int PHOTO_ID_COLUMN = 0;
    private static final int PHOTO_DATA_COLUMN = 1;
    private static final String[] PHOTO_PROJECTION = new String[] { Contacts.Photos._ID, Contacts.Photos.DATA };

    /**
     * Indexes into ORG_PROJECTION read by initWithOrgCursor.
     */
    private static final int ORG_ID_COLUMN = 0;
    private static final int COMPANY_COLUMN = 1;
    private static final int COMPANY_LABEL_COLUMN = 2;
    private static final int COMPANY_TYPE_COLUMN = 3;
    private static final int TITLE_COLUMN = 4;
    private static final int  COMPANY_IS_PRIMARY_COLUMN = 5;
    private static final String[] ORG_PROJECTION = new String[] { Contacts.Organizations._ID,
            Contacts.Organizations.COMPANY, Contacts.Organizations.LABEL, Contacts.Organizations.TYPE,
            Contacts.Organizations.TITLE, Contacts.Organizations.ISPRIMARY };

    /**
     * Extension rows are name/value pairs attached to a person. The birthday is stored as the row
     * whose name is EXTENSIONS_BIRTHDAY, with the date as its value.
     */
    private static final int EXTENSIONS_ID_COLUMN = 0;
    private static final int EXTENSIONS_NAME_COLUMN = 1;
    private static final int EXTENSIONS_VALUE_COLUMN = 2;
    private static final String EXTENSIONS_BIRTHDAY = "BIRTHDAY";
    private static final String[] EXTENSIONS_PROJECTION = new String[] { Contacts.Extensions._ID, Contacts.Extensions.NAME, Contacts.Extensions.VALUE };
    /**
     * Exact group names that getGroups can leave out of its result.
     */
    private static final String GROUP_NAME_MY_CONTACTS = "System Group: My Contacts";
    private static final String GROUP_NAME_STARRED = "Starred in Android";

    private static final String[] GROUPS_PROJECTION = new String[] { Contacts.Groups.NAME };

    /**
     * Display-name order using the platform's locale-aware SQLite collation; getContactsOfGroup
     * appends its sort option to this string.
     */
    private static final String SORT_ORDER = Contacts.People.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
    /**
     * Orders birthday extension rows by days until the next anniversary. substr(value, 6, 5) takes
     * the month-day part of a ten-character year-month-day value and joins it to the current year.
     * If that date lies before today the difference is negative, so the following year is used
     * instead, and the result is always a non-negative number of days. getContactsOfGroup filter 7
     * only passes values of length 10 to this expression.
     */
    public static final String BIRTHDAY_ORDER_BY = "case when ("
        + "julianday(substr(date('now', 'start of day'), 1, 4) || '-' || substr(value, 6, 5)) - "
        + "julianday('now', 'start of day')" + " < 0) " + " then ("
        + "julianday(substr(date('now', 'start of day', '+1 year'), 1, 4) || '-' || substr(value, 6, 5)) - "
        + "julianday('now', 'start of day')" + " ) " + "else ("
        + "julianday(substr(date('now', 'start of day'), 1, 4) || '-' || substr(value, 6, 5)) - "
        + "julianday('now', 'start of day'))" + " end";

    /**
     * Columns returned for the upcoming-birthday query: the extension row id, the owning person
     * and the stored date.
     */
    private static final String[] BIRTHDAY_PROJECTION = new String[] { Contacts.Extensions._ID,
            Contacts.Extensions.PERSON_ID, Contacts.Extensions.VALUE // birthday value
    };

    /**
     * Maps the platform's encoded IM protocol string to the app numbering 0 to 7. decodeImProtocol
     * yields a Number for predefined protocols. A non-Number result, such as a custom protocol, or
     * a predefined number outside the eight listed, gives -1.
     */
    private static int toContactAccessProtocol(String a_Value) {
        Object protocolObj = Contacts.ContactMethods.decodeImProtocol(a_Value);
        if (protocolObj instanceof Number) {
            switch (((Number) protocolObj).intValue()) {
            case Contacts.ContactMethods.PROTOCOL_AIM:
                return 0;
            case Contacts.ContactMethods.PROTOCOL_MSN:
                return 1;
            case Contacts.ContactMethods.PROTOCOL_YAHOO:
                return 2;
            case Contacts.ContactMethods.PROTOCOL_SKYPE:
                return 3;
            case Contacts.ContactMethods.PROTOCOL_QQ:
                return 4;
            case Contacts.ContactMethods.PROTOCOL_GOOGLE_TALK:
                return 5;
            case Contacts.ContactMethods.PROTOCOL_ICQ:
                return 6;
            case Contacts.ContactMethods.PROTOCOL_JABBER:
                return 7;
            }
        }
        return -1; // Unknown protocol
    }

    /**
     * Inverse of toContactAccessProtocol. The values 0 to 7 become the predefined platform
     * protocols, and the label is then ignored. Any other value, such as -1, stores a custom
     * protocol named by a_CustomProtocol, normally the field's label. For example (9, "Work chat")
     * encodes a custom protocol named Work chat.
     */
    private static String toNativeProtocol(int a_protocol, String a_CustomProtocol) {
        int protocol = -1;
        switch (a_protocol) {
        case 0:
            protocol = Contacts.ContactMethods.PROTOCOL_AIM;
            break;
        case 1:
            protocol = Contacts.ContactMethods.PROTOCOL_MSN;
            break;
        case 2:
            protocol = Contacts.ContactMethods.PROTOCOL_YAHOO;
            break;
        case 3:
            protocol = Contacts.ContactMethods.PROTOCOL_SKYPE;
            break;
        case 4:
            protocol = Contacts.ContactMethods.PROTOCOL_QQ;
            break;
        case 5:
            protocol = Contacts.ContactMethods.PROTOCOL_GOOGLE_TALK;
            break;
        case 6:
            protocol = Contacts.ContactMethods.PROTOCOL_ICQ;
            break;
        case 7:
            protocol = Contacts.ContactMethods.PROTOCOL_JABBER;
            break;
        }
        return protocol == -1 ? Contacts.ContactMethods.encodeCustomImProtocol(a_CustomProtocol)
                : Contacts.ContactMethods.encodePredefinedImProtocol(protocol);
    }

    /**
     * Turns a platform KIND into the app's kind bit: phone 16, email 1, postal 2, IM 4,
     * organization 8. Any other kind is returned unchanged, so callers can get back a number that
     * is not one of these bits.
     */
    private static int toContactAccessKind(int a_NativeKind) {
        switch (a_NativeKind) {
        case android.provider.Contacts.KIND_PHONE:
            a_NativeKind = 16;
            break;
        case android.provider.Contacts.KIND_EMAIL:
            a_NativeKind = 1;
            break;
        case android.provider.Contacts.KIND_POSTAL:
            a_NativeKind = 2;
            break;
        case android.provider.Contacts.KIND_IM:
            a_NativeKind = 4;
            break;
        case android.provider.Contacts.KIND_ORGANIZATION:
            a_NativeKind = 8;
            break;
        }
        return a_NativeKind;
    }

    /**
     * Reverse of toContactAccessKind. Values that are not one of the five kind bits are returned
     * unchanged.
     */
    private static int toNativeAccessKind(int a_ContactAccessKind) {
        switch (a_ContactAccessKind) {
        case 16:
            a_ContactAccessKind = android.provider.Contacts.KIND_PHONE;
            break;
        case 1:
            a_ContactAccessKind = android.provider.Contacts.KIND_EMAIL;
            break;
        case 2:
            a_ContactAccessKind = android.provider.Contacts.KIND_POSTAL;
            break;
        case 4:
            a_ContactAccessKind = android.provider.Contacts.KIND_IM;
            break;
        case 8:
            a_ContactAccessKind = android.provider.Contacts.KIND_ORGANIZATION;
            break;
        }
        return a_ContactAccessKind;
    }

    /**
     * Converts a platform type to the app's type for a given app kind. For email, postal and IM,
     * custom becomes 0, home 1, work 3 and other 7. Organizations map custom, work and other the
     * same way. Phone types, and any unmapped type, pass through as the raw platform number, so
     * phone type codes are the same on both sides.
     */
    private static int toContactAccessType(int a_ContactAccessKind, int a_NativeType) {
        switch (a_ContactAccessKind) {
        case 1: // email
        case 2: // postal
        case 4: // IM
            switch (a_NativeType) {
            case Contacts.ContactMethods.TYPE_CUSTOM:
                return 0;
            case Contacts.ContactMethods.TYPE_HOME:
                return 1;
            case Contacts.ContactMethods.TYPE_WORK:
                return 3;
            case Contacts.ContactMethods.TYPE_OTHER:
                return 7;
            default:
                return a_NativeType;
            }
        case 8: // organization
            switch (a_NativeType) {
            case Contacts.Organizations.TYPE_CUSTOM:
                return 0;
            case Contacts.Organizations.TYPE_WORK:
                return 3;
            case Contacts.Organizations.TYPE_OTHER:
                return 7;
            default:
                return a_NativeType;
            }
        case 16: // phone
            return a_NativeType;

        default:
            return a_NativeType;
        }
    }

    /**
     * Reverse of toContactAccessType, but it loses information. For email, postal and IM, any app
     * type other than 0, 1 and 3 becomes TYPE_OTHER; for organizations, anything other than 0 and
     * 3 does. For example, email type 7 maps to TYPE_OTHER and reads back as 7, and email type 2
     * also becomes TYPE_OTHER and reads back as 7. Phone types are returned unchanged.
     */
    private static int toNativeType(int a_ContactAccessKind, int a_ContactAccessType) {
        switch (a_ContactAccessKind) {
        case 1: // email
        case 2: // postal
        case 4: // IM
            switch (a_ContactAccessType) {
            case 0:
                return Contacts.ContactMethods.TYPE_CUSTOM;
            case 1:
                return Contacts.ContactMethods.TYPE_HOME;
            case 3:
                return Contacts.ContactMethods.TYPE_WORK;
            default:
                return Contacts.ContactMethods.TYPE_OTHER;
            }
        case 8: // organization
            switch (a_ContactAccessType) {
            case 0:
                return Contacts.Organizations.TYPE_CUSTOM;
            case 3:
                return Contacts.Organizations.TYPE_WORK;
            default:
                return Contacts.Organizations.TYPE_OTHER;
            }
        case 16: // phone
            return a_ContactAccessType;

        default:
            return a_ContactAccessType;
        }
    }

    public ContactAccess15(Context a_Context) {
        super(a_Context);
    }

    /**
     * Builds the KIND filter for the contact-methods query from the email (1), postal (2) and IM
     * (4) bits. When all three are set it returns null, and the query then returns every
     * contact-method row. Otherwise the set bits are ORed together: for example 1|4 = 5 gives
     * kind=<email kind> OR kind=<IM kind>. With none of the three set the result is also null, but
     * getFields only calls this when at least one is set.
     */
    private String buildMethodSelection(long a_FieldsKinds) {
        String result;
        StringBuilder selection = null;

        if (((a_FieldsKinds & 1L) == 1L)
                && ((a_FieldsKinds & 2L) == 2L)
                && ((a_FieldsKinds & 4L) == 4L))
            result = null;
        else {

            // Each block adds " OR " only after an earlier block has written a term, so the first
            // term never starts with OR.
            if ((a_FieldsKinds & 1L) == 1L) {
                if (selection == null)
                    selection = new StringBuilder();
                else if (selection.length() > 0)
                    selection.append(" OR ");

                selection.append(Contacts.ContactMethods.KIND);
                selection.append("=");
                selection.append(android.provider.Contacts.KIND_EMAIL);

            }

            if ((a_FieldsKinds & 2L) == 2L) {
                if (selection == null)
                    selection = new StringBuilder();
                else if (selection.length() > 0)
                    selection.append(" OR ");
                selection.append(Contacts.ContactMethods.KIND);
                selection.append("=");
                selection.append(android.provider.Contacts.KIND_POSTAL);

            }

            if ((a_FieldsKinds & 4L) == 4L) {
                if (selection == null)
                    selection = new StringBuilder();
                else if (selection.length() > 0)
                    selection.append(" OR ");
                selection.append(Contacts.ContactMethods.KIND);
                selection.append("=");
                selection.append(android.provider.Contacts.KIND_IM);

            }
            result = selection == null ? null : selection.toString();
        }
        return result;

    }

    /**
     * Phone-only variant. Only the 0x10 (phone, kind 16) bit is honoured, and rows are limited to
     * phones whose TYPE equals a_Type. a_Type is taken as a raw platform phone type, since phone
     * types pass through unchanged. The other cursors stay null whatever a_FieldsKinds holds, so
     * the iterator yields only phones.
     */
    @Override
    public ContactFieldsIterator getFields(ContactHandle a_ContactHandle, long a_FieldsKinds, int a_Type) {
        Assert.assertNotNull(a_ContactHandle);
        // The raw contact id serves as the legacy people row id in every URI built here.
        final String contactId = Long.toString(a_ContactHandle.RawContactId);
        final ContentResolver resolver = mContext.getContentResolver();
        final Uri contactUri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, contactId);
        // Besides being queried, these sub-directory URIs become the base of each field's FieldUri
        // in the iterator.
        final Uri phonesUri = Uri.withAppendedPath(contactUri, Contacts.People.Phones.CONTENT_DIRECTORY);
        final Uri methodsUri = Uri.withAppendedPath(contactUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
        final Uri extensionsUri = Uri.withAppendedPath(contactUri, Contacts.People.Extensions.CONTENT_DIRECTORY);

        Cursor phonesCursor = null, methodsCursor = null, peopleCursor = null, photoCursor = null, orgCursor = null, extensionCursor = null;

        if ((a_FieldsKinds & 0x10L) == 0x10L) {
            phonesCursor = resolver.query(phonesUri, PHONES_PROJECTION, Contacts.Phones.TYPE + "=?",
                    new String[] { String.valueOf(a_Type) }, Contacts.Phones.ISPRIMARY + " DESC");
        }
        // Tables that were not requested get a null cursor, and the iterator skips null cursors.
        // Photos and organizations are passed their top-level content URIs, so their FieldUris are
        // built from those.
        return new ContactFieldsIterator15(phonesCursor, phonesUri, methodsCursor, methodsUri, peopleCursor,
                contactUri, photoCursor, Contacts.Photos.CONTENT_URI, orgCursor, Contacts.Organizations.CONTENT_URI,
                extensionCursor, extensionsUri, a_FieldsKinds);

    }
    /**
     * Opens one cursor per requested table, chosen by kind bits: 0x10 phones, 1/2/4 contact
     * methods, 0x80 name or 0x20 notes (both from the people row), 0x100 photo, 8 organizations
     * and 0x400 the birthday extension. The returned iterator owns these cursors, and closing it
     * closes every cursor still open.
     */
    @Override
    public ContactFieldsIterator getFields(ContactHandle a_ContactHandle, long a_FieldsKinds) {
        Assert.assertNotNull(a_ContactHandle);
        final String contactId = Long.toString(a_ContactHandle.RawContactId);
        final ContentResolver resolver = mContext.getContentResolver();
        final Uri contactUri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, contactId);
        final Uri phonesUri = Uri.withAppendedPath(contactUri, Contacts.People.Phones.CONTENT_DIRECTORY);
        final Uri methodsUri = Uri.withAppendedPath(contactUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
        final Uri extensionsUri = Uri.withAppendedPath(contactUri, Contacts.People.Extensions.CONTENT_DIRECTORY);

        Cursor phonesCursor = null, methodsCursor = null, peopleCursor = null, photoCursor = null, orgCursor = null,
                extensionCursor = null;

        if ((a_FieldsKinds & 0x10L) == 0x10L) {
            // The primary phone comes first, so an iterator reading phones sees it before the
            // others.
            phonesCursor = resolver.query(phonesUri, PHONES_PROJECTION, null, null, Contacts.Phones.ISPRIMARY
                    + " DESC");
        }

        if ((a_FieldsKinds & 1L) == 1L
                || (a_FieldsKinds & 4L) == 4L
                || (a_FieldsKinds & 2L) == 2L) {
            // The selection keeps only the requested method kinds; see buildMethodSelection for
            // the all-kinds case.
            methodsCursor = resolver.query(Uri.withAppendedPath(contactUri,
                    Contacts.People.ContactMethods.CONTENT_DIRECTORY), METHODS_PROJECTION,
                    buildMethodSelection(a_FieldsKinds), null, null);

        }
        if ((a_FieldsKinds & 0x80L) == 0x80L
                || (a_FieldsKinds & 0x20L) == 0x20L) {
            // One query serves both name and notes; the iterator decides which fields to emit from
            // the same row.
            peopleCursor = resolver.query(contactUri, PEOPLE_PROJECTION, null, null, null);
        }

        if ((a_FieldsKinds & 0x100L) == 0x100L) {
            // Photos and organizations are queried at top level and filtered by person id, not
            // through the person's sub-directory.
            photoCursor = resolver.query(Contacts.Photos.CONTENT_URI, PHOTO_PROJECTION,
                    Contacts.Photos.PERSON_ID + "=" + contactId, null, null);
        }

        if ((a_FieldsKinds & 8L) == 8L) {
            orgCursor = resolver.query(Contacts.Organizations.CONTENT_URI, ORG_PROJECTION, Contacts.Organizations.PERSON_ID + "="
                    + contactId, null, null);

        }

        if ((a_FieldsKinds & 0x400L) == 0x400L) {
            // Only the extension named BIRTHDAY is read, so other extensions never appear as
            // fields.
            extensionCursor = resolver.query(extensionsUri, EXTENSIONS_PROJECTION, Contacts.Extensions.NAME + "=?",
                    new String[] { EXTENSIONS_BIRTHDAY }, null);
        }
        return new ContactFieldsIterator15(phonesCursor, phonesUri, methodsCursor, methodsUri, peopleCursor,
                contactUri, photoCursor, Contacts.Photos.CONTENT_URI, orgCursor, Contacts.Organizations.CONTENT_URI,
                extensionCursor, extensionsUri, a_FieldsKinds);
    }

    /**
     * Returns a user-visible label for an app kind and type. Phones and emails of type 0 (custom)
     * use the last entry of the platform's type-name array instead of a_Label. IM uses a_Type
     * directly as an index into the protocol-name array, so a_Type must lie within that array. The
     * other kinds map to the native type and go through the platform getDisplayLabel.
     */
    @Override
    public String getDisplayLabel(int a_Kind, int a_Type, String a_Label) {
        String label;
        switch (a_Kind) {
        case 16: // phone
            if (a_Type == 0)
            {
                String[] extraValues = mContext.getResources().getStringArray(android.R.array.phoneTypes);
                label = extraValues[extraValues.length - 1];
            } else
                label = Contacts.Phones.getDisplayLabel(mContext, toNativeType(a_Kind, a_Type), a_Label).toString();
            break;

        case 4: // IM
            String[] protocols = mContext.getResources().getStringArray(android.R.array.imProtocols);
            label = protocols[a_Type];
            break;

        case 2: // postal
            label = Contacts.ContactMethods.getDisplayLabel(mContext, toNativeAccessKind(a_Kind),
                                                            toNativeType(a_Kind, a_Type), a_Label).toString();
            break;
        case 1: // email
            if (a_Type == 0) {
                String[] extraValues = mContext.getResources().getStringArray(android.R.array.emailAddressTypes);
                label = extraValues[extraValues.length - 1];
            } else
                label = Contacts.ContactMethods.getDisplayLabel(mContext, toNativeAccessKind(a_Kind),
                                                                toNativeType(a_Kind, a_Type), a_Label).toString();

            break;
        case 8: // organization
            label = Contacts.Organizations.getDisplayLabel(mContext, toNativeType(a_Kind, a_Type), a_Label).toString();
            break;
        default:
            label = Contacts.ContactMethods.getDisplayLabel(mContext, toNativeAccessKind(a_Kind),
                                                            toNativeType(a_Kind, a_Type), a_Label).toString();
        }

        return label;
    }

    /**
     * Finds the app protocol number for a protocol display name by comparing it,
     * case-insensitively, with the platform protocol names. The array index i is encoded as a
     * predefined protocol and decoded again by toContactAccessProtocol. The result is 0 to 7 only
     * when i is one of the eight mapped protocols. An empty, null or unmatched label gives -1.
     */
    @Override
    public int getImProtocolFromLabel(String a_Label) {
        if (a_Label == null || a_Label.length() == 0)
            return -1;

        String[] imProtocolLabels = mContext.getResources().getStringArray(android.R.array.imProtocols);
        for (int i = 0; i < imProtocolLabels.length; ++i) {
            if (a_Label.equalsIgnoreCase(imProtocolLabels[i])) {
                return toContactAccessProtocol(Contacts.ContactMethods.encodePredefinedImProtocol(i));
            }
        }
        return -1;
    }
    
    /**
     * Deletes a person by raw contact id, or by contact id when the raw id is not positive, and
     * returns the provider's delete count. The delete broadcast carries the URI, the person item
     * MIME type and the handle, and it is sent only when something was deleted. The assertion
     * fails on a null handle before the null checks are reached.
     */
    @Override
    public int delete(ContactHandle a_ContactHandle) {
        Assert.assertNotNull(a_ContactHandle);
        Uri contactUri;
        if (a_ContactHandle != null && a_ContactHandle.RawContactId > 0) {
            contactUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, a_ContactHandle.RawContactId);
        } else if (a_ContactHandle != null && a_ContactHandle.ContactId > 0) {
            contactUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, a_ContactHandle.ContactId);
        } else {
            return 0;
        }
        int res = mContext.getContentResolver().delete(contactUri, null, null);
        if (res > 0) {
            Intent intent = new Intent(ACTION_DELETE_CONTACT);
            intent.setDataAndType(contactUri, Contacts.People.CONTENT_ITEM_TYPE);
            intent.putExtra(EXTRA_CONTACT_HANDLE, a_ContactHandle);
            sendBroadcast(intent);
        }
        return res;
    }

    /**
     * Sums the per-handle counts. An empty array returns 0, and a handle that deletes nothing just
     * adds 0.
     */
    @Override
    public int delete(ContactHandle[] a_ContactHandle) {
        Assert.assertNotNull(a_ContactHandle);

        int res = 0;
        for (int i = 0; i < a_ContactHandle.length; i++) {
            res += delete(a_ContactHandle[i]);
        }
        return res;
    }

    /**
     * Alias of delete. In this provider a contact and its raw contact are the same people row, as
     * add shows by using one id for both.
     */
    @Override
    public int deleteContact(ContactHandle a_ContactHandle) {
        return delete(a_ContactHandle);
    }

    @Override
    public void deleteContact(ContactHandle[] a_ContactHandle) {
        delete(a_ContactHandle);
    }

    /**
     * Holder for one parsed data row in add and update. Data1 carries the main value (number,
     * email, IM handle, company or PO box). Data2 carries the title or the encoded IM protocol.
     * Data3 to Data7 hold street, city, region, postcode and country. Type is already a platform
     * type. The class has no equals method, so list contains checks compare identity.
     */
    private class TDataType {
        public String Data1; 
        public String Data2;
        public String Data3;
        public String Data4;
        public String Data5;
        public String Data6;
        public String Data7;
        public int Type;
        public String Label;
    }

    /**
     * Returns the a_Pos-th entry (counting from 0) whose Type equals a_Type, skipping nulls and
     * other types, or null when there are fewer. For example, with types [HOME, WORK, HOME],
     * getData(list, HOME, 1) returns the third entry. update uses this to pair the n-th stored row
     * of a type with the n-th requested item of that type.
     */
    private TDataType getData(List<TDataType> a_DataTypes, int a_Type, int a_Pos) {
        if (a_DataTypes == null || a_DataTypes.isEmpty()) {
            return null;
        } else {
            int pos = 0;
            for (TDataType dataType : a_DataTypes) {
                if (dataType != null && dataType.Type == a_Type) {
                    if (pos == a_Pos) {
                        return dataType;
                    } else {
                        ++pos;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Makes the stored person match the given values. a_CoreValues carries starred, times
     * contacted, formatted name, photo and birthday, and each entry of a_DataKingValues is one
     * phone, email, postal, IM, organization or note tagged by KING. Without a_Merge, unmatched
     * stored rows are deleted and changed ones rewritten. With a_Merge, stored rows are removed
     * only where the requested item is empty, and differing requests become extra rows. Returns
     * false only when the people row update changes no row.
     */
    @Override
    public boolean update(ContactHandle a_ContactHandle,
                          ContentValues a_CoreValues,
                          List<ContentValues> a_DataKingValues,
                          boolean a_Merge) {
        Iterator<Map.Entry<String, Object>> iterator;
        int king;
        int protocol;
        String key;
    
        // Build core values
        String newNote = null;
        TDataType newName = null;
        byte[] newPhotoData = null;
        String newBirthday = null;
        // The default of 0 means replace mode unstars the person unless STARRED is supplied.
        int newStarred = 0;
        // -1 means times contacted was not supplied; it is written only when it is not negative.
        int newTimesContacted = -1;
    
        final ArrayList<TDataType> newOrgs = new ArrayList<TDataType>();
        final ArrayList<TDataType> newPhones = new ArrayList<TDataType>();
        final ArrayList<TDataType> newEmails = new ArrayList<TDataType>();
        final ArrayList<TDataType> newAddress = new ArrayList<TDataType>();
        final ArrayList<TDataType> newIms = new ArrayList<TDataType>();
        // Per-type counters of the stored rows seen so far, one map per table. getData uses them
        // to pair the n-th stored row of a type with the n-th requested item of that type.
        final Map<Integer, Integer> orgTypesCount = new HashMap<Integer, Integer>();
        final Map<Integer, Integer> phoneTypesCount = new HashMap<Integer, Integer>();
        final Map<Integer, Integer> emailTypesCount = new HashMap<Integer, Integer>();
        final Map<Integer, Integer> addrTypesCount = new HashMap<Integer, Integer>();
        final Map<Integer, Integer> imTypesCount = new HashMap<Integer, Integer>();
    
        TDataType dataType;
        // All reads and writes use the handle's raw-contact-based people URI; a null handle fails
        // here.
        final Uri contactUri = a_ContactHandle.getRawContactBasedUri();
        List<ContentValues> valuesList = null;
        ContentValues values;
        ContentValues[] valuesArray;
        Cursor cur;
        Uri uri;
        Integer itemType;
        Integer count;
        long id;
        int type;
    
        if (a_CoreValues != null) {
            iterator = a_CoreValues.valueSet().iterator();
            Map.Entry<String, Object> entry;
            // Unrecognised core keys are ignored. Each value is cast to the type its key is
            // expected to carry, so a value of another type throws ClassCastException.
            while (iterator.hasNext()) {
                entry = iterator.next();
                if (entry.getKey() == "STARRED") {
                    newStarred = ((Integer) entry.getValue());
                } else if (entry.getKey() == "TIMES_CONTACTED") {
                    newTimesContacted = ((Integer) entry.getValue());
                } else if (entry.getKey() == "NAME_FORMATTED_NAME") {
                    if (newName == null)
                        newName = new TDataType();
                    if (entry.getKey() == "NAME_FORMATTED_NAME") {
                        newName.Data1 = (String) entry.getValue();
                    }
                } else if (entry.getKey() == "PHOTO") {
                    newPhotoData = (byte[]) (byte[]) entry.getValue();
                } else if (entry.getKey() == "BIRTHDAY") {
                    newBirthday = (String) entry.getValue();
                }
            }
        }
    
        if (a_DataKingValues != null) {
            Iterator<ContentValues> dataIterator = a_DataKingValues.iterator();
            while (dataIterator.hasNext()) {
                values = dataIterator.next();
                iterator = values.valueSet().iterator();
                Map.Entry<String, Object> entry;
                // getAsInteger returns null when KING is missing, and unboxing that null throws,
                // so every data entry must carry KING.
                king = values.getAsInteger("KING");
                dataType = null;
                // protocol is reset for each entry, so one IM's protocol never carries into the
                // next.
                protocol = -1;
                while (iterator.hasNext()) {
                    entry = iterator.next();
                    switch (king) {
                    case 16: // phone
                        if (entry.getKey() == "PHONE_TYPE"
                                || entry.getKey() == "PHONE_NUMBER"
                                || entry.getKey() == "PHONE_LABEL") {
                            if (dataType == null) {
                                dataType = new TDataType();
                                newPhones.add(dataType);
                            }
                            if (entry.getKey() == "PHONE_NUMBER") {
                                dataType.Data1 = (String) entry.getValue();
                            } else if (entry.getKey() == "PHONE_TYPE") {
                                // Types are converted to platform types while parsing, so later
                                // comparisons with stored rows use platform values.
                                dataType.Type = toNativeType(16, (Integer) entry.getValue());
                            } else if (entry.getKey() == "PHONE_LABEL") {
                                dataType.Label = (String) entry.getValue();
                            }
                        }
                        break;
    
                    case 1: // email
                        if (entry.getKey() == "EMAIL_TYPE"
                                || entry.getKey() == "EMAIL_DATA"
                                || entry.getKey() == "EMAIL_LABEL") {
                            if (dataType == null) {
                                dataType = new TDataType();
                                newEmails.add(dataType);
                            }
                            if (entry.getKey() == "EMAIL_DATA") {
                                dataType.Data1 = (String) entry.getValue();
                            } else if (entry.getKey() == "EMAIL_TYPE") {
                                dataType.Type = toNativeType(1, (Integer) entry.getValue());
                            } else if (entry.getKey() == "EMAIL_LABEL") {
                                dataType.Label = (String) entry.getValue();
                            }
                        }
                        break;
    
                    // Postal parts land in Data1 (PO box) and Data3 to Data7. The later compare
                    // and write steps use Data3, the street, as the method DATA.
                    case 2: // postal
                        if (entry.getKey() == "POSTAL_TYPE"
                                || entry.getKey() == "POSTAL_LABEL"
                                || entry.getKey() == "POSTAL_POBOX"
                                || entry.getKey() == "POSTAL_STREET"
                                || entry.getKey() == "POSTAL_CITY"
                                || entry.getKey() == "POSTAL_REGION"
                                || entry.getKey() == "POSTAL_POSTCODE"
                                || entry.getKey() == "POSTAL_COUNTRY") {
                            if (dataType == null) {
                                dataType = new TDataType();
                                newAddress.add(dataType);
                            }
                            if (entry.getKey() == "POSTAL_TYPE") {
                                dataType.Type = toNativeType(2, (Integer) entry.getValue());
                            } else if (entry.getKey() == "POSTAL_LABEL") {
                                dataType.Label = (String) entry.getValue();
                            } else if (entry.getKey() == "POSTAL_POBOX") {
                                dataType.Data1 = (String) entry.getValue();
                            } else if (entry.getKey() == "POSTAL_STREET") {
                                dataType.Data3 = (String) entry.getValue();
                            } else if (entry.getKey() == "POSTAL_CITY") {
                                dataType.Data4 = (String) entry.getValue();
                            } else if (entry.getKey() == "POSTAL_REGION") {
                                dataType.Data5 = (String) entry.getValue();
                            } else if (entry.getKey() == "POSTAL_POSTCODE") {
                                dataType.Data6 = (String) entry.getValue();
                            } else if (entry.getKey() == "POSTAL_COUNTRY") {
                                dataType.Data7 = (String) entry.getValue();
                            }
                        }
                        break;
    
                    case 512: // URL, then goes on to the IM checks
                        if (entry.getKey() == "URL") {
                            key = (String) entry.getKey();
                        }
                    case 4: // IM
                        if (entry.getKey() == "IM_PROTOCOL"
                                || entry.getKey() == "IM_DATA"
                                || entry.getKey() == "IM_LABEL"
                                || entry.getKey() == "IM_TYPE") {
                            if (dataType == null) {
                                dataType = new TDataType();
                                newIms.add(dataType);
                            }
                            if (entry.getKey() == "IM_DATA") {
                                dataType.Data1 = (String) entry.getValue();
                            } else if (entry.getKey() == "IM_PROTOCOL") {
                                // Both IM_PROTOCOL and IM_LABEL recompute Data2, because a custom
                                // protocol is named by the label and the two keys can arrive in
                                // either order. For example, protocol -1 followed by label Work
                                // ends with a custom protocol named Work, while protocol 3 keeps
                                // its predefined encoding whatever the label.
                                protocol = (Integer) entry.getValue();
                                dataType.Data2 = toNativeProtocol(protocol, dataType.Label);
                            } else if (entry.getKey() == "IM_TYPE") {
                                dataType.Type = toNativeType(4, (Integer) entry.getValue());
                            } else if (entry.getKey() == "IM_LABEL") {
                                dataType.Label = (String) entry.getValue();
                                dataType.Data2 = toNativeProtocol(protocol, dataType.Label);
                            }
                        }
                        break;
    
                    case 8: // organization
                        if (entry.getKey() == "ORGANIZATION_TYPE"
                                || entry.getKey() == "ORGANIZATION_COMPANY"
                                || entry.getKey() == "ORGANIZATION_TITLE"
                                || entry.getKey() == "ORGANIZATION_LABEL") {
                            if (dataType == null) {
                                dataType = new TDataType();
                                newOrgs.add(dataType);
                            }
                            if (entry.getKey() == "ORGANIZATION_COMPANY") {
                                dataType.Data1 = (String) entry.getValue();
                            } else if (entry.getKey() == "ORGANIZATION_TITLE") {
                                dataType.Data2 = (String) entry.getValue();
                            } else if (entry.getKey() == "ORGANIZATION_TYPE") {
                                dataType.Type = toNativeType(8, (Integer) entry.getValue());
                            } else if (entry.getKey() == "ORGANIZATION_LABEL") {
                                dataType.Label = (String) entry.getValue();
                            }
                        }
                        break;
                        
    
                    // A nickname entry falls through to the notes case, which only reacts to a
                    // NOTE key. The last NOTE seen across all entries wins.
                    case 64: // nickname
                        if (entry.getKey() == "NICKNAME") {
                            String value = (String) entry.getValue();
                        }
                    case 32: // notes
                        if (entry.getKey() == "NOTE") {
                            newNote = (String) entry.getValue();
                        }
                        break;
                    }
    
                }
            }
        }
    
        values = new ContentValues(3);
        Uri uriTemp;
        // The people row is only touched when core values were given; a_DataKingValues alone never
        // change name, notes, starred or times contacted.
        if (a_CoreValues != null) {
            // Name
            if (newName != null && newName.Data1 != null) {
                values.put(Contacts.People.NAME, newName.Data1);
            } else if (!a_Merge) {
                // In replace mode a missing name is cleared to the empty string instead of keeping
                // the old one.
                values.put(Contacts.People.NAME, "");
            }
    
            // Notes
            if (!a_Merge || newNote != null) {
                // In replace mode the notes are written even when null, which clears any stored
                // note.
                values.put(Contacts.People.NOTES, newNote);
            }
    
            // Starred and times contacted are written only in replace mode, so a merge never
            // changes them.
            if (!a_Merge) {
                values.put(Contacts.People.STARRED, Integer.valueOf(newStarred));
                if (newTimesContacted >= 0)
                    values.put(Contacts.People.TIMES_CONTACTED, Integer.valueOf(newTimesContacted));
            }
    
            // Returns before any data row is touched when the people update matches nothing.
            if (values.size() > 0)
                if (mContext.getContentResolver().update(contactUri, values, null, null) == 0) {
                    return false;
                }
    
            // photo
            if (!a_Merge || newPhotoData != null) {
                // Merge mode leaves the stored photo alone unless PHOTO was given; replace mode
                // always writes it.
                Contacts.People.setPhotoData(mContext.getContentResolver(), contactUri, newPhotoData);
            }
    
            // Birthday
            // Do not try to update birthday in case of merge mode
            // Warning : In merge mode value could be the empty string
            boolean birthdayDone = false;
            // Only the first extension row is checked for the birthday
            uriTemp = contactUri.buildUpon().appendPath("extensions").build();
            long _id;
            String name;
            cur = mContext.getContentResolver().query(uriTemp, new String[] { Contacts.Extensions._ID,
                    Contacts.Extensions.NAME, Contacts.Extensions.VALUE }, null, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    _id = cur.getLong(EXTENSIONS_ID_COLUMN);
                    name = cur.getString(EXTENSIONS_NAME_COLUMN);
                    if (name != null) {
                        if (name.equals(EXTENSIONS_BIRTHDAY)) {
                            // Check date
                            if (cur.getString(EXTENSIONS_VALUE_COLUMN) == null
                                    || !cur.getString(EXTENSIONS_VALUE_COLUMN).equals(newBirthday)) {
                                // An empty new birthday removes the stored row, in merge mode
                                // too. A null one removes it only in replace mode.
                                if (TextUtils.isEmpty(newBirthday) && (newBirthday != null || !a_Merge)) {
                                    uriTemp = ContentUris.withAppendedId(Contacts.Extensions.CONTENT_URI, _id);
                                    mContext.getContentResolver().delete(uriTemp, null, null);
                                } else if (!a_Merge) {
                                    // Update the birthday row
                                    values = new ContentValues(1);
                                    values.put(Contacts.Extensions.VALUE, newBirthday);
                                    uriTemp = ContentUris.withAppendedId(Contacts.Extensions.CONTENT_URI, _id);
                                    mContext.getContentResolver().update(uriTemp, values, null, null);
                                    birthdayDone = true;
                                }
                            }
                        }
                    }
                }
                cur.close();
            }
            // birthdayDone is set only by the rewrite above, so every other path that holds a
            // non-empty birthday reaches this insert.
            if (!birthdayDone && !TextUtils.isEmpty(newBirthday)) {
                uriTemp = contactUri.buildUpon().appendPath("extensions").build();
                values = new ContentValues(2);
                values.put(Contacts.Extensions.NAME, "BIRTHDAY");
                values.put(Contacts.Extensions.VALUE, newBirthday);
                mContext.getContentResolver().insert(uriTemp, values);
            }
        }
    
        // Organizations
        uri = contactUri.buildUpon().appendPath("organizations").build();
        // orgTypes collects requested organizations already satisfied by a stored row, whether
        // equal, rewritten or deleted because empty. Everything else in newOrgs is inserted after
        // the scan.
        ArrayList<TDataType> orgTypes = new ArrayList<TDataType>(newOrgs.size());
        cur = mContext.getContentResolver().query(
                uri,
                new String[] { Contacts.Organizations._ID, Contacts.Organizations.TYPE,
                        Contacts.Organizations.COMPANY, Contacts.Organizations.TITLE, Contacts.Organizations.LABEL }, null, null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    id = cur.getLong(0);
                    type = cur.getInt(1);
                    itemType = type;
                    count = orgTypesCount.get(itemType);
                    if (count == null)
                        count = 1;
                    else
                        count = count + 1;
                    orgTypesCount.put(itemType, count);
    
                    // Example: stored rows WORK, WORK, OTHER against the request [WORK(A)]. The
                    // first WORK row gets count 1 and pairs with A. The second gets count 2, finds
                    // no second WORK item and is deleted unless merging. The OTHER row is handled
                    // the same way.
                    dataType = getData(newOrgs, type, count - 1);
                    if (dataType == null) {
                        if (!a_Merge) {
                            // Delete
                            uriTemp = ContentUris.withAppendedId(Contacts.Organizations.CONTENT_URI, id);
                            mContext.getContentResolver().delete(uriTemp, null, null);
                        }
                    } else if (cur.getString(2) != null
                            && cur.getString(2).equals(dataType.Data1)
                            && cur.getString(3) != null && cur.getString(3).equals(dataType.Data2)
                            && (dataType.Type != Contacts.Organizations.TYPE_CUSTOM || cur.getString(4)
                                    .equals(dataType.Label))) {
                        // Equivalent to dataType, no action required
                        orgTypes.add(dataType);
                    } else {
                        // A paired row that differs is rewritten when the request has a company or
                        // a title. An entirely empty request deletes the row even in merge mode.
                        // In merge mode a differing non-empty request is not marked as satisfied,
                        // so it is inserted as an extra row below.
                        if (!TextUtils.isEmpty(dataType.Data1) || !TextUtils.isEmpty(dataType.Data2)) {
                            // Update
                            if (!a_Merge) {
                                // TYPE is left as it is, because pairing already required equal
                                // types.
                                values.clear();
                                values.put(Contacts.Organizations.COMPANY, dataType.Data1);
                                values.put(Contacts.Organizations.TITLE, dataType.Data2);
                                if (dataType.Type == Contacts.Organizations.TYPE_CUSTOM)
                                    values.put(Contacts.Organizations.LABEL, dataType.Label);
                                orgTypes.add(dataType);
                                uriTemp = ContentUris.withAppendedId(Contacts.Organizations.CONTENT_URI, id);
                                mContext.getContentResolver().update(uriTemp, values, null, null);
                            }
                        } else {
                            orgTypes.add(dataType);
                            // Delete
                            uriTemp = ContentUris.withAppendedId(Contacts.Organizations.CONTENT_URI, id);
                            mContext.getContentResolver().delete(uriTemp, null, null);
                        }
                    }
    
                } while (cur.moveToNext());
            }
            cur.close();
        }
    
        if (!newOrgs.isEmpty()) {
            valuesList = new ArrayList<ContentValues>();
    
            // Check if new datas must be added
            for (TDataType localDataType : newOrgs) {
                // The identity check against orgTypes skips satisfied requests; a new organization
                // needs a company or a title.
                if (!orgTypes.contains(localDataType) &&
                    ((localDataType.Data1 != null) || (localDataType.Data2 != null))) {
                    values = new ContentValues(3);
                    values.put(Contacts.Organizations.TYPE, Integer.valueOf(localDataType.Type));
                    if (localDataType.Type == Contacts.Organizations.TYPE_CUSTOM)
                        values.put(Contacts.Organizations.LABEL, localDataType.Label);
                    values.put(Contacts.Organizations.COMPANY, localDataType.Data1);
                    values.put(Contacts.Organizations.TITLE, localDataType.Data2);
                    valuesList.add(values);
                }
            }
            if (!valuesList.isEmpty()) {
                valuesArray = new ContentValues[valuesList.size()];
                valuesList.toArray(valuesArray);
                // All new organizations go in one bulkInsert into the person's organizations
                // sub-directory.
                mContext.getContentResolver().bulkInsert(uri, valuesArray);
                valuesList.clear();
            }
        }
    
        // Phones
        uri = contactUri.buildUpon().appendPath("phones").build();
        // Phones use the same pairing as organizations, keyed by phone type and compared on the
        // number, plus the label for custom types.
        ArrayList<TDataType> phoneTypes = new ArrayList<TDataType>(newPhones.size());
        cur = mContext.getContentResolver().query(
                uri,
                new String[] { Contacts.Phones._ID, Contacts.Phones.TYPE, Contacts.Phones.NUMBER,
                        Contacts.Phones.LABEL }, null, null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    id = cur.getLong(0);
                    type = cur.getInt(1);
                    itemType = type;
                    count = phoneTypesCount.get(itemType);
                    if (count == null)
                        count = 1;
                    else
                        count = count + 1;
                    phoneTypesCount.put(itemType, count);
    
                    dataType = getData(newPhones, type, count - 1);
                    if (dataType == null) {
                        // Delete
                        if (!a_Merge) {
                            // Phone row URIs are built under the person's phones sub-directory;
                            // organizations use the top-level table instead.
                            uriTemp = ContentUris.withAppendedId(uri, id);
                            mContext.getContentResolver().delete(uriTemp, null, null);
                        }
                    } else if (cur.getString(2) != null
                            && cur.getString(2).equals(dataType.Data1)
                            && (dataType.Type != Contacts.Phones.TYPE_CUSTOM || cur.getString(3)
                                    .equals(dataType.Label))) {
                        // Equivalent to dataType, no action required
                        phoneTypes.add(dataType);
                    } else {
                        if (!TextUtils.isEmpty(dataType.Data1)) {
                            // Update
                            if (!a_Merge) {
                                values.clear();
                                values.put(Contacts.Phones.NUMBER, dataType.Data1);
                                if (dataType.Type == Contacts.Phones.TYPE_CUSTOM)
                                    values.put(Contacts.Phones.LABEL, dataType.Label);
                                phoneTypes.add(dataType);
                                uriTemp = ContentUris.withAppendedId(uri, id);
                                mContext.getContentResolver().update(uriTemp, values, null, null);
                            }
                        } else {
                            phoneTypes.add(dataType);
                            // Delete
                            uriTemp = ContentUris.withAppendedId(uri, id);
                            mContext.getContentResolver().delete(uriTemp, null, null);
                        }
                    }
    
                } while (cur.moveToNext());
            } // if (cur.moveToFirst())
            cur.close();
        } // if (cur != null)
    
        if (!newPhones.isEmpty()) {
            valuesList = new ArrayList<ContentValues>();
    
            // Checking if datas must be added
            for (TDataType localDataType : newPhones) {
                if (!phoneTypes.contains(localDataType) && localDataType.Data1 != null) {
                    values = new ContentValues(2);
                    values.put(Contacts.Phones.TYPE, Integer.valueOf(localDataType.Type));
                    if (localDataType.Type == Contacts.Phones.TYPE_CUSTOM)
                        values.put(Contacts.Phones.LABEL, localDataType.Label);
                    values.put(Contacts.Phones.NUMBER, localDataType.Data1);
                    valuesList.add(values);
                }
            }
            if (!valuesList.isEmpty()) {
                valuesArray = new ContentValues[valuesList.size()];
                valuesList.toArray(valuesArray);
                mContext.getContentResolver().bulkInsert(uri, valuesArray);
                valuesList.clear();
            }
        }
    
        // ContactMethods
        uri = contactUri.buildUpon().appendPath("contact_methods").build();
        // One scan of the contact methods handles email, postal and IM rows. Each kind has its own
        // type counter and request list, and all of them feed methodTypes; rows of any other kind
        // are left alone.
        ArrayList<TDataType> methodTypes = new ArrayList<TDataType>(newEmails.size() + newAddress.size()
                + newIms.size());
        cur = mContext.getContentResolver().query(
                uri,
                new String[] { Contacts.ContactMethods._ID, Contacts.ContactMethods.KIND,
                        Contacts.ContactMethods.TYPE, Contacts.ContactMethods.DATA,
                        Contacts.ContactMethods.LABEL, Contacts.ContactMethods.AUX_DATA }, null, null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    id = cur.getLong(0);
                    switch (cur.getInt(1)) {
                    case android.provider.Contacts.KIND_EMAIL:
                        type = cur.getInt(2);
                        itemType = type;
                        count = emailTypesCount.get(itemType);
                        if (count == null)
                            count = 1;
                        else
                            count = Integer.valueOf(count.intValue() + 1);
                        emailTypesCount.put(itemType, count);
                        dataType = getData(newEmails, type, count - 1);
                        if (dataType == null) {
                            // Delete
                            if (!a_Merge) {
                                uriTemp = ContentUris.withAppendedId(uri, id);
                                mContext.getContentResolver().delete(uriTemp, null, null);
                            }
                        } else if (cur.getString(3) != null
                                && cur.getString(3).equals(dataType.Data1)
                                && (dataType.Type != Contacts.ContactMethods.TYPE_CUSTOM || cur.getString(4)
                                        .equals(dataType.Label))) {
                            // Equivalent to dataType, no action required
                            methodTypes.add(dataType);
                        } else {
                            if (!TextUtils.isEmpty(dataType.Data1)) {
                                    // Update
                                if (!a_Merge) {
                                        values.clear();
                                        values.put(Contacts.ContactMethods.DATA, dataType.Data1);
                                    if (dataType.Type == Contacts.ContactMethods.TYPE_CUSTOM)
                                            values.put(Contacts.ContactMethods.LABEL, dataType.Label);
                                    methodTypes.add(dataType);
                                    uriTemp = ContentUris.withAppendedId(uri, id);
                                    mContext.getContentResolver().update(uriTemp, values, null, null);
                                }
                            } else {
                                methodTypes.add(dataType);
                                // Delete
                                uriTemp = ContentUris.withAppendedId(uri, id);
                                mContext.getContentResolver().delete(uriTemp, null, null);
                            }
                        }
                        break;
    
                    // Postal rows compare and write DATA against Data3, the street part of the
                    // request.
                    case android.provider.Contacts.KIND_POSTAL:
                        type = cur.getInt(2);
                        itemType = new Integer(type);
                        count = addrTypesCount.get(itemType);
                        if (count == null)
                            count = new Integer(1);
                        else
                            count = Integer.valueOf(count.intValue() + 1);

                        addrTypesCount.put(itemType, count);
                        dataType = getData(newAddress, type, count - 1);

                        if (dataType == null) {
                            // Delete
                            if (!a_Merge) {
                                uriTemp = ContentUris.withAppendedId(uri, id);
                                mContext.getContentResolver().delete(uriTemp, null, null);
                        }
                    } else
                            if (cur.getString(3) != null &&
                            cur.getString(3).equals(dataType.Data3)
                                && (dataType.Type != Contacts.ContactMethods.TYPE_CUSTOM || cur
                                        .getString(4).equals(dataType.Label))) {
                            // Equivalent to dataType, no action required
                            methodTypes.add(dataType);
                        } else {
                            if (!TextUtils.isEmpty(dataType.Data3)) {
                                    // Update
                                if (!a_Merge) {
                                        values.clear();
                                        values.put(Contacts.ContactMethods.DATA, dataType.Data3);
                                    if (dataType.Type == Contacts.ContactMethods.TYPE_CUSTOM)
                                            values.put(Contacts.ContactMethods.LABEL, dataType.Label);
                                    methodTypes.add(dataType);
                                    uriTemp = ContentUris.withAppendedId(uri, id);
                                    mContext.getContentResolver().update(uriTemp, values, null, null);
                                }
                            } else {
                                methodTypes.add(dataType);
                                // Delete
                                uriTemp = ContentUris.withAppendedId(uri, id);
                                mContext.getContentResolver().delete(uriTemp, null, null);
                            }
                        }
                        break;
    
                    // IM rows also compare AUX_DATA with the encoded protocol in Data2. A request
                    // missing either the handle or the protocol deletes the stored row, even in
                    // merge mode. A rewrite also sets the type and the protocol.
                    case android.provider.Contacts.KIND_IM:
                        type = cur.getInt(2);
                        itemType = new Integer(type);
                        count = imTypesCount.get(itemType);
                        if (count == null)
                            count = 1;
                        else
                            count = count + 1;
                        imTypesCount.put(itemType, count);
                        dataType = getData(newIms, type, count - 1);
                        if (dataType == null) {
                            // Delete
                            if (!a_Merge) {
                                uriTemp = ContentUris.withAppendedId(uri, id);
                                mContext.getContentResolver().delete(uriTemp, null, null);
                            }
                        } else if (cur.getString(3) != null
                                && cur.getString(3).equals(dataType.Data1)
                                && cur.getString(5) != null
                                && cur.getString(5).equals(dataType.Data2)
                                && (dataType.Type != Contacts.ContactMethods.TYPE_CUSTOM || cur.getString(4)
                                        .equals(dataType.Label))) {
                            methodTypes.add(dataType);
                            // Equivalent to dataType, no action required
                        } else if (TextUtils.isEmpty(dataType.Data1) || TextUtils.isEmpty(dataType.Data2)) {
                            // Delete
                            methodTypes.add(dataType);
                            uriTemp = ContentUris.withAppendedId(uri, id);
                            mContext.getContentResolver().delete(uriTemp, null, null);
                        } else {
                            // Update
                            if (!a_Merge) {
                                values.clear();
                                values.put(Contacts.ContactMethods.DATA, dataType.Data1);
                                values.put(Contacts.ContactMethods.AUX_DATA, dataType.Data2);
                                values.put(Contacts.ContactMethods.TYPE, Integer.valueOf(dataType.Type));
                                if (dataType.Type == Contacts.ContactMethods.TYPE_CUSTOM)
                                    values.put(Contacts.ContactMethods.LABEL, dataType.Label);
                                methodTypes.add(dataType);
                                uriTemp = ContentUris.withAppendedId(uri, id);
                                mContext.getContentResolver().update(uriTemp, values, null, null);
                            }
                        }
                        break;
                    default:
                        break;
                    }
    
                } while (cur.moveToNext());
            }
            cur.close();
        }
    
        // valuesList may still hold the list used for organizations or phones. It is reused after
        // clearing, or created when only contact methods are pending.
        if (valuesList == null && (!newEmails.isEmpty() || !newAddress.isEmpty() || !newIms.isEmpty()))
            valuesList = new ArrayList<ContentValues>();
        else if (valuesList != null)
            valuesList.clear();
        if (newEmails.size() > 0) {
            // Check if new data must be added
            for (TDataType localDataType : newEmails) {
                // A new email needs an address, a postal entry needs a street and an IM needs a
                // handle.
                if (!methodTypes.contains(localDataType) && localDataType.Data1 != null) {
                    values = new ContentValues(3);
                    values.put(Contacts.ContactMethods.KIND, Integer.valueOf(android.provider.Contacts.KIND_EMAIL));
                    values.put(Contacts.ContactMethods.TYPE, localDataType.Type);
                    values.put(Contacts.ContactMethods.DATA, localDataType.Data1);
                    if (localDataType.Type == Contacts.ContactMethods.TYPE_CUSTOM)
                        values.put(Contacts.ContactMethods.LABEL, localDataType.Label);
                    valuesList.add(values);
                }
            }
        }
        if (newAddress.size() > 0) {
            // Check if new data must be added
            for (TDataType localDataType : newAddress) {
                if (!methodTypes.contains(localDataType) && localDataType.Data3 != null) {
                    values = new ContentValues(3);
                    values.put(Contacts.ContactMethods.KIND, Integer.valueOf(android.provider.Contacts.KIND_POSTAL));
                    values.put(Contacts.ContactMethods.TYPE, localDataType.Type);
                    values.put(Contacts.ContactMethods.DATA, localDataType.Data3);
                    if (localDataType.Type == Contacts.ContactMethods.TYPE_CUSTOM)
                        values.put(Contacts.ContactMethods.LABEL, localDataType.Label);
                    valuesList.add(values);
                }
            }
        }
        if (newIms.size() > 0) {
            // Check if new data must be added
            for (TDataType localDataType : newIms) {
                if (!methodTypes.contains(localDataType) && localDataType.Data1 != null) {
                    values = new ContentValues(4);
                    values.put(Contacts.ContactMethods.KIND, Integer.valueOf(android.provider.Contacts.KIND_IM));
                    values.put(Contacts.ContactMethods.TYPE, localDataType.Type);
                    if (localDataType.Type == Contacts.ContactMethods.TYPE_CUSTOM)
                        values.put(Contacts.ContactMethods.LABEL, localDataType.Label);
                    values.put(Contacts.ContactMethods.DATA, localDataType.Data1);
                    values.put(Contacts.ContactMethods.AUX_DATA, localDataType.Data2);
                    valuesList.add(values);
                }
            }
        }
        if (valuesList != null && valuesList.size() > 0) {
            valuesArray = new ContentValues[valuesList.size()];
            valuesList.toArray(valuesArray);
            // Email, postal and IM inserts share one bulkInsert into contact_methods.
            mContext.getContentResolver().bulkInsert(uri, valuesArray);
            valuesList.clear();
        }


        // The update broadcast is sent whether or not any row changed, but never after the early
        // false return.
        Intent intent = new Intent(ACTION_UPDATE_CONTACT, contactUri);
        sendBroadcast(intent);
        return true;
    }
    
    /**
     * Creates a person using the same key layout that update parses, then inserts its photo,
     * birthday, organizations, phones and contact methods. a_ContactAccount is not used by this
     * provider. a_CoreValues must be non-null, because its entries are read without a check.
     * Returns mEmptyContactHandle if the people insert fails; otherwise returns a handle whose
     * contact id and raw contact id are both the new row id.
     */
    @Override
    public ContactHandle add(ContactAccount a_ContactAccount, ContentValues a_CoreValues,
            List<ContentValues> a_DataKingValues) {
        ContactHandle contactHandle;
        Iterator<Map.Entry<String, Object>> iterator;
        int king;
        int protocol;
        String key;

        // Build core values
        String newNote = null;
        TDataType newName = null;
        byte[] newPhotoData = null;
        String newBirthday = null;

        int newStarred = 0;
        int newTimesContacted = -1;

        final ArrayList<TDataType> newOrgs = new ArrayList<TDataType>();
        final ArrayList<TDataType> newPhones = new ArrayList<TDataType>();
        final ArrayList<TDataType> newEmails = new ArrayList<TDataType>();
        final ArrayList<TDataType> newAddress = new ArrayList<TDataType>();
        final ArrayList<TDataType> newIms = new ArrayList<TDataType>();

        TDataType dataType;
        List<ContentValues> valuesList = null;
        ContentValues values;
        ContentValues[] valuesArray;
        Uri uri;

        iterator = a_CoreValues.valueSet().iterator();
        Map.Entry<String, Object> entry;
        while (iterator.hasNext()) {
            entry = iterator.next();
            if (entry.getKey() == "STARRED") {
                newStarred = ((Integer) entry.getValue());
            } else if (entry.getKey() == "TIMES_CONTACTED") {
                newTimesContacted = ((Integer) entry.getValue());
            } else if (entry.getKey() == "NAME_FORMATTED_NAME") {
                if (newName == null)
                    newName = new TDataType();
                if (entry.getKey() == "NAME_FORMATTED_NAME") {
                    newName.Data1 = (String) entry.getValue();
                }
            } else if (entry.getKey() == "PHOTO") {
                newPhotoData = (byte[]) (byte[]) entry.getValue();
            } else if (entry.getKey() == "BIRTHDAY") {
                newBirthday = (String) entry.getValue();
            }
        }

        // Parsing mirrors update: one TDataType per data entry, with types converted to platform
        // values as they are read.
        if (a_DataKingValues != null) {
            Iterator<ContentValues> dataIterator = a_DataKingValues.iterator();
            while (dataIterator.hasNext()) {
                values = dataIterator.next();
                iterator = values.valueSet().iterator();
                Map.Entry<String, Object> entry2;
                king = values.getAsInteger("KING");
                dataType = null;
                protocol = -1;
                while (iterator.hasNext()) {
                    entry2 = iterator.next();
                    switch (king) {
                        case 16: // phone
                            if (entry2.getKey() == "PHONE_TYPE"
                                || entry2.getKey() == "PHONE_NUMBER"
                                    || entry2.getKey() == "PHONE_LABEL") {
                                if (dataType == null) {
                                    dataType = new TDataType();
                                    newPhones.add(dataType);
                                }
                                if (entry2.getKey() == "PHONE_NUMBER") {
                                    dataType.Data1 = (String) entry2.getValue();
                                } else if (entry2.getKey() == "PHONE_TYPE") {
                                    dataType.Type = toNativeType(16, (Integer) entry2.getValue());
                                } else if (entry2.getKey() == "PHONE_LABEL") {
                                    dataType.Label = (String) entry2.getValue();
                                }
                            }
                            break;

                        case 1: // email
                            if (entry2.getKey() == "EMAIL_TYPE"
                                    || entry2.getKey() == "EMAIL_DATA"
                                    || entry2.getKey() == "EMAIL_LABEL") {
                                if (dataType == null) {
                                    dataType = new TDataType();
                                    newEmails.add(dataType);
                                }
                                if (entry2.getKey() == "EMAIL_DATA") {
                                    dataType.Data1 = (String) entry2.getValue();
                                } else if (entry2.getKey() == "EMAIL_TYPE") {
                                    dataType.Type = toNativeType(1, (Integer) entry2.getValue());
                                } else if (entry2.getKey() == "EMAIL_LABEL") {
                                    dataType.Label = (String) entry2.getValue();
                                }
                            }
                            break;

                        case 2: // postal
                            if (entry2.getKey() == "POSTAL_TYPE"
                                    || entry2.getKey() == "POSTAL_LABEL"
                                    || entry2.getKey() == "POSTAL_POBOX"
                                    || entry2.getKey() == "POSTAL_STREET"
                                    || entry2.getKey() == "POSTAL_CITY"
                                    || entry2.getKey() == "POSTAL_REGION"
                                    || entry2.getKey() == "POSTAL_POSTCODE"
                                    || entry2.getKey() == "POSTAL_COUNTRY") {
                                if (dataType == null) {
                                    dataType = new TDataType();
                                    newAddress.add(dataType);
                                }
                                if (entry2.getKey() == "POSTAL_TYPE") {
                                    dataType.Type = toNativeType(2, (Integer) entry2.getValue());
                                } else if (entry2.getKey() == "POSTAL_LABEL") {
                                    dataType.Label = (String) entry2.getValue();
                                } else if (entry2.getKey() == "POSTAL_POBOX") {
                                    dataType.Data1 = (String) entry2.getValue();
                                } else if (entry2.getKey() == "POSTAL_STREET") {
                                    dataType.Data3 = (String) entry2.getValue();
                                } else if (entry2.getKey() == "POSTAL_CITY") {
                                    dataType.Data4 = (String) entry2.getValue();
                                } else if (entry2.getKey() == "POSTAL_REGION") {
                                    dataType.Data5 = (String) entry2.getValue();
                                } else if (entry2.getKey() == "POSTAL_POSTCODE") {
                                    dataType.Data6 = (String) entry2.getValue();
                                } else if (entry2.getKey() == "POSTAL_COUNTRY") {
                                    dataType.Data7 = (String) entry2.getValue();
                                }
                            }
                            break;

                        case 512: // URL, then goes on to the IM checks
                            if (entry2.getKey() == "URL") {
                                key = (String) entry2.getKey();
                            }
                        case 4: // IM
                            if (entry2.getKey() == "IM_PROTOCOL"
                                    || entry2.getKey() == "IM_DATA"
                                    || entry2.getKey() == "IM_LABEL"
                                    || entry2.getKey() == "IM_TYPE") {
                                if (dataType == null) {
                                    dataType = new TDataType();
                                    newIms.add(dataType);
                                }
                                if (entry2.getKey() == "IM_DATA") {
                                    dataType.Data1 = (String) entry2.getValue();
                                } else if (entry2.getKey() == "IM_PROTOCOL") {
                                    // As in update, both the protocol and the label recompute the
                                    // encoded protocol, so the result does not depend on key
                                    // order.
                                    protocol = (Integer) entry2.getValue();
                                    dataType.Data2 = toNativeProtocol(protocol, dataType.Label);
                                } else if (entry2.getKey() == "IM_TYPE") {
                                    dataType.Type = toNativeType(4, (Integer) entry2.getValue());
                                } else if (entry2.getKey() == "IM_LABEL") {
                                    dataType.Label = (String) entry2.getValue();
                                    dataType.Data2 = toNativeProtocol(protocol, dataType.Label);
                                }
                            }
                            break;

                        case 8: // organization
                            if (entry2.getKey() == "ORGANIZATION_TYPE"
                                    || entry2.getKey() == "ORGANIZATION_COMPANY"
                                    || entry2.getKey() == "ORGANIZATION_TITLE"
                                    || entry2.getKey() == "ORGANIZATION_LABEL") {
                                if (dataType == null) {
                                    dataType = new TDataType();
                                    newOrgs.add(dataType);
                                }
                                if (entry2.getKey() == "ORGANIZATION_COMPANY") {
                                    dataType.Data1 = (String) entry2.getValue();
                                } else if (entry2.getKey() == "ORGANIZATION_TITLE") {
                                    dataType.Data2 = (String) entry2.getValue();
                                } else if (entry2.getKey() == "ORGANIZATION_TYPE") {
                                    dataType.Type = toNativeType(8, (Integer) entry2.getValue());
                                } else if (entry2.getKey() == "ORGANIZATION_LABEL") {
                                    dataType.Label = (String) entry2.getValue();
                                }
                            }
                            break;
                        case 64: // nickname
                            if (entry2.getKey() == "NICKNAME") {
                                String value = (String) entry2.getValue();
                            }
                        case 32: // notes
                            if (entry2.getKey() == "NOTE") {
                                newNote = (String) entry2.getValue();
                            }
                            break;
                    }
                }
            }
        }

        // Insert contact
        values = new ContentValues(3);
        // Name
        if (newName != null && newName.Data1 != null) {
            values.put(Contacts.People.NAME, newName.Data1);
        } else {
            values.put(Contacts.People.NAME, "");
        }

        // Notes
        if (newNote != null)
            values.put(Contacts.People.NOTES, newNote);

        // Starred is always written, defaulting to 0; times contacted is written only when it was
        // given.
        values.put(Contacts.People.STARRED, Integer.valueOf(newStarred));

        if (newTimesContacted >= 0) {
            values.put(Contacts.People.TIMES_CONTACTED, Integer.valueOf(newTimesContacted));
        }

        // The new person's URI. Its last segment is the row id used for the group, the handle and
        // every sub-directory.
        Uri contactUri = mContext.getContentResolver().insert(Contacts.People.CONTENT_URI, values);
        if (contactUri == null) {
            Log.e("MOBILEBACKUP", TAG + "Failed to create the contact");
            return mEmptyContactHandle;
        }
        try {
            // A failure to join the My Contacts group is logged and ignored; the contact is kept.
            Contacts.People.addToMyContactsGroup(mContext.getContentResolver(), ContentUris.parseId(contactUri));
        } catch (IllegalStateException e) {
            Log.w("MOBILEBACKUP", TAG + "Failed to add to 'My Contacts' group", e);
        }
        // Photo data is written without a condition; it is null when PHOTO was not given.
        Contacts.People.setPhotoData(mContext.getContentResolver(), contactUri, newPhotoData);

        // Unlike update, any non-null birthday is inserted here, including an empty string.
        if (newBirthday != null) {
            uri = contactUri.buildUpon().appendPath("extensions").build();
            values = new ContentValues(2);
            values.put(Contacts.Extensions.NAME, "BIRTHDAY");
            values.put(Contacts.Extensions.VALUE, newBirthday);
            mContext.getContentResolver().insert(uri, values);
        }

        // Organizations
        if (newOrgs.size() > 0) {
            uri = contactUri.buildUpon().appendPath("organizations").build();
            valuesList = new ArrayList<ContentValues>();
            // Checking if datas must be added
            for (TDataType localDataType : newOrgs) {
                // Organizations need a company or a title, phones a number, emails an address,
                // postal entries a street and IMs a handle. Entries without them are skipped.
                if (localDataType.Data1 == null && localDataType.Data2 == null) {
                    continue;
                }
                values = new ContentValues(2);
                values.put(Contacts.Organizations.TYPE, Integer.valueOf(localDataType.Type));
                if (localDataType.Type == Contacts.Organizations.TYPE_CUSTOM)
                    values.put(Contacts.Organizations.LABEL, localDataType.Label);
                values.put(Contacts.Organizations.COMPANY, localDataType.Data1);
                values.put(Contacts.Organizations.TITLE, localDataType.Data2);
                valuesList.add(values);
            }
            if (valuesList.size() > 0) {
                valuesArray = new ContentValues[valuesList.size()];
                valuesList.toArray(valuesArray);
                mContext.getContentResolver().bulkInsert(uri, valuesArray);
                valuesList.clear();
            }
        }

        // Phones
        if (newPhones.size() > 0) {
            uri = contactUri.buildUpon().appendPath("phones").build();
            valuesList = new ArrayList<ContentValues>();
            // Checking if datas must be added
            for (TDataType localDataType : newPhones) {
                if (localDataType.Data1 == null) {
                    continue;
                }
                values = new ContentValues(2);
                values.put(Contacts.People.Phones.TYPE, Integer.valueOf(localDataType.Type));
                if (localDataType.Type == Contacts.Phones.TYPE_CUSTOM)
                    values.put(Contacts.People.Phones.LABEL, localDataType.Label);
                values.put(Contacts.People.Phones.NUMBER, localDataType.Data1);
                valuesList.add(values);
            }
            if (valuesList.size() > 0) {
                valuesArray = new ContentValues[valuesList.size()];
                valuesList.toArray(valuesArray);
                mContext.getContentResolver().bulkInsert(uri, valuesArray);
                valuesList.clear();
            }
        }

        // ContactMethods
        uri = contactUri.buildUpon().appendPath("contact_methods").build();
        // valuesList is reused from the phone or organization step when it exists; otherwise it is
        // created only if some contact method is pending.
        if (valuesList == null && (newEmails.size() > 0 || newAddress.size() > 0 || newIms.size() > 0))
            valuesList = new ArrayList<ContentValues>();
        else if (valuesList != null)
            valuesList.clear();
        if (newEmails.size() > 0) {
            // Checking if datas must be added
            for (TDataType localDataType : newEmails) {
                if (localDataType.Data1 == null) {
                    continue;
                }
                values = new ContentValues(3);
                values.put(Contacts.People.ContactMethods.KIND, Integer.valueOf(android.provider.Contacts.KIND_EMAIL));
                values.put(Contacts.People.ContactMethods.TYPE, Integer.valueOf(localDataType.Type));
                if (localDataType.Type == Contacts.ContactMethods.TYPE_CUSTOM)
                    values.put(Contacts.People.ContactMethods.LABEL, localDataType.Label);
                values.put(Contacts.People.ContactMethods.DATA, localDataType.Data1);
                valuesList.add(values);
            }
        }
        if (newAddress.size() > 0) {
            // Checking if datas must be added
            for (TDataType localDataType : newAddress) {
                if (localDataType.Data3 == null) {
                    continue;
                }
                values = new ContentValues(3);
                values.put(Contacts.People.ContactMethods.KIND, Integer.valueOf(android.provider.Contacts.KIND_POSTAL));
                values.put(Contacts.People.ContactMethods.TYPE, Integer.valueOf(localDataType.Type));
                if (localDataType.Type == Contacts.ContactMethods.TYPE_CUSTOM)
                    values.put(Contacts.People.ContactMethods.LABEL, localDataType.Label);
                values.put(Contacts.People.ContactMethods.DATA, localDataType.Data3);
                valuesList.add(values);
            }
        }
        if (newIms.size() > 0) {
            // Checking if datas must be added
            for (TDataType localDataType : newIms) {
                if (localDataType.Data1 == null) {
                        continue;
                    }
                values = new ContentValues(4);
                values.put(Contacts.People.ContactMethods.KIND, Integer.valueOf(android.provider.Contacts.KIND_IM));
                values.put(Contacts.People.ContactMethods.TYPE, Integer.valueOf(localDataType.Type));
                if (localDataType.Type == Contacts.ContactMethods.TYPE_CUSTOM)
                    values.put(Contacts.People.ContactMethods.LABEL, localDataType.Label);
                values.put(Contacts.People.ContactMethods.DATA, localDataType.Data1);
                values.put(Contacts.People.ContactMethods.AUX_DATA, localDataType.Data2);
                valuesList.add(values);
            }
        }
        if (valuesList != null && valuesList.size() > 0) {
            valuesArray = new ContentValues[valuesList.size()];
            valuesList.toArray(valuesArray);
            mContext.getContentResolver().bulkInsert(uri, valuesArray);
            valuesList.clear();
        }
        // Broadcast after all inserts, so receivers see the finished contact.
        Intent intent = new Intent(ACTION_CREATE_CONTACT, contactUri);
        sendBroadcast(intent);

        long contactId = ContentUris.parseId(contactUri);
        // A legacy people row has one id, used here as both the contact id and the raw contact id.
        contactHandle = ContactAccessFactory.create(mContext, contactId, contactId);
        return contactHandle;
    }

    /**
     * Adds the contact without an account.
     */
    @Override
    public ContactHandle add(ContentValues a_CoreValues, List<ContentValues> a_DataKingValues) {
        return add(null, a_CoreValues, a_DataKingValues);
    }

    /**
     * Reads the people NAME by raw contact id, or by contact id when the raw id is not positive.
     * Returns null for a null handle, for ids that are not positive, or when no row exists.
     */
    @Override
    public String getName(ContactHandle a_ContactHandle) {
        String name = null;
        Cursor cursor = null;
        if (a_ContactHandle != null && a_ContactHandle.RawContactId > 0)
            cursor = mContext.getContentResolver().query(a_ContactHandle.getRawContactBasedUri(),
                new String[] { Contacts.People.NAME }, null, null, null);
        else if (a_ContactHandle != null && a_ContactHandle.ContactId > 0)
            cursor = mContext.getContentResolver().query(a_ContactHandle.getContactBasedUri(),
                new String[] { Contacts.People.NAME }, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    @Override
    public boolean willAgregateContact(ContactHandle a_ContactHandle, ContactField a_FieldNameValue) {
        return false;
    }

    @Override
    public boolean supportStructuredName() {
        return false;
    }

    @Override
    public boolean supportStructuredPostal() {
        return false;
    }

    @Override
    public boolean supportQuickContact() {
        return false;
    }

    @Override
    public void showQuickContact(View a_Target, ContactHandle a_ContactHandle) {
    }

    @Override
    public boolean supportMultiNotes() {
        return false;
    }

    /**
     * Starts an asynchronous people list query for a_Token. The handler is shared with
     * getContactsOfGroup and created on first use; a new query first cancels whatever was started
     * with the same token. A non-null a_Filter is URL-encoded into the filter URI, and null lists
     * everyone.
     */
    @Override
    public void startContactListQuery(int a_Token, Object a_Cookie, String a_Filter) {
        if (mNativeQueryHandler == null)
            mNativeQueryHandler = new ASyncQueryHandler(mContext);
        else
            mNativeQueryHandler.cancelOperation(a_Token);

        if (a_Filter == null)
            mNativeQueryHandler.startQuery(a_Token, a_Cookie, Contacts.People.CONTENT_URI, CONTACTS_PROJECTION,
                null, null, SORT_ORDER);
        else
            mNativeQueryHandler.startQuery(a_Token, a_Cookie,
                Uri.withAppendedPath(Contacts.People.CONTENT_FILTER_URI, Uri.encode(a_Filter)), CONTACTS_PROJECTION, null,
                null, SORT_ORDER);
    }

    /**
     * Performs a filtering query on the contact list depending on the letters that have been typed <br>
     * by the user <br>
     * 
     * @param matchingCharacters
     *            List of arrays containing the characters filtering the display name <br>
     * <br>
     *            example : <br>
     *            list.get(0) contains the set of characters to search in the first 'case' of the database <br>
     *            at position 0 <br>
     *            list.get(1) contains the set of characters to search in the second 'case' of the database <br>
     *            ... <br>
     * @param matchingNumber
     *            beginning of the phone number to match
     */
    @Override
    public Cursor getFilteredContactList(ArrayList<char[]> matchingCharacters, char[] matchingNumber) {

        // Builds two queries and merges them. The first finds people whose display name has, at
        // each position i, one of the characters in matchingCharacters.get(i); names are
        // lower-cased before the comparison, so the arrays should hold lower-case letters. The
        // second finds phones whose number, with spaces, dashes and dots removed, starts with
        // matchingNumber. Example: [['a','b'], ['c']] gives LOWER(SUBSTR(display_name,1,1)) IN (?,
        // ?) AND LOWER(SUBSTR(display_name,2,1)) IN (?) with arguments a, b, c.
        StringBuilder where = new StringBuilder("");
        ArrayList<String> nameArgs = new ArrayList<String>();
        if (matchingCharacters != null && matchingCharacters.size() > 0) {
            int nbCharToMatch = matchingCharacters.size();
            for (int i = 0; i < nbCharToMatch; i++) {
                where.append("LOWER(").append("SUBSTR(").append(Contacts.People.DISPLAY_NAME);
                where.append(",").append(i + 1).append(",1)) IN (");
                final char[] tab = (char[]) matchingCharacters.get(i);

                for (int j = 0; j < tab.length; j++) {
                    where.append("?");
                    nameArgs.add(String.valueOf(tab[j]));
                    if (j + 1 < tab.length)
                        where.append(", ");
                }
                where.append(")");

                if (i + 1 < (nbCharToMatch)) {
                    where.append(" AND ");
                }
            }
        }

        if (AppConfig.DEBUG)
            Log.d("MOBILEBACKUP_SRV", TAG + "startFilteredContactListQuery, where = " + where.toString());

        // With no character sets the where clause is empty and every person is returned; the phone
        // query likewise returns every phone when no number is given.
        Cursor curName = mContext.getContentResolver().query(Contacts.People.CONTENT_URI,
            CONTACTS_PROJECTION, where.toString(),
            nameArgs.isEmpty() ? null : nameArgs.toArray(new String[nameArgs.size()]), SORT_ORDER);

        where.delete(0, where.length());

        String[] phoneArgs = null;
        if (matchingNumber != null && matchingNumber.length > 0) {

            where.append(" ").append(
                "REPLACE(REPLACE(REPLACE(").append(Contacts.Phones.NUMBER).append(", ' ', ''), '-', ''), '.', '')");
            where.append(" LIKE ?");
            // Prefix match: the digits 12 become the pattern 12%.
            phoneArgs = new String[] { new String(matchingNumber) + "%" };
        }

        if (AppConfig.DEBUG)
            Log.d("MOBILEBACKUP_SRV", TAG + "startFilteredContactListQuery, where = " + where.toString());

        // Phone rows are sorted like the name list, with the primary phone first within each
        // person.
        Cursor curPhone = mContext.getContentResolver().query(Contacts.Phones.CONTENT_URI,
            new String[] { Contacts.Phones.PERSON_ID, Contacts.Phones.DISPLAY_NAME, Contacts.Phones.STARRED,
                    Contacts.Phones.NUMBER, Contacts.Phones.TYPE, Contacts.Phones.LABEL, Contacts.Phones._ID,
                    Contacts.Phones.PERSON_ID },
            where.toString(), phoneArgs, SORT_ORDER + ", isprimary DESC");

        // Both source cursors are closed once merged; the MatrixCursor keeps its own copy of the
        // rows.
        MatrixCursor mx =mergeNameAndPhoneCursor(curName, curPhone);

        if (curName != null)
            curName.close();
        if (curPhone != null)
            curPhone.close();

        return mx;
    }

    /**
     * Cancels through the shared handler. Before any query has created the handler, this does
     * nothing.
     */
    @Override
    public void cancelOperation(int a_Token) {
        if (mNativeQueryHandler != null) {
            mNativeQueryHandler.cancelOperation(a_Token);
        }
    }

    /**
     * Only selector 3 (starred) is understood here. It adds STARRED>? and uses the next entry of
     * a_SelectionArgs; other selectors are ignored. A null or empty a_Filter lists all people;
     * otherwise the people filter URI is used.
     */
    @Override
    public Cursor queryContactList(int[] a_Selection, String[] a_SelectionArgs, String a_Filter) {
        Cursor cursor;
        StringBuilder selection = new StringBuilder();
        if (a_Selection != null) {
            for (int select : a_Selection) {
                switch (select) {
                    case 3: // starred
                        if (selection.length() > 0)
                            selection.append(" AND ");
                        selection.append(Contacts.People.STARRED);
                        selection.append(">?");
                        break;
                }
            }
        }
        if (a_Filter == null || a_Filter.length() == 0) {
            cursor = mContext.getContentResolver().query(Contacts.People.CONTENT_URI, CONTACTS_PROJECTION,
                selection.toString(), a_SelectionArgs, SORT_ORDER);
        } else {
            cursor = mContext.getContentResolver().query(Uri.withAppendedPath(Contacts.People.CONTENT_FILTER_URI, Uri.encode(a_Filter)),
                    CONTACTS_PROJECTION, selection.toString(), a_SelectionArgs, SORT_ORDER);
        }
        return cursor;
    }

    /**
     * The account is ignored and every person is listed.
     */
    @Override
    public Cursor queryContactListByAccount(ContactAccount a_ContactAccount) {
        return queryContactList(null);
    }

    @Override
    public Cursor queryContactList(String a_Filter, int a_SortOrder) {
        return queryContactList(a_Filter, a_SortOrder, -1); // no LIMIT
    }

    /**
     * Sort 2 leaves ordering to the provider, 3 orders by row id, and anything else orders by
     * display name. addLimit applies a_iLimit, and the -1 passed by the two-argument overload
     * means no limit.
     */
    @Override
    public Cursor queryContactList(String a_Filter, int a_SortOrder, int a_iLimit) {
        Cursor cursor;
        String sortOrder = SORT_ORDER;

        switch (a_SortOrder) {
        case 2:
            sortOrder = null;
            break;
        case 3:
            sortOrder = "_id ASC";
            break;
        default:
            sortOrder = SORT_ORDER;
            break;
        }

        if (a_Filter == null || a_Filter.length() == 0) {
            cursor = mContext.getContentResolver().query(Contacts.People.CONTENT_URI, CONTACTS_PROJECTION, null,
                    null, addLimit(sortOrder, a_iLimit));
        } else {
            cursor = mContext.getContentResolver().query(Uri.withAppendedPath(Contacts.People.CONTENT_FILTER_URI, Uri.encode(a_Filter)),
                    CONTACTS_PROJECTION, null, null, addLimit(sortOrder, a_iLimit));
        }
        return cursor;
    }

    /**
     * The account is ignored.
     */
    @Override
    public Cursor queryContactListByAccount(ContactAccount a_ContactAccount, int[] a_Selection,
            String[] a_SelectionArgs, int a_SortOrder) {
        return queryContactList(a_Selection, a_SelectionArgs, a_SortOrder);
    }

    @Override
    public Cursor queryContactList(int[] a_Selection, String[] a_SelectionArgs, int a_SortOrder) {
        return queryContactList(a_Selection, a_SelectionArgs, a_SortOrder, -1);
    }

    /**
     * Returns person ids only. Selectors 3, 5 and 6 each add a "column > ?" term, ANDed together,
     * that uses a_SelectionArgs in the same order. Selector 2 switches to the members of the
     * system Contacts group, and any other selector makes the whole call return null. a_Selection
     * must be non-null. Example: {3, 5} with {"0", "0"} lists starred people contacted at least
     * once.
     */
    @Override
    public Cursor queryContactList(int[] a_Selection, String[] a_SelectionArgs, int a_SortOrder, int a_iLimit) {
        Cursor cursor;
        StringBuilder selection = new StringBuilder();
        String sortOrder = null;
        Uri uri = Contacts.People.CONTENT_URI;
        for (int select : a_Selection) {
            switch (select) {
            case 3: // starred
                if (selection.length() > 0)
                    selection.append(" AND ");
                selection.append(Contacts.People.STARRED);
                selection.append(">?");
                break;
            case 5: // times contacted
                if (selection.length() > 0)
                    selection.append(" AND ");
                selection.append(Contacts.People.TIMES_CONTACTED);
                selection.append(">?");
                break;
            case 6: // contact id
                if (selection.length() > 0)
                    selection.append(" AND ");
                // The id column is qualified with the table name taken from the people URI, giving
                // for example people._id>?.
                selection.append(Contacts.People.CONTENT_URI.getLastPathSegment());
                selection.append(".");
                selection.append(Contacts.People._ID);
                selection.append(">?");
                break;
            case 2: // system group
                uri = Uri.parse("content://contacts/groups/system_id/Contacts" + "/members");
                break;
            default:
                return null;
            }
        }

        // An unknown sort value leaves sortOrder null, which uses the provider's default order.
        switch (a_SortOrder) {
        case 0:
            sortOrder = Contacts.People.TIMES_CONTACTED + " DESC";
            break;
        case 1:
            sortOrder = Contacts.People.TIMES_CONTACTED + " DESC, " + Contacts.People.LAST_TIME_CONTACTED + " DESC";
            break;
        case 2:
            sortOrder = null;
            break;
        case 3:
            sortOrder = "_id ASC";
            break;
        }

        cursor = mContext.getContentResolver().query(uri, new String[] { Contacts.People._ID },
            selection.toString(), a_SelectionArgs, addLimit(sortOrder, a_iLimit));

        return cursor;
    }

    /**
     * Notes live on the people row, so they are blanked instead of deleted. Other kinds delete the
     * row at a_FieldUri and return true only when exactly one row was removed.
     */
    @Override
    public boolean deleteField(int a_Kind, Uri a_FieldUri) {
        if (a_Kind == 32) { // notes
            ContentValues value = new ContentValues(1);
            value.put(Contacts.People.NOTES, "");
            mContext.getContentResolver().update(a_FieldUri, value, null, null);
        } else if (mContext.getContentResolver().delete(a_FieldUri, null, null) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Delegates to manageField with mEmptyContactHandle, whose RawContactId decides between
     * manageField's insert path and its FieldUri update path. Returns true when a URI comes back.
     */
    @Override
    public boolean updateField(ContactField a_FieldValues) {
        boolean result;
        Uri field = manageField(mEmptyContactHandle, a_FieldValues);
        result = (field != null);
        return result;
    }

    /**
     * Handles only name (128) and photo (256). Both are addressed by a_FieldValues.RawContactId
     * through a handle built with contact id -1, and the broadcast uses that handle's
     * contact-based URI. Other kinds return false without touching anything.
     */
    @Override
    public boolean updateFirstField(ContactField a_FieldValues) {
        boolean result;
        switch (a_FieldValues.Kind) {
        case 128: { // name
            ContentValues values = new ContentValues(1);
            values.put(Contacts.People.NAME, a_FieldValues.Data1);
            // Retrieve contact ID
            ContactHandle contactHandle = ContactAccessFactory.create(mContext, -1, a_FieldValues.RawContactId);
            // Update
            mContext.getContentResolver().update(contactHandle.getRawContactBasedUri(), values, null, null);

            // Notify change
            Intent intent = new Intent(ACTION_UPDATE_CONTACT).setData(contactHandle.getContactBasedUri());
            sendBroadcast(intent);
            result = true;
            break;
        }
        case 256: { // photo
            ContactHandle contactHandle = ContactAccessFactory.create(mContext, -1, a_FieldValues.RawContactId);
            Contacts.People.setPhotoData(mContext.getContentResolver(), contactHandle.getRawContactBasedUri(),
                a_FieldValues.Blob);

            // Notify change
            Intent intent = new Intent(ACTION_UPDATE_CONTACT).setData(contactHandle.getContactBasedUri());
            sendBroadcast(intent);
            result = true;
            break;
        }
        default:
            if (AppConfig.DEBUG)
                Log.d("MOBILEBACKUP_SRV", TAG + "updateFirstField FIELD NOT MANAGED");
            result = false; // Others are not managed
        }
        return result;
    }

    /**
     * Stops at the first field that manageField rejects; fields added before it stay added. An
     * empty array returns true.
     */
    @Override
    public boolean addField(ContactHandle a_ContactHandle, ContactField[] a_FieldValues) {
        boolean result = true;
        for (int i = 0; i < a_FieldValues.length; ++i) {
            if (addField(a_ContactHandle, a_FieldValues[i]) == null) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the inserted row URI, the updated URI, or null when the field was not written.
     */
    @Override
    public Uri addField(ContactHandle a_ContactHandle, ContactField a_FieldValues) {
        Uri UriTemp = manageField(a_ContactHandle, a_FieldValues);
        return UriTemp;
    }

    /**
     * Private method for {@link #updateField} and {@link #addField} methods. Simply manages the differences between
     * update and insert actions.
     * 
     * @param a_ContactHandle
     * @param a_FieldValues
     * @return the new Uri if all is alright, or null pointer if not
     */
    private Uri manageField(ContactHandle a_ContactHandle, ContactField a_FieldValues) {
        // With a positive RawContactId a new row is inserted under that contact, except notes,
        // ringtone and voicemail, which update the people row. Otherwise a_FieldValues.FieldUri is updated, and exactly
        // one affected row counts as success. A null handle gives null.
        Uri UriTemp = null;
        ContentValues values = null;
        Uri contactUri = null;
        if (a_ContactHandle == null) {
            if (AppConfig.DEBUG)
                Log.d("MOBILEBACKUP_SRV", TAG + "manageField a_ContactHandle null");
            return UriTemp;
        }
        // add a field to an existing contact_id
        if (a_ContactHandle.RawContactId > 0)
            contactUri = a_ContactHandle.getRawContactBasedUri();
        // Each case fills values with platform columns. Type 0 (custom) keeps the label, and any
        // other type writes LABEL as null, so a rewrite clears an old custom label. The target URI
        // is set only when the handle has a positive raw id.
        switch (a_FieldValues.Kind) {
        case 16: // phone
            values = new ContentValues(4);
            values.put(Contacts.People.Phones.TYPE, Integer.valueOf(toNativeType(16,
                a_FieldValues.Type)));
            if (a_FieldValues.Type == 0) {
                values.put(Contacts.People.Phones.LABEL, a_FieldValues.Label);
            } else {
                values.putNull(Contacts.People.Phones.LABEL);
            }
            values.put(Contacts.People.Phones.NUMBER, a_FieldValues.Data1);

            values.put(Contacts.People.Phones.ISPRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0);
            // Set this phone as the contact's primary phone
            if (a_FieldValues.IsPrimary && a_FieldValues.RawContactId > 0 && a_FieldValues.Id > 0) {
                // Also points the person's PRIMARY_PHONE_ID at a_FieldValues.Id. This needs both
                // RawContactId and Id to be positive, and it runs before the phone row itself is
                // written.
                ContentValues value = new ContentValues(1);
                value.put(Contacts.People.PRIMARY_PHONE_ID, Long.valueOf(a_FieldValues.Id));
                mContext.getContentResolver().update(
                    Uri.withAppendedPath(Contacts.People.CONTENT_URI, Long.toString(a_FieldValues.RawContactId)),
                    value, null, null);
            }
            // Insert the phone in the db:
            if (a_ContactHandle.RawContactId > 0) {
                UriTemp = contactUri.buildUpon().appendPath("phones").build();
            }
            break;
        case 32: { // notes
            values = new ContentValues(2);
            values.put(Contacts.People.NOTES, a_FieldValues.Data1);

            if (a_ContactHandle.RawContactId > 0) {
                UriTemp = contactUri;
            }
            break;
        }
        case 8: // organization
            values = new ContentValues(5);
            values.put(Contacts.Organizations.TYPE, Integer.valueOf(toNativeType(8,
                a_FieldValues.Type)));
            if (a_FieldValues.Type == 0) {
                values.put(Contacts.Organizations.LABEL, a_FieldValues.Label);
            } else {
                values.putNull(Contacts.Organizations.LABEL);
            }
            values.put(Contacts.Organizations.COMPANY, a_FieldValues.Data1);
            values.put(Contacts.Organizations.TITLE, a_FieldValues.Data2);

            values.put(Contacts.Organizations.ISPRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0);

            if (a_ContactHandle.RawContactId > 0) {
                UriTemp = contactUri.buildUpon().appendPath("organizations").build();
            }
            break;
        case 1: // email
            values = new ContentValues(5);
            values.put(Contacts.People.ContactMethods.KIND, Integer.valueOf(android.provider.Contacts.KIND_EMAIL));
            values.put(Contacts.People.ContactMethods.TYPE, Integer.valueOf(toNativeType(1,
                a_FieldValues.Type)));
            if (a_FieldValues.Type == 0) {
                values.put(Contacts.People.ContactMethods.LABEL, a_FieldValues.Label);
            } else {
                values.putNull(Contacts.People.ContactMethods.LABEL);
            }
            values.put(Contacts.People.ContactMethods.DATA, a_FieldValues.Data1);

            values.put(Contacts.People.ContactMethods.ISPRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0);

            if (a_ContactHandle.RawContactId > 0) {
                UriTemp = contactUri.buildUpon().appendPath("contact_methods").build();
            }
            break;

        case 2: // postal
            values = new ContentValues(5);
            values.put(Contacts.People.ContactMethods.KIND, Integer.valueOf(android.provider.Contacts.KIND_POSTAL));
            values.put(Contacts.People.ContactMethods.TYPE, Integer.valueOf(toNativeType(2,
                a_FieldValues.Type)));
            if (a_FieldValues.Type == 0) {
                values.put(Contacts.People.ContactMethods.LABEL, a_FieldValues.Label);
            } else {
                values.putNull(Contacts.People.ContactMethods.LABEL);
            }
            values.put(Contacts.People.ContactMethods.DATA, a_FieldValues.Data1);

            values.put(Contacts.People.ContactMethods.ISPRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0);

            if (a_ContactHandle.RawContactId > 0) {
                UriTemp = contactUri.buildUpon().appendPath("contact_methods").build();
            }
            break;

        case 4: // IM
            values = new ContentValues(5);
            values.put(Contacts.People.ContactMethods.KIND, Integer.valueOf(android.provider.Contacts.KIND_IM));
            values.put(Contacts.People.ContactMethods.TYPE, Integer.valueOf(toNativeType(4,
                a_FieldValues.Type)));
            // IM rows keep no label column; the label only names a custom protocol through
            // toNativeProtocol.
            values.put(Contacts.People.ContactMethods.DATA, a_FieldValues.Data1);

            values.put(Contacts.People.ContactMethods.AUX_DATA, toNativeProtocol(a_FieldValues.Protocol,
                a_FieldValues.Label));
            values.put(Contacts.People.ContactMethods.ISPRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0);

            if (a_ContactHandle.RawContactId > 0) {
                UriTemp = contactUri.buildUpon().appendPath("contact_methods").build();
            }
            break;
        // These kinds are not written by this method and give null.
        case 64: // nickname
        case 128: // name
        case 256: // photo
        case 512: // URL
            return null;
        // The birthday becomes a BIRTHDAY extension row with Data1 as its value.
        case 1024: // birthday
            values = new ContentValues(1);
            values.put(Contacts.Extensions.NAME, EXTENSIONS_BIRTHDAY);
            values.put(Contacts.Extensions.VALUE, a_FieldValues.Data1);
            if (a_ContactHandle.RawContactId > 0) {
                UriTemp = contactUri.buildUpon().appendPath("extensions").build();
            }
            break;

        case 4096: { // custom ringtone
            values = new ContentValues(2);
            values.put(Contacts.People.CUSTOM_RINGTONE, a_FieldValues.Data1);
            // Setting a ringtone also turns send-to-voicemail off.
            values.put(Contacts.People.SEND_TO_VOICEMAIL, 0);
            if (a_ContactHandle.RawContactId > 0) {
                UriTemp = contactUri;
            }
            break;
        }
        case 8192: { // send to voicemail
            values = new ContentValues(1);
            // Data1 must hold an integer string; otherwise Integer.valueOf throws
            // NumberFormatException.
            values.put(Contacts.People.SEND_TO_VOICEMAIL, Integer.valueOf(a_FieldValues.Data1));
            if (a_ContactHandle.RawContactId > 0) {
                UriTemp = contactUri;
            }
            break;
        }
        default:
            return null;
        }
        if (values != null) {
            if (a_ContactHandle.RawContactId > 0) {
                // Notes, ringtone and voicemail update the people row in place and succeed only
                // when exactly one row changes.
                if (a_FieldValues.Kind != 32 && a_FieldValues.Kind != 4096 && a_FieldValues.Kind != 8192) {
                    if (AppConfig.DEBUG)
                        Log.d("MOBILEBACKUP_SRV", TAG + "manageField Insert");
                    // The insert returns the new row URI, or null if the provider refused it, and
                    // that value is the method's result.
                    UriTemp = mContext.getContentResolver().insert(UriTemp, values);
                } else {
                    if (mContext.getContentResolver().update(UriTemp, values, null, null) == 1) {
                        return UriTemp; // Success update
                    }
                    return null; // Failed update
                }
            } else {
                if (AppConfig.DEBUG)
                    Log.d("MOBILEBACKUP_SRV", TAG + "manageField Update");
                // Update path: a_FieldValues.FieldUri must point at the existing row, and exactly
                // one changed row counts as success.
                if (mContext.getContentResolver().update(a_FieldValues.FieldUri, values, null, null) == 1) {
                    // Success update
                    UriTemp = a_FieldValues.FieldUri;
                    return UriTemp;
                }
                return null; // Failed update
            }
        } 
        return UriTemp;
    }

    /**
     * Starts an asynchronous people query for a_Token, chosen by filter: 0 all, 1 with a primary
     * phone, 2 members of the system Contacts group, 3 starred, 4 members of the group groupName,
     * 5 contacted at least once, 7 birthday extension rows. Other filters start nothing, although
     * any pending query for the token has already been cancelled. sortOrderOption is appended
     * verbatim to the sort clause, so it must begin with a separator, for example ", _id ASC".
     */
    @Override
    public void getContactsOfGroup(int a_Token, Object a_Cookie, int filter, String groupName, 
            String sortOrderOption) {
        if (AppConfig.DEBUG)
            Log.d("MOBILEBACKUP", TAG + "getContactOfGroup, filter=" + filter + ", gp name=" + groupName);
        if (mNativeQueryHandler == null)
            mNativeQueryHandler = new ASyncQueryHandler(mContext);
        else
            mNativeQueryHandler.cancelOperation(a_Token);

        String sortOrder = SORT_ORDER;
        if (sortOrderOption != null) {
            sortOrder += sortOrderOption;
        }

        Uri mGroupUri;
        switch (filter) {
        case 0: // all contacts
            mNativeQueryHandler.startQuery(a_Token, null, Contacts.People.CONTENT_URI, CONTACTS_PROJECTION,
                null, null, sortOrder);
            break;
        case 1: // contacts with a phone number
            mNativeQueryHandler.startQuery(a_Token, null, Contacts.People.CONTENT_URI, CONTACTS_PROJECTION,
                Contacts.People.PRIMARY_PHONE_ID + " IS NOT NULL", null, sortOrder);
            break;
        case 2: // system contacts group
            mGroupUri = Uri.parse("content://contacts/groups/system_id/Contacts" + "/members");
            mNativeQueryHandler.startQuery(a_Token, null, mGroupUri,
                CONTACTS_PROJECTION, null, null, sortOrder);
            break;
        case 3: // favorites
            mNativeQueryHandler.startQuery(a_Token, null, Contacts.People.CONTENT_URI, CONTACTS_PROJECTION,
                Contacts.People.STARRED + "=1", null, sortOrder);
            break;
        case 4: // group by name
            mGroupUri = Uri.parse("content://contacts/groups/name/" + groupName + "/members");
            mNativeQueryHandler.startQuery(a_Token, null, mGroupUri, CONTACTS_PROJECTION,
                null, null, sortOrder);
            break;
        case 5: // contacted
            // Times contacted replaces the name order here; the option is still appended.
            sortOrder = Contacts.People.TIMES_CONTACTED + " DESC";
            if (sortOrderOption != null)
                sortOrder += sortOrderOption;
            mNativeQueryHandler.startQuery(a_Token, null, Contacts.People.CONTENT_URI, CONTACTS_PROJECTION,
                Contacts.People.TIMES_CONTACTED + ">0", null, sortOrder);
            break;
        case 7: // upcoming birthdays
            // Returns BIRTHDAY_PROJECTION rows instead of people rows, only for ten-character
            // values, with the nearest upcoming birthday first. sortOrderOption is not used.
            mNativeQueryHandler.startQuery(a_Token, null, Contacts.Extensions.CONTENT_URI,
                    BIRTHDAY_PROJECTION, Contacts.Extensions.NAME + "=? and length("
                        + Contacts.Extensions.VALUE + ") = 10 ", new String[] { EXTENSIONS_BIRTHDAY },
                    BIRTHDAY_ORDER_BY + " ASC");
            break;
        default:
            break;
        }
    }

    @Override
    public void getContactsOfGroupByAccount(ContactAccount a_ContactAccount, int a_Token, Object a_Cookie, int filter, String groupName,
            String sortOrderOption) {
        getContactsOfGroup(a_Token, a_Cookie, filter, groupName, sortOrderOption);
    }

    /**
     * Lists group names in name order, optionally leaving out the My Contacts and starred system
     * groups. With both flags the selection is name != ? and name != ?; with neither it is an
     * empty selection with an empty argument array.
     */
    @Override
    public Cursor getGroups(boolean excludeMyContacts, boolean excludeStarred) {
        StringBuilder selection = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<String>(2);
        if (excludeMyContacts) {
            selection.append(Contacts.Groups.NAME).append(" != ?");
            selectionArgs.add(GROUP_NAME_MY_CONTACTS);
        }
        if (excludeStarred) {
            if (excludeMyContacts)
                selection.append(" and ");
            selection.append(Contacts.Groups.NAME).append(" != ?");
            selectionArgs.add(GROUP_NAME_STARRED);
        }
        return mContext.getContentResolver().query(Contacts.Groups.CONTENT_URI, GROUPS_PROJECTION, selection.toString(),
                selectionArgs.toArray(new String[selectionArgs.size()]), Contacts.GroupsColumns.NAME + " ASC");
    }

    /**
     * A missing row reads as not starred, and any positive STARRED value counts as starred.
     */
    @Override
    public boolean isStarred(ContactHandle a_ContactHandle) {
        Assert.assertNotNull(a_ContactHandle);
        boolean result;
        int starred = 0;
        Cursor cursor = mContext.getContentResolver().query(a_ContactHandle.getRawContactBasedUri(),
            new String[] { Contacts.People.STARRED }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                starred = cursor.getInt(0);
            cursor.close();
        }
        result = starred > 0;
        return result;
    }
    
    @Override
    public boolean setContactStarred(ContactHandle a_ContactHandle, boolean a_Favorite) {
        return setStarred(a_ContactHandle, a_Favorite);
    }

    /**
     * Needs a positive raw id, and returns true only when exactly one people row changed.
     */
    @Override
    public boolean setStarred(ContactHandle a_ContactHandle, boolean a_Favorite) {
        boolean result;
        if (a_ContactHandle == null || a_ContactHandle.RawContactId <= 0) {
            result = false;
        } else {
            ContentValues values = new ContentValues(1);
            values.put(Contacts.People.STARRED, a_Favorite ? 1L : 0L);
            result = (mContext.getContentResolver().update(a_ContactHandle.getRawContactBasedUri(), values, null, null) == 1);
        }
        return result;
    }

    /**
     * Looks up a person through the platform's phone-number filter URL and takes the first match.
     * An empty number, "-1", or no match gives mEmptyContactHandle.
     */
    @Override
    public ContactHandle getContactHandleWithPhoneNumber(String a_Number) {
        ContactHandle oContactIds;
        long contactId;
        oContactIds = mEmptyContactHandle;

        if (TextUtils.isEmpty(a_Number) || a_Number.equals("-1"))
            return oContactIds;
        Cursor cursor = mContext.getContentResolver().query(
                Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, a_Number),
                new String[] { Contacts.Phones.PERSON_ID }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactId = cursor.getLong(0);
                oContactIds = ContactAccessFactory.create(mContext, contactId, contactId);
            }
            cursor.close();
        }
        return oContactIds;
    }

    /**
     * Suffix match: spaces and dashes are removed from stored numbers, and the result must end
     * with a_Number; for example 5678 matches 12 34-5678. Only the first row is used, so a short
     * suffix can match any one of several people.
     */
    @Override
    public ContactHandle getContactHandleWithPhoneNoPrefix(String a_Number) {
        ContactHandle oContactIds;
        oContactIds = mEmptyContactHandle;
        if (TextUtils.isEmpty(a_Number) || a_Number.equals("-1"))
            return oContactIds;
        // Match numbers ending with a_Number, ignoring spaces and dashes
        Cursor phonesCursor = mContext.getContentResolver().query(Contacts.Phones.CONTENT_URI,
                new String[] { Contacts.Phones.PERSON_ID },
                " replace(replace(" + Contacts.Phones.NUMBER + ", ' ', ''), '-', '') LIKE ?",
                new String[] { "%" + a_Number }, null);
        long contactId;
        if (phonesCursor != null) {
            if (phonesCursor.moveToFirst()) {
                contactId = phonesCursor.getLong(0);
                oContactIds = ContactAccessFactory.create(mContext, contactId, contactId);
            }
            phonesCursor.close();
        }
        return oContactIds;
    }

    /**
     * Matches an IM handle exactly against IM-kind contact methods; the first person found wins.
     */
    @Override
    public ContactHandle getContactHandleWithIm(String value) {
        ContactHandle oContactIds;
        long contactId;

        oContactIds = mEmptyContactHandle;

        Cursor cur = mContext.getContentResolver().query(
                Contacts.ContactMethods.CONTENT_URI,
                new String[] { Contacts.ContactMethods.PERSON_ID },
                Contacts.ContactMethods.KIND + "=? AND " + Contacts.ContactMethods.DATA + "=?",
                new String[] { Integer.toString(android.provider.Contacts.KIND_IM), value }, null);

        if (cur != null) {
            if (cur.moveToFirst()) {
                contactId = cur.getLong(0);
                oContactIds = ContactAccessFactory.create(mContext, contactId, contactId);
            }
            cur.close();
        }
        return oContactIds;
    }

    /**
     * Returns every BIRTHDAY extension row with its person id, in provider order; the caller
     * closes the cursor.
     */
    @Override
    public Cursor queryBirthdays() {
        String projection[] = { Contacts.Extensions.PERSON_ID, Contacts.Extensions.VALUE };
        String selection = Contacts.Extensions.NAME + "=?";
        String[] selectionArgs = { EXTENSIONS_BIRTHDAY };
        Cursor cursor = mContext.getContentResolver().query(Contacts.Extensions.CONTENT_URI,
            projection, selection, selectionArgs, null);
        return cursor;
    }

    /**
     * The account is ignored.
     */
    @Override
    public int getCount(ContactAccount a_Account) {
        return getCount();
    }
    
    /**
     * Counts people rows; for an empty cursor moveToFirst fails and the count stays 0.
     */
    @Override
    public int getCount() {
        int count = 0;
        Cursor cursor;
        cursor = mContext.getContentResolver().query(
            Contacts.People.CONTENT_URI,
             new String[] {Contacts.People._ID}, null, null, null);
        if (cursor.moveToFirst()) {
            count = cursor.getCount();
        }
        cursor.close();
        return count;
    }

    /**
     * Checks ContactId, while getFields builds its URIs from RawContactId, which is the same
     * people id in this provider. Only phone rows (bit 0x10) are counted.
     */
    @Override
    public boolean hasPhoneNumber(ContactHandle a_ContactHandle) {
        boolean result;
        if (a_ContactHandle == null || a_ContactHandle.ContactId <= 0) {
            if (AppConfig.DEBUG)
                Log.d("MOBILEBACKUP", TAG + "Contact id:" + (a_ContactHandle == null ? "null" : a_ContactHandle.ContactId));
            result = false;
        } else {
            ContactFieldsIterator iterator = getFields(a_ContactHandle, 16L);
            result = (iterator.getCount() > 0);
            iterator.close();
        }
        return result;
    }

    @Override
    public boolean isContactExist(ContactHandle a_ContactHandle) {
        boolean result;
        // A null handle or a negative raw id short-circuits to false. Zero and positive ids are looked up.
        if (a_ContactHandle == null || a_ContactHandle.RawContactId < 0) {
            result = false;
        } else {
            Cursor contactCursor = mContext.getContentResolver().query(a_ContactHandle.getRawContactBasedUri(),
                new String[] { Contacts.People._ID }, null, null, null);
            try {
                // On a fresh cursor moveToNext lands on the first row, so the result is true
                // exactly when the row exists.
                result = contactCursor.moveToNext();
            } finally {
                if (contactCursor != null) {
                    contactCursor.close();
                }
            }
        }
        return result;
    }

    @Override
    public boolean supportVcard() {
        return false;
    }

    @Override
    public void sendAsVcard(ContactHandle a_ContactHandle) {
    }

    /**
     * Selector 5 with "0" selects people contacted more than zero times, in provider order (sort
     * 2). Each one is reset to 0 in turn, and the result is the number of rows updated.
     */
    @Override
    public int resetTimesContacted() {
        int res = 0;
        Cursor contactedCursor = queryContactList(new int[] { 5 }, new String[] { "0" }, 2);
        try {
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(Contacts.People.TIMES_CONTACTED, Integer.valueOf(0));
            while (contactedCursor.moveToNext()) {
                res += mContext.getContentResolver().update(
                    ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactedCursor.getLong(0)),
                    contentValues, null, null);
            }
        } finally {
            if (contactedCursor != null)
                contactedCursor.close();
        }
        return res;
    }

    /**
     * Finds people whose NAME equals one of displayNames exactly (binary collation, so case
     * matters) and whose id is not in alreadyMatchedContacts. Example: ids {3, 7} with names A and
     * B give people._id not in (3,7) AND (name collate binary ='A' or name collate binary ='B').
     * Each name is written into the SQL literal through doubleQuote instead of being bound as an
     * argument.
     */
    @Override
    public Cursor queryPerfectMatches(Set<Long> alreadyMatchedContacts, String[] displayNames) {
        int len = displayNames.length;

        Cursor result;
        StringBuilder whereClause = new StringBuilder(len * 20);
        whereClause.append(" people.").append(Contacts.People._ID).append(" not in (")
                .append(TextUtils.join(",", alreadyMatchedContacts)).append(") AND (");
        for (int i = 0; i < len; i++) {
            if (i != 0) {
                whereClause.append(" or ");
            }
            whereClause.append(Contacts.People.NAME);
            whereClause.append(" collate binary ");
            whereClause.append("='");
            doubleQuote(whereClause, displayNames[i]);
            whereClause.append("'");
        }
        whereClause.append(")");

        if (AppConfig.DEBUG)
            Log.d("MOBILEBACKUP", TAG + "whereClause=" + whereClause);

        final String[] projection = { Contacts.People._ID,
                    Contacts.People.NAME };
        result = mContext.getContentResolver().query(Contacts.People.CONTENT_URI, projection,
            whereClause.toString(), null, Contacts.People.NAME + " collate binary ASC");
        return result;
    }

    /**
     * Returns the id and name of every person whose id is not in alreadyMatchedContacts, sorted by
     * name.
     */
    @Override
    public Cursor queryPartialMatches(Set<Long> alreadyMatchedContacts) {
        Cursor result;
        String notIn = "people." + Contacts.People._ID + " not in ("
                + TextUtils.join(",", alreadyMatchedContacts) + ")";
        final String[] projection = { Contacts.People._ID,
                    Contacts.People.NAME };
        result = mContext.getContentResolver().query(Contacts.People.CONTENT_URI, projection, notIn, null,
            Contacts.People.NAME + " ASC");
        return result;
    }

    /**
     * One receiver gets the create, update and delete broadcasts, restricted to intents typed as a
     * legacy person item. The MIME type is a platform constant, so a malformed-type exception is
     * turned into an AssertionError.
     */
    @Override
    public void registerContactBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        if (AppConfig.DEBUG)
            Log.d("MOBILEBACKUP", TAG + "Registering broadcast receiver for contact creation, update, deletion");
        IntentFilter intentFilter = new IntentFilter(ACTION_CREATE_CONTACT);
        intentFilter.addAction(ACTION_UPDATE_CONTACT);
        intentFilter.addAction(ACTION_DELETE_CONTACT);
        try {
            intentFilter.addDataType(Contacts.People.CONTENT_ITEM_TYPE);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        mContext.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public boolean isPhoneAvailableInQueries() {
        return true;
    }

    /**
     * Builds a JID for each phone of type 2 whose person has no IM contact method with the fixed
     * encoded protocol and a handle ending in serviceName. Each number goes through getJID, and
     * "@" plus serviceName is appended when serviceName is non-empty. Returns null when the query
     * yields no cursor or no rows.
     */
    @Override
    public String[] getUnsubscribedContactPhones(String serviceName) {
        String[] result = null;

        int pos = 0;

        // Mobile phones of contacts without a matching Jabber address for the service
        String whereClause = "type=2 AND "
                + Contacts.People.CONTENT_URI.getLastPathSegment()
                + "._id NOT IN (SELECT contact_methods.person FROM contact_methods WHERE contact_methods.aux_data='pre:7' AND contact_methods.data LIKE ?)";

        Cursor cur = mContext.getContentResolver().query(Contacts.Phones.CONTENT_URI,
            new String[] { Contacts.Phones.NUMBER }, whereClause, new String[] { "%" + serviceName }, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                result = new String[cur.getCount()];
                StringBuilder builder = new StringBuilder();
                do {
                    // Format the JID
                    final String phoneJID = getJID(cur.getString(0));
                    if (builder.length() > 0) {
                        builder.delete(0, builder.length());
                    }
                    builder.append(phoneJID);
                    if (serviceName != null && TextUtils.isEmpty(serviceName) == false) {
                        builder.append("@");
                        builder.append(serviceName);
                    }
                    result[pos] = builder.toString();
                    if (AppConfig.DEBUG)
                        Log.d("MOBILEBACKUP", TAG + "getUnsubscribedContactPhones: " + pos + " generated jid "
                                + builder.toString());
                    ++pos;
                } while (cur.moveToNext() && pos < result.length);
                cur.close();
            } else {
                if (AppConfig.DEBUG)
                    Log.e("MOBILEBACKUP", TAG + "getUnsubscribedContactPhones: could not move to first in cursor");
                cur.close();
                result = null;
            }
        }
        return result;
    }

    /**
     * The accounts are ignored; all fields come from getFields for the person.
     */
    @Override
    public ContactFieldsIterator getAllFields(ContactHandle contactHandle, long fieldsKinds,
            ContactAccount[] a_arrayContactAccount) {
        return getFields(contactHandle, fieldsKinds);
    }

    @Override
    public ContactFieldsIterator getAllFields(ContactHandle contactHandle, long fieldsKinds, int type,
            ContactAccount[] a_arrayContactAccount) {
        return getFields(contactHandle, fieldsKinds, type);
    }

    /**
     * Nothing is deleted for any account, and the count is always 0.
     */
    @Override
    public int deleteAllContacts(ContactAccount account) {
        return 0;
    }

    /**
     * The argument is compared with the photos' PERSON_ID column, so it selects that person's
     * photo. Returns the first blob, or null when there is no row or the value is NULL.
     */
    @Override
    public byte[] getPhotoData(long photoId) {
        final Cursor photoDataCursor = mContext.getContentResolver().query(Contacts.Photos.CONTENT_URI,
                new String[] { Contacts.Photos.DATA }, Contacts.Photos.PERSON_ID + "=" + photoId, null, null);
        byte[] data = null;
        if (photoDataCursor != null) {
            if (photoDataCursor.moveToFirst() && !photoDataCursor.isNull(0))
                data = photoDataCursor.getBlob(0);
            photoDataCursor.close();
        }
        return data;
    }

    /**
     * Walks the cursors in the fixed order phones, contact methods, people, photo, organizations,
     * extensions. It yields one ContactField15 per row, and two for the people row when both name
     * and notes are requested. mCurrentCursor names the cursor positioned on the row that next()
     * will read, and mHasNext says whether such a row exists. Exhausted cursors are closed and
     * nulled as the walk passes them, so close() is needed only if iteration stops early.
     */
    public class ContactFieldsIterator15 implements ContactFieldsIterator {
        private static final int CURSOR_NONE = 0;
        private static final int CURSOR_PHONE = 1;
        private static final int CURSOR_METHODS = 2;
        private static final int CURSOR_PEOPLE = 3;
        private static final int CURSOR_PHOTO = 4;
        private static final int CURSOR_ORG = 5;
        private static final int CURSOR_EXTENSIONS = 6;

        private Cursor mPhonesCursor;
        private final Uri mPhonesUri;

        private Cursor mMethodsCursor;
        private final Uri mMethodsUri;

        private Cursor mPeopleCursor;
        private final Uri mPeopleUri;

        private Cursor mPhotoCursor;
        private final Uri mPhotoUri;
        private Cursor mOrgCursor;
        private final Uri mOrgUri;
        private Cursor mExtensionsCursor;
        private final Uri mExtensionsUri;
        /**
         * True until the name has been emitted from the people row, so the next visit emits the
         * notes.
         */
        private boolean mPeopleName;
        private final long mFieldsKinds;

        private int mCurrentCursor;
        private boolean mHasNext;

        /**
         * Positions the first non-empty cursor on its first row. The cursors after it stay before
         * their first row, so next() can call moveToNext on them to reach row 0. If every cursor
         * is null or empty, close() leaves the iterator with nothing to return.
         */
        public ContactFieldsIterator15(Cursor a_PhonesCursor, Uri a_PhonesUri, Cursor a_MethodsCursor,
                Uri a_MethodsUri, Cursor a_PeopleCursor, Uri a_PeopleUri, Cursor a_PhotoCursor, Uri a_PhotoUri,
                Cursor a_OrgCursor, Uri a_OrgUri, Cursor a_ExtensionsCursor, Uri a_ExtensionsUri, long a_FieldsKinds) {
            mPhonesCursor = a_PhonesCursor;
            mMethodsCursor = a_MethodsCursor;
            mPeopleCursor = a_PeopleCursor;
            mPhotoCursor = a_PhotoCursor;
            mOrgCursor = a_OrgCursor;
            mExtensionsCursor = a_ExtensionsCursor;

            mPhonesUri = a_PhonesUri;
            mMethodsUri = a_MethodsUri;
            mPeopleUri = a_PeopleUri;
            mPhotoUri = a_PhotoUri;
            mOrgUri = a_OrgUri;
            mExtensionsUri = a_ExtensionsUri;

            mPeopleName = true;

            mFieldsKinds = a_FieldsKinds;

            if (mPhonesCursor != null && mPhonesCursor.moveToFirst()) {
                mHasNext = true;
                mCurrentCursor = CURSOR_PHONE;
            } else if (mMethodsCursor != null && mMethodsCursor.moveToFirst()) {
                mHasNext = true;
                if (mPhonesCursor != null) {
                    mPhonesCursor.close();
                    mPhonesCursor = null;
                }
                mCurrentCursor = CURSOR_METHODS;
            } else if (mPeopleCursor != null && mPeopleCursor.moveToFirst()) {
                mHasNext = true;
                if (mMethodsCursor != null) {
                    mMethodsCursor.close();
                    mMethodsCursor = null;
                }
                mCurrentCursor = CURSOR_PEOPLE;
            } else if (mPhotoCursor != null && mPhotoCursor.moveToFirst()) {
                mHasNext = true;
                if (mPeopleCursor != null) {
                    mPeopleCursor.close();
                    mPeopleCursor = null;
                }
                mCurrentCursor = CURSOR_PHOTO;
            } else if (mOrgCursor != null && mOrgCursor.moveToFirst()) {
                mHasNext = true;
                if (mPhotoCursor != null) {
                    mPhotoCursor.close();
                    mPhotoCursor = null;
                }
                mCurrentCursor = CURSOR_ORG;
            } else if (mExtensionsCursor != null && mExtensionsCursor.moveToFirst()) {
                mHasNext = true;
                if (mOrgCursor != null) {
                    mOrgCursor.close();
                    mOrgCursor = null;
                }
                mCurrentCursor = CURSOR_EXTENSIONS;
            } else
                close();

        }

        @Override
        public void close() {
            if (mPhonesCursor != null)
                mPhonesCursor.close();
            if (mMethodsCursor != null)
                mMethodsCursor.close();
            if (mPeopleCursor != null)
                mPeopleCursor.close();
            if (mPhotoCursor != null)
                mPhotoCursor.close();
            if (mOrgCursor != null)
                mOrgCursor.close();
            if (mExtensionsCursor != null)
                mExtensionsCursor.close();
            mPhonesCursor = null;
            mMethodsCursor = null;
            mPeopleCursor = null;
            mPhotoCursor = null;
            mOrgCursor = null;
            mExtensionsCursor = null;
            mCurrentCursor = CURSOR_NONE;
            mHasNext = false;
        }

        /**
         * Sums the row counts of the cursors still open, so tables already exhausted by next() no
         * longer count. The people row adds its count once when either the name bit or the notes
         * bit is set.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (mPhonesCursor != null)
                count += mPhonesCursor.getCount();
            if (mMethodsCursor != null)
                count += mMethodsCursor.getCount();
            if (mPeopleCursor != null) {
                if ((mFieldsKinds & 0x80L) == 0x80L)
                    count += mPeopleCursor.getCount();
                else if ((mFieldsKinds & 0x20L) == 0x20L)
                    count += mPeopleCursor.getCount();
            }
            if (mPhotoCursor != null)
                count += mPhotoCursor.getCount();
            if (mOrgCursor != null)
                count += mOrgCursor.getCount();
            if (mExtensionsCursor != null)
                count += mExtensionsCursor.getCount();
            return count;
        }

        @Override
        public boolean hasNext() {
            return mHasNext;
        }

        /**
         * Fills a field from the current cursor's row, then advances. The current cursor moves
         * first. When it runs out, it is closed and the next non-null cursor in order is tried,
         * moving from before its first row onto row 0. Returns null once nothing is left.
         */
        @Override
        public ContactField next() {
            ContactField15 contactField = null;
            if (!mHasNext)
                return null;
            contactField = new ContactField15();
            switch (mCurrentCursor) {
            case CURSOR_PHONE:
                contactField.initWithPhonesCursor(mPhonesCursor, mPhonesUri);
                break;
            case CURSOR_METHODS:
                contactField.initWithMethodsCursor(mMethodsCursor, mMethodsUri);
                break;
            case CURSOR_PEOPLE:
                if (mPeopleName != false && (mFieldsKinds & 0x80L) == 0x80L) {
                    // Name first; the notes are read from the same row on the next call
                    contactField.initWithPeopleCursor(mPeopleCursor, mPeopleUri, mPeopleName);
                    mPeopleName = false;
                    if ((mFieldsKinds & 0x20L) == 0x20L) {
                        return contactField;
                    }
                } else if ((mFieldsKinds & 0x20L) == 0x20L) {
                    // Reached when only notes are requested, or on the second visit after the
                    // name; the notes come from the same row.
                    contactField.initWithPeopleCursor(mPeopleCursor, mPeopleUri, false);
                }
                break;
            case CURSOR_PHOTO:
                contactField.initWithPhotoCursor(mPhotoCursor, mPhotoUri);
                break;
            case CURSOR_ORG:
                contactField.initWithOrgCursor(mOrgCursor, mOrgUri);
                break;
            case CURSOR_EXTENSIONS:
                contactField.initWithExtensionsCursor(mExtensionsCursor, mExtensionsUri);
                break;
            default:
                return null;
            }
            // Reset before advancing, so a fully exhausted walk ends with mHasNext false and
            // CURSOR_NONE.
            mHasNext = false;
            mCurrentCursor = CURSOR_NONE;
            if (mPhonesCursor != null) {
                mHasNext = mPhonesCursor.moveToNext();
                if (!mHasNext) {
                    mPhonesCursor.close();
                    mPhonesCursor = null;
                } else
                    mCurrentCursor = CURSOR_PHONE;
            }
            if (!mHasNext && mMethodsCursor != null) {
                mHasNext = mMethodsCursor.moveToNext();
                if (!mHasNext) {
                    mMethodsCursor.close();
                    mMethodsCursor = null;
                } else
                    mCurrentCursor = CURSOR_METHODS;
            }

            if (!mHasNext && mPeopleCursor != null) {
                mHasNext = mPeopleCursor.moveToNext();
                if (!mHasNext) {
                    mPeopleCursor.close();
                    mPeopleCursor = null;
                } else
                    mCurrentCursor = CURSOR_PEOPLE;
            }

            if (!mHasNext && mPhotoCursor != null) {
                mHasNext = mPhotoCursor.moveToNext();
                if (!mHasNext) {
                    mPhotoCursor.close();
                    mPhotoCursor = null;
                } else
                    mCurrentCursor = CURSOR_PHOTO;
            }

            if (!mHasNext && mOrgCursor != null) {
                mHasNext = mOrgCursor.moveToNext();
                if (!mHasNext) {
                    mOrgCursor.close();
                    mOrgCursor = null;
                } else
                    mCurrentCursor = CURSOR_ORG;
            }

            if (!mHasNext && mExtensionsCursor != null) {
                mHasNext = mExtensionsCursor.moveToNext();
                if (!mHasNext) {
                    mExtensionsCursor.close();
                    mExtensionsCursor = null;
                } else
                    mCurrentCursor = CURSOR_EXTENSIONS;
            }

            return contactField;
        }

        /**
         * Removal is not supported, and calling it does nothing.
         */
        @Override
        public void remove() {
            // No remove
        }
    }

    /**
     * Fills the inherited ContactField members from one row of a legacy table. It converts kinds
     * and types to the app numbering and builds FieldUri from the given base URI and the row id.
     */
    public class ContactField15 extends ContactField {

        /**
         * Phones are kind 16; FieldUri is the row under the person's phones directory.
         */
        public void initWithPhonesCursor(Cursor a_PhonesCursor, Uri a_PhonesUri) {
            Kind = 16;
            Type = toContactAccessType(Kind, a_PhonesCursor.getInt(PHONES_TYPE_COLUMN));
            Data1 = a_PhonesCursor.getString(PHONES_NUMBER_COLUMN);
            Label = a_PhonesCursor.getString(PHONES_LABEL_COLUMN);
            IsPrimary = (a_PhonesCursor.getInt(PHONES_ISPRIMARY_COLUMN) == 1) ? true : false;
            Id = a_PhonesCursor.getLong(PHONES_ID_COLUMN);
            FieldUri = ContentUris.withAppendedId(a_PhonesUri, Id);
        }

        /**
         * Kind comes from the row's KIND. Only IM rows decode AUX_DATA into Protocol, while Data2
         * keeps the raw encoded string for every kind.
         */
        public void initWithMethodsCursor(Cursor a_MethodsCursor, Uri a_MethodsUri) {
            Kind = toContactAccessKind(a_MethodsCursor.getInt(METHODS_KIND_COLUMN));
            Label = a_MethodsCursor.getString(METHODS_LABEL_COLUMN);
            Data1 = a_MethodsCursor.getString(METHODS_DATA_COLUMN);
            Data2 = a_MethodsCursor.getString(METHODS_AUX_DATA_COLUMN);
            if (Kind == 4) // IM
                Protocol = toContactAccessProtocol(Data2);
            Type = toContactAccessType(Kind, a_MethodsCursor.getInt(METHODS_TYPE_COLUMN));
            IsPrimary = (a_MethodsCursor.getInt(METHODS_ISPRIMARY_COLUMN) == 1) ? true : false;
            Id = a_MethodsCursor.getLong(METHODS_ID_COLUMN);
            FieldUri = ContentUris.withAppendedId(a_MethodsUri, Id);
        }

        /**
         * The Uri argument is the person URI that getFields passes. Id is the person id parsed
         * from its last segment, and name and notes share the same FieldUri. a_Name selects kind
         * 128 (name) or 32 (notes).
         */
        public void initWithPeopleCursor(Cursor a_PeopleCursor, Uri a_MethodsUri, boolean a_Name) {
            if (a_Name) {
                Kind = 128;
                Data1 = a_PeopleCursor.getString(PEOPLE_NAME_COLUMN);
                Id = Long.parseLong(a_MethodsUri.getLastPathSegment());
                FieldUri = a_MethodsUri;
            } else {
                Kind = 32;
                Data1 = a_PeopleCursor.getString(PEOPLE_NOTES_COLUMN);
                Id = Long.parseLong(a_MethodsUri.getLastPathSegment());
                FieldUri = a_MethodsUri;
            }
        }

        /**
         * FieldUri points into the top-level photos table by photo row id.
         */
        public void initWithPhotoCursor(Cursor a_PhotoCursor, Uri a_PhotoUri) {
            Id = a_PhotoCursor.getLong(PHOTO_ID_COLUMN);
            Kind = 256;
            Blob = a_PhotoCursor.getBlob(PHOTO_DATA_COLUMN);
            FieldUri = ContentUris.withAppendedId(a_PhotoUri, Id);
        }

        /**
         * Organization rows keep the company in Data1 and the title in Data2, as manageField
         * writes them.
         */
        public void initWithOrgCursor(Cursor a_OrgCursor, Uri a_OrgUri) {
            Id = a_OrgCursor.getLong(ORG_ID_COLUMN);
            Kind = 8;
            Type = toContactAccessType(Kind, a_OrgCursor.getInt(COMPANY_TYPE_COLUMN));
            Label = a_OrgCursor.getString(COMPANY_LABEL_COLUMN);
            Data1 = a_OrgCursor.getString(COMPANY_COLUMN);
            Data2 = a_OrgCursor.getString(TITLE_COLUMN);
            IsPrimary = (a_OrgCursor.getInt(COMPANY_IS_PRIMARY_COLUMN) == 1) ? true : false;
            Id = a_OrgCursor.getLong(ORG_ID_COLUMN);
            FieldUri = ContentUris.withAppendedId(a_OrgUri, Id);

        }

        /**
         * The birthday value is read as stored, without parsing the date.
         */
        public void initWithExtensionsCursor(Cursor a_ExtensionsCursor, Uri a_ExtensionsUri) {
            Id = a_ExtensionsCursor.getLong(EXTENSIONS_ID_COLUMN);
            Kind = 1024;
            Data1 = a_ExtensionsCursor.getString(EXTENSIONS_VALUE_COLUMN);
            FieldUri = ContentUris.withAppendedId(a_ExtensionsUri, Id);
        }
    }
}
