/*
 * Per-database record for a sync. SyncLauncher reads DbId, nSyncTask, RemoteName and
 * ConnectorParameters from it to select and resume databases.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.parser.TProperty;

import java.util.HashMap;

public class TDataBaseParameters 
{
	public String RemoteName;
	public int DbId;
	public int ConflictRules;
	public Object ConnectorParameters;
	public String FilterRecord;
	
    public TProperty[] FilterFields;
    public TUids[] Uids;
    /**
     * SyncLauncher.getDbIds skips databases whose value is 2001 or 2002.
     */
    public int nSyncTask;
    public int LastError;
    public HashMap<String, TSyncResult> ItemsStatus;
    public HashMap<String, TSyncResult> FoldersStatus;
    
    // 1 for a first sync, 0 otherwise
    public int FirstSync = 1;
    
    public int[][] ResultsValues;
}
