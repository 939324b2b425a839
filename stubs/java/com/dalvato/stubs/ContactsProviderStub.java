package com.dalvato.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in for the Android contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It stores raw contacts, their data rows, groups and account settings in an
 * in-memory SQLite database. Contacts are not aggregated: each raw contact is its own contact and
 * the contacts view is derived from the raw contacts that are not deleted. Each change of a raw
 * contact or of its data rows raises its version, and marks it dirty unless the caller is a sync
 * adapter (CALLER_IS_SYNCADAPTER); a raw contact deleted by a sync adapter is removed with its
 * data, otherwise it is only flagged deleted. The account_name and account_type query parameters
 * of a raw contacts URI filter the rows and fill the account of an inserted raw contact.
 * Only the paths the contacts code calls are served: raw_contacts, data, contacts (by id or lookup
 * key), phone_lookup, groups, settings and applyBatch.
 */
public class ContactsProviderStub extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT_ID = 2;
    private static final int DATA = 3;
    private static final int DATA_ID = 4;
    private static final int CONTACTS = 5;
    private static final int CONTACT_ID = 6;
    private static final int CONTACT_LOOKUP = 7;
    private static final int CONTACT_LOOKUP_ID = 8;
    private static final int PHONE_LOOKUP = 9;
    private static final int GROUPS = 10;
    private static final int GROUP_ID = 11;
    private static final int SETTINGS = 12;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        sMatcher.addURI(a, "raw_contacts", RAW_CONTACTS);
        sMatcher.addURI(a, "raw_contacts/#", RAW_CONTACT_ID);
        sMatcher.addURI(a, "data", DATA);
        sMatcher.addURI(a, "data/#", DATA_ID);
        sMatcher.addURI(a, "contacts", CONTACTS);
        sMatcher.addURI(a, "contacts/#", CONTACT_ID);
        sMatcher.addURI(a, "contacts/lookup/*", CONTACT_LOOKUP);
        sMatcher.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP_ID);
        sMatcher.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        sMatcher.addURI(a, "groups", GROUPS);
        sMatcher.addURI(a, "groups/#", GROUP_ID);
        sMatcher.addURI(a, "settings", SETTINGS);
    }

    private static final String NAME_OF_RAW = "(SELECT COALESCE(n.data1, TRIM(COALESCE(n.data4 || ' ', '')"
            + " || COALESCE(n.data2 || ' ', '') || COALESCE(n.data5 || ' ', '') || COALESCE(n.data3 || ' ', '')"
            + " || COALESCE(n.data6, ''))) FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '"
            + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' LIMIT 1)";

    private static final String[] SCHEMA = {
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
            + " account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
            + " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
            + " starred INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER NOT NULL DEFAULT 0,"
            + " last_time_contacted INTEGER, custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0,"
            + " aggregation_mode INTEGER NOT NULL DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
            + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
            + " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0,"
            + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT,"
            + " data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB,"
            + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)",
        "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
            + " sourceid TEXT, title TEXT, notes TEXT, system_id TEXT, group_visible INTEGER NOT NULL DEFAULT 0,"
            + " should_sync INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0,"
            + " dirty INTEGER NOT NULL DEFAULT 0, version INTEGER NOT NULL DEFAULT 1)",
        "CREATE TABLE settings (account_name TEXT, account_type TEXT,"
            + " ungrouped_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1)",
        "CREATE VIEW view_raw_contacts AS SELECT r.*, " + NAME_OF_RAW + " AS display_name FROM raw_contacts r",
        "CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, 'c' || r.contact_id AS lookup,"
            + " MIN(" + NAME_OF_RAW + ") AS display_name, MAX(r.starred) AS starred,"
            + " MAX(r.times_contacted) AS times_contacted, MAX(r.last_time_contacted) AS last_time_contacted,"
            + " MAX(r.custom_ringtone) AS custom_ringtone, MIN(r.send_to_voicemail) AS send_to_voicemail,"
            + " MIN(r._id) AS name_raw_contact_id, 1 AS in_visible_group,"
            + " (SELECT MIN(p._id) FROM data p JOIN raw_contacts pr ON p.raw_contact_id = pr._id"
            + " WHERE pr.contact_id = r.contact_id AND p.mimetype = '"
            + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "') AS photo_id,"
            + " EXISTS (SELECT 1 FROM data p JOIN raw_contacts pr ON p.raw_contact_id = pr._id"
            + " WHERE pr.contact_id = r.contact_id AND p.mimetype = '"
            + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
            + " FROM raw_contacts r WHERE r.deleted = 0 GROUP BY r.contact_id",
        "CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
            + " r.account_type AS account_type, r.version AS version, c.lookup AS lookup,"
            + " c.display_name AS display_name, c.starred AS starred, c.photo_id AS photo_id,"
            + " c.times_contacted AS times_contacted, c.custom_ringtone AS custom_ringtone,"
            + " c.send_to_voicemail AS send_to_voicemail, c.has_phone_number AS has_phone_number,"
            + " c.in_visible_group AS in_visible_group"
            + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id LEFT JOIN view_contacts c ON c._id = r.contact_id",
        "CREATE VIEW view_phone_lookup AS SELECT c.*, d._id AS data_id, d.data1 AS number, d.data2 AS type,"
            + " d.data3 AS label FROM view_contacts c JOIN raw_contacts r ON r.contact_id = c._id"
            + " JOIN data d ON d.raw_contact_id = r._id WHERE d.mimetype = '"
            + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
    };

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            mDb.execSQL(sql);
        }
        return true;
    }

    @Override
    public String getType(Uri a_Uri) {
        return null;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> a_Operations)
            throws OperationApplicationException {
        mDb.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(a_Operations);
            mDb.setTransactionSuccessful();
            return results;
        } finally {
            mDb.endTransaction();
        }
    }

    @Override
    public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs,
            String a_SortOrder) {
        int match = sMatcher.match(a_Uri);
        Selection s = new Selection(match, a_Uri, a_Selection, a_SelectionArgs);
        String view;
        switch (match) {
        case RAW_CONTACT_ID:
        case RAW_CONTACTS:
            view = "view_raw_contacts";
            s.andAccount(a_Uri);
            break;
        case DATA_ID:
        case DATA:
            view = "view_data";
            break;
        case CONTACT_ID:
        case CONTACTS:
            view = "view_contacts";
            break;
        case CONTACT_LOOKUP:
        case CONTACT_LOOKUP_ID:
            // the lookup key alone identifies the contact, as the id may be out of date
            s.and("lookup=?", a_Uri.getPathSegments().get(2));
            view = "view_contacts";
            break;
        case PHONE_LOOKUP:
            view = "view_phone_lookup";
            String[] phoneIds = phoneMatches(a_Uri.getLastPathSegment());
            s.and(in("data_id", phoneIds), phoneIds);
            break;
        case GROUP_ID:
        case GROUPS:
            view = "groups";
            s.andAccount(a_Uri);
            break;
        case SETTINGS:
            view = "settings";
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + a_Uri);
        }
        return mDb.query(view, a_Projection, s.where, s.args, null, null, a_SortOrder);
    }

    /** @return the ids of the phone rows whose number matches a_Number */
    private String[] phoneMatches(String a_Number) {
        ArrayList<String> ids = new ArrayList<String>();
        Cursor c = mDb.query("view_phone_lookup", new String[] { "data_id", "number" }, null, null, null, null, null);
        while (c.moveToNext()) {
            if (PhoneNumberUtils.compare(a_Number, c.getString(1))) {
                ids.add(c.getString(0));
            }
        }
        c.close();
        return ids.toArray(new String[ids.size()]);
    }

    @Override
    public Uri insert(Uri a_Uri, ContentValues a_Values) {
        ContentValues values = new ContentValues(a_Values);
        boolean syncAdapter = isSyncAdapter(a_Uri);
        long id;
        switch (sMatcher.match(a_Uri)) {
        case RAW_CONTACTS:
            putIfAbsent(values, a_Uri, ContactsContract.RawContacts.ACCOUNT_NAME);
            putIfAbsent(values, a_Uri, ContactsContract.RawContacts.ACCOUNT_TYPE);
            values.put("dirty", syncAdapter ? 0 : 1);
            id = mDb.insertOrThrow("raw_contacts", null, values);
            ContentValues contact = new ContentValues();
            contact.put("contact_id", id);
            mDb.update("raw_contacts", contact, "_id=?", new String[] { Long.toString(id) });
            return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
        case DATA:
            id = mDb.insertOrThrow("data", null, values);
            touchRawContacts("_id=?", new String[] { values.getAsString("raw_contact_id") }, syncAdapter);
            return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
        case GROUPS:
            id = mDb.insertOrThrow("groups", null, values);
            return ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, id);
        case SETTINGS:
            mDb.insertOrThrow("settings", null, values);
            return a_Uri;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + a_Uri);
        }
    }

    @Override
    public int update(Uri a_Uri, ContentValues a_Values, String a_Selection, String[] a_SelectionArgs) {
        int match = sMatcher.match(a_Uri);
        Selection s = new Selection(match, a_Uri, a_Selection, a_SelectionArgs);
        boolean syncAdapter = isSyncAdapter(a_Uri);
        int count;
        switch (match) {
        case RAW_CONTACT_ID:
        case RAW_CONTACTS:
            s.andAccount(a_Uri);
            String[] rawIds = idsOf("raw_contacts", "_id", s);
            count = mDb.update("raw_contacts", a_Values, s.where, s.args);
            touchRawContacts(in("_id", rawIds), rawIds, syncAdapter);
            return count;
        case DATA_ID:
        case DATA:
            String[] dataRawIds = idsOf("data", "raw_contact_id", s);
            count = mDb.update("data", a_Values, s.where, s.args);
            touchRawContacts(in("_id", dataRawIds), dataRawIds, syncAdapter);
            return count;
        case CONTACT_ID:
        case CONTACTS:
            // a contact's columns are those of its raw contacts
            String[] ids = idsOf("view_contacts", "_id", s);
            count = mDb.update("raw_contacts", a_Values, in("contact_id", ids), ids);
            touchRawContacts(in("contact_id", ids), ids, syncAdapter);
            return count;
        case GROUP_ID:
        case GROUPS:
            return mDb.update("groups", a_Values, s.where, s.args);
        case SETTINGS:
            return mDb.update("settings", a_Values, s.where, s.args);
        default:
            throw new IllegalArgumentException("Unsupported URI: " + a_Uri);
        }
    }

    @Override
    public int delete(Uri a_Uri, String a_Selection, String[] a_SelectionArgs) {
        int match = sMatcher.match(a_Uri);
        Selection s = new Selection(match, a_Uri, a_Selection, a_SelectionArgs);
        switch (match) {
        case RAW_CONTACT_ID:
        case RAW_CONTACTS:
            s.andAccount(a_Uri);
            String[] ids = idsOf("raw_contacts", "_id", s);
            return deleteRawContacts(in("_id", ids), ids, isSyncAdapter(a_Uri));
        case DATA_ID:
        case DATA:
            String[] rawIds = idsOf("data", "raw_contact_id", s);
            int count = mDb.delete("data", s.where, s.args);
            touchRawContacts(in("_id", rawIds), rawIds, isSyncAdapter(a_Uri));
            return count;
        case CONTACT_ID:
        case CONTACTS:
            String[] contactIds = idsOf("view_contacts", "_id", s);
            deleteRawContacts(in("contact_id", contactIds), contactIds, isSyncAdapter(a_Uri));
            return contactIds.length;
        case GROUP_ID:
        case GROUPS:
            return mDb.delete("groups", s.where, s.args);
        default:
            throw new IllegalArgumentException("Unsupported URI: " + a_Uri);
        }
    }

    private int deleteRawContacts(String a_Where, String[] a_Args, boolean a_SyncAdapter) {
        if (a_SyncAdapter) {
            mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + a_Where + ")", a_Args);
            return mDb.delete("raw_contacts", a_Where, a_Args);
        }
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", 1);
        int count = mDb.update("raw_contacts", deleted, a_Where, a_Args);
        touchRawContacts(a_Where, a_Args, false);
        return count;
    }

    /** Raises the version of the raw contacts, and marks them dirty for a caller other than a sync adapter */
    private void touchRawContacts(String a_Where, String[] a_Args, boolean a_SyncAdapter) {
        mDb.execSQL("UPDATE raw_contacts SET version = version + 1" + (a_SyncAdapter ? "" : ", dirty = 1")
                + " WHERE " + a_Where, a_Args);
    }

    /** @return the values of a_Column in the rows of a_Table selected by a_Selection */
    private String[] idsOf(String a_Table, String a_Column, Selection a_Selection) {
        ArrayList<String> ids = new ArrayList<String>();
        Cursor c = mDb.query(true, a_Table, new String[] { a_Column }, a_Selection.where, a_Selection.args,
                null, null, null, null);
        while (c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();
        return ids.toArray(new String[ids.size()]);
    }

    /** @return "a_Column IN (?,?...)", one parameter for each of a_Ids */
    private static String in(String a_Column, String[] a_Ids) {
        return a_Column + " IN (" + TextUtils.join(",", Collections.nCopies(a_Ids.length, "?")) + ")";
    }

    private static boolean isSyncAdapter(Uri a_Uri) {
        return Boolean.parseBoolean(a_Uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    private static void putIfAbsent(ContentValues a_Values, Uri a_Uri, String a_Key) {
        String value = a_Uri.getQueryParameter(a_Key);
        if (value != null && !a_Values.containsKey(a_Key)) {
            a_Values.put(a_Key, value);
        }
    }

    /**
     * A where clause with its arguments, to which conditions are added with AND; a URI ending with
     * a row id selects that row.
     */
    private static class Selection {
        String where;
        String[] args;

        Selection(int a_Match, Uri a_Uri, String a_Where, String[] a_Args) {
            where = TextUtils.isEmpty(a_Where) ? null : a_Where;
            args = a_Args;
            if (a_Match == RAW_CONTACT_ID || a_Match == DATA_ID || a_Match == CONTACT_ID || a_Match == GROUP_ID) {
                and("_id=?", a_Uri.getLastPathSegment());
            }
        }

        void and(String a_Clause, String... a_Args) {
            where = DatabaseUtils.concatenateWhere(where, a_Clause);
            args = DatabaseUtils.appendSelectionArgs(args, a_Args);
        }

        void andAccount(Uri a_Uri) {
            for (String key : new String[] { ContactsContract.RawContacts.ACCOUNT_NAME,
                    ContactsContract.RawContacts.ACCOUNT_TYPE }) {
                String value = a_Uri.getQueryParameter(key);
                if (value != null) {
                    and(key + "=?", value);
                }
            }
        }
    }
}
