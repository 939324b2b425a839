/*
 * Declares the content URIs and column names of five tables served by one content provider under a
 * common sync path: accounts, last sync times, sync history, per-database history and item id
 * records. Each nested class implements BaseColumns, so it also inherits the _ID and _COUNT column
 * names. Callers pass a class's CONTENT_URI to a ContentResolver and use its string constants as
 * column keys, so a constant's string value, not its Java name, is what the table stores.
 */
package com.dalvato.sync.client.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Has no members of its own; only the nested classes carry constants.
 */
public class Sync {

	/**
	 * Contains sync content for an end-client
	 * 
	 */
	public final static class Account implements BaseColumns {

		/**
		 * All five URIs share the same authority and the /sync/ prefix and differ only in the last
		 * segment, so changing a segment changes which table clients reach.
		 */
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.dalvato.mobilebackup.provider/sync/account");
		public static final String DEFAULT_SORT_ORDER = "";

		public static final String DATABASE = "database";
		public static final String TYPE = "type";
		public static final String AUTHENTIFIED = "authentified";
		public static final String USERNAME = "username";
		public static final String PASSWORD = "password";
		public static final String APPSTATUS = "appstatus";
		public static final String WIFI = "wifi";
		public static final String ROAMING = "roaming";
		public static final String AUTO_SYNC = "autosync";
		public static final String FIRSTUSE = "firstuse";
		public static final String SYNCING = "syncing";
		/**
		 * The constant is named DEFAULT but the stored column is "selected"; renaming the constant
		 * leaves the schema unchanged, while changing the string does not.
		 */
		public static final String DEFAULT = "selected";
		public static final String LABEL = "label";
		public static final String ICON = "icon";
		public static final String SERVER_WIFI = "serverWifi";
		public static final String IPARAM = "iparam";
		/**
		 * SERVER_3G maps to the plain column "server", and its Wi-Fi counterpart maps to
		 * "serverWifi".
		 */
		public static final String SERVER_3G = "server";

	}

	public final static class LastSyncInf implements BaseColumns {

		public static final Uri CONTENT_URI = Uri
				.parse("content://com.dalvato.mobilebackup.provider/sync/syncinf");
		public static final String DEFAULT_SORT_ORDER = "";
		/**
		 * Uses the same column string "dbId" as History.DB_ID and Ids.DB_ID.
		 */
		public static final String DB_ID = "dbId";
		public static final String LAST_START_SYNC = "lastStartSync";
		public static final String LAST_END_SYNC = "lastEndSync";

	}

	public final static class History implements BaseColumns {

		public static final Uri CONTENT_URI = Uri
				.parse("content://com.dalvato.mobilebackup.provider/sync/history");
		public static final String DEFAULT_SORT_ORDER = "";

		public static final String DB_ID = "dbId";
		public static final String TYPE = "type";
		public static final String SIZE = "size";
		public static final String STATUS = "status";

		// Extra results
		public static final String DATE = "date";
		public static final String DURATION = "duration";
		public static final String AUTO = "auto";

	}

	public final static class DatabaseHistory implements BaseColumns {

		public static final Uri CONTENT_URI = Uri
				.parse("content://com.dalvato.mobilebackup.provider/sync/databasehistory");
		public static final String DEFAULT_SORT_ORDER = "";

		/**
		 * SYNC_ID has the same string as Ids.SYNCID, but DATABASE_ID is "databaseId", not the
		 * "dbId" used by the other tables.
		 */
		public static final String SYNC_ID = "syncId";
		public static final String DATABASE_ID = "databaseId";

		public static final String SYNC_MODE = "syncMode";
		public static final String FIRST = "first";
		public static final String DATABASE = "database";

		public static final String STATUS = "status";

		// Extra results
		public static final String SERVER_ADDED = "serverAdded";
		public static final String SERVER_UPDATED = "serverUpdated";
		public static final String SERVER_DELETED = "serverDeleted";
		/**
		 * Each added, updated and deleted column, for both server and client, has a *_TOTAL twin,
		 * which gives twelve count columns.
		 */
		public static final String SERVER_ADDED_TOTAL = "serverAddedTotal";
		public static final String SERVER_UPDATED_TOTAL = "serverUpdatedTotal";
		public static final String SERVER_DELETED_TOTAL = "serverDeletedTotal";
		public static final String CLIENT_ADDED = "clientAdded";
		public static final String CLIENT_UPDATED = "clientUpdated";
		public static final String CLIENT_DELETED = "clientDeleted";
		public static final String CLIENT_ADDED_TOTAL = "clientAddedTotal";
		public static final String CLIENT_UPDATED_TOTAL = "clientUpdatedTotal";
		public static final String CLIENT_DELETED_TOTAL = "clientDeletedTotal";

	}

	/**
	 * Ties an item id to a sync id within a database, with a status and a hash code stored per
	 * row.
	 */
	public final static class Ids implements BaseColumns {

		public static final Uri CONTENT_URI = Uri
				.parse("content://com.dalvato.mobilebackup.provider/sync/syncids");
		public static final String DEFAULT_SORT_ORDER = "";

		public static final String DB_ID = "dbId";
		public static final String SYNCID = "syncId";
		public static final String ITEMID = "itemId";
		public static final String STATUS = "status";
		public static final String HASHCODE = "hashcode";
		/**
		 * EXTRA_SPARAM and EXTRA_LPARAM are free extra columns whose use is set by the code that
		 * writes them.
		 */
		public static final String EXTRA_SPARAM = "extraSParam";
		public static final String EXTRA_LPARAM = "extraLParam";
	}
}
