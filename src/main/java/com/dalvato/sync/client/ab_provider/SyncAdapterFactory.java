/*
 * Picks the sync adapter for the running platform: at API level 5 and above, the one that wraps
 * the contacts sync adapter and the account authenticator; below that, an adapter with no
 * behaviour.
 */
package com.dalvato.sync.client.ab_provider;

import android.content.Context;
import android.os.Build;

/**
 * Sync adapter factory
 */
public class SyncAdapterFactory {
	
	/**
	 * Factory
	 * @param a_Context
	 * @param a_SyncLauncher
	 * @return a new ISyncAdapterInterfaces instance
	 */
	public static final ISyncAdapterInterfaces getInstance(Context a_Context,
			IABSyncLauncher a_SyncLauncher) {
		
		ISyncAdapterInterfaces oSyncAdapter;
		
		// Build.VERSION.SDK holds the API level as a string, so on a device reporting "8", 8 >= 5
		// selects the pim20 adapter.
		if(Integer.parseInt(Build.VERSION.SDK) >= 5) {
			oSyncAdapter = new com.dalvato.sync.client.ab_provider.pim20.BSyncAdapter(a_Context,a_SyncLauncher);
		} else {
			oSyncAdapter = new com.dalvato.sync.client.ab_provider.pim16.BSyncAdapter();
		}		
		return oSyncAdapter;	
	}

}
