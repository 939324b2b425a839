package com.dalvato.sync.client.ab_provider;

import android.os.Bundle;

/**
 * IAB sync launcher interface
 */
public interface IABSyncLauncher {
	
	/**
	 * Start contact synchronisation
	 * @param a_Params sync parameters
	 */
	public abstract void startContactSync(Bundle a_Params);
	
	/**
	 * Stop contact synchronisation
	 * @return stop result
	 */
	public abstract int stopSync();
}
