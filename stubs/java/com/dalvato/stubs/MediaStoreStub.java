package com.dalvato.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the Android media store (authority media), which Robolectric does not have. It keeps
 * the images, audio and video of the external volume, one SQLite table (in memory) per kind, and the
 * content of each row in a real file whose path is the row's _data column: a row inserted without
 * _data gets a file of its own under the app's files dir (media/kind/id), which openFile opens for
 * reading or writing. date_added and date_modified (seconds) default to the time of insertion;
 * deleting a row deletes its file. Only the paths the file connector calls are served:
 * external/images/media, external/audio/media, external/video/media, and one row of each (/id).
 */
public class MediaStoreStub extends ContentProvider {

    private static final String[] KINDS = { "images", "audio", "video" };

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // code = 2 * kind, + 1 for one row
        for (int i = 0; i < KINDS.length; i++) {
            sMatcher.addURI(MediaStore.AUTHORITY, "external/" + KINDS[i] + "/media", 2 * i);
            sMatcher.addURI(MediaStore.AUTHORITY, "external/" + KINDS[i] + "/media/#", 2 * i + 1);
        }
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String kind : KINDS) {
            mDb.execSQL("CREATE TABLE " + kind + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER,"
                    + " date_modified INTEGER)");
        }
        return true;
    }

    /** @return the kind (table) a URI names */
    private static String table(Uri a_Uri) {
        int match = sMatcher.match(a_Uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unsupported URI: " + a_Uri);
        }
        return KINDS[match / 2];
    }

    /** @return a_Selection, narrowed to the row a row URI names (its id goes last in args()) */
    private static String where(Uri a_Uri, String a_Selection) {
        return (sMatcher.match(a_Uri) % 2 == 0) ? a_Selection : DatabaseUtils.concatenateWhere(a_Selection, "_id=?");
    }

    /** @return the arguments of where() */
    private static String[] args(Uri a_Uri, String[] a_SelectionArgs) {
        return (sMatcher.match(a_Uri) % 2 == 0) ? a_SelectionArgs
                : DatabaseUtils.appendSelectionArgs(a_SelectionArgs, new String[] { a_Uri.getLastPathSegment() });
    }

    @Override
    public String getType(Uri a_Uri) {
        return null;
    }

    @Override
    public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs,
            String a_SortOrder) {
        return mDb.query(table(a_Uri), a_Projection, where(a_Uri, a_Selection), args(a_Uri, a_SelectionArgs), null,
                null, a_SortOrder);
    }

    @Override
    public Uri insert(Uri a_Uri, ContentValues a_Values) {
        String table = table(a_Uri);
        ContentValues values = new ContentValues(a_Values);
        long now = System.currentTimeMillis() / 1000;
        if (!values.containsKey("date_added")) {
            values.put("date_added", now);
        }
        if (!values.containsKey("date_modified")) {
            values.put("date_modified", now);
        }
        long id = mDb.insert(table, null, values);
        if (!values.containsKey("_data")) {
            File file = new File(getContext().getFilesDir(), "media/" + table + "/" + id);
            file.getParentFile().mkdirs();
            values.clear();
            values.put("_data", file.getPath());
            mDb.update(table, values, "_id=?", new String[] { Long.toString(id) });
        }
        return ContentUris.withAppendedId(a_Uri, id);
    }

    @Override
    public int update(Uri a_Uri, ContentValues a_Values, String a_Selection, String[] a_SelectionArgs) {
        return mDb.update(table(a_Uri), a_Values, where(a_Uri, a_Selection), args(a_Uri, a_SelectionArgs));
    }

    @Override
    public int delete(Uri a_Uri, String a_Selection, String[] a_SelectionArgs) {
        Cursor c = query(a_Uri, new String[] { "_data" }, a_Selection, a_SelectionArgs, null);
        while (c.moveToNext()) {
            if (c.getString(0) != null) {
                new File(c.getString(0)).delete();
            }
        }
        c.close();
        return mDb.delete(table(a_Uri), where(a_Uri, a_Selection), args(a_Uri, a_SelectionArgs));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri a_Uri, String a_Mode) throws FileNotFoundException {
        Cursor c = query(a_Uri, new String[] { "_data" }, null, null, null);
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        if (path == null) {
            throw new FileNotFoundException(a_Uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(a_Mode));
    }
}
