package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AppSyncConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Sync settings for one client. Only the fields written by writeInfosToOutputStream survive a
 * reload: URLs, synced count, client id, last login, new version, session, first-sync flag and
 * auth token. The rest live in memory for the current sync.
 */
public class BSyncInfos extends BPersistentObject{

	/**
	 * Syncinfos id constant
	 */
	private static final String OBJECT_ID = "syncinfos"; //$NON-NLS-1$
	/**
	 * Values held by _startSyncMode through setStartSyncMode.
	 */
	public static final int START_SYNC_UNDEFINED = 0;
	public static final int START_SYNC_SAN = 1;
	public static final int START_SYNC_SCHEDULE = 2;
	public static final int START_SYNC_MANUAL = 3;
	public static final String HTTP_PREFIX="http://"; //$NON-NLS-1$
	public static final String HTTPS_PREFIX="https://"; //$NON-NLS-1$
	public static final String RESTORE= "restore"; //$NON-NLS-1$
	public static final String BACKUP= "backup"; //$NON-NLS-1$
	
	
	private  int                          _databasesForAutoLaunch = 0;  // Utilisé pour specifier les bases à synchroniser dans l'agent de planification
	private  int                          _startSyncMode;               // Mode d'origine du démarrage de la synchro
	private  boolean                      _sequential;                  // Synchronisation séquencielle de plusieurs bases
	private  String						_newVersion;
	private  String 					  _lastLogin = "";
	private  BUserInfos                   _userInfos;                   // Infos identification + maybe other infos...
	private  AppSyncConfig				  _applicationConfig;			// Static fields specific of the application
	private  String                       _url;                         // Server's URL with SAN context root
	private  String                       _urlWifi;                     // Server's URL (Wifi) with SAN context root
	private  String                       _lastUrl;                     // Server's URL last time
	private  String                       _lastUrlWifi;                 // Server's URL (wifi) last time
	private  String                       _urlParameters;               // Sync Server's URL extra parameters
	private  int                          _databasesSynced;             // Number of databases in the synchro batch
	private  int                          _databasesPushed;             // Number of databases pushed in the synchro batch
	private  int                          _databasesSupported;          // Number of databases supported in the synchro batch
	private String                        _syncType;                    // Synchronisation type : restore or backup
    private  String                       _clientId;                    // Identifier of the client
    private  BLastSyncInfos               _lastSyncInfos;               // Informations of the last sync
    private  Object                       _context;                     // Context application's
    private  String                       _xVoxKey;                     // XVoxKey to set in header
    private  String                       _jsessionId;                  // Session id used to reuse an existing JSESSIONID
    private  long                         _jsessionIdDate;              // Date of creation id de session
    private  String                       _authToken;                   // Auth token
    private  boolean                      _firstSync;                   // First synchronization on device (for whole account)
    private IHttpParams                   mHttpParams;                  // Used to set user agent and headers in http get/post
    private boolean mWifi;                                              // Whether the Wifi URLs are used
    
    
    public BSyncInfos(BUserInfos a_UserInfos, AppSyncConfig a_ApplicationConfig, Object a_Context) {
        super(a_UserInfos.getParameter());

		_lastLogin = ""; //$NON-NLS-1$
		_newVersion = ""; //$NON-NLS-1$

        _context = a_Context;

        // Store user's infos
        _userInfos = a_UserInfos;

        // Store application configuration
        _applicationConfig = a_ApplicationConfig;

        // Add the client Id as a prefix so that the ObjectId is unique for each customer.
        String sClientId = getClientId();
        // The prefix is in place before load() runs. At this point _clientId is still unset, so
        // getClientId derives it from the device, and its emulator and ANDROID_ID branches read
        // _userInfos and _context, which must already be assigned above.
        setObjectIdCustomPrefix(sClientId);

        // Load or set data specific for this customer
        load();

        // We do the same for the user infos
        _userInfos.setObjectIdCustomPrefix(sClientId);

        // Prepare the last batch sync. infos for the current customer
        _lastSyncInfos = new BLastSyncInfos(a_UserInfos.getParameter());
        _lastSyncInfos.load();
    }

    public void addDatabase(String a_ServerName, int a_DbId,
            int a_nSyncTask, Object a_ConnectorParam, TUids[] a_Uids) {
        // Add the db in the last sync. infos
        _lastSyncInfos.addDatabase(a_ServerName, a_DbId, a_nSyncTask,
                a_ConnectorParam, a_Uids);
    }

    public void reset() {
        _lastSyncInfos.freeDataBases();
    }

    /**
     * Fields are read in exactly the order writeInfosToOutputStream writes them. Adding, removing
     * or reordering a field on one side without the other shifts every later value.
     */
    @Override
    public void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException {
        if(AppConfig.DEBUG) {
            BSyncDBLogger.debug("Settings sync loaded"); //$NON-NLS-1$
        }
        _url = a_DataInputStream.readUTF();
        _lastUrl = a_DataInputStream.readUTF();
        _databasesSynced = a_DataInputStream.readInt();
        _clientId = a_DataInputStream.readUTF();
        _lastLogin = a_DataInputStream.readUTF();
        _newVersion = a_DataInputStream.readUTF();
        // Load the session Id
        _jsessionId = a_DataInputStream.readUTF();
        // Load the date of creation
        _jsessionIdDate = a_DataInputStream.readLong();
        // The boolean, auth token and both Wifi URLs come after the session date, so data written
        // before they existed ends early here and falls into the catch below. On that path
        // _firstSync keeps its current value, and the token and Wifi URLs are reset to "" even if
        // some of them were read.
        try {
            _firstSync = a_DataInputStream.readBoolean();
            _authToken = a_DataInputStream.readUTF();
            
            _urlWifi = a_DataInputStream.readUTF();
            _lastUrlWifi = a_DataInputStream.readUTF();
        }
        catch (Exception e) {
            // Data saved by an older version may lack these fields
            if(AppConfig.DEBUG) {
                BSyncDBLogger.debug("MOBILEBACKUP_SRV BSyncInfos" +
                		" - readInfosFromInputStream" +
                        " Could not read fully scheduleinfos, application has probably been updated");  //$NON-NLS-1$//$NON-NLS-2$
            }
            _authToken = ""; //$NON-NLS-1$
            _urlWifi = ""; //$NON-NLS-1$
            _lastUrlWifi = ""; //$NON-NLS-1$
        }
    }

    @Override
    public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException {
        // DataOutputStream.writeUTF throws NullPointerException on null, so nulls are stored as
        // "". writeUTF also fails if a value encodes to more than 65535 bytes.
        if (_jsessionId == null) {
            _jsessionId = ""; //$NON-NLS-1$
        }
        if (_authToken == null) {
        	_authToken = ""; //$NON-NLS-1$
        }
        
        a_DataOutputStream.writeUTF(getServerURL3G());
        a_DataOutputStream.writeUTF(getLastServerURL3G());
        a_DataOutputStream.writeInt(getDatabasesSynced());
        a_DataOutputStream.writeUTF(getClientId());
        a_DataOutputStream.writeUTF(getLastLogin());
        a_DataOutputStream.writeUTF(getNewVersion());
        a_DataOutputStream.writeUTF(getJSessionId());
        a_DataOutputStream.writeLong(getJSessionIdDate());
        a_DataOutputStream.writeBoolean(_firstSync);
        a_DataOutputStream.writeUTF(_authToken);
        a_DataOutputStream.writeUTF(getServerURLWifi());
        a_DataOutputStream.writeUTF(getLastServerURLWifi());
    }


    @Override
    public void setDefaultValues() {
        if(AppConfig.DEBUG) {
            BSyncDBLogger.debug("setDefaultSettings for sync");  //$NON-NLS-1$
        }
        setLastServerURL3G("");  //$NON-NLS-1$
        setLastServerURLWifi("");  //$NON-NLS-1$
        setDatabasesSynced(_applicationConfig.DBS_SYNCED);
        _firstSync = true;
    }

    @Override
    public String getObjectId() {
        return OBJECT_ID;
    }

    /**
     * Sets the server's URL with the SAN context root
     *
     * @param a_ServerURL3G  The server's URL
     * @param a_ServerURLWifi  The server's URL (wifi)
     *
     */
    public void setServerURLs(String a_ServerURL3G, String a_ServerURLWifi) {
        setServerURL3G(a_ServerURL3G);
        // A null or empty Wifi URL falls back to the 3G URL.
        if (null != a_ServerURLWifi && a_ServerURLWifi.length() > 0) {
            setServerURLWifi(a_ServerURLWifi);
        } else {
            // Sets same URL that GPRS if no URL Wifi is defined
            setServerURLWifi(a_ServerURL3G);
        }
    }

    private void setServerURL3G(String a_ServerURL) {
        String temp;
        if (a_ServerURL == null || a_ServerURL.length() == 0) {
            temp = HTTP_PREFIX;
        }
        else if (!(a_ServerURL.startsWith(HTTP_PREFIX) ||
        		a_ServerURL.startsWith(HTTPS_PREFIX))) {
			temp = HTTP_PREFIX + a_ServerURL;
		}
        else {
            temp = a_ServerURL;
        }
        // _hasChanged is only raised when the stored value actually differs. The comparison is
        // case-sensitive.
        if (_url == null || _url.compareTo(temp) != 0) {
            _url = temp.trim();
            _hasChanged = true;
        }
    }


	private void setServerURLWifi(String a_ServerURL) {
        String temp;
        if (a_ServerURL == null || a_ServerURL.length() == 0) {
            temp = HTTP_PREFIX;
        }
        else if (!(a_ServerURL.startsWith(HTTP_PREFIX) ||
				a_ServerURL.startsWith(HTTPS_PREFIX))) {
			temp = HTTP_PREFIX + a_ServerURL;
		}
        else {
            temp = a_ServerURL;
        }
        if (_urlWifi == null || _urlWifi.compareTo(temp) != 0) {
            _urlWifi = temp.trim();
            _hasChanged = true;
        }

    }

    private void setLastServerURL3G(String a_LastServerURL) {
        String temp;
        if (a_LastServerURL == null || a_LastServerURL.length() == 0) {
            temp = HTTP_PREFIX;
        } else if (!(a_LastServerURL.startsWith(HTTP_PREFIX) ||
        		a_LastServerURL.startsWith(HTTPS_PREFIX))) {
			temp = HTTP_PREFIX + a_LastServerURL;
		} else {
			temp = a_LastServerURL;
		}
        if (_lastUrl == null || _lastUrl.compareTo(temp) != 0) {
            // Unlike the current URLs, last URLs are stored without trimming.
            _lastUrl = temp;
            _hasChanged = true;
        }
    }

    private void setLastServerURLWifi(String a_LastServerURL) {
        String temp;
        if (a_LastServerURL == null || a_LastServerURL.length() == 0) {
            temp = HTTP_PREFIX;
        } else if (!(a_LastServerURL.startsWith(HTTP_PREFIX) ||
        		a_LastServerURL.startsWith(HTTPS_PREFIX))) {
			temp = HTTP_PREFIX + a_LastServerURL;
		} else {
			temp = a_LastServerURL;
		}
        if (_lastUrlWifi == null || _lastUrlWifi.compareTo(temp) != 0) {
            _lastUrlWifi = temp;
            _hasChanged = true;
        }
    }


	private String getServerURL3G() {
        if (_url == null || _url.length() == 0) {
            _url = HTTP_PREFIX;
        }
        return _url;
    }

    /**
     *
     * @return Last and working server url
     */
    private String getLastServerURL3G() {
        if (_lastUrl == null || _lastUrl.length() == 0) {
            _lastUrl = HTTP_PREFIX;
        }
        return _lastUrl;
    }



	private String getServerURLWifi() {
        if (_urlWifi == null || _urlWifi.length() == 0) {
            _urlWifi = HTTP_PREFIX;
        }
        return _urlWifi;
    }

    /**
     *
     * @return Last and working server url used in wifi mode
     */
    private String getLastServerURLWifi() {
        if (_lastUrlWifi == null || _lastUrlWifi.length() == 0) {
            _lastUrlWifi = HTTP_PREFIX;
        }
        return _lastUrlWifi;
    }

    public void validateMandatoryValues() throws SyncException {
        String temp = getServerURL3G();
        if (temp == null
                || temp.length() == 0
                || temp.equals(HTTP_PREFIX)
                || temp.equals(HTTPS_PREFIX)) {
            throw new SyncException(4);
        }
    }
    public boolean isValidUrl3G() {
        String temp = getServerURL3G();
        return (temp != null
                && temp.length() != 0
                && !(temp.equals(HTTP_PREFIX)
                		|| temp.equals(HTTPS_PREFIX)));
    }
    public boolean isValidUrlWifi() {
        String temp = getServerURLWifi();
        return (temp != null
                && temp.length() != 0
                && !(temp.equals(HTTP_PREFIX)
                		|| temp.equals(HTTPS_PREFIX)));
    }
    public boolean isAllSettingsValid() {
    	// Only the 3G URL is checked here, not the Wifi one.
    	return (isValidUrl3G()
    			&& _userInfos.isValidLogin()
    			&& _userInfos.isValidPassword());
    }

    public void setDatabasesSynced(int a_Databases) {
        if (_databasesSynced != a_Databases) {
            _databasesSynced = a_Databases;
            _hasChanged = true;
        }
    }

    public int getDatabasesSynced() {
        return _databasesSynced;
    }

    /**
     * Pushed and supported counts are not part of the persisted stream, yet they still raise
     * _hasChanged.
     */
    public void setDatabasesPushed(int a_Databases) {
        if (_databasesPushed != a_Databases) {
            _databasesPushed = a_Databases;
            _hasChanged = true;
        }
    }

    public int getDatabasesPushed() {
        return _databasesPushed;
    }

    public void setDatabasesSupported(int a_Databases) {
        if (_databasesSupported != a_Databases) {
            _databasesSupported = a_Databases;
            _hasChanged = true;
        }
    }

    public int getDatabasesSupported() {
        return _databasesSupported;
    }

    public BLastSyncInfos getLastSyncInfos() {
        return _lastSyncInfos;
    }

    public void setLastSyncInfos(BLastSyncInfos lastSyncInfos) {
        _lastSyncInfos = lastSyncInfos;
    }

    public BUserInfos getUserInfos() {
        return _userInfos;
    }

    public void setUserInfos(BUserInfos userInfos) {
        _userInfos = userInfos;
    }

    /**
     * @return the _applicationConfig
     */
    public AppSyncConfig getApplicationConfig() {
        return _applicationConfig;
    }

    public int getAdaptativeMaxMsgSize() {
        return _applicationConfig.ADAPTATIVE_MAX_MSG_SIZE;
    }

    public void setSyncMlLight(boolean a_Light) {
        _applicationConfig.SYNCML_LIGHT = a_Light;
    }

    public String getClientId() {
        IDevice device = DeviceFactory.getInstance();
        String imei = device.getImei();
        // Precedence: a non-null IMEI always wins. Without one, an emulator gets a generated id
        // and a real device gets ANDROID_ID.
        if (_clientId == null || _clientId.length() == 0) {
            if (imei == null) {
                if (device.isEmulator()) {
                    // The id is the decimal hashCode of "model/login/millis", for example
                    // "-1583920471". It can be negative, and the timestamp makes it differ on each
                    // generation, so it stays stable only once it is stored.
                    _clientId = Integer.toString((device.
					getFullModelName()
					+ "/" + _userInfos.getLogin()
					+ "/" + Long.toString(System.currentTimeMillis())
					).hashCode());
                } else {
                    // The cast requires _context to be an android Context whenever no IMEI is
                    // available on a real device.
                    _clientId = Settings.Secure.getString(((Context) _context).getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                }
            } else {
                _clientId = imei;
            }
        } else {
            // A stored id is replaced as soon as the device reports an IMEI that differs, ignoring
            // case.
            if (imei != null) {
                if (_clientId.compareToIgnoreCase(imei) != 0) {
                    _clientId = imei;
                }
            }
        }
        if (AppConfig.DEBUG) {
            BSyncDBLogger.debug("getClientId for sync " + _clientId);  //$NON-NLS-1$
        }
        return _clientId;
    }
    public String getLastLogin() {
        return _lastLogin;
    }

    public void setLastLogin(String lastLogin) {
        _lastLogin = lastLogin;
        _hasChanged = true;
    }

    @Override
    public void save() {
        // Nothing is written until the 3G URL is more than a bare scheme, so defaults alone never
        // reach storage through this path.
        if(_hasChanged && (isValidUrl3G())) {
            super.save();
        }
    }


    /**
     * Set the number of databases to be put in the next synchro (for automatic launch synchronizations)
     *
     * @param a_DatabasesForAutoLaunch
     */
    public void setDatabasesForAutoLaunch(int a_DatabasesForAutoLaunch){
    	_databasesForAutoLaunch = a_DatabasesForAutoLaunch;
    }

    /**
     * Get the number of databases to be put in the next automatic launch scheduled synchronization
     *
     * @return _databasesForAutoLaunch
     */
    public int getDatabasesForAutoLaunch(){
    	return _databasesForAutoLaunch;
    }

    /**
     * Set the database synchronization to be sequential
     *
     * @param a_Sequential
     */
    public void setSequential(boolean a_Sequential){
        _sequential = a_Sequential;
    }

    /**
     * @return _sequential
     */
    public boolean isSequential() {
        return _sequential;
    }

    /**
     * @return _syncType
     */
    public String getSyncType() {
        return _syncType;
    }

    /**
     * Sets the type of the synchronization (backup or restore)
     * @param a_SyncType
     */
    public void setSyncType(String a_SyncType) {
        _syncType = a_SyncType;
    }

    /**
     * Set the origin of the synchronization start request
     * @param a_StartSyncMode 
     */
    public void setStartSyncMode(int a_StartSyncMode) {
    	_startSyncMode = a_StartSyncMode;
    }

    /**
     * @return start sync origin mode (from SAN, manual,...)
     */
    public int getStartSyncMode() {
    	return _startSyncMode;
    }

	/**
	 * @return string last setted new version
	 */
	public String getNewVersion() {
		return _newVersion;
	}
	
	/**
	 * Set new version of application if exist
	 * @param a_NewVersion
	 */
	public void setNewVersion(String a_NewVersion) {
		// Null is stored as "". The change flag is raised even when the value is unchanged.
		if(a_NewVersion == null) {
			_newVersion = ""; //$NON-NLS-1$
		} else {
			_newVersion = a_NewVersion;
		}
		_hasChanged = true;
	}

	/**
	 * 
	 * @return the context
	 */
	public Object getContext() {
		return _context;
	}

    public boolean addsMsgIdParameter() {
        return _applicationConfig.ADD_MSG_ID_PARAMETER;
    }

    /**
     * Get additional parameters in URL (last sync date, ...)
     * @return String urlParameters appended at end of the URL in the first sync request.
     */
    public String getUrlParameters() {
        return _urlParameters;
    }


    /**
     * Set additional parameters in URL (last sync date, ...)
     * @param a_Parameters
     */
    public void setUrlParameters(String a_Parameters) {
        _urlParameters = a_Parameters;
    }

    /**
     * Set the JSessionId with his associated date of creation
     * @param a_JSessionId
     */
    public void setJSessionId (String a_JSessionId) {
        // The date is the creation time in milliseconds since the epoch. It is 0 whenever no
        // session id is held.
        if (a_JSessionId == null) {
            _jsessionId = ""; //$NON-NLS-1$
            _jsessionIdDate = 0;
        } else {
            _jsessionId = a_JSessionId;
            _jsessionIdDate = System.currentTimeMillis();
        }
        _hasChanged = true;
    }

    /**
     * Reset the JSessionId for next synchronizations
     */
    public void resetJSessionId() {
        _jsessionId = ""; //$NON-NLS-1$
        _jsessionIdDate = 0;
        _hasChanged = true;
    }

    /**
     * Get the current JSessionId for HTTP header
     * @return _jsessionId
     */
     public String getJSessionId() {
        return _jsessionId;
     }

    /**
     * Get the date of creation of the saved JSessionId
     * @return _jsessionIdDate
     */
     public long getJSessionIdDate() {
        return _jsessionIdDate;
     }

     /**
      * Set the authentication token
      * @param a_AuthToken
      */
     public void setAuthToken(String a_AuthToken){
    	 // Null is stored as "" so the value can always be written with writeUTF.
    	 if ((a_AuthToken == null && _authToken != null)
    			 || (a_AuthToken != null && _authToken == null)
    			 || (a_AuthToken != null && _authToken != null
    			 && !_authToken.equals(a_AuthToken)))  {
    		 	_hasChanged = true;
    	 }
    	 if (a_AuthToken == null) {
    		 _authToken = ""; //$NON-NLS-1$
    	 } else {
    		 _authToken = a_AuthToken;
    	 }
     }

     /**
      * Get the authentication token
      * @return _authToken
      */
     public String getAuthToken(){
    	 return _authToken;
     }

     /**
      * Test if first synchronization on device (can be launched from old smartphone)
      * @return true or false
      */
     public boolean isFirstSync() {
    	 return _firstSync;
     }

     /**
      * Unset the first synchronization state that permits to unset first sync of databases
      */
     public void unsetFirstSync() {
    	 // The flag is raised only when the state actually flips.
    	 if (_firstSync) {
    		 _firstSync = false;
    		 _hasChanged = true;
    	 }
     }

     /**
      * Reset the first synchronization state that permits to set first sync of databases
      */
	public void resetFirstSync() {
    	 if (!_firstSync) {
    		 _firstSync = true;
    		 _hasChanged = true;
    	 }
     }

	/**
	 * Set first synchronization not initialized for a database
	 * @param a_DbId
	 */
    public void unsetDatabaseFirstSync(int a_DbId) {
    	_lastSyncInfos.setFirstSync(a_DbId, false);
    }

    /**
     * Test if first synchronization for a database that not exists in the current device
     * @param a_DbId
     * @return true or false
     */
    public boolean isDatabaseFirstSync(int a_DbId) {
    	Boolean firstSync = _lastSyncInfos.getFirstSync(a_DbId);
    	// A database with no recorded state is treated as a first sync.
    	return (firstSync == null ? true : firstSync.booleanValue());
    }

    /**
     * @return retryDelay param
     */
    public int getRetryDelay() {
            return _applicationConfig.RETRY_DELAY;
    }

    /**
     * @return connectionRetriesNumber
     */
    public int getConnectionRetriesNumber() {
            return _applicationConfig.CONNECTION_RETRIES_NUMBER;
    }

    /**
     * @return connectionTimeOut
     */
    public int getConnectionTimeOut(){
            return _applicationConfig.CONNECTION_TIME_OUT;
    }

    /**
     * @return adaptativeDelay
     */
    public int getAdaptativeDelay() {
            return _applicationConfig.ADAPTATIVE_DELAY;
    }

    /**
     * @return getMaxMsgSize
     */
    public int getMaxMsgSize() {
            return _applicationConfig.MAX_MSG_SIZE;
    }

    /**
     * Gets the XVoxkey used to access the SAN
     *
     * @return
     */
    public String getXVoxKey() {
    	// The key is built once and cached, so later changes to the config or platform name are
    	// not reflected.
    	if (_xVoxKey == null) {
    		IDevice device = DeviceFactory.getInstance();
    		String platformName = device.getPlateformName();
    		 if (AppConfig.ENABLE_CUSTOM_XVOXKEY) {
    			 // replaceFirst takes a regex and changes only the first underscore. "A_B_C"
    			 // becomes "A_TABLET_B_C", and a name without an underscore is left unchanged.
    			 platformName = platformName.replaceFirst("_", "_TABLET_");  //$NON-NLS-1$//$NON-NLS-2$
    		 }
    		// Six fields, each followed by " - ", so the key ends with that separator.
    		_xVoxKey = "Dalvato - "  //$NON-NLS-1$
    		+ _applicationConfig.PRODUCT_NAME + " - "  //$NON-NLS-1$
            + platformName + " - "  //$NON-NLS-1$
            + _applicationConfig.VERSION + " - "  //$NON-NLS-1$
            + device.getDeviceKey() + " - "  //$NON-NLS-1$
            + _applicationConfig.LANGUAGE + " - ";  //$NON-NLS-1$
    		if (AppConfig.DEBUG) {
  	    		Log.d("MOBILEBACKUP_SRV", "XVOXKEY = " + _xVoxKey);  //$NON-NLS-1$//$NON-NLS-2$
 	    	} 
    	}

        return _xVoxKey;
    }

    public Object getObjectParams(int a_DbId, Object a_ConnectorParam,
            boolean a_SelectiveMode) {
        // The connector parameter is returned unchanged; the database id and selective mode are
        // ignored.
        return a_ConnectorParam;
    }

    public void setHttpParams(IHttpParams a_HttpParams) {
        mHttpParams = a_HttpParams;
    }
    
    public IHttpParams getHttpParams() {
        return mHttpParams;
    }
    
    public int getChunkSizeSend() {
        // no chunk size specified means no chunk mode used
        return 0;
    }
    
    public int getChunkSizeReceive() {
        // no chunk size specified means no chunk mode used
        return 0;
    }
    
    public void setWifi(boolean a_Wifi) {
        mWifi = a_Wifi;
    }
    
    public boolean isWifi() {
    	return mWifi;
    }
    
    public String getServerURL() {
    	return mWifi ? getServerURLWifi() : getServerURL3G();
    }
    
    /**
     * In 3G mode the Wifi last URL is left untouched.
     */
    public void setLastServerURL(String a_ServerUrl) {
    	if (mWifi) {
    		setLastServerURLWifi(a_ServerUrl);
    	}
    	// also set 3G last server url
    	setLastServerURL3G(a_ServerUrl);
    }
    
    public String getLastServerURL() {
    	return mWifi ? getLastServerURLWifi() : getLastServerURL3G();
    }
    
    /**
     * Supplies the user agent and extra headers for HTTP requests.
     */
    public static interface IHttpParams {  
        public String getUserAgent(Object connectorParams);
        public Map<String, String> getHeaders();
    }
    
}
