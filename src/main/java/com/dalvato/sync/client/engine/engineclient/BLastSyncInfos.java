package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.provider.SyncProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to store informations on the last synchronization.
 * All informations stored in that object are stored in persistent memory.
 * To add new field to that object, please enhance its load() and save()
 * methods.
 */
public class BLastSyncInfos extends BPersistentObject {

    private ArrayList<TDataBaseParameters> _databases;
    private ArrayList<TDataBaseParameters> _lastSyncDatabases = new ArrayList<TDataBaseParameters>();
    private int _lastSyncSize;
    private long _lastSyncDuration;
    private int _lastSyncType;
    private boolean _lastSyncAuto;
    private int _lastSyncError;
    private long _lastSyncDate;    
    private Object _context;
    private long _id;
    /**
     * This is separate from the inherited _hasChanged. Only this flag is passed to saveHistory,
     * and only the setters and determineSyncResult set it.
     */
    private boolean mHasChanged;
    private static final String OBJECT_ID = "lastsyncinfos";
    /**
     * Keep tracked of all First Sync flag for all database.
     */
    private HashMap<Integer, Boolean> mFirstSync = new HashMap<Integer, Boolean>();
    
    /**
     * Constructor
     */
    public BLastSyncInfos(Object a_Parameter) {
        super(a_Parameter);
        _context = a_Parameter;
        // This is passed unchanged to saveHistory, and nothing here assigns another value.
        _id = -1;
    }
  
    public void clean() {
        SyncProvider.cleanHistory(_context);
        super.clean();
    }
    
    /**
     * Loads an object
     */
    public void load() {
        // The first-sync map goes through the base object, while every other field comes from the
        // SyncProvider history.
        super.load();
        
        SyncProvider.TVoxSyncHistory History = SyncProvider.loadHistory(_context);
        
        // With no history, the fields keep their current values.
        if(History != null) {
            _lastSyncDate = History.Date;
            _lastSyncDuration = History.Duration;
            _lastSyncType = History.Type;
            _lastSyncAuto = History.SyncAuto;
            _lastSyncError = History.Error;
            _lastSyncSize = History.Size;
            
            _lastSyncDatabases = History.Databases;
        }

    }

    /**
     * Saves an object
     */
    public void save() {
        super.save();
        
        SyncProvider.saveHistory(_context, 
                                 _id, 
                                 _lastSyncDate,
                                 _lastSyncDuration,
                                 _lastSyncType,
                                 _lastSyncAuto,
                                 _lastSyncError,
                                 _lastSyncSize,
                                 _lastSyncDatabases,
                                 mHasChanged);
    }
    
    /**
     * Sets the first sync flag of a database and persists it when it changes.
     * @param a_DbId
     * @param a_FirstSync
     */
    public void setFirstSync(final int a_DbId, final boolean a_FirstSync) {
    	final Boolean isSync = mFirstSync.get(a_DbId);
    	// The null check must come first, because comparing a null Boolean with a boolean would
    	// unbox it and throw NullPointerException. Otherwise the values are compared after
    	// unboxing, so an equal flag does not trigger a save.
    	if (isSync == null || isSync != a_FirstSync) {
    		mFirstSync.put(a_DbId, a_FirstSync);
    		// This sets the inherited _hasChanged, not mHasChanged, and super.save() writes only
    		// this object's own stream, not the SyncProvider history.
    		_hasChanged = true;
    		super.save();
    	}
    }
    
    /**
     * Gets the first sync flag of a database.
     * @param a_DbId
     * @return the flag, or null if not known
     */
    public Boolean getFirstSync(final int a_DbId) {
    	return mFirstSync.get(a_DbId);
    }
    
    /**
     * @see com.dalvato.sync.client.engine.engineclient.BPersistentObject#readInfosFromInputStream
     * (java.io.DataInputStream)
     */
    public void readInfosFromInputStream(
            final DataInputStream a_DataInputStream)
            throws IOException {
        // Entries are merged into the existing map, which is not cleared first. A stored id
        // overwrites the current flag for that id, and ids absent from the stream keep their
        // value. A count of 0 reads nothing.
        int length = a_DataInputStream.readInt();
        int dbId = 0;
        boolean def = false;
        for (int i = 0; i < length; i++) {
            dbId = a_DataInputStream.readInt();
            def = a_DataInputStream.readBoolean();
            mFirstSync.put(dbId, def);
        }
    }    
    
    /**
     * @see com.dalvato.sync.client.engine.engineclient.BPersistentObject#writeInfosToOutputStream
     * (java.io.DataOutputStream)
     */
    public void writeInfosToOutputStream(final DataOutputStream a_DataOutputStream)
            throws IOException {
        // The layout must match readInfosFromInputStream: an int count, then one (int id, boolean
        // flag) pair per entry. HashMap order is unspecified, which is fine because reading does
        // not depend on order.
        Set<Map.Entry<Integer, Boolean>> entrySet = mFirstSync.entrySet();
        Iterator<Map.Entry<Integer, Boolean>> iT = entrySet.iterator();
        a_DataOutputStream.writeInt(mFirstSync.size());
        Map.Entry<Integer, Boolean> entry = null;
        while (iT.hasNext()) {
            entry = iT.next();
            a_DataOutputStream.writeInt(entry.getKey());
            a_DataOutputStream.writeBoolean(entry.getValue());
        }
    }    
    
	public void setDefaultValues() {
	}
    
    /**
     * 
     * @see com.dalvato.sync.client.engine.engineclient.BPersistentObject#getObjectId()
     */
    public String getObjectId() {
        return OBJECT_ID;
    }

    /**
     * Gets the size of the last synchro.
     * @return size
     */
    public int getLastSyncSize() {
        return _lastSyncSize;
    }

    /**
     * Sets the size of the last synchro.
     * @param a_Size 
     */
    public void setLastSyncSize(final int a_Size) {
        if (_lastSyncSize != a_Size) {
            _lastSyncSize = a_Size;
            mHasChanged = true;
        }
    }

    /**
     * Gets the duration of the last synchro.
     * @return duration
     */
    public long getLastSyncDuration() {
        return _lastSyncDuration;
    }

    /**
     * Sets the duration of the last synchro.
     * @param a_Duration 
     */
    public void setLastSyncDuration(final long a_Duration) {
        if (_lastSyncDuration != a_Duration) {
            _lastSyncDuration = a_Duration;
            mHasChanged = true;
        }
    }

    /**
     * sets the error code for the last synchro.
     * @param a_Error 
     */
    public void setLastSyncError(final int a_Error) {
        if (_lastSyncError != a_Error) {
            _lastSyncError = a_Error;
            mHasChanged = true;
        }
    }

    /**
     * gets the error code for the last synchro.
     * @return int - error code
     */
    public int getLastSyncError() {
        return _lastSyncError;
    }

    /**
     * sets the type (synch / backup) of the last synchro.
     * @param a_Type (0:backup, 1:restore)
     */
    public void setLastSyncType(final int a_Type) {
        if (_lastSyncType != a_Type) {
            _lastSyncType = a_Type;
            mHasChanged = true;
        }
    }

    /**
     * gets the type of the last synchro.
     * @return type (backup / synch)
     */
    public int getLastSyncType() {
        return _lastSyncType;
    }

    /**
     * sets the automatic flag of the last synchro.
     * @param a_SyncAuto
     */
    public void setLastSyncAuto(final boolean a_SyncAuto) {
        if (_lastSyncAuto != a_SyncAuto) {
            _lastSyncAuto = a_SyncAuto;
            mHasChanged = true;
        }
    }
    
    /**
     * gets the automatic flag of the last synchro.
     * @return boolean
     */
    public boolean isLastSyncAuto() {
        return _lastSyncAuto;
    }


    /**
     * sets the date of the last synchro.
     * @param a_Date
     */
    public void setLastSyncDate(final long a_Date) {
        if (_lastSyncDate != a_Date) {
            _lastSyncDate = a_Date;
            mHasChanged = true;
        }
    }

    /**
     * gets the last synchro date.
     * @return date
     */
    public long getLastSyncDate() {
        return _lastSyncDate;
    }
    
    /**
     * gets the number of add / update / delete in the last synchro.
     * @param a_DbId database identified
     * @return array [j][k] with j=direction and k=op type (ADD/UPD/DEL)
     * @throws SyncException
     */
    public int[][] getLastSyncResults(final int a_DbId) throws SyncException {
        final TDataBaseParameters pDB = findDatabase(_lastSyncDatabases, a_DbId);
        if (null == pDB) {
            throw new SyncException(7);
        }

        // Anything other than a 4-row array whose first row has 3 entries is rejected with code
        // 15. An unknown id gives code 7.
        if ((null != pDB.ResultsValues)
                && (pDB.ResultsValues.length == 4)
                && (pDB.ResultsValues[0].length == 3)) {
            // This returns the stored array itself, so writes by the caller change the kept
            // results.
            return pDB.ResultsValues;
        } else {
            throw new SyncException(15);
        }
    }
    
    /**
     * gets the number of add / update / delete in the last synchro.
     * @param a_DbId database identified
     * @param a_HostType direction index
     * @param a_CmdType ADD, UPD, DEL
     * @return the corresponding value
     * @throws SyncException
     */
    public int getLastSyncResultsType(final int a_DbId, 
                                      final int a_HostType, 
                                      final int a_CmdType) throws SyncException {
        final int[][] results = 
            getLastSyncResults(a_DbId);
        
        // The indices are not checked. A_HostType must be 0..3 and a_CmdType 0..2, or
        // ArrayIndexOutOfBoundsException is thrown.
        return results[a_HostType][a_CmdType];
    }
    
    /**
     * gets the number of database of the last sync
     * @return number of database
     */
    public long getLastNbDatabases() {
        return _lastSyncDatabases.size(); 
    }
    
    /**
     * gets the n-ieme database from the last synchro
     * @param a_Index index
     * @return index-th database
     */
    public TDataBaseParameters getLastDatabase(final int a_Index) {
        return _lastSyncDatabases.get(a_Index);
    }
    
    /**
     * Compute sync result from the internal value (ItemStatus) to the local get
     * funtion
     */
    public void determineSyncResult() {
        // Both are reset by the first switch for every item that passes the Type check, so no
        // value carries over between items.
        int nDirection = -1;
        int nType = -1;

        TDataBaseParameters pDB;
        TDataBaseParameters pPrivDB;

        if (null != _databases) {		
            // This clears the list object in place, so any list previously returned by
            // getLastDatabases() is emptied too.
            freeDataBases(_lastSyncDatabases);
            _lastSyncDatabases = new ArrayList<TDataBaseParameters>();
            // For all database
            for (int i = 0; i < _databases.size(); i++) {            
                pDB = _databases.get(i);

                pPrivDB = new TDataBaseParameters();
                pPrivDB.DbId = pDB.DbId;
                pPrivDB.RemoteName = pDB.RemoteName;
                pPrivDB.nSyncTask = pDB.nSyncTask;
                pPrivDB.LastError = pDB.LastError;
                // Allocate a matrix [4x3]
                // [3] ADD, UPDATE, DELETE
                final int[] dims = new int[2];
                dims[0] = 4;
                dims[1] = 3;

                // Creates a zero-filled int[4][3]. Rows 0 and 2 count per result code, rows 1 and
                // 3 count every accepted item, and columns are 0, 1, 2 as in the comment above.
                pPrivDB.ResultsValues = (int[][]) Array.newInstance(Integer.TYPE,
                        dims);

                if (null != pDB.ItemsStatus) {
                    
                	if (pDB.ItemsStatus.size() > 0) {
                		// For all item results
                		Iterator<TSyncResult> iT = pDB.ItemsStatus.values().iterator();
                		TSyncResult result;
                		while (iT.hasNext()) {
                			result = iT.next();
                			// Null items and Type values outside 0..5 are skipped entirely. They
                			// are counted in no row and cannot change LastError.
                			if (null != result && (result.Type >= 0)
                					&& (result.Type < 6)) {

                				// Even Type values map to row 0 and odd ones to row 2, and Type/2
                				// gives the column. For example, Type 3 gives [2][1].
                				switch (result.Type) {
                				case 0:
                					nDirection = 0;
                					nType = 0;
                					break;
                				case 1:
                					nDirection = 2;
                					nType = 0;
                					break;
                				case 2:
                					nDirection = 0;
                					nType = 1;
                					break;
                				case 3:
                					nDirection = 2;
                					nType = 1;
                					break;
                				case 4:
                					nDirection = 0;
                					nType = 2;
                					break;
                				case 5:
                					nDirection = 2;
                					nType = 2;
                					break;
                				default:
                					break;
                				}

                				// For example, Type 2 with 200 increments [0][1] and [1][1]. Type
                				// 0 with 200 increments only [1][0]. Type 3 with 201 increments
                				// [2][0] and [3][0].
                				switch (result.nError) {
                				case 200:
                					if (nType != 0) {
                						pPrivDB.ResultsValues[nDirection][nType]++;
                					}
                					break;
                				case 201:
                					nType = 0;
                					pPrivDB.ResultsValues[nDirection][nType]++;
                					break;
                				case 207:
                				case 208:
                				case 209:
                				case 409:
                					nType = 2;
                					pPrivDB.ResultsValues[nDirection][nType]++;
                					break;
                				case 500:
                					if ((0 == pPrivDB.LastError)
                							|| (8222 == pPrivDB.LastError)) {
                						pPrivDB.LastError = 8225;
                					}
                					break;
                				default:
                					break;
                				}  // end switch

                				// Uses nType as possibly reassigned above, so 201 and
                				// 207/208/209/409 also land in column 0 or 2 of the total row.
                				pPrivDB.ResultsValues[nDirection + 1][nType]++;
								}
							}
                	}
                }

                // Set the global error from the database error,
                // unless a more relevant one is already set.

                if ((0 != pPrivDB.LastError)
                        && ((0 == _lastSyncError)
                                || (8222 == _lastSyncError)
                                || ((8222 != pPrivDB.LastError) 
                                		&& (8225 == _lastSyncError)))) {
                    _lastSyncError = pPrivDB.LastError;
                }

                _lastSyncDatabases.add(pPrivDB);
            }

            // Nothing changes when _databases is null: the previous results are kept and
            // mHasChanged is not set.
            mHasChanged = true;
        }

    }
    
    /**
     * free the list of database.
     */
    public void freeDataBases() {
        this.freeDataBases(_databases);
    }

    /**
     * @param a_Databases The list of databases to clear
     */
    private void freeDataBases(final ArrayList<TDataBaseParameters> a_Databases) {
        if (null != a_Databases) {
            a_Databases.clear();
        }
    }
    
    /**
     * Adds a database, or updates it if already present.
     * @param a_ServerName
     * @param a_DbId
     * @param a_nSyncTask
     * @param a_ConnectorParam
     * @param a_Uids
     *
     * @return the new database
     */
    public TDataBaseParameters addDatabase(
            final String a_ServerName, 
            final int a_DbId, 
            final int a_nSyncTask,
            final Object a_ConnectorParam, 
            final TUids[] a_Uids) {
        // An existing entry with the same id is reused, so the list never gets two entries per id.
        // Fields not set below, such as ItemsStatus or LastError, are kept on reuse.
        TDataBaseParameters pDB = findDatabase(a_DbId);

        if (null == pDB) {
            pDB = new TDataBaseParameters();

            if (null == _databases) {
                _databases = new ArrayList<TDataBaseParameters>();
            }

            _databases.add(pDB);
        }

        pDB.DbId = a_DbId;
        pDB.RemoteName = a_ServerName;
        pDB.nSyncTask = a_nSyncTask;
        pDB.ConnectorParameters = a_ConnectorParam;
        pDB.Uids = a_Uids;

        return pDB;
    }
    
    /**
     * find a database parameters.
     * @param a_DbId : database identifier
     * @return the parameters of the database with that identifier
     */
    public TDataBaseParameters findDatabase(final int a_DbId) {
        return findDatabase(_databases, a_DbId);
    }

    /**
     * find a database parameters.
     * @param a_Databases A list of database
     * @param a_DbId : database identifier
     * @return the parameters of the database with that identifier
     */
    private TDataBaseParameters findDatabase(
            final ArrayList<TDataBaseParameters> a_Databases,
            final int a_DbId) {
        TDataBaseParameters pDB;

        if (null != a_Databases) {
            // This is a linear scan that returns the first match, or null when the list is null or
            // has no match.
            for (int i = 0; i < a_Databases.size(); i++) {
                pDB = a_Databases.get(i);

                if (pDB.DbId == a_DbId) {
                    return pDB;
                }
            }
        }

        return null;
    }
    
    /**
     * gets the Sync mode for the selected database
     * 
     * @param a_DbId
     * @return int the sync mode
     * 
     * @throws SyncException when the database is not found with the specified
     *             identifier
     */
    public int getSyncMode(final int a_DbId) throws SyncException {
        final TDataBaseParameters pDatabase = findDatabase(a_DbId);
        if (pDatabase == null) {
            throw new SyncException(7);
        }

        return pDatabase.nSyncTask;
    }

    /**
     * gets the list of database for the current synchro.
     * @return the list of databases
     */
    public Iterator<TDataBaseParameters> getDatabases() {
        // Returns null, not an empty iterator, while no list has been set.
        return _databases == null ? null : _databases.iterator();
    }

    /**
     * gets the number of databases in the current synchro.
     * @return number of databases
     */
    public int getNbDatabases() {
        return _databases == null ? 0 : _databases.size();
    }

    /**
     * gets os database number ith.
     * @param a_Index (0-basde)
     * @return the i-th database
     */
    public TDataBaseParameters getDatabase(final int a_Index) {
        // Throws NullPointerException if no database list has been set yet.
        return _databases.get(a_Index);
    }

    /**
     * True if last backup was automatic.
     * @return true if last backup was automatic
     */
	public boolean isRegularBackup() {
		// Type 0 is backup and 1 is restore. Any other type makes all four of these checks false.
		return getLastSyncType() == 0
		&& isLastSyncAuto() == true;
	}

    /**
     * True if last backup was manual.
     * @return true if last backup was manual
     */
	public boolean isManualBackup() {
		return getLastSyncType() == 0
				&& isLastSyncAuto() == false;
	}

    /**
     * True if last restore was manual.
     * @return true if last restore was manual
     */
	public boolean isManualRestore() {
		return getLastSyncType() == 1
				&& isLastSyncAuto() == false;
	}

    /**
     * True if last restore was automatic.
     * @return true if last restore was automatic
     */
	public boolean isAutoRestore() {
		return getLastSyncType() == 1
				&& isLastSyncAuto() == true;
	}

    /**
     * True if last operation was a backup.
     * @return true if last operation was a backup
     */
	public boolean isBackup() {
		return getLastSyncType() == 0;
	}

    /**
     * True if last operation was launhced manualy (not automatic).
     * @return true if last operation was not automatic
     */
	public boolean isManual() {
		return isLastSyncAuto() == false;
	}
	
	/**
	 * Set the database list
	 * @param a_Databases
	 */
	public void setDatabases(final ArrayList<TDataBaseParameters> a_Databases) {
		// The caller's list is kept by reference, so freeDataBases() will clear that same list.
		_databases = a_Databases;
	}
		
	/**
	 *  @return the lastSyncDatabases
	 */
	public ArrayList<TDataBaseParameters> getLastDatabases() {
		// This is the live list. It is emptied and replaced on the next determineSyncResult().
		return _lastSyncDatabases;
	}
}
