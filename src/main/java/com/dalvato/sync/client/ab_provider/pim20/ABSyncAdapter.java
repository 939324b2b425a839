/*
 * Provides the contacts sync adapter, which hands all the work to an IABSyncLauncher.
 * onPerformSync passes the sync extras to startContactSync, and onSyncCanceled calls stopSync. The
 * threaded base class runs onPerformSync on its own thread.
 */
package com.dalvato.sync.client.ab_provider.pim20;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.ab_provider.IABSyncLauncher;

/**
 * Address book synchronisation adapter
 *
 */
public class ABSyncAdapter extends AbstractThreadedSyncAdapter {
	
	private static final String TAG = "ABSyncAdapter - ";
	private IABSyncLauncher mSyncLauncher;
	
	/*
	 * Public variables for authenticator class and synchronisation adapter class 
	 */
	public static final String ACCOUNT_NAME = AppConfig.SYNC_ACCOUNT_NAME;
	/**
	 * Shared with BSyncAdapter, which uses these constants to create the account and write the
	 * contacts display settings.
	 */
	public static final String ACCOUNT_TYPE = AppConfig.SYNC_ACCOUNT_TYPE;
	public static final boolean UNGROUPED_VISIBLE = AppConfig.UNGROUPED_VISIBLE;

	
	/**
	 * Sync adapter constructor
	 * @param a_Context
	 * @param a_SyncLauncher
	 */
	public ABSyncAdapter(Context a_Context, IABSyncLauncher a_SyncLauncher) {

		// True turns on auto-initialize, so the base class marks the account syncable when a sync
		// is requested while its syncable state is still unknown.
		super(a_Context, true);
		mSyncLauncher = a_SyncLauncher;		
	}
	
	@Override
	public void onPerformSync(Account account, Bundle extras,
			 String authority, ContentProviderClient provider,
			 SyncResult syncResult) {
		// The base class treats the sync as finished once startContactSync() returns, and the
		// result object is not filled in here.
		if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"onPerformSync, authority = "+authority);

		// Start contact synchronisation
		mSyncLauncher.startContactSync(extras);
        
        if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"/onPerformSync");
	}
	
	@Override
	public void onSyncCanceled() {
		// Called on cancellation; stopping is left to the launcher, and its int result is
		// discarded.
		if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"onSyncCanceled");
		
		//Stop contact synchronisation
		mSyncLauncher.stopSync();
	}
}
