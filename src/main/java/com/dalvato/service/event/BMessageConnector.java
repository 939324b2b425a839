package com.dalvato.service.event;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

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
 * Sync connector for the "./messages" store: it lists, reads, adds, replaces and deletes rows of
 * the event table whose type is above TYPE_CALL and whose source is not XMPP, exchanging them as
 * feed WBXML items.
 */
public class BMessageConnector implements IDataConnector {

    private TConnectorCapabilities _capabilities = new TConnectorCapabilities();

    private TConnectorParameters _parameters;

    private List<TSyncId> _ids;
    private Iterator<TSyncId> _idsEnum;
    private int _listIdCount;
    private ContactAccess _contactAccess;

    public BMessageConnector() {
        // With mapping enabled, server and client ids are paired, so every add must return the new
        // row id.
        _capabilities.UseHashCode = false;
        _capabilities.UseMapping = true;
        _capabilities.UseSoftDelete = false;
        _capabilities.IsHierarchical = false;
        _capabilities.OneItemPerPackage = false;
        _capabilities.SupportTruncatedItem = false;
        _capabilities.FolderContentType = null;
        _capabilities.ContentType = "application/dalvato-feed+wbxml";
    }

    @Override
    public final TConnectorCapabilities getCapabilities() {
        return _capabilities;
    }

    @Override
    public void init(HashMap<String, Object> connectorParameters, DataInputStream in) throws SyncException {
        // The "UI" entry must hold a TConnectorParameters; when the entry is absent, _parameters
        // stays null and the next line fails.
        _parameters = (TConnectorParameters) connectorParameters.get("UI");
        _contactAccess = ContactAccessFactory.create(_parameters.mContext);
    }

    @Override
    public void terminate() {
    }

    @Override
    public boolean open(int mode) throws SyncException {
        // Only slow sync modes are accepted; any other mode makes open report false.
        return PARSERENUM.SyncMode.isSlowMode(mode);
    }

    @Override
    public void close(DataOutputStream out) throws SyncException {
    }

    @Override
    public TDataStore getDataStore() {
        TDataStore datastore = new TDataStore();
        datastore.SourceRef = "./messages";
        datastore.EncodingPref = new TEncodingInf();
        datastore.EncodingPref.ContentType = "application/dalvato-feed+wbxml";
        datastore.EncodingPref.Version = "1.0";
        // Decoding shares the same TEncodingInf object as encoding, so changing one changes both.
        datastore.DecodingPref = datastore.EncodingPref;
        datastore.SyncModes = new int[] { 200, 205 };
        datastore.SupportHierarchicalSync = false;
        datastore.MaxGuidSize = 0;
        datastore.Memory = null;
        return datastore;
    }

    @Override
    public void setDataStore(TDataStore datastore) {
    }

    /**
     * Returns null rather than an empty list when the query fails or matches no rows. Each id is
     * the row _ID in decimal text, paired with its _modified timestamp.
     */
    private List<TSyncId> loadIds() {
        List<TSyncId> ids = null;
        String[] projection = new String[] { Event._ID, Event.MODIFIED, };
        // The selection expands to "_type>100 AND _source<>1", so it keeps SMS, message-app and IM
        // events and drops calls, lower types and XMPP-sourced rows. getCount uses the same filter
        // so its count matches this list.
        Cursor cursor = _parameters.mContext.getContentResolver().query(Event.CONTENT_URI,
                projection, Event.TYPE + ">" + Event.TYPE_CALL
                + " AND " + Event.SOURCE + ("<>" + Event.SRC_XMPP), null, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                ids = new ArrayList<TSyncId>(cursor.getCount());
                do {
                    TSyncId syncId = new TSyncId(Long.toString(cursor.getLong(0)),
                            cursor.getLong(1), null);
                    ids.add(syncId);
                } while (cursor.moveToNext());
                cursor.close();
                cursor = null;
            } else {
                cursor.close();
                cursor = null;
            }
        }
        return ids;
    }

    @Override
    public void createListIds(boolean slow, boolean force, long sinceDate)
            throws SyncException {
        // The query runs only on the first of each pair of calls. The second call iterates the
        // cached list again and then drops it, so the third call queries afresh. The slow, force
        // and sinceDate arguments are not used.
        if (_listIdCount == 0) {
            _ids = loadIds();
        }
        if (_ids != null && _ids.size() > 0) {
            _idsEnum = _ids.iterator();
        }
        _listIdCount++;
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
        // Reports false until createListIds has found at least one id.
        return (_idsEnum == null ? false : _idsEnum.hasNext());
    }

    @Override
    public TSyncId nextSyncId(boolean recursive) {
        return (hasNextId() ? _idsEnum.next() : null);
    }

    @Override
    public String nextId() {
        return null;
    }

    @Override
    public void itemStatus(TSyncId id, String clientId, int status) {
    }

    public void itemStatus(TSyncId id, int status) {
    }

    @Override
    public int replaceEntry(TSyncId id, TSyncItem entry) throws SyncException {
        // Any content type other than the feed WBXML type is rejected with error 9 before parsing.
        if (null == entry.EncodingType
                || !entry.EncodingType.equals("application/dalvato-feed+wbxml")) {
            throw new SyncException(9);
        }

        TEvent item = new TEvent();
        IEventConnector eventConnector = getIEventConnector();
        BFeedObjectParser parser = new BFeedObjectParser(item);
        parser.parse(entry.Data);
        parser.close();
        // An item needs either a positive contact GUID or a phone number; items with neither are
        // refused.
        if (item.ContactGUID <= 0 && TextUtils.isEmpty(item.Msisdn)) {
            throw new SyncException(9);
        }
        // getIEventConnector returns null in this class, so contact resolution here only happens
        // in a subclass that overrides it.
        if (item.ContactGUID > 0 && null != eventConnector) {
            item.setContactHandle(eventConnector.getContactHandle(_parameters.mContext,
                    item.ContactGUID, _contactAccess));
        }
        // The row addressed by the item's client id is updated only when a contact id or a phone
        // number is present. Otherwise error 9 is thrown and nothing is written.
        if (item.ContactId > 0 || !TextUtils.isEmpty(item.Msisdn)) {
            Uri uri = Uri.withAppendedPath(Event.CONTENT_URI, entry.ClientId);
            _parameters.mContext.getContentResolver().update(uri,
                    item.toValues(), null, null);
            return 0;
        } else {
            throw new SyncException(9);
        }
    }

    @Override
    public TSyncId addEntry(TSyncId id, TSyncItem entry) throws SyncException {
        if (null == entry.EncodingType
                || !entry.EncodingType.equals("application/dalvato-feed+wbxml")) {
            throw new SyncException(9);
        }

        TEvent item = new TEvent();
        IEventConnector eventConnector = getIEventConnector();
        BFeedObjectParser parser = new BFeedObjectParser(item);
        parser.parse(entry.Data);
        parser.close();
        if (item.ContactGUID <= 0 && TextUtils.isEmpty(item.Msisdn)) {
            throw new SyncException(9);
        }
        if (item.ContactGUID > 0 && null != eventConnector) {
            item.setContactHandle(eventConnector.getContactHandle(_parameters.mContext,
                    item.ContactGUID, _contactAccess));
        }
        // Insert uses toValues(true) while replace uses toValues(). The new row's last path
        // segment becomes its client id, and null is returned when the insert yields no URI.
        Uri uri = _parameters.mContext.getContentResolver().insert(Event.CONTENT_URI,
                item.toValues(true));
        return (uri != null) ? new TSyncId(uri.getLastPathSegment(), null) : null;
    }

    @Override
    public void deleteEntry(TSyncId id) throws SyncException {
        // The number of deleted rows is ignored here, unlike deleteEntry(String), which throws 11
        // when nothing was deleted.
        Uri uri = Uri.withAppendedPath(Event.CONTENT_URI, id.getId());
        _parameters.mContext.getContentResolver().delete(uri, null, null);
    }

    @Override
    public void moveEntry(TSyncId id, TSyncId parentId) throws SyncException {
    }

    @Override
    public String getFilterRecord() {
        return null;
    }

    @Override
    public TProperty[] getFilterFields() {
        return null;
    }

    @Override
    public TSyncItem getEntry(String[] aItems, int encodingType)
            throws SyncException {
        return null;
    }

    /**
     * This is kept separate so a subclass can choose which columns getEntry loads.
     */
    public String[] getProjectionSync() {
        return TEvent.PROJECTION_SYNC;
    }

    /**
     * Returning null turns off all contact lookups in addEntry, replaceEntry and getEntry.
     */
    public IEventConnector getIEventConnector() {
        return null;
    }

    @Override
    public TSyncItem getEntry(TSyncId id, int encodingType, boolean headersOnly)
            throws SyncException {
        TSyncItem item = null;
        // A null id yields a null item instead of an exception.
        if (null == id) {
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("bad id");
            }
        } else {
            TEvent entry = new TEvent();
            IEventConnector eventConnector = getIEventConnector();
            // A row that cannot be loaded is reported as error 11.
            if (!entry.load(_parameters.mContext, getProjectionSync(), id.getId())) {
                throw new SyncException(11);
            } else {
                // An event holding a number but no contact is matched to a contact by that number.
                // When a contact is found, its ids are written back to the stored row. This
                // requires the id to be decimal text, as loadIds produces.
                if (entry.ContactId <= 0 && !TextUtils.isEmpty(entry.Msisdn)
                        && null != eventConnector) {
                    ContactHandle handle = _contactAccess.getContactHandleWithPhoneNumber(entry.Msisdn);
                    long refreshedContactId = handle.ContactId;
                    if (refreshedContactId > 0) {
                        entry.ContactId = refreshedContactId;
                        TEvent.updateContactIds(_parameters.mContext, Long.parseLong(id.getId()), handle);
                    }
                }
                if (entry.ContactId > 0 && null != eventConnector) {
                    entry.ContactGUID = eventConnector.getContactGUID(_parameters.mContext, entry.ContactId);
                }
            }
            BFeedObjectEncoder encoder = new BFeedObjectEncoder(entry);
            item = new TSyncItem();
            item.EncodingType = "application/dalvato-feed+wbxml";
            item.ClientId = id.getId();
            // The item is encoded from the entry after any contact refresh, so it carries the
            // refreshed contact id and GUID.
            item.Data = encoder.encode(true);
        }
        return item;
    }

    @Override
    public int getCount() {
        ContentResolver cr = _parameters.mContext.getContentResolver();
        Cursor cursor = cr.query(Event.CONTENT_URI,
                new String[] { Event._ID }, Event.TYPE + ">" + Event.TYPE_CALL
                        + " AND " + Event.SOURCE + ("<>" + Event.SRC_XMPP), null, null);
        if (null != cursor) {
            try {
                int count = cursor.getCount();
                return count;
            } finally {
                cursor.close();
                cursor = null;
                cr = null;
            }
        }

        // Returns 0 when the query returns no cursor.
        return 0;
    }

    @Override
    public boolean hasMoreData() {
        return false;
    }

    @Override
    public String getLocalName() {
        // This must equal the SourceRef returned by getDataStore.
        return "./messages";
    }

    @Override
    public void deleteEntry(String id) throws SyncException {
        ContentResolver cr = _parameters.mContext.getContentResolver();
        Uri uri = Uri.withAppendedPath(Event.CONTENT_URI, id);
        // Error 11 is thrown when no row matched the id, including when it was already deleted.
        if (cr.delete(uri, null, null) <= 0) {
            throw new SyncException(11);
        }
        if (AppConfig.DEBUG) {
            BSyncDBLogger.debug("BMessageConnector, deleteEntry, id = " + id);
        }
    }

    @Override
    public boolean sendDevInf() {
        return false;
    }

    @Override
    public String getParameters() {
        return null;
    }
}
