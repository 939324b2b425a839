/*
 * Holds a Put command's fields; the constructor creates DevInf and Source up front, so callers can
 * fill them without null checks.
 */
package com.dalvato.sync.client.engine.parser;

public class TPut {

    public int CmdId;
    public String Type; // Content Type
    public String Lang;
    public TSourceTarget Source;
    public TDevInf DevInf;
    public boolean NoResponse;

    public TPut() {
        DevInf = new TDevInf();
        Source = new TSourceTarget();
        NoResponse = false;
    }

    /**
     * Returns null, not an empty meta, when Type is null.
     */
    public TMetaInf getMetaInf() {
        TMetaInf m = new TMetaInf();

        if (Type != null) {
            m.Type = Type;
        } else {
            m = null;
        }

        return m;
    }

    /**
     * The item refers to this command's own Source object.
     */
    public TItem getItem() {
        TItem i = new TItem();
        i.Source = Source;
        return i;
    }
} // Class
