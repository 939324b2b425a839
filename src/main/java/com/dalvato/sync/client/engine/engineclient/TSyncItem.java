package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.parser.IEncoderWriter;
import com.dalvato.sync.client.engine.parser.TOutputStream;

/**
 * An item exchanged between the engine and the connectors.
 */
public class TSyncItem {

	public String ClientId;
	public String ServerId;
	public String ClientParentId;
	public String ServerParentId;
	public String EncodingType;
	public String EncodingVersion;
	public String Display;
	public String SyncId;
	public String Uid;
	public byte[] Data;
	public boolean Truncated;
	public boolean Folder;
	public boolean FieldLevel;
	public long Offset;
	public long Size;
	public int State;
	public int Pos;
	/** Where the connector wants the following chunks of a large item written */
	public TOutputStream Output;
	/** Writes the data of the item straight into the message, instead of Data */
	public IEncoderWriter Writer;
}
