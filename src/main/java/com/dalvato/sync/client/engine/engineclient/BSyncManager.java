/*
 * Runs one client-side SyncML session. initialize or resume first fills _syncEngines and
 * _getEngines, either from the last sync settings or from saved suspend records. synchronise then
 * calls sync, which loops: it posts the message built in _writer, parses the reply with _reader,
 * and builds the next message. _reader calls back into this class through the ISyncHandler
 * methods, which queue statuses and route commands to engines. The sending and receiving halves
 * share the message and command counters, the status list, the authentication flags and
 * _serverUrl. A session ends through terminate, or through suspend, which can store unfinished
 * engines as records for a later resume.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AppSyncConfig;
import com.dalvato.sync.client.connection.BConnectionFactory;
import com.dalvato.sync.client.connector.ConnectorParam;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.parser.BSyncMLReader;
import com.dalvato.sync.client.engine.parser.BSyncMLWriter;
import com.dalvato.sync.client.engine.parser.ISyncHandler;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.SyncParserException;
import com.dalvato.sync.client.engine.parser.TAlert;
import com.dalvato.sync.client.engine.parser.TCredential;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TDevInf;
import com.dalvato.sync.client.engine.parser.TGet;
import com.dalvato.sync.client.engine.parser.TItem;
import com.dalvato.sync.client.engine.parser.TMap;
import com.dalvato.sync.client.engine.parser.TPut;
import com.dalvato.sync.client.engine.parser.TResults;
import com.dalvato.sync.client.engine.parser.TSourceTarget;
import com.dalvato.sync.client.engine.parser.TStartSync;
import com.dalvato.sync.client.engine.parser.TStatus;
import com.dalvato.sync.client.engine.parser.TSyncCmd;
import com.dalvato.sync.client.engine.parser.TSyncHeader;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;
import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class BSyncManager implements ISyncHandler {

	/**
	 * Results of getNewVersion, read from the SyncHdr status items; the critical value stops the
	 * session with error 8215 instead of authenticating.
	 */
	private static final int NEW_VERSION_NONE = 0;

	private static final int NEW_VERSION_AVAILABLE = 1;

	private static final int NEW_VERSION_CRITICAL = 2;

	/**
	 * Statuses gathered while a server message is parsed; sendStatus writes them into the next
	 * client message, sync clears the list after each message is built, and isTerminated treats
	 * its size as pending work.
	 */
	private ArrayList<TStatus> _statusList;

	private IConnectorFactory _connectorFactory;

	/**
	 * Device-info Get received from the server; while set, the next message carries a Results
	 * answer from sendResult, which then clears it.
	 */
	private TGet _get;

	/**
	 * Zero while the session is healthy; any nonzero value makes isTerminated true, ends the sync
	 * loop and becomes the value sync returns.
	 */
	private int _lastErrorCode;

	/**
	 * Null when no database needs a sync engine; sendAlerts may replace it with a shorter array
	 * after dropping engines whose alert failed.
	 */
	private BSyncEngine[] _syncEngines;

	/**
	 * Engines for sync tasks 2001 to 2003; null when none are configured, so every loop checks for
	 * null first.
	 */
	private BCmdsEngine[] _getEngines;

	/**
	 * False when the last sendSync could not write all pending items, which makes that message
	 * non-final.
	 */
	private boolean _syncFinal;

	/**
	 * Finality of the last server message as recorded by endMessage; sync only writes new sync
	 * items while it is true.
	 */
	private boolean _syncServerFinal;

	/**
	 * Set by a SyncHdr status of 212 or 217; while false, every header carries credentials.
	 */
	private boolean _authenticated;

	/**
	 * Set by stop and terminate; while true, synchronise and resume return 8197 until init clears
	 * it again.
	 */
	private boolean _suspend;

	/**
	 * Set when the server sends alert 224; nothing in this class clears it.
	 */
	private boolean _serverSuspend;

	private BSyncInfos _syncInfos;

	/**
	 * Number of the current client message; sync raises it once per message after the first, and
	 * statuses built from the reply refer to it in MsgRef.
	 */
	private int _msgId;

	/**
	 * Restarted at 1 for each message; getCmdId hands out values and then increments it.
	 */
	private int _cmdId;

	private ISyncEvent _syncEvent;

	private BSyncMLWriter _writer;

	private BSyncMLReader _reader;

	/**
	 * Engine picked by the last startSync and cleared by endSync; listSyncCmd sends commands to it
	 * only between those two callbacks.
	 */
	private BSyncEngine _currentSyncEngine;

	/**
	 * True when the server URL or login differs from the ones stored after the last successful
	 * session; it forces slow sync and the device-info exchange.
	 */
	private boolean _sendDevInf;

	/**
	 * Set once device info has been written, so that sendAlerts does not write it a second time in
	 * the same session.
	 */
	private boolean _devInfSent;

	/**
	 * URL that is actually posted to; it may carry a session id and is replaced by a redirect or
	 * by a ResponseUri sent by the server.
	 */
	private String _serverUrl;

	private BConnectionManager _connection;

	/**
	 * Receive buffer shared with the connection manager; the reply is read into it and _reader
	 * parses readOctets bytes from it.
	 */
	private byte[] mBufferIn;

	/**
	 * Light variant flag from the configuration; startMessage clears it when the server header is
	 * not "1.2L".
	 */
	private boolean _light;

	/**
	 * Counts MD5 authentication retries; only one retry is allowed, after a 401 status carrying a
	 * challenge.
	 */
	private int mAuthRetry;

	/**
	 * Nonce decoded from the server's 401 challenge and used by authMd5 on the retry.
	 */
	private String mNonce;

	private boolean _noDevInf;

	private boolean _backup;

	/**
	 * Stored suspend records, keyed by the user parameter and prefixed with the client id.
	 */
	private BSuspendInfos _suspendInfos;

	/**
	 * True only in a resumed session; sync deletes the old records once a send starts after
	 * authentication, so they survive until the server has accepted the session.
	 */
	private boolean _shouldCleanSuspendInfos;

	private boolean _saveSuspendInfos;

	/**
	 * Path parameter placed before any query string in _serverUrl.
	 */
	private static final String JSESSIONID = ";jsessionid=";

	/**
	 * Reads the light, no-devinf and backup options once from the application configuration;
	 * per-session state is set later by init.
	 */
	public BSyncManager(IConnectorFactory a_ConnectorFactory, ISyncEvent a_SyncEvent, BSyncInfos a_SyncInfos) {
		_connectorFactory = a_ConnectorFactory;
		_syncInfos = a_SyncInfos;
		_syncEvent = a_SyncEvent;
		_writer = new BSyncMLWriter(_syncInfos.getMaxMsgSize());
		_reader = new BSyncMLReader(this);
		_statusList = new ArrayList<TStatus>();
		_sendDevInf = false;
		_light = _syncInfos.getApplicationConfig().SYNCML_LIGHT;
		_noDevInf = _syncInfos.getApplicationConfig().NO_DEVINF;
		_backup = _syncInfos.getApplicationConfig().BACKUP_MODE;
		_suspendInfos = new BSuspendInfos(_syncInfos.getUserInfos().getParameter());
		_suspendInfos.setObjectIdCustomPrefix(a_SyncInfos.getClientId());
		_saveSuspendInfos = true;
	}

	public IConnectorFactory getConnectorFactory() {
		return _connectorFactory;
	}

	/**
	 * Reflects stored records, not the in-memory state, so it stays true after a restart until the
	 * records are cleaned.
	 */
	public boolean isSuspended() {
		return _suspendInfos.alreadyExist();
	}

	public boolean isSuspendedByServer() {
		return _serverSuspend;
	}

	/**
	 * @return
	 * Is the sync suspended by the client
	 */
	public boolean isSuspendedByClient() {
		return _suspend;
	}

	public boolean isBackupMode() {
		return _backup;
	}


	public boolean savesSuspendInfos() {
		return _saveSuspendInfos;
	}

	public void setSaveSuspendInfos(boolean a_SaveSuspendInfos) {
		_saveSuspendInfos = a_SaveSuspendInfos;
	}

	/**
	 * Drops a suspended session without resuming it. Each record is laid out as an int db id, an
	 * int sync task, a UTF remote name, then the engine state that BSyncEngine.skipData passes
	 * over, then the connector state. A connector is rebuilt with that state, so that it can
	 * release it through init and terminate, and the mapping of the database is removed.
	 */
	public static void removeSuspendedInfos(IConnectorFactory a_ConnectorFactory, BSyncInfos a_SyncInfos) {
		BSuspendInfos suspInfos = new BSuspendInfos(a_SyncInfos.getUserInfos().getParameter());
		suspInfos.setObjectIdCustomPrefix(a_SyncInfos.getClientId());
		if (suspInfos.alreadyExist()) {
			try {
				// One or many database were suspend
				suspInfos.load();
				byte[] byteArray;
				DataInputStream dataInput;
				Enumeration<byte[]> suspendedDatabasesEnum;

				Vector<byte[]> datas = suspInfos.getByteArrays();
				if (datas == null) {
					// Problem occurs in saved datas no more possible to create datas
					// we clean then
					suspInfos.clean();
					return;
				}
				suspendedDatabasesEnum = datas.elements();
				while (suspendedDatabasesEnum.hasMoreElements()) {
					byteArray = suspendedDatabasesEnum.nextElement();
					dataInput = new DataInputStream(new ByteArrayInputStream(byteArray));
					// Reads the header fields in the same order suspend writes them; the sync task
					// goes to the connector under the "CR" key.
					int dbId = dataInput.readInt();
					int nSyncTask = dataInput.readInt();
					// Remote name, not needed here
					dataInput.readUTF();

					HashMap<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("CR", nSyncTask);
					if (DeviceFactory.getInstance() != null) parameters.put("DEVICE", DeviceFactory.getInstance());

					IDataConnector connector = a_ConnectorFactory.newConnector(dbId, a_SyncInfos.getUserInfos().getParameter());
					if (connector != null) {
						try {
							BSyncEngine.skipData(dataInput);
							connector.init(parameters, dataInput);
							connector.terminate();
						} catch (Exception e) {
							if(AppConfig.DEBUG) BSyncDBLogger.error(e);
						}
					}
					// The mapping is removed even when the factory returned no connector or the
					// connector failed.
					dataInput.close();
					BDataManager.removeMapping(a_SyncInfos.getContext(), dbId);
				}
			} catch (Exception e) {
				if(AppConfig.DEBUG) BSyncDBLogger.debug(e);
			}
			catch (OutOfMemoryError e) {
				if(AppConfig.DEBUG) BSyncDBLogger.debug(e);
			} catch (Throwable e) {
				if(AppConfig.DEBUG) BSyncDBLogger.debug(e);
			}
			// Runs after any caught failure too, so the records are removed even when one of them
			// could not be read or replayed.
			suspInfos.clean();
		}
	}

	/**
	 * Resets per-session state and creates a fresh buffer and connection manager; it must run
	 * before any send, because sendStartMessage and sync use _connection, _serverUrl and the
	 * counters.
	 */
	private void init() {
		mAuthRetry = 0;
		_msgId = 1;
		_cmdId = 1;
		_authenticated = false;
		mBufferIn = new byte[_syncInfos.getMaxMsgSize() + 1000];
		_connection = BConnectionFactory.createConnectionManager(_syncInfos, mBufferIn, _syncEvent);
		_serverUrl = _syncInfos.getServerURL();
		// A stored session id younger than JSESSIONID_VALIDITY is spliced in before any query
		// string, so "s/sync?x=1" with id "abc" becomes "s/sync;jsessionid=abc?x=1"; an older id
		// is reset and the plain URL is used.
		if(_syncInfos.getJSessionId() != null && _syncInfos.getJSessionId().length() > 0) {
			long lDate = _syncInfos.getJSessionIdDate();
			long tmpDate = System.currentTimeMillis() - lDate;
			if(tmpDate > AppSyncConfig.JSESSIONID_VALIDITY) {
				_syncInfos.resetJSessionId();
			} else {
				int jsessionPos = _serverUrl.indexOf("?");
				if(jsessionPos == -1) {
					_serverUrl += JSESSIONID + _syncInfos.getJSessionId();
				} else {
					_serverUrl = _serverUrl.substring(0, jsessionPos) + JSESSIONID + _syncInfos.getJSessionId() + _serverUrl.substring(jsessionPos);
				}
			}
		}
		_syncFinal = true;
		_syncServerFinal = true;
		_lastErrorCode = 0;
		_suspend = false;
		// The configured URL and login are compared with those stored after the last successful
		// session with device info; a difference on either turns on the device-info exchange.
		if(!_syncInfos.getServerURL().equals(_syncInfos.getLastServerURL()))
			_sendDevInf = true;

		if (!_syncInfos.getUserInfos().getLogin().equals(_syncInfos.getLastLogin()))
			_sendDevInf = true;

		_writer.setMaxBufferSize(_syncInfos.getMaxMsgSize());
		// The date is stamped at the start of the session, so it records when the sync began, not
		// when it ended.
		_syncInfos.getLastSyncInfos().setLastSyncDate(System.currentTimeMillis());
	}

	/**
	 * Free all sync objects
	 */
	private void terminate(boolean a_Error) {
		_suspend = true;
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				_syncEngines[i].terminate((a_Error ? 1 : 0), null);
			}
		}
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				_getEngines[i].terminate();
			}
		}
		if (_connection != null) {
			_syncInfos.getLastSyncInfos().setLastSyncSize(_connection.getSizeReceived() + _connection.getSizeSended());
		}
		_syncEngines = null;
		_getEngines = null;
		_connection = null;
		_serverUrl = null;
		mBufferIn = null;
	}

	/******************************************************************************************/
	/* Init method - start here                                                               */
	/******************************************************************************************/

	public int initialize() {
		int retCode = 0;
		ArrayList<BSyncEngine> syncEngines = new ArrayList<BSyncEngine>();
		ArrayList<BCmdsEngine> getEngines = new ArrayList<BCmdsEngine>();
		try {
			_shouldCleanSuspendInfos = false;
			_suspendInfos.clean();
			init();

			_connection.setSyncType(_syncInfos.getSyncType());

			Iterator<TDataBaseParameters> enumeration = _syncInfos.getLastSyncInfos().getDatabases();
			if (enumeration == null || enumeration.hasNext() == false) {
				return retCode;
			}
			while (enumeration.hasNext()) {
				TDataBaseParameters dbParam = enumeration.next();

				// Sync tasks 2001, 2002 and 2003 are handled by command engines
				if (dbParam.nSyncTask != 2001
						&& dbParam.nSyncTask != 2002
						&& dbParam.nSyncTask != 2003) {
					// Database tasks are converted to slow sync while device info must be
					// exchanged.
					if (_sendDevInf)
						dbParam.nSyncTask = PARSERENUM.SyncMode.toSlowSync(dbParam.nSyncTask);

					BSyncEngine syncEngine = new BSyncEngine(this, dbParam, _syncEvent, null, _syncInfos.getClientId(), true);
					syncEngines.add(syncEngine);
				} else {
					BCmdsEngine getEngine = new BCmdsEngine(this, dbParam, _syncEvent, null, _syncInfos.getClientId());
					getEngines.add(getEngine);
				}
			}
			// An engine array is only allocated when it gets at least one element, which keeps the
			// null checks elsewhere meaningful.
			if (getEngines.size() > 0) {
				_getEngines = new BCmdsEngine[getEngines.size()];
				getEngines.toArray(_getEngines);
			}
			if (syncEngines.size() > 0) {
				_syncEngines = new BSyncEngine[syncEngines.size()];
				syncEngines.toArray(_syncEngines);
			}
		} catch (OutOfMemoryError e) {
			retCode = 8195;
			if(AppConfig.DEBUG) {
				BSyncDBLogger.error(e);
				BSyncDBLogger.debug("Error returned " + retCode);
			}
		} catch (Throwable e) {
			retCode = 8194;
			if(AppConfig.DEBUG) {
				BSyncDBLogger.error(e);
				BSyncDBLogger.debug("Error returned " + retCode);
			}
		}
		return retCode;
	}


	/******************************************************************************************/
	/* Get methods                                                                            */
	/******************************************************************************************/

	public int getNumberOfChanges(int a_DbId) {
		try {
			if (_syncEngines != null) {
				for (int i = 0; i < _syncEngines.length; i++) {
					if (_syncEngines[i].getDataBaseParameters().DbId == a_DbId) {
						return _syncEngines[i].getItemNumberOfChanges(false);
					}
				}
			}
		} catch (SyncException ex) {
			if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
		}
		return -1;
	}

	public boolean refreshIfEmptyChanges(int a_DbId) {
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i].getDataBaseParameters().DbId == a_DbId) {
					return _syncEngines[i].refreshIfEmptyChanges();
				}
			}
		}
		return false;
	}

	/******************************************************************************************/
	/* Sync methods - start here                                                              */
	/******************************************************************************************/

	public int synchronise() {
		int retCode = 0;
		long begin = System.currentTimeMillis();
		if (_suspend) {
			retCode = 8197;
		} else {
			if (_connection == null) {
				retCode = initialize();
			}
			if (retCode == 0) {
				try {
					try {
						retCode = sync();
					} catch (OutOfMemoryError e) {
						retCode = 8195;
						if(AppConfig.DEBUG) {
							BSyncDBLogger.error(e);
							BSyncDBLogger.debug("Error returned " + retCode);
						}
					} catch (Throwable e) {
						retCode = 8194;
						if(AppConfig.DEBUG) {
							BSyncDBLogger.error(e);
							BSyncDBLogger.debug("Error returned " + retCode);
						}
					}
				} finally {
					saveLastSyncInfos(begin, retCode);
					// Codes 0, 8225, 8200 and 8222 all clear the first-sync flag, but only a clean
					// 0 resets the device-info exchange parameter.
					if (retCode == 0
							|| retCode == 8225
							|| retCode == 8200
							|| retCode == 8222) {
						_syncInfos.unsetFirstSync();
					}
					if(retCode == 0) {
						ConnectorParam.getInstance(_syncInfos.getContext()).resetDevInfExchange(_syncInfos.getContext());
					}
					_syncInfos.save();
					_syncInfos.getUserInfos().save();
				}
			}
		}
		return retCode;
	}

	/**
	 * Rebuilds sync engines from the stored suspend records, reading the same header that suspend
	 * writes; each BSyncEngine reads its own state from the rest of the stream. Connector
	 * parameters are looked up by remote name. init runs first so that _connection exists for
	 * setResume. When no record is usable, it falls back to initialize and returns 8201.
	 */
	public int resume(Hashtable<String, Object> a_ConnectorParameters) {
		int retCode = 0;
		DataInputStream dataInput;
		ArrayList<BSyncEngine> syncEngines = new ArrayList<BSyncEngine>();

		if (_suspend) {
			retCode = 8197;
		} else {
			init();
			try {
				// The records are kept here and deleted by sync only after an authenticated send,
				// so a failure before that point leaves them for another attempt.
				_shouldCleanSuspendInfos = true;
				_suspendInfos.load();
				Vector<byte[]> datas = _suspendInfos.getByteArrays();
				if ( datas == null) {
					// Problem occures in saved datas no more possible to create datas
					// we clean then
					initialize();
					return 8201;
				}
				TDataBaseParameters dbParameters;
				Enumeration<byte[]> suspendedDatabasesEnum = datas.elements();
				while (suspendedDatabasesEnum.hasMoreElements()) {
					byte[] byteArray = suspendedDatabasesEnum.nextElement();
					dataInput = new DataInputStream(new ByteArrayInputStream(byteArray));
					int dbId = dataInput.readInt();
					int nSyncTask = dataInput.readInt();
					String remoteName = dataInput.readUTF();
					Object connectorParameter = null;
					if (a_ConnectorParameters != null) {
						connectorParameter = a_ConnectorParameters.get(remoteName);
					}
					dbParameters = _syncInfos.getLastSyncInfos().addDatabase(remoteName, dbId, nSyncTask, connectorParameter, null);
					syncEngines.add(new BSyncEngine(this, dbParameters, _syncEvent, dataInput, _syncInfos.getClientId(), true));
					dataInput.close();
				}
			} catch (Exception e) {
				retCode = 8194;
				if(AppConfig.DEBUG) {
					BSyncDBLogger.error(e);
					BSyncDBLogger.error("Error returned " + retCode);
				}
			} catch (OutOfMemoryError e) {
				retCode = 8195;
				if(AppConfig.DEBUG) {
					BSyncDBLogger.error(e);
					BSyncDBLogger.error("Error returned " + retCode);
				}
			} catch (Throwable e) {
				retCode = 8194;
				if(AppConfig.DEBUG) {
					BSyncDBLogger.error(e);
					BSyncDBLogger.error("Error returned " + retCode);
				}
			}
			// Engines that were built before an exception are still used, together with the error
			// code already set.
			if (syncEngines.size() > 0) {
				_connection.setResume(true);
				_syncEngines = new BSyncEngine[syncEngines.size()];
				syncEngines.toArray(_syncEngines);
			} else {
				initialize();
				retCode = 8201;
			}
		}
		return retCode;
	}

	/**
	 * The error is stored before determineSyncResult runs, so the computed result reflects this
	 * session's code.
	 */
	private void saveLastSyncInfos(long a_Begin, int a_SyncError) {
		_syncInfos.getLastSyncInfos().setLastSyncDuration(System.currentTimeMillis() - a_Begin);
		_syncInfos.getLastSyncInfos().setLastSyncError(a_SyncError);
		_syncInfos.getLastSyncInfos().determineSyncResult();
		_syncInfos.getLastSyncInfos().save();
	}

	/**
	 * Suspend synchronization
	 * @param a_CloseOnly
	 */
	private void suspend(boolean a_CloseOnly) {
		BSuspendInfos suspend = null;

		if (a_CloseOnly == false && _saveSuspendInfos) {
			if (_syncEngines != null && _syncEngines.length > 0) {
				suspend = new BSuspendInfos(_syncInfos.getUserInfos().getParameter(), _syncEngines.length);
				suspend.setObjectIdCustomPrefix(_syncInfos.getClientId());
			}
		}
		try {
			if (_syncEngines != null) {
				for (int i = 0; i < _syncEngines.length; i++) {
					if (_syncEngines[i].isTerminated() == false) {
						if (_syncEngines[i].isSendingResults()) {
							_syncEngines[i].terminate(0, null);
						}
						else {
							if (suspend != null) {
								ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream(50);
								DataOutputStream dataOutput = new DataOutputStream(bytesOutput);
								dataOutput.writeInt(_syncEngines[i].getDataBaseParameters().DbId);
								dataOutput.writeInt(_syncEngines[i].getDataBaseParameters().nSyncTask);
								dataOutput.writeUTF(_syncEngines[i].getDataBaseParameters().RemoteName);
								_syncEngines[i].terminate(0, dataOutput);
								byte[] byteArray = bytesOutput.toByteArray();
								suspend.add(byteArray);
								dataOutput.close();
							} else {
								_syncEngines[i].terminate(2, null);
							}
						}
					}
				}
				// All records are saved together after the loop, so a failure while writing an
				// engine skips the save entirely.
				if (suspend != null) {
					suspend.save();
				}
			}
		} catch (IOException e) {
			if(AppConfig.DEBUG) BSyncDBLogger.error(e);
		} finally {
			if (_connection != null) {
				_syncInfos.getLastSyncInfos().setLastSyncSize(_connection.getSizeReceived() + _connection.getSizeSended());
			}
			_syncEngines = null;
			_getEngines = null;
			_connection = null;
			_serverUrl = null;
		}
	}

	/**
	 * Stops the sync process
	 * @param a_ForceCloseConnection      (input) If true, the connection is closed even when already authenticated
	 */
	public void stop(boolean a_ForceCloseConnection) {
		if (_suspend == false) {
			_suspend = true;

			if(_connection != null && (a_ForceCloseConnection || !_authenticated))
			{
				_connection.stop();
			}
			if (_syncEngines != null) {
				for (int i = 0; i < _syncEngines.length; i++) {
					if (_syncEngines[i] != null) {
						_syncEngines[i].stop();
					}
				}
			}
			_syncEvent.event(6, 8197, null);
		}
	}

	/**
	 * Fixed order: header with credentials, optional device info, alerts, get commands, then a
	 * final end. sync sends it again on the MD5 retry, when the header picks up the stored nonce.
	 */
	private void sendFirstMessage() throws SyncException, IOException {
		sendStartMessage();
		// Send device information
		if (_sendDevInf)
		{
			sendAndGetDeviceInf();
		}
		sendAlerts();

		sendGets();

		sendEndMessage(true);
	}

	/**
	 * @return  the sync error code (0 if no error)
	 */
	private int sync() {
		byte[] data;
		boolean redo;
		int redoRetries;
		boolean firstLaunch = true;
		boolean suspendSent = false;
		long begin = 0;
		long end = 0;
		boolean authRetry = false;
		int readOctets = 0;

		if(AppConfig.DEBUG) {
			begin = System.currentTimeMillis();
			BSyncDBLogger.debug("sync, Start at : " + begin);
		}
		if(_syncEvent != null) {
			_syncEvent.event(1, 0, null);
		}
		try {
			sendFirstMessage();
		} catch (SyncException e) {
			_lastErrorCode = 8194;
			if(AppConfig.DEBUG) BSyncDBLogger.error(e);
			terminate(true);
			return _lastErrorCode;
		} catch (IOException e) {
			_lastErrorCode = 8194;
			if(AppConfig.DEBUG) BSyncDBLogger.error(e);
			terminate(true);
			return _lastErrorCode;
		}
		do {
			data = _writer.getData();
			redo = true;
			redoRetries = 0;
			while (redo) {
				redo = false;
				try {
					if(AppConfig.DEBUG) BSyncDBLogger.debug("BSyncManager sync, _serverUrl : " + _serverUrl);
					readOctets = _connection.sendPackage(_serverUrl, data, true);

					// _authenticated only changes while a reply is parsed, so firstLaunch turns
					// false on the second send after authentication; until then, suspend(true)
					// closes without storing records.
					if(_authenticated) {
						firstLaunch = false;
						if(_shouldCleanSuspendInfos) {
							_shouldCleanSuspendInfos = false;
							_suspendInfos.clean();
						}
					}
				} catch (IOException e) {
					suspend(firstLaunch);
					_lastErrorCode = 8196;
					if(AppConfig.DEBUG) BSyncDBLogger.error(e);
					return _lastErrorCode;
				} catch (HttpRedirectException e) {
					// The message of a redirect exception holds the new server url
					if(e.getExceptionType() == 23) {
						_serverUrl = e.getMessage();
						if (_serverUrl != null && _serverUrl.length() > 0) {
							if (redoRetries >= 5) {
								suspend(firstLaunch);
								_lastErrorCode = 8213;
								return _lastErrorCode;
							}
							redo = true;
							redoRetries++;
						}
					}
					if (!redo) {
						suspend(firstLaunch);
						_lastErrorCode = 8213;
						return _lastErrorCode;
					}
				} catch (SyncException e) {
					suspend(firstLaunch);
					if(AppConfig.DEBUG) BSyncDBLogger.error(e);
					// Exception types 16 and 22 are reported like an I/O failure with 8196; every
					// other type is reported with 8213.
					if(e.getExceptionType() == 16 ||
							e.getExceptionType() == 22) {
						_lastErrorCode = 8196;
					} else {
						_lastErrorCode = 8213;
					}
					return _lastErrorCode;
				}
			}

			// An empty reply leaves the loop with whatever error code is already set.
			if(readOctets > 0) {
				_reader.setData(mBufferIn, readOctets);
				try {
					_reader.processData();
				} catch (IOException e) {
					if(AppConfig.DEBUG) BSyncDBLogger.error(e);
					suspend(firstLaunch);
					_lastErrorCode = 8194;
					return _lastErrorCode;
				}

				//  suspend request by server
				if (_serverSuspend || isTerminated()) {
					_writer.setOutput(null);
				} else {
					//  suspend alert already sent to the server
					if (suspendSent) {
						break;
					}
					// Without authentication, only a first MD5 attempt may continue: the error is
					// reset and the first message is resent with the nonce stored by status. Any
					// other case terminates.
					if (!_authenticated) {
						if(mAuthRetry != 0 || !_syncInfos.getApplicationConfig().AUTH_MD5) {
							terminate(false);
							return _lastErrorCode;
						}
						else {
							_lastErrorCode = 0;
							mAuthRetry++;
							authRetry = true;
						}
					}
					// Must precede the header and statuses, because both use the new message id
					// and command ids starting at 1.
					_msgId++;
					_cmdId = 1;
					try {
						if (authRetry == true) {
							authRetry = false;
							sendFirstMessage();
						}
						else {
							// Statuses and maps go first, so that replies to the server's commands
							// precede new commands.
							sendStartMessage();
							sendStatus();
							sendMap();
							if (_suspend) {
								sendSuspend();
								suspendSent = true;
								sendEndMessage(true);
							} else {
								if (_get != null) {
									sendResult();
								}
								// When the server's last message was not final, an empty non-final
								// message is sent; _syncFinal is then set true so that endMessage
								// records the server's next finality.
								if (_syncServerFinal == true) {
									_syncFinal = sendSync();
									sendEndMessage(_syncFinal);
								} else {
									sendEndMessage(false);
									_syncFinal = true;
								}
							}
						}
						// Statuses are cleared only after they were written, so a failure above
						// still ends the session without losing the count isTerminated sees.
						_statusList.clear();
					} catch (SyncException e) {
						_lastErrorCode = 8194;
						if(AppConfig.DEBUG) BSyncDBLogger.error(e);
						terminate(true);
						return _lastErrorCode;
					} catch (IOException e) {
						_lastErrorCode = 8194;
						if(AppConfig.DEBUG) BSyncDBLogger.error(e);
						terminate(true);
						return _lastErrorCode;
					}
				}
			} else {
				break;
			}
		} while (_lastErrorCode == 0 && _writer.getSize() > 0);

		if(AppConfig.DEBUG) {
			end = System.currentTimeMillis();
			BSyncDBLogger.debug("sync, end at : " + end);
			BSyncDBLogger.debug("sync, Duration : " + (end - begin));
		}

		// The URL and login are stored only after a clean session with device info, so the next
		// init no longer forces slow sync.
		if (_sendDevInf && _lastErrorCode == 0) {
			_syncInfos.setLastServerURL(_syncInfos.getServerURL());
			_syncInfos.setLastLogin(_syncInfos.getUserInfos().getLogin());
		}
		// A stop during an exchange that still has work pending stores suspend records and reports
		// 8197; any other ending terminates normally.
		if (isTerminated() == false && _suspend == true) {
			suspend(firstLaunch);
			_lastErrorCode = 8197;
		} else {
			terminate(false);
		}
		return _lastErrorCode;
	}


	/**
	 * Post-increment, so the first call within a message returns 1.
	 */
	public int getCmdId() {
		return _cmdId++;
	}

	public int getMsgId() {
		return _msgId;
	}

	/**
	 * Lets engines queue statuses that sendStatus writes into the next message.
	 */
	public void addStatus(TStatus a_Status) {
		_statusList.add(a_Status);
	}

	/**
	 * Finds the appropriate sync engine
	 * @param a_CmdId
	 * @param a_MsgId
	 * @return
	 */
	private BSyncEngine findSyncEngine(int a_CmdId, int a_MsgId) {
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i].isSyncCmd(a_CmdId, a_MsgId)) {
					return _syncEngines[i];
				}
			}
		}
		return null;
	}

	/**
	 * Finds the appropriate sync engine
	 * @param a_RemoteName
	 * @return
	 */
	private BSyncEngine findSyncEngine(String a_RemoteName) {
		for (int i = 0; _syncEngines != null && i < _syncEngines.length; i++) {
			if (_syncEngines[i].getDataBaseParameters().RemoteName.equalsIgnoreCase(a_RemoteName)) {
				return _syncEngines[i];
			}
		}
		return null;
	}

	/**
	 * Reports whether nothing is left to exchange. Before the first MD5 attempt without
	 * authentication it is never finished, so the retry can run. Any error finishes it. In full
	 * mode, startMessage always queues one header status, so only more than one pending status
	 * counts as work; in light mode any pending status counts. After that, any unfinished engine
	 * keeps the session running.
	 */
	private boolean isTerminated() {
		if (_authenticated == false && _syncInfos.getApplicationConfig().AUTH_MD5
				&& mAuthRetry == 0) {
			return false;
		}
		if (_lastErrorCode != 0) {
			return true;
		}
		if (_light == false && _statusList.size() > 1) {
			return false;
		}
		if (_light == true && _statusList.size() > 0) {
			return false;
		}
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i].isTerminated() == false) {
					return false;
				}
			}
		}
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				if (_getEngines[i].isTerminated() == false) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Same checks as isTerminated, but without the MD5 exception and with the engines'
	 * isTerminatedEx; status uses it to decide whether a 407 can be ignored.
	 */
	private boolean isTerminatedEx() {
		if (_lastErrorCode != 0) {
			return true;
		}
		if (_light == false && _statusList.size() > 1) {
			return false;
		}
		if (_light == true && _statusList.size() > 0) {
			return false;
		}
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i].isTerminatedEx() == false) {
					return false;
				}
			}
		}
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				if (_getEngines[i].isTerminated() == false) {
					return false;
				}
			}
		}
		return true;
	}

	/******************************************************************************************/
	/* Sync methods - send ob client side                                                     */
	/******************************************************************************************/

	private void sendStartMessage() throws IOException {
		TSyncHeader start = new TSyncHeader();
		boolean noEndMessage = false;

		start.Source = new TSourceTarget();
		start.Source.LocUri = _syncInfos.getClientId();
		start.MsgId = _msgId;
		if (_light == false) {
			start.VersionDtd = "1.2";
			start.VersionProto = "SyncML/1.2";
			start.SessionId = "1";
			start.Target = new TSourceTarget();
			if (_serverUrl != null && _serverUrl.length() > 0) {
				start.Target.LocUri = _serverUrl;
			} else {
				start.Target.LocUri = _syncInfos.getServerURL();
			}
			if (_authenticated == false) {
				start.Target.LocName = _syncInfos.getXVoxKey();
			}
			start.MaxMsgSize = _syncInfos.getMaxMsgSize();
		} else {
			if (_authenticated == true) {
				noEndMessage = true;
			}
		}
		if (_authenticated == false) {
			if (_light == true) {
				start.VersionDtd = "1.2L";
				start.VersionProto = "SyncML/1.2";
				start.SessionId = "1";
				start.Target = new TSourceTarget();
				start.Target.LocUri = _syncInfos.getServerURL();
				start.Target.LocName = _syncInfos.getXVoxKey();
				start.MaxMsgSize = _syncInfos.getMaxMsgSize(); 
			}
			if (_syncInfos.getApplicationConfig().AUTH_MD5 == false) {
				authBasic(start);
			} else {
				authMd5(start);
			}
		}
		_writer.startMessage(start, noEndMessage);
	}

	/**
	 * Authenticate user
	 * @param a_Start SyncML header
	 */
	private void authBasic(TSyncHeader a_Start) {
		StringBuilder stringBuffer = new StringBuilder(100);

		stringBuffer.append(_syncInfos.getUserInfos().getLogin());
		stringBuffer.append(":");

		stringBuffer.append(_syncInfos.getUserInfos().getPassword());

		a_Start.Credential = new TCredential();
		a_Start.Credential.Format = "b64";
		a_Start.Credential.Type = "syncml:auth-basic";
		a_Start.Credential.Data = new String(Base64.encodeBase64(stringBuffer.toString().getBytes()));
	}

	/**
	 * Authenticate user
	 * @param a_Start SyncML header
	 */
	private void authMd5(TSyncHeader a_Start) {
		a_Start.Source.LocName = _syncInfos.getUserInfos().getLogin();
		a_Start.Credential = new TCredential();
		a_Start.Credential.Format = "md5";
		a_Start.Credential.Type = "syncml:auth-md5";
		if (mNonce != null && mNonce.length() > 0) {
			a_Start.Credential.Data = BUtils.getMD5Key(_syncInfos.getUserInfos().getLogin(), _syncInfos.getUserInfos().getPassword(), mNonce);
		} else {
			a_Start.Credential.Data = BUtils.getMD5Key(_syncInfos.getUserInfos().getLogin(), _syncInfos.getUserInfos().getPassword(), "");
		}
	}

	private void sendEndMessage(boolean a_Final) throws IOException {
		_writer.endMessage(a_Final);
	}

	/**
	 * Answers the server's device-info Get. CmdRef and MsgRef come from the stored Get, whose
	 * MsgId was set to the message in which it arrived. There is one data store per sync engine
	 * and no response is requested. A parser error is only logged, and _get is cleared either way.
	 */
	private void sendResult() throws IOException {
		TResults result = new TResults();
		result.CmdId = getCmdId();
		result.CmdRef = _get.CmdId;
		result.MsgRef = _get.MsgId;
		result.EncodingType = _get.Type;
		result.Items = new TItem[1];
		result.Items[0] = new TItem();
		result.Items[0].Source = _get.Items[0].Target;
		result.Items[0].DevInf = new TDevInf();
		result.Items[0].DevInf.Model = DeviceFactory.getInstance().getFullModelName();
		result.Items[0].DevInf.Hardware = DeviceFactory.getInstance().getSoftwareVersion();
		result.Items[0].DevInf.Firmware = DeviceFactory.getInstance().getSoftwareVersion();
		result.Items[0].DevInf.Software = _syncInfos.getApplicationConfig().VERSION;
		result.Items[0].DevInf.Manufacturer = DeviceFactory.getInstance().getSoftwareManufacturer();
		result.Items[0].DevInf.OEM = DeviceFactory.getInstance().getOEM();
		result.Items[0].DevInf.Utc = true;
		result.Items[0].DevInf.DeviceId = _syncInfos.getClientId();
		result.Items[0].DevInf.DeviceType = "Phone";
		result.Items[0].DevInf.SupportLargeObjs = true;
		result.Items[0].DevInf.SupportNumberOfChanges = true;
		result.Items[0].DevInf.DataStores = new TDataStore[_syncEngines == null ? 0 : _syncEngines.length];
		result.NoResponse = true;
		for (int i = 0; _syncEngines != null && i < _syncEngines.length; i++) {
			result.Items[0].DevInf.DataStores[i] = _syncEngines[i].getDataStore();
		}
		try {
			_writer.result(result);
		} catch (SyncParserException ex) {
			if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
		}
		_get = null;
	}

	/**
	 * Send information about the device
	 * @throws IOException
	 */
	private void sendAndGetDeviceInf() throws IOException {
		TGet get = new TGet();
		TPut put = new TPut();
		if (_noDevInf == false && _syncEngines != null) {
			put.DevInf = new TDevInf();
			put.CmdId = getCmdId();
			put.Source = new TSourceTarget();
			put.Source.LocUri = "./devinf12";
			put.DevInf.Model = DeviceFactory.getInstance().getFullModelName();
			put.DevInf.Hardware = DeviceFactory.getInstance().getSoftwareVersion();
			put.DevInf.Firmware = DeviceFactory.getInstance().getSoftwareVersion();
			put.DevInf.Software = _syncInfos.getApplicationConfig().VERSION;
			put.DevInf.Manufacturer = DeviceFactory.getInstance().getSoftwareManufacturer();
			put.DevInf.OEM = DeviceFactory.getInstance().getOEM();
			put.DevInf.Utc = true;
			put.DevInf.DeviceId = _syncInfos.getClientId();
			put.DevInf.DeviceType = "Phone";
			put.Type = "application/vnd.syncml-devinf+wbxml";
			put.DevInf.DataStores = new TDataStore[_syncEngines.length];
			put.DevInf.SupportLargeObjs = true;
			put.DevInf.SupportNumberOfChanges = true;
			for (int i = 0; i < _syncEngines.length; i++) {
				put.DevInf.DataStores[i] = _syncEngines[i].getDataStore();
			}
			_writer.put(put);

			get.CmdId = getCmdId();
			get.Type = "application/vnd.syncml-devinf+wbxml";
			get.Items = new TItem[1];
			get.Items[0] = new TItem();
			get.Items[0].Target = new TSourceTarget();
			get.Items[0].Target.LocUri = "./devinf12";
			_writer.get(get);
		}
		_devInfSent = true;
	}

	/**
	 * Asks each engine for its alert. An engine that throws gets error 8201 and is removed; for
	 * example, three engines with the second failing leave an array of two. Device info is written
	 * before the alerts when an engine requests it and it has not been sent. The alerts array
	 * keeps the original indexes, so the failed slots stay null and are skipped.
	 */
	private void sendAlerts() throws IOException {
		TAlert[] alerts;
		boolean sendDevInf = false;
		int removeCount = 0;

		if (_syncEngines != null) {
			alerts = new TAlert[_syncEngines.length];
			for (int i = 0; i < _syncEngines.length; i++) {
				try {
					alerts[i] = _syncEngines[i].sendAlert();
					if (_devInfSent == false && sendDevInf == false  && _syncEngines[i].sendDevInf()) {
						sendDevInf = true;
					}
				} catch (SyncException ex) {
					if(AppConfig.DEBUG) BSyncDBLogger.debug(ex);
					_syncEngines[i].setLastError(8201);
					_syncEngines[i] = null;
					removeCount++;
				}
			}
			// Drop the engines whose alert failed
			if (removeCount > 0) {
				BSyncEngine[] syncEngines = new BSyncEngine[_syncEngines.length - removeCount];
				int copyIndex = 0;
				for (int i = 0; i < _syncEngines.length; i++) {
					if (_syncEngines[i] != null) {
						syncEngines[copyIndex++] = _syncEngines[i];
					}
				}
				_syncEngines = syncEngines;
			}
			if (sendDevInf == true) {
				sendAndGetDeviceInf();
			}
			for (int i = 0; i < alerts.length; i++) {
				if (alerts[i] != null) {
					_writer.alert(alerts[i]);
				}
			}
		}
	}

	private void sendGets() throws SyncException, IOException {
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				_getEngines[i].sendCmd(_writer);
			}
		}
	}

	/**
	 * Walks the engines in order and stops when suspended or when an engine could not write all
	 * its data. In sequential mode it returns after the first engine that finishes writing, so a
	 * message carries one database's items. The result becomes the message's final flag.
	 */
	private boolean sendSync() throws SyncException, IOException {
		boolean syncFinal = true;

		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_suspend || syncFinal == false) {
					break;
				}
				if (_syncEngines[i].isTerminated() == false) {
					if (_syncEngines[i].isSendingItems()) {
						syncFinal = _syncEngines[i].sendItems(_writer);
						if (syncFinal && _syncInfos.isSequential()) return syncFinal;
					} else if (_syncEngines[i].isSendingResults()) {
						syncFinal = _syncEngines[i].sendResults(_writer);
						if (syncFinal && _syncInfos.isSequential()) return syncFinal;
					}
				}
			}
		}
		return syncFinal;
	}

	/**
	 * Command ids are assigned when statuses are written, not when they are queued; a status that
	 * fails to write is skipped.
	 */
	private void sendStatus() throws IOException {
		Iterator<TStatus> enumeration = _statusList.iterator();

		while (enumeration.hasNext()) {
			try {
				TStatus status = enumeration.next();
				status.CmdId = getCmdId();
				_writer.status(status);
			} catch (SyncParserException ex) {
				if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
			}
		}
	}

	/**
	 * Engines receiving items write mappings restored from suspend records before their current
	 * ones.
	 */
	private void sendMap() throws IOException {
		if (_syncEngines != null) {
			// First send all map per suspend infos 
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i].isReceivingItems()) {
					_syncEngines[i].sendMapResume(_writer);
					_syncEngines[i].sendMap(_writer);
				}
			}
		}

		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				_getEngines[i].sendMap(_writer);
			}
		}
	}

	/**
	 * Alert code 224 is the same code that alert treats as a suspend from the server.
	 */
	private void sendSuspend() throws IOException {
		TAlert alert = new TAlert();
		alert.CmdId = getCmdId();
		alert.Source = new TSourceTarget();
		alert.Source.LocUri = _syncInfos.getClientId();
		alert.Target = new TSourceTarget();
		alert.Target.LocUri = _syncInfos.getServerURL();
		alert.SyncMode = 224;
		_writer.alert(alert);
	}

	/******************************************************************************************/
	/* Methods overriding ISyncHandler - Sync methods - receive by client side                */
	/******************************************************************************************/
	@Override
	public void listSyncCmd(TSyncCmd a_Item) throws IOException {
		if (_currentSyncEngine != null) {
			switch(a_Item.Cmd) {
			case 4:
			case 8:
				_reader.setOutputStream(_currentSyncEngine.listReplace(a_Item));
				return;
			case 3:
				_currentSyncEngine.listDeleted(a_Item);
				return;
			case 14:
				_currentSyncEngine.listMoved(a_Item);
				return;
			default:
				break;
			}
		}
		// Send an Error
		TStatus status = new TStatus();
		status.Cmd = a_Item.Cmd;
		if (a_Item.Items != null && a_Item.Items.length > 0) {
			if (a_Item.Items[0].Target != null) {
				status.TargetRef = a_Item.Items[0].Target.LocUri;
			}
			if (a_Item.Items[0].Source != null) {
				status.SourceRef = a_Item.Items[0].Source.LocUri;
			}
		}
		status.MsgRef = _msgId;
		status.CmdRef = a_Item.CmdId;
		status.RetCode = 500;
		_statusList.add(status);
	}

	@Override
	public void alert(TAlert a_Param) {
		if (a_Param.SyncMode == 224) {
			if(AppConfig.DEBUG) BSyncDBLogger.debug("BSyncManager alert, server ask to stop the sync");
			_serverSuspend = true;
			stop(true);
		} else {
			TStatus status = new TStatus();
			status.Cmd = 1;
			status.MsgRef = _msgId;
			status.CmdRef = a_Param.CmdId;
			status.RetCode = 200;
			if (a_Param.Items != null && a_Param.Items.length > 0) {
				status.TargetRef = a_Param.Items[0].Target.LocUri;
				status.SourceRef = a_Param.Items[0].Source.LocUri;
			}
			_statusList.add(status);
		}
	}

	@Override
	public void startSync(TStartSync a_StartSync) {
		int retCode;
		// Find the engine of the database targeted by the sync
		_currentSyncEngine = findSyncEngine(a_StartSync.Source.LocUri);
		if (_currentSyncEngine == null) {
			retCode = 12295;
		} else {
			retCode = 200;
			_currentSyncEngine.startSync(a_StartSync);
		}
		if (!a_StartSync.NoResponse) {
			TStatus status = new TStatus();
			status.Cmd = 2;
			status.TargetRef = a_StartSync.Target.LocUri;
			status.SourceRef = a_StartSync.Source.LocUri;
			status.MsgRef = _msgId;
			status.CmdRef = a_StartSync.CmdId;
			status.RetCode = retCode;
			_statusList.add(status);
		}
	}

	@Override
	public void endSync() {
		_currentSyncEngine = null;
	}

	/**
	 * The first item with the x-update-app format and an "available" or "critical" type decides
	 * the result.
	 */
	private int getNewVersion(TStatus a_Status) {
		if (a_Status.Items != null && a_Status.Items.length > 0) {
			for (int i = 0; i < a_Status.Items.length; i++) {
				if (a_Status.Items[i] != null && a_Status.Items[i].Meta != null
						&& a_Status.Items[i].Meta.Format != null && a_Status.Items[i].Meta.Format.equals("x-update-app")
						&& a_Status.Items[i].Meta.Type != null) {
					if (a_Status.Items[i].Meta.Type.equals("available"))
						return NEW_VERSION_AVAILABLE;

					if (a_Status.Items[i].Meta.Type.equals("critical"))
						return NEW_VERSION_CRITICAL;
				}
			}
		}
		return NEW_VERSION_NONE;
	}

	/**
	 * Returns the UTF-8 data of the first item with the auth-token meta type, or null when that
	 * item has no data or no such item exists.
	 */
	private String getToken(TStatus a_Status) {
		if (a_Status.Items != null && a_Status.Items.length > 0) {
			for (int i = 0; i < a_Status.Items.length; i++) {
				if (a_Status.Items[i] != null && a_Status.Items[i].Meta != null
						&& a_Status.Items[i].Meta.Type != null && a_Status.Items[i].Meta.Type.equals("dalvato/auth-token")) {
					if (a_Status.Items[i].Data != null) {
						try {
							return new String(a_Status.Items[i].Data, "UTF-8");
						} catch (UnsupportedEncodingException ex) {
							BSyncDBLogger.error(ex);
						}
					}
					return null;
				}
			}
		}
		return null;
	}

	@Override
	public void status(TStatus a_Status) {
		BSyncEngine syncEngine;
		switch (a_Status.Cmd) {
		case 10:
			// Status of the SyncHdr
			if (_authenticated == false && (a_Status.RetCode == 212 || a_Status.RetCode == 217)) {
				int newVersion = getNewVersion(a_Status);
				if (newVersion == NEW_VERSION_CRITICAL) {
					_lastErrorCode = 8215;
				} else {
					if (newVersion == NEW_VERSION_AVAILABLE) {
						_syncEvent.event(22, -1, null);
					} else if (a_Status.RetCode == 217) {
						_syncEvent.event(23, -1, null);
					}
					_syncInfos.setAuthToken(getToken(a_Status));
					_authenticated = true;
					if (_syncEvent != null) {
						_syncEvent.event(21, 0, null);
					}
				}
			} else if (_authenticated == true && a_Status.RetCode != 212
					&& a_Status.RetCode != 200) {
				if (a_Status.RetCode == 407 && isTerminatedEx()) {
					if(AppConfig.DEBUG) BSyncDBLogger.debug("internal error: SyncHdr response code = " + a_Status.RetCode);
					break;
				}
				_authenticated = false;
				if (a_Status.RetCode == 406) {
					_lastErrorCode = 8210;
				} else {
					_lastErrorCode = 8194;
				}
				if(AppConfig.DEBUG) BSyncDBLogger.error("internal error: SyncHdr response code = " + a_Status.RetCode + " (was authenticated)");
			} else if(a_Status.RetCode == 401) {
				// On the first MD5 attempt a 401 sets no error and keeps the decoded challenge
				// nonce, so sync retries; a second 401, or basic authentication, gives 8209.
				if(mAuthRetry <= 0 && _syncInfos.getApplicationConfig().AUTH_MD5) {
					// Keep the server challenge for the MD5 authentication retry
					if(a_Status.Chal != null && a_Status.Chal.NextNonce != null) {
						try {
							byte[] nonce = a_Status.Chal.NextNonce.getBytes("UTF-8");
							mNonce = new String(Base64.decodeBase64(nonce), "UTF-8");
							if(AppConfig.DEBUG) BSyncDBLogger.debug("auth status, nonce = " + mNonce);
						} catch (Exception ex) {
							if(AppConfig.DEBUG) BSyncDBLogger.error(ex);
						}
					}
				} else {
					_lastErrorCode = 8209;
				}
			} else if (a_Status.RetCode == 406) {
				_lastErrorCode = 8210;
			} else if (a_Status.RetCode == 403) {
				_lastErrorCode = 8206;
			} else if (a_Status.RetCode == 405) {
				_lastErrorCode = 8223;
			} else if (a_Status.RetCode == 503) {
				_lastErrorCode = 8226;
			} else if (a_Status.RetCode == 601) {
				_lastErrorCode = 8220;
			} else if (a_Status.RetCode == 602) {
				_lastErrorCode = 8221;
			} else if (a_Status.RetCode == 504) {
				_lastErrorCode = 8229;
			} else if (a_Status.RetCode == 425) {
				_lastErrorCode = 8230;
			} else if (a_Status.RetCode == 415) {
				_lastErrorCode = 8231;
			} else if (a_Status.RetCode != 200
					&& a_Status.RetCode != 212) {
				_lastErrorCode = 8194;
				if(AppConfig.DEBUG) BSyncDBLogger.debug("internal error: SyncHdr response code = " + a_Status.RetCode);
			}
			break;
		case 1:
			// Alert statuses are only forwarded while no error occurred
			if (_lastErrorCode != 0) {
				break;
			}
			// falls through
		case 2:
		case 3:
		case 4:
		case 5:
		case 8:
		case 9:
		case 14:
			syncEngine = findSyncEngine(a_Status.CmdRef, a_Status.MsgRef);
			if (syncEngine != null) {
				syncEngine.status(a_Status);
			}
			break;
		}
	}

	@Override
	public void startMessage(TSyncHeader a_Param) {
		if (_light == true && a_Param.VersionDtd != null && a_Param.VersionDtd.equals("1.2L") == false) {
			_light = false;
		}
		if (a_Param.ResponseUri != null && a_Param.ResponseUri.length() > 0) {
			_serverUrl = a_Param.ResponseUri;

			if(a_Param.ResponseUri != null) {
				int pos = a_Param.ResponseUri.indexOf(JSESSIONID);
				if(pos != -1){
					String jsessionId = a_Param.ResponseUri.substring(pos + (JSESSIONID).length());
					int queryPos = jsessionId.indexOf('?');
					if (queryPos != -1) {
						jsessionId = jsessionId.substring(0, queryPos);
					}
					if(jsessionId != null && jsessionId.length() > 0) {
						_syncInfos.setJSessionId(jsessionId);
					}
				}
			}
		}
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i].isTerminated() == false) {
					_syncEngines[i].startMessage();
				}
			}
		}
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				if (_getEngines[i].isTerminated() == false) {
					_getEngines[i].startMessage();
				}
			}
		}
		if (_light == false) {
			TStatus status = new TStatus();
			status.Cmd = 10;
			status.MsgRef = _msgId;
			status.CmdRef = 0;
			status.RetCode = 200;
			if(a_Param.Target != null) {
				status.TargetRef = a_Param.Target.LocUri;
			}
			if(a_Param.Source != null) {
				status.SourceRef = a_Param.Source.LocUri;
			}
			_statusList.add(status);
		}
	}

	@Override
	public void map(TMap a_Param) {
		// nothing to do
	}

	@Override
	public void put(TPut a_Param) {
		if (_syncEngines != null && a_Param.DevInf != null && a_Param.DevInf.DataStores != null && a_Param.DevInf.DataStores.length > 0) {
			for (int k = 0; k < _syncEngines.length; k++) {
				String serverDbName = _syncEngines[k].getServerDbName();
				if (serverDbName != null) {
					for (int j = 0; j < a_Param.DevInf.DataStores.length; j++) {
						if (a_Param.DevInf.DataStores[j] != null && serverDbName.equals(a_Param.DevInf.DataStores[j].SourceRef)) {
							_syncEngines[k].setDataStore(a_Param.DevInf.DataStores[j]);
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void get(TGet a_Param) {
		int pos;
		BSyncEngine syncEngine;
		int retCode;

		if (a_Param.Type != null && a_Param.Type.equalsIgnoreCase("application/vnd.syncml-devinf+wbxml")) {
			retCode = 200;
			_get = a_Param;
			// the Results answer the message that carries the Get
			_get.MsgId = _msgId;
		}
		else {
			if (a_Param.Items[0].Target.LocUri != null) {
				pos = a_Param.Items[0].Target.LocUri.lastIndexOf('/');
				if (pos != -1) {
					String dbName = a_Param.Items[0].Target.LocUri.substring(0, pos);
					String id = a_Param.Items[0].Target.LocUri.substring(pos + 1);
					syncEngine = findSyncEngine(dbName);
					if(syncEngine != null) {
						retCode = 200;
						syncEngine.get(new TGetItem(a_Param.Items[0].Target.LocUri, _msgId, a_Param.CmdId, id));
					} else {
						retCode = 12295;
					}
				} else {
					retCode = 12295;
				}
			} else {
				retCode = 12295;
			}
		}
		if(a_Param.NoResponse == false) {
			TStatus status = new TStatus();
			status.Cmd = 7;
			status.MsgRef = _msgId;
			status.CmdRef = a_Param.CmdId;
			status.RetCode = retCode;
			if(a_Param.Items[0].Target != null) {
				status.TargetRef = a_Param.Items[0].Target.LocUri;
			}
			_statusList.add(status);
		}

	}

	/**
	 * Finds the appropriate get engine
	 * @param a_CmdId
	 * @param a_MsgId
	 * @return
	 */
	private BCmdsEngine findGetEngine(int a_CmdId, int a_MsgId) {
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				if (_getEngines[i].isSyncCmd(a_CmdId, a_MsgId)) {
					return _getEngines[i];
				}
			}
		}
		return null;
	}

	@Override
	public void results(TResults a_Param) throws IOException {
		BCmdsEngine getEngine = findGetEngine(a_Param.CmdRef, a_Param.MsgRef);

		if (a_Param != null && a_Param.Items != null && a_Param.Items.length > 0) {
			if (getEngine == null) {
				for (int i = 0; i < a_Param.Items.length; i++) {
					if (a_Param.Items[i] != null && a_Param.Items[i].DevInf != null
						&& a_Param.Items[i].DevInf.DataStores != null && a_Param.Items[i].DevInf.DataStores.length > 0) {
						for (int k = 0; _syncEngines != null && k < _syncEngines.length; k++) {
							String serverDbName = _syncEngines[k].getServerDbName();
							if (serverDbName != null) {
								for (int j = 0; j < a_Param.Items[i].DevInf.DataStores.length; j++) {
									if (a_Param.Items[i].DevInf.DataStores[j] != null && serverDbName.equals(a_Param.Items[i].DevInf.DataStores[j].SourceRef)) {
										_syncEngines[k].setDataStore(a_Param.Items[i].DevInf.DataStores[j]);
										break;
									}
								}
							}
						}
						return;
					}
				}
			} else {
				_reader.setOutputStream(getEngine.results(a_Param));
			}
		}
	}

	@Override
	public void endMessage(boolean a_Final) {
		if (_syncEngines != null) {
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i].isTerminated() == false) {
					boolean engineFinal = a_Final;
					boolean otherEngine = false;
					if (a_Final == false && i + 1 < _syncEngines.length) {
						otherEngine = engineFinal = _syncEngines[i + 1].hasReceiveStartSync();
					}
					_syncEngines[i].endMessage(engineFinal, otherEngine);
				}
			}
		}
		if (_getEngines != null) {
			for (int i = 0; i < _getEngines.length; i++) {
				if (_getEngines[i].isTerminated() == false) {
					_getEngines[i].endMessage(a_Final);
				}
			}
		}
		if (_syncFinal == true || a_Final == true) {
			_syncServerFinal = a_Final;
		}
	}

	public BSyncInfos getSyncInfos() {
		return _syncInfos;
	}

	/**
	 * Returns null when there are no sync engines; the order follows the engine array.
	 */
	public int[] getDbIds() {
		int[] dbIds = null;

		if (_syncEngines != null) {
			dbIds = new int[_syncEngines.length];
			for (int i = 0; i < _syncEngines.length; i++) {
				if (_syncEngines[i] != null) {
					dbIds[i] = _syncEngines[i].getDataBaseParameters().DbId;
				}
			}
		}
		return dbIds;
	}

	public boolean isSyncMLLight()
	{
		return _light;
	}
}
