/*
 * Callbacks of a file upload: totals at the start, per-file start and end with a result code, and
 * overall success.
 */
package com.dalvato.sync.client.connector.file;

/**
 * Events of a file upload
 */
public interface IUploadEvent {

    public void start(long[] oTotalSize, long[] nbrOfItems);

    public void startFile(long a_ItemId, int a_ItemType);

    public void endFile(long a_ItemId, int a_Sync_RC, int a_ItemType);

    public void end(boolean a_OK);
}
