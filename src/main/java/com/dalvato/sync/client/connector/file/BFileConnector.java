/*
 * Connects the sync engine to the device's media store for pictures, videos and audio files. On
 * the sending side, createListIds builds one id per media row or per selected item, and getEntry
 * loads each file and streams it through a BFileObjectEncoder in truncated chunks. On the
 * receiving side, addEntry decodes incoming chunks into one private temporary file; on the last
 * chunk it copies that file into the media store or into a directory under external storage.
 * Transfer state lives in fields shared by these methods: the open encoder, the offset, the size
 * and the pending id. init restores that state from a stream and close writes it back in the same
 * order, so a transfer can resume. The engine calls init, then open, then createListIds, then
 * entries with an itemStatus after each, and finally close.
 */
package com.dalvato.sync.client.connector.file;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.engine.encoder.file.BFileObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TFilterCapabilities;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TSyncCapabilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *
 * Connector for media files (pictures, videos, music)
 */
public class BFileConnector implements IDataConnector {
	
	/**
	 * Returned by getParameters whenever the sync mode is not an export mode; a folder parameter
	 * is then appended with "&" instead of "?".
	 */
	private static final String DB_PARAMETERS = "?hierachical=false";

	/**
	 * The single private file in app storage that collects incoming chunks. Each new item
	 * truncates it, a resumed item appends to it, it is deleted after a completed item, and init
	 * deletes it when a transfer was cancelled.
	 */
	private static final String TMP_FILE_NAME = "download.tmp";

    /**
     * Set by init from the "UI" parameter entry. Nearly every method reads it, which is why open
     * throws when it is null. close sets it to null, so init must run again before the connector
     * is reused.
     */
    private TFileParams _params;
    private TConnectorCapabilities _capabilities = new TConnectorCapabilities();
    
	/**
	 * Base directories used by saveToFileSystem. DirectoryName is appended right after the
	 * trailing slash. Both are computed once, when the class loads.
	 */
	public static final String PHOTO_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/photo/";
	public static final String MUSIC_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/audio/";

    /**
     * The capabilities are fixed for every instance. OneItemPerPackage and SupportTruncatedItem
     * let one file travel as several truncated chunks, which is how getItemEntry and addItemEntry
     * move data.
     */
    public BFileConnector() {
        _capabilities.UseHashCode = true;
        _capabilities.UseMapping = false;
        _capabilities.UseSoftDelete = false;
        _capabilities.IsHierarchical = false;
        _capabilities.SupportTruncatedItem = true;
        _capabilities.OneItemPerPackage = true;
        _capabilities.FolderContentType = null;
        _capabilities.ContentType = WBXML_MIME_TYPE;
    }
    
    /**
     * @param a_Parameters O : Param et Context
     * @param a_DataInput  I/O : données
     * @see IDataConnector#init(HashMap, DataInputStream)
     */
    public void init(HashMap<String, Object> a_Parameters, DataInputStream a_DataInput) throws SyncException {
        // Resets the resume fields first, so a missing or short state stream leaves them at their
        // empty values.
        _lastOffset = 0;
        _lastSize = 0;
        
        _date = System.currentTimeMillis();
        // Zero means that no mode was restored. open adopts its own argument only while this is
        // still zero, so a restored mode wins over the one passed to open.
        _syncMode = 0;

            _params = (TFileParams)a_Parameters.get("UI");       
            if (_params != null)
                if (AppConfig.DEBUG) AndroidDBLogger.debug(_params.DatabaseName);
            if (a_DataInput != null) {
                // restore serveur
                try {
                    // These reads must stay in the exact order close writes the values. close
                    // writes the last four only while a file was in transfer, so for other states
                    // readLong hits the end of the stream. The resulting EOFException is an
                    // IOException, and the catch below turns it into "no pending file".
                    _syncMode = a_DataInput.readInt();
                    _noIds = a_DataInput.readBoolean();
                    _lastClientId = a_DataInput.readLong();
                    _lastServerId = a_DataInput.readUTF();
                    _lastOffset = a_DataInput.readLong();
                    _lastSize = a_DataInput.readLong();
                    _lastIdValue = a_DataInput.readLong();
                    _lastFileName = a_DataInput.readUTF();
                } catch (IOException e) {
                	if (AppConfig.DEBUG) AndroidDBLogger.error(e);
                    // -1 is the marker for "no pending file". addItemEntry, itemStatus and
                    // deletePendingFile all test against it.
                    _lastIdValue = -1;
                }
            } else                
                _lastIdValue = -1;

            if (_params != null) {
            }
            
            // si annulation de sync, supprimer le fichier partiel
            final Integer callback = (Integer) a_Parameters.get("CR");
            // A "CR" entry together with a saved file name means a download was interrupted. Its
            // partial temporary file is removed, and any failure while removing it is only logged.
            if (callback != null && _lastFileName != null) {
                if (AppConfig.DEBUG) AndroidDBLogger.debug("Delete " + _lastFileName + " because is not complete");
                try {
                    ((Context) _params.Context).deleteFile(TMP_FILE_NAME);
                } catch (Exception exp){
                	  if (AppConfig.DEBUG) AndroidDBLogger.error(exp);
                }
            }
    }

	/**
	 * Counts the selected items when a selection exists. Otherwise it counts every row of the
	 * configured media kind through a count-only query, and returns 0 when the resolver returns no
	 * cursor.
	 */
	public int getCount() {
		if (_params.ItemIds != null)
			return _params.ItemIds.length;
		// the whole list: every row of the media kind
		int count = 0;
		Cursor cur = ((Context) _params.Context).getContentResolver().query(TFileParams.getMediaUri(_params.MediaType), LIST_ID_PROJECTION, null, null, null);
		if (cur != null) {
			count = cur.getCount();
			cur.close();
		}
		return count;
	}
    
    /**
     * 
     * @see IDataConnector#getCapabilities()
     */
    public final TConnectorCapabilities getCapabilities() {
        return _capabilities;
    }

    /**
     * 
     * @see IDataConnector#terminate()
     */
    public void terminate() {
    	
    }
    /**
     * 
     * @see IDataConnector#sendDevInf()
     */
    public boolean sendDevInf() {
        return false;
    }
    
    /**
     * Set only by open, for mode 225. Nothing in this class clears it, so it lasts for the life of
     * the connector.
     */
    private boolean _resume;
    private int _syncMode;
    /**
     * True in import modes. It makes getItemEntry drop the encoder after the last chunk, and it
     * reverses which status codes close a file in itemStatus.
     */
    private boolean _restore;
    private boolean _noIds;
    /**
     * Counts createListIds calls since open. The first call builds the list, the second reuses it
     * and then discards it.
     */
    private int _listIdCount;

    private LinkedList<TSyncId> _ids;
    private Iterator<TSyncId> _idsEnum;
    /**
     * The entry that is being sent. getEntry continues it when it is called with a null id, and
     * itemStatus clears it when a file ends.
     */
    private TSyncId _currentId;
    private long _lastClientId;
    private String _lastServerId;
    
    /**
     * Resume state for the file in transfer: the byte offset, the chunk or received size, the
     * media id and the file name. close persists these fields and init restores them.
     */
    private long _lastOffset;
    private long _lastSize;
    private long _lastIdValue;
    private String _lastFileName;
    
    /**
     * Non-null only while one file is in transfer, in either direction. Whether it is present
     * decides if addItemEntry and getItemEntry start a new file or continue the current one, and
     * whether close writes the resume fields.
     */
    private BFileObjectEncoder _fileEncoder;
    private boolean _firstAdd;
    
    private long _date;
   
    private static final String WBXML_MIME_TYPE = "application/vnd.omads-file+wbxml";
	/**
	 * These indices must match the positions of the columns in LOAD_PROJECTION. Reordering either
	 * one silently mixes up the fields of TFileItem.
	 */
	private static final int ADD_DATE_COLUMN_INDEX = 2;
	private static final int NAME_COLUMN_INDEX = 4;
	private static final int DATA_COLUMN_INDEX = 6;
	private static final int TYPE_COLUMN_INDEX = 5;
	private static final int MODIF_DATE_COLUMN_INDEX = 1;
	private static final int ID_COLUMN_INDEX = 0;
	private static final int SIZE_COLUMN_INDEX = 3;
    
    /**
     * (re)initialisation paramétres
     * @param a_SyncMode O : mode de synchro (ancre)
     * @see IDataConnector#open(int)
     */
    public boolean open(int a_SyncMode) throws SyncException {
        // Without parameters from init, no later method could reach the content resolver, so open
        // refuses to start.
        if (_params == null)
            throw new SyncException(5);
         
        // Resetting the counter makes the next createListIds build a fresh list instead of reusing
        // an old one.
        _listIdCount = 0;
        if (a_SyncMode == 225)
            _resume = true;

        if (_syncMode == 0)
            _syncMode = a_SyncMode;
        
        // _restore stays true once it is set; open never sets it back to false.
        if (PARSERENUM.SyncMode.isImportMode(_syncMode)) {
            _restore = true;
        }
        
        // Always returns false, whatever the mode.
        return false;
    }

    /**
     * Opens a file in the app's private storage with the given mode. It returns null instead of
     * throwing when the file cannot be opened, and addItemEntry treats null as a failure.
     */
    private FileOutputStream openFile(String a_Path, int a_Mode) {
        FileOutputStream out = null;

		try {
			out = ((Context) _params.Context).openFileOutput(a_Path, a_Mode);
		} catch (FileNotFoundException e) {
			if (AppConfig.DEBUG) AndroidDBLogger.error(e);
		}

        return out;
    }

    /**
     * 
     * @see IDataConnector#close(DataOutputStream)
     */
    public void close(DataOutputStream a_DataOutput) throws SyncException {
        // The write order here is the read order in init: int mode, boolean, long client id and
        // UTF server id, then optionally three longs and a UTF name.
        if (a_DataOutput != null) {
            // state suspend
            try {
                a_DataOutput.writeInt(_syncMode);
                // True only when restoring with no id iterator ever created; init reads it back
                // into _noIds.
                if (_restore && _idsEnum == null)
                    a_DataOutput.writeBoolean(true);
                else
                    a_DataOutput.writeBoolean(false);
                a_DataOutput.writeLong(_lastClientId);
                // writeUTF cannot take null, so an empty string stands for "none". After a
                // restore, _lastServerId is therefore "" instead of null.
                if (_lastServerId != null)
                    a_DataOutput.writeUTF(_lastServerId);
                else
                    a_DataOutput.writeUTF("");
                // The resume fields are written only while an encoder is open, that is, while a
                // file is part-way through. init relies on hitting the end of the stream in the
                // other case.
                if (_fileEncoder != null) {
                    a_DataOutput.writeLong(_lastOffset);
                    a_DataOutput.writeLong(_lastSize);
                    a_DataOutput.writeLong(_lastIdValue);
					if (_lastFileName != null)
						a_DataOutput.writeUTF(_lastFileName);
					else
						a_DataOutput.writeUTF("");
                }
            } catch (IOException e) {
                if (AppConfig.DEBUG) AndroidDBLogger.error(e);
            }
        }
        // reset etat connecteur
        if (_fileEncoder != null) {
            // The encoder is closed after the state is written, so the saved offsets describe the
            // transfer as it was stopped.
            _fileEncoder.close();
            _fileEncoder = null;
        }
        
        // terminer sync
        if (_params.EventHandler != null)
            _params.EventHandler.end(false);

        // reset UI
        _params = null;
    }
    
    public void disableCache() {
    }
    /**
	 * 
	 * @see IDataConnector#createListIds(boolean, boolean, long)
	 */
    public void createListIds(boolean slowSync, boolean a_RefreshForced, long lastSync) throws SyncException {		
		// A selection from the UI takes precedence over the full media listing. The slowSync and
		// lastSync arguments play no part in the choice.
		if (_params.ItemIds != null) {
			createSelectiveListIds(a_RefreshForced);
		}
		else {
			// traitement liste complete
			createSyncListIds(a_RefreshForced);
		}
	}
	
	public void closeListeIds() {
		
	}

	
	
	/**
	 * Builds one id per selected item on the first call since open or since the last reset. Types
	 * 4 and 2 give the prefixes "P:" and "V:", and any other type gives "A:". For example, type 4
	 * with id 57 gives "P:57"; itemStatus later cuts the two-character prefix off again.
	 */
	private void createSelectiveListIds(boolean a_Refresh) throws SyncException {
		if (_listIdCount == 0) {
			_ids = new LinkedList<TSyncId>();
			
			for (int i = 0; i < _params.ItemIds.length; i++) {
				
				String guidPrefix = "A:";
				if (_params.ItemIds[i].type == 4) {
					guidPrefix = "P:";
				} else if (_params.ItemIds[i].type == 2) {
					guidPrefix = "V:";
				}
				TSyncId id = new TSyncId(guidPrefix + Long.toString(_params.ItemIds[i].id), 1,
						_params.ItemIds[i]);
				// The item object is stored as the id's parameters because getItemEntry casts
				// those parameters back to TFileId to load the file.
				id.setParameters(_params.ItemIds[i]);
				_ids.add(id);
			}
		
			if (AppConfig.DEBUG) AndroidDBLogger.debug(_ids.size() + " files");
		}
        	
        // When the list is empty or missing, the previous iterator, if any, is left in place.
        if (_ids != null && _ids.size() > 0)
            _idsEnum = _ids.iterator();
        
        // After the second call the list is released and the counter reset, so a third call
        // queries again. An iterator created on the second call still walks the old list.
        _listIdCount++;
        if (_listIdCount == 2) {
            _ids = null;
            _listIdCount = 0;
        }
		
	}
	/**
	 * A linear, null-safe search that compares long values and skips null entries. For example, 7
	 * in {3, null, 7} returns true, and a null or empty array returns false.
	 */
	private boolean contains(Long id, Long [] idList){
		if (id == null || idList == null || idList.length == 0)
			return false;
		
		for (int i = 0 ; i < idList.length ; i++) {
			Long currentId = idList[i];
			if (currentId != null && id.longValue() == currentId.longValue())
				return true;
		}
		return false;
	}
    
    /**
     * Only resets the pending-id marker to -1; no file is touched.
     */
    private void deletePendingFile() {
    	
    	if (_lastIdValue > -1) {
    		
            _lastIdValue = -1;

        }

    }
    
    /**
     * Queries every row of the configured media kind. Each id gets the row's date_modified as its
     * second argument and a TFileId holding the row id and the media type.
     */
    private void createSyncListIds(boolean a_Refresh) throws SyncException {
        if (_listIdCount == 0) {
        	ContentResolver resolver = ((Context) _params.Context).getContentResolver();
        	Cursor cur= resolver.query(TFileParams.getMediaUri(_params.MediaType), LIST_ID_PROJECTION, null,null,null);
        	if (cur != null) {
        		_ids = new LinkedList<TSyncId>();
        		long id, dateModif;
            	while (cur.moveToNext()) {
              	  id = cur.getLong(0);
              	  dateModif = cur.getLong(1);
                  // the same id and parameters as a selective list gives, which getItemEntry() and itemStatus() read
                  String guidPrefix = (_params.MediaType == TFileParams.TYPE_PHOTO) ? "P:" : (_params.MediaType == TFileParams.TYPE_VIDEO) ? "V:" : "A:";
                  _ids.add( new TSyncId(guidPrefix + id, dateModif, new TFileId(id, _params.MediaType)));
            }
            	cur.close();
            }
        }

        if (_ids != null && _ids.size() > 0)
            _idsEnum = _ids.iterator();
        
        _listIdCount++;
        if (_listIdCount == 2) {
            _ids = null;
            _listIdCount = 0;
        }
    }

    /**
     * Read by position in createSyncListIds: column 0 is the row id and column 1 the modification
     * date.
     */
    private final static String[] LIST_ID_PROJECTION = {"_id" , "date_modified"};
    
    /**
     * The column order here is what the *_COLUMN_INDEX constants point at.
     */
    private static String[] LOAD_PROJECTION = { "_id",					// 0
		"date_modified",            	// 1
		"date_added",            		// 2
		"_size",            // 3
    	"_display_name",                               // 4
    	"mime_type",                  		// 5
    	"_data",                  		// 6
	 
	};
    /**
     * One media row loaded by id. It is an inner class so that load can reach _params for the
     * content resolver.
     */
    public class TFileItem {
    	public long Id;
    	public Uri ItemUri;
    	public long Modified;
    	public long Created;
    	public long Size;
    	public String Name;
    	public String MimeType;
    	public int Type;
    	public String DataUri;
	
    	public TFileItem(int a_Type){
    		Type = a_Type;
    	}

    	/**
    	 * Builds the row URI from the media type and the id, and copies the fields of the first
    	 * row. It returns true whenever the query yields a cursor, even one without rows, in which
    	 * case the fields keep their defaults.
    	 */
    	public boolean load(long id) {
    		boolean ret = false;
    		ItemUri = ContentUris.withAppendedId(TFileParams.getMediaUri(Type),id);
    		final Cursor cur = ((Context) _params.Context).getContentResolver().query(ItemUri,
    				LOAD_PROJECTION, null, null, null); 
    		if (cur != null) {
    			if (cur.moveToFirst()) {
    				Id = id;
    				Modified = cur.getLong(MODIF_DATE_COLUMN_INDEX);    				
                    Created = cur.getLong(ADD_DATE_COLUMN_INDEX);
    				Size = cur.getLong(SIZE_COLUMN_INDEX);
    				Name = cur.getString(NAME_COLUMN_INDEX); 
    				MimeType = cur.getString(TYPE_COLUMN_INDEX);
    				DataUri = cur.getString(DATA_COLUMN_INDEX);
    				
    				
    			}
    			cur.close();
    			
    			// When the store reports no positive size but gives a path, the size comes from
    			// the file itself. File.length gives 0 for a missing file.
    			if (Size <= 0 && DataUri != null && DataUri.length()>0) {
    				File f = new File(DataUri);
    				Size = f.length();
    			}
    			ret = true;
    		}
    		return ret;
    		}
    	}

	/**
	 * 
	 * @see IDataConnector#getLocalName()
	 */
	public String getLocalName() {
		// The database name from the parameters doubles as the local store name, the same value
		// getDataStore reports.
		return _params.DatabaseName;
	}

	/**
	 * 
	 * @see IDataConnector#getFilterRecord()
	 */
	public String getFilterRecord() {
		// For example, SizeMax 1000 with extensions {"jpg","png"} gives
		// "size&LT;1000&AND;EXT&EQ;jpg,png". With neither set, it returns an empty string.
		String[] ext = _params.getExt();
        StringBuilder temp = new StringBuilder(100);
        // appel avec champs sélectionnés (par défaut, pas de contrainte)

        // taille
        if (_params.SizeMax > 0) {
            temp.append("size");
            temp.append("&LT;");
            temp.append(Long.toString(_params.SizeMax));
            // "&AND;" is added only when an extension clause follows, so a size-only filter has no
            // trailing separator.
            if (ext != null && ext.length > 0)
                temp.append("&AND;");
        }
        // extension

        if (ext != null && ext.length > 0) {
            temp.append("EXT");
            temp.append("&EQ;");
            // Extensions are joined with commas, without a trailing comma.
            for (int i = 0; i < ext.length; i++) {
                if (i > 0)
                    temp.append(',');
                temp.append(ext[i]);
            }
        }

        return temp.toString();
	}

	/**
	 * 
	 * @see IDataConnector#getFilterFields()
	 */
	public TProperty[] getFilterFields() {
		return null;
	}

	/**
	 * 
	 * @see IDataConnector#getDataStore()
	 */
	public TDataStore getDataStore() {
        // déclaration datastore courant
        final TDataStore datastore = new TDataStore();
        // Provider source reference
        datastore.SourceRef = _params.DatabaseName;
        // Familly name
        datastore.DisplayName = _params.DatabaseName;
        // Preferred DeviceInformation file format encoding
        datastore.EncodingPref = new TEncodingInf();
        // The same WBXML content type that the connector capabilities and the sync capabilities
        // declare, so all three advertise one format.
        datastore.EncodingPref.ContentType = WBXML_MIME_TYPE;
        // version
        datastore.EncodingPref.Version = "1.2";
        // Preferred DeviceInformation file format decoding
        datastore.DecodingPref = datastore.EncodingPref;
        // Supported filter type        
        datastore.FilterRx = new TEncodingInf();
        datastore.FilterRx.ContentType = "syncml:filtertype-cgi";
        datastore.FilterRx.Version = "1.0";
        // Supported filter capabilities
        datastore.FilterCapabilities = new TFilterCapabilities();
        datastore.FilterCapabilities.Type = "syncml:filtertype-cgi";
        datastore.FilterCapabilities.Version = "1.0";
        // This setting has no effect, because FilterCapabilities is set to null further down
        // before the datastore is returned.
        datastore.FilterCapabilities.PropNames = new String[]{"size"};

        // valeurs synchro "normales"
        datastore.SyncModes = new int[3];
        // The three advertised modes are kept exactly as listed here.
        datastore.SyncModes[0] = 3;
        datastore.SyncModes[1] = 4;
        datastore.SyncModes[2] = 6;

        // Supported synchronization capabilities
        datastore.SyncCapabilities = new TSyncCapabilities[1];
        datastore.SyncCapabilities[0] = getSyncFileCapabilities();
        
        // pas de prise en compte dans ce mode
        datastore.FilterCapabilities = null;
        
        // Not Supported in this version
        datastore.SupportHierarchicalSync = false;
        
        // Not Supported in this version
        datastore.MaxGuidSize = 0;
        
        // Not Supported in this version
        datastore.Memory = null;

        // Every call builds a new datastore; nothing is cached between calls.
        return datastore;
	}

	/**
	 * 
	 * @see IDataConnector#setDataStore(TDataStore)
	 */
	public void setDataStore(TDataStore a_DataStore) {
		
	}

	/**
	 * Declares field-level support for three properties: the name, the size and the body.
	 */
	private TSyncCapabilities getSyncFileCapabilities() {
		final TSyncCapabilities syncCapabilities = new TSyncCapabilities();

		syncCapabilities.ContentType = WBXML_MIME_TYPE;
		syncCapabilities.Version = "1.2";
		syncCapabilities.FieldLevel = true;
		syncCapabilities.Properties = new TProperty[3];

        syncCapabilities.Properties[0] = new TProperty();
        syncCapabilities.Properties[0].Name = "name";
        syncCapabilities.Properties[1] = new TProperty();
        syncCapabilities.Properties[1].Name = "size";
        syncCapabilities.Properties[2] = new TProperty();
        syncCapabilities.Properties[2].Name = "body";

        return syncCapabilities;
	}

	/**
	 * 
	 * @see IDataConnector#hasMoreData()
	 */
	public boolean hasMoreData() {
        // False whenever no file is in transfer; otherwise the encoder decides.
        return _fileEncoder == null ? false : _fileEncoder.moreData();
	}

	/**
	 * 
	 * @see IDataConnector#getParameters()
	 */
	public String getParameters() {
        // For example, with FolderGuid "F1": outside export modes the result is
        // "?hierachical=false&folder=F1", in an export mode it is "?folder=F1", and in an export
        // mode with no folder it is null.
        String params = null;
        
        // hors mode d'exportation
        if (!PARSERENUM.SyncMode.isExportMode(_syncMode))
            params = DB_PARAMETERS;
        
        if (_params.FolderGuid != null)
            if (params == null)
                params = "?folder=" + _params.FolderGuid;
            else
                params += "&folder=" + _params.FolderGuid;

        return params;
	}

	/**
	 * 
	 * @see IDataConnector#hasNextFolderId()
	 */
	public boolean hasNextFolderId() {
		return false;
	}

	/**
	 * 
	 * @see IDataConnector#nextFolderId()
	 */
	public TSyncId nextFolderId() {
        return null;
	}

	/**
	 * 
	 * @see IDataConnector#hasNextId()
	 */
	public boolean hasNextId() {
        // False until createListIds has built an iterator.
        return _idsEnum == null ? false : _idsEnum.hasNext();
	}

	/**
	 * 
	 * @see IDataConnector#nextSyncId(boolean)
	 */
	public TSyncId nextSyncId(boolean a_ExitOnError) {
        // Call only after hasNextId returns true: Iterator.next throws when the list is exhausted.
        // a_ExitOnError is not read.
        return _idsEnum.next();
	}

	/**
	 * 
	 * @see IDataConnector#nextId()
	 */
	public String nextId() {
		return null;
	}

	/**
	 * 
	 * @see IDataConnector#replaceEntry(TSyncId, TSyncItem)
	 */
	public int replaceEntry(TSyncId a_Id, TSyncItem a_Entry)
			throws SyncException {
		 // Returns 0 without changing anything.
		 return 0;
	}

	/**
	 * 
	 * @see IDataConnector#addEntry(TSyncId, TSyncItem)
	 */
	public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry)
			throws SyncException {		
		// ajout enregistrement
        if (_fileEncoder == null && (a_Entry.EncodingType == null || !a_Entry.EncodingType.equals(WBXML_MIME_TYPE)))
            throw new SyncException(9);
        // Only the first chunk of an item must carry the WBXML type. Later chunks pass because the
        // encoder is already open.
        return addItemEntry(a_ParentId, a_Entry);
	}
	
	 /**
		 * ajout de fichier + encodage contenu
	     * @param a_ParentId I : guid répertoire contenant
		 * @param a_Entry I/O channels d'entrée
		 * @return TSyncId
		 * 
		 */
	    private TSyncId addItemEntry(TSyncId a_ParentId, TSyncItem a_Entry)
	            throws SyncException {
	    	// filename and initSize are set only on the first chunk of an item; continuation
	    	// chunks take both from the encoder.
	    	String filename = null;
            long initSize = 0;

	    	if (AppConfig.DEBUG) AndroidDBLogger.debug("add file on " + _params.DatabaseName);
	        if (_fileEncoder == null) {
	        	
		    	// The first chunk creates the encoder and decodes the header to find the file
		    	// name; a resumed item takes the name saved with its state. Later chunks only
		    	// append through the existing output.
		    	if (_resume && _firstAdd) {
		        	if (_lastIdValue == -1 && _lastServerId != null && _lastServerId.equals(a_Entry.ServerId)) {
		        	}
		        }
		        _firstAdd = false;
	        	
	            // The server id is recorded so that close can persist which item a partial file
	            // belongs to.
	            _lastServerId = a_Entry.ServerId;
	            
	            _fileEncoder = new BFileObjectEncoder();
	            // On a resume, the name and the received size come from the saved state instead of
	            // the chunk header. A new item instead decodes the header of its first chunk to
	            // learn the name.
	            if (_lastIdValue > -1) {
	                initSize = _lastSize;
	                filename = _lastFileName;
	                _fileEncoder.setName(filename);
	            } else {
	            	
	                _fileEncoder.decode(a_Entry.Data, false);
	                filename = _fileEncoder.getFileName();
	                _lastFileName = filename;
	                _fileEncoder.getFileSize();
	            }

	            // Without a name the item cannot be stored, so the encoder is dropped and the next
	            // chunk would start over.
	            if (filename == null) {
	                _fileEncoder = null;
	                if (AppConfig.DEBUG) AndroidDBLogger.debug("fileName is null");
	                throw new SyncException(9);
	            }
	            
	            try {
		            // Mode 0 is the private mode that truncates, so each new item overwrites the
		            // previous temporary file. A resumed item appends to it.
		            FileOutputStream out = openFile(TMP_FILE_NAME, _lastIdValue > -1 ? Context.MODE_APPEND : 0);

		            if (out == null) {
		                _fileEncoder = null;
		                if (AppConfig.DEBUG) AndroidDBLogger.debug("file is null");
		                throw new SyncException(9);
		            }
	            	
	                // The stream is passed together with the size already received: 0 for a new
	                // item, _lastSize for a resumed one.
	                _fileEncoder.setOutput(out, initSize);

	                // continuer en cas de reprise
	                if (_lastIdValue > -1)
	                    _fileEncoder.decode(a_Entry.Data, false);
	                // A new item already handed its data to decode above, so only a resumed item
	                // passes the chunk here, before the argument-less decode that both paths make.
	                _fileEncoder.decode();

	                a_Entry.Display = filename;
	                a_Entry.Folder = false;
	                // The caller receives the encoder's output through a_Entry.Output, and it is
	                // cleared again once the item completes.
	                a_Entry.Output = _fileEncoder.getOutput();

	            } catch (IllegalArgumentException e) {
	                // The encoder is closed and dropped so that the next chunk starts a fresh item
	                // instead of continuing a broken one.
	                _fileEncoder.close();
	                _fileEncoder = null;
	                if (AppConfig.DEBUG) AndroidDBLogger.error(e);
	                throw new SyncException(9);
	            }
	        } else {
                // A continuation chunk reuses the open encoder and only refreshes the display name
                // and the output on the entry.
                a_Entry.Display = _fileEncoder.getFileName();
                a_Entry.Output = _fileEncoder.getOutput();
	        }

	        // The offset is saved on every chunk, so close can persist where the transfer stopped.
	        _lastOffset = a_Entry.Offset;

            TSyncId result = null;

	        // The last chunk: the size and name are read before the encoder is dropped, and all
	        // resume state is cleared before the file is stored.
	        if (!a_Entry.Truncated) {
	        	long filesize = _fileEncoder.getFileSizeReceive();
	        	filename = _fileEncoder.getFileName();
                _fileEncoder.closeOutput();
                _fileEncoder = null;
                _lastIdValue = -1;
                _lastSize = 0;
                _lastFileName = null;
                a_Entry.Output = null;
                
                try {
                	File f = ((Context) _params.Context).getFileStreamPath(TMP_FILE_NAME);
                	
                	Uri uri = null;
	                // For type 4, a set DirectoryName sends the file under PHOTO_PATH and leaves
	                // uri null. Otherwise a row is inserted into the external images store.
	                if (TFileParams.getFileType(filename) == 4){
	                	if (_params.DirectoryName != null) {
	                		saveToFileSystem(f, PHOTO_PATH, filename);
	                	}
	                	else {
		                    // the bytes as they came (insertImage decodes the picture and stores it again as a JPEG)
		                    ContentValues values = new ContentValues(2);
		                    values.put("_display_name", filename);
		                    values.put("_size", filesize);
		                    uri = insertMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, f);
	                	}
	                	if (AppConfig.DEBUG) AndroidDBLogger.debug("addItemEntry - " + uri);
	                } else if (TFileParams.getFileType(filename) == 2){
    		            ContentValues values = new ContentValues();
    		            
    		            
    		            values.put("title", filename);
    		            values.put("mime_type", "video/mp4");
    		            values.put("_size",filesize);
    		            
    		            uri = insertMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, f);
	                	if (AppConfig.DEBUG) AndroidDBLogger.debug("addItemEntry - " + uri);
	                } else if (TFileParams.getFileType(filename) == 1){
	                	saveToFileSystem(f, MUSIC_PATH, filename);
	                	if (AppConfig.DEBUG) AndroidDBLogger.debug("addItemEntry - " );
	                }

		            // The temporary file is deleted whichever destination was used. Any failure in
		            // this block deletes it too and ends with a SyncException.
		            f.delete();
	                // The new id is the last segment of the inserted row's URI, so only
	                // media-store inserts yield a non-null result.
	                if (uri != null) {
	                    result = new TSyncId(uri.getLastPathSegment(), null);
	                }
                    	
	            	
                } catch (Exception e) {
                	if (AppConfig.DEBUG) AndroidDBLogger.error(e);
                	((Context) _params.Context).getFileStreamPath(TMP_FILE_NAME).delete();
                	// A SyncException is rethrown as it is to keep its code; every other failure
                	// becomes code 9.
                	if (e instanceof SyncException)
                		throw (SyncException) e;
                	throw new SyncException(9);
                }
	        } else {
                // For a truncated chunk, the bytes received so far are recorded; close persists
                // them and a resume passes them back to the encoder as initSize.
                _lastSize = _fileEncoder.getFileSizeReceive();
	        }
	        // Null until the last chunk, and also null when the file went to the file system.
	        return result;
	    }
	    

		/**
		 * Adds a row to the media store and copies the file into it
		 */
		private Uri insertMedia(Uri a_MediaUri, ContentValues a_Values, File a_File) throws IOException {
			// Inserts the row first, then writes the file's bytes through the stream opened on the
			// new row, using a 2000-byte buffer. The nested finally closes the input even when
			// closing the output throws.
			Uri uri = ((Context) _params.Context).getContentResolver().insert(a_MediaUri, a_Values);
			FileInputStream in = new FileInputStream(a_File);
			OutputStream out = null;
			try {
				out = ((Context) _params.Context).getContentResolver().openOutputStream(uri);
				copyInputToOutput(in, out, 2000);
			} finally {
				try {
					if (out != null)
						out.close();
				} finally {
					in.close();
				}
			}
			return uri;
		}

		/**
		 * Copies the file to path + DirectoryName + "/" + filename. For example, PHOTO_PATH with
		 * DirectoryName "Trip" and "a.jpg" gives ".../photo/Trip/a.jpg". Every failed check ends
		 * in code 14.
		 */
		private void saveToFileSystem(File f,
				String path,
				String filename) throws SyncException, FileNotFoundException, IOException {
			if (path == null) {
				throw new SyncException(14);
			}
        	File rep = new File(path);
            // These lines only log; the checks that follow are what enforce the rules.
            if (_params == null) {
                if (AppConfig.DEBUG) AndroidDBLogger.error("_params is null");
            }
            else {
            if (AppConfig.DEBUG) AndroidDBLogger.error("DirectoryName: " + _params.DirectoryName);

            if (AppConfig.DEBUG) AndroidDBLogger.error("rep.canWrite(): " + rep.canWrite());
            }
        	if (_params == null || _params.DirectoryName == null) {
        		throw new SyncException(14);
        	}
	        if (!rep.exists()) {
	        	// mkdir creates a single level, so the parent of the base directory must already
	        	// exist.
	        	if (!rep.mkdir()) {
	        		
	        		throw new SyncException(14);
	            }
	        }
        	String p = path + _params.DirectoryName;
	        rep = new File (p);
	        if (!rep.exists()) {
	        	if (!rep.mkdir()) {
					throw new SyncException(14);
	        	}
            }
            if (!rep.canWrite()) {
                throw new SyncException(14);
            }
			
			File dest = new File(p + "/" + filename);
			// The destination must resolve inside the target directory. For example, "../x.jpg"
			// resolves to ".../photo/x.jpg", which does not start with ".../photo/Trip/", so it is
			// refused before anything is written.
			if (!dest.getCanonicalPath().startsWith(rep.getCanonicalPath() + File.separator)) {
				throw new SyncException(14);
			}

			FileInputStream in = new FileInputStream(f);
			
            final long len;
            try {
                // An existing file with the same name is overwritten.
                FileOutputStream out = new FileOutputStream(dest);
                try {
                    len = copyInputToOutput(in, out, 2048);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            
           
            // Copying zero bytes counts as a failure, even though an empty destination file has
            // been created by then.
            if (len == 0)
            	throw new SyncException(14);
		}

	/**
	 * 
	 * @see IDataConnector#deleteEntry(TSyncId)
	 */
	public void deleteEntry(TSyncId a_Id) throws SyncException {
		
	}

	/**
	 * 
	 * @see IDataConnector#deleteEntry(String)
	 */
	public void deleteEntry(String a_Id) throws SyncException {
		
	}

	/**
	 * 
	 * @see IDataConnector#getEntry(String[], int)
	 */
	public TSyncItem getEntry(String[] a_Ids, int a_SizeMax)
			throws SyncException {
		return null;
	}

	/**
	 * 
	 * @see IDataConnector#getEntry(TSyncId, int, boolean)
	 */
	public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial)
			throws SyncException {
		
		// A null id continues the entry that is already being sent.
		return getItemEntry(a_Id == null ? _currentId : a_Id, a_SizeMax, a_Partial);
	}
	
	private TSyncItem getItemEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException {
		
        long id = -1;
        if (AppConfig.DEBUG) AndroidDBLogger.debug("getItemEntry, " + a_Id.getId() + ", " + a_SizeMax + ", " + a_Partial);
        // A chunk size remembered from the previous call, or restored by init, overrides the
        // caller's size, so every chunk of a file keeps the same size. itemStatus resets the
        // remembered size to 0.
        if (_lastSize != 0)
            a_SizeMax = (int)_lastSize;
        final TSyncItem syncItem = new TSyncItem();

        // Starts a new file. The id's parameters must be a TFileId, as both list builders set
        // them.
        if (_fileEncoder == null){
            if (AppConfig.DEBUG) AndroidDBLogger.debug("open file " + a_Id.getId());
            TFileId fileId = (TFileId) a_Id.getParameters();
            if (_params.EventHandler != null)
                _params.EventHandler.startFile(fileId.id, fileId.type);

            TFileItem file = new TFileItem(fileId.type);
            // A failed load returns null without creating an encoder, so the next call retries
            // from scratch.
            if (!file.load(fileId.id)) {
            	 if (AppConfig.DEBUG) AndroidDBLogger.debug("open failed");
            	return null;
            }
            _fileEncoder = new BFileObjectEncoder();

          
            _fileEncoder.setName(file.Name);
           
             try {
            	 _fileEncoder.setModificationDate(file.Modified);
            	 _fileEncoder.setSize(file.Size);
             
                 if (!a_Partial) {
                     if (AppConfig.DEBUG) AndroidDBLogger.debug("load file " + file.DataUri + ", size = " + file.Size);
                    _fileEncoder.setBody(((Context) _params.Context).getContentResolver().openInputStream(Uri.parse("file://" + file.DataUri)), _lastOffset);                 	
                }  
            } catch (IOException e) {
                if (AppConfig.DEBUG) AndroidDBLogger.error(e);
                // Any I/O failure while preparing the encoder becomes code 12.
                throw new SyncException(12);
            }
            // id is set only when a file is opened, so _lastIdValue records the media id on the
            // first truncated chunk and keeps it afterwards.
            id = fileId.id;
            _currentId = a_Id;
            syncItem.EncodingType = WBXML_MIME_TYPE;
            syncItem.Size = _fileEncoder.getSize();

        }

        syncItem.Display = _fileEncoder.getFileName();
        syncItem.ClientId = a_Id.getId();
        // A partial request returns the encoded header fields directly. A full one gives the
        // caller the encoder as Writer, limited to a_SizeMax bytes for this chunk.
        if (a_Partial) {
            syncItem.Data = _fileEncoder.encode();
            syncItem.FieldLevel = true;
        } else {
            syncItem.Offset = _lastOffset;
            _fileEncoder.setAvailableSize(a_SizeMax);
            syncItem.Writer = _fileEncoder;        
            syncItem.FieldLevel = false;
        }
        // Any remaining data marks the item as truncated, and the engine then asks again with the
        // same id.
        if (_fileEncoder.moreData()) {
            if (id != -1)
                _lastIdValue = id;
            syncItem.Truncated = true;
        } else {
            syncItem.Truncated = false;
	        // When restoring, the encoder is dropped right after the last chunk. Otherwise it
	        // stays open until itemStatus closes it.
	        if (_restore) {
	        	 _fileEncoder = null;
		         _currentId = null;
	        }
        }
        
        // Remembering the size makes a repeat call before itemStatus reuse the same chunk size.
        _lastSize = a_SizeMax;

        return syncItem;
	}
	
	/**
	 * Fills the whole buffer before each write, and copies a short final buffer into an exactly
	 * sized array, so write(buf) never writes stale bytes. For example, 5000 bytes with a
	 * 2048-byte buffer are written as 2048, 2048 and 904, and 5000 is returned; an empty input
	 * writes nothing and returns 0.
	 */
	public static long copyInputToOutput(InputStream input, OutputStream output, int bufferSize) throws IOException {

	    byte[] buf = new byte[bufferSize];
	 
	    long bytesCopiedTotal = 0;
	    int bytesReadEvent;
	 
	    do {
	        int bytesReadEventSum = 0;
	        // remplir le tampon jusqu'à ce qu'il soit plein ou que le flux soit terminé
	        do {
	            bytesReadEvent = input.read(buf, bytesReadEventSum, (buf.length - bytesReadEventSum));
	            if (bytesReadEvent > 0)
	                bytesReadEventSum += bytesReadEvent;
	        } while (bytesReadEvent >= 0 && bytesReadEventSum < buf.length);
 
	        if (bytesReadEventSum > 0) {
	            if (bytesReadEventSum < buf.length) {
	                final byte[] wbuf = new byte[bytesReadEventSum];
	                System.arraycopy(buf, 0, wbuf, 0, bytesReadEventSum);
	                buf = wbuf;
	            }
	            bytesCopiedTotal += buf.length;
	 
	            output.write(buf);
	        }
	    } while (bytesReadEvent >= 0);
 
	    return bytesCopiedTotal;
	}


	/**
	 * 
	 * @see IDataConnector#itemStatus(TSyncId, String, int)
	 */
	public void itemStatus(TSyncId a_Id, String a_ServerId, int a_nError) {
	    if (AppConfig.DEBUG) AndroidDBLogger.debug("itemStatus : " + a_Id.getId() + ", error = " + a_nError);
	    // The type is taken from the first character of the id and the media id from everything
	    // after the two-character prefix; "V:12", for example, gives type 2 and id 12.
	    int type;
	    if (a_Id.getId().startsWith("P")) {
	    	type = 4;
	    } else if (a_Id.getId().startsWith("V")) {
	    	type = 2;
	    } else {
	    	type = 1;
	    	
	    }
	    long id = Long.parseLong(a_Id.getId().substring(2));
	    
	    // For an id in state 3, the media row is deleted and the transfer state is left untouched,
	    // apart from the size reset at the end.
	    if (a_Id.getState() == 3) {
	    	try {
                ((Context) _params.Context).getContentResolver().delete(ContentUris.withAppendedId(TFileParams.getMediaUri(type),id),null,null);
            }  catch (final NumberFormatException e) {
            	if (AppConfig.DEBUG) AndroidDBLogger.debug(e);
            }
	    } else {
        
        // Status 213 with an open encoder keeps the file open and records how far the encoder got,
        // so the next chunk continues from there.
        if (_fileEncoder != null && a_nError == 213) {
            // partiel
            _lastOffset = _fileEncoder.getOffset();
        } else if ((_restore && a_nError == 200 ||
                   !_restore && a_nError != 200) &&
                   a_nError != 201) {
            if (AppConfig.DEBUG) AndroidDBLogger.debug("itemStatus : close");
            if (_fileEncoder != null) {
                _fileEncoder.close();
                _fileEncoder = null;
            }
            _currentId = null;
            if (!_restore || !_resume) {
                _lastIdValue = -1;
                _lastOffset = 0;
            }

            if (a_Id != null && !a_Id.isFolder() && _params.EventHandler != null)
                _params.EventHandler.endFile(id, type, a_nError);
        } else if (a_Id != null && !_restore && !a_Id.isFolder()) {
            if (AppConfig.DEBUG) AndroidDBLogger.debug("setPublished : " + a_Id.getId());
            if (_params.EventHandler != null)
                _params.EventHandler.endFile(id, type, a_nError);

            if (_fileEncoder != null) {
                _fileEncoder.close();
                _fileEncoder = null;
            }
            _currentId = null;

            _lastIdValue = -1;
            _lastOffset = 0;
        }
	    }
        // Reset on every status, so the next getItemEntry uses the caller's size again.
        _lastSize = 0;
	}

	/**
	 * 
	 * @see IDataConnector#moveEntry(TSyncId, TSyncId)
	 */
	public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException {
		
	}
	public boolean isEmpty() {
		// Always returns true.
		return true;
	}

	
	// Nom suivant par numéro de version, pour le cas où le nom existe déjà
	private String getNewFileName(String name){
		// Splits the name at its first dot and bumps a "(n)" suffix that sits directly before that
		// dot. For example, "photo.jpg" becomes "photo(1).jpg" and "photo(3).jpg" becomes
		// "photo(4).jpg". A non-numeric suffix is kept and a new one is added: "photo(x).jpg"
		// becomes "photo(x)(1).jpg". A name without a dot returns null.
		String result = null;
		String renamed = name;
		
		int index = renamed.indexOf('.');
		
		if (index > -1) {
			String extension = renamed.substring(index);
			renamed = renamed.substring(0,index);
			int i = renamed.lastIndexOf('(');
			int j = renamed.lastIndexOf(')');
			int indexLatestVersionStr = -1;
			
			if (i != -1 && j != -1 && j > i && j+1 == index)
			{
				String latestVersionStr = renamed.substring(i+1,j);
				try {
					indexLatestVersionStr = Integer.parseInt(latestVersionStr) ;
				} catch (NumberFormatException e) 
				{
					i = -1;
				}
			}
			
			int newVersionStr = indexLatestVersionStr; 
			if (newVersionStr == -1)
			{
				// Nouveau numéro de version
				newVersionStr = 1;
			} else {
				newVersionStr++;
			}			
			
			if (i != -1) {
				renamed = renamed.substring(0, i);
			}
			renamed += '(' + Integer.toString(newVersionStr) + ')' + extension;
			result = renamed;
		}
		
        return result;
	}

	/**
	 * Tries successive versions of the name at the root of external storage until one is free,
	 * then creates it as an empty file. For example, if "a(1).jpg" exists, "a.jpg" leads to
	 * "a(2).jpg". A name without a dot throws code 9.
	 */
	private File openNextFile(String name) throws SyncException, IOException {
        File sdCard = Environment.getExternalStorageDirectory();
        File result = null;
		while (true){
			String newName = getNewFileName(name);
			if (newName == null)
				throw new SyncException(9);
			result = new File(sdCard, newName);
			if (result == null)
				throw new SyncException(9);
			if (!result.exists())
			{
				result.createNewFile();
				break;
			} else {
				name = newName;
			}
		}
		return result;
	}
}
