package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.parser.BSyncMLWriter;
import com.dalvato.sync.client.engine.parser.SyncParserException;
import com.dalvato.sync.client.engine.parser.TFilter;
import com.dalvato.sync.client.engine.parser.TGet;
import com.dalvato.sync.client.engine.parser.TItem;
import com.dalvato.sync.client.engine.parser.TMap;
import com.dalvato.sync.client.engine.parser.TMapItem;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.parser.TResults;
import com.dalvato.sync.client.engine.parser.TSourceTarget;
import com.dalvato.sync.client.engine.parser.TSyncCmd;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Class BCmdsEngine.
 * 
 */
public class BCmdsEngine
{

	/* Members of class BCmdsEngine. */

	/** Sync manager. */
	private BSyncManager _manager = null;

	/** Identification for SyncCommand. */
	private int _cmdId = 0;

	/** Identification number for SyncCommand. */
	private int _msgId = 0;

	/** Number of item received. */
	private int _itemCount = 0;

	/** List of Map Items. */
	private Vector _mapList = null;

	/** Map resume. */
	private Hashtable _mapResume = null;

	/** Database parameters synchronization. */
	private TDataBaseParameters _databaseParameters = null;

	/** Management of the data to be synchronized. */
	private BDataManager _dataManager = null;

	/**  Informe when start Message. */
	private boolean _started = false;

	/** Informe if Synchronization is terminate. */
	private boolean _terminated = false;

	/** Interface to receive event to notify the application. */
	private ISyncEvent _syncEvent = null;

	/** Client Id. */
	private String _clientId = null;

	/** Synchro event information. */
	private TSyncInf _eventInf = null;

	/**
	 * Constructor of the class BCmdsEngine <br>
	 * 
	 * 
	 * <b>suspension</b> null <br>
	 * <br>
	 * 
	 * @param a_Manager
	 *            Instance of the internal cooordination management
	 * @param a_Database
	 *            Instance of the TDataBaseParameters
	 * @param a_SyncEvent
	 *            Interface to receive event to notify the application
	 * @param a_DataInput
	 *            Instance of a stream on the data to process
	 * @param a_ClientId
	 *            Id client
	 * 
	 * @exception IOException
	 *                Exception to manage the read or write errors in stream<br>
	 *                <br>
	 * 
	 */
	public BCmdsEngine(BSyncManager a_Manager,
					   TDataBaseParameters a_Database,
					   ISyncEvent a_SyncEvent,
					   DataInputStream a_DataInput,
					   String a_ClientId) throws IOException
	{
		_manager = a_Manager;
		_databaseParameters = a_Database;
		_syncEvent = a_SyncEvent;
		_clientId = a_ClientId;
		_eventInf = new TSyncInf();
		
		// Only task 2001 creates _mapList and _dataManager. With any other task they stay null, so
		// sendGetItems, resultsGetItems and sendMap need an engine built for 2001.
		if (_databaseParameters.nSyncTask == 2001)
		{
			initGetItems(a_DataInput, a_ClientId);
		}
	}

	/**
	 * Initialize GetItems variables. <br>
	 * 
	 * 
	 * <b>description</b>: <br>
	 * Create class BDataManager <br>
	 * <br>
	 * 
	 * <b>suspension</b> null <br>
	 * <br>
	 * 
	 * @exception IOException
	 *                Exception to manage the read or write errors in stream<br>
	 *                <br>
	 * 
	 */
	private void initGetItems(DataInputStream a_DataInput, String a_ClientId) throws IOException
	{
		// The same stream is read by loadMap first and then handed to BDataManager, so the map
		// section is consumed before BDataManager reads from it.
		_mapList = new Vector();
		
		// Work for sending parameters to the engine.
		HashMap extraParams = new HashMap();
		extraParams.put("SE", _syncEvent);
				
		if (_databaseParameters.ConnectorParameters != null)
			extraParams.put("UI", _databaseParameters.ConnectorParameters);

		/* Used for resume item to be add server. */
        if (a_DataInput != null)
        	loadMap( a_DataInput );
		
		
		// Create a DataManager.
		_dataManager = new BDataManager(_manager.getConnectorFactory(), _syncEvent, false, _databaseParameters.DbId, extraParams, a_DataInput, a_ClientId, _manager.getSyncInfos().getContext());
	}

	/**
	 * Return a reference to the structured data of the database.
	 * 
	 * 
	 * <b>description</b> <br>
	 * <br>
	 * 
	 * <b>suspension</b> null <br>
	 * <br>
	 * 
	 * <b>return</b> reference to the TDataBaseParameters<br>
	 * <br>
	 * 
	 */
	public TDataBaseParameters getDataBaseParameters()
	{
		return _databaseParameters;
	}

	/**
	 * Send the current command.
	 * 
	 * 
	 * <b>description</b> <br>
	 * <br>
	 * 
	 * <b>suspension</b> null <br>
	 * <br>
	 * 
	 * @param a_Writer
	 *            Output stream management to generate the content of the package<br>
	 * <br>
	 *           
	 * @exception SyncException
	 *                Administration of the Errors specific to the synchronized layer <br>
	 *                <br>
	 * 
	 * @exception IOException
	 *                Exception to manage the read or write errors in stream<br>
	 *                <br>
	 * 
	 */
	public void sendCmd(BSyncMLWriter a_Writer) throws SyncException, IOException
	{
		if (_databaseParameters.nSyncTask == 2001)
		{
			sendGetItems(a_Writer);
		}
		else if (_databaseParameters.nSyncTask == 2002)
		{
			sendNumberOfChanges(a_Writer);
		}
		else if (_databaseParameters.nSyncTask == 2003)
		{
			sendDeleteItems(a_Writer);
		}
	}

	/**
	 * Calculating filters to apply based on the type of data <br>
	 * <br>
	 * 
	 * <b>suspension</b> null <br>
	 * <br>
	 * 
	 * @param a_Target
	 *            Source or target used to define the filter to apply<br>
	 *            <br>
	 * 
	 */
	private void setFilter(TSourceTarget a_Target)
	{
		// Application filters from the data manager win over the user filters in
		// _databaseParameters. The record and field parts are chosen independently, and a Filter
		// is created only when at least one of them exists.
		String filterRecord = _dataManager.getFilterRecord();
		TProperty[] filterFields = _dataManager.getFilterFields();

		// Application filter.
		if (filterRecord != null)
		{
			a_Target.Filter = new TFilter();
			a_Target.Filter.Record = filterRecord;
			// Only the application record filter sets INCLUSIVE; the user record filter leaves
			// FilterType unset.
			a_Target.Filter.FilterType = "INCLUSIVE";
		}// CHeck if there is a user filter.
		else if (_databaseParameters.FilterRecord != null
				&& _databaseParameters.FilterRecord.length() > 0)
		{
			a_Target.Filter = new TFilter();
			a_Target.Filter.Record = _databaseParameters.FilterRecord;
			// These user fields are replaced below when the data manager supplies its own filter
			// fields. An empty user record string counts as no filter.
			a_Target.Filter.FieldProperties = _databaseParameters.FilterFields;
		}

		if (filterFields != null)
		{
			if (a_Target.Filter == null)
				a_Target.Filter = new TFilter();
			a_Target.Filter.FieldType = "application/vnd.syncml-devinf+wbxml";
			a_Target.Filter.FieldProperties = filterFields;
		}// CHeck if there is a user filter.
		else if (_databaseParameters.FilterFields != null
				&& _databaseParameters.FilterFields.length > 0)
		{
			if (a_Target.Filter == null)
				a_Target.Filter = new TFilter();
			a_Target.Filter.FieldType = "application/vnd.syncml-devinf+wbxml";
			a_Target.Filter.FieldProperties = _databaseParameters.FilterFields;
		}
	}

	/**
	 * Send a Get cmd.
	 * 
	 * 
	 * <b>description</b> <br>
	 * <br>
	 * 
	 * <b>suspension</b> null <br>
	 * <br>
	 * 
	 * @param a_Writer
	 *            Output stream management to generate the content of the package<br>
	 * <br>
	 *           
	 * @exception SyncException
	 *                Administration of the Errors specific to the synchronized layer <br>
	 *                <br>
	 * 
	 * @exception IOException
	 *                Exception to manage the read or write errors in stream<br>
	 *                <br>
	 * 
	 */
	public void sendGetItems(BSyncMLWriter a_Writer) throws SyncException, IOException
	{
		TGet get = new TGet();

		_dataManager.open(2001, false);

		get.CmdId = _manager.getCmdId();
		get.EMI = _databaseParameters.RemoteName;
		
		// Connector parameters, if any, are appended directly to RemoteName with no separator
		// added here.
		String params = _dataManager.getParameters();
		if (params != null)
			get.EMI += params;
		
		// One item per Uids entry, in order. Target is always the server uid; Source is added only
		// for a non-empty client uid.
		get.Items = new TItem[_databaseParameters.Uids.length];
		
		for (int i = 0; i < _databaseParameters.Uids.length; i++)
		{
			get.Items[i] = new TItem();

			get.Items[i].Target = new TSourceTarget();
			get.Items[i].Target.LocUri = _databaseParameters.Uids[i].ServerUid;

			if (_databaseParameters.Uids[i].ClientUid != null
					&& _databaseParameters.Uids[i].ClientUid.length() > 0)
			{
				get.Items[i].Source = new TSourceTarget();
				get.Items[i].Source.LocUri = _databaseParameters.Uids[i].ClientUid;
			}

			this.setFilter(get.Items[i].Target);
		}

		a_Writer.get(get);

		// These ids are remembered so isSyncCmd can match the server's Results to this command.
		// _terminated stays false until endMessage reports a final message.
		_terminated = false;
		_cmdId = get.CmdId;
		_msgId = _manager.getMsgId();
	}

	/**
	 * Send a Delete cmd.
	 * 
	 * 
	 * <b>description</b> <br>
	 * <br>
	 * 
	 * <b>suspension</b> null <br>
	 * <br>
	 * 
	 * @param a_Writer
	 *            Output stream management to generate the content of the package<br>
	 * <br>
	 *           
	 * @exception SyncException
	 *                Administration of the Errors specific to the synchronized layer <br>
	 *                <br>
	 * 
	 */
	public void sendDeleteItems(BSyncMLWriter a_Writer) throws SyncException
	{
		TSyncCmd dele = new TSyncCmd(3);

		dele.CmdId = _manager.getCmdId();
		dele.EMI = _databaseParameters.RemoteName;

		// Same item layout as sendGetItems, but no filter is attached.
		dele.Items = new TItem[_databaseParameters.Uids.length];
		for (int i = 0; i < _databaseParameters.Uids.length; i++)
		{
			dele.Items[i] = new TItem();

			dele.Items[i].Target = new TSourceTarget();
			dele.Items[i].Target.LocUri = _databaseParameters.Uids[i].ServerUid;
			
			if (_databaseParameters.Uids[i].ClientUid != null
					&& _databaseParameters.Uids[i].ClientUid.length() > 0)
			{
				dele.Items[i].Source = new TSourceTarget();
				dele.Items[i].Source.LocUri = _databaseParameters.Uids[i].ClientUid;
			}
		}
		// A parser failure is rethrown as a SyncException with the same exception type.
		try
		{
			a_Writer.delete(dele);
		}
		catch (SyncParserException e)
		{
			if (e.getExceptionType() == 7)
			{
				throw new SyncException(e.getExceptionType());
			}
			else
			{
				throw new SyncException(e.getExceptionType());
			}
		}

		_terminated = false;
		_cmdId = dele.CmdId;
		_msgId = _manager.getMsgId();
	}

	/**
	 * Send a Number of changes cmd.
	 * 
	 * 
	 * <b>description</b> <br>
	 * <br>
	 * 
	 * <b>suspension</b> null <br>
	 * <br>
	 * 
	 * @param a_Writer
	 *            Output stream management to generate the content of the package<br>
	 * <br>
	 *           
	 * @exception SyncException
	 *                Administration of the Errors specific to the synchronized layer <br>
	 *                <br>
	 * 
	 */
	public void sendNumberOfChanges(BSyncMLWriter a_Writer) throws SyncException
	{
		TGet get = new TGet();

		get.CmdId = _manager.getCmdId();
		get.EMI = _databaseParameters.RemoteName;

		// The Get names the database itself: its Results carry the number of changes the server
		// holds for it and their size (see resultsNumberOfChanges).
		get.Items = new TItem[1];
		get.Items[0] = new TItem();
		get.Items[0].Target = new TSourceTarget();
		get.Items[0].Target.LocUri = _databaseParameters.RemoteName;

		a_Writer.get(get);

		_terminated = false;
		_cmdId = get.CmdId;
		_msgId = _manager.getMsgId();
	}

	/**
	 * Receive a Results.
	 * 
	 * 
	 * <b>description</b> <br>
	 * <br>
	 * 
	 * <b>suspension</b> null <br>
	 * <br>
	 * 
	 * @param a_Results cmd
	 *            Results cmd data<br>
	 * <br>
	 *           
	 * @exception IOException
	 *                Exception to manage the read or write errors in stream<br>
	 *                <br>
	 * 
	 * <b>return</b> output stream of the received item, or null <br>
	 * <br>
	 * 
	 */
	public TOutputStream results(TResults a_Results) throws IOException
	{
		TOutputStream output = null;

		// Any task other than 2001 returns null; 2002 only updates the start counters.
		if (_databaseParameters.nSyncTask == 2001)
		{
			output = resultsGetItems(a_Results);
		}
		else if (_databaseParameters.nSyncTask == 2002)
		{
			resultsNumberOfChanges(a_Results);
		}
		return output;
	}

	/**
	 * Process the reception of Results for a getitems type SyncCmd.
	 * 
	 * 
	 * <b>description</b> <br>
	 * <br>
	 * 
	 * <b>suspension</b> null <br>
	 * <br>
	 * 
	 * @param a_Results
	 *            cmd Results cmd data<br>
	 * <br>
	 *           
	 * @exception IOException
	 *                Exception to manage the read or write errors in stream<br>
	 *                <br>
	 * 
	 * <b>return</b> output stream of the received item, or null <br>
	 * <br>
	 * 
	 */
	public TOutputStream resultsGetItems(TResults a_Results) throws IOException
	{
		// Only Items[0] of the Results is read, so Items must hold at least one item, and that
		// item must carry Meta.
		TOutputStream outputStream = null;

		// The start event fires once per engine, with ItemCount set to the number of requested
		// uids.
		if (_started == false)
		{
			_started = true;

			_eventInf.ItemCount = _databaseParameters.Uids.length;

			if (_syncEvent != null)
			{
				_syncEvent.event(13, _databaseParameters.DbId, _eventInf);
			}
		}
		if (_mapResume != null)
		{
			if (a_Results.Items[0].Source != null
					&& a_Results.Items[0].Source.LocUri != null)
			{
				if (a_Results.Items[0].Target == null
						|| a_Results.Items[0].Target.LocUri == null)
				{
					if (a_Results.Items[0].Target == null)
					{
						a_Results.Items[0].Target = new TSourceTarget();
					}
					// _mapResume maps server id to client id, as loadMap stores it. The server's
					// Source LocUri therefore finds the client id lost when the session was
					// resumed. Each entry is removed on use, and the table drops to null once the
					// last one is consumed.
					a_Results.Items[0].Target.LocUri = (String) _mapResume.remove(a_Results.Items[0].Source.LocUri);
					if (_mapResume.size() == 0)
					{
						_mapResume = null;
					}
				}
			}
		}
		/* Create a new TSyncItem. */
		TSyncItem syncItem = new TSyncItem();
		// Target LocUri, possibly filled from the resume map above, takes precedence over
		// TargetRef as the client id.
		if (a_Results.Items[0].Target != null)
		{
			syncItem.ClientId = a_Results.Items[0].Target.LocUri;
		}
		else
		{
			syncItem.ClientId = a_Results.TargetRef;
		}
		if (a_Results.Items[0].Source != null)
		{
			syncItem.ServerId = a_Results.Items[0].Source.LocUri;
		}
		if (a_Results.Items[0].TargetParent != null)
		{
			syncItem.ClientParentId = a_Results.Items[0].TargetParent.LocUri;

		}
		if (a_Results.Items[0].SourceParent != null)
		{
			syncItem.ServerParentId = a_Results.Items[0].SourceParent.LocUri;
		}

		syncItem.EncodingType = a_Results.Items[0].Meta.Type;
		syncItem.Data = a_Results.Items[0].Data;
		syncItem.Truncated = a_Results.Items[0].Truncated;

		if (a_Results.Items[0].Meta.EMI != null)
		{
			// Meta.EMI must be decimal text or parseInt throws NumberFormatException out of this
			// method.
			syncItem.Offset = Integer.parseInt(a_Results.Items[0].Meta.EMI);
		}

		int retCode = -1;

		// Once replaceEntry returns 420, LastError is set to 8212. From then on every later item
		// skips replaceEntry, is recorded with 420 and returns a null stream.
		if (_databaseParameters.LastError != 8212)
		{
			retCode = _dataManager.replaceEntry(syncItem);
			if (retCode == 420)
			{
				_databaseParameters.LastError = 8212;
			}
			// An output stream without its own id is tagged with the server id.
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
		// Progress is reported for every item, including those refused after 8212, before its
		// status is stored.
		receivingItem(a_Results, syncItem);

		if (retCode == 201)
		{
			// A 201 with no client id cannot be mapped, so it is recorded as 500 instead.
			// Otherwise the client and server pair is queued for sendMap.
			if (syncItem.ClientId == null || syncItem.ClientId.length() == 0)
			{
				retCode = 500;
			}
			else
			{
				TMapItem mapItem = new TMapItem();
				mapItem.Source = new TSourceTarget();
				mapItem.Source.LocUri = syncItem.ClientId;
				mapItem.Target = new TSourceTarget();
				mapItem.Target.LocUri = syncItem.ServerId;
				_mapList.addElement(mapItem);
			}
		}

		// A partially received item gets no status yet.
		if (retCode != 213)
		{
			addSyncResult(syncItem.ClientId, 1, retCode);
		}
		return outputStream;
	}

	/**
	 * Process the reception of Results for a numberofchanges type SyncCmd.
	 * 
	 * 
	 * <b>description</b> <br>
	 * <br>
	 * 
	 * <b>suspension</b> null <br>
	 * <br>
	 * 
	 * @param a_Results
	 *            cmd Results cmd data<br>
	 * <br>
	 * 
	 */
	public void resultsNumberOfChanges(TResults a_Results)
	{
		if (_started == false)
		{
			// _started is set even when fewer than two items arrive, so no later Results can
			// trigger the count event.
			_started = true;

			// Items[0] data is parsed as the item count and Items[1] as the size. Both are decimal
			// text decoded with the platform default charset; non-numeric text throws
			// NumberFormatException.
			if (a_Results.Items != null && a_Results.Items.length > 1)
			{
				_eventInf.ItemCount = Integer.parseInt(new String(a_Results.Items[0].Data));
				_eventInf.Size = Integer.parseInt(new String(a_Results.Items[1].Data));

				if (_syncEvent != null)
				{
					_syncEvent.event(13,  _databaseParameters.DbId, _eventInf);
				}
			}
		}
	}

	/**
	 * The received Item is the item received in the cmd Results which is currently processed.
	 * 
	 * 
	 * <b>description</b> <br>
	 * <br>
	 * 
	 * <b>suspension</b> null <br>
	 * <br>
	 * 
	 * @param a_Results
	 *            Cmd Results cmd data<br>
	 * <br>
	 * @param a_SyncItem
	 *            Return information from the database concerning the last modification<br>
	 * <br>
	 * 
	 */
	private void receivingItem(TResults a_Results, TSyncItem a_SyncItem)
	{
		/* Increment number of item received. */
		if (a_Results.Items[0].Truncated == false)
		{
			_itemCount++;
			_eventInf.SendedItem = _itemCount;
		}
		else
		{
			// A truncated chunk does not advance _itemCount. When the data manager supports
			// truncated items, the item in progress is shown as the next one: after 3 complete
			// items a chunk reports 4, otherwise 3.
			_eventInf.SendedItem = _itemCount;
			if (_dataManager.supportTruncatedItem() == true)
			{
				_eventInf.SendedItem++;
			}
		}

		if (a_Results.Items[0].Meta.Size != null)
		{
			// Meta.Size must be decimal text or parseLong throws NumberFormatException.
			_eventInf.Size = Long.parseLong(a_Results.Items[0].Meta.Size);
		}
		_eventInf.Display = a_SyncItem.Display;
		_eventInf.ItemId = a_SyncItem.ServerId;

		// SendedSize starts from the item's Offset only while it is 0, then adds each chunk's
		// length. For example, offset 1000 followed by two 500-byte chunks gives 1500, then 2000.
		// Without inline data, the output stream's currentSize replaces the running total.
		if (_eventInf.SendedSize == 0)
		{
			_eventInf.SendedSize = a_SyncItem.Offset;
		}
		if (a_Results.Items[0].Data != null)
		{
			_eventInf.SendedSize += a_Results.Items[0].Data.length;
		}
		else if (a_SyncItem.Output != null)
		{
			_eventInf.SendedSize = a_SyncItem.Output.currentSize;
		}
		_eventInf.ItemCount = _databaseParameters.Uids.length;

		if (_syncEvent != null)
		{
			_syncEvent.event(5, _databaseParameters.DbId, _eventInf);
		}

		// _eventInf is cleared only after the last chunk, so Size and SendedSize keep accumulating
		// across all chunks of one item.
		if (a_SyncItem.Truncated == false)
		{
			_eventInf.clear();
		}
	}

	/**
	 * 
	 * Memorize the status of Item for the DataBase currently processed.
	 * 
	 * 
	 * <b>description</b> <br>
	 * <br>
	 * 
	 * <b>suspension</b> null <br>
	 * <br>
	 * 
	 * @param a_Id
	 *            Device Id of the item to report<br>
	 * <br>
	 * @param a_nType
	 *            Operation type corresponding to this error value type 1 : Send 2 : Receive<br>
	 * <br>
	 * @param a_nError
	 *            Error value<br>
	 * <br>
	 * 
	 */
	private void addSyncResult(String a_Id, int a_nType, int a_nError)
	{
		// A status without an id is dropped.
		if (a_Id != null)
		{
			if (AppConfig.DEBUG)
				BSyncDBLogger.debug("addSyncResult() - DbId = "	+ _databaseParameters.DbId + " Type = "	+ a_nType
															+ " Id = "	+ a_Id + " Error = "+ a_nError);
				
			TSyncResult result = new TSyncResult();

			result.Id = a_Id;
			result.nError = a_nError;
			result.Type = a_nType;
			
			if (_databaseParameters.ItemsStatus == null)
			{
				_databaseParameters.ItemsStatus = new HashMap();
			}
			
			// Statuses are keyed by id, so a later status for the same id replaces the earlier
			// one.
			_databaseParameters.ItemsStatus.put(result.Id, result);
		}
	}

	/**
	 * 
	 * This method reload map between server and client. <br>
	 * This method is used in case of Syncmanager crash to reload resume information in the file.
	 * 
	 * 
	 * <b>description</b> <br>
	 * <br>
	 * 
	 * <b>suspension</b> null <br>
	 * <br>
	 * 
	 * @param a_DataInput
	 *            Input stream<br>
	 * <br>
	 */
	private void loadMap(DataInputStream a_DataInput)
	{
		_mapResume = new Hashtable();

		try
		{
			// The stream holds an int count followed by that many pairs of UTF strings, client id
			// first, then server id. An IOException keeps the pairs already read.
			int nbMap = a_DataInput.readInt();

			for (int i = 0; i < nbMap; i++)
			{
				String clientId = a_DataInput.readUTF();
				String serverId = a_DataInput.readUTF();

				// Keyed by server id so resultsGetItems can look up a returned item by its Source
				// LocUri.
				_mapResume.put(serverId, clientId);
			}
		}
		catch (IOException e)
		{
			if (AppConfig.DEBUG)
				BSyncDBLogger.error(e);
		}

		// An empty or unreadable map becomes null, which resultsGetItems reads as nothing to
		// resume.
		if (_mapResume.size() == 0)
		{
			_mapResume = null;
		}
	}
	
	/**
	 * Create a cmd Map with a number of Map items included.
	 * 
	 * <br>
	 * <br>
	 * 
	 * <b>description</b><br>
	 * <br>
	 * 
	 * <b>suspension</b> null<br>
	 * <br>
	 * 
	 * @param a_Writer
	 *            Output stream management to generate the content of the package<br>
	 * <br>
	 * 
	 * @exception IOException
	 *                Exception to manage the read or write errors in stream<br>
	 * <br>
	 */
	public void sendMap(BSyncMLWriter a_Writer) throws IOException
	{
		// Nothing is written while no item has been mapped; otherwise all queued pairs go in one
		// Map command. The list is not emptied here, so each call sends every pair queued so far.
		if (_mapList.size() > 0)
		{
			int i = 0;
			Enumeration elements;
			TMap map = new TMap();

			elements = _mapList.elements();
			map.CmdId = _manager.getCmdId();
			map.Source = new TSourceTarget();
			map.Source.LocUri = _dataManager.getLocalName();
			map.Target = new TSourceTarget();
			map.Target.LocUri = _databaseParameters.RemoteName;
			map.Items = new TMapItem[_mapList.size()];
			while (elements.hasMoreElements())
			{
				map.Items[i++] = (TMapItem) elements.nextElement();
			}

			a_Writer.map(map);
		}
	}
	
	/**
	 * Indicate the beginning of a new message.
	 * 
	 * <br>
	 * <br>
	 * 
	 * <b>description</b><br>
	 * <br>
	 * 
	 * <b>suspension</b> null<br>
	 * <br>
	 */
	public void startMessage()
	{
	}

	/**
	 * Notify the end of a message.
	 * 
	 * <br>
	 * <br>
	 * 
	 * <b>description</b><br>
	 * <br>
	 * 
	 * <b>suspension</b> null<br>
	 * <br>
	 * 
	 * @param a_Final
	 *            Final status of message transfert.<br>
	 * <br>
	 */
	public void endMessage(boolean a_Final)
	{
		// Each send method resets this to false.
		_terminated = a_Final;
	}

	/**
	 * Indicate if the current command is terminate  <br>
	 * <br>
	 * 
	 * <b>suspension</b> null <br>
	 * <br>
	 * 
	 * @return true current command is terminate<br>
	 * <br>
	 */
	public boolean isTerminated()
	{
		return _terminated;
	}

	/**
	 * Terminate the synchronization.
	 * 
	 * <br>
	 * <br>
	 * 
	 * <b>description</b><br>
	 * <br>
	 * 
	 * <b>suspension</b> null<br>
	 * <br>
	 */
	public void terminate()
	{
	}

	/**
	 * Indicate if a command is concerned by current synchronization.
	 * 
	 * <br>
	 * <br>
	 * 
	 * <b>description</b><br>
	 * <br>
	 * 
	 * <b>suspension</b> null<br>
	 * <br>
	 * 
	 * @param a_CmdId
	 *            Identification of a cmd<br>
	 * <br>
	 *            
	 * @param a_MsgId
	 *            Identification number of a cmd<br>
	 * <br>
	 * 
	 * @return true this cmd concerned by current synchronization <br><br>
	 * false this cmd is not concerned by current synchronization<br>
	 * <br>
	 */
	public boolean isSyncCmd(int a_CmdId, int a_MsgId)
	{
		// Both ids must match those saved by the last sendGetItems or sendDeleteItems.
		return (_cmdId == a_CmdId && _msgId == a_MsgId);
	}
}
