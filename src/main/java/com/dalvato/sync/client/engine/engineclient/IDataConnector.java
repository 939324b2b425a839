package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TProperty;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Interface definition of a Connector.
 */
public interface IDataConnector {

  /**
    * Key used to access connector parameter array in {@link #init(HashMap, DataInputStream)}.
    */
  public static final String CONNECTOR_PARAM_KEY = "CONNECTOR_PARAM";

  /**
   * Key used to access device parameters in {@link #init(HashMap, DataInputStream)}.
   */
  public final static String DEVICE_PARAMETER_KEY = "DEVICE";

  /**
   * Key used to access user interface parameters in {@link #init(HashMap, DataInputStream)}.
   */
  public final static String UI_PARAMETER_KEY = "UI";

  /**
   * Key used to access authentication informations parameters in {@link #init(HashMap, DataInputStream)}.
   */
  public final static String AUTHENTICATION_KEY = "AUTHENTICATION";

  /**
   * Key used to know if sync is made from DS server.
   */
  public final static String IS_FOR_SYNC = "SYNC";

  /**
   * Key for a sync event.
   */
  public static final String SYNC_EVENT = "SE";

  /**
   * Inform that it's a cancel resume.
   */
  public static final String CANCEL_RESUME = "CR";

  /**
   * Get database name which is also URI destination for sync.
   *
   * @return String Database name
   */
  String getLocalName();

  /**
   * Get the list of parameters bound to the database.
   *
   * @return A string of parameters
   */
  String getParameters();

  /**
   * Get the list of fields taken in consideration with update/sync.
   *
   * @return The filter fields
   */
  TProperty[] getFilterFields();

  /**
   * Get the filter record.
   *
   * @return The filter record
   */
  String getFilterRecord();

  /**
   * Set the destination database where all changes during sync will be made.
   *
   * @param a_DataStore Updated destination datastore
   */
  void setDataStore(TDataStore a_DataStore);

  /**
   * Get the destination database.
   *
   * @return TDataStore
   */
  public TDataStore getDataStore();

  /**
   * Get capabilities of Datastore (Append, Move...).
   *
   * @return TConnectorCapabilities a Connector Capabilities
   */
  public abstract TConnectorCapabilities getCapabilities();

  /**
   * Initialize the connector. This method is responsible for initialize the
   * connector with initial parameters and read an optional InputStream for
   * initial datas.
   *
   * @param initialParams Initial parameters for the connector.
   * @param initialDatas Initial datas for the connector
   *
   * @throws SyncException
   */
  void init(HashMap<String, Object> initialParams, DataInputStream initialDatas) throws SyncException;

  /**
   * Initiate the PIM process for common use.
   *
   * @param allItems Let the process create list with all ids
   * @param needSyncStatus Let the process indicate update mode for sync
   * @param localSince Date to process new & updated items since
   *
   * @throws SyncException
   */
  void createListIds(boolean allItems, boolean needSyncStatus, long localSince) throws SyncException;

  /**
   * Get the next folder id of the to be processed list.
   *
   * @return Folder id of the connector
   */
  TSyncId nextFolderId();

  /**
   * Test if there are more folders to process.
   *
   * @return boolean True if more folders
   */
  boolean hasNextFolderId();

  /**
   * Get the next item id of the to be process list.
   *
   * @return Local id of the connector
   */
  String nextId();

  /**
   * Get the next entry of the to be process list with its version (date or hash code).
   *
   * @param a_ExitOnError True to stop at an entry that cannot be read
   * @return Sync id of the entry, null at the end of the list
   * @throws SyncException if the entry cannot be read
   */
  TSyncId nextSyncId(boolean a_ExitOnError) throws SyncException;

  /**
   * Test if there are more items to process.
   *
   * @return boolean True if more items
   */
  boolean hasNextId();

  /**
   * Get an item as a complete data containing
   * Universal Identifier of a database entry, sync field, item raw data.
   *
   * @param a_Id Entry id currently processed
   * @param a_ItemType Type of item we want
   * @param a_ForSend Whether this item is retrieved for
   * sending or for processing on client side modification
   *
   * @return a complete data item
   */
  TSyncItem getEntry(TSyncId a_Id, int a_ItemType, boolean a_ForSend) throws SyncException;

  /**
   * Get an item as a complete data containing
   * Universal Identifier of a database entry, sync field, item raw data.
   *
   * @param a_Connectors Ids of the entry and its folder
   * @param a_DbAccessType Database access type
   * @return a complete data item or {@code null} if a_Connectors
   *         doesn't match any item in db.
   */
  TSyncItem getEntry(String[] a_Connectors, int a_DbAccessType) throws SyncException;

  /**
   * Add an entry.
   *
   * @param id Id of the item to add
   * @param data Data of the item to add
   *
   * @return The unique Id of the corresponding item
   *
   * @throws SyncException
   * @throws IOException
   */
  TSyncId addEntry(TSyncId id, TSyncItem data) throws SyncException, IOException;

  /**
   * This method is called when an item received from the server is already present
   * on the client.
   *
   * @param a_Id ID of the item
   * @param a_Data Data from the item to replace the data from the client.
   * @return Type of Replace Entry which can have as result of the change
   *        (Simple Update, conflict...).
   * @throws SyncException
   * @throws IOException
   */
  int replaceEntry(TSyncId a_Id, TSyncItem a_Data) throws SyncException, IOException;

  /**
   * Delete an item matching a reference.
   *
   * @param ref Reference to delete
   *
   * @throws SyncException
   * @throws IOException
   */
  void deleteEntry(TSyncId ref) throws SyncException, IOException;

  /**
   * Delete an item matching a record in the server.
   *
   * @param serverId Corresponding server Id to delete
   *
   * @throws SyncException
   * @throws IOException
   */
  void deleteEntry(String serverId) throws SyncException, IOException;

  /**
   * Move an entry to another one.
   *
   * @param fromRef Element to move.
   * @param toRef Element to which RefData must be moved.
   *
   * @throws SyncException
   */
  void moveEntry(TSyncId fromRef, TSyncId toRef) throws SyncException;

  /**
   * Indicate the status of an item to the connector.
   *
   * @param ref Reference of sent item
   * @param localId LocalId of the item
   * @param status Status of the item
   */
  void itemStatus(TSyncId ref, String localId, int status);

  /**
   * This method can be used to perform any last updates on database such as
   * commit.
   */
  void terminate();

  /**
   * Ask the connector if it is necessary to send the device information
   * during this sync.
   *
   * @return True if Device Information needs to be sent.
   */
  boolean sendDevInf();

  /**
   * Close the connector.
   *
   * @param os OutputStream
   *
   * @throws SyncException if system exception occurs.
   */
  void close(DataOutputStream os) throws SyncException;

  /**
   * Open the connector.
   *
   * @param accessType Access type for the database to synchronize
   *
   * @return <code>true</code> if success
   *
   * @throws SyncException
   * @throws IOException
   */
  boolean open(int accessType) throws SyncException, IOException;

  /**
   * Test whether more data must still be retrieved for the current item.
   *
   * @return True if more data must still be retrieved
   */
  boolean hasMoreData();

  /**
   * Retrieve the count of the connector.
   *
   * @return int the count
   */
  int getCount();

}
