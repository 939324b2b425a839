/*
 * Exposes the app's event table to the sync engine as the "./feeds" store, exchanging each row as
 * one WBXML feed item. The engine calls init first, then createListIds and the id iterators to
 * list local rows, and getEntry, addEntry, replaceEntry or deleteEntry to read and change single
 * rows. Incoming items are decoded into a TEvent by BFeedObjectParser, checked and completed, then
 * written through the content resolver. Outgoing rows are loaded into a TEvent and encoded by
 * BFeedObjectEncoder. The id list and its iterator are state shared between createListIds and the
 * id iteration methods.
 */
package com.dalvato.service.event;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Every content-resolver call goes through the context held in the "UI" parameters, so init must
 * run before any method that reads or writes rows.
 */
public class BFeedConnector implements IDataConnector {

    // ======================================================================================================
    // Constant
    private static final String WBXML = "application/dalvato-feed+wbxml";

    // ======================================================================================================
    // Attribute(s)
    private TConnectorParameters _parameters;
    /**
     * Filled once in the constructor and returned as the same instance by getCapabilities.
     */
    private TConnectorCapabilities _capabilities = new TConnectorCapabilities();
    /**
     * Local ids with modification times, kept alive only across two createListIds calls; null when
     * the table had no matching rows.
     */
    private List<TSyncId> _ids;
    /**
     * Counts createListIds calls, cycling 0 then 1 and back to 0, so the list is queried only on
     * the first of each pair.
     */
    private int _listIdCount;
    /**
     * Read by hasNextId and nextSyncId; stays null until a createListIds call finds at least one
     * id.
     */
    private Iterator<TSyncId> _idsEnum;
    private ContactAccess _contactAccess;

    // ======================================================================================================
    // Ctor

    public BFeedConnector() {
        _capabilities.UseHashCode = false;
        _capabilities.UseMapping = true;
        _capabilities.UseSoftDelete = false;
        _capabilities.IsHierarchical = false;
        _capabilities.OneItemPerPackage = false;
        _capabilities.SupportTruncatedItem = false;
        _capabilities.FolderContentType = null;
        // Same content type that addEntry and replaceEntry demand of incoming items.
        _capabilities.ContentType = WBXML;
    }

    // ======================================================================================================
    // Methods

    @Override
    public final TConnectorCapabilities getCapabilities() {
        return _capabilities;
    }

    /**
     * Init connector from the "UI" connector parameters
     */
    @Override
    public void init(HashMap<String, Object> a_Parameters, DataInputStream a_DataInput) throws SyncException {
        // A missing "UI" entry leaves _parameters null, and the next line then throws a
        // NullPointerException.
        _parameters = (TConnectorParameters) a_Parameters.get("UI");
        _contactAccess = ContactAccessFactory.create(_parameters.mContext);
    }

    @Override
    public void terminate() {

    }

    @Override
    public boolean open(int a_SyncMode) throws SyncException {
        // Returns true only for slow sync modes.
        return PARSERENUM.SyncMode.isSlowMode(a_SyncMode);
    }

    @Override
    public void close(DataOutputStream a_DataOutput) throws SyncException {

    }
    
    @Override
    public String getLocalName() {
        return "./feeds";
    }

    @Override
    public TDataStore getDataStore() {
        TDataStore datastore = new TDataStore();
        datastore.SourceRef = "./feeds";
        datastore.EncodingPref = new TEncodingInf();
        datastore.EncodingPref.ContentType = WBXML;
        datastore.EncodingPref.Version = "1.0";
        // Decoding shares the same TEncodingInf object as encoding, so changing one preference
        // also changes the other.
        datastore.DecodingPref = datastore.EncodingPref;
        datastore.SyncModes = new int[] {
            200,
            205
        };
        datastore.SupportHierarchicalSync = false;
        datastore.MaxGuidSize = 0;
        datastore.Memory = null;
        return datastore;
    }

    @Override
    public void setDataStore(TDataStore a_DataStore) {

    }

    @Override
    public String getFilterRecord() {
        return null;
    }

    @Override
    public TProperty[] getFilterFields() {
        return null;
    }

    /**
     * Builds one TSyncId per row with the row id as text and the _modified value as its second
     * argument; returns null, not an empty list, when the cursor is null or has no rows.
     */
    private List<TSyncId> loadIds() {
        List<TSyncId> ids = null;
        String[] projection = new String[] {
                "_id",
                "_modified",
        };
        Cursor cursor = _parameters.mContext.getContentResolver().query(Event.CONTENT_URI, projection,
            "_type<=100", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ids = new ArrayList<TSyncId>(cursor.getCount());
                do {
                    ids.add(new TSyncId(Long.toString(cursor.getLong(0)), cursor.getLong(1), null));
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return ids;
    }

    @Override
    public boolean sendDevInf() {
        return false;
    }

    @Override
    public void createListIds(boolean a_SlowSync, boolean a_Refresh, long a_LastSync) throws SyncException {
        // ids are loaded on the first call and reused for the second one, then released
        if (_listIdCount == 0) {
            // Only the first call of a pair queries the database, so the engine sees the same
            // snapshot both times.
            _ids = loadIds();
        }
        if (_ids != null && _ids.size() > 0) {
            // Each call starts a fresh iterator over the shared list, so the second pass
            // enumerates from the beginning again.
            _idsEnum = _ids.iterator();
        }
        _listIdCount++;
        // After the second call the list is released and the counter rewinds, so the next pair
        // reloads from the database.
        if (_listIdCount == 2) {
            _ids = null;
            _listIdCount = 0;
        }
    }

    @Override
    public boolean hasNextFolderId() {
        return false;
    }

    @Override
    public TSyncId nextFolderId() {
        return null;
    }

    @Override
    public boolean hasNextId() {
        return _idsEnum == null ? false : _idsEnum.hasNext();
    }

    @Override
    public TSyncId nextSyncId(boolean a_ExitOnError) {
        // Returns null once the iterator is exhausted or was never created, instead of throwing.
        return !hasNextId() ? null : _idsEnum.next();
    }

    @Override
    public String nextId() {
        return null;
    }

    @Override
    public int replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException {
        // Any item without the feed WBXML content type is refused before parsing.
        if (a_Entry.EncodingType == null || !a_Entry.EncodingType.equals(WBXML))
            throw new SyncException(9);
        TEvent feed = new TEvent();
        IEventConnector iIEventConnector = getIEventConnector();
        BFeedObjectParser parser = new BFeedObjectParser(feed);
        parser.parse(a_Entry.Data);
        parser.close();
        // A client type 100 item (a call) needs either a contact GUID or a phone number; with
        // neither the update is refused.
        if (feed.Type == 100 && feed.ContactGUID <= 0 && TextUtils.isEmpty(feed.Msisdn))
            throw new SyncException(9);
        // get contact information
        if (feed.ContactGUID > 0 && iIEventConnector != null) {
            feed.setContactHandle(iIEventConnector.getContactHandle(_parameters.mContext, feed.ContactGUID, _contactAccess));
        }
        // Runs before toValues so the service text parsed into sService is stored in its integer
        // form.
        feed.serviceToInt();
        Uri updateUri = Uri.withAppendedPath(Event.CONTENT_URI, a_Entry.ClientId);
        // The row is addressed by appending the item's ClientId to the content URI, so ClientId
        // must be the numeric row id.
        int result = _parameters.mContext.getContentResolver().update(updateUri, feed.toValues(), null, null);
        // Only a row that was actually updated gets its id parsed and is reported onward; the
        // method returns 0 whether or not any row changed.
        if(result != 0) {
            feed.Id = Long.parseLong(a_Entry.ClientId);
            if (iIEventConnector != null) {
                iIEventConnector.onUpdateEntry(_parameters.mContext, feed);
            }
        }
        return 0;
    }

    @Override
    public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException {
        if (a_Entry.EncodingType == null || !a_Entry.EncodingType.equals(WBXML))
            throw new SyncException(9);
        TEvent feed = new TEvent();
        IEventConnector iIEventConnector = getIEventConnector();
        BFeedObjectParser parser = new BFeedObjectParser(feed);
        parser.parse(a_Entry.Data);
        parser.close();
        if (AppConfig.DEBUG) Log.i("MOBILEBACKUP", "BFeedConnector" + "--------------ADD ENTRY-------------------");
        if (AppConfig.DEBUG) Log.i("MOBILEBACKUP", "BFeedConnector" +"addEntry type:" + feed.Type);
        if (AppConfig.DEBUG) Log.i("MOBILEBACKUP", "BFeedConnector" +"addEntry Msisdn:" + feed.Msisdn);
        if (AppConfig.DEBUG) Log.i("MOBILEBACKUP", "BFeedConnector" +"addEntry GUID:" + feed.ContactGUID);
        
        // First guard uses the parsed GUID; the second guard below repeats it with ContactId,
        // which is filled in only when the contact handle lookup ran.
        if (feed.Type == 100 && feed.ContactGUID <= 0 && TextUtils.isEmpty(feed.Msisdn))
            throw new SyncException(9);
        
        // get contact information
        if (AppConfig.DEBUG) Log.i("MOBILEBACKUP", "BFeedConnector" + "ContactGUID:" + feed.ContactGUID);
        if (feed.ContactGUID > 0 && iIEventConnector != null) {
            if (AppConfig.DEBUG) Log.i("MOBILEBACKUP", "BFeedConnector" + "feed.ContactGUID > 0 && iIEventConnector != null");
            feed.setContactHandle(iIEventConnector.getContactHandle(_parameters.mContext, feed.ContactGUID, _contactAccess));
            if (AppConfig.DEBUG) Log.i("MOBILEBACKUP", "BFeedConnector" + "feed.ContactId:" + feed.ContactId);
        }

        if (feed.Type == 100 && feed.ContactId <= 0 && TextUtils.isEmpty(feed.Msisdn))
            throw new SyncException(9);
        
        // Type 1 items are always stored with Status 1, and type 3 items take their Begin time as
        // creation time when Begin is positive, overriding any parsed Created value.
        if (feed.Type == 1) {
            feed.Status = 1;
        } else if (feed.Type == 3 && feed.Begin > 0){
            feed.Created = feed.Begin;
        }
        if (AppConfig.DEBUG) Log.i("MOBILEBACKUP", "BFeedConnector" + "feed.Status:" + feed.Status);
        feed.serviceToInt();
        
        // The insert returns the new row URI, or null when the provider refused the row, in which
        // case addEntry returns null.
        Uri result = _parameters.mContext.getContentResolver().insert(Event.CONTENT_URI, feed.toValues());
        if (AppConfig.DEBUG) Log.i("MOBILEBACKUP", "BFeedConnector" + "result:" + result);
        if (AppConfig.DEBUG) Log.i("MOBILEBACKUP", "BFeedConnector" + "--------------END ADD ENTRY-------------------");
        if(result != null) {
            feed.Id = Long.parseLong(result.getLastPathSegment());
            if (iIEventConnector != null) {
                iIEventConnector.onInsertEntry(_parameters.mContext, feed);
            }
            // The last path segment of the returned URI becomes the local id that the engine maps
            // to the server item.
            return new TSyncId(result.getLastPathSegment(), null);
        }
        return null;
    }
    @Override
    public void deleteEntry(final TSyncId a_Id) throws SyncException {
        Uri updateUri = Uri.withAppendedPath(Event.CONTENT_URI, a_Id.getId());
        int result = _parameters.mContext.getContentResolver().delete(updateUri, null, null);
        // Zero deleted rows, including an id that does not exist, is reported as a SyncException.
        if(result <= 0) {
            throw new SyncException(11);
        }
    }
    
    @Override
    public void deleteEntry(final String sId) throws SyncException {
        Uri updateUri = Uri.withAppendedPath(Event.CONTENT_URI, sId);
        int result = _parameters.mContext.getContentResolver().delete(updateUri, null, null);
        if(result <= 0) {
            throw new SyncException(11);
        }
        if (AppConfig.DEBUG)  BSyncDBLogger.debug("BFeedConnector, deleteEntry, id = "+sId);
    }

    @Override
    public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException {

    }

    @Override
    public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException {
        return null;
    }

    @Override
    public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException {
        // A null id yields no item rather than an exception.
        if (a_Id == null) {
            if (AppConfig.DEBUG) BSyncDBLogger.debug("bad id");
            return null;
        }
        TEvent item = new TEvent();
        IEventConnector iIEventConnector = getIEventConnector();
        // A row that cannot be loaded with the sync projection is reported as a SyncException.
        boolean loaded = item.load(_parameters.mContext, getProjectionSync(), a_Id.getId());
        if (!loaded) {
            throw new SyncException(11);
        }
        // When the row has a phone number but no raw contact, the contact is looked up by that
        // number and, if found, its ids are written back to the row so the lookup is not repeated
        // for this row.
        if (item.RawContactId <= 0 && !TextUtils.isEmpty(item.Msisdn) && iIEventConnector != null) {
            ContactHandle contactHandle = _contactAccess.getContactHandleWithPhoneNumber(item.Msisdn);
            if (contactHandle.RawContactId > 0) {
                item.RawContactId = contactHandle.RawContactId;
                TEvent.updateContactIds(_parameters.mContext, Long.parseLong(a_Id.getId()), contactHandle);
            }
        }
        if (item.RawContactId > 0 && iIEventConnector != null) {

            // The contact's GUID is attached so the encoded item carries it alongside the phone
            // number.
            item.ContactGUID = iIEventConnector.getContactGUID(_parameters.mContext, item.RawContactId);

        }

        BFeedObjectEncoder encoder = new BFeedObjectEncoder(item);

        TSyncItem e = new TSyncItem();
        e.EncodingType = WBXML;
        e.ClientId = a_Id.getId();
        e.Data = encoder.encode(true);
        return e;
    }

    public String[] getProjectionSync() {
        return TEvent.PROJECTION_SYNC;
    }
 
    @Override
    public boolean hasMoreData() {
        return false;
    }

    @Override
    public String getParameters() {
        return null;
    }

    public void itemStatus(TSyncId a_Id, int a_nError) {

    }

    @Override
    public void itemStatus(TSyncId id, String serverId, int error) {}

    @Override
    public int getCount() {
        int count = 0;
        // Only the row count is needed, so just _id is projected; a null cursor gives 0.
        Cursor cursor = _parameters.mContext.getContentResolver().query(Event.CONTENT_URI, new String[]{"_id"},
            "_type<=100", null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Returns null here, so every branch guarded by a non-null event connector is skipped.
     */
    public IEventConnector getIEventConnector() {
        IEventConnector iEventConnector = null;
        return iEventConnector;
    }
}
