/*
 * Exposes events of type 101 from the Event content provider to the sync engine as SMS items
 * encoded as application/message+wbxml. Outgoing items are read with TSMS.load and turned into
 * bytes by BSMSObjectEncoder. Incoming bytes are decoded by BSMSObjectParser into a TSMS, whose
 * fields are written back as event columns. init must run before any provider access, because
 * every query goes through the context held in mParameters. Id listing counts calls to
 * createListIds in pairs, so both calls of a pair share one loaded list.
 */
package com.dalvato.sync.client.connector.sms;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dalvato.app.AppConfig;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.connector.factory.BConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TProperty;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Synchronization connector for SMS
 */
public class BSMSConnector implements IDataConnector {
    /**
     * Column order must match INDEX_ID and INDEX_MODIF_DATE, since loadIds reads the cursor by
     * position.
     */
    private static String[] SMS_ID_PROJECTION =
            new String[] {
                    "_id",       // 0
                    "_modified", // 1
             };

    private static final String TAG = "BSMSConnector - ";

    private static final int INDEX_ID = 0;
    private static final int INDEX_MODIF_DATE = 1;

    /**
     * Taken from the "UI" entry in init. Its context is the only route to the content resolver, so
     * every query fails until init has run.
     */
    private TConnectorParameters mParameters;

    private TConnectorCapabilities mCapabilities;

    /**
     * Loaded on the first call of a createListIds pair and dropped on the second. An iterator made
     * from it keeps working after the field is nulled, because the iterator holds its own
     * reference to the list.
     */
    private List<TSyncId> mIds;

    //	iterator on mIds
    private int mListIdCount;
    /**
     * Stays null until a non-empty id list has been loaded, which makes hasNextId return false.
     */
    private Iterator<TSyncId> mIdsEnum;

    /**
     * Capabilities are fixed here and returned unchanged by getCapabilities: flat, mapped items
     * with no hash codes, soft delete or truncation, declared as application/message+wbxml.
     */
    public BSMSConnector() {
            mCapabilities = new TConnectorCapabilities();
            mCapabilities.UseHashCode = false;
            mCapabilities.UseMapping = true;
            mCapabilities.UseSoftDelete = false;
            mCapabilities.IsHierarchical = false;
            mCapabilities.OneItemPerPackage = false;
            mCapabilities.SupportTruncatedItem = false;
            mCapabilities.FolderContentType = null;
            mCapabilities.ContentType = "application/message+wbxml";
    }

    public final TConnectorCapabilities getCapabilities() {
            return mCapabilities;
    }

    /**
     * Only the "UI" entry is read. The cast throws ClassCastException if that entry holds another
     * type, and the data stream is ignored.
     */
    public void init(HashMap<String, Object> a_Parameters, DataInputStream a_DataInput) throws SyncException {
            mParameters = (TConnectorParameters) a_Parameters.get("UI");
    }

    public void terminate() {
    }

    /**
     * Opening touches no resources. The result only reports whether the requested mode counts as
     * slow in PARSERENUM.SyncMode.
     */
    public boolean open(int a_SyncMode) throws SyncException {
            return PARSERENUM.SyncMode.isSlowMode(a_SyncMode);
    }

    public void close(DataOutputStream a_DataOutput) throws SyncException {
    }

    public TDataStore getDataStore() {
            TDataStore datastore = new TDataStore();

            datastore.SourceRef = getLocalName();

            datastore.EncodingPref = new TEncodingInf();
            datastore.EncodingPref.ContentType = "application/message+wbxml";
            datastore.EncodingPref.Version = "1.0";

            // Decoding uses the same TEncodingInf object as encoding, so changing one preference
            // changes the other.
            datastore.DecodingPref = datastore.EncodingPref;

            datastore.SyncModes = new int[] { 200 };
            datastore.SupportHierarchicalSync = false;

            datastore.MaxGuidSize = 0;

            datastore.Memory = null;

            return datastore;
    }

    public void setDataStore(TDataStore a_DataStore) {

    }

    /**
     * Builds one TSyncId per type-101 event: the row id as a decimal string plus its _modified
     * value. Returns null, not an empty list, when the cursor is null or has no rows, and closes
     * the cursor in both cases.
     */
    private List<TSyncId> loadIds() {
            Cursor curs = mParameters.mContext.getContentResolver().query(
                    Event.CONTENT_URI, SMS_ID_PROJECTION,
                    "_type=101", null, "");
            if (curs != null ) {
                    if (curs.moveToFirst()) {
                            ArrayList<TSyncId> elements = new ArrayList<TSyncId>(curs.getCount());
                            do {
                                    elements.add(new TSyncId(Long.toString(curs.getLong(INDEX_ID)), curs.getLong(INDEX_MODIF_DATE), null));
                            } while (curs.moveToNext());
                            curs.close();
                            return elements;
                    } else {
                            curs.close();
                    }
            }
            return null;
    }

    public void createListIds(boolean a_SlowSync, boolean a_Refresh, long a_LastSync) throws SyncException {
            // A count of 0 marks the first call of a pair. Only that call queries the provider,
            // and the second call reuses the same list.
            if ( mListIdCount == 0 ) {
                       // charge la liste des id en memoire
                    mIds = loadIds();
            }
            // An empty or null list leaves mIdsEnum as it was instead of resetting it.
            if ( mIds != null && mIds.size() > 0 ) {
                    mIdsEnum = mIds.iterator();
            }
            mListIdCount++;
           // NB: createListIds est appele 2 fois.
            if ( mListIdCount == 2 ) {
                    mIds = null; // on libere l'objet mIds
                    mListIdCount = 0;
            }
    }

    public boolean hasNextFolderId() {
            return false;
    }

    public TSyncId nextFolderId() {
            return null;
    }

    public boolean hasNextId() {
            return mIdsEnum == null ? false : mIdsEnum.hasNext();
    }

    /**
     * Returns null once the iterator is exhausted or was never created. The a_ExitOnError flag
     * plays no part in the result.
     */
    public TSyncId nextSyncId(boolean a_ExitOnError) {
            return !hasNextId() ? null : mIdsEnum.next();

    }

    public String nextId() {
            return null;
    }

    /**
     * The target row comes from a_Entry.ClientId parsed as a long, so a non-numeric ClientId
     * throws NumberFormatException. Any encoding other than application/message+wbxml is rejected
     * with error 9 before parsing. The result is the row count that ContentResolver.update
     * reports.
     */
    public int replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException {
            if (a_Entry.EncodingType == null || !a_Entry.EncodingType.equals("application/message+wbxml")) {
                    throw new SyncException(9);
            } else {
                    TSMS item = new TSMS();
                    BSMSObjectParser reader = new BSMSObjectParser(item);
                    reader.parse(a_Entry.Data);
                    reader.close();
                    // create content values
                    ContentValues values = new ContentValues();
                    // "Outbox" maps to status 2 and anything else to 1. The merge id is built from
                    // the sender number with -1 as its first argument.
                    values.put("_status", item.folderToStatus());
                    values.put("_begin", item.mReceived);
                    values.put("_mergeid", TEvent.createMergeId(-1L, item.mSender));
                    values.put("_msisdn", item.mSender);
                    values.put("_data", item.getSmsText());

                    // Update the SMS
                    return mParameters.mContext.getContentResolver().update(TEvent.eventUri(Long.valueOf(a_Entry.ClientId).longValue()), values, null, null);

            }
    }

    /**
     * Parsing happens outside the try, so a decoding failure propagates as the parser's
     * SyncException. Only failures during the insert are turned into error 9.
     */
    public TSyncId addEntry(TSyncId parentId, TSyncItem entry) throws SyncException {
        Uri inserted = null;

        if (entry.EncodingType == null || !entry.EncodingType.equals("application/message+wbxml")) {
            throw new SyncException(9);
        }

        TSMS sms = new TSMS();
        BSMSObjectParser reader = new BSMSObjectParser(sms);
        reader.parse(entry.Data);
        reader.close();

        try {
            // create content values
            ContentValues values = new ContentValues();
            values.put("_status", sms.folderToStatus());
            values.put("_begin", sms.mReceived);
            values.put("_mergeid", TEvent.createMergeId(-1L, sms.mSender));
            values.put("_msisdn", sms.mSender);
            // Type 101 is what loadIds and getCount select on, so inserted rows appear in later
            // listings.
            values.put("_type", 101);
            values.put("_data", sms.getSmsText());

            inserted = mParameters.mContext.getContentResolver().insert(Event.CONTENT_URI, values);
        }
        catch (Exception ex) {
            throw new SyncException(9, "");
        }

        // The new row id is the last segment of the returned URI. A null URI from the provider
        // gives a null id rather than an exception.
        return inserted != null ? new TSyncId(inserted.getLastPathSegment(), null) : null;
    }

    public void deleteEntry(TSyncId a_Id) throws SyncException {
            deleteEntry(a_Id._id);
    }

    /**
     * The id must be a decimal row id. Parsing errors and provider failures alike become
     * SyncException(11), and the exception is logged only in debug builds.
     */
    public void deleteEntry(String a_Id) throws SyncException {
            try {
                    mParameters.mContext.getContentResolver().delete(TEvent.eventUri(Long.valueOf(a_Id).longValue()), null, null);

                    if (AppConfig.DEBUG) {
                            AndroidDBLogger.debug("BSMSConnector, deleteEntry, id = " + a_Id );
                    }

            } catch(Exception ex) {
                    if (AppConfig.DEBUG) {
                            AndroidDBLogger.error(ex);
                    }
                    throw new SyncException(11);

            }
    }

    /**
     * Move an entry
     * @param a_Id the id of the entry to move
     * @param a_ParentId the id of the destination folder
     */
    public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException {

    }

    public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException {
            return null;
    }

    /**
     * A null id is only logged, and null is returned. A row that cannot be loaded raises error 11.
     * The item's ClientId is set to the same id, which replaceEntry later parses as the row to
     * update.
     */
    public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException {
            TSyncItem item = null;
            if ( a_Id == null ) {
                    AndroidDBLogger.debug("bad id");
            } else {
                    TSMS oSMS = new TSMS();
                    if (!oSMS.load(mParameters.mContext, a_Id.getId()))
                            throw new SyncException(11);

                    BSMSObjectEncoder encoder = new BSMSObjectEncoder(oSMS);

                    item = new TSyncItem();
                    item.EncodingType = "application/message+wbxml";
                    item.ClientId = a_Id.getId();

                    item.Data = encoder.encode(true);
            }
            return item;
    }


    public boolean hasMoreData() {
            return false;
    }

    public void itemStatus(TSyncId a_Id, int a_nError) {
    }

    public String getFilterRecord() {
            return null;
    }

    public TProperty[] getFilterFields() {
            return null;
    }

    public boolean sendDevInf() {
            return false;
    }

    public String getParameters() {
            return null;
    }


    /**
     * Runs the same type-101 query as loadIds but only counts rows. Returns 0 when the provider
     * gives no cursor.
     */
    public int getCount() {
            int result = 0;
            Cursor curs = mParameters.mContext.getContentResolver().query(
                    Event.CONTENT_URI, SMS_ID_PROJECTION,
                    "_type=101", null, "");
            if (curs != null ) {
                    result = curs.getCount();
                    curs.close();
            }
            return result;
    }

    /**
     * The same name is used as the data store's SourceRef in getDataStore.
     */
    public String getLocalName() {
            return BConnectorFactory.getDataBaseName(8);
    }

    public void itemStatus(TSyncId a_SyncId, String a_ServerId, int error) {
        AndroidDBLogger.debug(TAG+"itemStatus");
        if ((a_SyncId._state == 1) && (a_ServerId!= null)) {
        }
    }
}
