/*
 * Plain data holder: one shared flag and two integer limits.
 */
package com.dalvato.sync.client.engine.parser;

public class TDSMem {

    public boolean Shared;
    public int MaxMem;
    public int MaxId;
}
