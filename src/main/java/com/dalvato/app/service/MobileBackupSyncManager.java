/*
 * Adapts the base sync manager to the contact backup product. It registers a receiver for its own
 * sync actions. Static helpers send those broadcasts, and onReceive either handles them on a new
 * thread or passes them to the base class. launchSync runs one sync on a worker thread, turns the
 * result code into preference, notification and account-flag changes, then broadcasts a
 * syncterminated intent. An account listener clears mappings, notifications and app status when
 * the configured sync account is gone, and the remaining overrides give the base class its
 * connector factory, database ids and names, URLs and flags.
 */
package com.dalvato.app.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.dalvato.MobileBackup.SyncNotificationActivity;
import com.dalvato.MobileBackup.provider.MobileBackupSyncProvider;
import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BSyncManager;
import com.dalvato.service.impl.ContactObserver;
import com.dalvato.sync.MobileBackup2.R;
import com.dalvato.sync.client.connector.factory.BConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobileBackupSyncManager extends BSyncManager implements OnAccountsUpdateListener
{

   /**
    * TAG
    */
   private static final String TAG = "MobileBackupSyncManager - ";

   /**
    * Action strings registered in registerContentObserver and handled directly in onReceive rather
    * than in the base class.
    */
   public static final  String ACTION_RESET                     = "com.dalvato.app.service.mobilebackupsyncmanager.actionreset";
   public static final  String ACTION_SHOW_ICON                 = "com.dalvato.app.service.mobilebackupsyncmanager.actionshowicon";
   public static final  String ACTION_HIDE_FIRST_NOTIFICATION   = "com.dalvato.app.service.mobilebackupsyncmanager.ACTION_HIDE_FIRST_NOTIFICATION";

   /**
    * Only written by reset(), which sets it to false and copies it into the AutoSync preference.
    */
   private boolean  _autoSync;
   /**
    * Set at the start of a launch when no sync history exists, and cleared again at the end of
    * that launch on both the success and the exception path. While it is set, a result of 0 shows
    * the first-sync notification instead of the usual success one.
    */
   private boolean  _firstSlowSync  = false;

   /**
    * Replaced with a new account object on every enableAutoSync call that finds a default sync
    * account.
    */
   private ContactAccount mAccount;
   /**
    * Obtained in onCreate and used only to add and remove this object as an accounts listener.
    */
   private AccountManager mAccountManager;
   
   /**
    * Only broadcasts ACTION_RESET. The actual reset() runs later on a new thread started by
    * onReceive in the running manager.
    */
   public static void reset(Context a_Context)
   {
      if(a_Context != null)
      {
         a_Context.sendBroadcast(new Intent(ACTION_RESET));
      }
   }
   
   /**
    * @param a_Context
    * @param a_DbIds
    * @param a_SyncModes
    * @param a_Resume
    * @param a_SyncType
    * @param a_IsRetry
    */
   public static void startSync(Context a_Context, int[] a_DbIds
         , int[] a_SyncModes, boolean a_Resume, boolean a_StopIfNoChange, int a_SyncType, boolean a_IsRetry)
   {
      // The receiver registers this action, but onReceive does not handle it itself, so it reaches
      // super.onReceive. The roaming extra is computed here from the caller's context, not when
      // the sync runs.
      Intent i = new Intent("com.dalvato.sync.client.mobilebackup.startsync");
      i.putExtra("synccmd", 1);
      i.putExtra("databases", a_DbIds);
      i.putExtra("syncmodes", a_SyncModes);
      i.putExtra("resume", a_Resume);
      i.putExtra("roaming", syncWhileRoaming(a_Context));
      i.putExtra("synctype", a_SyncType);
      i.putExtra("retrysync", a_IsRetry);
      i.putExtra("stopifnochange", a_StopIfNoChange);
      a_Context.sendBroadcast(i);
   }
   
   
   /**
    * A missing ProductLineSync key parses as false, so BACKUP_PRODUCT is true and the product line
    * is backup unless the key is explicitly true.
    */
   @Override
   public void onCreate(IServiceManager serviceManager, Map<String, String> configParams, Map<String, ShareObject> a_ShareObjects)
   {
	   //define the product line
      AppConfig.BACKUP_PRODUCT = !Boolean.parseBoolean(configParams.get("ProductLineSync"));
      mProductLine = AppConfig.BACKUP_PRODUCT ? "backup" : "sync";

      // Needs the service manager's context, which is why it comes before super.onCreate. The
      // listener itself is added only after the base class is created.
      mAccountManager = AccountManager.get(serviceManager.getContext());

      super.onCreate(serviceManager, configParams, a_ShareObjects);
      // The null handler means callbacks arrive on the main thread. Passing true makes the account
      // manager call onAccountsUpdated at once with the current accounts, so the missing-account
      // cleanup can already run during creation.
      mAccountManager.addOnAccountsUpdatedListener(this, null, true);
   }

   @Override
   public void onDestroy()
   {
      // Removes the listener before the base class is torn down, matching the order used in
      // onCreate.
      mAccountManager.removeOnAccountsUpdatedListener(this);
     super.onDestroy();
   }

   /**
    * Registers this object for every action that onReceive or the base class handles.
    */
   @Override
   protected void registerContentObserver()
   {
      // register intents
      IntentFilter i = new IntentFilter(ACTION_SHOW_ICON);
      i.addAction("com.dalvato.sync.client.mobilebackup.actionenableautosync");
      i.addAction(ACTION_RESET);
      i.addAction("com.dalvato.sync.client.mobilebackup.startsync");
      i.addAction("com.dalvato.sync.client.mobilebackup.stopsync");
      i.addAction("com.dalvato.sync.client.mobilebackup.cleanservice");
      i.addAction("com.dalvato.sync.client.mobilebackup.resumelastsync");
      i.addAction("com.dalvato.sync.client.mobilebackup.contactmodified");
      i.addAction("com.dalvato.sync.client.mobilebackup.actionhidenotification");
      i.addAction(ACTION_HIDE_FIRST_NOTIFICATION);
      // From API 33 a runtime receiver must say whether it is exported. RECEIVER_NOT_EXPORTED
      // keeps it from getting broadcasts sent by other apps.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         mContext.registerReceiver(this, i, Context.RECEIVER_NOT_EXPORTED);
      } else {
         mContext.registerReceiver(this, i);
      }

      // Inherited flag set after the receiver is registered.
      mRegistered = true;
   }

   @Override
   protected void setNewVersionAvailable()
   {
      // Type 1 is the value stored when the base class reports a new version. launchSync stores 2
      // instead when the result is 8215.
      setNewVersionAvailable(1);
   }

   /**
    * Store the type of the available new version
    */
   protected void setNewVersionAvailable(int a_NewVersionType)
   {
      // New version has been found
      if(AppConfig.DEBUG)
      {
         Log.v("MOBILEBACKUP_SRV", TAG + "setNewVersionAvailable - new version type: " + a_NewVersionType);
      }
      // Writes to the SRVSettings file, separate from the Settings file used elsewhere in this
      // class.
      SharedPreferences settings = mContext.getSharedPreferences("SRVSettings", Context.MODE_PRIVATE);
      SharedPreferences.Editor dataEditor = settings.edit();
      dataEditor.putInt("newversion", a_NewVersionType);
      try
      {
         // The installed version name is kept as oldversionnumber next to the version type.
         dataEditor.putString("oldversionnumber", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
      }
      catch (Exception ex)
      {
            if(AppConfig.DEBUG)
            {
               Log.e("MOBILEBACKUP_SRV", TAG + "new available version", ex);
            }
      }
      finally
      {
         // In finally, so the version type is committed even if reading the package info throws.
         // In that case oldversionnumber is simply not updated.
         dataEditor.commit();
      }
   }


   /**
    * Each handled action starts its own thread, so the work runs off the receiver's thread.
    * Several broadcasts in a row can run at the same time.
    */
   @Override
   public void onReceive(Context a_Context, Intent a_Intent)
   {
      // show status bar icon if sync service has already started
      if(a_Intent.getAction().equalsIgnoreCase(ACTION_SHOW_ICON))
      {
         Thread t = new Thread(new Runnable()
         {
            public void run()
            {
               showIcon();
            }
         });
         t.start();
      }
      // enable auto sync
      else if(a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.mobilebackup.actionenableautosync"))
      {
         // Both extras default to false when absent, which disables auto sync and syncable.
         final boolean bAutoSync = a_Intent.getBooleanExtra("autosync", false);
         final boolean bSyncable = a_Intent.getBooleanExtra("syncable", false);
         Thread t = new Thread(new Runnable()
         {
            public void run()
            {
               enableAutoSync(bAutoSync, bSyncable);
            }
         });
         t.start();
      }
      else if(a_Intent.getAction().equalsIgnoreCase(ACTION_RESET))
      {
         // reset status
         Thread t = new Thread()
         {
            public void run()
            {
               reset();
            }
         };

         t.start();
      }
      else if(a_Intent.getAction().equalsIgnoreCase(ACTION_HIDE_FIRST_NOTIFICATION))
      {
         // hide an existing notification
         Thread t = new Thread()
         {
            public void run()
            {
               if(mNotificationManager != null)
               {
                  // Uses the same notification id that launchSync uses for the first-sync
                  // notification, so this removes that one and not the success notification, which
                  // has id 0.
                  mNotificationManager.cancel(R.string.service_sync_label);
               }
            }
         };
         t.start();
      }
      else
      {
         // Start, stop, clean, resume, contact-modified and hide-notification actions fall through
         // to the base class.
         super.onReceive(a_Context, a_Intent);
      }
   }

   @Override
   public int canLaunchSync(boolean a_SyncWhileRoaming, boolean a_AutoSync)
   {
      if(AppConfig.DEBUG)
      {
         Log.v("MOBILEBACKUP_SRV", TAG + "canLaunchSync");
      }
      int retCode;
      // isFirstUse is true while the firstLaunch preference is missing or true. In that case the
      // base checks are skipped and 8228 is returned.
      if(isFirstUse())
      {
         if(AppConfig.DEBUG)
         {
            Log.w("MOBILEBACKUP_SRV", TAG + "canLaunchSync - isFirstUse");
         }
         retCode = 8228;
         // Asks the app status manager to fetch the status again.
         mContext.sendBroadcast(new Intent("com.dalvato.app.service.mobilebackupappstatusmanager.actiongetappstatus"));
      }
      else
      {
         retCode = super.canLaunchSync(a_SyncWhileRoaming, a_AutoSync);
      }
      return retCode;
   }

   @Override
   protected void launchSync(final TSyncParam a_SyncParam)
   {
      // The whole sync runs on this new thread, and launchSync returns right after starting it.
      Thread t = new Thread()
      {
         public void run()
         {
            try
            {
               boolean bSyncOk = false;
               // Stays -1 for any command other than 1, so those commands end in the failure
               // branch and a syncterminated broadcast with syncok false.
               int retCode = -1;
               setHttpHeader(a_SyncParam);
               BSyncManager.hideNotification(mContext, false);
               
               // The success notification with id 0 is hidden once the modification count reaches
               // AppConfig.AFTER_N_CHANGES. For example, a threshold of 5 and a count of 5 hides
               // it, while a count of 4 does not.
               if(getModificationNb() >= AppConfig.AFTER_N_CHANGES)
               {// if there are at least N changes
               if(AppConfig.DEBUG)
                  {
                     Log.w("MOBILEBACKUP_SRV", TAG + "Change in contact-" + getModificationNb());
                  }
                  hideSuccessNotification();
               }

               if(AppConfig.DEBUG)
               {
                  Log.v("MOBILEBACKUP_SRV", TAG + "launchSync Release WakeLock " + mWakeLock.toString());
               }
               // The wake lock is released and re-acquired here, then released again in finally,
               // so the sync body runs with it held.
               mWakeLock.release();

               if(AppConfig.DEBUG)
               {
                  Log.v("MOBILEBACKUP_SRV", TAG + "launchSync Acquire WakeLock " + mWakeLock.toString());
               }
               // acquire wakelock before starting any operation
               mWakeLock.acquire();
               // true if sync history is null, meaning that sync has never been launched
               if(SyncProvider.TVoxSyncHistory.getDefault(mContext) == null)
               {
                  _firstSlowSync = true;
               }
               switch(a_SyncParam.SyncCmd)
               {
               case 1:
                  // The contact observer stays off while contacts sync. It is set again after the
                  // sync returns, or in the catch block if an exception is thrown.
                  ContactObserver.unsetObserver(mContext);
                  // sync contacts
                  if(AppConfig.DEBUG)
                  {
                     Log.v("MOBILEBACKUP_SRV", TAG + "startSync - contact");
                  }
                  // Saved for the base class while this sync runs.
                  mOngoingSyncParam = a_SyncParam;
                  retCode = startSync(a_SyncParam.DbIds, a_SyncParam.SyncModes, a_SyncParam.Resume, a_SyncParam.StopIfNoChange);
                  // When MSISDN authentication is off, a result of 8209 forces backupmode to 1.
                  // The write, which also sets reminder to true, happens only if the stored mode
                  // is not already 1. A missing mode counts as 1.
                  if(retCode == 8209 && !AppConfig.AUTH_MSISDN)
                  {// force backupmode
                     SharedPreferences settings = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                     if(!(settings.getInt("backupmode", 1) == 1))
                     {
                        SharedPreferences.Editor dataEditor = settings.edit();
                        dataEditor.putInt("backupmode", 1);
                        dataEditor.putBoolean("reminder", true);
                        dataEditor.commit();
                     }
                  }
                  else if(retCode == 8223)
                  {
                     // Setting firstLaunch back to true makes isFirstUse true again, so the next
                     // canLaunchSync returns 8228 until that preference changes.
                     PreferencesManager.setBoolean(mContext, "Settings", "firstLaunch", true);
                     PreferencesManager.setBoolean(mContext, "Settings", "reminder", false);
                     PreferencesManager.setInt(mContext, "Settings", "backupmode", 1);
                  }
                  ContactObserver.setObserver(mContext);
                  // Runs after every command-1 sync, whatever retCode is.
                  MobileBackupScheduleManager.resetSchedule(mContext, false);
                  break;
               default:
               }
               if(retCode == 0)
               {
                  bSyncOk = true;
                  // The first-sync notification is posted under R.string.service_sync_label, not
                  // id 0. hideSuccessNotification therefore leaves it alone, and
                  // ACTION_HIDE_FIRST_NOTIFICATION removes it.
                  if(_firstSlowSync)
                  {// first sync done, notify the user
                  Notification notification = new Notification(R.drawable.icon
                           , mContext.getResources().getString(com.dalvato.sync.MobileBackup2.R.string.service_firstsync_text)
                           , System.currentTimeMillis());
                     // The PendingIntent to launch our activity if the user selects this notification
                     Intent notificationIntent = new Intent(mContext, SyncNotificationActivity.class);
                     notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                     // FLAG_ONE_SHOT lets the pending intent fire only once.
                     PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

                     // Set the info for the views that show in the notification panel.
                     notification.setLatestEventInfo(mContext, mContext.getResources().getString(R.string.service_sync_label)
                        , mContext.getResources().getString(R.string.service_firstsync_text), contentIntent);

                     mNotificationManager.notify(R.string.service_sync_label, notification);
                  }
                  else
                  {
                     showSuccessNotfication(retCode);
                  }
               }
               else if(retCode == 8206)
               {// blacklisted
               // disable auto sync
                  enableAutoSync(false, false);
                  MobileBackupAppStatusManager.setBlacklistedStatus(mContext);
               }
               else if(retCode == 8221)
               {
               // disable auto sync
                  enableAutoSync(false, false);
                  // reset account
                  MobileBackupAppStatusManager.reset(mContext);
              }
               else if(retCode == 8210)
               {
                  if(AppConfig.DEBUG)
                  {
                     Log.v("MOBILEBACKUP_SRV", TAG + "startSync - contact UNKNOWN_DEVICE disable auto sync");
                  }
                  // disable auto sync
                  enableAutoSync(false, true);
               }
               // version mismatch
               else if(retCode == 8215)
               {
                  setNewVersionAvailable(2);
               }
               if(bSyncOk)
               {
                  if(AppConfig.DEBUG)
                  {
                     Log.v("MOBILEBACKUP_SRV", TAG + "startSync - sync finished with success");
                  }
               }
               else
               {
                  if(AppConfig.DEBUG)
                  {
                     Log.v("MOBILEBACKUP_SRV", TAG + "startSync - sync finished with failure");
                  }
               }
               // Sent on every normal exit, whether the sync succeeded or failed. It carries the
               // result code, the databases, the modes and the cookie from the request.
               mContext.sendBroadcast(new Intent("com.dalvato.sync.client.mobilebackup.syncterminated")
                     .putExtra("syncok", bSyncOk)
                     .putExtra("syncretcode", retCode)
                     .putExtra("syncdbs", a_SyncParam.DbIds)
                     .putExtra("syncmodes", a_SyncParam.SyncModes)
                     .putExtra("cookies", a_SyncParam.Cookie));

               // Clearing mSyncStarted stops showIcon from showing the sync-started notification
               // again.
               mSyncStarted = false;
               _firstSlowSync = false;
            }
            catch(Exception ex)
            {
               if(AppConfig.DEBUG)
               {
                  Log.e("MOBILEBACKUP_SRV", TAG + "launchSync failed exception", ex);
               }
               mSyncStarted = false;
               _firstSlowSync = false;
               if(a_SyncParam.SyncCmd == 1)
               {
                  ContactObserver.setObserver(mContext);
               }
               // Same broadcast as the normal path, but with syncok false and syncretcode -1.
               mContext.sendBroadcast(new Intent("com.dalvato.sync.client.mobilebackup.syncterminated")
                     .putExtra("syncok", false)
                     .putExtra("syncretcode", -1)
                     .putExtra("syncdbs", a_SyncParam.DbIds)
                     .putExtra("syncmodes", a_SyncParam.SyncModes)
                     .putExtra("cookies", a_SyncParam.Cookie));
            }
            finally
            {
               if(AppConfig.DEBUG)
               {
                  Log.v("MOBILEBACKUP_SRV", TAG + "launchSync Release WakeLock " + mWakeLock.toString());
               }
               // Runs on every exit from the worker thread.
               mWakeLock.release();
            }
         }
      };
      t.start();
   }
   /**
    * Show a success notification
    */
   public void showSuccessNotfication(int a_retCode)
   {
      // Posted with id 0 and a time of 0. A new success notification replaces the previous one
      // rather than adding another.
      Notification notification = new Notification(R.drawable.icon, mContext.getResources().getString(R.string.service_synccomplete_text), 0L);
      notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), mContext.getResources().getString(R.string.service_synccomplete_text)
            ,getPendingIntent(false, a_retCode));
      mNotificationManager.notify(0, notification);
   }
  
   @Override
   protected IConnectorFactory getConnectorFactory()
   {
      // A new factory is built on every call, configured with mUseNatifSyncAdapter.
      return new BConnectorFactory(mUseNatifSyncAdapter);
   }

   @Override
   protected Object[] getConnectorParams(int[] a_DbIds)
   {
      String param2 = null;
      boolean param3 = false;
      // One parameter object per database id, in the same order as a_DbIds.
      Object[] conParameters = new Object[a_DbIds.length];
      for(int i = 0; i < a_DbIds.length; i++)
      {
         final int dbId = a_DbIds[i];
         switch (dbId)
         {
         // Id 2 is the contact database returned by getContactDBId. Until an id of 2 is reached in
         // the array, entries get null and false.
         case 2:
             param2 = "";
             param3 = mRefreshIfEmpty;
             break;
         }
         conParameters[i] = BConnectorFactory.newConnectorParameter(dbId, mContext, param2, param3);
      }
      return conParameters;
   }

   @Override
   protected String[] getDatabasesNames(int[] a_DbIds)
   {
      // Each name sits at the same index as its id, for example {2} gives the one-element array
      // {getDataBaseName(2)}.
      String[] dbNmaes = new String[a_DbIds.length];
      for(int i = 0; i < a_DbIds.length; i++)
      {
         dbNmaes[i] = BConnectorFactory.getDataBaseName(a_DbIds[i]);
      }
      return dbNmaes;
   }

   @Override
   protected int getContactDBId()
   {
      // Must match the case 2 in getConnectorParams and the id used in getContactDBName.
      return 2;
   }

   @Override
   protected String getContactDBName()
   {
      return BConnectorFactory.getDataBaseName(2);
   }

   @Override
   protected String getSyncServerUrl()
   {
      return AppConfig.SYNC_SERVER_URL;
   }

   @Override
   protected String getSyncServerUrlWifi()
   {
      return null;
   }

   @Override
   protected String getServiceStatusServerUrl()
   {
      return AppConfig.APP_STATUS_URL;
   }

   @Override
   protected boolean syncOverWifi()
   {
      return AppConfig.SYNC_OVER_WIFI;
   }

   @Override
   protected void addSpecificHttpHeader(TSyncParam syncParam)
   {
      // nothing to do
   }
   public static String getUserAgent(String a_AppName, Object ppContext)
   {
      // Joins brand, model, build fingerprint, OS release and app name with slashes, in that
      // order.
      return  (Build.BRAND) + "/" + 
            (Build.MODEL) + "/" + 
            (Build.FINGERPRINT) + "/" + 
            (Build.VERSION.RELEASE) + "/" +
            a_AppName; 
   }
   
   @Override
   protected boolean isSynclaunchedOnContactModification()
   {
      // Returning false tells the base class that contact changes do not launch a sync on their
      // own.
      return false;
   }
   public void hideSuccessNotification()
   {
      // Cancels only id 0, which is the success notification, and leaves the first-sync
      // notification in place.
      mNotificationManager.cancel(0);
   }
   /**
    * Only broadcasts ACTION_SHOW_ICON. onReceive then calls the private showIcon on a new thread.
    */
   public static void showIcon(Context a_Context)
   {
      if(a_Context != null)
      {
         a_Context.sendBroadcast(new Intent(ACTION_SHOW_ICON));
      }
   }
   private void showIcon()
   {
      if(AppConfig.DEBUG)
      {
         Log.v("MOBILEBACKUP", "VoxSyncService - showIcon");
      }
      // The icon is shown only while a sync is marked as started. mSyncStarted is cleared at the
      // end of launchSync.
      if(mSyncStarted)
      {
         showNotification(mContext.getText(R.string.service_sync_started));
      }
   }

   /**
    * @param a_Context
    */
   public static void enableSyncable(Context a_Context, boolean a_Syncable)
   {
      // Auto sync is enabled only when synconceperday is 0 or missing. For example, 0 gives
      // autosync true, and 1 gives autosync false with the requested syncable flag.
      int frequency = PreferencesManager.getInt(a_Context
            , "UISettings", "synconceperday", 0);
      enableAutoSync(a_Context, frequency == 0, a_Syncable);
   }

   /**
    * @param a_Context
    * @param a_AutoSync
    * @param a_Syncable
    */
   public static void enableAutoSync(Context a_Context, boolean a_AutoSync, boolean a_Syncable)
   {
      // Goes through the broadcast, so the account is updated on a receiver-started thread in the
      // running manager.
      if(a_Context != null)
      {
         a_Context.sendBroadcast(new Intent("com.dalvato.sync.client.mobilebackup.actionenableautosync").putExtra("autosync", a_AutoSync).putExtra("syncable", a_Syncable));
      }
   }
   private void enableAutoSync(boolean a_AutoSync, boolean a_Syncable)
   {
      if(AppConfig.DEBUG)
      {
         Log.i("MOBILEBACKUP", TAG + "enableAutoSync - AutoSync = " + a_AutoSync + " - Syncable = " + a_Syncable);
      }
      // If no default sync account exists for type 1, nothing changes and mAccount keeps its old
      // value.
      TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(mContext, 1);
      if(oSyncAccount != null)
      {
         // The new account takes its name from the sync account's Username and its type from its
         // Label, then both flags are applied to it.
         mAccount = ContactAccountFactory.createEmpty();// update with account params
         mAccount.name = oSyncAccount.Username;
         mAccount.type = oSyncAccount.Label;
         if(mAccount != null)
         {
            mAccount.enableAutoSync(a_AutoSync);
            mAccount.enableSyncable(a_Syncable);
         }
      }
   }
   
   private void reset()
   {
      if(AppConfig.DEBUG)
      {
         Log.v("MOBILEBACKUP", "VoxSyncService - resetStatus");
      }
      _autoSync = false;
      // Deletes every stored sync account, so later enableAutoSync calls do nothing until an
      // account is stored again.
      TVoxSyncAccount.deleteAll(mContext);
      
      SharedPreferences settings = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
      SharedPreferences.Editor dataEditor = settings.edit();
      // Always writes false, because _autoSync was just cleared.
      dataEditor.putBoolean("AutoSync", _autoSync);
      dataEditor.commit();
   }
   @Override
   public List<IDatabaseComponent> getDatabaseComponents()
   {
      // The list holds exactly one component, the backup sync provider.
      List<IDatabaseComponent> components = new ArrayList<IDatabaseComponent>(1);
      components.add(new MobileBackupSyncProvider());
      return components;
   }

   @Override
   protected PendingIntent getPendingIntent(boolean bSyncInProgress, int a_RetCode)
   {
      PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
            new Intent(), 0);
      return contentIntent;
   }

   @Override
   protected boolean isFirstUse()
   {
      // Defaults to true when firstLaunch has never been written, and returns false when there is
      // no context.
      return mContext != null ? mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("firstLaunch", true) : false; 
   }

   @Override
   public void onAccountsUpdated(Account[] accounts)
   {
      boolean accountFound = false;
      for(Account account : accounts)
      {
         // An account matches only if both its name and its type equal the configured values. An
         // empty array counts as not found.
         if(account.name.equals(AppConfig.SYNC_ACCOUNT_NAME) && account.type.equals(AppConfig.SYNC_ACCOUNT_TYPE))
         {
            accountFound = true;
            break;
         }
      }
      // With the configured account gone, this clears both notifications, the mapping, the
      // persistent info and the app status. The same cleanup runs on the immediate callback from
      // onCreate.
      if(!accountFound)
      {
         hideSimpleNotification();
         hideNotification();
         cleanMapping();
         cleanPersistentInfos();
         MobileBackupAppStatusManager.reset(mContext);
      }
   }
   public static void hideFirstNotification(Context a_Context) 
   {
      // Handled in onReceive, which cancels the first-sync notification on a new thread.
      a_Context.sendBroadcast(new Intent(ACTION_HIDE_FIRST_NOTIFICATION));
   }
}
