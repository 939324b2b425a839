package com.dalvato.sync.client.engine.engineclient;

/**
 * An item the server asked for with a Get (LocURI "database/id"); the engine answers with
 * Results referring to the message and command of the Get.
 */
public class TGetItem {

	public String LocUri;
	public int MsgId;
	public int CmdId;
	public String Id;

	public TGetItem(String a_LocUri, int a_MsgId, int a_CmdId, String a_Id) {
		LocUri = a_LocUri;
		MsgId = a_MsgId;
		CmdId = a_CmdId;
		Id = a_Id;
	}
}
