package com.dalvato.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the stand-ins for the telephony providers Robolectric does not have (SmsProviderStub,
 * CallLogProviderStub): one table in an in-memory SQLite database, queried, inserted, updated and
 * deleted for real. A path segment may name a folder (a value of the table's "type" column) and
 * a numeric last segment one row (_id). Each change notifies its uri, as the platform's providers
 * do, so content observers of the provider see it.
 */
abstract class TableProviderStub extends ContentProvider {

    private final String mTable;
    private final String mSchema;
    private SQLiteDatabase mDb;

    TableProviderStub(String a_Table, String a_Schema) {
        mTable = a_Table;
        mSchema = a_Schema;
    }

    /** @return the "type" value a path segment names, null when it names no folder */
    protected abstract Integer folder(String a_Segment);

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + mTable + " (" + mSchema + ")");
        return true;
    }

    @Override
    public String getType(Uri a_Uri) {
        return null;
    }

    /** The folder and row the uri names, as a selection ahead of the caller's: its arguments go in a_Args */
    private String where(Uri a_Uri, String a_Selection, String[] a_SelectionArgs, List<String> a_Args) {
        StringBuilder where = new StringBuilder("1");
        for (String segment : a_Uri.getPathSegments()) {
            Integer type = folder(segment);
            if (type != null) {
                where.append(" AND type=?");
                a_Args.add(type.toString());
            } else if (TextUtils.isDigitsOnly(segment)) {
                where.append(" AND _id=?");
                a_Args.add(segment);
            }
        }
        if (!TextUtils.isEmpty(a_Selection)) {
            where.append(" AND (").append(a_Selection).append(')');
            if (a_SelectionArgs != null) {
                a_Args.addAll(Arrays.asList(a_SelectionArgs));
            }
        }
        return where.toString();
    }

    private void notify(Uri a_Uri, int a_Count) {
        if (a_Count > 0) {
            getContext().getContentResolver().notifyChange(a_Uri, null);
        }
    }

    @Override
    public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort) {
        List<String> args = new ArrayList<String>();
        String where = where(a_Uri, a_Selection, a_SelectionArgs, args);
        Cursor cursor = mDb.query(mTable, a_Projection, where, args.toArray(new String[0]), null, null, a_Sort);
        cursor.setNotificationUri(getContext().getContentResolver(), a_Uri);
        return cursor;
    }

    /** A row inserted in a folder gets its type */
    @Override
    public Uri insert(Uri a_Uri, ContentValues a_Values) {
        ContentValues values = new ContentValues(a_Values);
        for (String segment : a_Uri.getPathSegments()) {
            Integer type = folder(segment);
            if (type != null && !values.containsKey("type")) {
                values.put("type", type);
            }
        }
        long id = mDb.insert(mTable, null, values);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(a_Uri, id);
        notify(row, 1);
        return row;
    }

    @Override
    public int update(Uri a_Uri, ContentValues a_Values, String a_Selection, String[] a_SelectionArgs) {
        List<String> args = new ArrayList<String>();
        String where = where(a_Uri, a_Selection, a_SelectionArgs, args);
        int count = mDb.update(mTable, a_Values, where, args.toArray(new String[0]));
        notify(a_Uri, count);
        return count;
    }

    @Override
    public int delete(Uri a_Uri, String a_Selection, String[] a_SelectionArgs) {
        List<String> args = new ArrayList<String>();
        String where = where(a_Uri, a_Selection, a_SelectionArgs, args);
        int count = mDb.delete(mTable, where, args.toArray(new String[0]));
        notify(a_Uri, count);
        return count;
    }
}
