package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.parser.BSyncMLWriter;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.SyncParserException;
import com.dalvato.sync.client.engine.parser.TAlert;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TItem;
import com.dalvato.sync.client.engine.parser.TMap;
import com.dalvato.sync.client.engine.parser.TMapItem;
import com.dalvato.sync.client.engine.parser.TMetaInf;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.TResults;
import com.dalvato.sync.client.engine.parser.TSourceTarget;
import com.dalvato.sync.client.engine.parser.TStartSync;
import com.dalvato.sync.client.engine.parser.TStatus;
import com.dalvato.sync.client.engine.parser.TSyncCmd;
import com.dalvato.utils.BSyncDBLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The synchronization of one database, driven by BSyncManager: it sends the Alert of the database
 * (mode and anchors from BDataManager), the Sync of the local changes (Add, Replace, Delete; a
 * large item in chunks with MoreData), applies and answers the items of the server's Sync, hands
 * the item statuses to BDataManager and sends the Map of the items it added.
 *
 * Its state across a suspend is the Map not yet acknowledged (an int count, then the client and
 * server id of each item), followed by what BDataManager.close writes.
 */
public class BSyncEngine
{
	/** Alert sent, its status awaited */
	private static final int ALERT = 0;

	/** Sending the local changes */
	private static final int SENDING = 1;

	/** Local changes sent, the server's Sync awaited */
	private static final int WAITING = 2;

	/** Receiving the server's Sync */
	private static final int RECEIVING = 3;

	/** The server's Sync is over: the Map goes with the next message */
	private static final int MAPPING = 4;

	private static final int TERMINATED = 5;

	/**
	 * Room kept in a message for the markup of an item command, and of the object around a
	 * connector's chunk (a file object's head and tail: the file encoder counts its name alone)
	 */
	private static final int ITEM_OVERHEAD = 200;

	/** A command the engine wrote, found again by the status that answers it */
	private static class TSentCmd
	{
		int Cmd;
		String Id;

		TSentCmd(int a_Cmd, String a_Id)
		{
			Cmd = a_Cmd;
			Id = a_Id;
		}
	}

	private BSyncManager _manager;

	private TDataBaseParameters _databaseParameters;

	private BDataManager _dataManager;

	private ISyncEvent _syncEvent;

	private TSyncInf _eventInf;

	private boolean _resume;

	private boolean _opened;

	private boolean _listed;

	private int _state;

	private int _syncMode;

	private boolean _receivedStartSync;

	/** Commands written, by message and command id */
	private HashMap<String, TSentCmd> _sentCmds;

	/** Item being sent, and the command that carries it (Add or Replace) */
	private TSyncItem _item;

	private int _itemCmd;

	/** Bytes of the data of _item already sent */
	private int _offset;

	/** Map items to send, sent and not acknowledged, and kept from a suspended session */
	private ArrayList<TMapItem> _mapList;

	private ArrayList<TMapItem> _mapSent;

	private ArrayList<TMapItem> _mapResume;

	/** Chunks of the item being received, for a connector that takes whole items only */
	private ByteArrayOutputStream _chunks;

	/** Items asked by a server Get */
	private ArrayList<TGetItem> _getItems;

	public BSyncEngine(BSyncManager a_Manager,
					   TDataBaseParameters a_Database,
					   ISyncEvent a_SyncEvent,
					   DataInputStream a_DataInput,
					   String a_ClientId,
					   boolean a_Sync) throws IOException
	{
		_manager = a_Manager;
		_databaseParameters = a_Database;
		_syncEvent = a_SyncEvent;
		_eventInf = new TSyncInf();
		_resume = (a_DataInput != null);
		_syncMode = a_Database.nSyncTask;
		_state = ALERT;
		_sentCmds = new HashMap<String, TSentCmd>();
		_mapList = new ArrayList<TMapItem>();
		_mapSent = new ArrayList<TMapItem>();
		_getItems = new ArrayList<TGetItem>();

		// The engine's own state comes first in the stream, BDataManager reads the rest
		if (a_DataInput != null)
		{
			_mapResume = loadMap(a_DataInput);
		}

		HashMap<String, Object> extraParams = new HashMap<String, Object>();
		extraParams.put(IDataConnector.SYNC_EVENT, _syncEvent);
		extraParams.put(IDataConnector.IS_FOR_SYNC, a_Sync);
		if (_databaseParameters.ConnectorParameters != null)
			extraParams.put(IDataConnector.UI_PARAMETER_KEY, _databaseParameters.ConnectorParameters);
		if (DeviceFactory.getInstance() != null)
			extraParams.put(IDataConnector.DEVICE_PARAMETER_KEY, DeviceFactory.getInstance());

		_dataManager = new BDataManager(_manager.getConnectorFactory(), _syncEvent, false, _databaseParameters.DbId,
				extraParams, a_DataInput, a_ClientId, _manager.getSyncInfos().getContext());
	}

	/**
	 * Skips the state a suspended engine wrote, and the flag BDataManager writes before the
	 * connector state, so that the connector can read its own state next.
	 */
	public static void skipData(DataInputStream a_DataInput) throws IOException
	{
		int count = a_DataInput.readInt();
		for (int i = 0; i < 2 * count; i++)
		{
			a_DataInput.readUTF();
		}
		a_DataInput.readBoolean();
	}

	private static ArrayList<TMapItem> loadMap(DataInputStream a_DataInput) throws IOException
	{
		int count = a_DataInput.readInt();
		ArrayList<TMapItem> mapItems = new ArrayList<TMapItem>(count);
		for (int i = 0; i < count; i++)
		{
			mapItems.add(mapItem(a_DataInput.readUTF(), a_DataInput.readUTF()));
		}
		return mapItems.isEmpty() ? null : mapItems;
	}

	private static TMapItem mapItem(String a_ClientId, String a_ServerId)
	{
		TMapItem mapItem = new TMapItem();
		mapItem.Source = new TSourceTarget();
		mapItem.Source.LocUri = a_ClientId;
		mapItem.Target = new TSourceTarget();
		mapItem.Target.LocUri = a_ServerId;
		return mapItem;
	}

	/**
	 * Opens the database and compares it with the last sync, once.
	 */
	private void prepare(boolean a_ReturnOnFirstChange) throws SyncException
	{
		if (!_opened)
		{
			try
			{
				_dataManager.open(_databaseParameters.nSyncTask, _resume);
			}
			catch (IOException e)
			{
				throw new SyncException(SyncException.DATABASE_OPEN_ERROR, e.getMessage());
			}
			_dataManager.checkModifications(a_ReturnOnFirstChange);
			_opened = true;
		}
	}

	public TDataBaseParameters getDataBaseParameters()
	{
		return _databaseParameters;
	}

	public int getItemNumberOfChanges(boolean a_ReturnOnFirstChange) throws SyncException
	{
		prepare(a_ReturnOnFirstChange);
		return _dataManager.getItemsChanges();
	}

	public boolean refreshIfEmptyChanges()
	{
		return _dataManager.refreshIfEmptyChanges();
	}

	public TDataStore getDataStore()
	{
		return _dataManager.getDataStore();
	}

	public void setDataStore(TDataStore a_DataStore)
	{
		_dataManager.setDataStore(a_DataStore);
	}

	public String getServerDbName()
	{
		return _databaseParameters.RemoteName;
	}

	public boolean sendDevInf()
	{
		return _dataManager.sendDevInf();
	}

	public void setLastError(int a_Error)
	{
		_databaseParameters.LastError = a_Error;
	}

	/**
	 * @return the Alert of the database: its mode (slow when BDataManager refreshes, 225 when
	 *         resuming), and the anchors of the last and of this sync
	 */
	public TAlert sendAlert() throws SyncException
	{
		prepare(false);
		if (!_resume && _dataManager.isResfresh())
		{
			_syncMode = PARSERENUM.SyncMode.toSlowSync(_syncMode);
			_databaseParameters.nSyncTask = _syncMode;
		}
		TAlert alert = new TAlert();
		alert.CmdId = _manager.getCmdId();
		alert.SyncMode = _resume ? PARSERENUM.SyncMode.RESUME : _syncMode;
		TItem item = new TItem();
		item.Target = new TSourceTarget();
		item.Target.LocUri = _databaseParameters.RemoteName;
		item.Source = new TSourceTarget();
		item.Source.LocUri = _dataManager.getLocalName();
		item.Meta = new TMetaInf();
		if (_dataManager.getLastSyncDate() != 0)
		{
			item.Meta.Last = Long.toString(_dataManager.getLastSyncDate());
		}
		item.Meta.Next = Long.toString(_dataManager.getNewSyncDate());
		alert.Items = new TItem[] { item };
		sent(alert.CmdId, PARSERENUM.SyncCmd.Alert, null);
		_state = ALERT;
		return alert;
	}

	private void sent(int a_CmdId, int a_Cmd, String a_Id)
	{
		_sentCmds.put(_manager.getMsgId() + "/" + a_CmdId, new TSentCmd(a_Cmd, a_Id));
	}

	public boolean isSyncCmd(int a_CmdId, int a_MsgId)
	{
		return _sentCmds.containsKey(a_MsgId + "/" + a_CmdId);
	}

	public boolean isTerminated()
	{
		return _state == TERMINATED && _getItems.isEmpty();
	}

	/**
	 * @return true once the server's Sync is over (only the Map may remain)
	 */
	public boolean isTerminatedEx()
	{
		return _state >= MAPPING;
	}

	public boolean isSendingItems()
	{
		return _state == SENDING;
	}

	public boolean isSendingResults()
	{
		return !_getItems.isEmpty();
	}

	public boolean isReceivingItems()
	{
		return _state == RECEIVING || _state == MAPPING;
	}

	public boolean hasReceiveStartSync()
	{
		return _receivedStartSync;
	}

	public void startMessage()
	{
	}

	/**
	 * The final message of the server's package ends its Sync (or tells that none comes).
	 */
	public void endMessage(boolean a_Final, boolean a_OtherEngineStarted)
	{
		if (a_Final && (_state == WAITING || _state == RECEIVING))
		{
			_state = MAPPING;
		}
	}

	/**
	 * Status of a command of the engine: of its Alert (200 go on, 508 refresh and go slow), of
	 * its items (handed to BDataManager), of its Map.
	 */
	public void status(TStatus a_Status)
	{
		TSentCmd cmd = _sentCmds.remove(a_Status.MsgRef + "/" + a_Status.CmdRef);
		switch (a_Status.Cmd)
		{
		case PARSERENUM.SyncCmd.Alert:
			if (a_Status.RetCode == 508)
			{
				if (AppConfig.DEBUG) BSyncDBLogger.debug("BSyncEngine, refresh required for " + getServerDbName());
				_dataManager.refresh();
				_listed = false;
				_syncMode = PARSERENUM.SyncMode.toSlowSync(_syncMode);
				_databaseParameters.nSyncTask = _syncMode;
				if (_syncEvent != null) _syncEvent.event(9, _databaseParameters.DbId, null);
				_state = SENDING;
			}
			else if (a_Status.RetCode == 200)
			{
				_state = SENDING;
			}
			else
			{
				setLastError(toError(a_Status.RetCode));
				_state = TERMINATED;
			}
			break;
		case PARSERENUM.SyncCmd.StartSync:
			if (a_Status.RetCode != 200)
			{
				setLastError(toError(a_Status.RetCode));
			}
			break;
		case PARSERENUM.SyncCmd.Add:
		case PARSERENUM.SyncCmd.Replace:
		case PARSERENUM.SyncCmd.Delete:
			String id = (cmd != null && cmd.Id != null) ? cmd.Id : a_Status.SourceRef;
			_dataManager.itemStatus(a_Status.Cmd, id, a_Status.TargetRef, a_Status.RetCode);
			if (a_Status.RetCode != 213)
			{
				int type = (a_Status.Cmd == PARSERENUM.SyncCmd.Add) ? CLIENTENUM.ResultType.ADD_ON_SERVER
						: (a_Status.Cmd == PARSERENUM.SyncCmd.Replace) ? CLIENTENUM.ResultType.UPDATE_ON_SERVER
						: CLIENTENUM.ResultType.DELETE_ON_SERVER;
				addSyncResult(id, type, a_Status.RetCode);
			}
			break;
		case PARSERENUM.SyncCmd.Map:
			if (a_Status.RetCode == 200)
			{
				_mapSent.clear();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @return the error of the database for a status refusing its Alert or Sync
	 */
	private static int toError(int a_RetCode)
	{
		switch (a_RetCode)
		{
		case 401:
		case 407:
			return CLIENTENUM.RetCode.BAD_AUTHENTICATION;
		case 403:
			return CLIENTENUM.RetCode.FORBIDDEN;
		case 404:
			return CLIENTENUM.RetCode.DATABASE_NOT_FOUND;
		case 420:
			return CLIENTENUM.RetCode.DATABASE_SERVER_FULL;
		default:
			return CLIENTENUM.RetCode.COMMAND_FAILED;
		}
	}

	/**
	 * Writes the Sync of the local changes, as far as the message holds them.
	 *
	 * @return true when every change is sent
	 */
	public boolean sendItems(BSyncMLWriter a_Writer) throws SyncException, IOException
	{
		if (_state != SENDING)
		{
			return true;
		}
		if (isImportMode())
		{
			// the server's data replaces the device's: nothing to send
			_state = WAITING;
			return true;
		}
		if (!_listed)
		{
			// a refresh sends every item: the connector lists them now
			if (_dataManager.isResfresh())
			{
				_dataManager.prepareItems();
			}
			_listed = true;
		}
		TStartSync startSync = new TStartSync();
		startSync.CmdId = _manager.getCmdId();
		startSync.Target = new TSourceTarget();
		startSync.Target.LocUri = _databaseParameters.RemoteName;
		startSync.Source = new TSourceTarget();
		startSync.Source.LocUri = _dataManager.getLocalName();
		a_Writer.startSync(startSync);
		sent(startSync.CmdId, PARSERENUM.SyncCmd.StartSync, null);

		boolean full = false;
		int itemsInMessage = 0;
		while (!full)
		{
			if (_item == null && itemsInMessage > 0 && _dataManager.oneItemPerPackage())
			{
				// the connector takes the status of its item before it gives the next one
				full = true;
				break;
			}
			if (_item == null && !nextItem(a_Writer))
			{
				break;
			}
			try
			{
				if (sendItem(a_Writer, itemsInMessage == 0))
				{
					_item = null;
					_eventInf.SendedItem++;
					if (_syncEvent != null) _syncEvent.event(4, _databaseParameters.DbId, _eventInf);
				}
				else
				{
					// a chunk went, the rest goes with the next message
					full = true;
					if (_item.Writer != null)
					{
						// the connector gives its next chunk itself (getNextReplaced)
						_item = null;
					}
				}
				itemsInMessage++;
			}
			catch (SyncParserException e)
			{
				if (e.getExceptionType() != SyncParserException.BUFFER_FULL || itemsInMessage == 0)
				{
					throw new SyncException(SyncException.ITEM_INVALID_SIZE, "item " + _item.ClientId);
				}
				full = true;
			}
		}
		a_Writer.endSync();
		if (!full)
		{
			_state = WAITING;
		}
		return !full;
	}

	private boolean isImportMode()
	{
		return PARSERENUM.SyncMode.isImportMode(_syncMode)
				|| _syncMode == PARSERENUM.SyncMode.SERVER_1WAY_SYNC_BY_SERVER
				|| _syncMode == PARSERENUM.SyncMode.SERVER_REFRESH_SYNC_BY_SERVER;
	}

	/**
	 * Takes the next change to send: an added or replaced item, the next chunk the connector
	 * gives of the item being sent, or a deleted item.
	 *
	 * @return false when none is left
	 */
	private boolean nextItem(BSyncMLWriter a_Writer) throws SyncException
	{
		_offset = 0;
		int freeSize = a_Writer.getFreeSize() - ITEM_OVERHEAD;
		_item = _dataManager.getNextReplaced(freeSize);
		if (_item != null)
		{
			if (_item.State != 4)
			{
				_itemCmd = (_item.State == 2) ? PARSERENUM.SyncCmd.Replace : PARSERENUM.SyncCmd.Add;
				_eventInf.ItemCount = _dataManager.getItemsChanges();
				_eventInf.Display = _item.Display;
				_eventInf.ItemId = _item.ClientId;
			}
			return true;
		}
		TSyncId deleted = _dataManager.getNextDeleted();
		if (deleted != null)
		{
			_item = new TSyncItem();
			_item.ClientId = deleted.getId();
			_itemCmd = PARSERENUM.SyncCmd.Delete;
			return true;
		}
		return false;
	}

	/**
	 * Writes _item, or the part of its data the message has room for when it is alone in the
	 * message and too large.
	 *
	 * @return true when the item is sent to its end
	 */
	private boolean sendItem(BSyncMLWriter a_Writer, boolean a_Alone) throws SyncParserException
	{
		TSyncCmd cmd = new TSyncCmd(_itemCmd);
		cmd.CmdId = _manager.getCmdId();
		cmd.EncodingType = _item.EncodingType;
		cmd.EncodingVersion = _item.EncodingVersion;
		cmd.FieldLevel = _item.FieldLevel;
		TItem item = new TItem();
		item.Source = new TSourceTarget();
		item.Source.LocUri = _item.ClientId;
		cmd.Items = new TItem[] { item };
		boolean end = true;
		if (_item.Writer != null)
		{
			item.Writer = _item.Writer;
			item.Truncated = _item.Truncated;
			cmd.Size = _item.Size;
			cmd.Offset = _item.Offset;
			end = !_item.Truncated;
		}
		else if (_item.Data != null)
		{
			int length = _item.Data.length - _offset;
			int room = a_Writer.getFreeSize() - ITEM_OVERHEAD - _item.ClientId.length();
			if (a_Alone && length > room && room > 0)
			{
				// too large for a message: this chunk now, MoreData, the size of the whole first
				length = room;
				item.Truncated = true;
				if (_offset == 0) cmd.Size = _item.Data.length;
				end = false;
			}
			item.Data = Arrays.copyOfRange(_item.Data, _offset, _offset + length);
		}
		if (_itemCmd == PARSERENUM.SyncCmd.Add)
			a_Writer.add(cmd);
		else if (_itemCmd == PARSERENUM.SyncCmd.Replace)
			a_Writer.replace(cmd);
		else
			a_Writer.delete(cmd);
		sent(cmd.CmdId, _itemCmd, _item.ClientId);
		if (item.Data != null)
		{
			_offset += item.Data.length;
		}
		return end;
	}

	/**
	 * Writes the Results answering the server's Gets of items.
	 *
	 * @return true when all are written
	 */
	public boolean sendResults(BSyncMLWriter a_Writer) throws SyncException
	{
		while (!_getItems.isEmpty())
		{
			TGetItem get = _getItems.get(0);
			TSyncItem entry = _dataManager.getEntry(new String[] { get.Id }, a_Writer.getFreeSize() - ITEM_OVERHEAD);
			if (entry != null)
			{
				TResults results = new TResults();
				results.CmdId = _manager.getCmdId();
				results.CmdRef = get.CmdId;
				results.MsgRef = get.MsgId;
				results.EncodingType = entry.EncodingType;
				results.Items = new TItem[] { new TItem() };
				results.Items[0].Source = new TSourceTarget();
				results.Items[0].Source.LocUri = get.LocUri;
				results.Items[0].Data = entry.Data;
				try
				{
					a_Writer.result(results);
				}
				catch (SyncParserException e)
				{
					return false;
				}
			}
			_getItems.remove(0);
		}
		return true;
	}

	public void get(TGetItem a_GetItem)
	{
		_getItems.add(a_GetItem);
	}

	public void startSync(TStartSync a_StartSync)
	{
		_receivedStartSync = true;
		if (_state != TERMINATED)
		{
			_state = RECEIVING;
		}
	}

	/**
	 * Applies an Add or Replace of the server and answers it (201 added, 200 replaced, 213 chunk
	 * kept, 420 device full, 500 failed); an added item goes to the Map.
	 *
	 * @return the stream that takes the next chunks of a large item, or null
	 */
	public TOutputStream listReplace(TSyncCmd a_Cmd) throws IOException
	{
		TOutputStream outputStream = null;
		for (int i = 0; a_Cmd.Items != null && i < a_Cmd.Items.length; i++)
		{
			TItem item = a_Cmd.Items[i];
			TSyncItem syncItem = new TSyncItem();
			if (item.Target != null)
				syncItem.ClientId = item.Target.LocUri;
			if (item.Source != null)
				syncItem.ServerId = item.Source.LocUri;
			syncItem.EncodingType = (item.Meta != null && item.Meta.Type != null) ? item.Meta.Type : a_Cmd.EncodingType;
			syncItem.EncodingVersion = a_Cmd.EncodingVersion;
			syncItem.Data = item.Data;
			syncItem.Truncated = item.Truncated;
			syncItem.Size = a_Cmd.Size;
			syncItem.FieldLevel = a_Cmd.FieldLevel;

			if (_chunks != null || (item.Truncated && !_dataManager.supportTruncatedItem()))
			{
				// the connector takes whole items: the chunks are joined here, each one kept (213)
				if (_chunks == null)
					_chunks = new ByteArrayOutputStream();
				if (item.Data != null)
					_chunks.write(item.Data);
				if (item.Truncated)
				{
					answer(a_Cmd, syncItem.ServerId, syncItem.ClientId, 213);
					continue;
				}
				syncItem.Data = _chunks.toByteArray();
				syncItem.Truncated = false;
				_chunks = null;
			}

			int retCode;
			// once the device is full, the next items are refused too
			if (_databaseParameters.LastError != CLIENTENUM.RetCode.DATABASE_CLIENT_FULL)
			{
				retCode = _dataManager.replaceEntry(syncItem);
				if (retCode == 420)
				{
					_databaseParameters.LastError = CLIENTENUM.RetCode.DATABASE_CLIENT_FULL;
				}
				if (syncItem.Output != null && syncItem.Output.id == null)
				{
					syncItem.Output.id = syncItem.ServerId;
				}
				outputStream = syncItem.Output;
			}
			else
			{
				retCode = 420;
			}
			if (retCode == 201)
			{
				if (syncItem.ClientId == null || syncItem.ClientId.length() == 0)
				{
					retCode = 500;
				}
				else
				{
					_mapList.add(mapItem(syncItem.ClientId, syncItem.ServerId));
				}
			}
			receivingItem(syncItem);
			answer(a_Cmd, syncItem.ServerId, syncItem.ClientId, retCode);
			if (retCode != 213)
			{
				addSyncResult(syncItem.ClientId != null ? syncItem.ClientId : syncItem.ServerId,
						(retCode == 201 || a_Cmd.Cmd == PARSERENUM.SyncCmd.Add) ? CLIENTENUM.ResultType.ADD_ON_CLIENT
								: CLIENTENUM.ResultType.UPDATE_ON_CLIENT, retCode);
			}
		}
		return outputStream;
	}

	private void receivingItem(TSyncItem a_SyncItem)
	{
		if (!a_SyncItem.Truncated)
		{
			_eventInf.SendedItem++;
		}
		_eventInf.Display = a_SyncItem.Display;
		_eventInf.ItemId = a_SyncItem.ServerId;
		if (_syncEvent != null)
		{
			_syncEvent.event(5, _databaseParameters.DbId, _eventInf);
		}
	}

	/**
	 * Queues the status of a command of the server's Sync.
	 */
	private void answer(TSyncCmd a_Cmd, String a_SourceRef, String a_TargetRef, int a_RetCode)
	{
		if (!a_Cmd.NoResponse)
		{
			TStatus status = new TStatus();
			status.Cmd = a_Cmd.Cmd;
			status.MsgRef = _manager.getMsgId();
			status.CmdRef = a_Cmd.CmdId;
			status.SourceRef = a_SourceRef;
			status.TargetRef = a_TargetRef;
			status.RetCode = a_RetCode;
			_manager.addStatus(status);
		}
	}

	/**
	 * Deletes the items of a Delete of the server (Target: the client id) and answers it.
	 */
	public void listDeleted(TSyncCmd a_Cmd) throws IOException
	{
		for (int i = 0; a_Cmd.Items != null && i < a_Cmd.Items.length; i++)
		{
			String id = (a_Cmd.Items[i].Target != null) ? a_Cmd.Items[i].Target.LocUri : null;
			String serverId = (a_Cmd.Items[i].Source != null) ? a_Cmd.Items[i].Source.LocUri : null;
			int retCode = (id != null && _dataManager.deleteEntry(id) == 0) ? 200 : 500;
			answer(a_Cmd, serverId, id, retCode);
			addSyncResult(id, CLIENTENUM.ResultType.DELETE_ON_CLIENT, retCode);
		}
	}

	public void listMoved(TSyncCmd a_Cmd)
	{
		for (int i = 0; a_Cmd.Items != null && i < a_Cmd.Items.length; i++)
		{
			TItem item = a_Cmd.Items[i];
			String id = (item.Target != null) ? item.Target.LocUri : null;
			int error = _dataManager.moveEntry(id, (item.TargetParent != null) ? item.TargetParent.LocUri : null,
					(item.SourceParent != null) ? item.SourceParent.LocUri : null);
			answer(a_Cmd, (item.Source != null) ? item.Source.LocUri : null, id, (error == 0) ? 200 : 500);
		}
	}

	private void addSyncResult(String a_Id, int a_Type, int a_Error)
	{
		if (a_Id != null)
		{
			TSyncResult result = new TSyncResult();
			result.Id = a_Id;
			result.Type = a_Type;
			result.nError = a_Error;
			if (_databaseParameters.ItemsStatus == null)
			{
				_databaseParameters.ItemsStatus = new HashMap<String, TSyncResult>();
			}
			_databaseParameters.ItemsStatus.put(a_Id, result);
		}
	}

	/**
	 * Sends the Map of the items added since the last one; once the server's Sync is over, the
	 * engine is done.
	 */
	public void sendMap(BSyncMLWriter a_Writer) throws IOException
	{
		if (!_mapList.isEmpty())
		{
			writeMap(a_Writer, _mapList);
			_mapSent.addAll(_mapList);
			_mapList.clear();
		}
		if (_state == MAPPING)
		{
			_state = TERMINATED;
		}
	}

	/**
	 * Sends again the Map a suspended session did not see acknowledged.
	 */
	public void sendMapResume(BSyncMLWriter a_Writer) throws IOException
	{
		if (_mapResume != null)
		{
			writeMap(a_Writer, _mapResume);
			_mapSent.addAll(_mapResume);
			_mapResume = null;
		}
	}

	private void writeMap(BSyncMLWriter a_Writer, ArrayList<TMapItem> a_Items)
	{
		TMap map = new TMap();
		map.CmdId = _manager.getCmdId();
		map.Source = new TSourceTarget();
		map.Source.LocUri = _dataManager.getLocalName();
		map.Target = new TSourceTarget();
		map.Target.LocUri = _databaseParameters.RemoteName;
		map.Items = a_Items.toArray(new TMapItem[a_Items.size()]);
		a_Writer.map(map);
		sent(map.CmdId, PARSERENUM.SyncCmd.Map, null);
	}

	public void stop()
	{
		_dataManager.stop();
	}

	/**
	 * Ends the engine: BDataManager saves, clears or keeps the mapping (a_Action is one of its
	 * SAVE, CLEAR, NOTHING). With a stream the engine is suspended: its state goes first.
	 */
	public void terminate(int a_Action, DataOutputStream a_DataOutput)
	{
		if (a_DataOutput != null)
		{
			ArrayList<TMapItem> mapItems = new ArrayList<TMapItem>(_mapSent);
			mapItems.addAll(_mapList);
			if (_mapResume != null)
			{
				mapItems.addAll(_mapResume);
			}
			try
			{
				a_DataOutput.writeInt(mapItems.size());
				for (TMapItem mapItem : mapItems)
				{
					a_DataOutput.writeUTF(mapItem.Source.LocUri);
					a_DataOutput.writeUTF(mapItem.Target.LocUri);
				}
			}
			catch (IOException e)
			{
				if (AppConfig.DEBUG) BSyncDBLogger.error(e);
			}
		}
		_dataManager.close(a_Action, _databaseParameters.ItemsStatus, _databaseParameters.FoldersStatus, a_DataOutput);
		_state = TERMINATED;
		_getItems.clear();
	}
}
