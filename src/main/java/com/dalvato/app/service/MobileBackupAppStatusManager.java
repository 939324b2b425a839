/*
 * Receives app-status broadcasts inside the app and turns the status the server returns into
 * launch-mode broadcasts for the first-use flow. onCreate loads the last status and the
 * ReadAppStatus flag from SRVSettings, and registers the receiver only when the SIM operator is
 * allowed. onReceive starts a thread for each get or reset request, while the blacklist action
 * runs in place. Reads go through getAppStatus, which lets one thread at a time use a fresh
 * BAppStatus. Once the server gives a final value it is cached, and later gets skip the network.
 * The static helpers only send the matching broadcast.
 */
package com.dalvato.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BSyncManager;
import com.dalvato.sync.MobileBackup2.R;
import com.dalvato.tools.PreferencesManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.Map;

public class MobileBackupAppStatusManager extends BroadcastReceiver implements IServiceComponent, BAppStatus.IUserNotification {


	private static final String TAG = "MobileBackupAppStatusManager - ";
	
	public static final String DELETE_CONTACTS = "deletecontacts";
	public static final String ACTION_GET_APP_STATUS = "com.dalvato.app.service.mobilebackupappstatusmanager.actiongetappstatus";
	public static final String ACTION_RESET_AND_GET_APP_STATUS = "com.dalvato.app.service.mobilebackupappstatusmanager.actionresetandgetappstatus";
	public static final String ACTION_RESET = "com.dalvato.app.service.mobilebackupappstatusmanager.actionappstatusreset";
	public static final String ACTION_SET_BLACKLISTED_STATUS = "com.dalvato.app.service.mobilebackupappstatusmanager.actionsetblacklistedstatus";
	
	/**
	 * A read never takes a negative value as a new status. -1 also matches BAppStatus's return
	 * when no URL exists, and -2 matches its return after abort, so both land in the switch's
	 * do-nothing cases.
	 */
	public static final int APP_STATUS_CHECKING = -1;
	public static final int APP_STATUS_UNKNOWN = -2;
	public static final int BAD_APP_STATUS = 101;
	
	/**
	 * DEFAULT_VALUE and ERROR share 0, so BAppStatus's fallback after three failed attempts is
	 * handled by the APP_STATUS_ERROR case.
	 */
	public static final int APP_STATUS_DEFAULT_VALUE = 0;
	public static final int APP_STATUS_NOT_FOUND = 1;
	public static final int APP_STATUS_BLACKLISTED = 2;
	public static final int APP_STATUS_NAB = 3;
	public static final int APP_STATUS_PIM = 4;
	public static final int APP_STATUS_ERROR = 0;
	
	public static final String APP_STATUS_SHARE_OBJECT ="AppStatusShareObject";
	
	private Context mContext = null;
	private boolean mRegistered = false;
	/**
	 * True sends the next read to the server; false makes readAppStatus return the cached
	 * _appStatus. Persisted as ReadAppStatus.
	 */
	private boolean _readAppStatus = true;
	private int _appStatus;
	/**
	 * Set only when a read yields a status different from the cached one; the ERROR case passes it
	 * on as launchsync.
	 */
	private boolean _newAppStatus = false;
	/**
	 * Non-null only while a server read runs; readAppStatus answers CHECKING while it is set.
	 */
	private BAppStatus _getAppStatus;
	/**
	 * Guards getAppStatus so only one thread reads at a time.
	 */
	private final AtomicBoolean _checking = new AtomicBoolean(false);
	private BSyncManager.SyncShareObject mSyncManager;
	private String [] MccMnc = null;
	
	
	public interface AppStatusState {
		int getStatus();
	}
	
	@Override
	public ShareObject getShareObject() {
		return null;
	}

	@Override
	public boolean isStarted() {
		return true;
	}

	@Override
	public IBinder onBind(Intent a_Intent) {
		return null;
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	@Override
	public void onCreate(IServiceManager serviceManager,
			Map<String, String> configParams, Map<String, ShareObject> shareObjects) {
		mContext = serviceManager.getContext();
		SharedPreferences settings = mContext.getSharedPreferences("SRVSettings", Context.MODE_PRIVATE);
		_readAppStatus = settings.getBoolean("ReadAppStatus", true);
		_appStatus = settings.getInt("AppStatus", APP_STATUS_UNKNOWN);
		// Used to check account settings before each server read and to show or hide the status
		// notification.
		mSyncManager =  (BSyncManager.SyncShareObject) shareObjects.get("SyncShareObject");
		TelephonyManager tel = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
         
		// SIM operators (mcc+mnc) allowed to sync; an empty list allows all
		MccMnc = mContext.getResources().getStringArray(R.array.arraymccmnc);
		
		// Matched against the allowed list as an exact string.
		String currentMccMnc = tel.getSimOperator();
		
		if (MccMnc != null && MccMnc.length > 0) {
			if (Arrays.asList(MccMnc).contains(currentMccMnc)) {
				registerContentObserver();
			} else {
				// When the operator is not allowed the receiver is never registered, so no action
				// here is handled and onDestroy skips unregistering.
				Toast.makeText(mContext, "Sync Not Allowed", Toast.LENGTH_LONG).show();
			}
		} else {
			
			registerContentObserver();
		}
	}

	@Override
	public void onDestroy() {
		// Context.unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, so the flag is checked first.
		if(mRegistered) {
			unregisterContentObserver();
			mRegistered = false;
		}
	}

	@Override
	public void onStart(Bundle a_Params) {
	}
	
	@Override
	public void onUpgrade(int old_version, int new_version) {
		
	}
	
	private void registerContentObserver() {
		IntentFilter 	intentFilter = new IntentFilter(ACTION_GET_APP_STATUS);
		intentFilter.addAction(ACTION_RESET_AND_GET_APP_STATUS);
		intentFilter.addAction(ACTION_RESET);
		intentFilter.addAction(ACTION_SET_BLACKLISTED_STATUS);
		// RECEIVER_NOT_EXPORTED, available from API 33, keeps broadcasts from other apps from
		// reaching this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(this, intentFilter);
		}
		mRegistered = true;
	}

	private void unregisterContentObserver() {
		mContext.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context a_Context, Intent a_Intent) {
		if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", "MobileBackupAppStatusManager - onReceive - action "+ a_Intent.getAction());
		
		// Receiver callbacks run on the main thread, so the status read, which can block for
		// network timeouts, runs on a new thread.
		if (a_Intent.getAction().equalsIgnoreCase(ACTION_GET_APP_STATUS)) {
			final Intent intent = a_Intent;
			Thread t = new Thread() {
				@Override
				public void run() {
					Intent i;
					// Example: 3 or 4 goes to default and asks for a sync. 1 asks for SIM import
					// and a sync, and deletes contacts unless the caller set the extra to false. 0
					// asks for a sync only if the stored status just changed.
					switch(getAppStatus()) {
						case APP_STATUS_ERROR:
							i = new Intent("com.dalvato.app.service.MobileBackupFirstUseManager.LAUNCH_MODE");
							i.putExtra(DELETE_CONTACTS, intent.getBooleanExtra(DELETE_CONTACTS, false));
							i.putExtra("launchsync", _newAppStatus);
							mContext.sendBroadcast(i);
							break;
						case APP_STATUS_CHECKING:
						// Another read is in progress, there is no status URL, or the read was
						// aborted; nothing is sent.
						case APP_STATUS_UNKNOWN:
							break;
						case APP_STATUS_NOT_FOUND:
							
							i = new Intent("com.dalvato.app.service.MobileBackupFirstUseManager.LAUNCH_MODE");
							i.putExtra(DELETE_CONTACTS, intent.getBooleanExtra(DELETE_CONTACTS, true));
							i.putExtra("simimport", true);
							i.putExtra("launchsync", true);
							mContext.sendBroadcast(i);
							break;
						case APP_STATUS_BLACKLISTED:
							setBlacklistedStatusSettings(intent.getBooleanExtra(DELETE_CONTACTS, false));
							break;
						default:
							i = new Intent("com.dalvato.app.service.MobileBackupFirstUseManager.LAUNCH_MODE");
							i.putExtra(DELETE_CONTACTS, intent.getBooleanExtra(DELETE_CONTACTS, false));
							i.putExtra("launchsync", true);
							mContext.sendBroadcast(i);
							break;
						}
					
				}
			};
				
			t.start();
		}  else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESET_AND_GET_APP_STATUS)) {
			// reset must finish first so ReadAppStatus is true and the get goes to the server. The
			// get arrives back here as a broadcast, and DELETE_CONTACTS true reaches the launch
			// mode.
			Thread t = new Thread() {
				@Override
				public void run() {
					// reset the service
					reset();
					// start getting app status
					mContext.sendBroadcast(new Intent(ACTION_GET_APP_STATUS).putExtra(DELETE_CONTACTS, true));
				}
			};

			t.start();
		} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESET)) {
			Thread t = new Thread() {
				@Override
				public void run() {
					// reset the service
					reset();
				}
			};

			t.start();
		} else if (a_Intent.getAction().equals(ACTION_SET_BLACKLISTED_STATUS)) {
			_readAppStatus = true;
			_appStatus = APP_STATUS_BLACKLISTED;
			PreferencesManager.setBoolean(mContext, "SRVSettings", "ReadAppStatus", _readAppStatus);
			PreferencesManager.setInt(mContext, "SRVSettings", "AppStatus", _appStatus);
			
			setBlacklistedStatusSettings(false);
		}
	}
	

	/**
	 * The work happens in onReceive of a registered instance; a null context does nothing.
	 */
	public static void setBlacklistedStatus(Context context) {
		if(context != null) {
			context.sendBroadcast(new Intent(ACTION_SET_BLACKLISTED_STATUS));
		}
	}

	
	/**
	 * Tells the first-use flow to turn off auto sync and skip SIM import.
	 */
	private void setBlacklistedStatusSettings(boolean deleteContacts) {
		Intent i = new Intent("com.dalvato.app.service.MobileBackupFirstUseManager.LAUNCH_MODE");
		i.putExtra("disableautosync", true);
		i.putExtra(DELETE_CONTACTS, deleteContacts);
		i.putExtra("simimport", false);
		mContext.sendBroadcast(i);
	}
	
	public static void getAppStatus(Context context) {
		if(context != null) {
			context.sendBroadcast(new Intent(ACTION_GET_APP_STATUS));
		}
	}


	private int getAppStatus() {
		int result = APP_STATUS_UNKNOWN;
		
		// Threads that lose compareAndSet get CHECKING at once; the finally block clears the flag
		// even if the read throws.
		if(!_checking.compareAndSet(false, true)) {
			if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", "MobileBackupAppStatusService - already checking appStatus");
			result = APP_STATUS_CHECKING;
		} else {
			try {
				result = readAppStatus();
			} finally {
				_checking.set(false);
			}
		}
		
		return result;
	}
	
	private int readAppStatus() {
		if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG+"checkAppStatus");
		int result = APP_STATUS_UNKNOWN;
		
		// A read is already running, for example one started outside the getAppStatus guard.
		if(_getAppStatus != null) {
			if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG+"/checkAppStatus");
			result = APP_STATUS_CHECKING;

		} else {
			
			_newAppStatus = false;
			if (_readAppStatus) {
				mSyncManager.checkAccountSettings();
				_getAppStatus = new BAppStatus(mContext, this);
				result = _getAppStatus.getAppStatus();
				
				// Values 1 to 12 other than 2 count as final: ReadAppStatus is turned off and
				// saved, so later gets return the cached value. 0, 2 and anything above 12 keep
				// server reads on.
				if(result > 0 && result <= 12  && result != APP_STATUS_BLACKLISTED) {
					// obtain val from server
					_readAppStatus = false;
					PreferencesManager.setBoolean(mContext, "SRVSettings", "ReadAppStatus", _readAppStatus);
				} 
				
				// Example: cached -2 and a read returning 0 stores 0 and sets _newAppStatus; a
				// later read returning 0 again changes nothing. -1 and -2 never replace the cache.
				if(result > APP_STATUS_CHECKING && result != _appStatus) {
					_appStatus = result;
					_newAppStatus = true;
					PreferencesManager.setInt(mContext, "SRVSettings", "AppStatus", _appStatus);
				}
				
				else {
					if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG+"appStatus = "+_appStatus+" haven't changed");
				}


				// Cleared so the next get can start a new server read.
				_getAppStatus = null;
				if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG+"/checkAppStatus");
				
			} else {
				result = _appStatus;
			}
		}
		
		return result;
	}

	
	@Override
	public void hideNotification() {
		// Skipped when no sync share object was provided.
		if (mSyncManager != null) {
			mSyncManager.hideUINotification();
		}
	}

	
	@Override
	public void showNotification(CharSequence title) {
		if (mSyncManager != null) {
			mSyncManager.showUINotification(title);
		}
	}
	
	/**
	 * A null context does nothing; the reset itself runs in onReceive of a registered instance.
	 */
	public static void reset(Context context) {
		if (context != null) {
			context.sendBroadcast(new Intent(ACTION_RESET));
		}
	}
	private void reset() {
		if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG+"resetStatus");
		_readAppStatus = true;
		_appStatus = APP_STATUS_UNKNOWN;
		SharedPreferences settings = mContext.getSharedPreferences("SRVSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("ReadAppStatus", _readAppStatus);
		editor.putInt("AppStatus", _appStatus);
		// commit blocks until written, so the cleared state is stored before the reset-and-get
		// path broadcasts its get.
		editor.commit();
		
		settings = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		editor = settings.edit();
		// Marks the app for first launch again and clears the SIM swap state alongside the status
		// reset.
		editor.putBoolean("firstLaunch", true);
		editor.commit();
		MobileBackupFirstUseManager.resetSimSwap(mContext);
	}
}
