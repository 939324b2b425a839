/*
 * Listens for the sync-started and sync-terminated broadcasts and passes each one to a list of
 * ISyncEventListener callbacks. A caller builds it with a Context, calls open() to register it
 * with that Context, adds listeners, and calls close() to unregister it and drop every listener.
 * Whether a sync is running is kept in a static flag shared by all instances, so a listener that
 * registers during a sync is told at once that the sync has started.
 */
package com.dalvato.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;

public class SyncEventReceiver extends BroadcastReceiver{
	private static final String TAG = "SyncEventReceiver - ";
		
	/**
	 * Set by a started broadcast and cleared by a terminated one; because it is static, every
	 * instance's registerSyncListener sees it, whichever instance received the broadcast.
	 */
	private static boolean msSyncStarted = false;	

	public interface ISyncEventListener {
		void onSyncStarted();
		void onSyncEnded(Context aContext, Intent aIntent);
	}
	
	private IntentFilter mIntentFilter;
	private boolean mObserverRegistered = false;
	private ArrayList<ISyncEventListener> mSyncEventListeners;
	private Context mContext;
	
	public SyncEventReceiver(Context a_Context) {		
		mContext = a_Context;
		mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.dalvato.sync.client.mobilebackup.syncstarted");
        mIntentFilter.addAction("com.dalvato.sync.client.mobilebackup.syncterminated");
        mSyncEventListeners = new ArrayList<ISyncEventListener>();
	}

	public void open() {
		if(AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"open");
		if (mContext != null) {
			// The flag lets close() call unregisterReceiver only after a matching open().
			mObserverRegistered = true;
			mContext.registerReceiver(this, mIntentFilter);
		} else {
			if(AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"open context is null");
		}
	}	
	
	public void close() {
		if(AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"close");
		if (mContext != null && mObserverRegistered) {
			mContext.unregisterReceiver(this);
			mObserverRegistered = false;
		} else {
			if(AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"close context is null");
		}
		// Passing null clears the whole list, so after close() every listener must register again.
		unregisterSyncListener(null);
	}
	
	public void registerSyncListener(ISyncEventListener a_UISyncEventObserver) {
		if(AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"registerSyncObserver");
		if (a_UISyncEventObserver!=null) {
			// A listener already in the list is not added twice, so it gets each event once.
			if(mSyncEventListeners.indexOf(a_UISyncEventObserver)==-1){
				mSyncEventListeners.add(a_UISyncEventObserver);
			}
			// Replays the start to a listener that joins mid-sync; an end that has already
			// happened is not replayed.
			if(msSyncStarted) {
				a_UISyncEventObserver.onSyncStarted();
			}
		} else {
			if(AppConfig.DEBUG) Log.e("MOBILEBACKUP", TAG+"registerSyncObserver a_UISyncEventObserver == null");
		}
	}
	
	public void unregisterSyncListener(ISyncEventListener a_UISyncEventObserver) {
		if(AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"unregisterSyncObserver");
		if (mSyncEventListeners != null) {
			if (a_UISyncEventObserver != null) {
				if (mSyncEventListeners.remove(a_UISyncEventObserver) == false) {
					if (AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG+"unregisterEventListener FAILED " +
					"to remove event listener");
				}
			} else {
				mSyncEventListeners.clear();
			}
		} else {
			if (AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG+"unregisterEventListener FAILED " +
					"a_UISyncEventObserver null");
		}
	}
	
	@Override
	public void onReceive(Context a_Context, Intent a_Intent) {
		if(AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"onReceive");
		// Actions are compared ignoring case; any other action is ignored.
		if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.mobilebackup.syncstarted")) {
			msSyncStarted = true;
			if(AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"onReceive Sync started");
			for(ISyncEventListener oEventObserver: mSyncEventListeners) {
				if(oEventObserver != null) {
					oEventObserver.onSyncStarted();
				}
			}
		} else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.mobilebackup.syncterminated")) {
			msSyncStarted = false;
			for(ISyncEventListener oEventObserver: mSyncEventListeners) {
				if(oEventObserver != null) {
					oEventObserver.onSyncEnded(a_Context, a_Intent);
				}
			}
		}
	}
}
