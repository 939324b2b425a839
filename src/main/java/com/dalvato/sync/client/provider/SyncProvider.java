package com.dalvato.sync.client.provider;

import android.content.ContentQueryMap;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;

import java.util.ArrayList;

/**
 * Content provider for sync accounts, sync history and sync ids
 */
public class SyncProvider extends BAbstractDatabaseComponent {

    /**
     * Cursor on a single account<br />
     * Parts: the URI of the content provider plus an id of the account
     */
    private static final int ACCOUNT_ID = 2;
    /**
     * Cursor on available accounts<br />
     * Parts: the URI of the content provider plus a well-known string
     */
    private static final int ACCOUNT = 1;
    /**
     * Cursor on a single history<br />
     * Parts: the URI of the content provider plus an id of the history
     */
    private static final int HISTORY_ID = 4;
    /**
     * Cursor on history<br />
     * Parts: the URI of the content provider plus a well-known string
     */
    private static final int HISTORY = 3;
    /**
     * Cursor on a single database history<br />
     * Parts: the URI of the content provider plus an id of the database history
     */
    private static final int HISTORY_DATABASE_ID = 6;
    /**
     * Cursor on database history<br />
     * Parts: the URI of the content provider plus a well-known string
     */
    private static final int HISTORY_DATABASE = 5;
    /**
     * Cursor on a single synch info<br />
     * Parts: the URI of the content provider plus an id of the synch info
     */
    private static final int SYNC_INF_ID = 8;
    /**
     * Cursor on synch info<br />
     * Parts: the URI of the content provider plus a well-known string
     */
    private static final int SYNC_INF = 7;

    /**
     * Cursor on a single sync ids<br />
     * Parts: the URI of the content provider plus an id of the sync id
     */
    private static final int SYNC_IDS_ID = 10;
    /**
     * Cursor on sync ids<br />
     * Parts: the URI of the content provider plus a well-known string
     */
    private static final int SYNC_IDS = 9;
    /** Content provider id */
    public static final String PROVIDER_ID = "sync";
    /**
     * Debugging tag
     */
    private static final String TAG = "VoxSyncProvider";
    private static final UriMatcher URL_MATCHER;

    // Setup the URI matcher
    static {
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URL_MATCHER.addURI("com.dalvato.mobilebackup.provider", PROVIDER_ID + "/account",
                ACCOUNT);
        URL_MATCHER.addURI("com.dalvato.mobilebackup.provider", PROVIDER_ID + "/account/#",
                ACCOUNT_ID);
        URL_MATCHER.addURI("com.dalvato.mobilebackup.provider", PROVIDER_ID + "/history",
                HISTORY);
        URL_MATCHER.addURI("com.dalvato.mobilebackup.provider", PROVIDER_ID + "/history/#",
                HISTORY_ID);
        URL_MATCHER.addURI("com.dalvato.mobilebackup.provider", PROVIDER_ID + "/databasehistory",
                HISTORY_DATABASE);
        URL_MATCHER.addURI("com.dalvato.mobilebackup.provider", PROVIDER_ID + "/databasehistory/#",
                HISTORY_DATABASE_ID);
        URL_MATCHER.addURI("com.dalvato.mobilebackup.provider", PROVIDER_ID + "/syncinf",
                SYNC_INF);
        URL_MATCHER.addURI("com.dalvato.mobilebackup.provider", PROVIDER_ID + "/syncinf/#",
                SYNC_INF_ID);
        URL_MATCHER.addURI("com.dalvato.mobilebackup.provider", PROVIDER_ID + "/syncids",
                SYNC_IDS);
        URL_MATCHER.addURI("com.dalvato.mobilebackup.provider", PROVIDER_ID + "/syncids/#",
                SYNC_IDS_ID);
    }

    /**
     * Creates the provider tables
     * 
     * @param a_database the SQLite database access object
     */
    @Override
    public void onCreate(SQLiteDatabase a_database,
            boolean a_DatabaseAlreadyExist) {
        a_database.execSQL("CREATE TABLE IF NOT EXISTS "
                + "account" + " ("
                + "_id" + " INTEGER PRIMARY KEY,"
                + "label" + " TEXT,"
                + "username" + " TEXT,"
                + "password" + " TEXT,"
                + "server" + " TEXT,"
                + "serverWifi" + " TEXT,"
                + "appstatus" + " TEXT,"
                + "database" + " TEXT,"
                + "icon" + " INTEGER,"
                + "type" + " INTEGER,"
                + "iparam" + " INTEGER,"
                + "selected" + " INTEGER,"
                + "roaming" + " INTEGER,"
                + "wifi" + " INTEGER,"
                + "autosync" + " INTEGER,"
                + "syncing" + " INTEGER,"
                + "authentified" + " INTEGER,"
                + "firstuse" + " INTEGER" + ");");
        a_database.execSQL("CREATE TABLE IF NOT EXISTS "
                + "history" + " ("
                + "_id" + " INTEGER PRIMARY KEY,"
                + "dbId" + " INTEGER,"
                + "status" + " INTEGER,"
                + "date" + " INTEGER,"
                + "duration" + " INTEGER,"
                + "size" + " INTEGER,"
                + "type" + " INTEGER,"
                + "auto" + " INTEGER" + ");");
        a_database.execSQL("CREATE TABLE " + "databasehistory" + " ("
                + "_id" + " INTEGER PRIMARY KEY,"
                + "syncId" + " INTEGER,"
                + "database" + " TEXT,"
                + "databaseId" + " INTEGER,"
                + "syncMode" + " INTEGER,"
                + "status" + " INTEGER,"
                + "first" + " INTEGER default '1',"
                + "clientAdded" + " INTEGER,"
                + "clientUpdated" + " INTEGER,"
                + "clientDeleted" + " INTEGER,"
                + "serverAdded" + " INTEGER,"
                + "serverUpdated" + " INTEGER,"
                + "serverDeleted" + " INTEGER,"
                + "clientAddedTotal" + " INTEGER,"
                + "clientUpdatedTotal" + " INTEGER,"
                + "clientDeletedTotal" + " INTEGER,"
                + "serverAddedTotal" + " INTEGER,"
                + "serverUpdatedTotal" + " INTEGER,"
                + "serverDeletedTotal" + " INTEGER" + ");");
        a_database.execSQL("CREATE TABLE " + "syncinf" + " ("
                + "_id" + " INTEGER PRIMARY KEY,"
                + "dbId" + " INTEGER,"
                + "lastStartSync" + " INTEGER,"
                + "lastEndSync" + " INTEGER" + ");");
        a_database.execSQL("CREATE TABLE " + "syncids" + " ("
                + "_id" + " INTEGER PRIMARY KEY,"
                + "dbId" + " INTEGER,"
                + "syncId" + " TEXT,"
                + "itemId" + " TEXT,"
                + "hashcode" + " INTEGER,"
                + "status" + " INTEGER default '0',"
                + "extraLParam" + " INTEGER,"
                + "extraSParam" + " TEXT" + ");");
    }

    /**
     * Upgrade the database
     * 
     * @param a_database the SQLite database access object
     * @param a_oldVersion the version of the local database
     * @param a_newVersion the version of the upgraded database
     */
    @Override
    public void onUpgrade(SQLiteDatabase a_database, int a_oldVersion,
            int a_newVersion) {
        if (AppConfig.DEBUG) {
            Log.w("MOBILEBACKUP_SRV",
                    "VoxSyncProvider"
                            + "Upgrading database from version " //$NON-NLS-1$
                            + a_oldVersion + " to " //$NON-NLS-1$
                            + a_newVersion);
        }

        int currentVersion = a_oldVersion;

        // from 1 to 7
        if (currentVersion == 1) {
            currentVersion = 7;
        }

        // from 2 to 3
        if (currentVersion == 2) {
            currentVersion++;
        }

        // from 3 to 4
        if (currentVersion == 3) {
            currentVersion++;
        }

        // from 4 to 5
        if (currentVersion == 4) {
            currentVersion++;
        }

        // from 5: recreate all tables with the latest schema (11)
        if (currentVersion == 5) {
            if (AppConfig.DEBUG) {
                Log.w("MOBILEBACKUP_SRV", "VoxSyncProvider"
                        + "Upgrading database from version " + a_oldVersion
                        + " to " + "6" + " which will destroy all old data");
            }
            a_database.execSQL("DROP TABLE IF EXISTS " + "account");
            a_database.execSQL("DROP TABLE IF EXISTS " + "history");
            a_database.execSQL("DROP TABLE IF EXISTS " + "databasehistory");
            a_database.execSQL("DROP TABLE IF EXISTS " + "syncinf");
            a_database.execSQL("DROP TABLE IF EXISTS " + "syncids");
            onCreate(a_database, true);
            currentVersion = 11;
        }

        // from 6 to 7
        if (currentVersion == 6) {
            currentVersion++;
        }

        // from 7 to 8
        if(currentVersion == 7) {
            a_database.execSQL("ALTER TABLE " + "syncids"
                    + " ADD COLUMN " + "status" + " INTEGER default '0'");
            a_database.execSQL("ALTER TABLE " + "syncids"
                    + " ADD COLUMN " + "extraLParam" + " INTEGER");
            a_database.execSQL("ALTER TABLE " + "syncids"
                    + " ADD COLUMN " + "extraSParam" + " TEXT");
            currentVersion++;
        }
        
        // Add Addon Wifi Sync
	    if(currentVersion < 9) {
        	a_database.execSQL("ALTER TABLE " + "account"
        			+ " ADD COLUMN " + "serverWifi" + " TEXT");
	        currentVersion += 1;
        }
        
        // from 9 to 10
        if (currentVersion == 9) {
            currentVersion += 1;
        }

        // from 10 to 11
        if (currentVersion == 10) {
            a_database.execSQL("ALTER TABLE " + "account" + " ADD COLUMN "
                    + "authentified" + " INTEGER");
            a_database.execSQL("ALTER TABLE " + "account" + " ADD COLUMN "
                    + "firstuse" + " INTEGER");
            currentVersion += 1;
        }
    }

    @Override
    public String getProviderId() {
        return PROVIDER_ID;
    }

    /**
     * Perform a query
     * 
     * @param a_url The URI of the database
     * @param a_projection The columns that need to be selected
     * @param a_selection The selection criteria to apply when filtering rows
     * @param a_selectionArgs selection arguments
     * @param a_sortOrder the order in which the rows will be sorted
     * @return a Cursor
     */
    @Override
    public Cursor query(Uri a_url, String[] a_projection, String a_selection,
            String[] a_selectionArgs, String a_sortOrder) {
        // Construct a query builder object
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Select the table, and the row for an id URL
        boolean notify = false;
        String orderBy;
        switch (URL_MATCHER.match(a_url)) {
        case ACCOUNT:
            qb.setTables("account");
            orderBy = "";
            notify = true;
            break;
        case ACCOUNT_ID:
            qb.setTables("account");
            qb.appendWhere("_id" + "=" + a_url.getLastPathSegment());
            orderBy = "";
            notify = true;
            break;
        case HISTORY:
            qb.setTables("history");
            orderBy = "";
            break;
        case HISTORY_ID:
            qb.setTables("history");
            qb.appendWhere(BaseColumns._ID + "=" + a_url.getLastPathSegment());
            orderBy = "";
            break;
        case HISTORY_DATABASE:
            qb.setTables("databasehistory");
            orderBy = "";
            break;
        case HISTORY_DATABASE_ID:
            qb.setTables("databasehistory");
            qb.appendWhere("_id" + "=" + a_url.getLastPathSegment());
            orderBy = "";
            break;
        case SYNC_INF:
            qb.setTables("syncinf");
            orderBy = "";
            break;
        case SYNC_INF_ID:
            qb.setTables("syncinf");
            qb.appendWhere("_id" + "=" + a_url.getLastPathSegment());
            orderBy = "";
            break;
        case SYNC_IDS:
            qb.setTables("syncids");
            orderBy = "";
            break;
        case SYNC_IDS_ID:
            qb.setTables("syncids");
            qb.appendWhere("_id" + "=" + a_url.getLastPathSegment());
            orderBy = "";
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + a_url);
        }

        // If no sort order is specified use the default
        if (!TextUtils.isEmpty(a_sortOrder)) {
            orderBy = a_sortOrder;
        }

        SQLiteDatabase db = _openHelper.getReadableDatabase();
        Cursor c = qb.query(db, a_projection, a_selection, a_selectionArgs,
                null, null, orderBy);
        // Tell the cursor what uri to watch, so it knows when its source data
        // changes
        if (notify) {
            c.setNotificationUri(getContext().getContentResolver(), a_url);
        }
        return c;
    }

    /**
     * Returns the content-provider-style MIME types of the various types
     * accessible through this content provider.
     * 
     * @param a_url The URL of the resource for which to determine the type.
     * @return a MIME type string
     */
    @Override
    public String getType(Uri a_url) {
        String type;
        switch (URL_MATCHER.match(a_url)) {
        case ACCOUNT:
            type = "vnd.dalvato.cursor.dir/vnd.voxsync.account";
            break;
        case ACCOUNT_ID:
            type = "vnd.dalvato.cursor.item/vnd.voxsync.account";
            break;
        case HISTORY:
            type = "vnd.dalvato.cursor.dir/vnd.voxsync.history";
            break;
        case HISTORY_ID:
            type = "vnd.dalvato.cursor.item/vnd.voxsync.history";
            break;
        case HISTORY_DATABASE:
            type = "vnd.dalvato.cursor.dir/vnd.voxsync.databasehistory";
            break;
        case HISTORY_DATABASE_ID:
            type = "vnd.dalvato.cursor.item/vnd.voxsync.databasehistory";
            break;
        case SYNC_INF:
            type = "vnd.dalvato.cursor.dir/vnd.voxsync.syncinf";
            break;
        case SYNC_INF_ID:
            type = "vnd.dalvato.cursor.item/vnd.voxsync.syncinf";
            break;
        case SYNC_IDS:
            type = "vnd.dalvato.cursor.dir/vnd.voxsync.syncids";
            break;
        case SYNC_IDS_ID:
            type = "vnd.dalvato.cursor.item/vnd.voxsync.syncids";
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + a_url);
        }
        return type;
    }

    /**
     * Insert a new row into the database
     * 
     * @param a_url The content URI for insertion
     * @param a_initialValues The initial values for the newly inserted row
     */
    @Override
    public Uri insert(Uri a_url, ContentValues a_initialValues) {
        // Create a new ContentValues object
        ContentValues values;
        if (a_initialValues != null) {
            values = new ContentValues(a_initialValues);
        } else {
            values = new ContentValues();
        }

        long rowID;
        // Validate the requested uri
        Uri contentUri;
        boolean notify = false;

        if (URL_MATCHER.match(a_url) == ACCOUNT) {
            rowID = _openHelper.getWritableDatabase().insert(
                    "account", "account", values);
            contentUri = Sync.Account.CONTENT_URI;
            notify = true;
        } else if (URL_MATCHER.match(a_url) == HISTORY) {
            rowID = _openHelper.getWritableDatabase().insert(
                    "history", "history", values);
            contentUri = Sync.History.CONTENT_URI;
        } else if (URL_MATCHER.match(a_url) == HISTORY_DATABASE) {
            rowID = _openHelper.getWritableDatabase().insert(
                    "databasehistory",
                    "databasehistory", values);
            contentUri = Sync.DatabaseHistory.CONTENT_URI;
        } else if (URL_MATCHER.match(a_url) == SYNC_INF) {
            rowID = _openHelper.getWritableDatabase().insert(
                    "syncinf", "syncinf", values);
            contentUri = Sync.LastSyncInf.CONTENT_URI;
        } else if (URL_MATCHER.match(a_url) == SYNC_IDS) {
            rowID = _openHelper.getWritableDatabase().insert(
                    "syncids", "syncids", values);
            contentUri = Sync.Ids.CONTENT_URI;
        } else {
            throw new IllegalArgumentException("Unknown URL " + a_url);
        }

        // If the row was added, return its uri.
        if (rowID > 0) {
            Uri retUrl = Uri.withAppendedPath(contentUri, Long
                    .toString(rowID));
            if (notify) {
                // Notify with the uri of the new row
                getContext().getContentResolver().notifyChange(retUrl, null);
            }
            return retUrl;
        }

        throw new SQLException("Failed to insert row into " + a_url);
    }

    /**
     * @param a_where A filter to apply to rows before deleting
     * @param a_whereArgs arguments to where
     * @return the number of rows affected
     */
    @Override
    public int delete(Uri a_url, String a_where, String[] a_whereArgs) {
        // Single row removal or batch removal, depending on the URL
        String accountId;
        boolean notify = false;
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        int count;
        switch (URL_MATCHER.match(a_url)) {
        case ACCOUNT:
            count = db.delete("account", a_where, a_whereArgs);
            notify = true;
            // Notify with the supplied uri
            getContext().getContentResolver().notifyChange(a_url, null);
            break;
        case ACCOUNT_ID:
            accountId = a_url.getLastPathSegment();
            notify = true;
            count = db
                    .delete("account", "_id" + "="
                            + accountId + ((!TextUtils.isEmpty(a_where)) ? " AND (" + a_where + ')'
                            : ""), a_whereArgs);
            // Notify with the supplied uri
            getContext().getContentResolver().notifyChange(a_url, null);
            break;

        case HISTORY:
            count = db.delete("history", a_where, a_whereArgs);
            break;
        case HISTORY_ID:
            accountId = a_url.getLastPathSegment();
            count = db
                    .delete("history", "_id" + "="
                            + accountId + ((!TextUtils.isEmpty(a_where)) ? " AND (" + a_where + ')'
                            : ""), a_whereArgs);
            break;
        case HISTORY_DATABASE:
            count = db.delete("databasehistory", a_where, a_whereArgs);
            break;
        case HISTORY_DATABASE_ID:
            accountId = a_url.getLastPathSegment();
            count = db
                    .delete("databasehistory", "_id"
                            + "=" + accountId
                            + ((!TextUtils.isEmpty(a_where)) ? " AND (" + a_where + ')' : ""),
                            a_whereArgs);
            break;
        case SYNC_INF:
            count = db.delete("syncinf", a_where, a_whereArgs);
            break;
        case SYNC_INF_ID:
            accountId = a_url.getLastPathSegment();
            count = db
                    .delete("syncinf", "_id" + "="
                            + accountId + ((!TextUtils.isEmpty(a_where)) ? " AND (" + a_where + ')'
                            : ""), a_whereArgs);
            break;
        case SYNC_IDS:
            count = db.delete("syncids", a_where, a_whereArgs);
            break;
        case SYNC_IDS_ID:
            accountId = a_url.getLastPathSegment();
            count = db
                    .delete("syncids", "_id" + "="
                            + accountId + ((!TextUtils.isEmpty(a_where)) ? " AND (" + a_where + ')'
                            : ""), a_whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + a_url);
        }

        if (notify) {
            // Notify with the supplied uri
            getContext().getContentResolver().notifyChange(a_url, null);
        }

        return count;
    }

    /**
     * @param a_where A filter to apply to rows before updating
     * @param a_whereArgs arguments to where
     * @return the number of rows affected
     */
    @Override
    public int update(Uri a_url, ContentValues a_values, String a_where,
            String[] a_whereArgs) {
        // Single row update or batch update, depending on the URL
        String accountId;
        boolean notify = false;
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        int count;
        switch (URL_MATCHER.match(a_url)) {
        case ACCOUNT:
            count = db.update("account", a_values, a_where,
                    a_whereArgs);
            notify = true;
            // Notify with the supplied uri
            getContext().getContentResolver().notifyChange(a_url, null);
            break;
        case ACCOUNT_ID:
            accountId = a_url.getLastPathSegment();
            notify = true;
            count = db.update("account", a_values, "_id"
                    + "=" + accountId + ((!TextUtils.isEmpty(a_where)) ? " AND (" + a_where + ')'
                            : ""), a_whereArgs);
            // Notify with the supplied uri
            getContext().getContentResolver().notifyChange(a_url, null);
            break;
        case HISTORY:
            count = db.update("history", a_values, a_where, a_whereArgs);
            break;
        case HISTORY_ID:
            accountId = a_url.getLastPathSegment();
            count = db.update("history", a_values, "_id"
                    + "=" + accountId + ((!TextUtils.isEmpty(a_where)) ? " AND (" + a_where + ')'
                            : ""), a_whereArgs);
            break;
        case HISTORY_DATABASE:
            count = db.update("databasehistory", a_values, a_where,
                    a_whereArgs);
            break;
        case HISTORY_DATABASE_ID:
            accountId = a_url.getLastPathSegment();
            count = db.update("databasehistory", a_values,
                    "_id" + "=" + accountId
                            + ((!TextUtils.isEmpty(a_where)) ? " AND (" + a_where + ')' : ""),
                    a_whereArgs);
            break;
        case SYNC_INF:
            count = db.update("syncinf", a_values, a_where, a_whereArgs);
            break;
        case SYNC_INF_ID:
            accountId = a_url.getLastPathSegment();
            count = db.update("syncinf", a_values, "_id"
                    + "=" + accountId + ((!TextUtils.isEmpty(a_where)) ? " AND (" + a_where + ')'
                            : ""), a_whereArgs);
            break;
        case SYNC_IDS:
            count = db.update("syncids", a_values, a_where, a_whereArgs);
            break;
        case SYNC_IDS_ID:
            accountId = a_url.getLastPathSegment();
            count = db.update("syncids", a_values, "_id"
                    + "=" + accountId + ((!TextUtils.isEmpty(a_where)) ? " AND (" + a_where + ')'
                            : ""), a_whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + a_url);
        }

        if (notify) {
            // Notify with the supplied uri
            getContext().getContentResolver().notifyChange(a_url, null);
        }

        return count;
    }

    /**
     * Load current history
     * 
     * @param a_context application context
     * @return current history
     */
    public static TVoxSyncHistory loadHistory(Object a_context) {
        return loadHistory(a_context, -1);
    }

    /**
     * Load specified history
     * 
     * @param a_context application context
     * @return specified history
     */
    public static TVoxSyncHistory loadHistory(Object a_context, long a_Id) {
        TVoxSyncHistory history;
        String select = null;
        if (a_Id > 0) {
            select = BaseColumns._ID + "=" + a_Id;
        }
        Cursor managedCursor = ((Context) a_context).getContentResolver().query(
                Sync.History.CONTENT_URI,
                null,
                select,
                null, BaseColumns._ID + " DESC");
        if (managedCursor != null && managedCursor.moveToFirst()) {
            history = new TVoxSyncHistory();
            history.Id = managedCursor.getLong(managedCursor.getColumnIndexOrThrow(BaseColumns._ID));
            history.Date = managedCursor.getLong(managedCursor
                    .getColumnIndexOrThrow("date"));
            history.Duration = managedCursor.getLong(managedCursor
                    .getColumnIndexOrThrow("duration"));
            history.Type = managedCursor.getInt(managedCursor
                    .getColumnIndexOrThrow("type"));
            final int iTemp = managedCursor.getInt(managedCursor
                    .getColumnIndexOrThrow("auto"));
            if (iTemp != 0) {
                history.SyncAuto = true;
            } else {
                history.SyncAuto = false;
            }
            history.Error = managedCursor.getInt(managedCursor
                    .getColumnIndexOrThrow("status"));
            history.Size = managedCursor.getInt(managedCursor
                    .getColumnIndexOrThrow("size"));
            managedCursor.close();
            managedCursor = ((Context) a_context).getContentResolver().query(
                    Sync.DatabaseHistory.CONTENT_URI,
                    null, "syncId" + "=?", new String[] {
                        Long.toString(history.Id)
                    }, null);
            if (managedCursor != null && managedCursor.moveToFirst()) {
                TDataBaseParameters dbParam;
                history.Databases = new ArrayList<TDataBaseParameters>(managedCursor.getCount());
                do {
                    dbParam = new TDataBaseParameters();
                    dbParam.DbId = managedCursor.getInt(managedCursor
                            .getColumnIndexOrThrow("databaseId"));
                    dbParam.RemoteName = managedCursor.getString(managedCursor
                            .getColumnIndexOrThrow("database"));
                    dbParam.nSyncTask = managedCursor.getInt(managedCursor
                            .getColumnIndexOrThrow("syncMode"));
                    dbParam.LastError = managedCursor.getInt(managedCursor
                            .getColumnIndexOrThrow("status"));
                    dbParam.FirstSync = managedCursor.getInt(managedCursor
                            .getColumnIndexOrThrow("first"));
                    dbParam.ResultsValues = new int[4][3];
                    // server: added, deleted, updated
                    dbParam.ResultsValues[0][0] = managedCursor.getInt(managedCursor
                            .getColumnIndexOrThrow("serverAdded"));
                    dbParam.ResultsValues[0][1] = managedCursor.getInt(managedCursor
                            .getColumnIndexOrThrow("serverDeleted"));
                    dbParam.ResultsValues[0][2] = managedCursor.getInt(managedCursor
                            .getColumnIndexOrThrow("serverUpdated"));
                    // server totals
                    dbParam.ResultsValues[1][0] = managedCursor.getInt(managedCursor
                            .getColumnIndexOrThrow("serverAddedTotal"));
                    dbParam.ResultsValues[1][1] = managedCursor.getInt(managedCursor
                            .getColumnIndexOrThrow("serverDeletedTotal"));
                    dbParam.ResultsValues[1][2] = managedCursor.getInt(managedCursor
                            .getColumnIndexOrThrow("serverUpdatedTotal"));
                    // client
                    dbParam.ResultsValues[2][0] = managedCursor.getInt(managedCursor
                            .getColumnIndexOrThrow("clientAdded"));
                    dbParam.ResultsValues[2][1] = managedCursor.getInt(managedCursor
                            .getColumnIndexOrThrow("clientDeleted"));
                    dbParam.ResultsValues[2][2] = managedCursor.getInt(managedCursor
                            .getColumnIndexOrThrow("clientUpdated"));
                    // client totals
                    dbParam.ResultsValues[3][0] = managedCursor.getInt(managedCursor
                            .getColumnIndexOrThrow("clientAddedTotal"));
                    dbParam.ResultsValues[3][1] = managedCursor.getInt(managedCursor
                            .getColumnIndexOrThrow("clientDeletedTotal"));
                    dbParam.ResultsValues[3][2] = managedCursor.getInt(managedCursor
                            .getColumnIndexOrThrow("clientUpdatedTotal"));
                    history.Databases.add(dbParam);
                } while (managedCursor.moveToNext());
                managedCursor.close();
            } else if (managedCursor != null) {
                managedCursor.close();
            }
        } else {
            if (managedCursor != null) {
                managedCursor.close();
            }
            history = null;
        }
        return history;
    }

    /**
     * Add a item into history
     * 
     * @param a_context application context
     * @param a_id history id (not stored)
     * @param a_lastSyncDate Date of the sync
     * @param a_lastSyncDuration Duration of the sync
     * @param a_lastSyncType Type of the sync
     * @param a_lastSyncError Error of the sync
     * @param a_lastSyncSize Size of the sync
     */
    private static long addHistory(Context a_context, long a_id,
            long a_lastSyncDate, long a_lastSyncDuration, int a_lastSyncType,
            boolean a_lastSyncAuto, int a_lastSyncError, int a_lastSyncSize) {
        Uri uri;

        ContentValues values = new ContentValues();
        values.put("date", a_lastSyncDate);
        values.put("duration", a_lastSyncDuration);
        values.put("type", a_lastSyncType);
        values.put("status", a_lastSyncError);
        values.put("size", a_lastSyncSize);
        if (a_lastSyncAuto) {
            values.put("auto", 1L);
        } else {
            values.put("auto", 0L);
        }

        uri = a_context.getContentResolver().insert(Sync.History.CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Add latests databases histories corresponding to the last sync
     * 
     * @param a_context application context
     * @param a_id history id
     * @param a_lastSyncDatabases TDataBaseParameters dbParams[]
     */
    private static void addDatabasesHistory(Context a_context, long a_id,
            ArrayList<TDataBaseParameters> a_lastSyncDatabases) {
        if (a_lastSyncDatabases != null) {
            ContentValues values = new ContentValues();
            for (TDataBaseParameters dbParam : a_lastSyncDatabases) {
                values.put("syncId", a_id);
                values.put("databaseId", dbParam.DbId);
                values.put("database", dbParam.RemoteName);
                values.put("syncMode", dbParam.nSyncTask);
                values.put("status", dbParam.LastError);
                values.put("first", dbParam.FirstSync);
                values.put("serverAdded", dbParam.ResultsValues[0][0]);
                values.put("serverUpdated", dbParam.ResultsValues[0][2]);
                values.put("serverDeleted", dbParam.ResultsValues[0][1]);
                values.put("serverAddedTotal", dbParam.ResultsValues[1][0]);
                values.put("serverUpdatedTotal", dbParam.ResultsValues[1][2]);
                values.put("serverDeletedTotal", dbParam.ResultsValues[1][1]);
                values.put("clientAdded", dbParam.ResultsValues[2][0]);
                values.put("clientUpdated", dbParam.ResultsValues[2][2]);
                values.put("clientDeleted", dbParam.ResultsValues[2][1]);
                values.put("clientAddedTotal", dbParam.ResultsValues[3][0]);
                values.put("clientUpdatedTotal", dbParam.ResultsValues[3][2]);
                values.put("clientDeletedTotal", dbParam.ResultsValues[3][1]);
                a_context.getContentResolver().insert(Sync.DatabaseHistory.CONTENT_URI, values);
            }
        }
    }

    /**
     * Saves last history, dropping the oldest entry once 5 are stored
     * 
     * @param a_context
     * @param a_id
     * @param a_lastSyncDate
     * @param a_lastSyncDuration
     * @param a_lastSyncType
     * @param a_lastSyncAuto
     * @param a_lastSyncError
     * @param a_lastSyncSize
     * @param a_lastSyncDatabases
     * @param a_hasChanged
     */
    public static void saveHistory(Object a_context, long a_id,
            long a_lastSyncDate, long a_lastSyncDuration, int a_lastSyncType,
            boolean a_lastSyncAuto, int a_lastSyncError, int a_lastSyncSize,
            ArrayList<TDataBaseParameters> a_lastSyncDatabases, boolean a_hasChanged) {
        if (a_hasChanged && a_lastSyncError != 0x2024) {
            long id;

            Cursor cur = ((Context) a_context).getContentResolver().query(
                    Sync.History.CONTENT_URI,
                    new String[] {
                        BaseColumns._ID
                    }, null, null,
                    BaseColumns._ID + " ASC");
            if (cur != null && cur.moveToFirst()) {
                if (cur.getCount() >= 5) {
                    id = cur.getLong(0);
                    cur.close();
                    ((Context) a_context).getContentResolver().delete(
                            ContentUris.withAppendedId(Sync.History.CONTENT_URI, id), null,
                            null);
                    ((Context) a_context).getContentResolver().delete(
                            Sync.DatabaseHistory.CONTENT_URI,
                            "syncId" + "=?",
                            new String[] {
                                Long.toString(id)
                            });
                } else {
                    cur.close();
                }
            } else if (cur != null) {
                cur.close();
            }

            id = addHistory((Context) a_context, a_id, a_lastSyncDate,
                    a_lastSyncDuration, a_lastSyncType, a_lastSyncAuto, a_lastSyncError,
                    a_lastSyncSize);
            addDatabasesHistory((Context) a_context, id, a_lastSyncDatabases);
        }
    }

    public static void cleanHistory(Object a_context) {
        ((Context) a_context).getContentResolver().delete(Sync.History.CONTENT_URI, null, null);
        ((Context) a_context).getContentResolver().delete(Sync.DatabaseHistory.CONTENT_URI, null,
                null);
    }

    public static final class Settings implements BaseColumns, SettingsColumns {

        /** Content URI definitions */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + PROVIDER_ID + "/settings");

        /** Settings stuff. */
        public static final String SETTING_SYNC_PROVIDER_PREFIX = "sync_provider_";

        /**
         * Convenience function for storing a single settings value as a boolean.
         * 
         * @param cr The ContentResolver to access.
         * @param name The name of the setting to modify.
         * @param val The new value for the setting.
         */
        private static void putBoolean(ContentResolver cr, String name, boolean val) {
            ContentValues values = new ContentValues();
            values.put(SettingsColumns.KEY, name);
            values.put(SettingsColumns.VALUE, Boolean.toString(val));
            cr.insert(CONTENT_URI, values);
        }

        /**
         * Enable/disable synchronisation with the specified Content Provider
         * 
         * @param contentResolver Content Resolver
         * @param providerName Name of the content provider
         * @param sync True to enable sync, false to disable it
         */
        public static void setSyncProviderAutomatically(ContentResolver contentResolver,
                String providerName, boolean sync) {
            putBoolean(contentResolver, SETTING_SYNC_PROVIDER_PREFIX + providerName, sync);
        }

        /** Settings map */
        public static class QueryMap extends ContentQueryMap {

            @SuppressWarnings("unused")
            private ContentResolver mContentResolver;

            /**
             * Retrieve stored settings from content provider
             * 
             * @param contentResolver Content Resolver
             * @param keepUpdated Keep up to date
             * @param handlerForUpdateNotifications Handler
             */
            public QueryMap(ContentResolver contentResolver, boolean keepUpdated,
                    Handler handlerForUpdateNotifications) {
                super(contentResolver.query(Settings.CONTENT_URI, null, null, null, null),
                        SettingsColumns.KEY,
                        keepUpdated, handlerForUpdateNotifications);
                mContentResolver = contentResolver;
            }

            /**
             * Whether the content provider synchronizes automatically
             * 
             * @param providerName Content Provider
             * @return Synchronize automatically?
             */
            public boolean getSyncProviderAutomatically(String providerName) {
                return getBoolean(SETTING_SYNC_PROVIDER_PREFIX + providerName, true);
            }

            /**
             * Get boolean setting, or the default when absent
             * 
             * @param name Settings name
             * @param def Default value
             * @return Settings value
             */
            private boolean getBoolean(String name, boolean def) {
                ContentValues values = getValues(name);
                return values != null ? values.getAsBoolean(SettingsColumns.VALUE) : def;
            }
        }
    }

    /** Settings fields */
    public interface SettingsColumns {

        public static final String VALUE = "value";
        public static final String KEY = "name";
    }

    /**
     * Container for synchronization history
     */
    public static class TVoxSyncHistory {

        public long Id;
        public long Date;
        public long Duration;
        public int Type;
        public boolean SyncAuto;
        public int Error;
        public int Size;
        public ArrayList<TDataBaseParameters> Databases;

        /**
         * Add default history
         * 
         * @param a_Context
         */
        private static void create(Context a_Context, int a_NewStatus) {
            ContentValues values = new ContentValues();

            values.put("status", a_NewStatus);
            values.put("date", System.currentTimeMillis());

            a_Context.getContentResolver().insert(Sync.History.CONTENT_URI, values);
        }

        /**
         * Get default history
         * 
         * @param a_Context
         * @return the most recent history, or null
         */
        public static TVoxSyncHistory getDefault(Context a_Context) {
            TVoxSyncHistory history;

            Cursor managedCursor = a_Context.getContentResolver().query(
                    Sync.History.CONTENT_URI,
                    null,
                    null,
                    null, "date" + " DESC");
            if (managedCursor != null && managedCursor.moveToFirst()) {
                history = new TVoxSyncHistory();
                history.Id = managedCursor.getLong(managedCursor
                        .getColumnIndexOrThrow(BaseColumns._ID));
                history.Date = managedCursor.getLong(managedCursor
                        .getColumnIndexOrThrow("date"));
                history.Duration = managedCursor.getLong(managedCursor
                        .getColumnIndexOrThrow("duration"));
                history.Type = managedCursor.getInt(managedCursor
                        .getColumnIndexOrThrow("type"));
                final int iTemp = managedCursor.getInt(managedCursor
                        .getColumnIndexOrThrow("auto"));
                if (iTemp != 0) {
                    history.SyncAuto = true;
                } else {
                    history.SyncAuto = false;
                }
                history.Error = managedCursor.getInt(managedCursor
                        .getColumnIndexOrThrow("status"));
                history.Size = managedCursor.getInt(managedCursor
                        .getColumnIndexOrThrow("size"));
                managedCursor.close();
            } else {
                history = null;
                if (managedCursor != null) {
                    managedCursor.close();
                }
            }
            return history;
        }

        /**
         * Update default history status
         * 
         * @param a_Context
         * @param a_NewStatus
         */
        public static void updateDefaultStatus(Context a_Context, int a_NewStatus) {
            long id;

            Cursor cur = a_Context.getContentResolver().query(
                    Sync.History.CONTENT_URI,
                    new String[] {
                        BaseColumns._ID
                    }, null, null,
                    "date" + " ASC");
            if (cur != null && cur.moveToFirst()) {
                if (cur.getCount() >= 5) {
                    id = cur.getLong(0);
                    cur.close();
                    ContentValues values = new ContentValues(2);
                    values.put("status", a_NewStatus);
                    values.put("date", System.currentTimeMillis());
                    a_Context.getContentResolver().update(Sync.History.CONTENT_URI, values,
                            BaseColumns._ID + "=?",
                            new String[] {
                                Long.toString(id)
                            });
                } else {
                    cur.close();
                    create(a_Context, a_NewStatus);
                }
            } else {
                if (cur != null) {
                    cur.close();
                }
                create(a_Context, a_NewStatus);
            }
        }
    }
}
