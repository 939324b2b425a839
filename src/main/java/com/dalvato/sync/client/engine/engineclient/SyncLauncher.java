/*
 * Singleton that runs one synchronization at a time. newInstance must come before the other calls,
 * because it stores the sync infos in a static field that the static methods read. start runs
 * launchSync either on the calling thread (NO_THREAD) or on a new low-priority thread, after
 * joining the previous thread. launchSync builds a BSyncManager, initializes or resumes it, and
 * counts changes. It may then cancel, or call synchronise repeatedly while the server suspends the
 * run, and it reports progress and the result through ISyncEvent. Static _isSyncing and the
 * synchronized _count track runs in progress across threads.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The sync launcher to start the synchronization
 */
public class SyncLauncher implements Runnable {
	
	/** no option to start a new synchronization */
	public static final int       	NOTHING           				= 0x00;

	/** resume flag */
	public static final int         FORCE_RESUME 		 			= 0x01;
	
	/** stop because there is no change */
	public final static int         STOP_IF_NO_CHANGES  			= 0x02;
	
	/** flag to launch the synchronization without threads */
	public final static int         NO_THREAD         				= 0x04;
	
	/** flag to launch the synchronization, and not to set suspended infos */
	public final static int         NO_SUSPEND        				= 0x08;
	
	private static  SyncLauncher               _instance;
	/**
	 * Set true by start and reset to false on every exit path of launchSync.
	 */
	private static  boolean                 _isSyncing;
	private         BSyncManager                   _syncManager;
	/**
	 * A value of -1 means not yet counted; together with a null _syncManager it makes launchSync
	 * rerun its setup block.
	 */
	private         int                     _numberOfChanges;
	private static  BSyncInfos              		  	_syncInfos;
	private         Thread            				  _thread;
	private         IConnectorFactory          _connectorFactory;
	private         ISyncEvent                   _syncEvent;
	/**
	 * Bit mask made of the constants above; launchSync adds FORCE_RESUME when the server suspends
	 * the run.
	 */
	private         int                     	     _flags;
	private         boolean                 _refreshIfEmptyChanges;
	/**
	 * Number of start calls not yet finished: start adds 1 and each return path of launchSync
	 * subtracts 1.
	 */
	private         int                             _count;

	/**
	 * get the unique instance of this singleton
	 */
	public static SyncLauncher getInstance() {
		return _instance;
	}

	/**
	 * create the unique instance
	 */
	public static void newInstance(BSyncInfos a_SyncInfos) {
		_instance = new SyncLauncher(a_SyncInfos);
	}

	/**
	 * initialize the params
	 */
	private SyncLauncher(BSyncInfos a_SyncInfos) {
		// The infos are stored statically, so a later newInstance also replaces what isSuspended
		// and removeSuspendedInfos use.
		_syncInfos = a_SyncInfos;
		_thread = null;
		_numberOfChanges = -1;
	}

	/**
	 * Delegates to BSyncManager with the infos stored by newInstance.
	 */
	public static void removeSuspendedInfos(IConnectorFactory a_ConnectorFactory) {
		BSyncManager.removeSuspendedInfos(a_ConnectorFactory, _syncInfos);
	}
	
	/**
	 * 
	 * @return true, if the synchronisation is suspended
	 */
	public static boolean isSuspended() {
	    // During a run that has a manager, this asks the live manager about a client suspension.
	    // Otherwise it builds a temporary manager with no factory or event, only to query the
	    // stored infos.
	    if (_isSyncing && SyncLauncher.getInstance()._syncManager != null)
            return SyncLauncher.getInstance()._syncManager.isSuspendedByClient();
        else {
            BSyncManager syncManager = new BSyncManager(null, null, _syncInfos);
            return (syncManager.isSuspended());
        }
	}
	
	/**
	 * start the synchronization
	 */
	public int start(IConnectorFactory a_ConnectorFactory, ISyncEvent a_SyncEvent, int a_Flags) {
		// Runs synchronously and returns the sync result itself, without waiting for any running
		// thread.
		if (( a_Flags & NO_THREAD) > 0) {
			_syncEvent = a_SyncEvent;
			_connectorFactory = a_ConnectorFactory;
			_flags = a_Flags;
			_isSyncing = true;
			changeCount(1);
			return launchSync();
		}
		else if( _count > 1) {
		    return 8219;
		}
		else{
			// The count is raised before waiting so that concurrent callers see this pending
			// request.
			changeCount(1);
			// Joining the previous thread ensures the fields below are not overwritten while a run
			// still uses them.
			waitEndSync();
			_syncEvent = a_SyncEvent;
			_connectorFactory = a_ConnectorFactory;
			_flags = a_Flags;
			_isSyncing = true;
			_thread = new Thread(this);
			_thread.setPriority(Thread.MIN_PRIORITY);
			_thread.start();
			// A return of 0 only means the thread started; the outcome arrives through the event
			// callback.
			return 0;
		}
	}

	/**
	 * start the resume
	 */
	public int resume(IConnectorFactory a_ConnectorFactory, ISyncEvent a_SyncEvent, int a_Flags) {
		// FORCE_RESUME makes the first pass of launchSync call resume instead of initialize.
		return start(a_ConnectorFactory, a_SyncEvent, a_Flags | SyncLauncher.FORCE_RESUME);
	}
	
	/**
	 * stop the synchronization
	 */
	public void stop(boolean a_ForceCloseConnection) {
		// Does nothing when no manager exists, that is, before launchSync creates one or after it
		// finishes. Any Throwable from the manager is only logged in debug builds.
		if (_syncManager != null) {
			try 
			{
				_syncManager.stop(a_ForceCloseConnection);
		    } 
			catch (Throwable e) 
			{
				if (AppConfig.DEBUG) BSyncDBLogger.error(e);
		    }
		}
	}
	
	
	/**
	 * count the PIM databases and reset the number of changes
	 */
	private int getPimDbCount() {
		// Returns the length of getDbIds, or 0 when it returns null.
		final int[] dbIds;
		int n = 0;
		// This reset is a side effect; inside launchSync, checkNumberOfChanges overwrites it
		// afterwards.
		_numberOfChanges = 0;
		dbIds = getDbIds();
		
		if (dbIds != null)
		{
			for(int i = 0; i < dbIds.length; i++)
			{
				n++;
			}
		}
		return n;
	}
	
	
	/**
	 * get the PIM database Ids
	 * @return int[] : database ids
	 */
	private int[] getDbIds() {
		// Collects the DbId of each database from the last sync infos whose nSyncTask is neither
		// 2001 nor 2002, in iteration order. Example: tasks 0, 2001 and 5 give a two-element
		// array. It returns null, not an empty array, when nothing qualifies.
		int   [] dbIds    = null;	
		
		final Vector<Integer>                    dbIdList = new Vector<Integer>();
		final Iterator<TDataBaseParameters> dbParamList = _syncInfos.getLastSyncInfos().getDatabases();
		TDataBaseParameters            dbParam;
		Enumeration<Integer>                   dbIdsElements;
		int i=0;
		
		if(dbParamList != null && dbParamList.hasNext()) {
			while (dbParamList.hasNext()) {
				dbParam = dbParamList.next();
				if (dbParam.nSyncTask != 2001 && dbParam.nSyncTask != 2002)
					dbIdList.addElement(dbParam.DbId);
			}
			
			if (dbIdList.size() > 0) {
				dbIds = new int[dbIdList.size()];
				dbIdsElements = dbIdList.elements();
				while (dbIdsElements.hasMoreElements()) {
					dbIds[i++] = dbIdsElements.nextElement();
				}
			}
		}
		
		return dbIds;
	}

	/**
	 * get the number of changes
	 */
	
	public static int getNumberOfChanges(Object a_ConnectorContext, IConnectorFactory a_ConnectorFactory, Object a_ConnectorParameters, int a_DbId)
	{		
		// Opens a data manager for one database with SYNC set to false and optional UI parameters,
		// checks modifications and returns the item change count. Any exception yields -1.
		final HashMap<String, Object> parameters = new HashMap<String, Object>();
		BDataManager dataManager = null;
		int n;
		
		parameters.put("SYNC", false);
		if (a_ConnectorParameters != null)
			parameters.put("UI",   a_ConnectorParameters);
		
		try {
            // open the current database		
			dataManager = new BDataManager(a_ConnectorFactory, null, false, a_DbId, parameters, null, null, a_ConnectorContext);
			dataManager.open(200, false);
			dataManager.checkModifications(false);
			n = dataManager.getItemsChanges();
		} catch (Exception e) {
			if (AppConfig.DEBUG) BSyncDBLogger.error(e);
			n = -1;
		}
		
		// Closes whenever construction succeeded, even when counting failed.
		if (dataManager != null) 
			dataManager.close(2, null, null, null);
		
		return n;
	}
	
	/**
	 * get the number of changes
	 */
	private void checkNumberOfChanges() {
		// Sums the per-database counts from the manager and sends event 11 for each database. The
		// same TSyncInf object is passed each time, with ItemCount set to that database's count.
		_numberOfChanges = 0;
		final int[] dbIds = _syncManager.getDbIds();
		
		if (dbIds != null) {
			TSyncInf syncInf = new TSyncInf();
			for (int i = 0; i < dbIds.length; i++) {
				syncInf.ItemCount = _syncManager.getNumberOfChanges(dbIds[i]);
				_numberOfChanges += syncInf.ItemCount;
				if (_syncEvent != null) {
					_syncEvent.event(11, dbIds[i], syncInf);
				} 
			}
		} 
	}
	
	/**
	 * get the refreshifemptychanges property of databases
	 */
	private void checkRefreshIfEmptyChanges() {
		// Becomes true as soon as one database reports true; later databases are not queried.
		_refreshIfEmptyChanges = false;
		final int[] dbIds = _syncManager.getDbIds();
		
		if (dbIds != null) {
			boolean        addValue;
			for (int i = 0; i < dbIds.length; i++) {
				addValue = _syncManager.refreshIfEmptyChanges(dbIds[i]);
				if (addValue) {
					_refreshIfEmptyChanges = addValue;
					return; // stop if a datatabase has RefreshIfEmptyChanges to true
				}
			}
		} 
	}

	/**
	 * launch the synchronization into the thread
	 */
	private int launchSync() {
		int syncErr;
		do {
			// Setup runs on the first pass and again after a server suspension, which sets the
			// count back to -1.
			if (_numberOfChanges == -1 || _syncManager == null ) { // not initialized, or resuming a stopped process
				if( _syncEvent != null){ // report notification
					_syncEvent.event(0, 0, null); 
					// The second event carries the number of databases that getDbIds selects.
					_syncEvent.event(18, getPimDbCount(), null);
				}
				_syncManager = new BSyncManager(_connectorFactory, _syncEvent, _syncInfos);
				if ((_flags & NO_SUSPEND) > 0)
					_syncManager.setSaveSuspendInfos(false);
				
				if ((_flags & FORCE_RESUME) > 0) {
					if( AppConfig.DEBUG ) BSyncDBLogger.debug("previous sync was stopped, so resume the sync");
					// add Connector Parameters of the last sync for all databases
					final Iterator<TDataBaseParameters> databases = _syncInfos.getLastSyncInfos().getDatabases();
					// Maps RemoteName to ConnectorParameters for each database that has both, so
					// that resume can reuse them.
					final Hashtable<String, Object> coParams = new Hashtable<String, Object>(_syncInfos.getLastSyncInfos().getNbDatabases());
					while (databases.hasNext()) {
						final TDataBaseParameters dbParams = databases.next();
						if (dbParams != null && dbParams.RemoteName != null) {
							if (dbParams.ConnectorParameters != null) {
								coParams.put(dbParams.RemoteName, dbParams.ConnectorParameters);
							}
						}
					}
					_syncManager.resume(coParams);
				} else { // first sync
					_syncManager.initialize();
				}

				// Counting must follow initialize or resume, because it reads database ids from
				// the prepared manager.
				checkNumberOfChanges();  
				checkRefreshIfEmptyChanges();  
				
				if (_syncManager.isSuspendedByClient()) {
					// On a client suspension, the code is saved in the last sync infos, event 7 is
					// sent, and state is reset before returning.
					syncErr = 8197;
					_syncInfos.getLastSyncInfos().setLastSyncError(syncErr);
					if (_syncEvent != null)	{
						_syncEvent.event(7, syncErr, null);
					} 
					_isSyncing = false;
					_syncManager = null;
					_numberOfChanges = -1;
					changeCount(-1);
					return syncErr;
				}
				else if (!_refreshIfEmptyChanges && _numberOfChanges == 0 && (_flags & STOP_IF_NO_CHANGES) > 0) {
					// break synchronization, not by sync server...
					_syncManager  = null;
					// Cancels with 8214 and event 8 when no changes were found, no database asks
					// for a refresh, and STOP_IF_NO_CHANGES is set.
					_numberOfChanges = -1;
					syncErr = 8214;
					if (_syncEvent != null)	{
						_syncEvent.event(8, syncErr, null);
					} 
					_isSyncing = false;
					changeCount(-1);
					return syncErr;
				}
				else if (_syncEvent != null && !_syncEvent.event(16, _flags, null)) {
					// break synchronization, not by sync server...
					_syncManager  = null;
					// An event 16 handler that returns false cancels the run in the same way, with
					// code 8214.
					_numberOfChanges = -1;
					syncErr = 8214;
					if (_syncEvent != null)	{
						_syncEvent.event(8, syncErr, null);
					} 
					_isSyncing = false;
					changeCount(-1);
					return syncErr;
				}
			}

			syncErr = _syncManager.synchronise();
			
			// A server suspension loops back with FORCE_RESUME and count -1, so setup resumes the
			// run before synchronise is called again.
			if (_syncManager.isSuspendedByServer()) {
				_flags |= FORCE_RESUME;
				_numberOfChanges = -1;
			}
		} while (_syncManager.isSuspendedByServer());
		
		_isSyncing = false;
		
		_numberOfChanges = -1;
		changeCount(-1);
		
		// Suspended runs end with event 7, others with event 8, both carrying the synchronise
		// result. Dropping the manager makes the next launchSync build a new one.
		if (_syncManager.isSuspended()) {
			_syncManager = null;
			
			if (_syncEvent != null)	{
				_syncEvent.event(7, syncErr, null);
			} 
		}
		else {
			_syncManager = null;
			
			if (_syncEvent != null)	{
				_syncEvent.event(8, syncErr, null);
			} 
		}
		return syncErr;

	}
	
	/**
	 * start a new synchronization
	 */
	public void run() {
		// The result is discarded here; the threaded path reports it only through the events.
		launchSync();
	}
	
	public void resetNumberOfChanges() {
		// Marks the count as unknown, which makes launchSync run its setup block.
		_numberOfChanges = -1;
	}
	
	/**
	 * Synchronized so that increments from start and decrements from the sync thread are not lost.
	 */
	private synchronized void changeCount(int a_Delta) {
		_count += a_Delta;
	}
	
	/**
	 * 
	 * @return true if the synchronization is in progress
	 */
	public boolean isSyncing() {
		return _isSyncing;
	}
	
	/**
	 * wait for synchronization end
	 */
	public void waitEndSync() {
		// Any exception from join is only logged, and the reference is cleared regardless.
		if (_thread != null) {
			try {
				_thread.join();
		    } catch (Exception e) {
		    	if (AppConfig.DEBUG) BSyncDBLogger.error(e);
		    }
		    _thread = null;
		}
	}
}
