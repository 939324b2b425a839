package com.dalvato.sync.client.connection;

import com.dalvato.sync.client.connection.android.BHttpConnection;
import com.dalvato.sync.client.engine.engineclient.BConnectionManager;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;

/**
 * BConnectionFactory is the connection class factory for the
 * synchronization connection.
 *
 */
public class BConnectionFactory {

	/**
	 * returns an instance of BConnectionManager
	 * @param a_SyncInfos the syncml config
	 * @param a_Buffer the buffer given to the connection
	 * @param a_SyncEvent The sync event listener
	 * @return the connection manager object
	 */
	public final static BConnectionManager createConnectionManager(BSyncInfos a_SyncInfos, byte[] a_Buffer,  ISyncEvent a_SyncEvent) {
	    BConnectionManager connectionManager = null;
	    
	        // HTTP is the only connection type built. The sync infos, buffer and event listener
	        // are handed to it unchanged, so the result is never null.
	        connectionManager = new BHttpConnection(a_SyncInfos, a_Buffer, a_SyncEvent);
		return connectionManager;
	}	
}
