package com.dalvato.sync.client.engine.parser;

import java.io.IOException;

/**
 * Receives the commands of a SyncML message in the order BSyncMLReader reads them.
 */
public interface ISyncHandler {

    /** After the SyncHdr */
    void startMessage(TSyncHeader a_Header);

    void status(TStatus a_Status);

    void alert(TAlert a_Alert);

    /** Once the Sync command, its target and source are known, before its commands */
    void startSync(TStartSync a_StartSync);

    /** An Add, Replace, Delete or Move of the current Sync */
    void listSyncCmd(TSyncCmd a_Cmd) throws IOException;

    void endSync();

    void map(TMap a_Map);

    void put(TPut a_Put);

    void get(TGet a_Get);

    void results(TResults a_Results) throws IOException;

    /** At the end of the message; a_Final when it holds Final */
    void endMessage(boolean a_Final);
}
