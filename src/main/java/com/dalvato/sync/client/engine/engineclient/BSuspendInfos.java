package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class used to save scheduled operations when Vx:Sync is paused. These
 * operations are restarted once Vx:Sync is resumed.
 */
public class BSuspendInfos extends BPersistentObject {

    /** Object identifier */
    private static String OBJECT_ID = "suspend";

    /** All infos to save */
    private Vector<byte[]> _byteArrays;

    /**
     * Constructor
     */
    public BSuspendInfos(final Object a_Context) {
        super(a_Context);
    }

    /**
     * Constructor
     * @param a_Context
     * @param a_Size
     */
    public BSuspendInfos(final Object a_Context, final int a_Size) {
        super(a_Context);
        _byteArrays = new Vector<byte[]>(a_Size);
    }

    /**
     * @see com.dalvato.sync.client.engine.engineclient.BPersistentObject#readInfosFromInputStream(
     * java.io.DataInputStream)
     */
    public void readInfosFromInputStream(final DataInputStream a_DataInputStream) throws IOException {

        // get the length
        int length = a_DataInputStream.readInt();
        // The stored count only sizes the vector. The loop below stops when available() reaches 0,
        // not after that many arrays.
        _byteArrays = new Vector<byte[]>(length);

        // read the Vector
        int dataSize;
        byte[] datas;
        while (a_DataInputStream.available() > 0) {
            // Each entry is an int length followed by that many bytes, matching
            // writeInfosToOutputStream.
            dataSize = a_DataInputStream.readInt();
            datas = new byte[dataSize];
            a_DataInputStream.read(datas);
            _byteArrays.addElement(datas);
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("SuspendInfos: reading byte array of size " + datas.length);
            }
        }

        if (AppConfig.DEBUG) {
            BSyncDBLogger.debug("Settings Suspend&Resume loaded");
        }
    }

    /**
     * @see com.dalvato.sync.client.engine.engineclient.BPersistentObject#writeInfosToOutputStream(
     * java.io.DataOutputStream)
     */
    public void writeInfosToOutputStream(final DataOutputStream a_DataOutputStream) throws IOException {
        
        // write the length
        a_DataOutputStream.writeInt(_byteArrays.size());
            
        // write the Vector
        byte[] datas;
        for (Enumeration<byte[]> databaseEnum = _byteArrays.elements(); databaseEnum.hasMoreElements();) {
            datas = databaseEnum.nextElement();
            if (AppConfig.DEBUG) {
                BSyncDBLogger.debug("SuspendInfos: writing byte array of size " + datas.length);
            }
            a_DataOutputStream.writeInt(datas.length);
            a_DataOutputStream.write(datas);
        }
    }
    
	public void setDefaultValues() {
	}

    /**
     * Add a byte array to the saved infos 
     * @param a_Datas
     */
    public void add(final byte[] a_Datas) {
        _byteArrays.addElement(a_Datas);
        // This only marks the object as changed. Nothing is written until a save.
        _hasChanged = true;
    }

    /**
     * @see com.dalvato.sync.client.engine.engineclient.BPersistentObject#getObjectId()
     */
    public String getObjectId() {
        return OBJECT_ID;
    }

    /**
     * @see com.dalvato.sync.client.engine.engineclient.BPersistentObject#clean()
     */
    public void clean() {
        if (AppConfig.DEBUG) {
            BSyncDBLogger.debug("BSuspendAndResumeInfos - clean");
        }
        // This goes straight to the persistence manager, without calling super.clean().
        _persistenceManager.clean(this);
    }
    
    /**
     * @return true if the object is already stored
     */
    public boolean alreadyExist() {
        return _persistenceManager.alreadyExist(this);
    }

    /**
     * @return the saved byte arrays
     */
    public Vector<byte[]> getByteArrays() {
    	// This is the live vector, not a copy.
    	return _byteArrays;
    }
}
