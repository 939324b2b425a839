/*
 * Sets up and drives a sync engine session for the UI. The constructor initialises the database
 * logger and device context, builds an AppSyncConfig from its arguments and the app's version
 * name, loads a BSyncInfos from it, and hands that to SyncLauncher.newInstance. startSync and
 * stopSync then work through SyncLauncher.getInstance, so the constructor must run first.
 * startSync puts the stored account credentials, server URLs and per-database entries into the
 * shared _syncInfos, then either resumes or starts the engine. The engine calls back into event,
 * which pulls progress values out by state and forwards them to the ISyncLauncherEvent listener.
 */
package com.dalvato.sync.client.launcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.config.AppSyncConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.BDataManager;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.BSyncManager;
import com.dalvato.sync.client.engine.engineclient.BUserInfos;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;
import com.dalvato.sync.client.engine.engineclient.SyncLauncher;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.engine.engineclient.TSyncInf;
import com.dalvato.sync.client.engine.engineclient.TUids;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.utils.BSyncDBLogger;

/**
 * SyncLauncher : lanceur de synchronization avec la couche plus haute (UI).
 */
public class BSyncLauncher
	implements ISyncEvent
{
    /**
     * Passed to the engine's start and resume calls and to removeSuspendedInfos, so all of them
     * use the same connector source.
     */
    private IConnectorFactory   _connectorFactory           = null;

    private Context             _context                    = null;

    /**
     * Created and loaded in the constructor and never reassigned; every public method reads or
     * changes this one instance.
     */
    private BSyncInfos          _syncInfos                  = null;

    /**
     * May be null, in which case event just returns true.
     */
    private ISyncLauncherEvent  _event                      = null;

    public BSyncLauncher(
		final Context               a_Context, 
		final boolean               a_Secure,
		final String                a_ProducName,
		final String                a_ProductLanguage,
		final int   				a_DbId,
		final IConnectorFactory     a_ConnectorFactory,
		final ISyncLauncherEvent    a_Event,
		final boolean               a_WhiteMark,
		final int                   a_SyncTimeout          ,
		final int                   a_MaxMsgSize           ,
		final int                   a_ConnectionRetries    ,
		final int                   a_RetryDelay)  
    {
        _connectorFactory = a_ConnectorFactory;
        _event = a_Event;
        _context = a_Context;

        if(AppConfig.DEBUG)
        {
        	Log.d("MOBILEBACKUP_SRV", "BSyncLauncher - build version = "+Build.VERSION.RELEASE);
        }
        if(AppConfig.DEBUG)
        {
        	Log.d("MOBILEBACKUP_SRV", "BSyncLauncher - build sdk = "+Build.VERSION.SDK);
        }
        if(AppConfig.DEBUG)
        {
        	Log.d("MOBILEBACKUP_SRV", "BSyncLauncher - build incremental = "+Build.VERSION.INCREMENTAL);
        }
        if(AppConfig.DEBUG)
        {
        	Log.d("MOBILEBACKUP_SRV", "BSyncLauncher - id = "+Build.ID);
        }
        if(AppConfig.DEBUG)
        {
        	Log.d("MOBILEBACKUP_SRV", "BSyncLauncher - device = "+Build.DEVICE);
        }
        if(AppConfig.DEBUG)
        {
        	Log.d("MOBILEBACKUP_SRV", "BSyncLauncher - board = "+Build.BOARD);
        }
        if(AppConfig.DEBUG)
        {
        	Log.d("MOBILEBACKUP_SRV", "BSyncLauncher - brand = "+Build.BRAND);
        }
        if(AppConfig.DEBUG)
        {
        	Log.d("MOBILEBACKUP_SRV", "BSyncLauncher - fingerprint = "+Build.FINGERPRINT);
        }
        if(AppConfig.DEBUG)
        {
        	Log.d("MOBILEBACKUP_SRV", "BSyncLauncher - model = "+Build.MODEL);
        }
        if(AppConfig.DEBUG)
        {
        	Log.d("MOBILEBACKUP_SRV", "BSyncLauncher - product = "+Build.PRODUCT);
        }
        if(AppConfig.DEBUG)
        {
        	Log.d("MOBILEBACKUP_SRV", "BSyncLauncher - host = "+Build.HOST);
        }
        if(AppConfig.DEBUG)
        {
        	Log.d("MOBILEBACKUP_SRV", "BSyncLauncher - model = "+Build.MODEL);
        }
        
        // Runs before DeviceFactory and BSyncInfos are set up, so the logger is in place before
        // they are used.
        BSyncDBLogger.init(new AndroidDBLogger());

        if (Build.MODEL != null &&
                (Build.MODEL.equalsIgnoreCase("google_sdk") ||
                 Build.MODEL.equalsIgnoreCase("sdk")))
        {
            // emulator
            DeviceFactory.setContext(a_Context, a_ProducName);
        }
        else
        {            
        	DeviceFactory.setContext(a_Context, a_ProducName);
        }

        // Stays "x.x.x" when the package lookup throws, because the catch below leaves it
        // unchanged.
        String version = "x.x.x";

        try
        {
            PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            version = packageInfo.versionName;
        }
        catch(Exception e)
        {
            
        }

        // DBS_SYNCED and ADAPTATIVE_DELAY start at zero; AUTH_MD5 follows the a_Secure flag, and
        // the timeout, retry and message-size limits come straight from the constructor.
        final AppSyncConfig asc = new AppSyncConfig();
        asc.DBS = a_DbId;
        asc.DBS_SYNCED = 0;
        asc.DBS_AUTO_SYNCED = "";
        asc.PRODUCT_NAME = a_ProducName;
        asc.VERSION = version;
        asc.LANGUAGE = a_ProductLanguage;
        asc.ADD_MSG_ID_PARAMETER = true;
        asc.RETRY_DELAY             = a_RetryDelay;
        asc.CONNECTION_TIME_OUT     = a_SyncTimeout;
        asc.CONNECTION_RETRIES_NUMBER = a_ConnectionRetries;
        asc.ADAPTATIVE_DELAY        = 0;
        asc.AUTH_MD5                = a_Secure;
        asc.MAX_MSG_SIZE            = a_MaxMsgSize;
        
        _syncInfos = new BSyncInfos(new BUserInfos(a_Context), asc, a_Context);
        // Loading here fills the user and last-sync infos that startSync and cleanPersistentInfos
        // read later.
        _syncInfos.load();

        SyncLauncher.newInstance(_syncInfos);
    }

    /**
     * Null-checked, unlike cleanPersistentInfos, which calls clean directly.
     */
    public void clean()
    {
        if (_syncInfos != null) _syncInfos.clean();
    }

    /**
     * Launch the synchronization.
     *
     * @param a_DbIds       Database ids involved in the synchronization
     * @param a_SyncModes   Synchronisation modes
     */
    public int startSync(
		final int[]       a_DbIds, 
		final int[]       a_SyncModes,
		final String[]    a_DbNames,
		final Object[]    a_ConnectorParam,
		final String[][]  a_Ids,
		final boolean     a_ForceSlowSync,
		final boolean     a_StopIfNoChange,
		final boolean     a_Detach, 
		final boolean     a_Light, 
		final boolean     a_NoResume, 
		final boolean     a_NoSuspend, 
		final boolean a_Wifi)
    {
    	if(AppConfig.DEBUG)
		{
    		Log.v("MOBILEBACKUP_SRV", "BSyncLauncher - StartSync");
		}
        // Marks the account as syncing; event clears this flag when it receives state 7 or 8.
        TVoxSyncAccount.setSyncing(_context, true);
        
        int DbIds = 0 ;

        // Bit flags for the engine: 2 means stop if no change, 4 means not detached, and 8 means
        // no suspend. For example, stop-if-no-change with a non-detached run and suspend allowed
        // gives 2 | 4 = 6.
        int nParams = 0 ;

        // stop if no change
        if (a_StopIfNoChange)
        {
            nParams |= 2;
        }

        // not detached
        if (!a_Detach)
        {
            nParams |= 4 ;
        }

        // no suspend
        if (a_NoSuspend)
        {
            nParams |= 8 ;
        }

        TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(_context, 0);

        BUserInfos userInfos = _syncInfos.getUserInfos();
        if (userInfos == null)
        {
            // Returns this code without starting the engine when no user infos are loaded.
            return 0x2002;
        }

        // Credentials and, below, server URLs come from the default account at index 0 on every
        // call, so account changes take effect on the next sync.
        userInfos.setLogin(syncAccount.Username);
        userInfos.setPassword(syncAccount.Password);

        _syncInfos.setSequential(true);
        _syncInfos.setWifi(a_Wifi);

        // Database ids are merged with bitwise OR, so ids {1, 4} give 5.
        for (int i = 0 ; i < a_DbIds.length ; i++)
        {
            DbIds |= a_DbIds[i] ;
        }

        _syncInfos.setSyncMlLight(a_Light) ;
        _syncInfos.setDatabasesSynced(DbIds) ;
        _syncInfos.setServerURLs(syncAccount.SyncServerUrl, syncAccount.SyncServerUrlWifi);

        // Runs before the loop below adds one entry per requested database.
        _syncInfos.getLastSyncInfos().freeDataBases();
        int index = 0 ;

        // a_SyncModes, a_DbNames and a_ConnectorParam must be at least as long as a_DbIds; index
        // always equals i. a_Ids may be null, or may have null rows, and then that database gets
        // null uids.
        for (int i = 0 ; i < a_DbIds.length ; i++)
        {
            TUids[] uids = null;

            if (a_Ids != null && a_Ids[i] != null)
            {
                uids = new TUids[a_Ids[i].length] ;
                for (int j = 0 ; j < a_Ids[i].length ; j++)
                {
                    uids[j] = new TUids();
                    uids[j].ServerUid = a_Ids[i][j] ;
                }
            }

            int syncMode ;
            if (a_ForceSlowSync)
            {
                // A forced slow sync turns the requested mode into its slow-sync form.
                syncMode = PARSERENUM.SyncMode.toSlowSync(a_SyncModes[index]) ;
            }
            else
            {
                syncMode = a_SyncModes[index] ;
            }
            
            _syncInfos.addDatabase(a_DbNames[i], a_DbIds[i], syncMode, a_ConnectorParam[i], uids);
            
            index++ ;
        }

        // manual start
        if (_syncInfos.getStartSyncMode() == 3)
        {
            _syncInfos.getLastSyncInfos().setLastSyncAuto(false) ;
        }
        else
        {
            _syncInfos.getLastSyncInfos().setLastSyncAuto(true) ;
        }

        // clean possible new version
        _syncInfos.setNewVersion(null);

        int nError ;

        // Resumes only when resuming is allowed, no slow sync is forced and the launcher reports a
        // suspended session. Otherwise it starts fresh with the same factory, callback and flags.
        if (!a_NoResume &&
        		!a_ForceSlowSync &&
        		SyncLauncher.isSuspended())
        {
        	if(AppConfig.DEBUG)
        	{
        		Log.v("MOBILEBACKUP_SRV", "BSyncLauncher - Resume");
        	}
            nError = SyncLauncher.getInstance().resume(_connectorFactory, this, nParams) ;
        }
        else
        {
        	if(AppConfig.DEBUG)
        	{
        		Log.v("MOBILEBACKUP_SRV", "BSyncLauncher - Start");
        	}
            nError = SyncLauncher.getInstance().start(_connectorFactory, this, nParams);
        }

        // The engine's code is returned unchanged.
        return nError ;
    }

    public void stopSync(boolean a_ForceCloseConnection, boolean a_SaveSuspendInfos)
    {
    	if(AppConfig.DEBUG)
		{
    		Log.v("MOBILEBACKUP_SRV", "BSyncLauncher - StopSync - "+a_SaveSuspendInfos);
		}
        // Only the force-close flag reaches the engine.
        SyncLauncher.getInstance().stop(a_ForceCloseConnection);
    }

    /**
     * Engine callback: fills the progress values that apply to the given state, then returns the
     * listener's answer.
     */
    public boolean event(int a_nSyncState, int a_nDbId, TSyncInf a_EventInf)
    {
    	if(AppConfig.DEBUG)
    	{
			StringBuffer tempBufer = new StringBuffer("event(");
			tempBufer.append("a_nSyncState=").append(a_nSyncState);
			tempBufer.append(", _nDbId=").append(a_nDbId);
			
			if (a_EventInf != null)
			{
				tempBufer
						.append(", EventInf: ")
						.append("SendedItem=").append(a_EventInf.SendedItem)
						.append(", ItemCount=").append(a_EventInf.ItemCount)
						.append(", SendedSize=").append(a_EventInf.SendedSize)
						.append(", Size=").append(a_EventInf.Size)
						.append(", Display=").append(a_EventInf.Display)
						;
			}
			else
			{
				tempBufer.append(", a_EventInf=null");
			}
			tempBufer.append(")");
			
			if (AppConfig.DEBUG)
			{
				AndroidDBLogger.debug(tempBufer.toString());
			}
    	}

        // The -1 defaults reach the listener unchanged for any state that does not set them, and
        // in states 4, 5, 12 and 13 when a_EventInf is null.
        String display = null;
        long sendedSize = -1;
        long size = -1;
        long sendedItem = -1;
        long itemCount = -1;

        switch (a_nSyncState)
        {

        case 4:
        case 5:
        {
            if (a_EventInf != null)
            {
                display = a_EventInf.Display;
                sendedSize = a_EventInf.SendedSize;
                size = a_EventInf.Size;
                sendedItem = a_EventInf.SendedItem;
                itemCount = a_EventInf.ItemCount;
                
            }

            break;
        }

        case 12:
        case 13:
        {
            if (a_EventInf != null)
            {
                // In these states the slots are reused: sendedSize carries ItemCount and
                // sendedItem carries the database id.
                sendedSize = a_EventInf.ItemCount;
                size = a_EventInf.Size;
                sendedItem = a_nDbId;
            }

            break;
        }

        case 7:
        case 8:
        {
            // States 7 and 8 end the syncing flag set in startSync.
            TVoxSyncAccount.setSyncing(_context, false);

            int nbBases = _syncInfos.getLastSyncInfos().getNbDatabases();

            for (int i = 0 ; i < nbBases ; i++)
            {
                // Only an event for database 0 clears the first-sync mark, and then it does so for
                // every database in the last sync infos.
                if (a_nDbId == 0)
                {
                    TDataBaseParameters dbParam = _syncInfos.getLastSyncInfos().getLastDatabase(i);
                    _syncInfos.unsetDatabaseFirstSync(dbParam.DbId);
                }
            }

            break;
        }

        default:
        {
            // nothing
        }

        }

        // The listener's return value is passed back to the engine; true when no listener is set.
        return _event == null ? true : _event.event(a_nSyncState, a_nDbId, display, sendedSize, size, sendedItem, itemCount);
    }

    public void removeMapping(int[] a_DbIds)
    {
        // A null array is ignored; otherwise the mapping for each id is removed in turn.
        if (a_DbIds != null)
        {
            for(int i = 0 ; i < a_DbIds.length ; i++)
            {
                BDataManager.removeMapping(_context, a_DbIds[i]);
            }
        }
    }

    public void cleanPersistentInfos()
    {
        // Clears the sync infos, the first-sync marks, the user infos and the last-sync infos in
        // that order, then drops the suspended-session data through the connector factory.
        // _syncInfos is not null-checked here.
        _syncInfos.clean();

        // reset first sync
        _syncInfos.resetFirstSync();

        // user infos
        _syncInfos.getUserInfos().clean();

        // last sync info
        _syncInfos.getLastSyncInfos().clean();

        // suspend infos
        BSyncManager.removeSuspendedInfos(_connectorFactory, _syncInfos);
    }

    public BSyncInfos getSyncInfos()
    {
        return _syncInfos;
    }

    public interface ISyncLauncherEvent
    {
        /**
         * Receives the values event prepares: a display string, sent and total size, and sent and
         * total counts, each -1 when the state does not set it.
         */
        boolean event(int a_nSyncState, int a_nDbId, String a_Str, long a_nSendedSize, long a_nSize, long a_nSendedChanges, long a_nChanges);
    }
}
