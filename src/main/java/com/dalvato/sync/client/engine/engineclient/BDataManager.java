/*
 * Keeps a persistent id mapping from the previous sync and uses it with a data connector to work
 * out which items are new, changed or deleted, then hands them out for sending and applies
 * incoming items. The constructor builds the connector and reads back the partial flag. open()
 * chooses between an incremental run and a full refresh and opens the connector to match. A
 * checkModifications variant fills the replaced and deleted iterators, which getNextReplaced and
 * getNextDeleted then drain. replaceEntry, deleteEntry and itemStatus apply server results and
 * commit the mapping, and close() saves or clears the mapping before closing the connector.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.mapping.BMappingFactory;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One instance serves one sync session for one database id. open() has to run before the scan and
 * getNext methods, because it sets _refresh and _lastSyncDate and loads the mapping that they
 * read.
 */
public class BDataManager
{

    private static final String TAG = "BDatamanager - ";

    /**
     * Actions accepted by close(): SAVE stores the mapping with the new sync dates and CLEAR
     * empties it. Any other value, such as NOTHING or UNKNOWN, leaves the mapping untouched but
     * still closes the connector.
     */
    public static final int UNKNOWN = -1;

    public static final int SAVE = 0;

    public static final int CLEAR = 1;

    public static final int NOTHING = 2;

    /**
     * True when the whole data set is sent instead of only the changes. It is set by open(), by
     * refresh() or by the connector's own open result, and the scan, send and status methods all
     * branch on it.
     */
    private boolean _refresh;

    /**
     * Set by open(); a resumed run opens the connector with task 225 and skips deletion detection
     * in slow mode.
     */
    private boolean _resume;

    private ISyncEvent _syncEvent;

    private IDataConnector _connector;

    /**
     * Id mapping kept from the last sync. When it is null, open() and replaceEntry take paths that
     * use only the connector.
     */
    private IMapping _syncIdsMapping;

    /**
     * End date of the last sync, read from the mapping. When hash codes are not used, an item with
     * a later modification date counts as updated.
     */
    private long _lastSyncDate;
    /**
     * Time at which open() ran; close() stores it as the mapping's last start date.
     */
    private long _newSyncDate;

    /**
     * Number of changes found by the last scan, or the connector's item count during a refresh.
     */
    private int _itemsChanges;

    private int _itemsDeletedCount;

    private TConnectorCapabilities _coCapabilities;

    /**
     * Ids queued for sending by a scan and consumed by getNextReplaced; null means none are left.
     */
    private Iterator<TSyncId> _replacedItems;

    /**
     * Ids queued as deleted by a scan and consumed by getNextDeleted.
     */
    private Iterator<TSyncId> _deletedItems;

    private int _dbId;

    /**
     * Written ahead of the connector state by close() and restored by the constructor. open() sets
     * it when a refresh runs for sync task 204 or 205, and getNextReplaced passes it to the
     * connector.
     */
    private boolean _partial = false;

    /**
     * Result of open() exposed by refreshIfEmptyChanges().
     */
    private boolean _refreshIfEmpty;

    /**
     * Set only by refresh(). It makes prepareItems ask the connector for a full list with date 0.
     */
    private boolean _refreshForced;

    /**
     * Set by stop(). It ends the mapping-based scan loop and skips its deletion pass.
     */
    private boolean _suspend;

    /**
     * Task given to open(); the mapping scan reads it to decide whether to skip deletion detection
     * on resume.
     */
    private int _syncMode;

    public BDataManager(IConnectorFactory a_ConnectorFactory, ISyncEvent a_SyncEvent, boolean a_ModeServer,
            int a_DbId, HashMap<String, Object> a_Parameters, DataInputStream a_DataInput, String a_ClientId,
            Object a_Context)
            throws IOException
    {
        super();
        _dbId = a_DbId;
        _syncEvent = a_SyncEvent;
        // Any exception while reading the stream or initialising the connector drops the
        // connector, so open() later fails with SyncException 5.
        _connector = a_ConnectorFactory.newConnector(a_DbId, a_Context);
        if (_connector != null)
        {
            try
            {
                // The partial flag is saved in front of the connector state by close()
                if (a_DataInput != null)
                {
                    _partial = a_DataInput.readBoolean();
                }
                _connector.init(a_Parameters, a_DataInput);
            }
            catch (SyncException e)
            {
                // A SyncException is swallowed silently; other exceptions are logged only in debug
                // builds.
                _connector = null;
            }
            catch (Exception e)
            {
                _connector = null;
                if (AppConfig.DEBUG)
                {
                    BSyncDBLogger.error(e);
                }
            }
        }
        // The mapping is created whether or not a connector exists.
        _syncIdsMapping = BMappingFactory.createInstance(a_Context, a_DbId, a_ModeServer);
        _itemsChanges = 0;
        // Capabilities are read once and reused for the whole session; they stay null when no
        // connector was built.
        _coCapabilities = _connector != null ? _connector.getCapabilities() : null;

    }

    /**
     * Clears the stored mapping of a database without opening a session; the mapping is created
     * with the server-mode flag false.
     */
    public static void removeMapping(Object a_Context, int a_DbId)
    {
        IMapping lMapping;
        lMapping = BMappingFactory.createInstance(a_Context, a_DbId, false);
        lMapping.removeAll();
    }

    /**
     * Example: a slow task that is not resumed sets _refresh at once, so the mapping is not
     * loaded, the connector opens with toSlowSync(task), and the mapping is emptied. A resumed
     * task opens with 225 instead, and a normal task opens with the task unchanged.
     */
    public void open(int a_SyncTask, boolean a_Resume) throws SyncException, IOException
    {
        int lSyncMode = 0;
        _resume = a_Resume;
        _syncMode = a_SyncTask;
        if (AppConfig.DEBUG)
        {
            BSyncDBLogger.debug(TAG + "open() begin");
        }
        if (_connector == null)
        {
            // Without a connector no session can start.
            throw new SyncException(5);
        }
        else if (!_resume && PARSERENUM.SyncMode.isSlowMode(a_SyncTask))
        {
            _refresh = true;
        }
        else
        {
            _refresh = false;
        }

        // Without a mapping the connector is opened directly, 225 on resume, and none of the date,
        // refresh or partial state is set.
        if (_syncIdsMapping == null)
        {
            if (_resume)
            {
                _connector.open(225);
            }
            else
            {
                _connector.open(a_SyncTask);
            }

        }
        else
        {
            _newSyncDate = System.currentTimeMillis();
            // The start date is zeroed before loading, so the check below sees 0 unless load()
            // restores a stored value. On the refresh path load() is skipped, and the value stays
            // 0 until close() saves it.
            _syncIdsMapping.setLastStartSyncDate(0);

            if (!_refresh)
            {
                if (AppConfig.DEBUG)
                {
                    BSyncDBLogger.debug("Mapping load");
                }
                _syncIdsMapping.load();
                if (AppConfig.DEBUG)
                {
                    BSyncDBLogger.debug("Mapping /load");
                }
                // No previous sync recorded: fall back to a full refresh
                if (_syncIdsMapping.getLastStartSyncDate() == 0)
                {
                    _refresh = true;
                    _syncIdsMapping.removeAll();
                }
                else
                {
                    // Used by prepareItems and by the date comparison in the mapping scan.
                    _lastSyncDate = _syncIdsMapping.getLastEndSyncDate();
                }
            }

            if (_refresh)
            {
                // Precedence is refresh, then resume, then the plain task.
                lSyncMode = PARSERENUM.SyncMode.toSlowSync(a_SyncTask);
            }
            else if (_resume)
            {
                lSyncMode = 225;
            }
            else
            {
                lSyncMode = a_SyncTask;
            }
            boolean lRefresh = false;
            try
            {
                // The connector may ask for a refresh by returning true. That only counts when
                // this class had not already chosen one. Otherwise lRefresh is cleared, so from
                // here on it marks only a refresh started by the connector.
                lRefresh = _connector.open(lSyncMode);
                if (!_refresh)
                {
                    _refresh = lRefresh;
                }
                else
                {
                    lRefresh = false;
                }
            }
            catch (Exception e)
            {
                // Any failure while opening becomes SyncException 5, the same code used for a
                // missing connector.
                throw new SyncException(5);
            }
            if (_refresh)
            {
                if (a_SyncTask == 204 || a_SyncTask == 205)
                {
                    _partial = true;
                }
                // When the connector forced the refresh, this is true only if the mapping still
                // held entries. When this class chose the refresh, it is always true.
                if (lRefresh)
                {
                    _refreshIfEmpty = !_syncIdsMapping.isEmpty();
                }
                else
                {
                    _refreshIfEmpty = true;
                }
                // getNextReplaced rebuilds the emptied mapping as each item is sent.
                _syncIdsMapping.removeAll();
            }
        }
    }

    public int getItemsDeletedCount()
    {
        return _itemsDeletedCount;
    }

    public int getItemsChanges()
    {
        return _itemsChanges;
    }

    /**
     * Folders are not tracked, so the count is 0.
     */
    public int getFoldersChanges()
    {
        return 0;
    }

    public boolean refreshIfEmptyChanges()
    {
        return _refreshIfEmpty;
    }

    /**
     * The UseMapping capability picks who decides each item's state: the mapping comparison or the
     * connector. a_ReturnOnFirstChange only affects the mapping path.
     */
    public void checkModifications(boolean a_ReturnOnFirstChange) throws SyncException
    {

        if (_coCapabilities.UseMapping)
        {
            checkModificationsWithMapping(a_ReturnOnFirstChange);
        }
        else
        {
            checkModificationsWithConnector();
        }
    }

    /**
     * In refresh mode, or without a mapping, no scan runs, and the change count is the connector's
     * item count when a mapping exists. Otherwise each in-filter id is sorted by the state the
     * connector gives it: 0 stays mapped, 1 and 2 are queued for sending and mapped, and 3 is
     * queued for deletion without being re-added.
     */
    public void checkModificationsWithConnector() throws SyncException
    {

        if (_syncIdsMapping == null || _refresh)
        {
            if (_syncIdsMapping != null)
            {
                _itemsChanges = _connector.getCount();
            }
            if (AppConfig.DEBUG)
            {
                BSyncDBLogger.debug("checkModificationsWithMapping, Refresh");
            }
        }
        else
        {
            ArrayList<TSyncId> lReplacedItems;
            ArrayList<TSyncId> lDeletedItems;
            TSyncId lSyncId;
            TSyncInf lSyncInf;

            lDeletedItems = new ArrayList<TSyncId>();
            lReplacedItems = new ArrayList<TSyncId>();

            // The connector must build its id list before hasNextId is called. The list is
            // incremental since _lastSyncDate unless a refresh is running.
            prepareItems();

            lSyncInf = new TSyncInf();
            lSyncInf.ItemCount = _connector.getCount();
            if (_syncEvent != null)
            {
                // Event 19 carries the total count once. Event 20 follows every fifth item and
                // once at the end; for 12 items it fires at 5, 10 and after the loop.
                _syncEvent.event(19, _dbId, lSyncInf);
            }

            // The connector reports the state of each item itself
            while (_connector.hasNextId())
            {
                lSyncId = _connector.nextSyncId(false);
                if (lSyncInf != null)
                {
                    lSyncInf.SendedItem++;
                    if (lSyncInf.SendedItem % 5 == 0 && _syncEvent != null)
                    {
                        _syncEvent.event(20, _dbId, lSyncInf);
                    }
                }
                // A null id ends the scan early even when hasNextId was true.
                if (lSyncId == null)
                {
                    break;
                }
                // Items outside the filter are neither counted nor added back to the mapping.
                if (lSyncId.isInFilter())
                {
                    switch (lSyncId.getState())
                    {

                        case 0:
                            _syncIdsMapping.add(lSyncId);
                            break;
                        case 1:
                        case 2:
                            lReplacedItems.add(lSyncId);
                            _syncIdsMapping.add(lSyncId);
                            _itemsChanges++;
                            break;
                        case 3:
                            lDeletedItems.add(lSyncId);
                            _itemsChanges++;
                            break;
                    }
                }
            }

            // An empty list leaves the iterator null, which the getNext methods read as nothing to
            // send.
            if (lReplacedItems != null && lReplacedItems.size() > 0)
            {
                _replacedItems = lReplacedItems.iterator();
            }
            else
            {
                _replacedItems = null;
            }

            if (lSyncInf != null && _syncEvent != null)
            {
                _syncEvent.event(20, _dbId, lSyncInf);
            }
            // The deleted count is set even when it is zero.
            _itemsDeletedCount = lDeletedItems.size();
            if (lDeletedItems.size() > 0)
            {
                _deletedItems = lDeletedItems.iterator();
            }
            else
            {
                _deletedItems = null;
            }
        }
    }

    /**
     * Compares each id from the connector with the mapping of the last sync. A new id gets state
     * 1. A changed hash, or a later modification date when hash codes are not used, gets state 2.
     * Anything else gets state 0. Mapping entries that match no id seen in this scan are then
     * marked deleted.
     */
    private void checkModificationsWithMapping(boolean a_ReturnOnFirstChange) throws SyncException
    {

        long lStartDuration = 0;

        if (AppConfig.DEBUG)
        {
            lStartDuration = System.currentTimeMillis();
            BSyncDBLogger.debug("checkModificationsWithMapping, Start at : " + lStartDuration);
        }

        if (_syncIdsMapping == null || _refresh)
        {
            if (_syncIdsMapping != null)
            {
                _itemsChanges = _connector.getCount();
            }
            if (AppConfig.DEBUG)
            {
                BSyncDBLogger.debug("checkModificationsWithMapping, Refresh");
            }
        }
        else
        {
            boolean lExists;
            boolean lAdded;
            int i;
            ArrayList<String> lSyncIds;
            ArrayList<TSyncId> lReplacedItems;
            TSyncId lSyncId;
            TSyncId lNewSyncId;
            String lIds[];
            TSyncInf lSyncInf;
            Iterator<TSyncId> lLastEntries;

            lExists = lAdded = false;
            lSyncIds = new ArrayList<String>();
            lReplacedItems = new ArrayList<TSyncId>();

            prepareItems();

            if (AppConfig.DEBUG)
            {
                BSyncDBLogger.debug("checkModificationsWithMapping, Last modification date = " + _lastSyncDate);
            }

            lSyncInf = new TSyncInf();
            lSyncInf.ItemCount = _connector.getCount();
            if (_syncEvent != null)
            {
                _syncEvent.event(19, _dbId, lSyncInf);
            }

            // Compare the current items with the mapping of the last sync
            while (_connector.hasNextId() && !_suspend)
            {
                lNewSyncId = _connector.nextSyncId(false);
                if (lSyncInf != null)
                {
                    lSyncInf.SendedItem++;
                    if (lSyncInf.SendedItem % 5 == 0 && _syncEvent != null)
                    {
                        _syncEvent.event(20, _dbId, lSyncInf);
                    }
                }
                if (lNewSyncId == null)
                {
                    break;
                }
                // Every id seen is recorded, in the filter or not, so that a filtered-out item is
                // not taken for deleted.
                lSyncIds.add(lNewSyncId.getId());
                lAdded = false;
                // With an empty mapping every item is new.
                if (!_syncIdsMapping.isEmpty())
                {
                    lSyncId = _syncIdsMapping.getAndRemove(lNewSyncId.getId());
                    lExists = lSyncId != null;
                    if (lExists)
                    {
                        // The old entry's mSyncId is carried over, so an updated item keeps its
                        // pairing.
                        lNewSyncId.mSyncId = lSyncId.mSyncId;
                        if (_coCapabilities.UseHashCode && AppConfig.DEBUG)
                        {
                            BSyncDBLogger.debug("getNextReplaced() - Id = " + lNewSyncId.getId()
                                    + " Old hash code = " + lSyncId.getHashcode() + " New hash code = "
                                    + lNewSyncId.getHashcode());
                        }
                    }
                    else
                    {
                        if (_coCapabilities.UseHashCode && AppConfig.DEBUG)
                        {
                            BSyncDBLogger.debug("getNextReplaced() - New Id = " + lNewSyncId.getId()
                                    + " New hash code = " + lNewSyncId.getHashcode());
                        }
                    }
                    if (_coCapabilities.UseHashCode)
                    {
                        if (!lExists)
                        {
                            _syncIdsMapping.add(lNewSyncId, true);
                            lAdded = true;
                            lNewSyncId.setState(1);
                        }
                        else
                        {
                            // Example: an old hash of 17 and a new hash of 23 give an update with
                            // state 2; equal hashes give setUnchanged and state 0.
                            if (lSyncId.getHashcode() != lNewSyncId.getHashcode())
                            {
                                if( AppConfig.DEBUG )
                                {
                                    BSyncDBLogger.debug(lSyncId.getId() + " UPDATED, Old hashcode = " + lSyncId.getHashcode() + ", new hashcode = " + lNewSyncId.getHashcode());
                                }
                                _syncIdsMapping.update(lNewSyncId, true);
                                lAdded = true;
                                lNewSyncId.setState(2);
                            }
                            else
                            {
                                _syncIdsMapping.setUnchanged(lNewSyncId);
                                lNewSyncId.setState(0);
                            }
                        }
                    }
                    else
                    {
                        if (!lExists)
                        {
                            _syncIdsMapping.add(lNewSyncId, true);
                            lAdded = true;
                            lNewSyncId.setState(1);
                            if (AppConfig.DEBUG)
                            {
                                BSyncDBLogger.debug("getNextReplaced() - Id = " + lNewSyncId.getId()
                                        + " Modification date = " + lNewSyncId.getModificationDate() + " STATE_NEW");
                            }
                        }
                        else
                        {
                            // Example: the last sync ended at 1000. An item modified at 1500 gets
                            // state 2, and one modified at 900 or at exactly 1000 stays unchanged.
                            if (lNewSyncId.getModificationDate() > _lastSyncDate)
                            {
                                _syncIdsMapping.update(lNewSyncId, true);
                                lAdded = true;
                                lNewSyncId.setState(2);
                                if (AppConfig.DEBUG)
                                {
                                    BSyncDBLogger.debug("getNextReplaced() - Id = " + lNewSyncId.getId()
                                            + " Modification date = " + lNewSyncId.getModificationDate()
                                            + " STATE_UPDATED");
                                }
                            }
                            else
                            {
                                _syncIdsMapping.setUnchanged(lNewSyncId);
                                lNewSyncId.setState(0);
                                if (AppConfig.DEBUG)
                                {
                                    BSyncDBLogger.debug("getNextReplaced() - Id = " + lNewSyncId.getId()
                                            + " Modification date = " + lNewSyncId.getModificationDate()
                                            + " STATE_NO_CHANGE");
                                }
                            }

                        }

                    }
                }
                else
                {
                    // With no mapping entries at all, the item is added as new without a lookup.
                    _syncIdsMapping.add(lNewSyncId, true);
                    lNewSyncId.setState(1);
                    lAdded = true;
                    if (AppConfig.DEBUG)
                    {
                        BSyncDBLogger.debug("getNextReplaced() - Id = " + lNewSyncId.getId()
                                + " Modification date = " + lNewSyncId.getModificationDate() + " STATE_NEW");
                    }
                }
                // Only in-filter items that were added or updated count. With
                // a_ReturnOnFirstChange the method returns at the first one, leaving both
                // iterators as they were and skipping the deletion pass.
                if (lNewSyncId.isInFilter() && lAdded)
                {
                    _itemsChanges++;
                    if (!a_ReturnOnFirstChange)
                    {
                        lReplacedItems.add(lNewSyncId);
                    }
                    else
                    {
                        return;
                    }
                }
            }

            if (lReplacedItems != null && lReplacedItems.size() > 0)
            {
                _replacedItems = lReplacedItems.iterator();
            }
            else
            {
                _replacedItems = null;
            }

            if (lSyncInf != null && _syncEvent != null)
            {
                _syncEvent.event(20, _dbId, lSyncInf);
            }

            // Entries of the last sync that are no longer present have been deleted
            if (!_suspend && !_syncIdsMapping.isEmpty())
            {
                // Deletion detection is skipped for a resumed slow-mode task.
                if (!_resume || !PARSERENUM.SyncMode.isSlowMode(_syncMode))
                {
                    ArrayList<TSyncId> lDeletedItems = new ArrayList<TSyncId>();
                    lLastEntries = _syncIdsMapping.getLastEntries();
                    if (lLastEntries != null)
                    {
                        // The seen ids are copied to an array, and each match is nulled, so one
                        // seen id pairs with at most one mapping entry. Example: seen a and b,
                        // last entries a, b and c; a and b match, and c becomes deleted.
                        lIds = new String[lSyncIds.size()];
                        lSyncIds.toArray(lIds);
                        while (lLastEntries.hasNext())
                        {
                            lSyncId = lLastEntries.next();
                            lExists = false;
                            for (i = 0; i < lIds.length; i++)
                            {
                                if (lIds[i] != null && lIds[i].compareTo(lSyncId.getId()) == 0)
                                {
                                    lIds[i] = null;
                                    lExists = true;
                                    break;
                                }
                            }
                            if (!lExists)
                            {
                                _itemsChanges++;
                                // Each deleted entry gets state 3 and is removed from the mapping.
                                // With a_ReturnOnFirstChange the first one ends the method
                                // instead.
                                if (!a_ReturnOnFirstChange)
                                {
                                    lDeletedItems.add(lSyncId);
                                    lSyncId.setState(3);
                                    _syncIdsMapping.delete(lSyncId, true);
                                }
                                else
                                {
                                    return;
                                }
                            }
                        }
                    }
                    // _deletedItems is assigned only when at least one deletion is found.
                    _itemsDeletedCount = lDeletedItems.size();
                    if (lDeletedItems.size() > 0)
                    {
                        _deletedItems = lDeletedItems.iterator();
                    }
                }
            }

            if (AppConfig.DEBUG)
            {
                long lEndDuration = System.currentTimeMillis();
                BSyncDBLogger.debug("checkModificationsWithMapping, end at : " + lEndDuration);
                BSyncDBLogger.debug("checkModificationsWithMapping, Duration (in ms) : " + 
                        ( lEndDuration - lStartDuration ) );
            }
        }

    }

    /**
     * Both commits are delegated to the mapping; itemStatus calls commit(id) once an item's result
     * is final.
     */
    public void commitAll()
    {
        _syncIdsMapping.commit();
    }

    public void commit(String a_Id)
    {
        _syncIdsMapping.commit(a_Id);
    }

    /**
     * The last sync date is passed only on an incremental run. During a refresh or a forced
     * refresh it passes 0, together with both flags.
     */
    public void prepareItems() throws SyncException
    {
        long lLastSyncDate = 0;
        if (!_refresh && !_refreshForced)
        {
            lLastSyncDate = _lastSyncDate;
        }
        _connector.createListIds(_refresh, _refreshForced, lLastSyncDate);
    }

    /**
     * Returns the next item to send, or null when none remain. a_FreeSize is passed to the
     * connector as the room left for the item.
     */
    public TSyncItem getNextReplaced(int a_FreeSize) throws SyncException
    {
        TSyncItem lSyncItem;
        TSyncId lSyncId;
        TSyncInf lSyncInf;

        // Finish sending an item split over several messages first
        if (_connector.hasMoreData())
        {
            try
            {
                lSyncItem = _connector.getEntry(null, a_FreeSize, false);
                // State 4 marks a continuation chunk rather than a new item.
                lSyncItem.State = 4;
                return lSyncItem;
            }
            catch (SyncException e)
            {
                if (AppConfig.DEBUG)
                {
                    BSyncDBLogger.error(e);
                }
                throw e;
            }
        }

        // In refresh mode items come straight from the connector. Each one read is added back to
        // the mapping with state 1, rebuilding the mapping emptied by open() or refresh().
        if (_refresh)
        {
            while (_connector.hasNextId())
            {
                lSyncId = _connector.nextSyncId(true);
                if (lSyncId != null)
                {
                    if (_syncEvent != null)
                    {
                        lSyncInf = new TSyncInf();
                        lSyncInf.ItemId = lSyncId.getId();
                        _syncEvent.event(15, _dbId, lSyncInf);
                    }
                    lSyncItem = _connector.getEntry(lSyncId, a_FreeSize, _partial);
                    if (lSyncItem != null)
                    {
                        lSyncId.setState(1);
                        _syncIdsMapping.add(lSyncId, true);
                        lSyncItem.State = 1;
                    }
                    // The item is returned as given by getEntry, which may be null.
                    return lSyncItem;
                }
            }
        }
        else if (_replacedItems != null)
        {
            // Ids whose entry reads as null are skipped, and the next id is tried.
            while (_replacedItems.hasNext())
            {
                lSyncId = _replacedItems.next();
                if (_syncEvent != null)
                {
                    lSyncInf = new TSyncInf();
                    lSyncInf.ItemId = lSyncId._id;
                    _syncEvent.event(15, _dbId, lSyncInf);
                }
                lSyncItem = _connector.getEntry(lSyncId, a_FreeSize, _partial);
                if (lSyncItem != null)
                {
                    // The item carries the state found by the scan, 1 for new or 2 for updated,
                    // together with its mapped sync id.
                    lSyncItem.State = lSyncId.getState();
                    lSyncItem.SyncId = lSyncId.mSyncId;
                    return lSyncItem;
                }
            }
        }
        if (AppConfig.DEBUG)
        {
            BSyncDBLogger.debug("getNextReplaced - no more id");
        }
        // Clearing the iterator makes later calls return null at once until a new scan sets it
        // again.
        _replacedItems = null;
        return null;
    }

    public TSyncId getNextDeleted()
    {
        TSyncId lSyncId;

        // No deletions are handed out during a refresh, and the iterator is dropped at the first
        // empty call.
        if (_deletedItems != null && !_refresh && _deletedItems.hasNext())
        {
            lSyncId = _deletedItems.next();
        }
        else
        {
            lSyncId = null;
            _deletedItems = null;
        }
        return lSyncId;
    }

    public TSyncItem getNextMoved()
    {
        return null;
    }

    /**
     * With SAVE, any item whose result in either suspend map has code 2 or 213 is removed from the
     * mapping, so the next scan treats it as new. After that the dates are stored and the mapping
     * is saved. The connector is closed and terminated for every action.
     */
    public void close(int a_Action, HashMap<String, TSyncResult> a_ItemsSuspendInf,
            HashMap<String, TSyncResult> a_FoldersSuspendInf, DataOutputStream a_DataOutput)
    {
        if (_syncIdsMapping != null)
        {
            if (a_Action == CLEAR)
            {
                _syncIdsMapping.removeAll();
            }
            else if (a_Action == SAVE)
            {
                TSyncResult lSyncResult;
                Iterator<String> lEnum;

                if (a_ItemsSuspendInf != null)
                {
                    lEnum = a_ItemsSuspendInf.keySet().iterator();
                    while (lEnum.hasNext())
                    {
                        lSyncResult = a_ItemsSuspendInf.get(lEnum.next());
                        if (lSyncResult.nError == 2 || lSyncResult.nError == 213)
                        {
                            _syncIdsMapping.removeWithValue(lSyncResult.Id);
                        }
                    }
                }

                if (a_FoldersSuspendInf != null)
                {
                    lEnum = a_FoldersSuspendInf.keySet().iterator();
                    while (lEnum.hasNext())
                    {
                        lSyncResult = a_FoldersSuspendInf.get(lEnum.next());
                        if (lSyncResult.nError == 2 || lSyncResult.nError == 213)
                        {
                            _syncIdsMapping.removeWithValue(lSyncResult.Id);
                        }
                    }
                }

                // A connector that does not use the mapping keeps no entries between syncs; only
                // the dates are saved.
                if (!_coCapabilities.UseMapping)
                {
                    _syncIdsMapping.removeAll();
                }
                // The stored start date is the time open() ran. A later open() reads it back to
                // tell whether an earlier sync exists.
                _syncIdsMapping.setLastStartSyncDate(_newSyncDate);
                _syncIdsMapping.setLastEndSyncDate(System.currentTimeMillis());
                _syncIdsMapping.save();
            }
        }
        try
        {
            if (a_DataOutput != null)
            {
                // Written before the connector state, matching the order in which the constructor
                // reads them.
                a_DataOutput.writeBoolean(_partial);
            }
            _connector.close(a_DataOutput);
        }
        catch (SyncException e)
        {
            if (AppConfig.DEBUG)
            {
                BSyncDBLogger.error(e);
            }
        }
        catch (IOException e)
        {
            if (AppConfig.DEBUG)
            {
                BSyncDBLogger.error(e);
            }
        }
        // Terminate runs even when writing the state or closing the connector failed.
        _connector.terminate();
        _partial = false;
    }

    /**
     * Switches a running session to a full refresh. Queued replacements are dropped, the mapping
     * is emptied and the change count becomes the connector's item count. _refreshForced also
     * makes prepareItems pass date 0.
     */
    public void refresh()
    {
        _refresh = true;
        _refreshForced = true;
        _itemsChanges = 0;
        if (_replacedItems != null)
        {
            _replacedItems = null;
        }
        _syncIdsMapping.removeAll();
        _itemsChanges = _connector.getCount();
    }

    public boolean isResfresh()
    {
        return _refresh;
    }

    /**
     * Returns 0 without a mapping. It is also 0 in a session where open() took the refresh path,
     * since the value was zeroed and not reloaded.
     */
    public long getLastSyncDate()
    {
        if (_syncIdsMapping == null)
        {
            return 0;
        }
        else
        {
            return _syncIdsMapping.getLastStartSyncDate();
        }
    }

    public long getNewSyncDate()
    {
        return _newSyncDate;
    }

    /**
     * Deletes on the connector first and then drops the mapping entry. If the connector throws,
     * the mapping is left as is and 8200 is returned. Success returns 0.
     */
    public int deleteEntry(String a_Id) throws IOException
    {
        int lError = 0;
        if (_syncIdsMapping == null)
        {
            lError = 8200;
        }
        else
        {
            try
            {
                _connector.deleteEntry(a_Id);
                _syncIdsMapping.removeWithValue(a_Id);
            }
            catch (SyncException e)
            {
                if (AppConfig.DEBUG)
                {
                    BSyncDBLogger.error(e);
                }
                lError = 8200;
            }
        }
        return lError;
    }

    /**
     * Moves are not applied; 0 is returned.
     */
    public int moveEntry(String a_Id, String a_ClientParentId, String a_ServerParentId)
    {
        int lError = 0;

        return lError;
    }

    /**
     * Applies an incoming item and returns a result code. Without a mapping the item is added,
     * giving 213 when truncated and 201 otherwise. With a mapping, a ClientId the mapping knows
     * means a replace with 200; otherwise the item is added with 201.
     */
    public int replaceEntry(TSyncItem a_Entry) throws IOException
    {
        boolean lMapped;
        int lError = 0;
        TSyncId lSyncId;

        if (_syncIdsMapping == null)
        {
            try
            {
                _connector.addEntry(null, a_Entry);
                lError = a_Entry.Truncated ? 213 : 201;
            }
            catch (SyncException e)
            {
                if (AppConfig.DEBUG)
                {
                    BSyncDBLogger.error(e);
                }
                // Exception type 18 gives 420, type 19 gives 424, and any other type gives 500.
                if (e.getExceptionType() == 18)
                {
                    lError = 420;
                }
                else if (e.getExceptionType() == 19)
                {
                    lError = 424;
                }
                else
                {
                    lError = 500;
                }
            }
        }
        else
        {

            // A null or empty ClientId always leads to an add.
            if (a_Entry.ClientId == null || a_Entry.ClientId.length() <= 0)
            {
                lMapped = false;
            }
            else
            {
                lMapped = _syncIdsMapping.exist(a_Entry.ClientId);
            }
            if (lMapped)
            {
                try
                {
                    // When hash codes are used, the hash returned by the connector is stored with
                    // status 0, so the next scan sees the item as unchanged.
                    int lNewHashCode = _connector.replaceEntry(null, a_Entry);
                    if (_coCapabilities != null && _coCapabilities.UseHashCode)
                    {
                        _syncIdsMapping.update(a_Entry.ClientId, a_Entry.ServerId, 
                                              lNewHashCode, 0);
                    }
                    lError = 200;
                }
                catch (SyncException e)
                {
                    if (AppConfig.DEBUG)
                    {
                        BSyncDBLogger.error(e);
                    }
                    if (e.getExceptionType() == 18)
                    {
                        lError = 420;
                    }
                    else
                    {
                        if (e.getExceptionType() == 21)
                        {
                            // Type 21 drops the mapping entry, so the next scan treats the item as
                            // new.
                            _syncIdsMapping.removeWithValue(a_Entry.ClientId);
                        }
                        lError = 500;
                    }
                }
            }
            else
            {
                try
                {
                    lSyncId = _connector.addEntry(null, a_Entry);
                }
                catch (SyncException e)
                {
                    if (AppConfig.DEBUG)
                    {
                        BSyncDBLogger.error(e);
                    }
                    if (e.getExceptionType() == 18)
                    {
                        // A failed add returns at once, with 420 for type 18 and 500 otherwise.
                        return 420;
                    }
                    else
                    {
                        return 500;
                    }
                }
                if (lSyncId != null)
                {
                    // The connector's local id becomes the entry's ClientId, and the incoming
                    // SyncId is kept with it in the mapping.
                    a_Entry.ClientId = lSyncId.getId();
                    lSyncId.mSyncId = a_Entry.SyncId;
                    _syncIdsMapping.add(lSyncId, false);
                    lError = 201;
                }
                else
                {
                    // A null id gives 213 for a truncated item and 500 otherwise.
                    lError = a_Entry.Truncated ? 213 : 500;
                }
            }
        }
        return lError;
    }

    /**
     * These getters read the capabilities fetched in the constructor.
     */
    public boolean supportTruncatedItem()
    {
        return _coCapabilities.SupportTruncatedItem;
    }

    public boolean oneItemPerPackage()
    {
        return _coCapabilities.OneItemPerPackage;
    }

    public void itemStatus(TSyncId a_Id, int a_nError)
    {
        // The status is passed on without a server id.
        _connector.itemStatus(a_Id, null, a_nError);
    }

    /**
     * Command 3 sends a fresh state-3 id to the connector and then commits. Otherwise the mapped
     * id, or a new state-1 id when unknown, is adjusted. A refresh forces state 1, result 500 sets
     * status 1 and result 420 resets the state to 0. The entry is committed before the connector
     * is told, except for results 215 and 213.
     */
    public void itemStatus(int a_Cmd, String a_Id, String a_ServerId, int a_nError)
    {
        if (a_Cmd == 3)
        {
            _connector.itemStatus(new TSyncId(a_Id, 3, null), a_ServerId, a_nError);
            commit(a_Id);
        }
        else if (_syncIdsMapping != null)
        {
            TSyncId lSyncId;

            lSyncId = _syncIdsMapping.get(a_Id);
            if (lSyncId == null)
            {
                lSyncId = new TSyncId(a_Id, null);
                lSyncId.setState(1);
            }
            else if (_refresh)
            {
                lSyncId.setState(1);
            }

            if (a_nError == 500)
            {
                lSyncId.setStatus(1);
            }
            if (a_nError != 215 && a_nError != 213)
            {
                if (a_nError == 420)
                {
                    lSyncId.setState(0);
                }
                commit(a_Id);
            }
            _connector.itemStatus(lSyncId, a_ServerId, a_nError);
        }
    }

    public String getLocalName()
    {
        return _connector.getLocalName();
    }

    public String getParameters()
    {
        return _connector.getParameters();
    }

    public String getFilterRecord()
    {
        return _connector.getFilterRecord();
    }

    public TProperty[] getFilterFields()
    {
        return _connector.getFilterFields();
    }

    public TDataStore getDataStore()
    {
        return _connector.getDataStore();
    }

    public void setDataStore(TDataStore a_DataStore)
    {
        _connector.setDataStore(a_DataStore);
    }

    public boolean sendDevInf()
    {
        return _connector.sendDevInf();
    }

    public boolean useMapping()
    {
        return _coCapabilities.UseMapping;
    }

    public boolean sendMapping()
    {
        return _coCapabilities.SendMapping;
    }

    public boolean useSoftDelete()
    {
        return _coCapabilities.UseSoftDelete;
    }

    public TSyncItem getEntry(String a_Id, int a_FreeSize) throws SyncException
    {
        TSyncItem lSyncItem;
        // Returns a pending continuation chunk, or null when no chunk is pending.
        if (_connector.hasMoreData())
        {
            try
            {
                lSyncItem = _connector.getEntry(null, a_FreeSize, false);
                return lSyncItem;
            }
            catch (SyncException e)
            {
                if (AppConfig.DEBUG)
                {
                    BSyncDBLogger.error(e);
                }
                throw e;
            }
        }
        return null;
    }

    /**
     * A pending chunk is finished first; otherwise the entries for the given ids are read from the
     * connector.
     */
    public TSyncItem getEntry(String[] a_Id, int a_FreeSize) throws SyncException
    {
        TSyncItem lSyncItem;
        if (_connector.hasMoreData())
        {
            try
            {
                lSyncItem = _connector.getEntry(null, a_FreeSize, false);
                return lSyncItem;
            }
            catch (SyncException e)
            {
                if (AppConfig.DEBUG)
                {
                    BSyncDBLogger.error(e);
                }
                throw e;
            }
        }
        return _connector.getEntry(a_Id, a_FreeSize);
    }

    /**
     * Only the mapping-based scan checks this flag.
     */
    public void stop()
    {
        _suspend = true;
    }
    
    /**
     * The lookup, update, delete and dump methods below delegate straight to the mapping and need
     * one to exist.
     */
    public String getItemIdWithSyncId( String a_SyncId )
    {
        return _syncIdsMapping.getItemIdWithSyncId( a_SyncId );
    }
    
    public void replaceMapEntry( String a_ItemId, String a_SyncId, int a_HashCode, int a_Status )
    {
        _syncIdsMapping.update( a_ItemId, a_SyncId, a_HashCode, a_Status );
    }
    
    public void removeMapEntry( TSyncId a_SyncId )
    {
        _syncIdsMapping.delete( a_SyncId );
    }
    
    public void dumpMapping()
    {
        _syncIdsMapping.dump();
    }
    
}
