package com.dalvato.sync.client.connector.pim;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.config.AppSyncConfig;
import com.dalvato.sync.client.connector.ConnectorParam;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TPropParam;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TSyncCapabilities;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.engine.pim.api.UnsupportedFieldException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Represents the abstract superclass of the personal informations management
 * connectors. The specializations of this object differ by the type of pim
 * connected (contact, event, task, note) as well as the device-specific pim
 * item behavior.
 */
public abstract class BPimConnector {

    /** Prefix of the compound property names. */
    private static final String COMPOUND = "X-COMPOUND-";

    /** Field Type. */
    private static final String TYPE = "TYPE";

    /** Flag to be set to true if dev inf exchange is needed. */
    private boolean _sendDevInf;

    /** List of item identifiers to synchronize. */
    protected Enumeration<TSyncId> _ids;

    /** List of items from the device. */
    protected PIMList _pimList;

    /** Parameters of the connector. */
    protected TPimConnectorParameters _parameters;

    /** Capabilities of the connector. */
    private TConnectorCapabilities _capabilities;

    /** Associated with the current item. */
    protected PIMItem _currentPimItem;

    /** Content type of the pim. */
    protected String _encodingContentType;

    /** Version of the pim. */
    protected String _encodingVersion;

    /** Object in charge of the conversion of PIM items to and from the client. */
    protected BPimObjectEncoder _pimObjectEncoder;

    /** Contains the number of the field indicating the date of last revision. */
    private int _revisionIndex;

    /**
     * Specifies if the connector must use the hashcode of the object to detect a
     * modification among a snapshot.
     */
    protected boolean _useHashCode;

    /** Whether the current synchronization is a slow sync. */
    protected boolean mSlowSync;

    /** Indicates if the connector exchange its entries for the first time. */
    private boolean _firstGet;

    /** nb of synced items. */
    private int _count;

    /** Counter used to build placeholder client ids. */
    private long _virtualId;

    /** Client database name. */
    private String _clientDbName;

    /**
     * Creates the pim connector instance.
     * 
     * @param aPimList
     *        the reference to the PIM list.
     * @param aClientDbName
     *        the client DB name.
     * @param aEncodingContentType
     *        the content type of the PIM.
     * @param aEncodingVersion
     *        the versio of the PIM.
     * @param aRevision
     *        the index of the revision date field.
     */
    public BPimConnector(PIMList aPimList, String aClientDbName,
            String aEncodingContentType, String aEncodingVersion,
            int aRevision) {
        _pimList = aPimList;
        _clientDbName = aClientDbName;
        _encodingContentType = aEncodingContentType;
        _encodingVersion = aEncodingVersion;
        _revisionIndex = aRevision;
        _firstGet = true;
        _count = 0;
        // Placeholder ids count up from the start-up clock in milliseconds. If the clock reads
        // 5000, the first failed commit gets ClientId "5000" and the next gets "5001". They are
        // decimal strings, so getPimItem can still parse them as longs.
        _virtualId = System.currentTimeMillis();
    }

    /**
     * Returns the capabilities of the connector.
     * 
     * @return the capabilities of the connector.
     */
    public final TConnectorCapabilities getCapabilities() {
        return _capabilities;
    }

    /**
     * Initializes the resources needed for the communication.
     * 
     * @param parameters
     *        a table of all the parameters of configuration.
     * @param in
     *        the client input.
     * 
     * @throws SyncException
     *         if a problem occurs during the execution of the method.
     */
    public void init(HashMap<String, Object> parameters, DataInputStream in)
            throws SyncException {
        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("init() " + _clientDbName);
        }
        // The "UI" entry must be a TPimConnectorParameters, or the cast throws ClassCastException.
        // When the entry is absent, the list keeps its own group and name settings, and open() and
        // sendDevInf() see a null _parameters.
        _parameters = (TPimConnectorParameters) parameters.get("UI");
        if (_parameters != null) {
            _pimList.setGroupId(_parameters.GroupId);
            _pimList.setDontReverseFormattedName(
                    _parameters.DontReverseFormattedName);
            _pimList.setManageEmptyPhoneType(
                    _parameters.ManageEmptyPhoneType);
        }
        // A list that supports the revision field detects changes by date. Otherwise the connector
        // falls back to item hash codes, and the capabilities built below report the same choice.
        if (_pimList.isSupportedField(_revisionIndex)) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("Revision, useHashCode=false");
            }
            _useHashCode = false;
        }
        else {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("No revision, useHashCode=true");
            }
            _useHashCode = true;
        }
        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("/init()");
        }

        // Capabilities exist only after init(); getCapabilities() returns null before that.
        _capabilities = new TConnectorCapabilities();
        _capabilities.UseHashCode = _useHashCode;
        // Mapping is requested only when the list cannot detect modifications itself.
        _capabilities.UseMapping = !_pimList.supportDetectionModifications();
        _capabilities.UseSoftDelete = false;
        _capabilities.IsHierarchical = false;
        _capabilities.SupportTruncatedItem = false;
        _capabilities.OneItemPerPackage = false;
        _capabilities.FolderContentType = null;
        _capabilities.ContentType = null;
    }

    /**
     * Finalizes the resources used for the communication.
     */
    public void terminate() {
        try {
            // A close failure is only logged, so terminate() never throws. _pimList is dropped
            // either way, and any later call that reads it fails.
            _pimList.close();
        }
        catch (PIMException e) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug(e);
            }
        }
        _pimList = null;
    }

    /**
     * Closes the connector and flushes the resources.
     * 
     * @param aOutput
     *        Stream returning the result of the synchronization.
     * 
     * @throws SyncException
     *         if a problem occurs during the execution of the method.
     */
    public void close(DataOutputStream aOutput) throws SyncException {
        // The encoder and id enumeration are released here. createListIds, getPimItem and getEntry
        // read _pimObjectEncoder, so open() or another initEncoder() call must come before any
        // reuse.
        _pimObjectEncoder = null;
        _ids = null;
    }

    /**
     * Creates a list of identifiers which will be used to determine which
     * records must be added, replaced or erased.
     * 
     * @param slowSync
     *        Indicates whether the slow sync is being performed or if the
     *        extended information about the records is needed.
     * @param oneItemOnly
     *        Parameter that is not supported.
     * @param lastSync
     *        Date of the most recent synchronization.
     * 
     * @throws SyncException
     *         if a problem occurs during the execution of the method.
     */
    public void createListIds(boolean slowSync, boolean oneItemOnly,
            long lastSync) throws SyncException {
        int mode;
        mSlowSync = slowSync;
        // A slow sync asks the list for ids in mode 1, any other sync in mode 0. mSlowSync is kept
        // so getEntry can decide whether to compute hash codes.
        if (slowSync) {
            mode = 1;
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("createListIds - Mode Contact");
            }
        }
        else {
            mode = 0;
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("createListIds - Mode Id");
            }
        }
        try {
            // The encoder's fields are passed to ids(), so initEncoder() must already have run.
            // PIMException and SecurityException map to distinct SyncException codes, and other
            // runtime exceptions propagate unchanged.
            _ids = _pimList.ids(mode, _pimObjectEncoder.getFields());
        }
        catch (PIMException e) {
            throw new SyncException(6);
        }
        catch (SecurityException e) {
            throw new SyncException(1);
        }

        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("/createListIds");
        }
    }

    /**
     * Returns the number of elements in the PIM/database.
     * 
     * @return the number of the elements in client database.
     */
    public int getCount() {
        return _pimList.count();
    }

    /**
     * Returns the datastore for the current database.
     * 
     * @return a datastore.
     */
    public TDataStore getDataStore() {
        // One encoding serves as both the preferred and the only supported format, for sending and
        // for receiving. Decoding is the same array object as Encoding, so changing one entry
        // changes both.
        TDataStore aTDataStore = new TDataStore();
        aTDataStore.SourceRef = _clientDbName;

        aTDataStore.EncodingPref = new TEncodingInf();
        aTDataStore.EncodingPref.ContentType =
                _encodingContentType;
        aTDataStore.EncodingPref.Version =
                _encodingVersion;

        aTDataStore.Encoding = new TEncodingInf[1];
        aTDataStore.Encoding[0] = aTDataStore.EncodingPref;
        aTDataStore.DecodingPref = aTDataStore.EncodingPref;
        aTDataStore.Decoding = aTDataStore.Encoding;

        aTDataStore.FilterRx = null;
        aTDataStore.SyncModes = AppSyncConfig.SYNC_SUPPORTED_MODES;

        aTDataStore.SyncCapabilities = new TSyncCapabilities[1];
        // This may store null when the encoder has no fields, leaving a one-element array that
        // holds null.
        aTDataStore.SyncCapabilities[0] = this.getSyncCapabilities();

        aTDataStore.FilterCapabilities = null;
        aTDataStore.SupportHierarchicalSync = false;
        aTDataStore.MaxGuidSize = AppSyncConfig.SYNC_MAX_GUIDSIZE;

        aTDataStore.Memory = null;
        return aTDataStore;
    }

    /**
     * This method is only called on the folders. It is therefore not used.
     * 
     * @return always false because there is no folder.
     */
    public boolean hasNextFolderId() {
        return false;
    }

    /**
     * This method is only called on the folders. It is therefore not used.
     * 
     * @return always null.
     */
    public TSyncId nextFolderId() {
        return null;
    }

    /**
     * Indicates if all the relevant fields of the next element are correct.
     * 
     * @return True: next element. False: end of list.
     */
    public boolean hasNextId() {
        boolean elementsLeft = false;

        // With no list built yet this reports false. Once the enumeration is exhausted, both it
        // and the current item are cleared, so later calls keep returning false until
        // createListIds runs again.
        if (_ids != null) {
            elementsLeft = _ids.hasMoreElements();
            if (!elementsLeft) {
                if (AppConfig.DEBUG) {
                    AndroidDBLogger.debug("hasNextId - no more elements");
                }
                _currentPimItem = null;
                _ids = null;
            }
        }
        return elementsLeft;
    }

    /**
     * Returns the next record identifier.
     * 
     * @return the next record identifier.
     */
    public String nextId() {
        return null;
    }

    /**
     * Returns the next record identifier.
     * 
     * @param crypted
     *        whether to throw an exception when no element can be read.
     * 
     * @return the next record identifier.
     * @throws SyncException
     *         if a problem occurs during the execution of the method.
     */
    public TSyncId nextSyncId(boolean crypted) throws SyncException {
        // Returns null at the end of the list, on a null element, or when every remaining element
        // failed to read. With crypted set, a NoSuchElementException aborts the sync instead of
        // being skipped; any other Throwable is always skipped.
        TSyncId syncId = null;
        boolean error = false;
        if (hasNextId()) {
            do {
                error = false;
                try {
                    syncId = _ids.nextElement();
                    if (AppConfig.DEBUG) {
                        AndroidDBLogger.debug("nextId()");
                    }
                    if (syncId == null) {
                        if (AppConfig.DEBUG) {
                            AndroidDBLogger.debug("nextId - id is null");
                        }
                        return null;
                    }
                }
                catch (NoSuchElementException nsee) {
                    if (crypted) {
                        throw new SyncException(9,
                                nsee.getMessage());
                    }
                    else {
                        if (AppConfig.DEBUG) {
                            AndroidDBLogger.debug("nextId() - create new id");
                        }
                        error = true;
                    }
                }
                catch (Throwable th) {
                    if (AppConfig.DEBUG) {
                        AndroidDBLogger.debug(th);
                        AndroidDBLogger.debug("nextId() - create new id");
                    }
                    error = true;
                }
            }
            while ((error) && (hasNextId()));

            if (error) {
                if (AppConfig.DEBUG) {
                    AndroidDBLogger.debug("nextId - error");
                }
                return null;
            }
        }
        else {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("nextId - no more id");
            }
        }
        return syncId;
    }

    /**
     * Retrieves the attributes of a field for a certain element PIM.
     * 
     * @param pimItem
     *        the PIM item
     * @param field
     *        Type of the field being recovered.
     * @param index
     *        Index for the field that you want to retrieve.
     * 
     * @return Attributes for the field.
     */
    public int getAttributes(PIMItem pimItem, int field, int index) {
        // Returns 0 when the field is unsupported or the field or index is out of range, so
        // callers cannot tell "no attributes" from a bad request.
        int ret = 0;

        try {
            ret = pimItem.getAttributes(field, index);
        }
        catch (IllegalArgumentException e) {
            // if exception, no attribute
        }
        catch (IndexOutOfBoundsException e) {
            // if exception, no attribute
        }
        catch (UnsupportedFieldException e) {
            // if exception, no attribute
        }
        return ret;
    }

    /**
     * Creates a new PIM entry in the client database.
     * 
     * @param parentId
     *        Finder in which to add the records.
     * @param item
     *        The new item in its ISO format.
     * 
     * @return The Id of the new history.
     * @throws SyncException
     *         if a problem occurs during the execution of the method.
     */
    public TSyncId addEntry(TSyncId parentId, TSyncItem item)
            throws SyncException {
        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("addEntry()");
        }
        TSyncId syncId = null;
        int hashcode;
        try {
            // setPimItem always leaves item.ClientId set, either to the committed item's id or to
            // a placeholder. The TSyncId must therefore be built after it returns. The hash code
            // is 0 when hash mode is off.
            hashcode = setPimItem(item, false);
            syncId = new TSyncId(item.ClientId, null, hashcode, false, true);
        }
        catch (SyncException e) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("problem adding item "
                        + new String(item.Data));
                AndroidDBLogger.debug(e);
            }
            throw e;
        }
        catch (Exception e) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("problem adding item "
                        + new String(item.Data));
                AndroidDBLogger.debug(e);
            }
            throw new SyncException(9);
        }
        return syncId;
    }

    /**
     * Replaces the data for a certain record.
     * 
     * @param id
     *        the identifier.
     * @param item
     *        the item.
     * 
     * @return The hash code associated with the new item.
     * @throws SyncException
     *         if a problem occurs during the execution of the method.
     */
    public int replaceEntry(TSyncId id, TSyncItem item) throws SyncException {
        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("replaceEntry() ");
        }
        int hashcode;
        try {
            hashcode = setPimItem(item, true);
            // A null id is allowed; the new hash is then only returned, not stored.
            if (id != null) {
                id.setHashcode(hashcode);
            }
        }
        catch (SyncException e) {
            throw e;
        }
        catch (Exception e) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("problem replacing item "
                        + new String(item.Data));
                AndroidDBLogger.debug(e);
            }
            throw new SyncException(9);
        }
        return hashcode;
    }

    /**
     * Deletes a record in the database.
     * 
     * @param id
     *        Identifier of the record to delete.
     * 
     * @throws SyncException
     *         if a problem occurs during the execution of the method.
     */
    public void deleteEntry(TSyncId id) throws SyncException {
        if (AppConfig.DEBUG) {
            // Both the log line and the delete dereference id, so a null id throws
            // NullPointerException.
            AndroidDBLogger.debug("deleteEntry() - Id = " + id.getId());
        }
        _pimList.delete(id.getId());
    }

    public void deleteEntry(String id) throws SyncException {
        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("deleteEntry() - Id = " + id);
        }
        _pimList.delete(id);
    }

    /**
     * This method is only called on the folders. It is therefore not used.
     * 
     * @param id
     *        the identifier.
     * @param parentId
     *        the parent id.
     * 
     * @throws SyncException
     *         if a problem occurs during the execution of the method.
     */
    public void moveEntry(TSyncId id, TSyncId parentId) throws SyncException {
        // nothing to do
    }

    /**
     * Valid Item may be null.
     * 
     * @param id
     *        the identifier.
     * @param validItem
     *        the valid item.
     * @param status
     *        the status.
     */
    public void itemStatus(TSyncId id, String validItem, int status) {
        return;
    }

    /**
     * Returns the objects with the given identifier.
     * 
     * @param id
     *        identifier of the object requested.
     * @return the objects with this identifier.
     */
    protected PIMItem getPimItem(String id, boolean alwaysReturn) {
        long pimId;

        // The id must be a decimal long, or NumberFormatException propagates to the caller.
        pimId = Long.parseLong(id);
        return _pimList
                .getItem(pimId, alwaysReturn, _pimObjectEncoder.getFields());
    }

    /**
     * Converts the PIM item, if necessary.
     * 
     * @param updateCase
     *        Whether or not we update an item.
     * @param asyncPimItem
     *        the pim item to be converted.
     * 
     * @return the PIM item.
     * 
     * @throws SyncException
     *         if a problem occurs during the execution of the method.
     */
    protected abstract PIMItem convertItemAfterDecode(int updateCase,
            PIMItem asyncPimItem)
            throws SyncException;

    /**
     * Creates a new PIM item.
     * 
     * @return the new PIM item.
     */
    protected abstract PIMItem createItem();

    /**
     * Deletes the PIM item in database.
     * 
     * @param pimItem
     *        the PIM item to be deleted.
     * 
     * @throws SyncException
     *         if a problem occurs during the execution of the method.
     */
    protected abstract void deleteItem(PIMItem pimItem) throws SyncException;

    /**
     * Tests if the Hascode option activated and retrieves the value of the
     * hashcode of the PIM if activated.
     * 
     * @param pimItem
     *        the current PIM item.
     * 
     * @return the hashcode of the current PIM item
     * @throws SyncException
     *         if a problem occurs during the execution of the method.
     */
    protected abstract long getHashCode(PIMItem pimItem) throws SyncException;

    /**
     * Returns the extended field value of a PIM item.
     * 
     * @param pimItem
     *        the selected PIM item.
     * @param tag
     *        the tag
     * 
     * @return the extended value of field for the current PIM item.
     */
    protected abstract String getExtendedFieldValue(PIMItem pimItem,
            int tag);

    /**
     * Returns the name of the variable which uniquely identifies a PIM item.
     * 
     * @param pimItem
     *        the selected PIM item.
     * 
     * @return the String value of the name of the variable that uniquely
     *         identifies a PIM item
     */
    protected abstract String getDisplayName(PIMItem pimItem);

    /**
     * Initialize the encoder.
     */
    protected abstract void initEncoder();

    /**
     * Opens the data stream for this connector.
     * 
     * @param mode
     *        The mode indicating the type of synchronization.
     * 
     * @return true if a refresh is requested because the list is empty, else
     *         false
     * @throws SyncException
     *         if a problem occurs during the execution of the method.
     */
    public boolean open(int mode) throws SyncException {
        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("open()");
        }
        // The encoder must exist before its fields are loaded. When the stored field configuration
        // fails to load, a DevInf is forced so the peer resends its capabilities.
        initEncoder();
        BFields fields = _pimObjectEncoder.getFields();
        if (fields != null) {
            fields.load();
            if (!fields.isLoadSuccessfully()) {
                // the fields configuration could not be loaded, so send a
                // DevInf
                _sendDevInf = true;
            }
        }

        boolean returnValue;
        // A refresh is requested only when parameters were supplied, RefreshIfEmpty is set and the
        // list holds no items.
        if ((_parameters != null) && _parameters.RefreshIfEmpty
                && (_pimList.count() == 0)) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("/open() return true");
            }
            returnValue = true;
        }
        else {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("/open() return false");
            }
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Indicates if a DevInf should be sent.
     * 
     * @return the value of the send dev flag.
     */
    public boolean sendDevInf() {
        // This reads _parameters.mContext, so it expects init() to have received a "UI" entry.
        return (_sendDevInf || ConnectorParam.getInstance(
                _parameters.mContext).needDevInfExchange());
    }

    /**
     * Returns the TSyncCapabilities of data store.
     * 
     * @return calculated sync capabilities.
     */
    protected TSyncCapabilities getSyncCapabilities() {
        initEncoder();
        TSyncCapabilities syncCapabilities;
        BFields fields = _pimObjectEncoder.getFields();

        if (fields == null) {
            syncCapabilities = null;
        }
        else {
            String[] fieldsList = fields.getFieldsList();
            // No capabilities are reported when there are no fields or the field list is empty.
            if ((fieldsList != null) && (fieldsList.length >= 1)) {
                syncCapabilities = new TSyncCapabilities();
                Vector<TProperty> vector = new Vector<TProperty>();
                syncCapabilities.ContentType =
                        _encodingContentType;
                syncCapabilities.Version =
                        _encodingVersion;
                syncCapabilities.FieldLevel = false;
                // Each field yields one property, with a TYPE parameter listing its attributes
                // when it has any. A field with components also adds a second property named with
                // the compound prefix; for example, field "F" yields "F" and "X-COMPOUND-F".
                for (int i = 0; i < fieldsList.length; i++) {
                    TProperty tProp = new TProperty();
                    TProperty tCompound;
                    tProp.Name = fieldsList[i];
                    String[] attrList =
                            fields.getAttributesList(fieldsList[i]);
                    if ((attrList != null) && (attrList.length > 0)) {
                        tProp.PropParams = new TPropParam[1];
                        tProp.PropParams[0] = new TPropParam();
                        tProp.PropParams[0].Name = TYPE;
                        tProp.PropParams[0].ValEnums = attrList;
                    }
                    vector.addElement(tProp);

                    String[] compoundList =
                            fields.getComponentsList(fieldsList[i]);
                    if ((compoundList != null) && (compoundList.length > 0)) {
                        tCompound = new TProperty();
                        tCompound.Name = COMPOUND
                                + fieldsList[i];
                        tCompound.ValEnums = compoundList;
                        vector.addElement(tCompound);
                    }
                }
                if (vector.size() > 0) {
                    syncCapabilities.Properties = new TProperty[vector.size()];
                    vector.copyInto(syncCapabilities.Properties);
                }
            }
            else {
                syncCapabilities = null;
            }
        }
        return syncCapabilities;
    }

    /**
     * Sets device capabilities to the enlighted fields.
     * 
     * @param dataStore
     *        dataStore received from the client with known fields.
     */
    public void setDataStore(TDataStore dataStore) {
        initEncoder();
        BFields fields = _pimObjectEncoder.getFields();
        if ((fields != null) && (dataStore != null)
                && (dataStore.SyncCapabilities != null)
                && (dataStore.SyncCapabilities.length >= 1)
                && (dataStore.SyncCapabilities[0].Properties != null)) {
            int i;
            int j;
            String compoundTag;
            // Support flags are cleared before the peer's list is applied, so any field the peer
            // omits becomes unsupported. Only the first SyncCapabilities entry is read, and null
            // properties or names are skipped. When the guard fails, the fields are neither reset
            // nor saved.
            fields.resetSupported();
            for (i = 0; i < dataStore.SyncCapabilities[0].Properties.length; i++) {
                if ((dataStore.SyncCapabilities[0].Properties[i] != null)
                        && (dataStore.SyncCapabilities[0].Properties[i].Name != null)) {
                    // Compound entries are matched by prefix, which is then stripped:
                    // "X-COMPOUND-F" sets the components of "F". Compound entries with no values
                    // are ignored.
                    if (dataStore.SyncCapabilities[0].Properties[i].Name
                            .startsWith(COMPOUND)) {
                        if ((dataStore.SyncCapabilities[0].Properties[i].ValEnums != null)
                                && (dataStore.SyncCapabilities[0].Properties[i].ValEnums.length > 0)) {
                            compoundTag =
                                    dataStore.SyncCapabilities[0].Properties[i].Name
                                            .substring(COMPOUND.length());
                            fields.setSupportedComponents(compoundTag,
                                    dataStore.SyncCapabilities[0].Properties[i].ValEnums);
                        }
                    }
                    else {
                        fields.setSupportedField(
                                dataStore.SyncCapabilities[0].Properties[i].Name);
                        if (dataStore.SyncCapabilities[0].Properties[i].PropParams != null) {
                            for (j = 0; j < dataStore.SyncCapabilities[0].Properties[i].PropParams.length; j++) {
                                // Only parameters named TYPE with at least one value set
                                // attributes; any other parameter is ignored.
                                if ((dataStore.SyncCapabilities[0].Properties[i].PropParams[j] != null)
                                        &&
                                        TYPE
                                                .equals(dataStore.SyncCapabilities[0].Properties[i].PropParams[j].Name)) {
                                    if ((dataStore.SyncCapabilities[0].Properties[i].PropParams[j].ValEnums != null)
                                            && (dataStore.SyncCapabilities[0].Properties[i].PropParams[j].ValEnums.length > 0)) {
                                        fields.setSupportedAttributes(
                                                dataStore.SyncCapabilities[0].Properties[i].Name,
                                                dataStore.SyncCapabilities[0].Properties[i].PropParams[j].ValEnums);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            fields.save();
        }
    }

    /**
     * Retrieve the item with requested id.
     * 
     * @param id
     *        the identifier.
     * @param recommendedSize
     *        the size of the sync item.
     * @param crypted
     *        not used.
     * 
     * @return the item to send.
     * 
     * @throws SyncException
     *         if a problem occurs during the execution of the method.
     */
    public TSyncItem getEntry(final TSyncId id, int recommendedSize,
            boolean crypted) throws SyncException {
        TSyncItem item = null;
        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("getEntry()");
        }
        // An item already loaded is reused. Otherwise an item attached to the id is taken once and
        // detached, and failing that the item is fetched by id. The finally block clears it, so
        // each call loads afresh.
        if (_currentPimItem == null) {
            if (id.getParameters() != null) {
                _currentPimItem = (PIMItem) id.getParameters();
                id.setParameters(null);
            }
            else {
                _currentPimItem = getPimItem(id.getId(), true);
            }
            if (_currentPimItem == null) {
                throw new SyncException(11);
            }
        }
        try {
            item = new TSyncItem();
            item.EncodingType = _encodingContentType;
            item.EncodingVersion = _encodingVersion;
            item.ClientId = id.getId();
            item.Display = getDisplayName(_currentPimItem);
            long t1 = System.currentTimeMillis();
            item.Data =
                    _pimObjectEncoder.encode(_currentPimItem);
            long t2 = System.currentTimeMillis();
            if (AppConfig.DEBUG) {
                Log.d("MOBILEBACKUP_SRV", "loadSync - encoding - due = "
                        + (t2 - t1));
            }
            // A hash is computed only in hash mode during a slow sync, and only when the id has
            // none yet. An item whose real hash is 0 is recomputed on every call.
            if (_useHashCode && mSlowSync && (id.getHashcode() == 0)) {
                id.setHashcode(getHashCode(_currentPimItem));
                if (AppConfig.DEBUG) {
                    Log.d("MOBILEBACKUP_SRV",
                            "loadSync - hashcode - due = "
                                    + (System.currentTimeMillis() - t2));
                }
            }
        }
        catch (SyncException syncExc) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug(syncExc);
            }
            throw syncExc;
        }
        catch (Exception ex) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug(ex);
            }
            throw new SyncException(12);
        }
        finally {
            _currentPimItem = null;
        }
        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("/getEntry()");
        }
        return item;
    }

    /**
     * Retrieve the item with requested id.
     * 
     * @param listIds
     *        the array containing the list of Identifier for reference.
     * @param position
     *        not used.
     * 
     * @return The item to send.
     * 
     * @throws SyncException
     *         if a problem occurs during the execution of the method.
     */
    public TSyncItem getEntry(String[] listIds, int position)
            throws SyncException {
        TSyncItem item = null;
        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("getEntry()");
        }
        // The id list is built once, in non-slow mode, on the first call.
        if (_firstGet) {
            _firstGet = false;
            createListIds(false, false, 0);
        }
        while (true) {
            String id = nextId();
            if (id == null) {
                // no more elements
                return null;
            }
            // test if id item is in the listIds array
            boolean found = false;
            int i = 0;
            for (i = 0; i < listIds.length; i++) {
                if (listIds[i] != null) {
                    if (listIds[i].equals(id)) {
                        // the item must be send
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                // the item must be send
                try {
                    item = new TSyncItem();
                    item.EncodingType = _encodingContentType;
                    item.ClientId = listIds[i];
                    item.Display = getDisplayName(_currentPimItem);
                    item.Data =
                            _pimObjectEncoder.encode(_currentPimItem);
                    item.Pos = i; // memoriser la position de l'id dans la
                                  // table passe en parametre
                }
                catch (SyncException syncExc) {
                    if (AppConfig.DEBUG) {
                        AndroidDBLogger.debug(syncExc);
                    }
                    throw syncExc;
                }
                catch (Exception ex) {
                    if (AppConfig.DEBUG) {
                        AndroidDBLogger.debug(ex);
                    }
                    throw new SyncException(12);
                }
                finally {
                    _currentPimItem = null;
                }
                break;
            }
        }
        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("/getEntry()");
        }
        return item;
    }

    /**
     * Sets an item.
     * 
     * @param item
     *        the ISO format of the item.
     * @param updating
     *        True: Update a PIM item. False: Add a PIM item.
     * 
     * @return the HashCode of the item
     * @throws SyncException
     *         if a problem occurs during the execution of the method.
     */
    protected int setPimItem(TSyncItem item, boolean updating)
            throws SyncException {
        PIMItem pimItem;
        int hashcode = 0;
        // New items come from createItem() and are committed with no field list. Existing items
        // are fetched with alwaysReturn false and committed with the encoder's fields. Decoding
        // always happens before the commit.
        if (!updating) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("setPimItem() - a_Update = "
                        + updating + " , so createItem()");
            }
            pimItem = createItem();
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("createItem() - OK");
            }
        }
        else {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("setPimItem() - a_Update = "
                        + updating + " , so getItem()");
            }
            pimItem = getPimItem(item.ClientId, false);
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("getPimItem() - OK");
            }
        }
        _pimObjectEncoder.decode(updating, item.Data, pimItem);
        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("item decoded");
        }
        try {
            if (!updating) {
                pimItem.commit(null);
            }
            else {
                pimItem.commit(_pimObjectEncoder.getFields());
            }
            item.Display = getDisplayName(pimItem);
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("item has been commited");
            }
        }
        catch (OutOfMemoryError e) {
            // An OutOfMemoryError during commit is reported as a full database. A placeholder id
            // is assigned first so the caller's item still carries a ClientId.
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("setPimItem() - OutOfMemoryError "
                        + "reason = " + e.getMessage()
                        + " , database is full");
                AndroidDBLogger.debug(e);
            }
            // assign a placeholder id
            item.ClientId = Long.toString(_virtualId++);
            throw new SyncException(18,
                    "the database " + _clientDbName + " is full.");
        }
        catch (PIMException e) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("setPimItem() - PIMException "
                        + "reason = " + e.getReason());
                AndroidDBLogger.debug(e);
            }
            // PIMException reason 9 throws without assigning a placeholder, so ClientId keeps its
            // incoming value. Every other failure gets a fresh placeholder.
            if (e.getReason() == 9) {
                throw new SyncException(21);
            }
            // assign a placeholder id
            item.ClientId = Long.toString(_virtualId++);
            throw new SyncException(14);
        }
        catch (Exception ex) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("setPimItem()");
                AndroidDBLogger.debug(ex);
            }
            // assign a placeholder id
            item.ClientId = Long.toString(_virtualId++);
            throw new SyncException(14);
        }
        // new item
        if (!updating) {
            try {
                // If getUid() throws after getId() succeeded, the real id already stored is
                // overwritten by a placeholder.
                item.ClientId = pimItem.getId();
                item.Uid = pimItem.getUid();
            }
            catch (IndexOutOfBoundsException ex) {
                if (AppConfig.DEBUG) {
                    AndroidDBLogger.debug(ex);
                    AndroidDBLogger.debug("nextId() - create new id");
                }
                item.ClientId = Long.toString(_virtualId++);
            }
        }
        // The returned hash comes from pimItem.hashCode(), not getHashCode(), and stays 0 when
        // hash mode is off.
        if ((_useHashCode) && (pimItem != null)) {
            hashcode = pimItem.hashCode();
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("setPimItem() - Id = "
                        + item.ClientId + ", Hash code = " + hashcode);
            }
        }

        _count++;
        // The counter cycles 1 to 50; the 51st commit resets it to 0.
        if (_count > 50) {
            _count = 0;
        }
        return hashcode;
    }

    /**
     * Returns the parameters associated with a listener.
     * 
     * @return the parameters of listener.
     */
    public String getParameters() {
        return null;
    }

    /**
     * Returns the name of a specific connection.
     * 
     * @return the name of the connection.
     */
    public String getLocalName() {
        return _clientDbName;
    }

    /**
     * Returns the filter associated with a listener.
     * 
     * @return the filter associated with a listener.
     */
    public String getFilterRecord() {
        return null;
    }

    /**
     * Returns the fields used to filter information sent by a listener, if
     * necessary.
     * 
     * @return the fields used to filter information sent by a listener, if
     *         necessary. Not used.
     */
    public TProperty[] getFilterFields() {
        return null;
    }

    /**
     * Indicates if the connector has more data to send.
     * 
     * @return always false.
     */
    public boolean hasMoreData() {
        return false;
    }
}
