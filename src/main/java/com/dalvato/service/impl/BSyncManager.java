package com.dalvato.service.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;
import com.dalvato.service.SyncAccountManager;
import com.dalvato.sync.MobileBackup2.R;
import com.dalvato.sync.client.ab_provider.IABSyncLauncher;
import com.dalvato.sync.client.ab_provider.ISyncAdapterInterfaces;
import com.dalvato.sync.client.ab_provider.SyncAdapterFactory;
import com.dalvato.sync.client.connector.pim.TPimConnectorParameters;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.SyncLauncher;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.widget.MyNotificationProgressBar;
import com.dalvato.widget.UiFromService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class of the sync manager service component.
 */
public abstract class BSyncManager extends BroadcastReceiver implements BSyncLauncher.ISyncLauncherEvent,
    NetworkManager.NetworkEventListener, IServiceComponent, BatteryExManager.BatteryEventListener,
    BSyncInfos.IHttpParams, IABSyncLauncher {
    /** TAG for the trace */
    private static final String TAG = "BSyncManager - ";
    /** Action used to start the synchronisation. */
    public static final String ACTION_START_SYNC = "com.dalvato.sync.client.mobilebackup.startsync";
    /** Action used to stop the synchronisation. */
    public static final String ACTION_STOP_SYNC = "com.dalvato.sync.client.mobilebackup.stopsync";
    /** Action used to resume the last synchronisation. */
    public static final String ACTION_RESUME_LAST_SYNC = "com.dalvato.sync.client.mobilebackup.resumelastsync";
    /** Action used to clean the service. */
    public static final String ACTION_CLEAN_SERVICE = "com.dalvato.sync.client.mobilebackup.cleanservice";
    /** Action used to enable the auto sync. */
    public static final String ACTION_ENABLE_AUTO_SYNC = "com.dalvato.sync.client.mobilebackup.actionenableautosync";
    /** Action used to warn the contact has been modified. */
    public static final String ACTION_CONTACT_MODIFIED = "com.dalvato.sync.client.mobilebackup.contactmodified";
    /** Action used to hide the notification. */
    public static final String ACTION_HIDE_NOTIFICATION = "com.dalvato.sync.client.mobilebackup.actionhidenotification";
    /** Action used to send the synchronisation state. */
    public static final String ACTION_SYNC_STATE = "com.dalvato.sync.client.mobilebackup.syncstate";
    /** Action used to warn the synchronisation has been terminated. */
    public static final String ACTION_SYNC_TERMINATED = "com.dalvato.sync.client.mobilebackup.syncterminated";
    /** Action used to warn the synchronisation cannot start. */
    public static final String ACTION_SYNC_CANNOT_START = "com.dalvato.sync.client.mobilebackup.synccannotstart";
    /** Action used to warn the synchronisation has started. */
    public static final String ACTION_SYNC_STARTED = "com.dalvato.sync.client.mobilebackup.syncstarted";
    /** Id of the synchronisation. */
    public static final String SYNC_CMD = "synccmd";
    /** Id of the cookie. */
    public static final String SYNC_COOKIES = "cookies";
    /** Id of the synchronised databases. */
    public static final String SYNC_DBS = "syncdbs";
    /** Id of the synchronisation mode. */
    public static final String SYNC_MODES = "syncmodes";
    /** Id of the synchronisation state. */
    public static final String SYNC_STATE = "syncstate";
    /** Id of the item on which the synchronisation occurs. */
    public static final String ITEM_NAME = "itemname";
    /** Id of the item count over which the synchronisation occurs. */
    public static final String ITEM_COUNT = "itemcount";
    /** Id of the item size over which the synchronisation occurs. */
    public static final String SIZE = "size";
    /** Id of the current item on which the synchronisation occurs. */
    public static final String CURRENT_ITEM = "currentitem";
    /** Id of the current item size on which the synchronisation occurs. */
    public static final String CURRENT_SIZE = "currentsize";
    /** Id of the database being synchronised. */
    public static final String DATABASE_ID = "databaseid";
    /** Id of the corresponding synchronisation error code. */
    public static final String SYNC_RET_ERROR = "syncretcode";
    /** Error code indicating that the synchronisation finished with success. */
    public static final String SYNC_OK = "syncok";
    /** Parameter that indicate the service to close the connection. */
    public final static String PARAM_CLOSE_CONNECTION = "closeconnection";
    /** Parameter that holds a value. */
    public final static String PARAM_VALUE = "value";
    /** Parameter that indicate the service to launch the synchronisation. */
    public final static String PARAM_AUTOSYNC = "autosync";
    /** Parameter that indicate the number of sync to spin. */
    public final static String SYNC_SERVICE_COUNT = "count";
    /** Parameter that spin the databases to sync. */
    public final static String SYNC_SERVICE_DATABASES = "databases";
    /** Parameter that spin the guid of the folder to sync. */
    public final static String SYNC_SERVICE_FOLDER_GUID = "folderguid";
    /** Parameter that spin the name of the folder to sync. */
    public final static String SYNC_SERVICE_FOLDER_NAME = "foldername";
    /** Parameter that spin the type of the folder to sync. */
    public final static String SYNC_SERVICE_FOLDER_TYPE = "foldertype";
    /** Parameter that spin the item's guid to sync. */
    public final static String SYNC_SERVICE_ITEM_GUID = "itemguid";
    /** Parameter that spin the item's name to sync. */
    public final static String SYNC_SERVICE_ITEM_NAME = "itemname";
    /** Parameter that spin the item's Luid to sync. */
    public final static String SYNC_SERVICE_ITEM_LUID = "itemluid";
    /** Parameter that spin the photo id's list to sync. */
    public final static String PHOTO_IDS = "photoids";
    /** Parameter that spin the video id's list to sync. */
    public final static String VIDEO_IDS = "videoids";
    /** Command for the sync of the contact. */
    public final static int SYNC_CMD_CONTACT = 0;
    /** Command for the sync of several databases. */
    public final static int SYNC_CMD_MULTI_DBS = 1;
    /** Parameter start position (download thumbnails). */
    public final static String SYNC_SERVICE_START_POS = "startpos";
    /** Parameter that spin the synchronisation type. */
    public final static String SYNC_SERVICE_SYNC_TYPE = "synctype";
    /** Parameter that spin the synchronisation modes. */
    public final static String SYNC_SERVICE_MODES = "syncmodes";
    /** Parameter that spin the synchronisation mode. */
    public final static String SYNC_SERVICE_MODE = "syncmode";
    /** Parameter that activate the synchronisation resume. */
    public final static String SYNC_SERVICE_RESUME = "resume";
    /** Parameter that activate the synchronisation during roaming. */
    public final static String SYNC_SERVICE_ROAMING = "roaming";
    /** Parameter that specify if the sync must be retried. */
    public final static String SYNC_SERVICE_RETRY_SYNC = "retrysync";
    /** Parameter that indicates whether to stop the synchronisation if no change
     * have been detected. */
    public final static String SYNC_SERVICE_STOP_IF_NO_CHANGE = "stopifnochange";
    /** Parameter that spin the width of the thumbnail (download thumbnails). */
    public static final String SYNC_SERVICE_WIDTH = "width";
    /** Parameter that spin the height of the thumbnail (download thumbnails). */
    public static final String SYNC_SERVICE_HEIGHT = "height";
    /** Parameter that indicates whether the sync is enabled. */
    public static final String PARAM_SYNCABLE = "syncable";
    /** Last sync preferences. */
    public static final String PREFS_LAST_SYNC = "preflastsync";
    /** Manual sync type. */
    public static final int SYNC_TYPE_MANUAL = 0;
    /** Schedule sync type. */
    public static final int SYNC_TYPE_SCHEDULED = 1;
    /** Client alert sync type. */
    public static final int SYNC_TYPE_CLIENT_ALERT = 2;
    /** Server alert sync type. */
    public static final int SYNC_TYPE_SERVER_ALERT = 3;

    /** Cmd to check the number of contact changes. */
    public static final int CHECK_MODIFICATION_CMD = 10;
    /** Cmd number offset. */
    public static final int CUSTOM_CMD_OFFSET = 100;
    /** Key used to return the modification number into check modification
     * number. */
    public static final String CHECK_MOD_NB = "checkModNb";
    /** Key used to return the success of the check. */
    public static final String CHECK_MOD_OK = "checkModOk";
    /** Parameter that indicate whether a simple notification must be displayed. */
    public static final String PARAM_SIMPLE_NOTIF = "simplenotification";
    /** Auto sync interval in milliseconds. */
    public static final int AUTO_SYNC_INTERVAL = 1000 * 15;

    /** Share object name used to share information. */
    public static final String SYNC_SHARE_OBJECT = "SyncShareObject";
    /** Application context. */
    protected Context mContext;
    /** Account login. */
    protected String mAccountLogin;
    /** Account password. */
    protected String mAccountPassword;
    /** Network state management. */
    private BPhoneStateManager.PhoneStateShareObject mPhoneStateShareObject;
    /** Product line. */
    protected String mProductLine;
    /** Manage that the Sync must stop when the battery is bad. */
    protected boolean mSyncCaresBatteryLevel;
    /** If true, when sim swap will be detected, no synchronisation will be
     * launched. */
    protected boolean mSimSwapManagement;
    /** true if the sync provider will refresh the contact in case of empty
     * change. */
    protected boolean mRefreshIfEmpty;
    /** true if the sync provider will try to manage the phone type removal or
     * addition. */
    protected boolean mManageEmptyPhoneType;
    /** true if the sync provider must use natif sync adapter provider. */
    protected boolean mUseNatifSyncAdapter;
    /** Native sync adapter interfaces. */
    protected ISyncAdapterInterfaces mSyncAdapterInterfaces = null;
    /** manage the power lock. */
    protected PowerManager.WakeLock mWakeLock;
    /** Notification manager. */
    protected NotificationManager mNotificationManager;
    /** Indicate if a synchronisation is started. */
    public boolean mSyncStarted;
    /** True when the sync has been suspended because of a loss of connection. */
    protected boolean mSyncSuspended;
    /** Ongoing sync parameter needed to resume the last interrupted
     * synchronisation. */
    protected TSyncParam mOngoingSyncParam;
    /** Object responsible to launch the synchronisation. */
    public BSyncLauncher mRemoteSyncManager;
    /** HTTP headers sent with the sync requests. */
    protected Map<String, String> mHttpHeaders;
    /** Handler used to handle events. */
    private final Handler mHandler = new Handler();
    /** Runnable used to manage the events from the sync library. */
    private ManageEventThread mManageEventThread = new ManageEventThread();
    /** Indicate if the service is registered. */
    protected boolean mRegistered;
    /** Indicate that the service is waiting. */
    private boolean mWaiting;
    /** Indicate that the service is stopping. */
    private boolean mSyncStopping;
    /** Information about a synchronisation. */
    private TSyncParam mSyncParam;
    /** Object shared with the other service components. */
    private SyncShareObject mSyncShareObject;
    /** Progress notification of the sync. */
    protected MyNotificationProgressBar mMyNotificationProgressBar;
    /** Allow to notify the user in case of syncing error. */
    protected boolean mNotifyUserOnSyncError;
    /** Interval between two retry. */
    private long mRetrySyncMinInterval = 0;
    /** Last retry time. */
    private long mLastRetrySyncTime = 0;
    /** Factory used to create the connectors. */
    protected IConnectorFactory mConnectorFactory;
    /** Manage UI e.g. toast from service. */
    protected UiFromService mUiFromService;
    /** Value for the sync type. */
    private static final String SYNC_TYPE_RETORE = "restore";
    /** Value for the sync type. */
    private static final String SYNC_TYPE_SYNC = "sync";
    /** Value for the sync type. */
    private static final String SYNC_TYPE_BACKUP = "backup";
    /** Value for the sync mode. */
    private static final String SYNC_MODE_MANUAL = "manual";
    /** Value for the sync mode. */
    private static final String SYNC_MODE_SCHEDULED = "scheduled";
    /** Value for the sync mode. */
    private static final String SYNC_MODE_CLIENT_ALERT = "client alert";
    /** Value for the sync mode. */
    private static final String SYNC_MODE_SERVER_ALERT = "server alert";

    /** One minute interval */
    private static long ONE_MIN_INTERVAL = 1000 * 60;

    /**
     * Interface to get the usefull measures when in sync.
     */
    public interface SyncState {
        /**
         * Return the number of wainting modification.
         * @return the number of waiting modification.
         */
        int getModificationNumber();

        /**
         * Return true if a sync is ongoing, else false.
         * @return boolean true if sync
         */
        boolean getSyncing();

        /**
         * Return the right code to allow the sync if wifi, battery level is good
         * and so on.
         * @param a_SyncWhileRoaming allow to sync during data roaming
         * @param a_AutoSync indicate if the sync is automated or not
         * @return the return code
         */
        int getCanLaunchSync(boolean a_SyncWhileRoaming, boolean a_AutoSync);

        /**
         * Clean the mapping table for the databases.
         * @param a_DbIds The list of databases to be cleaned up.
         */
        void cleanMappingForDbs(final int[] a_DbIds);

        /**
         * Show UI notification about sync progress.
         * @param a_Msg the notification message
         */
        void showUINotification(final CharSequence a_Msg);

        /**
         * Hide the sync progress's notification.
         */
        void hideUINotification();
    }

    /**
     * Return the pending intent used by the notifications.
     * @param a_Progress true for the progress notification
     * @param a_fRetCode the error code
     * @return The pending intent.
     */
    protected abstract PendingIntent getPendingIntent(final boolean a_Progress, final int a_fRetCode);

    /**
     * Return the contact DB name used by Sync client. e.g. "Contacts"
     * @return the contact DB name
     */
    protected abstract String getContactDBName();

    /**
     * Return the contact DB Id used by Sync client.
     * @return the contact DB Id as int value
     */
    protected abstract int getContactDBId();

    /**
     * Return the array with BeSync server database names corresponding to the a_DbIds list.
     * @param a_DbIds The list of database Ids.
     * @return The list of names
     */
    protected abstract String[] getDatabasesNames(int[] a_DbIds);

    /**
     * Return the array with connectors parameters
     * @param a_DbIds The list of database Ids.
     * @return The list of connnectors parameters
     */
    protected abstract Object[] getConnectorParams(int[] a_DbIds);

    /**
     * Return the server URL used for sync.
     * @return the server sync url.
     */
    protected abstract String getSyncServerUrl();

    /**
     * Return the sync wifi server URL.
     * @return The sync wifi server URL.
     */
    protected abstract String getSyncServerUrlWifi();

    /**
     * Return the URL used for server status management.
     * @return The server status management URL.
     */
    protected abstract String getServiceStatusServerUrl();

    /**
     * Return true if sync over wifi is allowed.
     * @return true if sync over wifi is allowed
     */
    protected abstract boolean syncOverWifi();

    /**
     * Add specific information for each client into the HTTP header.
     * @param a_SyncParam information about the synchronisation.
     */
    protected abstract void addSpecificHttpHeader(final TSyncParam a_SyncParam);
    /**
     * Check if this is the first use.
     * @return true if first use
     */
    protected abstract boolean isFirstUse();
    /**
     * Launch the sync.
     * @param a_SyncParam the parameters of the sync
     */
    protected abstract void launchSync(final TSyncParam a_SyncParam);
    /**
     * Return true if a sync must be launched when contact modification occurs,
     * false otherwise.
     * @return true if a sync must be launched when contact modification occurs
     */
    protected abstract boolean isSynclaunchedOnContactModification();
    /**
     * Set in preferences that a new version is available.
     */
    protected abstract void setNewVersionAvailable();
    /**
     * Return the connector factory.
     * @return the connector factory
     */
    protected abstract IConnectorFactory getConnectorFactory();

    /**
     * Hide the user visible notification
     * @param a_Context The application context
     * @param a_SimpleNotif true to hide the simple notification instead of the progress one
     */
    public static void hideNotification(final Context a_Context, final boolean a_SimpleNotif) {
        a_Context.sendBroadcast(new Intent(ACTION_HIDE_NOTIFICATION).putExtra(PARAM_SIMPLE_NOTIF, a_SimpleNotif));
    }

    /** Request a sync to the sync provider through the framework.
     * @param aIntent the parameters of the sync. */
    public void requestSync(final Intent aIntent) {
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV", TAG + "requestSync ");
        }
        try {
            SyncAccountManager oSyncAccountManager = new SyncAccountManager(mContext);
            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV", TAG + "launchAction oSyncAccountManager "
                      + oSyncAccountManager.getAccount().name + " " + oSyncAccountManager.getAccount().type);
            }
            if (aIntent != null) {
                Bundle oBundle = aIntent.getExtras();
                oBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                ContentResolver.requestSync(oSyncAccountManager.getAccount(), ContactsContract.AUTHORITY, oBundle);
            } else {
                if (AppConfig.DEBUG) {
                    Log.e("MOBILEBACKUP_SRV", TAG + "requestSync invalid parameter");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV", TAG + "requestSync exception " + e.getCause());
            }
            mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START)
                                   .putExtra(SYNC_RET_ERROR, 8205)
                                   .putExtra(SYNC_DBS, new int[]{ getContactDBId() })
                                   .putExtra(SYNC_MODES, new int[]{ aIntent != null ? aIntent.getIntExtra(SYNC_SERVICE_MODE, 200) : 200 })
                                   .putExtra(SYNC_COOKIES, aIntent != null ? aIntent.getLongExtra(SYNC_COOKIES, 0) : 0L));
        }
    }
    
    /**
     * Broadcast a request to stop the current sync.
     * @param a_Context The application context
     * @param a_ForceCloseConnection A hint that tells if the connection should also be force closed by this call.
     */
    public static void stopSync(final Context a_Context, final boolean a_ForceCloseConnection) {
        a_Context.sendBroadcast(new Intent(ACTION_STOP_SYNC).putExtra(PARAM_CLOSE_CONNECTION, a_ForceCloseConnection));
    }
    
    /**
     * Broadcast a request to resume the last sync.
     * @param a_Context The application context
     */
    public static void resumeLastSync(final Context a_Context) {
        a_Context.sendBroadcast(new Intent(ACTION_RESUME_LAST_SYNC));
    }
    
    /**
     * Clean the sync service persitent information from the applicatnio context.
     * @param a_Context The application context
     */
    public static void cleanService(final Context a_Context) {
        a_Context.sendBroadcast(new Intent(ACTION_CLEAN_SERVICE));
    }

    /**
     * On service on start.
     */
    public void onStart(final Bundle a_Params) {
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP", TAG + "BSYNCMANAGER ONSTART");
        }
        open();
    }
    /**
     * On service on create.
     */
    public void onCreate(final IServiceManager serviceManager, final Map<String, String> configParams,
                         final Map<String, ShareObject> a_ShareObjects) {
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP", TAG + "BSYNCMANAGER ONCREATE");
        }
        create(serviceManager, configParams, a_ShareObjects);
    }

    /**
     * On service on upgrade.
     */
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    /**
     * Create the sync manager.
     * @param serviceManager service manager
     * @param configParams application configuration parameters
     * @param a_ShareObjects share object from other service components
     */
    public void create(final IServiceManager serviceManager, final Map<String, String> configParams,
                       final Map<String, ShareObject> a_ShareObjects) {
        int timeOutDelay = 60 * 1000; // 1 min
        int msgMaxSize = 10 * 1000; // 10 Ko
        int retryNumber = 1; // 1 retry
        int retryDelay = 500; // 500 ms
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP", TAG + "BSYNCMANAGER CREATE");
        }
        mContext = serviceManager.getContext();
        new AppConfig(mContext.getResources());

        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncManagerWakeLock");
        mWakeLock.setReferenceCounted(false);

        mSyncCaresBatteryLevel =
            Boolean.parseBoolean(configParams.get("StopSyncLowBattery"));
        mSimSwapManagement =
            Boolean.parseBoolean(configParams.get("SimSwap"));
        mAccountLogin = configParams.get("AccountLogin");
        mAccountPassword = configParams.get("AccountPassword");

        String nativSyncAdaperActivated = configParams.get("NatifSyncAdapter");
        if (nativSyncAdaperActivated != null && nativSyncAdaperActivated.equalsIgnoreCase("true")) {
            mUseNatifSyncAdapter = true;
            mSyncAdapterInterfaces = SyncAdapterFactory.getInstance(mContext, this);
        }
        mRefreshIfEmpty = true;
        String refreshIfEmptyConf = configParams.get("RefreshIfEmpty");
        if (refreshIfEmptyConf != null) {
            mRefreshIfEmpty = Boolean.parseBoolean(refreshIfEmptyConf);
        }
        mManageEmptyPhoneType = false;
        String manageEmptyPhoneTypeConf = configParams.get("ManageEmptyPhoneType");
        if (manageEmptyPhoneTypeConf != null) {
            mManageEmptyPhoneType = Boolean.parseBoolean(manageEmptyPhoneTypeConf);
        }

        String minintervalConf = configParams.get("SyncRetryMinInterval");
        if (minintervalConf != null) {
            mRetrySyncMinInterval = Long.parseLong(minintervalConf) * ONE_MIN_INTERVAL;
        }
        
        // Default timeOut delay = 1 min.
        String timeOutDelayConf = configParams.get("SyncConnectionTimeout");
        if (timeOutDelayConf != null) {
            timeOutDelay = Integer.parseInt(timeOutDelayConf);
        }

        // Default message max size = 10 Ko.
        String msgMaxSizeConf = configParams.get("MaxMsgSize");
        if (msgMaxSizeConf != null) {
            msgMaxSize = Integer.parseInt(msgMaxSizeConf);
        }

        // Default connection retry number = 1.
        String retryNumberConf = configParams.get("SyncConnectionRetries");
        if (retryNumberConf != null) {
            retryNumber = Integer.parseInt(retryNumberConf);
        }

        // Default connection retry delay = 500 ms.
        String retryDelayConf = configParams.get("RetryDelay");
        if (retryDelayConf != null) {
            retryDelay = Integer.parseInt(retryDelayConf);
        }

        String useErrorNotification = configParams.get("NotifyUserOnSyncError");
        if (useErrorNotification != null && useErrorNotification.equalsIgnoreCase("true")) {
            mNotifyUserOnSyncError = true;
        }

        // User prompts management
        mUiFromService = new UiFromService(mContext);

        // Get the connectors factory
        mConnectorFactory = getConnectorFactory();
        
        // Create the remote sync manager.
        mRemoteSyncManager = new BSyncLauncher(mContext,
                Boolean.parseBoolean(configParams.get("EnableAuthMD5")), mProductLine,
                "en", 2, mConnectorFactory, this,
                Boolean.parseBoolean(configParams.get("WhiteMark")),
                timeOutDelay, msgMaxSize, retryNumber, retryDelay);
        
        // Provide HTTP Headers to built
        mRemoteSyncManager.getSyncInfos().setHttpParams(this);
        
        // Create the Notification Manager.
        mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Check if account exists or not. If not, create it.
        checkAccount();
        TVoxSyncAccount.setSyncing(mContext, false);

        // Network management.
        mPhoneStateShareObject = (BPhoneStateManager.PhoneStateShareObject)a_ShareObjects.get("PhoneStateShareObject");
        ((IServiceManager)mContext).registerNetworkEvent(this);
        registerContentObserver();

        mSyncShareObject = new SyncShareObject(SYNC_SHARE_OBJECT, this);
    }

    /**
     * Open the service component.
     */
    public void open() {
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP", TAG + "BSYNCMANAGER OPEN");
        }
        if (mUseNatifSyncAdapter) {
            mSyncAdapterInterfaces.open(mContext);
        }
    }

    /**
     * Destroy the service component.
     */
    public void onDestroy() {
        close();
    }

    /**
     * Return the object shared with the other service components.
     * @return the share object of the sync manager
     */
    public ShareObject getShareObject() {
        return mSyncShareObject;
    }

    /**
     * Return the binder of the native sync adapter.
     * @param intent the intent of binding
     * @return the binder of the native sync adapter, or null if it is not used
     */
    public IBinder onBind(final Intent intent) {
        return (mSyncAdapterInterfaces != null) ? mSyncAdapterInterfaces.getBinder(intent) : null;
    }

    /**
     * Return if the service component has started successfully or not.
     * @return always true
     */
    public boolean isStarted() {
        return true;
    }

    /**
     * Resume last sync according to specific parameters.
     */
    public void resumeLastSync() {
        if (mOngoingSyncParam != null) {
            Intent intent = new Intent(ACTION_START_SYNC);
            intent.putExtra(SYNC_CMD, mOngoingSyncParam.SyncCmd);
            intent.putExtra(SYNC_SERVICE_DATABASES, mOngoingSyncParam.DbIds);
            intent.putExtra(SYNC_MODES, mOngoingSyncParam.SyncModes);
            intent.putExtra(SYNC_SERVICE_RESUME, true);
            intent.putExtra(SYNC_SERVICE_ROAMING, mOngoingSyncParam.Roaming);
            intent.putExtra(SYNC_SERVICE_SYNC_TYPE, mOngoingSyncParam.SyncType);
            intent.putExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, mOngoingSyncParam.StopIfNoChange);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Show the user visible notification.
     * @param a_Msg Message to be displayed.
     */
    public void showNotification(final CharSequence a_Msg) {
        if (mMyNotificationProgressBar == null) {
            mMyNotificationProgressBar =
                new MyNotificationProgressBar(R.drawable.icon_status_bar, a_Msg, System.currentTimeMillis());
        } else {
            mMyNotificationProgressBar.when =  System.currentTimeMillis();
        }
        mMyNotificationProgressBar.setLatestEventInfo(mContext,
                mContext.getResources().getString(R.string.service_sync_label), a_Msg, getPendingIntent(true, 0));
        mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar);
    }

    /**
     * Show the simple warning notifications when sync could not be launch.
     * @param a_Msg Message to be displayed.
     * @param a_RetCode the error code
     */
    public void showSimpleNotification(final CharSequence a_Msg, final int a_RetCode) {
        Notification notification = new Notification(R.drawable.icon_status_bar_warning, a_Msg, 0);
        notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg, getPendingIntent(false, a_RetCode));
        mNotificationManager.notify(R.string.app_name, notification);
    }

    /**
     * Hide the simple notification.
     */
    public void hideSimpleNotification() {
        mNotificationManager.cancel(R.string.app_name);
    }

    /**
     * Hide the user visible notifications.
     */
    public void hideNotification() {
        mNotificationManager.cancel(R.string.service_sync_started);
    }

    /**
     * Register the receiver for the sync service actions.
     */
    protected void registerContentObserver() {
        IntentFilter oIntentFilter = new IntentFilter(ACTION_START_SYNC);
        oIntentFilter.addAction(ACTION_STOP_SYNC);
        oIntentFilter.addAction(ACTION_CLEAN_SERVICE);
        oIntentFilter.addAction(ACTION_RESUME_LAST_SYNC);
        oIntentFilter.addAction(ACTION_CONTACT_MODIFIED);
        oIntentFilter.addAction(ACTION_HIDE_NOTIFICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(this, oIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(this, oIntentFilter);
        }
        mRegistered = true;
    }

    /**
     * Unregister the receiver for the sync service actions.
     */
    private void unregisterContentObserver() {
        if (mRegistered) {
            mContext.unregisterReceiver(this);
            mRegistered = false;
        }
    }

    /**
     * Close the sync manager and the service component.
     */
    public void close() {
        ((IServiceManager)mContext).unregisterNetworkEvent(this);
        unregisterContentObserver();
        mHandler.removeCallbacks(mManageEventThread);
    }

    /**
     * Handle the actions sent to the sync service.
     * @param a_Context The application context
     * @param a_Intent The intent to handle
     */
    @Override
    public void onReceive(final Context a_Context, final Intent a_Intent) {
        if (a_Intent.getAction().equalsIgnoreCase(ACTION_START_SYNC)) {
            // The sync is started in a separate thread so that the receiver
            // is not blocked.
            Thread oRequestSyncThread = new Thread(new Runnable() {
                public void run() {
                    // Use the native sync adapter management only
                    // if it is the contact sync.
                    if (mUseNatifSyncAdapter && mSyncAdapterInterfaces != null) {
                        int[] oDbIds = a_Intent.getIntArrayExtra(BSyncManager.SYNC_SERVICE_DATABASES);
                        int[] oSyncModes =
                            a_Intent.getIntArrayExtra(BSyncManager.SYNC_MODES);
                        if ((oDbIds != null) && (oDbIds.length == 1)
                            && (oDbIds[0] == getContactDBId())) {
                            a_Intent.removeExtra(BSyncManager.SYNC_SERVICE_DATABASES);
                            a_Intent.removeExtra(BSyncManager.SYNC_MODES);
                            if (oSyncModes != null && oSyncModes.length > 0) {
                                a_Intent.putExtra(BSyncManager.SYNC_SERVICE_MODE, oSyncModes[0]);
                            }
                            requestSync(a_Intent);
                        } else {
                            startSync(a_Intent);
                        }
                    } else {
                        startSync(a_Intent);
                    }
                }
            });
            oRequestSyncThread.setName("StartSync");
            oRequestSyncThread.start();
        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_STOP_SYNC)) {
            if (mSyncStarted) {
                stopSync(a_Intent.getBooleanExtra(PARAM_CLOSE_CONNECTION, true));
            }
        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESUME_LAST_SYNC)) {
            resumeLastSync();
        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_CLEAN_SERVICE)) {
            cleanMapping();
            cleanPersistentInfos();
        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_CONTACT_MODIFIED)) {
            if (isSynclaunchedOnContactModification()) {
                Thread oStartSyncThread = new Thread(new Runnable() {
                    public void run() {
                        startContactSync(202, false, true);
                    }
                });
                oStartSyncThread.setName("StartSync");
                oStartSyncThread.start();
            }
        } else  if (a_Intent.getAction().equalsIgnoreCase(ACTION_HIDE_NOTIFICATION)) {
            if (a_Intent.getBooleanExtra(PARAM_SIMPLE_NOTIF, false)) {
                hideSimpleNotification();
            } else {
                hideNotification();
            }
        }
    }

    /**
     * Stop the current sync.
     * @param a_ForceCloseConnection A hint that tells if the connection should also be force closed by this call.
     */
    public void stopSync(final boolean a_ForceCloseConnection) {
        if (AppConfig.DEBUG) {
            Log.v("MOBILEBACKUP_SRV", TAG + "stopSync ");
        }
        if (mSyncStarted) {
            mSyncStopping = true;
            mRemoteSyncManager.stopSync(a_ForceCloseConnection, true);
        }
    }

    /**
     * Wait the end of the current sync.
     */
    public void waitEndSync() {
        if (mSyncStarted) {
            mWaiting = true;
            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV", TAG + "startSync - sync already started, wait the end");
            }
            // the current sync is not closed, wait the end
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                if (!mSyncStarted) {
                    break;
                }
            }
            mWaiting = false;
        }
    }

    /**
     * Start the sync.
     * @param a_Intent The intent containing the data to sync
     */
    private synchronized void startSync(final Intent a_Intent) {
        TSyncParam oSyncParam;
        if (AppConfig.DEBUG) {
            Log.i("MOBILEBACKUP_SRV", TAG + "startSync - " + a_Intent.toString());
        }
        oSyncParam = new TSyncParam(a_Intent);
        if (!mSyncStopping && mSyncStarted) {
            if (AppConfig.DEBUG) {
                Log.i("MOBILEBACKUP_SRV", TAG + "startSync - sync already started");
            }
            mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START)
                                   .putExtra(SYNC_RET_ERROR, 8219)
                                   .putExtra(SYNC_DBS, oSyncParam.DbIds)
                                   .putExtra(SYNC_MODES, oSyncParam.SyncModes)
                                   .putExtra(SYNC_COOKIES, oSyncParam.Cookie));
        } else {
            mSyncStopping = false;
            mSyncParam = oSyncParam;
            if (AppConfig.DEBUG) {
                Log.i("MOBILEBACKUP_SRV", TAG + "startSync - " + mSyncParam.SyncCmd + " - " + mSyncParam.SyncModes.toString());
            }
            if (mWaiting) {
                if (AppConfig.DEBUG) {
                    Log.i("MOBILEBACKUP_SRV", TAG + "startSync - sync already waiting");
                }
                mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START)
                                       .putExtra(SYNC_RET_ERROR, 8219)
                                       .putExtra(SYNC_DBS, oSyncParam.DbIds)
                                       .putExtra(SYNC_MODES, oSyncParam.SyncModes)
                                       .putExtra(SYNC_COOKIES, oSyncParam.Cookie));

            } else {
                // the current sync is not closed, wait the end
                waitEndSync();
                if (mSyncStopping) {
                    if (AppConfig.DEBUG) {
                        Log.i("MOBILEBACKUP_SRV", TAG + "startSync - sync stopped");
                    }
                    mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START)
                                           .putExtra(SYNC_RET_ERROR, 8197)
                                           .putExtra(SYNC_DBS, oSyncParam.DbIds)
                                           .putExtra(SYNC_MODES, oSyncParam.SyncModes)
                                           .putExtra(SYNC_COOKIES, oSyncParam.Cookie));
                } else {
                    mSyncStarted = true;
                    if (!checkAccount()) {
                        if (AppConfig.DEBUG) {
                            Log.i("MOBILEBACKUP_SRV", TAG + "startSync - no account we do nothing");
                        }
                        mSyncStarted = false;
                        mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START)
                                                .putExtra(SYNC_RET_ERROR, 8205)
                                                .putExtra(SYNC_DBS, oSyncParam.DbIds)
                                                .putExtra(SYNC_MODES, oSyncParam.SyncModes)
                                                .putExtra(SYNC_COOKIES, oSyncParam.Cookie));
                    } else {
                        // If this is an automatic retry of the sync.
                        if (oSyncParam.RetrySync) {
                            // Check if the event may be taken into account.
                            if (mLastRetrySyncTime > 0
                                 && (System.currentTimeMillis() - mLastRetrySyncTime) < mRetrySyncMinInterval) {
                                mSyncStarted = false;
                                mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START)
                                                        .putExtra(SYNC_RET_ERROR, 8219)
                                                        .putExtra(SYNC_DBS, oSyncParam.DbIds)
                                                        .putExtra(SYNC_MODES, oSyncParam.SyncModes)
                                                        .putExtra(SYNC_COOKIES, oSyncParam.Cookie));
                                return;
                            } 
                            mLastRetrySyncTime = System.currentTimeMillis();
                        }
                        
                        int iRet = canLaunchSync(oSyncParam.Roaming, mSyncParam.SyncType != SYNC_TYPE_MANUAL);
                        if (iRet == 0) {
                            launchSync(mSyncParam);
                            mContext.sendBroadcast(new Intent(ACTION_SYNC_STARTED)
                                                    .putExtra(SYNC_COOKIES, oSyncParam.Cookie)
                                                    .putExtra(SYNC_SERVICE_ITEM_LUID, oSyncParam.ItemLuid));
                        } else {
                            if (AppConfig.DEBUG) {
                                Log.i("MOBILEBACKUP_SRV", TAG + "startSync - cannot launch the sync");
                            }
                            mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START)
                                                    .putExtra(SYNC_RET_ERROR, iRet)
                                                    .putExtra(SYNC_DBS, oSyncParam.DbIds)
                                                    .putExtra(SYNC_MODES, oSyncParam.SyncModes)
                                                    .putExtra(SYNC_COOKIES, oSyncParam.Cookie));
                            mSyncStarted = false;
                            SyncProvider.saveHistory(mContext, 0, System.currentTimeMillis(), 0,
                                    mSyncParam.SyncModes[0], mSyncParam.SyncType != SYNC_TYPE_MANUAL, iRet, 0, null, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Return the modification number.
     * @return the modification number
     */
    public int getModificationNb() {
        return SyncLauncher.getNumberOfChanges(mContext, getConnectorFactory(), new TPimConnectorParameters(mContext, null), getContactDBId());
    }

    /**
     * Start the contact sync with specific sync mode, resume mode and stop the
     * sync if no change, and wait for its end.
     * @param a_Extras The intent extras containing parameters
     */
    public void startContactSync(final Bundle a_Extras) {
        boolean bRoaming = syncWhileRoaming();
        Intent oIntent = new Intent(ACTION_START_SYNC)
                         .putExtra(SYNC_CMD, SYNC_CMD_MULTI_DBS)
                         .putExtra(SYNC_SERVICE_DATABASES, new int[]{ getContactDBId() }); // We use the Contact DB id as default database Id
        if (a_Extras != null) {
            
            int nCmd = a_Extras.getInt(BSyncManager.SYNC_CMD, -1);
            if (nCmd == -1) {
                a_Extras.putInt(BSyncManager.SYNC_CMD, SYNC_CMD_MULTI_DBS);
            }
            if (!a_Extras.containsKey(BSyncManager.SYNC_SERVICE_RESUME)) {
                a_Extras.putBoolean(BSyncManager.SYNC_SERVICE_RESUME, true);
            }
            a_Extras.putBoolean(BSyncManager.SYNC_SERVICE_ROAMING, bRoaming);
            nCmd = a_Extras.getInt(BSyncManager.SYNC_SERVICE_SYNC_TYPE, -1);
            if (nCmd == -1) {
                a_Extras.putInt(BSyncManager.SYNC_SERVICE_SYNC_TYPE, SYNC_TYPE_CLIENT_ALERT);
            }

            a_Extras.putBoolean(BSyncManager.SYNC_SERVICE_RETRY_SYNC, false);
            
            if (!a_Extras.containsKey(BSyncManager.SYNC_SERVICE_STOP_IF_NO_CHANGE)) {
                boolean bStopIfNotChange = true;
                if (a_Extras.containsKey(ContentResolver.SYNC_EXTRAS_MANUAL)) {
                    bStopIfNotChange = !a_Extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL);
                } else if (a_Extras.containsKey(ContentResolver.SYNC_EXTRAS_UPLOAD)) {
                    bStopIfNotChange = a_Extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD);
                }
                a_Extras.putBoolean(BSyncManager.SYNC_SERVICE_STOP_IF_NO_CHANGE, bStopIfNotChange);
            }
            oIntent.putExtra(BSyncManager.SYNC_MODES, new int[] {
                                a_Extras.getInt(BSyncManager.SYNC_SERVICE_MODE, 200)
                             });
            oIntent.putExtras(a_Extras);
        } else {
            oIntent.putExtra(BSyncManager.SYNC_MODES, new int[] { 200 });
            oIntent.putExtra(BSyncManager.SYNC_SERVICE_RESUME, true);
            oIntent.putExtra(BSyncManager.SYNC_SERVICE_ROAMING, bRoaming);
            oIntent.putExtra(BSyncManager.SYNC_SERVICE_SYNC_TYPE, SYNC_TYPE_CLIENT_ALERT);
            oIntent.putExtra(BSyncManager.SYNC_SERVICE_RETRY_SYNC, false);
            oIntent.putExtra(BSyncManager.SYNC_SERVICE_STOP_IF_NO_CHANGE, true);
        }
        startSync(oIntent);
        while (true) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            if (!mSyncStarted) {
                break;
            }
        }
    }

    /**
     * Start the contact sync with the given parameters.
     *  @param a_SyncMode mode like SERVER_INIT/TWO_WAY etc.
     *  @param a_Resume Tells if the operations are done through a resume or not.
     *  @param a_StopIfNoChange Tells if a sync without modification should be stopped or not.
     */
    public void startContactSync(final int a_SyncMode, final boolean a_Resume, final boolean a_StopIfNoChange) {
        Intent oIntent = new Intent(ACTION_START_SYNC)
                         .putExtra(SYNC_CMD, SYNC_CMD_MULTI_DBS)
                         .putExtra(SYNC_SERVICE_DATABASES, new int[]{ getContactDBId() })
                         .putExtra(SYNC_MODES, new int[] { a_SyncMode })
                         .putExtra(BSyncManager.SYNC_SERVICE_RESUME, a_Resume)
                         .putExtra(BSyncManager.SYNC_SERVICE_ROAMING, syncWhileRoaming())
                         .putExtra(BSyncManager.SYNC_SERVICE_SYNC_TYPE, SYNC_TYPE_CLIENT_ALERT)
                         .putExtra(BSyncManager.SYNC_SERVICE_RETRY_SYNC, false)
                         .putExtra(BSyncManager.SYNC_SERVICE_STOP_IF_NO_CHANGE, a_StopIfNoChange);
        startContactSync(oIntent.getExtras());
    }

    /**
     * Method to stop the sync.
     * @return The return code for the request.
     */
    public int stopSync() {
        stopSync(false);
        return 0;
    }

    /**
     * Start the current sync with the given databases.
     * @param a_DbIds The databases to backup or restore.
     * @param a_SyncModes The mode of sync. The size of the databases array and
     *            the size of the mode's array must correspond.
     * @param a_Resume Tells if the operations are done through a resume or not.
     * @param a_StopIfNoChange Tells if a sync without modification should be stopped or not.
     * @return the error code of the sync request
     */
    protected int startSync(final int[] a_DbIds, final int[] a_SyncModes,
                            final boolean a_Resume, final boolean a_StopIfNoChange) {
        int iRetCode;
        boolean bSlowSync = false;

        // The two parameters have to be treated as one identifying the
        // databases to sync and their modes.
        if (a_DbIds == null || a_DbIds.length == 0) {
            return 8194;
        }
        if (a_SyncModes == null || a_SyncModes.length == 0) {
            return 8194;
        }

        setSyncType(mRemoteSyncManager, a_SyncModes);

        String[] databasesNames = getDatabasesNames(a_DbIds);
        Object[] connectorsParams = getConnectorParams(a_DbIds);

        // Explore all modes to check if the sync is slow.
        for (int mode : a_SyncModes) {
            if (PARSERENUM.SyncMode.isSlowMode(mode)) {
                bSlowSync = true;
                break;
            }
        }
        // Launch the sync according to parameters and the DB(s) to
        // sync.
        iRetCode = mRemoteSyncManager.startSync(a_DbIds, a_SyncModes,
                                                databasesNames, connectorsParams, (String[][])null,
                                                (!a_Resume) & bSlowSync, a_StopIfNoChange,
                                                false, false, !a_Resume, false,
                                                BPhoneStateManager.isWifiNetWork(mContext));
        
        if (iRetCode == 8196) {
            mSyncSuspended = true;
        } else if (iRetCode != 8197) {
            mSyncSuspended = false;
        }

        if (AppConfig.DEBUG) {
            Log.v("MOBILEBACKUP_SRV", TAG + "startSync - return " + iRetCode);
            if (iRetCode == 8210) {
                Log.v("MOBILEBACKUP_SRV", TAG + "startSync failed - UNKNOWN_DEVICE");
            } else if (iRetCode == 8209) {
                Log.v("MOBILEBACKUP_SRV", TAG + "startSync failed - BAD_AUTHENTICATION");
            }
        }
        mHandler.removeCallbacks(mManageEventThread);
        hideNotification(mContext, false);
        return iRetCode;
    }

    /**
     * Internal sync engine events listener.
     * @param a_nSyncState State of the sync.
     * @param a_nDbId  The Id of the database being synced to which this state corresponds.
     * @param a_sParam For some states, this parameter may be used to get an additional information.
     * @param a_lParam1 Generic parameter that depends on the state.
     * @param a_lParam2 Generic parameter that depends on the state.
     * @param a_lParam3 Generic parameter that depends on the state.
     * @param a_lParam4 Generic parameter that depends on the state.
     * @return a boolean indicator
     */
    public boolean event(int a_nSyncState,
                         int a_nDbId,
                         String a_sParam,
                         long a_lParam1,
                         long a_lParam2,
                         long a_lParam3,
                         long a_lParam4) {
        if (mHandler != null && mManageEventThread != null) {
            // Reuse the runnable if the previous event has been handled,
            // otherwise create a new one.
            if (mManageEventThread.mFinished) {
                mManageEventThread.mFinished = false;
            } else {
                mManageEventThread = new ManageEventThread();
            }
            mManageEventThread.mnSyncState =  a_nSyncState;
            mManageEventThread.mnDbId = a_nDbId;
            mManageEventThread.msParam = a_sParam;
            mManageEventThread.mlParam1 = a_lParam1;
            mManageEventThread.mlParam2 = a_lParam2;
            mManageEventThread.mlParam3 = a_lParam3;
            mManageEventThread.mlParam4 = a_lParam4;

            mHandler.post(mManageEventThread);
        }
        return true;
    }
    /**
     * Broadcast the sync event state.
     * @param a_nSyncState State of the sync.
     * @param a_nDbId  The Id of the database being synced to which this state corresponds.
     * @param a_sParam For some states, this parameter may be used to get an additional information.
     * @param a_lParam1 Generic parameter that depends on the state.
     * @param a_lParam2 Generic parameter that depends on the state.
     * @param a_lParam3 Generic parameter that depends on the state.
     * @param a_lParam4 Generic parameter that depends on the state.
     * @return a boolean indicator
     */
    public boolean eventThread(int a_nSyncState,
                               int a_nDbId,
                               String a_sParam,
                               long a_lParam1,
                               long a_lParam2,
                               long a_lParam3,
                               long a_lParam4) {
        Intent oIntent = new Intent(ACTION_SYNC_STATE);
        oIntent.setPackage(mContext.getPackageName());
        oIntent.putExtra(SYNC_STATE, a_nSyncState);
        switch (a_nSyncState) {
        case 4: // sending items
            if (AppConfig.DEBUG) {
                Log.w("MOBILEBACKUP_SRV", TAG + "CLIENTENUM.SyncState.SENDING_ITEMS - a_sParam"
                      + a_sParam + " a_lParam1 " + a_lParam1 + " a_lParam2 " + a_lParam2);
            }
            oIntent.putExtra(ITEM_NAME, a_sParam);
            oIntent.putExtra(CURRENT_ITEM, a_lParam3);
            oIntent.putExtra(CURRENT_SIZE, a_lParam1);
            oIntent.putExtra(SIZE, a_lParam2);
            break;
        case 5: // receiving items
            oIntent.putExtra(ITEM_NAME, a_sParam);
            oIntent.putExtra(CURRENT_ITEM, a_lParam3);
            oIntent.putExtra(CURRENT_SIZE, a_lParam1);
            oIntent.putExtra(SIZE, a_lParam2);
            if (AppConfig.DEBUG) {
                Log.w("MOBILEBACKUP_SRV", TAG + "CLIENTENUM.SyncState.SENDING_ITEMS - a_sParam"
                      + a_sParam + " a_lParam1 " + a_lParam1 + " a_lParam2 " + a_lParam2);
            }
            break;
        case 12:
            oIntent.putExtra(ITEM_COUNT, a_lParam1);
            oIntent.putExtra(SIZE, a_lParam2);
            oIntent.putExtra(DATABASE_ID, a_lParam3);
            break;
        case 13:
            oIntent.putExtra(ITEM_COUNT, a_lParam1);
            oIntent.putExtra(SIZE, a_lParam2);
            oIntent.putExtra(DATABASE_ID, a_lParam3);
            break;
        case 22: // new version available
            setNewVersionAvailable();
            break;
        case 23: // token must be renewed
            showSimpleNotification(mContext.getText(R.string.sync_renew_token), 8209);
            break;
        default:
            break;
        }
        mContext.sendBroadcast(oIntent);
        return true;
    }

    /**
     * Check if the account information is correct.
     * @return true if the account is correct, else false.
     */
    protected boolean checkAccount() {
        TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(mContext, 0);
        if (oSyncAccount == null) {
            oSyncAccount = new TVoxSyncAccount(mAccountLogin, mAccountPassword,
                                               getSyncServerUrl(), getSyncServerUrlWifi(), getServiceStatusServerUrl(),
                                               getContactDBName(), AppConfig.SYNC_WHILE_ROAMING, AppConfig.SYNC_OVER_WIFI, false);
            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV", TAG + "checkAccount - create account");
            }
            oSyncAccount.create(mContext);
        } else if (oSyncAccount.SyncServerUrl == null || oSyncAccount.SyncServerUrl.length() == 0) {
            oSyncAccount.SyncServerUrl = getSyncServerUrl();
            oSyncAccount.save(mContext);
        } else if (oSyncAccount.SyncServerUrlWifi == null || oSyncAccount.SyncServerUrlWifi.length() == 0) {
            oSyncAccount.SyncServerUrlWifi = getSyncServerUrlWifi();
            oSyncAccount.save(mContext);
        }

        // Check if a Voxsync account has been defined for contact type.
        oSyncAccount = TVoxSyncAccount.getDefault(mContext, 1);
        if (oSyncAccount != null && oSyncAccount.Username != null && oSyncAccount.Label != null) {
            // Check if the voxsync account exists.
            final ContactAccount oContactAccount = ContactAccountFactory.createEmpty(mContext);
            oContactAccount.name = oSyncAccount.Username;
            oContactAccount.type = oSyncAccount.Label;
            if (!oContactAccount.exist()) {
                // The account does not exist, so we have to inactivate the AutoSync.
                mContext.sendBroadcast(new Intent(ACTION_ENABLE_AUTO_SYNC).putExtra(PARAM_VALUE, false));
                return false;
            }
        }
        return true;
    }

    /**
     * Check if the sync can be launched.
     * @param a_SyncWhileRoaming allow to sync while roaming
     * @param a_AutoSync if the sync is auto or manual
     * @return return the int code indicating what is the status of the network
     */
    public int canLaunchSync(final boolean a_SyncWhileRoaming, final boolean a_AutoSync) {
        if (AppConfig.DEBUG) {
            Log.v("MOBILEBACKUP_SRV", TAG + "canLaunchSync");
        }
        if (isFirstUse()) {
            if (AppConfig.DEBUG) {
                Log.w("MOBILEBACKUP_SRV", TAG + "canLaunchSync - isFirstUse");
            }

            if (mNotifyUserOnSyncError) {
                showSimpleNotification(mContext.getResources().getString(R.string.sync_first_use), 8228);
                if (mUiFromService != null) {
                    mUiFromService.makeText(mContext, mContext.getResources().getString(R.string.sync_first_use_toast), Toast.LENGTH_SHORT);
                }
            }
            return 8228;
        }
        if (mSimSwapManagement && mPhoneStateShareObject.getSimSwapped()) {
            if (AppConfig.DEBUG) {
                Log.w("MOBILEBACKUP_SRV", TAG + "canLaunchSync - SIM has been swapped");
            }
            if (mNotifyUserOnSyncError) {
                showSimpleNotification(mContext.getResources().getString(R.string.sim_swap), 8221);
                if (mUiFromService != null) {
                    mUiFromService.makeText(mContext, mContext.getResources().getString(R.string.sim_swap_toast), Toast.LENGTH_SHORT);
                }
            }
            return 8221;
        }
        hideSimpleNotification();
        if (mSyncCaresBatteryLevel && BatteryExManager.isBatteryLevelBad()) {
            if (AppConfig.DEBUG) {
                Log.w("MOBILEBACKUP_SRV", TAG + "canLaunchSync - Battery level is too low");
            }
            return 8227;
        }
        if (!mPhoneStateShareObject.getConnected()) {
            if (AppConfig.DEBUG) {
                Log.w("MOBILEBACKUP_SRV", TAG + "canLaunchSync - No Connectivity");
            }
            return 8218;
        }

        // check if a connexion over WiFi and/or roaming is available
        if ((syncOverWifi() && BPhoneStateManager.isWifiNetWork(mContext))
            || a_SyncWhileRoaming || !mPhoneStateShareObject.getRoaming()) {
            if (!syncOverWifi() && BPhoneStateManager.isWifiNetWork(mContext)) {
                if (AppConfig.DEBUG) {
                    Log.w("MOBILEBACKUP_SRV", TAG + "canLaunchSync - Wifi is activated");
                }
                return 8217;
            }
            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV", TAG + "canLaunchSync = true");
            }
            return 0;
        }
        if (AppConfig.DEBUG) {
            Log.w("MOBILEBACKUP_SRV", TAG + "canLaunchSync - NetWork is roaming");
        }
        return 8216;
    }

    /**
     * Clean the mapping entries corresponding to a list of databases.
     * @param a_DbIds list of databases to be cleaned up.
     */
    public void cleanMapping(final int[] a_DbIds) {
        mRemoteSyncManager.removeMapping(a_DbIds);
    }

    /**
     * Clean the mapping entries of the contact database.
     */
    public void cleanMapping() {
        mRemoteSyncManager.removeMapping(new int[]{ getContactDBId() });
    }

    /**
     * Clean client persistent information.
     */
    public void cleanPersistentInfos() {
        mRemoteSyncManager.cleanPersistentInfos();
    }

    /**
     * Indicate if a synchronisation is on course.
     * @return true if the synchronisation is ongoing.
     */
    public boolean isSyncing() {
        return mSyncStarted && !mSyncStopping;
    }

    /**
     * Handle the network event.
     */
    public void networkSwitch() {
    }

    /**
     * React on disconnection event.
     */
    public void networkDisConnected() {
        if (AppConfig.DEBUG) {
            Log.v("MOBILEBACKUP_SRV", TAG + "networkDisConnected");
        }
        if (isSyncing()) {
            mSyncSuspended = true;
            stopSync(mContext, true);
        }
    }

    /**
     * React on connection event.
     */
    public void networkConnected() {
        if (AppConfig.DEBUG) {
            Log.v("MOBILEBACKUP_SRV", TAG + "networkConnected");
        }
        boolean bStoppedOnWifiConnection = false;
        boolean bStoppedOnRoamingNetwork = false;
        if (!syncOverWifi() && BPhoneStateManager.isWifiNetWork(mContext)) {
            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV", TAG + "networkConnected WIFI network stop the sync");
            }
            stopSync(mContext, true);
            bStoppedOnWifiConnection = true;
        }
        if (!syncWhileRoaming() && (mPhoneStateShareObject != null) && mPhoneStateShareObject.getRoaming()) {
            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV", TAG + "networkConnected Roaming network stop the sync");
            }
            stopSync(mContext, true);
            bStoppedOnRoamingNetwork = true;
        }
        if (mSyncSuspended) {
            if (!bStoppedOnWifiConnection && !bStoppedOnRoamingNetwork) {
                resumeLastSync();
            }
            mSyncSuspended = false;
        }
    }

    /**
     * React on bad battery level event.
     */
    public void batteryLevelBad() {
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV", TAG + "batteryLevelBad");
        }

        if (isSyncing()) {
            if (mSyncCaresBatteryLevel) {
                if (AppConfig.DEBUG) {
                    Log.d("MOBILEBACKUP_SRV", TAG + "batteryLevelBad stopping current sync");
                }
                stopSync(false);
            } else {
                if (AppConfig.DEBUG) {
                    Log.w("MOBILEBACKUP_SRV", TAG + "batteryLevelBad no setting stop sync when battery is low");
                }
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.w("MOBILEBACKUP_SRV", TAG + "batteryLevelBad no current sync");
            }
        }
    }

    /**
     * React on good battery level event.
     */
    public void batteryLevelGood() {
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV", TAG + "batteryLevelGood");
        }
    }

    /**
     * Return the list of database components.
     * @return The list of database components.
     */
    public List<IDatabaseComponent> getDatabaseComponents() {
        List<IDatabaseComponent> dbComponents = new ArrayList<IDatabaseComponent>(1);
        dbComponents.add(new SyncProvider());
        return dbComponents;
    }

    /**
     * Set the needed http header values.
     * @param a_SyncParam information about the synchronisation.
     */
    protected void setHttpHeader(final TSyncParam a_SyncParam) {
        if (mHttpHeaders == null) {
            mHttpHeaders = new HashMap<String, String>();
        } else {
            mHttpHeaders.clear();
        }
        String sSyncMode;
        switch (a_SyncParam.SyncType) {
        case BSyncManager.SYNC_TYPE_SCHEDULED:
            sSyncMode = SYNC_MODE_SCHEDULED;
            break;
        case BSyncManager.SYNC_TYPE_CLIENT_ALERT:
            sSyncMode = SYNC_MODE_CLIENT_ALERT;
            break;
        case BSyncManager.SYNC_TYPE_SERVER_ALERT:
            sSyncMode = SYNC_MODE_SERVER_ALERT;
            break;
        case BSyncManager.SYNC_TYPE_MANUAL:
        default:
            sSyncMode = SYNC_MODE_MANUAL;
            break;
        }
        mHttpHeaders.put("x-vox-syncmode", sSyncMode);
        addSpecificHttpHeader(a_SyncParam);
    }

    /**
     * Get the current HTTP headers.
     * @return The map of specifics headers items. Null if no headers are needed.
     */
    public Map<String, String> getHeaders() {
        return mHttpHeaders;
    }

    /**
     * Retrieve the user agent string the client sends, built from the
     * device build information.
     * @param context transmitted context - no use here
     * @return The User Agent used by the client.
     */
    public String getUserAgent(final Object context) {
        return Build.BRAND + "/" + Build.MODEL + "/" + Build.FINGERPRINT + "/" + Build.VERSION.RELEASE + "/SyncClient";
    }

    /**
     * Set the sync type according to synchronisation mode.
     * @param a_SyncLauncher
     *            The sync launcher related to the synchronisation.
     * @param a_SyncModes
     *            The list of synchronisation modes.
     */
    protected void setSyncType(final BSyncLauncher a_SyncLauncher, final int[] a_SyncModes) {
        String sSyncType = SYNC_TYPE_SYNC;
        int iSyncType = 2;
        // Detect the synchronisation type.
        for (int i : a_SyncModes) {
            // Restore modes
            if (i == 204 || i == 205 || i == 209 || i == 210) {
                sSyncType = SYNC_TYPE_RETORE;
                iSyncType = 1;
                break;
            }
            // Backup modes
            if (i == 202 || i == 203 || i == 207 || i == 208) {
                sSyncType = SYNC_TYPE_BACKUP;
                iSyncType = 0;
                break;
            }
        }
        a_SyncLauncher.getSyncInfos().setSyncType(sSyncType);
        a_SyncLauncher.getSyncInfos().getLastSyncInfos().setLastSyncType(iSyncType);
    }
    
    /**
     * Retrieve the syncWhileRoaming setting with the application context.
     * @return True if the device data roaming is on, false otherwise.
     */
    private boolean syncWhileRoaming() {
        return syncWhileRoaming(mContext);
    }
    /**
     * Retrieve the syncWhileRoaming setting for the associate client sync adapter.
     * @param a_Context
     *            The Application context.
     * @return True if the device data roaming is on, false otherwise.
     */
    public static boolean syncWhileRoaming(final Context a_Context) {
        boolean bRet;

        if (AppConfig.SYNC_WHILE_ROAMING) {
            long lValue = 0;
            try {
                lValue = Settings.Secure.getLong(a_Context.getContentResolver(), Settings.Secure.DATA_ROAMING);
            } catch (Settings.SettingNotFoundException e) {
                if (AppConfig.DEBUG) {
                    Log.d("MOBILEBACKUP_SRV", TAG + "syncWhileRoaming", e);
                }
            }
            bRet = (lValue == 1);
            if (AppConfig.DEBUG) {
                Log.d("MOBILEBACKUP_SRV", TAG + "syncWhileRoaming = " + bRet);
            }
        } else {
            bRet = false;
            if (AppConfig.DEBUG) {
                Log.d("MOBILEBACKUP_SRV", TAG + "syncWhileRoaming = " + bRet);
            }
        }
        return bRet;
    }

    /**
     * Runnable that forwards a sync event to eventThread.
     */
    private class ManageEventThread implements Runnable {
        /** Indicate if the current event has been handled. */
        boolean mFinished;
        /** State of the sync. */
        int mnSyncState;
        /** The Id of the database being synced to which this state corresponds. */
        int mnDbId;
        /**  For some states, this parameter may be used to get an additional information. */
        String msParam;
        /** Generic parameter that depends on the state. */
        long mlParam1;
        /** Generic parameter that depends on the state. */
        long mlParam2;
        /** Generic parameter that depends on the state. */
        long mlParam3;
        /** Generic parameter that depends on the state. */
        long mlParam4;

        public void run() {
            eventThread(mnSyncState, mnDbId, msParam, mlParam1, mlParam2, mlParam3, mlParam4);
            mFinished = true;
        }
    }

    /**
     * Object shared with the other service components to access the sync manager.
     */
    public class SyncShareObject extends ShareObject  implements SyncState {
        public SyncShareObject(final String name, final Object object) {
            super(name, object);
        }
        /**
         * Return the number of waiting modifications for the default contact database.
         * @return the number of waiting modifications
         */
        public int getModificationNumber() {
            return getModificationNb();
        }
        /**
         * Return if a sync is ongoing.
         * @return true if a sync is ongoing, else false.
         */
        public boolean getSyncing() {
            return isSyncing();
        }
        /**
         * Return the database name corresponding to the default contact database.
         * @return the database name
         */
        public String getContactDBNameEx() {
            return getContactDBName();
        }
        /**
         * Return the sync server URL for the default contact sync.
         * @return the sync server URL
         */
        public String getSyncServerUrlEx() {
            return getSyncServerUrl();
        }
        /**
         * Return the service status server URL for the default contact sync.
         * @return the service status server URL
         */
        public String getServiceStatusServerUrlEx() {
            return getServiceStatusServerUrl();
        }

        /**
         * Hide the notification.
         */
        public void hideUINotification() {
            hideNotification();
        }
        /**
         * Show the notification.
         * @param a_Msg message to display
         */
        public void showUINotification(final CharSequence a_Msg) {
            showNotification(a_Msg);
        }
        /**
         * Check the account settings.
         * @return true if the account settings are correct, false else.
         */
        public boolean checkAccountSettings() {
            return checkAccount();
        }
        /**
         * Clean the mapping table for the databases.
         * @param a_DbIds The list of databases to be cleaned up.
         */
        public void cleanMappingForDbs(final int[] a_DbIds) {
            cleanMapping(a_DbIds);
        }
        /**
         * Return the right code to allow the sync if wifi, battery level is good and so on.
         * @param a_SyncWhileRoaming allow to sync during data roaming
         * @param a_AutoSync indicate if the sync is automated or not
         */
        public int getCanLaunchSync(final boolean a_SyncWhileRoaming, final boolean a_AutoSync) {
            return canLaunchSync(a_SyncWhileRoaming, a_AutoSync);
        }
    }
    /**
     * Class containing necessary parameters to launch a sync.
     *
     */
    public class TSyncParam implements Cloneable {
        /** ID of the executed command */
        public int SyncCmd;
        /** Cookie to match a command */
        public long Cookie;
        /** Array of database identifier on which operation will be executed */
        public int[] DbIds;
        /** Array of synchronization mode to use */
        public int[] SyncModes;
        /** Number of operation */
        public int Count;
        /** Resume a sync or not */
        public boolean Resume;
        /** Launch a synchronization while roaming or not */
        public boolean Roaming;
        /** Stop sync if no modification to be sent */
        public boolean StopIfNoChange;
        /** Array of photo identifier on which operation will be executed */
        public long[] PhotoIds;
        /** Array of video identifier on which operation will be executed */
        public long[] VideoIds;
        /** Name of the folder */
        public String FolderName;
        /** Identifier of the folder */
        public String FolderGuid;
        /** Name of the item */
        public String ItemName;
        /** Luid of the item */
        public String ItemLuid;
        /** Idenrtifier of the item */
        public String ItemGuid;
        /** Optional start position to retrive thumbnails */
        public int StartPos;
        /** Optional width to retrive thumbnails */
        public int Width;
        /** Optional height to retrive thumbnails */
        public int Height;
        /** Type of the folder */
        public int Type;
        /** Type of synchronization */
        public int SyncType;
        /** Retry the sync or not. */
        public boolean RetrySync;

        /**
         * Constructs a new TSyncParam.
         * @param a_Intent An intent from which the parameters are extracted.
         */
        public TSyncParam(Intent a_Intent) {
            SyncCmd = a_Intent.getIntExtra(BSyncManager.SYNC_CMD, 0);
            Cookie = a_Intent.getLongExtra(BSyncManager.SYNC_COOKIES, 0);
            DbIds = a_Intent.getIntArrayExtra(BSyncManager.SYNC_SERVICE_DATABASES);
            SyncModes = a_Intent.getIntArrayExtra(BSyncManager.SYNC_MODES);
            Count = a_Intent.getIntExtra(BSyncManager.SYNC_SERVICE_COUNT, 0);
            Resume = a_Intent.getBooleanExtra(BSyncManager.SYNC_SERVICE_RESUME, false);
            Roaming = a_Intent.getBooleanExtra(BSyncManager.SYNC_SERVICE_ROAMING, false);
            StopIfNoChange = a_Intent.getBooleanExtra(BSyncManager.SYNC_SERVICE_STOP_IF_NO_CHANGE, false);
            PhotoIds = a_Intent.getLongArrayExtra(BSyncManager.PHOTO_IDS);
            VideoIds = a_Intent.getLongArrayExtra(BSyncManager.VIDEO_IDS);
            FolderName = a_Intent.getStringExtra(BSyncManager.SYNC_SERVICE_FOLDER_NAME);
            FolderGuid = a_Intent.getStringExtra(BSyncManager.SYNC_SERVICE_FOLDER_GUID);
            ItemName = a_Intent.getStringExtra(BSyncManager.SYNC_SERVICE_ITEM_NAME);
            ItemLuid = a_Intent.getStringExtra(BSyncManager.SYNC_SERVICE_ITEM_LUID);
            ItemGuid = a_Intent.getStringExtra(BSyncManager.SYNC_SERVICE_ITEM_GUID);
            StartPos = a_Intent.getIntExtra(BSyncManager.SYNC_SERVICE_START_POS, 0);
            Width = a_Intent.getIntExtra(BSyncManager.SYNC_SERVICE_WIDTH, 0);
            Height = a_Intent.getIntExtra(BSyncManager.SYNC_SERVICE_HEIGHT, 0);
            Type = a_Intent.getIntExtra(BSyncManager.SYNC_SERVICE_FOLDER_TYPE, -1);
            SyncType = a_Intent.getIntExtra(BSyncManager.SYNC_SERVICE_SYNC_TYPE, 0);
            RetrySync = a_Intent.getBooleanExtra(BSyncManager.SYNC_SERVICE_RETRY_SYNC, false);
        }
        /**
         * Allow to clone the data struct.
         * @return TParam
         */
        public Object clone() {
            TSyncParam oSyncParam = null;
            try {
                oSyncParam = (TSyncParam)super.clone();
                oSyncParam.SyncCmd = SyncCmd;
                oSyncParam.Cookie = Cookie;
                oSyncParam.DbIds = DbIds;
                oSyncParam.SyncModes = SyncModes;
                oSyncParam.Count = Count;
                oSyncParam.Resume = Resume;
                oSyncParam.Roaming = Roaming;
                oSyncParam.StopIfNoChange = StopIfNoChange;
                oSyncParam.PhotoIds = PhotoIds;
                oSyncParam.VideoIds = VideoIds;
                oSyncParam.FolderName = FolderName;
                oSyncParam.FolderGuid = FolderGuid;
                oSyncParam.ItemName = ItemName;
                oSyncParam.ItemLuid = ItemLuid;
                oSyncParam.ItemGuid = ItemGuid;
                oSyncParam.StartPos = StartPos;
                oSyncParam.Width = Width;
                oSyncParam.Height = Height;
                oSyncParam.Type = Type;
                oSyncParam.SyncType = SyncType;
                oSyncParam.RetrySync = RetrySync;
            } catch (CloneNotSupportedException e) {
                if (AppConfig.DEBUG) {
                    Log.d("MOBILEBACKUP_SRV", "TSyncParam - clone " + e);
                }
            }
            return oSyncParam;
        }
    }
}
