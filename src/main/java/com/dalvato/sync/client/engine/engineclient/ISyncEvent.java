package com.dalvato.sync.client.engine.engineclient;

/**
 * Receives the states of a sync (CLIENTENUM.SyncState) for a database.
 */
public interface ISyncEvent {

	/**
	 * @param a_nSyncState
	 *            the state reached
	 * @param a_nDbId
	 *            the database, or an error code for the end states
	 * @param a_EventInf
	 *            progress of the database, may be null
	 * @return false to refuse what the state proposes
	 */
	boolean event(int a_nSyncState, int a_nDbId, TSyncInf a_EventInf);
}
