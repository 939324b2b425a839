/*
 * Keeps, for one database id, the links between local item ids, their hash codes and optional
 * server sync ids in the Sync.Ids provider table, along with the last start and end sync times in
 * Sync.LastSyncInf. load() reads the times and, only when a times row exists, fills an in-memory
 * map of stored entries that callers drain with getAndRemove() and then getLastEntries(). Changes
 * are written straight to the provider, or, when buffered, held in a second map keyed by item id
 * until commit() writes them according to each entry's state. save() writes the times back and
 * inserts a row if none exists yet. In server mode the syncId column is also read and written.
 */
package com.dalvato.sync.client.mapping.android;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.engine.engineclient.IMapping;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.provider.Sync;

import java.util.HashMap;
import java.util.Iterator;

public class BMapping implements IMapping {

	//
	// Constants
	//
	  /** The projection used to fetch data in sync type DB */ 
	private final static String[] PROJECTION = new String[] {
		"itemId",
		"hashcode"
	};
	
	  /** The projection used to fetch data in server type DB */ 
	private final static String[] PROJECTION_SERVER = new String[] {
		"itemId",
		"hashcode",
		"syncId"
	};
	
	/**
	 * Shared by exist, delete, update and removeWithValue; the arguments must be the item id first
	 * and the db id second.
	 */
	private final static String SELECTION_ID_DBID = "itemId=? and dbId=?";

	//
	// Attributes
	//
	private Context _context;

	/**
	 * Entries read by load(). It stays null until load finds at least one row, and
	 * getLastEntries() sets it back to null.
	 */
	private HashMap<String, TSyncId> _syncIdsMap;

	/**
	 * Pending buffered changes keyed by item id. A later buffered change to the same id replaces
	 * the earlier one, and commit() empties the map.
	 */
	private HashMap<String, TSyncId> _syncIds;
	
	/**
	 * Stays true until load() reads a mapping row for this db id; removeAll() sets it back to
	 * true.
	 */
	private boolean _empty; 

	protected long _lastEndSyncDate;

	protected long _lastStartSyncDate;
	
	/**
	 * Held as text because every selection argument passed to the provider is a String.
	 */
	private String mDbId;
	/**
	 * In server mode, load() reads the syncId column and update() writes it.
	 */
	private boolean mModeServer;
	//
	// Constructors & Destructors
	//
	public BMapping(Object context, int dbType, boolean modeServer) {
        super();
        _context = (Context)context;
        _empty = true;
        _syncIds = new HashMap<String, TSyncId>();
		// For example, dbType 3 becomes "3", which is then matched against the dbId column.
		mDbId = Integer.toString(dbType);
		mModeServer = modeServer;
    }

	//
	// Methods
	//
	@Override
	public void load() {
		// Outside server mode this stays null, so every loaded TSyncId carries a null sync id; in
		// server mode it is reassigned for each row.
		String syncId = null;
		
		// The times row gates the whole load: if this db id has no times row, the mapping rows are
		// never read and _syncIdsMap stays null.
		Cursor c = _context.getContentResolver().query(Sync.LastSyncInf.CONTENT_URI,
				new String[] { "lastStartSync", "lastEndSync" },
				"dbId=?", new String[] { mDbId }, null);

		if (c != null && c.moveToFirst()) {

			_lastStartSyncDate = c.getLong(0);
			_lastEndSyncDate = c.getLong(1);

			// The cursor is closed before the variable is reused for the second query.
			c.close();
			// Read through a query all the rows of the table
			String[] projection = null;
			// The server projection adds syncId as column 2, which the loop reads only in server
			// mode.
			if (mModeServer) {
				projection = PROJECTION_SERVER;
			} else {
				projection = PROJECTION;
			}
			c = _context.getContentResolver().query(Sync.Ids.CONTENT_URI,
					projection, "dbId=?", new String[] { mDbId },
					null);
			if (c == null || !c.moveToFirst()) {

				if (c != null) {
					c.close();
				}
				return;
			}

			int nbRows = c.getCount();
			if (nbRows == 0) {
				c.close();
				return;
			}

			// At least one row in mapping table, it's not empty
			_empty = false;
			_syncIdsMap = new HashMap<String, TSyncId>(nbRows);

			// Parse the results of query
			do {
				// for each row of the table, read it
				String id = c.getString(0);
				// The hash code is read as an int; update(TSyncId) likewise casts it to int before
				// storing.
				int hashcode = c.getInt(1);

				if (mModeServer) {

					syncId = c.getString(2);

					if (AppConfig.DEBUG) {
						AndroidDBLogger.debug("loadSyncInf() - Read Id = "
								+ id + " syncId = " + syncId + " Hash code = "
								+ hashcode);

					}
				} else {
					if (AppConfig.DEBUG) {
						AndroidDBLogger.debug("loadSyncInf() - Read Id = " + id
							+ " Hash code = " + hashcode);

					}
				}

				// And put it in the map _syncIdsMap which will be used to read
				// the mapping table rows
				_syncIdsMap.put(id, new TSyncId(id, syncId, hashcode, false,
						true));
			} while (c.moveToNext());
			c.close();
		} else {
			if (c != null) {
				c.close();
			}
			return;
		}
	}

	@Override
	public void save() {
		// All columns are queried so that updateRow can take the row's _id; only the first
		// matching row is updated.
		Cursor c = _context.getContentResolver().query(Sync.LastSyncInf.CONTENT_URI,
				null, "dbId=?", new String[] { mDbId }, null);
		if (c != null && c.moveToFirst()) {
			// Each setLong call sends its own provider update to the row's _id URI, so this path
			// makes two updates.
			setLong(_context, Sync.LastSyncInf.CONTENT_URI, c, "lastStartSync",
					_lastStartSyncDate);
			setLong(_context, Sync.LastSyncInf.CONTENT_URI, c, "lastEndSync",
					_lastEndSyncDate);
			c.close();
		} else {
			if (c != null) {
				c.close();
			}
			// There is no times row for this db id yet, so one is inserted with the current
			// values.
			create();
		}
	}

	// create the row in the database
	private void create() {
		ContentValues cv = new ContentValues();
		cv.put("dbId", mDbId );
		cv.put("lastStartSync", _lastStartSyncDate);
		cv.put("lastEndSync", _lastEndSyncDate);
		_context.getContentResolver().insert(Sync.LastSyncInf.CONTENT_URI, cv);
	}

	@Override
	public void removeAll() {
		// Only this db id's rows are deleted from both tables. The in-memory times are reset, but
		// _syncIdsMap and the buffer are left unchanged.
		_context.getContentResolver().delete(Sync.LastSyncInf.CONTENT_URI,
				"dbId=?", new String[] { mDbId });
		_context.getContentResolver().delete(Sync.Ids.CONTENT_URI,
				"dbId=?", new String[] { mDbId });
		_lastStartSyncDate = 0;
		_lastEndSyncDate = 0;
		_empty = true;
		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("BMapping, removeAll()");
		}
	}

	/**
	 * A null selection deletes the rows of every db id in both tables; no instance state is
	 * changed.
	 */
	public static void removeAll(final Context context) {
		context
				.getContentResolver().delete(
						Sync.LastSyncInf.CONTENT_URI, null,
						null);
		context
				.getContentResolver().delete(Sync.Ids.CONTENT_URI,
						null, null);
		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("BMapping, removeAll()");
		}
	}

	/**
	 * Whatever getAndRemove leaves in the map is what getLastEntries() returns later. The result
	 * is null before load has filled the map and for unknown ids.
	 */
	@Override
	public TSyncId getAndRemove(String id) {
		if (_syncIdsMap == null) {
			return null;
		}
		return _syncIdsMap.remove(id);
	}

	/**
	 * Hands out the remaining loaded entries only once: the map is dropped after the iterator is
	 * taken, so a second call returns null. A missing or empty map also gives null.
	 */
	@Override
	public Iterator<TSyncId> getLastEntries() {
		Iterator<TSyncId> it = null;

		if (_syncIdsMap == null || _syncIdsMap.size() == 0) {
			return null;
		}
		it = _syncIdsMap.values().iterator();
		_syncIdsMap = null;
		return it;
	}

	@Override
	public long getLastStartSyncDate() {
		return _lastStartSyncDate;
	}

	@Override
	public long getLastEndSyncDate() {
		return _lastEndSyncDate;
	}

	/**
	 * The times live only in memory until save() writes them.
	 */
	@Override
	public void setLastStartSyncDate(long date) {
		_lastStartSyncDate = date;
	}

	@Override
	public void setLastEndSyncDate(long date) {
		_lastEndSyncDate = date;
	}

	@Override
	public boolean isEmpty() {
		// return true if no map exist on mapping table. 

		return _empty;
	}

	@Override
	public void add(TSyncId tSyncId, boolean buffering) {
		// A buffered entry only goes into _syncIds. Which operation commit() later runs depends on
		// the entry's _state, not on whether add, update or delete buffered it.
		if (buffering) {

			_syncIds.put(tSyncId._id, tSyncId);
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("addSyncInf() - Buffered, Add Id = "
						+ tSyncId.getId() + " Hash code = "
						+ tSyncId.getHashcode());
			}

		} else {
			add(tSyncId);
		}
	}

	/**
	 * Always inserts a new row; there is no lookup for an existing row with the same item id and
	 * db id.
	 */
	@Override
	public void add(TSyncId tSyncId) {
		ContentValues cv = new ContentValues();
		cv.put("dbId", mDbId);
		cv.put("itemId", tSyncId.getId());
		cv.put("hashcode", tSyncId.getHashcode());
		cv.put("status", tSyncId.getStatus());

		// syncId is written in server mode or when the entry sets mUseServerId; otherwise the
		// column is left out of the insert.
		if (mModeServer || tSyncId.mUseServerId) {
			cv.put("syncId", tSyncId.mSyncId);
		}
		_context.getContentResolver().insert(Sync.Ids.CONTENT_URI, cv);

		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("addSyncInf() - Add Id = " + tSyncId.getId()
					+ " Hash code = " + tSyncId.getHashcode());
		}

	}

	@Override
	public boolean exist(String id) {
		boolean r = false;

		// An empty projection is passed; only whether any row matches is used.
		Cursor c = _context.getContentResolver().query(Sync.Ids.CONTENT_URI, new String[] {}, SELECTION_ID_DBID, new String[] { id, mDbId }, null);
		
		if (c == null || !c.moveToFirst()) {
			if (c != null) {
				c.close();
			}
			r = false;
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("existSyncInf() - Id = " + id + " not exist");
			}
		} else {
			c.close();
			r = true;
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("existSyncInf() - Id = " + id + " exist");
			}
		}
		
		return r;

	}

	/**
	 * Looks only in the buffer of pending changes, not in the provider or the loaded map.
	 */
	@Override
	public TSyncId get(String id) {
		if (_syncIds == null) {
			return null;
		}
		return _syncIds.get(id);
	}

	@Override
	public String getItemIdWithSyncId(String syncId) {
		// Reverse lookup by server id within this db id: it returns the item id of the first
		// matching row, or null if no row matches.
		String id = null;
		Cursor c = _context.getContentResolver().query(Sync.Ids.CONTENT_URI,
				new String[] { "itemId" }, "syncId=? and dbId=?",
				new String[] { syncId, mDbId }, null);
		if (c == null || !c.moveToFirst()) {
			if (c != null) {
				c.close();
			}
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("getItemIdWithSyncId() - Id = " + syncId + " not exist");
			}

		} else {
			id = c.getString(0);
			c.close();
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("getItemIdWithSyncId() - Id = " + syncId
						+ " syncId = " + id);
			}

		}

		return id;

	}

	@Override
	public void delete(TSyncId tSyncId, boolean buffering) {
		// Works like add(TSyncId, boolean): the buffered entry replaces any pending change for the
		// same id.
		if (buffering) {

			_syncIds.put(tSyncId._id, tSyncId);
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("BMapping - delete() - Buffered, Delete Id = " + tSyncId.getId() + " Hash code = " + tSyncId.getHashcode());
			}

		} else {

			delete(tSyncId);

		}
	}

	@Override
	public void delete(TSyncId tSyncId) {
		// Removes only the row for this item id within this db id.
		_context.getContentResolver().delete(Sync.Ids.CONTENT_URI,
				SELECTION_ID_DBID, new String[] { tSyncId.getId(), mDbId});
	}

	@Override
	public void update(TSyncId tSyncId, boolean buffering) {
		if (buffering) {

			_syncIds.put(tSyncId._id, tSyncId);
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("BMapping - update() - Buffered, Update Id = " + tSyncId.getId() + " Hash code = " + tSyncId.getHashcode());
			}

		} else {

			update(tSyncId);

		}
	}

	@Override
	public void update(TSyncId tSyncId) {
		// The hash code is cast to int before being passed on; status and sync id are passed
		// unchanged.
		update(tSyncId.getId(), tSyncId.mSyncId, (int)tSyncId.getHashcode(), tSyncId
				.getStatus());

	}

	@Override
	public void update(String id, String syncId, int hashcode, int status) {
		// Only hashcode and status change, plus syncId in server mode. Unlike add(), the entry's
		// mUseServerId flag plays no part here.
		ContentValues cv = new ContentValues();
		cv.put("hashcode", hashcode);
		cv.put("status", status);
		if (mModeServer) {
			cv.put("syncId", syncId);
		}
		_context.getContentResolver().update(
				Sync.Ids.CONTENT_URI,
				cv,
				SELECTION_ID_DBID, new String[] { id, mDbId});
	}

	@Override
	public void setUnchanged(TSyncId tSyncId) {
	}

	@Override
	public void removeWithValue(String id) {
		// Sends the same provider delete as delete(TSyncId), but keyed by a bare item id.
		_context.getContentResolver().delete(Sync.Ids.CONTENT_URI,
				SELECTION_ID_DBID, new String[] { id, mDbId});
	}

	@Override
	public void commit() {
		// Each buffered entry is written according to its _state (1 add, 2 update, 3 delete).
		// Entries with any other state are discarded by the clear() below without a write. Writes
		// happen in HashMap iteration order, not in the order the changes were buffered.
		Iterator<TSyncId> iSyncIds = _syncIds.values().iterator();
		TSyncId tSyncId;
		while (iSyncIds.hasNext()) {
			tSyncId = iSyncIds.next();

			// 1 = add, 2 = update, 3 = delete
			switch (tSyncId._state) {
			case 1:
				add(tSyncId);
				break;

			case 2:
				update(tSyncId);
				break;

			case 3:
				delete(tSyncId);
				break;

			default:
				break;
			}
		}
		_syncIds.clear();
	}

	@Override
	public void commit(String id) {

		TSyncId tsyncId;
		

		if(AppConfig.DEBUG){
			AndroidDBLogger.debug("BMapping, commit() - Id = " + id);
		}

 		// Writes and removes a single buffered entry. A null or empty id does nothing, an unknown
 		// id is only logged, and other buffered entries stay for a later commit().
 		if (id!=null && id.length()!=0)
 		{
 		
			tsyncId = _syncIds.remove(id);
			
			if (tsyncId == null)
			{
				if(AppConfig.DEBUG){
					String exceptionMessage = "BMapping, commit() - Id = " + id
							+ "doesn't exist";
					AndroidDBLogger.debug(exceptionMessage);
				}
						
			}
			else
			{
				// 1 = add, 2 = update, 3 = delete
				switch (tsyncId._state) {
				
				case 1:
					add(tsyncId);
					break;

				case 2:
					update(tsyncId);
					break;

				
				case 3:
					delete(tsyncId);
					break;
		

				default:
					if(AppConfig.DEBUG){
						AndroidDBLogger.debug("BMapping, commit() - unknown state");
					}
					break;
				}
			}
		}			
	}

	public void setObjectIdCustomPrefix(String objectIdPrefix){
	}
	
	/**
	 * Get the server ID for a specified item id
	 * 
	 * @param context
	 *            The Context
	 * @param dbId
	 *            The db index
	 * @param id
	 *            The item id
	 * @return the server id, null if not found
	 */
	static public String getServerId(final Context context, int dbId, final String id)
	{
		String serverId = null;
		// Needs no instance: the numeric dbId is sent as text, the same form instances use for
		// mDbId, and the first matching row's syncId is returned.
		Cursor c = context.getContentResolver().query(Sync.Ids.CONTENT_URI,
				new String[] { "syncId" }, "itemId=? and dbId=?",
				new String[] { id, String.valueOf(dbId) }, null);
		if (c == null || !c.moveToFirst()) {
			if (c != null) {
				c.close();
			}
		} else {
			serverId = c.getString(0);
			c.close();
		}
		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("getServerId() - Id = " + id
					+ ", serverId = " + serverId);
		}

		return serverId;
	}

	/**
	 * Get the item id for a specified server id
	 * 
	 * @param context
	 *            The Context
	 * @param dbId
	 *            The db index
	 * @param serverId
	 *            The server id
	 * @return the item id, null if not found
	 */
	static public String getItemId(final Context context, int dbId, final String serverId)
	{
		String itemId = null;
		// The same lookup as getItemIdWithSyncId, but usable for any db id without an instance.
		Cursor c = context.getContentResolver().query(Sync.Ids.CONTENT_URI,
				new String[] { "itemId" }, "syncId=? and dbId=?",
				new String[] { serverId, String.valueOf(dbId) },
				null);
		if (c == null || !c.moveToFirst()) {
			if (c != null) {
				c.close();
			}
		} else {
			itemId = c.getString(0);
			c.close();
		}

		if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("getServerId() - ServerId = " + serverId
					+ ", itemId = " + itemId);
		}

		return itemId;
	}

	/** 
	 * Update the server ID for an item 
	 *
	 * @param context The Context 
	 * @param dbId The db Id 
	 * @param id The item id 
	 * @param serverId The server id 
	 */ 
	static public void update(final Context context, int dbId, final String id, final String serverId) { 
		// Sets only syncId and leaves hashcode and status as stored; if no row matches the item id
		// and db id, nothing is written.
		ContentValues cv = new ContentValues(); 
		cv.put("syncId", serverId); 
	
		context.getContentResolver().update(Sync.Ids.CONTENT_URI, 
														cv, 
														"itemId=? and dbId=?", 
														new String[] { id, Integer.toString(dbId) });
		} 

	@Override
	public void dump()
	{	
		// Runs the same two queries as load(), but only logs the rows and leaves all fields and
		// maps untouched. The queries run even when AppConfig.DEBUG is off, in which case nothing
		// is logged.
		Cursor c = _context.getContentResolver().query(Sync.LastSyncInf.CONTENT_URI,
				new String[] { "lastStartSync", "lastEndSync" },
				"dbId=?", new String[] { mDbId }, null);

		if (c != null && c.moveToFirst()) {

			long lastStartSyncDate = c.getLong(0);
			long lastEndSyncDate = c.getLong(1);
			
			if(AppConfig.DEBUG){
				AndroidDBLogger.debug("MAPPING - DUMP - ****************************");
				AndroidDBLogger.debug("MAPPING - DUMP - lastStartSyncDate = "
						+ lastStartSyncDate + ", ("
						+ lastStartSyncDate + ")");
				AndroidDBLogger.debug("MAPPING - DUMP - lastEndSyncDate = "
						+ lastEndSyncDate + ", ("
						+ lastEndSyncDate + ")");
			}


			c.close();
			// Read through a query all the rows of the table
			String[] projection = null;
			if (mModeServer) {
				projection = PROJECTION_SERVER;
			} else {
				projection = PROJECTION;
			}
			c = _context.getContentResolver().query(Sync.Ids.CONTENT_URI,
					projection, "dbId=?", new String[] { mDbId }, null);
			if (c == null || !c.moveToFirst()) {

				if (c != null) {
					c.close();
				}
				return;
			}

			int nbRows = c.getCount();
			if (nbRows == 0) {
				c.close();
				return;
			}

			// Parse the results of query
			do {
				// for each row of the table, read it
				String id = c.getString(0);
				int hashcode = c.getInt(1);

				if (mModeServer) {

					String syncId = c.getString(2);
					if(AppConfig.DEBUG){
						AndroidDBLogger.debug("MAPPING - DUMP - Id = " + id + " syncId = " + syncId
								+ " Hash code = " + hashcode);
					}

				} else {
					if(AppConfig.DEBUG){
						AndroidDBLogger.debug("MAPPING - DUMP - Id = " + id + " hash code = " + hashcode);
					}
				}

			} while (c.moveToNext());
			c.close();

			if(AppConfig.DEBUG){
				AndroidDBLogger.debug("MAPPING - DUMP - ****************************");
			}
		} else {
			if (c != null) {
				c.close();
			}
			return;
		}
	}
	
	private static void setLong(Context context, Uri table, Cursor c, String field,
	        long value) {
		// Writes a single long column into the row the cursor currently points at.
		ContentValues cv = new ContentValues(1);
		cv.put(field, value);
		updateRow(context, table, c, cv);
	}


	private static void updateRow(Context context, Uri table, Cursor c, ContentValues cv) {
		Uri uri;
		if (c != null) {
			// Appending the cursor's _id targets exactly that row. save() queries with a null
			// projection so _id is present; a cursor without it makes getColumnIndexOrThrow throw.
			uri = ContentUris.withAppendedId(table, c.getLong(c.getColumnIndexOrThrow("_id")));
		} else {
			// Without a cursor, the update goes to the table URI with no selection.
			uri = table;
		}
	
		context.getContentResolver().update(uri, cv, null, null);
	}

}
