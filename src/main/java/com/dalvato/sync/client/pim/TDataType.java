package com.dalvato.sync.client.pim;

/**
 * Holds one contacts-provider data row: its mimetype code and up to seven data column values as
 * strings.
 */
public class TDataType {

    public boolean Used;

    /**
     * Type of contact_provider RecordName.MIMETYPE
     */
    public int Type;

    /**
     * data column 1 of mimetype
     */
    public String Data;

    /**
     * data column 2 of mimetype
     */
    public String Data2;

    /**
     * data column 3 of mimetype
     */
    public String Data3;

    /**
     * data column 4 of mimetype
     */
    public String Data4;

    /**
     * data column 5 of mimetype
     */
    public String Data5;

    /**
     * data column 6 of mimetype
     */
    public String Data6;

    /**
     * data column 7 of mimetype
     */
    public String Data7;
}
