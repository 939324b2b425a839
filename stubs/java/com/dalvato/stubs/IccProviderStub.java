package com.dalvato.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the SIM phone book provider (content://icc/adn, authority icc), which Robolectric does
 * not have. It keeps the SIM's entries in memory: an insert adds one (values tag = the name, number,
 * emails = addresses separated by commas), a query of adn answers them with the columns asked among
 * name, number, emails and _id. Tests register it with Robolectric.setupContentProvider(IccProviderStub.class, "icc").
 */
public class IccProviderStub extends ContentProvider {

    private static final List<String> COLUMNS = Arrays.asList("name", "number", "emails", "_id");

    private final List<Object[]> mEntries = new ArrayList<Object[]>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_Args, String a_Order) {
        checkAdn(a_Uri);
        String[] columns = a_Projection == null ? COLUMNS.toArray(new String[0]) : a_Projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] entry : mEntries) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = entry[COLUMNS.indexOf(columns[i])];
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri a_Uri, ContentValues a_Values) {
        checkAdn(a_Uri);
        mEntries.add(new Object[] { a_Values.getAsString("tag"), a_Values.getAsString("number"),
                a_Values.getAsString("emails"), mEntries.size() + 1 });
        return ContentUris.withAppendedId(a_Uri, mEntries.size());
    }

    private static void checkAdn(Uri a_Uri) {
        if (!"/adn".equals(a_Uri.getPath())) {
            throw new IllegalArgumentException("Unknown URI " + a_Uri);
        }
    }

    @Override
    public String getType(Uri a_Uri) {
        return null;
    }

    @Override
    public int delete(Uri a_Uri, String a_Selection, String[] a_Args) {
        throw new UnsupportedOperationException("delete " + a_Uri);
    }

    @Override
    public int update(Uri a_Uri, ContentValues a_Values, String a_Selection, String[] a_Args) {
        throw new UnsupportedOperationException("update " + a_Uri);
    }
}
