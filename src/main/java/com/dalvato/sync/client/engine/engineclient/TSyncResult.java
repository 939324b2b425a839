/*
 * Holds an error code, type and id, used as values in the status maps of TDataBaseParameters.
 */
package com.dalvato.sync.client.engine.engineclient;

public class TSyncResult {
    public int nError;
    public int Type;
    public String Id;
}
