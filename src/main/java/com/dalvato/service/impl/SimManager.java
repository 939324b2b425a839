/*
 * Runs a SIM import on a background thread and relays its progress to the app's UI as broadcasts
 * limited to this app's package. The hosting service manager first calls onCreate to supply the
 * context, then onStart, which marks the component started, registers this object as a receiver
 * for the start and stop actions, and launches a first import; onDestroy unregisters the receiver
 * and closes the import. Start or stop broadcasts sent later with the static helpers reach
 * onReceive, which either launches another import or cancels and closes the current one. The
 * import object reports back through the listener methods, and each of these sends one broadcast
 * to the UI receiver. mCanceled and mSimImport are shared between the caller's thread and the
 * import threads.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.BImportAbstract;

import java.util.List;
import java.util.Map;

/**
 * Sim Manager service
 */
public class SimManager extends BroadcastReceiver implements IServiceComponent, BImportAbstract.IImportListener {

	public static final String NAME = "SimManager";
	/**
	 * Prepended to both action names so they are scoped to this component.
	 */
	public static final String PREFIX = "com.dalvato.mobilebackup.SimManager.";	

	private Context mContext;
	
	public static final String ACTION_IMPORT_START = PREFIX + "action.importstart";
	public static final String ACTION_IMPORT_STOP = PREFIX + "action.importclose";
	private static final String TAG = "SimManager - ";
	
	/**
	 * Volatile because cancel() writes it on the caller's thread while startImport() reads it on
	 * an import thread.
	 */
	private volatile boolean mCanceled = false;
	/**
	 * Holds only the most recently started import; volatile for the same cross-thread reason as
	 * mCanceled.
	 */
	private volatile SimImport mSimImport = null;
	/**
	 * Set by open() and reported by isStarted().
	 */
	private boolean mbStarted = false;
	/**
	 * Guards unregisterBroadcast(), since unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered.
	 */
	private boolean mRegistered = false;

	
	public static final void startSimCopy(Context a_Context) {
		Intent i = new Intent(ACTION_IMPORT_START);
		// setPackage limits delivery to receivers in this app, which reach this component only
		// while it is registered, that is, after onStart().
		i.setPackage(a_Context.getPackageName());
		a_Context.sendBroadcast(i);
	}
	
	public static final void stopSimCopy(Context a_Context) {
		Intent i = new Intent(ACTION_IMPORT_STOP);
		i.setPackage(a_Context.getPackageName());
		a_Context.sendBroadcast(i);
	}
	
	/**
	 * Shared object
	 * @return
	 */
	public ShareObject getShareObject() {
		// No object is shared with other components.
		return null;
	}

	/**
	 * Is started
	 * @return
	 */
	public boolean isStarted() {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG+"isStarted mbStarted "+mbStarted);
		}
		return mbStarted;
	}

	/*
	 * Unused
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Component onCreate
	 * @param oServiceManager
	 * @param oConfigMap
	 * @param oShareObjectMap
	 */
	public void onCreate(IServiceManager oServiceManager, Map<String, String> oConfigMap, Map<String, ShareObject> oShareObjectMap) {
		if (AppConfig.DEBUG ) Log.v("MOBILEBACKUP_SRV", TAG+"onCreate");
		// The context must be set here before onStart(), because registration and every listener
		// broadcast use it.
		mContext = oServiceManager.getContext();
	}

	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
	}

	private void registerBroadcast() {
				
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", TAG+"registerBroadcast()");
		}
		
		IntentFilter intentFilter = new IntentFilter(SimManager.ACTION_IMPORT_START);
		intentFilter.addAction(SimManager.ACTION_IMPORT_STOP);

		// On API 33 and above the receiver is registered as not exported, so broadcasts from other
		// apps cannot reach it; older levels lack this flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(this, intentFilter);
		}
		mRegistered = true;
	}
	
	
	private void unregisterBroadcast() {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", TAG+"unregisterBroadcast()");
		}
		
		if (mRegistered) {
			mContext.unregisterReceiver(this);
			mRegistered = false;
		}
	}
	
	/**
	 * Component onDestroy
	 */
	public void onDestroy()
	{
		if (AppConfig.DEBUG ) Log.v("MOBILEBACKUP_SRV", TAG+"onDestroy");

		// Unregistering first keeps later start or stop broadcasts from reaching this component
		// once it is being destroyed.
		unregisterBroadcast();
		close();
	}

	/**
	 * Component onStart
	 * @param oBundle
	 */
	public void onStart(Bundle oBundle) {
		if (AppConfig.DEBUG ) Log.v("MOBILEBACKUP_SRV", TAG+"onStart");   

		// Registering before the first import means a stop broadcast sent while that import runs
		// is received.
		open();

		start();
	}

	/*
	 * Database components
	 */
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	/**
	 * Mark as started and register the import receiver
	 */
	protected void open() {
		if (AppConfig.DEBUG ) Log.v("MOBILEBACKUP_SRV", TAG+"open");

		mbStarted = true;
		registerBroadcast();
	}
	
	/*
	 * Cancel and close the running import
	 */
	protected void close() {
		if (AppConfig.DEBUG ) Log.v("MOBILEBACKUP_SRV", TAG+"close");
		// Cancelling before closing sets the flag and tells the running import to stop before its
		// resources are closed.
		cancel();
		// Null when no import has been started yet.
		if (mSimImport != null) {
			mSimImport.close();
		}

	}
	
	/**
	 * On receive
	 * @param a_Context
	 * @param a_Intent
	 */
	public void onReceive(Context a_Context, Intent a_Intent) {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG+"onReceive " + a_Intent.toString());
		}

		if (a_Intent.getAction().equalsIgnoreCase((SimManager.ACTION_IMPORT_START))) {					
			if (AppConfig.DEBUG) {
				Log.d("MOBILEBACKUP", TAG+"onReceive(): action import start");
			}

			
			start();
            
		} else if (a_Intent.getAction().equalsIgnoreCase((SimManager.ACTION_IMPORT_STOP))) {
			if (AppConfig.DEBUG) {
				Log.d("MOBILEBACKUP", TAG+"onReceive(): action import stop");
			} 
			
			close();
		} 
	}

	/**
	 * Start import
	 */
	private void start() {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", TAG+"startImport()");
		}
		// Each call runs the import on a new thread, so onStart() and onReceive() return at once.
		// Each run replaces mSimImport, so cancel() and close() only reach the most recent import.
		// Clearing the flag lets a new start run after an earlier stop.
		mCanceled = false;
		// This manager is passed as the listener, so the import's callbacks become the UI
		// broadcasts below.
		final SimImport simImport = new SimImport(mContext, getThis());
		// Stored before the thread starts, so a stop that arrives at once still reaches this
		// import.
		mSimImport = simImport;
		Thread t = new Thread() {
			public void run() {
				startImport(simImport);
			}
		};
		t.start();
	}
	
	private SimManager getThis() {
		return this;
	}
	
	/**
	 * Start import
	 * @param a_ImportObj the import object
	 */
	private void startImport(BImportAbstract a_ImportObj) {
		// The flag is checked only once, so a cancel that lands between start() and this point
		// skips the run, while a run already under way stops only through SimImport.cancel().
		if (!mCanceled) {
			try {
				// The steps run in a fixed order: query the source, report the item count, import
				// the items, then report the end.
				a_ImportObj.startQuery();
				a_ImportObj.sendCount();
				a_ImportObj.invokeImport();
				a_ImportObj.sendEnd();
			} catch (InterruptedException e) {
				if (AppConfig.DEBUG) {
					Log.d("MOBILEBACKUP_SRV", TAG+"startImport", e);
				}
			}
		}
	}
	
	/**
	 * Cancel
	 */
	private void cancel() {
		mCanceled = true;
		if (mSimImport != null) {
			mSimImport.cancel();
		}
	}
	
	
	/**
	 * Send count method. // IImportListener method
	 * @param a_Count
	 */
	public void sendCount(int a_Count) {
		// Tells the UI how many items the import will process.
		Intent intent = new Intent("com.dalvato.mobilebackup.UIImportBroadcastReceiver.action.sendcount");
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("com.dalvato.mobilebackup.UIImportBroadcastReceiver.msg.sendcount", a_Count);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Send end method. // IImportListener method
	 */
	public void sendEnd() {
		Intent intent = new Intent("com.dalvato.mobilebackup.UIImportBroadcastReceiver.action.importend");
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}
	
	
	/**
	 * Send end method. // IImportListener method
	 * @param a_Count
	 */
	public void sendEnd(int a_Count) {
		// Uses the same end action as sendEnd() but also carries a count under the sendcount extra
		// key.
		Intent intent = new Intent("com.dalvato.mobilebackup.UIImportBroadcastReceiver.action.importend");
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("com.dalvato.mobilebackup.UIImportBroadcastReceiver.msg.sendcount", a_Count);
		mContext.sendBroadcast(intent);
	}
	
	
	/**
	 * Send progress method. // IImportListener method
	 * Each call reports a progress step of one.
	 * @param progress
	 */
	public void sendProgress(int progress) {
		Intent intent = new Intent("com.dalvato.mobilebackup.UIImportBroadcastReceiver.action.updateprogress");
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("com.dalvato.mobilebackup.UIImportBroadcastReceiver.msg.updateprogress", 1);
		mContext.sendBroadcast(intent);
	}
	
	
	/**
	 * Send item name method.
	 * @param a_ItemName
	 */
	public void sendItemName(String a_ItemName) {
		// Carries the name of the item now being imported.
		Intent intent = new Intent("com.dalvato.mobilebackup.UIImportBroadcastReceiver.action.updateitemname");
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("com.dalvato.mobilebackup.UIImportBroadcastReceiver.msg.updateitemname", a_ItemName);
		mContext.sendBroadcast(intent);
	}
	

	/**
	 * Send text method.
	 * @param a_Res text resource id
	 */
	public void sendText(int a_Res) {
		// Sends a string resource id, not text, for the UI to show.
		Intent intent = new Intent("com.dalvato.mobilebackup.UIImportBroadcastReceiver.action.updatetext");
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("com.dalvato.mobilebackup.UIImportBroadcastReceiver.msg.updatetext", a_Res);
		mContext.sendBroadcast(intent);
	}
	

}
