/*
 * Drives first-run and SIM-change handling from three broadcasts. On SIM ready, a first use clears
 * the SIM-swap flags and asks the status manager for the app status, and a SIM swap cleans the
 * sync service and asks for a reset and status. Either request is sent at once when online, or
 * kept in mActionToDoWhenConnected until the network-activated broadcast arrives. The launch-mode
 * broadcast reads its flags on a worker thread and starts a step chain: treatNextStep runs the
 * first pending step, and the two asynchronous steps (contact deletion, SIM import) post NEXT_STEP
 * to mStepHandler when they finish so that the following step runs. The receiver is registered in
 * onCreate and must be released through close or onDestroy.
 */
package com.dalvato.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceFactory;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BSyncManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.UIImportBroadcastReceiver;

import java.util.List;
import java.util.Map;

/**
 * Service to manage the first execution of application when user as progressed
 * the wizard
 */
public class MobileBackupFirstUseManager extends BroadcastReceiver implements IServiceComponent, BImportAbstract.IImportUIListener {

	private static final String TAG = "MobileBackupFirstUseManager - ";

	public static final String MODE_DISABLE_AUTO_SYNC = "disableautosync";
	/**
	 * Pending-step flags: these are set from the launch-mode intent's extras, and treatNextStep
	 * clears each one as its step starts.
	 */
	private boolean mDisableAutoSync = false;

	public static final String MODE_DELETE_CONTACTS = "deletecontacts";
	private boolean mDeleteContacts = false;
	/**
	 * Account whose contacts deleteContacts removes; it is built from the default sync account's
	 * Username and Label.
	 */
	private ContactAccount mAccount;

	public static final String MODE_SIM_IMPORT = "simimport";
	private boolean mSimCopy = false;

	public static final String MODE_LAUNCH_SYNC = "launchsync";
	private boolean mStartSync = false;

	/**
	 * Broadcast carrying boolean extras keyed by the MODE_ constants; any missing extra reads as
	 * false.
	 */
	public static final String ACTION_LAUNCH_MODE = "com.dalvato.app.service.MobileBackupFirstUseManager.LAUNCH_MODE";

	private Context mContext = null;
	/**
	 * Guards close so that unregisterReceiver runs once per registration; unregistering a receiver
	 * that is not registered throws IllegalArgumentException.
	 */
	private boolean mRegistered;
	/**
	 * Status-manager action held back while offline; only the latest one is kept, and it is sent
	 * and cleared on the next network-activated broadcast.
	 */
	private String mActionToDoWhenConnected;

	@Override
	public void onStart(Bundle params) {
	}

	@Override
	public void onCreate(IServiceManager serviceManager, Map<String, String> configParams, Map<String, ShareObject> a_ShareObjects) {
		mContext = serviceManager.getContext();

		IntentFilter l_filter = new IntentFilter("com.dalvato.service.mobilebackup.simready");
		l_filter.addAction("com.dalvato.service.mobilebackup.3gnetworkactivated");
		l_filter.addAction(ACTION_LAUNCH_MODE);
		// On API 33 and above, RECEIVER_NOT_EXPORTED stops other apps from delivering these
		// actions; older platforms have no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(this, l_filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(this, l_filter);
		}
		mRegistered = true;
	}

	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
		// Do nothing
	}

	/**
	 * @see com.dalvato.service.IServiceComponent#onDestroy()
	 */
	@Override
	public void onDestroy() {
		close();
	}

	@Override
	public boolean isStarted() {
		return true;
	}

	@Override
	public ShareObject getShareObject() {
		return null;
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Message code posted when an asynchronous step finishes, telling mStepHandler to run
	 * treatNextStep.
	 */
	protected final static int NEXT_STEP = 1;

	/**
	 * Close the component
	 */
	public void close() {
		if (AppConfig.VERBOSE) {
			Log.d("MOBILEBACKUP_SRV", TAG + "close");
		}
		if (mRegistered) {
			mContext.unregisterReceiver(this);
			mRegistered = false;
		}
	}

	@Override
	public void onReceive(Context a_Context, Intent a_Intent) {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "onReceive action " + a_Intent.getAction());
		}
		if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.service.mobilebackup.simready")) {
			if (AppConfig.DEBUG) {
				Log.i("MOBILEBACKUP_SRV", TAG + "onReceive ACTION_SIM_READY_RESULT");

			}

			// firstLaunch defaults to true, so a device that has never stored it is handled as a
			// first use.
			if (isFirstUse()) {
				if (AppConfig.DEBUG) {
					Log.i("MOBILEBACKUP_SRV", TAG + "onReceive - First use");
				}
				resetSimSwap(mContext);

				if (isConnected()) {
					mContext.sendBroadcast(new Intent("com.dalvato.app.service.mobilebackupappstatusmanager.actiongetappstatus"));
				} else
					mActionToDoWhenConnected = "com.dalvato.app.service.mobilebackupappstatusmanager.actiongetappstatus";

			} else if  (a_Intent.getBooleanExtra("simswap", true)) {
				// The simswap extra defaults to true, so a SIM-ready broadcast without it is
				// handled as a swap.
				if (AppConfig.DEBUG) {
					Log.i("MOBILEBACKUP_SRV", TAG + "onReceive - Sim swap");
				}

				MobileBackupSyncManager.cleanService(mContext);

				if (isConnected()) {
					mContext.sendBroadcast(new Intent("com.dalvato.app.service.mobilebackupappstatusmanager.actionresetandgetappstatus"));
				} else
					mActionToDoWhenConnected = "com.dalvato.app.service.mobilebackupappstatusmanager.actionresetandgetappstatus";
			}
		} else if (a_Intent.getAction().equals("com.dalvato.service.mobilebackup.3gnetworkactivated")) {
			// Only a parked action is sent, and the field is cleared so that a later reconnection
			// does not send it again.
			if (mActionToDoWhenConnected != null) {
				if (AppConfig.DEBUG) {
					Log.i("MOBILEBACKUP_SRV", TAG + "Connected => sending action " + mActionToDoWhenConnected);
				}
				mContext.sendBroadcast(new Intent(mActionToDoWhenConnected));
				mActionToDoWhenConnected = null;
			}
		} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_LAUNCH_MODE)) {
			if (AppConfig.DEBUG) {
				Log.i("MOBILEBACKUP_SRV", TAG + "onReceive ACTION_LAUNCH_MODE");
			}
			// Launch the requested modes : delete contacts, sim import, disable sync, launch sync

			final Intent intent = a_Intent;

			// The account lookup and contact count run off the receiver's thread. The first
			// treatNextStep call happens on this thread, and later calls come from mStepHandler.
			Thread treatFirstUse = new Thread() {
				public void run() {

					TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(mContext, 1);
					// If necessary prepare the delete contact
					if (oSyncAccount != null) {
						if (intent.getBooleanExtra(MODE_DELETE_CONTACTS, false)) {
							mAccount = ContactAccountFactory.createEmpty();
							mAccount.name = oSyncAccount.Username;
							mAccount.type = oSyncAccount.Label;

							// Deletion is scheduled only when a default sync account exists and
							// holds at least one contact.
							mDeleteContacts = TSyncUtils.getContactCount(mContext, mAccount) > 0;
						}
					}

					mDisableAutoSync = intent.getBooleanExtra(MODE_DISABLE_AUTO_SYNC, false);
					mSimCopy = intent.getBooleanExtra(MODE_SIM_IMPORT, false);
					mStartSync = intent.getBooleanExtra(MODE_LAUNCH_SYNC, false);

					treatNextStep();
				}

			};
			treatFirstUse.start();
		}
	}

	/**
	 * Return true if the network is available
	 * @return
	 */
	private boolean isConnected() {
		// True only when an active network exists and reports connected; a missing
		// ConnectivityManager or no active network gives false.
		boolean b_ConnectionAvailable = false;
		ConnectivityManager connMngr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connMngr != null) {
			NetworkInfo activeNetwork = connMngr.getActiveNetworkInfo();
			if (activeNetwork != null) {
				if(activeNetwork.isConnected()) {
					b_ConnectionAvailable = true;
				} else if (AppConfig.DEBUG) {
					Log.v("MOBILEBACKUP_SRV", TAG + "isConnected - NetWork is unavailable");
				}
			}else if (AppConfig.DEBUG) {
				Log.v("MOBILEBACKUP_SRV", TAG + "isConnected - No ActiveNetworkInfo");
			}
		}
		return b_ConnectionAvailable;
	}

	/**
	 * Handler that will treat the different first use step
	 */
	protected final Handler mStepHandler = new Handler() {
		// Each NEXT_STEP message runs treatNextStep on the handler's thread; any other message
		// code is ignored.
		public void handleMessage(Message msg) {
			if (AppConfig.DEBUG) {
				Log.d("MOBILEBACKUP", TAG + "handleMessage");
			}
			if (msg.what == NEXT_STEP) {
				treatNextStep();
			}
		}
	};

	private void treatNextStep() {
		if (AppConfig.DEBUG) {
			Log.v("MOBILEBACKUP_SRV", TAG + "treatNextStep - mDeleteContacts: " + mDeleteContacts
					+ " - mSimCopy: " + mSimCopy + " - mDisableAutoSync: " + mDisableAutoSync
					+ " - mStartSync: " + mStartSync);
		}

		// Runs one step per call in a fixed order: delete contacts, SIM copy, disable auto sync,
		// then start sync. Each flag is cleared before its step runs, so a later NEXT_STEP does
		// not repeat it. For example, with the delete and start flags set, the first call deletes,
		// and the NEXT_STEP posted after deletion starts the sync.
		if (mDeleteContacts) {
			mDeleteContacts = false;
			deleteContacts();
		} else if (mSimCopy) {
			mSimCopy = false;
			copySimContacts();
		} else if (mDisableAutoSync) {
			// This step and the start-sync step post no NEXT_STEP, so the chain ends with
			// whichever of them runs; both also clear firstLaunch.
			resetFirstUse();
			BSyncManager.hideNotification(mContext, true);
			MobileBackupSyncManager.enableAutoSync(mContext, false, false);
			mDisableAutoSync = false;
		} else if (mStartSync) {
			mStartSync = false;
			resetFirstUse();
			MobileBackupSyncManager.enableSyncable(mContext, true);
			BSyncManager.hideNotification(mContext, true);
			startSync();
		}
	}

	private void deleteContacts() {
		Thread deleteThreat = new Thread() {
			public void run() {
				if (AppConfig.DEBUG) {
					Log.d("MOBILEBACKUP_SRV", TAG + "deleteContacts - doInBackground");
				}

				TSyncUtils.deleteContacts(mContext, mAccount);

				// Posted only after deletion completes, so the next step cannot start while
				// contacts are still being removed.
				Message msg = new Message();
				msg.what = NEXT_STEP;
				mStepHandler.sendMessage(msg);

				if (AppConfig.DEBUG) {
					Log.d("MOBILEBACKUP_SRV", TAG + "deleteContacts - /doInBackground");
				}
			}
		};

		deleteThreat.start();
	}

	private UIImportBroadcastReceiver mImportBroadcastReceiver = null;

	private void copySimContacts() {
		// The receiver passes import events to this object's listener methods; ImportEnd advances
		// the chain and closes it.
		mImportBroadcastReceiver = new UIImportBroadcastReceiver(mContext, this);

		ServiceFactory.startService(mContext, "SimManager", null);
	}

	/**
	 * Return if first use
	 * @return
	 */
	private boolean isFirstUse() {
		return mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("firstLaunch", true);
	}

	private void resetFirstUse() {
		PreferencesManager.setBoolean(mContext, "Settings", "firstLaunch", false);
	}

	/**
	 * Reset sim swap detection
	 * @param a_Context
	 */
	public static void resetSimSwap(Context a_Context) {
		// Clears the SimSwap flag in UISettings, then calls the phone state manager's own reset.
		PreferencesManager.setBoolean(a_Context, "UISettings", "SimSwap", false);
		MobileBackupPhoneStateManager.resetSimSwap(a_Context);
	}

	/**
	 * Start the two way sync
	 */
	private void startSync() {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "startSync");
		}
		// The two arrays are parallel, so index i of the database ids pairs with index i of the
		// modes; here there is one database with one mode.
		int[] l_DBIds = new int[] {
				2
		};

		int[] l_SyncModes = new int[] {
				200
		};
		MobileBackupSyncManager.startSync(mContext, l_DBIds, l_SyncModes, true, false, 0, false);
	}

	//Import listener
	@Override
	public void ImportIncrementProgressBy(int step) {
	}

	/**
	 * Progress callbacks are ignored; only ImportEnd affects the step chain.
	 */
	@Override
	public void ImportsetText(int text) {
	}

	@Override
	public void ImportsetItemName(String item) {
	}

	@Override
	public void ImportsetCount(int count) {
	}

	@Override
	public void ImportStep() {
	}

	@Override
	public void ImportEnd(int nbItems) {
		// Lets the step after SIM copy run, then closes the import receiver that copySimContacts
		// created.
		Message msg = new Message();
		msg.what = NEXT_STEP;
		mStepHandler.sendMessage(msg);

		mImportBroadcastReceiver.close();
	}

}
