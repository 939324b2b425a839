package com.dalvato.service.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;

import java.util.Map;

public abstract class BAbstractDatabaseComponent implements IDatabaseComponent {

    /**
     * Authority shared by every URI that getContentUri builds and initUrlMatcher registers, so the
     * two always agree.
     */
    public final static String                          PROVIDER_AUTHORITIES       = "com.dalvato.mobilebackup.provider";
    /**
     * Query parameter read by sendNotify; appendNotification sets it to "true" or "false".
     */
    public static final String                          PARAMETER_NOTIFY           = "notify";
    public static final String                          PARAMETER_MODIFIED         = "modified";

    protected SQLiteOpenHelper                          _openHelper;
    protected Context                                   _context;
    protected UriMatcher                                _urlMatcher;
    protected int[]                                     _databaseId;

    /**
     * Log
     */
    private static final String                         TAG                        = "BAbstractDatabaseComponent - ";

    public static Uri getContentUri(String a_ProviderId, String a_TableName) {
        return Uri.parse("content://" + PROVIDER_AUTHORITIES + "/" + a_ProviderId + "/" + a_TableName);
    }

    /**
     * The default null makes getTable throw for every match, so subclasses must override this for
     * any URI to resolve.
     */
    protected String[] getTables() {
        return null;
    }

    /**
     * An empty string leaves the query unsorted when the caller passes no sort order.
     */
    protected String getDefautOrder(String a_Table) {
        return "";
    }

    public void open(Context a_Context, SQLiteOpenHelper a_SqliteOpenHelper) {
        _openHelper = a_SqliteOpenHelper;
        _context = a_Context;
        _urlMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        initUrlMatcher();
    }

    /**
     * Example with tables {a, b}: providerId/a is 0, providerId/a/# is 1, providerId/b is 2 and
     * providerId/b/# is 3; "#" matches only a numeric segment.
     */
    protected void initUrlMatcher() {
        String[] tables = getTables();
        int pos = 0;
        if (tables != null) {
            _databaseId = new int[tables.length * 2];
            for (int i = 0; i < tables.length; i++) {
                _urlMatcher.addURI(PROVIDER_AUTHORITIES, getProviderId() + "/" + tables[i], pos);
                _urlMatcher.addURI(PROVIDER_AUTHORITIES, getProviderId() + "/" + tables[i] + "/#", pos + 1);

                pos = pos + 2;
            }
        }
    }

    /**
     * Example: match 3 gives pos 1 and table b. NO_MATCH (-1) gives pos 0 because Java integer
     * division truncates toward zero, so it returns the first table; callers must reject negative
     * codes themselves.
     */
    protected String getTable(int a_Match) {
        String[] table = getTables();
        int pos = a_Match / 2;
        if (table == null) {
            throw new IllegalArgumentException("You must implement getTable in your Database provider : " + this.getClass().getName());
        } else if (pos >= table.length) {
            return null;
        } else {
            return table[pos];
        }
    }

    /**
     * True for odd codes, meaning a single-row URI. For -1, (-1/2)*2 is 0, which is not -1, so
     * NO_MATCH also counts as a row code.
     */
    protected boolean isId(int a_Match) {
        return (a_Match / 2) * 2 != a_Match;
    }

    /**
     * Returns a dir MIME type for table URIs and an item type for row URIs, each ending with the
     * table name.
     */
    public String getType(Uri a_Uri) {
        int match = _urlMatcher.match(a_Uri);
        String table = getTable(match);
        if (match < 0 || table == null) {
            throw new IllegalArgumentException("Unknown URL " + a_Uri);
        }
        return isId(match) ? "vnd.mobilebackup.cursor.item/vnd.mobilebackup." + table : "vnd.mobilebackup.cursor.dir/vnd.mobilebackup." + table;
    }

    public int delete(Uri a_Uri, String a_Where, String[] a_WhereArgs) {
        int match = _urlMatcher.match(a_Uri);
        String table = getTable(match);
        if (match < 0 || table == null) {
            throw new IllegalArgumentException("Unknown URL " + a_Uri);
        }

        SQLiteDatabase db = _openHelper.getWritableDatabase();
        int count;

        Uri uri = null;
        // For a row URI, the numeric _id from the path is ANDed with the caller's where clause,
        // which is wrapped in parentheses so its own OR terms stay grouped.
        if (isId(match)) {
            String segment = a_Uri.getLastPathSegment();
            count = db.delete(table,
                    "_id=" + segment + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')' : ""), a_WhereArgs);
            // The notification goes to a freshly built table URI, which carries no notify
            // parameter, so a row delete always notifies.
            uri = getContentUri(getProviderId(), table);
        } else {
            count = db.delete(table, a_Where, a_WhereArgs);
            uri = a_Uri;
        }

        sendNotify(uri);

        return count;
    }

    public Uri insert(Uri a_Uri, ContentValues a_InitialValues) {
        // Validate the requested uri
        int match = _urlMatcher.match(a_Uri);
        String table = getTable(match);
        // Only table URIs accept inserts. NO_MATCH is also rejected here, because isId(-1) is
        // true.
        if (table == null || isId(match)) {
            throw new IllegalArgumentException("Unknown URL " + a_Uri);
        }

        ContentValues values;
        if (a_InitialValues != null) {
            // Works on a copy, so the caller's ContentValues object is never modified.
            values = new ContentValues(a_InitialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = _openHelper.getWritableDatabase();
        // The table name is passed as the nullColumnHack column, which SQLite uses only when
        // values is empty.
        long rowID = db.insert(table, table, values);
        Uri uri = null;

        // insert returns -1 on failure. A row id of 0 is also treated as a failure and leads to
        // the SQLException below.
        if (rowID > 0) {
            uri = getContentUri(getProviderId(), table);
        }

        if (rowID > 0 && uri != null) {
            sendNotify(uri);
            // Example: row id 42 in table files yields .../providerId/files/42.
            return Uri.withAppendedPath(uri, Long.toString(rowID));
        }

        throw new SQLException("Failed to insert row into " + a_Uri);
    }

    public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = _urlMatcher.match(a_Uri);
        // Unlike the other methods, query checks the match code before calling getTable and logs
        // the rejected code in debug builds.
        if (match < 0) {
            if (AppConfig.DEBUG) {
                Log.d("MOBILEBACKUP", TAG + "query, bad matching, match = " + match);
            }
            throw new IllegalArgumentException("Unknown URL " + a_Uri);
        }

        String table = getTable(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URL " + a_Uri);
        }

        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP", TAG + "query, table = " + table + ", match = " + match);
        }

        if (isId(match)) {
            qb.setTables(table);
            // The builder ANDs this _id filter with a_Selection when it builds the query.
            qb.appendWhere("_id=" + a_Uri.getLastPathSegment());
        } else {
            qb.setTables(table);
        }

        String orderBy;
        String groupBy = null;

        // Both null and empty sort strings fall back to the subclass default.
        if (TextUtils.isEmpty(a_Sort)) {
            orderBy = getDefautOrder(table);
        } else {
            orderBy = a_Sort;
        }

        SQLiteDatabase db = _openHelper.getReadableDatabase();
        Cursor c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, groupBy, null, orderBy);

        if (c != null) {
            // Ties the cursor to the requested URI, so a notifyChange on that URI marks the
            // cursor's data as changed.
            c.setNotificationUri(getContext().getContentResolver(), a_Uri);
        }
        return c;
    }

    public int update(Uri a_Uri, ContentValues a_Values, String a_Where, String[] a_WhereArgs) {
        int match = _urlMatcher.match(a_Uri);
        String table = getTable(match);
        if (match < 0 || table == null) {
            throw new IllegalArgumentException("Unknown URL " + a_Uri);
        }

        SQLiteDatabase db = _openHelper.getWritableDatabase();
        int count;
        if (isId(match)) {
            String segment = a_Uri.getLastPathSegment();
            count = db.update(table, a_Values,
                    "_id=" + segment + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')' : ""),
                    a_WhereArgs);
        } else {
            count = db.update(table, a_Values, a_Where, a_WhereArgs);
        }

        // Notifies with the caller's URI, so a notify=false parameter on that URI suppresses the
        // notification.
        sendNotify(a_Uri);

        return count;
    }

    public void onTableUpgrade(SQLiteDatabase a_Db, int a_OldVersion, int a_NewVersion) {
    }

    protected Context getContext() {
        return _context;
    }

    /**
     * Notifies when the parameter is absent or exactly "true"; any other value, such as "false",
     * suppresses the notification.
     */
    protected void sendNotify(Uri a_Uri) {
        String notify = a_Uri.getQueryParameter(PARAMETER_NOTIFY);

        if (notify == null || "true".equals(notify)) {
            // Notify unless the caller has requested not to be notified.

            _context.getContentResolver().notifyChange(a_Uri, null);
        }
    }

    public static Uri appendNotification(Uri a_Uri, boolean bNotificationEnabled) {
        return appendUriParameter(a_Uri, PARAMETER_NOTIFY, bNotificationEnabled);
    }

    public static Uri appendModified(Uri a_Uri, boolean bModifiedEnabled) {
        return appendUriParameter(a_Uri, PARAMETER_MODIFIED, bModifiedEnabled);
    }

    /**
     * Returns null for a null URI. appendQueryParameter adds a value instead of replacing one, and
     * getQueryParameter reads the first value, so an earlier value of the same parameter still
     * wins.
     */
    protected static Uri appendUriParameter(Uri a_Uri, String a_StrParam, boolean bNotificationEnabled) {
        Uri uri = null;
        if (a_Uri != null) {
            Uri.Builder oBulder = a_Uri.buildUpon();
            if (bNotificationEnabled) {
                oBulder.appendQueryParameter(a_StrParam, "true");
            } else {
                oBulder.appendQueryParameter(a_StrParam, "false");
            }
            uri = oBulder.build();
        }
        return uri;
    }

    /**
     * Inserts into a_strTable; a_Url is used only for logging. No change notification is sent. An
     * empty array fails at index 0 inside the try block, and the finally block still closes the
     * inserter.
     */
    public int bulkInsert(Uri a_Url, ContentValues[] a_InitialValues, String a_strTable) {
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP", TAG + "bulkInsert " + a_Url.toString());
        }

        int numInserted = 0;
        DatabaseUtils.InsertHelper inserter = null;
        SQLiteDatabase db = null;

        // Build insert statement
        db = _openHelper.getWritableDatabase();

        inserter = new DatabaseUtils.InsertHelper(db, a_strTable);
        try {

        // The first row fixes the column set and the type codes. Keys that appear only in later
        // rows are ignored, and a key missing from a later row is bound as null.
        int keys[] = new int[a_InitialValues[0].size()];
        int types[] = new int[keys.length];

        String keyNames[] = new String[keys.length];
        int i = 0;
        // Type codes: 3 for String, 2 for Integer, 4 for Long, and 0 for null or any other class.
        for (Map.Entry<String, Object> entry : a_InitialValues[0].valueSet()) {
            keys[i] = inserter.getColumnIndex(entry.getKey());
            keyNames[i] = entry.getKey();
            Object value = entry.getValue();

            // Value is null if we have a call "row.put(key, null)"
            if (value == null)
                types[i] = 0;
            else {
                Class classValue = value.getClass();
                if (classValue == String.class)
                    types[i] = 3;

                else if (classValue == Integer.class)
                    types[i] = 2;

                else if (classValue == Long.class)
                    types[i] = 4;
            }

            i++;
        }

        // For each row: prepareForInsert clears the previous bindings, every column is bound, then
        // execute runs the insert.
        for (i = 0; i < a_InitialValues.length; i++) {
            inserter.prepareForInsert();
            for (int his = 0; his < keyNames.length; his++) {

                Object value = a_InitialValues[i].get(keyNames[his]);
                if (value == null)
                    inserter.bindNull(keys[his]);
                else {

                    // Check if the class is given
                    if (types[his] == 0) {
                        Class classValue = value.getClass();
                        if (classValue == String.class)
                            types[his] = 3;

                        else if (classValue == Integer.class)
                            types[his] = 2;

                        else if (classValue == Long.class)
                            types[his] = 4;
                    }

                    // Insert only the value of the good class
                    switch (types[his]) {
                    // Code 0 here means a class without a type code: Double, Float, Boolean and
                    // byte[] are bound by their class, any other class leaves the column unbound
                    // for this row. A later value whose class differs from the stored code fails
                    // the cast.
                    case 0:
                        if (value instanceof Double)
                            inserter.bind(keys[his], ((Double) value).doubleValue());
                        else if (value instanceof Float)
                            inserter.bind(keys[his], ((Float) value).floatValue());
                        else if (value instanceof Boolean)
                            inserter.bind(keys[his], ((Boolean) value).booleanValue());
                        else if (value instanceof byte[])
                            inserter.bind(keys[his], (byte[]) value);
                        break;
                    case 3:
                        inserter.bind(keys[his], (String) value);
                        break;
                    case 2:
                        inserter.bind(keys[his], ((Integer) value).intValue());
                        break;
                    case 4:
                        inserter.bind(keys[his], ((Long) value).longValue());
                        break;
                    }
                }
            }
            // Counts only the rows that execute inserted; it returns -1 on failure.
            if (inserter.execute() != -1)
                numInserted++;
        }
        } finally {
            // The finally block releases the inserter even when a bind or execute throws.
            inserter.close();
            inserter = null;
        }
        return numInserted;
    }
}
