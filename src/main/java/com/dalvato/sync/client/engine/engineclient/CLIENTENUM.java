package com.dalvato.sync.client.engine.engineclient;

/**
 * Utility class.
 * <p>
 * Groups <CODE>public static final</CODE> fields to simulate enumerations.
 *
 */
public final class CLIENTENUM {

  /**
   * Simulate enumeration for return code of Base Engine Client.
   */
  public static class RetCode {
    /**
     * OK is 0, outside the BASE block, so it can never collide with an error code; every error
     * lies from BASE + 2 (8194) upward.
     */
    public static final int OK = 0;
    /**
     * Error codes are offsets from 8192. Offsets 0, 1 and 16 are unused and the highest taken is
     * 39, so a new code should use BASE + 40 (8232). The compiler does not check that int
     * constants are unique.
     */
    public static final int BASE = 8192;
    public static final int INTERNAL = BASE + 2;
    public static final int NOT_ENOUGH_MEMORY = BASE + 3;
    public static final int COMMUNICATION = BASE + 4;
    public static final int STOPPED = BASE + 5;
    public static final int BAD_REQUEST = BASE + 7;
    public static final int COMMAND_FAILED = BASE + 8;
    public static final int DATABASE_NOT_FOUND = BASE + 9;
    public static final int LOGIN_MISSING = BASE + 10;
    public static final int PWD_MISSING = BASE + 11;
    public static final int URL_MISSING = BASE + 12;
    public static final int BAD_URL = BASE + 13;
    public static final int FORBIDDEN = BASE + 14;
    public static final int NO_REVISION_DATE = BASE + 15;
    public static final int BAD_AUTHENTICATION = BASE + 17;
    public static final int DATABASE_CLIENT_FULL = BASE + 20;
    /**
     * Declaration order does not follow the numbers: this is offset 19 and the next is 18. Always
     * check the offset itself, not its neighbours, before adding a code.
     */
    public static final int NO_RESPONSE = BASE + 19;
    public static final int UNKNOWN_DEVICE = BASE + 18;
    public static final int SERVER = BASE + 21;
    public static final int NO_ITEM = BASE + 22;
    public static final int NEW_CRITICAL_VERSION = BASE + 23;

    /**
     * This offset (6) fills a gap lower in the range. It is declared here, apart from its numeric
     * neighbours.
     */
    public static final int INFORMATION_MISSING = BASE + 6;
    public static final int NETWORK_ROAMING = BASE + 24;
    public static final int NETWORK_WIFI = BASE + 25;
    public static final int SYNC_ALREADY_STARTED = BASE + 27;
    public static final int NETWORK_UNAVAILABLE = BASE + 26;
    public static final int ROAMING_NOT_ALLOWED = BASE + 28;
    public static final int SIM_SWAP_FORBIDDEN = BASE + 29;
    public static final int SKIPPED_FILES = BASE + 30;
    public static final int NOT_ALLOWED = BASE + 31;
    public static final int DATABASE_SERVER_FULL = BASE + 32;

    public static final int PARTIAL_SYNC = BASE + 33;

    public static final int LOW_BATTERY = BASE + 35;
    public static final int SERVICE_UNAVAILABLE = BASE + 34;

    public static final int NOT_INITIALIZED = BASE + 36;

    public static final int GATEWAY_TIMEOUT = BASE + 37;

    public static final int ACCOUNT_LOCKED = BASE + 38;

    public static final int FORBIDDEN_FAVES2 = BASE + 39;

  }

  /**
   * Status of an item as reported to a connector.
   */
  public static class ItemStatus {
    public static final int OK = 0;
    public static final int COMMAND_FAILED = 1;
    public static final int SENDING = 2;
  }

  /**
   * Sync Engine internal state values.
   */
  public static class SyncState {
    /**
     * The engine states run densely from 0 to 23. New engine states must stay below
     * CONNECTOR_CUSTOM (100) so they can never clash with states that connectors define.
     */
    public static final int INITIALIZING = 0;
    public static final int CONNECTING = 1;
    public static final int AUTHENTICATING = 2;
    public static final int SENDING_INFOS = 3;
    public static final int SENDING_ITEMS = 4;
    public static final int RECEIVING_ITEMS = 5;
    public static final int SUSPENDING = 6;
    public static final int SUSPENDED = 7;
    public static final int END = 8;
    public static final int SLOW_SYNC = 9;
    public static final int PIM_MODIFICATION = 10;
    public static final int NUMBER_OF_CHANGES = 11;
    public static final int SENDING_NUMBER_OF_CHANGES = 12;
    public static final int RECEIVING_NUMBER_OF_CHANGES = 13;
    public static final int FINALIZING = 14;
    public static final int NEW_ITEM_FOR_SENDING = 15;
    public static final int START_SYNC = 16;
    public static final int END_SYNC = 17;
    public static final int INIT_STAGE_COUNT = 18;
    public static final int INIT_NEXT_STAGE = 19;
    public static final int INIT_NEXT_VALUE = 20;
    public static final int AUTHENTICATED = 21;
    public static final int NEW_VERSION_AVAILABLE = 22;
    public static final int RENEW_TOKEN = 23;
    // Any value of this element and above can safely be used for custom connectors
    public static final int CONNECTOR_CUSTOM = 100;
  }

  /**
   * Internal type to differentiate databases.
   */
  public static class DatabaseTypeId {
    public static final int EVENT_UNDEFINED = 0;
    public static final int EVENT_MEETING   = 1;
    public static final int EVENT_BIRTHDAY  = 2;
    public static final int EVENT_MEMO      = 3;
    public static final int FILE_UNDEFINED = 4;
    public static final int CONTACT_UNDEFINED = 5;
    public static final int TASK_UNDEFINED = 6;

    /**
     * Get the name of an event database type.
     *
     * @param a_DatabaseTypeId Database type id
     * @return The database type name, or <code>null</code> if the type has no name
     */
    public static final String toString(int a_DatabaseTypeId) {
      // Only the three named event types get a name. EVENT_UNDEFINED, FILE_UNDEFINED,
      // CONTACT_UNDEFINED, TASK_UNDEFINED and any unknown id all return null.
      String l_Ret = null;

      switch (a_DatabaseTypeId) {
        case EVENT_MEETING :
          l_Ret = "APPOINTMENT";
          break;
        case EVENT_BIRTHDAY :
          l_Ret = "ANNIVERSARY";
          break;
        case EVENT_MEMO:
          l_Ret = "MEMO";
          break;
        default : break;
      }

      return l_Ret;
    }

    /**
     * Get the event database type matching a name (case insensitive).
     *
     * @param a_DatabaseTypeName Database type name
     * @return The database type id, or {@link #EVENT_UNDEFINED} if the name is unknown
     */
    public static final int parseInt(String a_DatabaseTypeName) {
      // A null name, or any name other than the three known ones, yields EVENT_UNDEFINED (0). This
      // is the inverse of toString for ids 1 to 3. For example, parseInt("memo") is 3, and
      // toString(3) gives back "MEMO" in upper case.
      int l_Ret = EVENT_UNDEFINED;

      if (a_DatabaseTypeName != null) {
        if (a_DatabaseTypeName.equalsIgnoreCase("APPOINTMENT"))
            l_Ret = EVENT_MEETING;
        else if (a_DatabaseTypeName.equalsIgnoreCase("ANNIVERSARY"))
            l_Ret = EVENT_BIRTHDAY;
        else if (a_DatabaseTypeName.equalsIgnoreCase("MEMO"))
            l_Ret =  EVENT_MEMO;
      }
      return l_Ret;
    }
  }

  /**
   * Indexes used for sync results.
   */
  public static class Results {
    /**
     * There are two separate index families. These four (0 to 3) pick the side and whether the
     * count is successes or a total. ADDED, DELETED and UPDATED (0 to 2) pick the command. A table
     * indexed by both needs HOST_TYPE_COUNT x CMD_TYPE_COUNT = 4 x 3 = 12 cells.
     */
    public static final int SERVER_OK = 0;
    public static final int SERVER_TOTAL = 1;
    public static final int CLIENT_OK = 2;
    public static final int CLIENT_TOTAL = 3;

    /**
     * This is the number of host indexes above, so it must change whenever one is added.
     */
    public static final int HOST_TYPE_COUNT = 4;

    public static final int ADDED = 0;
    public static final int DELETED = 1;
    public static final int UPDATED = 2;

    /**
     * This is the number of command indexes above, so it must change whenever one is added.
     */
    public static final int CMD_TYPE_COUNT = 3;
  }

  /**
   * Internal State to differentiate a sync mode.
   */
  public static class SyncTypes {
    public static final int BACKUP = 0;
    public static final int RESTORE = 1;
    public static final int SYNC = 2;
  }

  /**
   * Simulate an enumeration for the various conflict statuses.
   */
  public static class ConflictStatus {
    /**
     * 0 means no conflict was detected. Values 1 to 7 each name a way a conflict was resolved.
     */
    public static final int NONE = 0;
    /** Conflict is resolved in favour of the Client. */
    public static final int CLIENT_WINS = 1;
    /** Conflict is resolved in favour of the Server. */
    public static final int SERVER_WINS = 2;
    /** Conflict is resolved by merging update and corresponding external update. */
    public static final int MERGE = 3;
    /**
     * Conflict is resolved by merging and modifying the client item with
     * the result of the merging.
     */
    public static final int MERGE_AND_MODIFY_CLIENT = 4;
    /**
     * Conflict is resolved by merging and modifying the server item with
     * the result of the merging.
     */
    public static final int MERGE_AND_MODIFY_SERVER = 5;
    /**
     * Conflict is resolved by storing client and server items
     * separately.
     */
    public static final int DUPLICATE = 6;
    /**
     * Conflict is resolved because the items are identical.
     */
    public static final int IDENTICAL = 7;
  }

  /**
   * Simulate an enumeration for types of results.
   */
  public static class ResultType {
    public static final int ADD_ON_SERVER        = 0;
    public static final int ADD_ON_CLIENT        = 1;
    public static final int DELETE_ON_SERVER     = 2;
    public static final int DELETE_ON_CLIENT     = 3;
    public static final int UPDATE_ON_SERVER     = 4;
    public static final int UPDATE_ON_CLIENT     = 5;
    /**
     * TYPE_UNKNOWN shares the value 6 with RESULT_TYPE_COUNT. That count covers only the six known
     * types 0 to 5, so 6 falls outside any array of that length.
     */
    public static final int TYPE_UNKNOWN         = 6;
    public static final int RESULT_TYPE_COUNT    = 6;
  }

  /**
   * These are status codes exchanged with the server, from 101 to 601. They never overlap RetCode
   * errors, which start at 8194, so the two kinds can be told apart by value.
   */
  public static class SyncRetCode {
    /** Most used return code, everything went right */
    public static final int SML_RESP_OK                 = 200;
    /** Response sent by server to describe that sync is in progress */
    public static final int SML_RESP_IN_PROGRESS        = 101;
    /** This return code from the server indicates that a new item has been added. */
    public static final int SML_RESP_ADDED              = 201;
    /**
     * Only part of the content was returned.
     */
    public static final int SML_RESP_PARTIAL_CONTENT    = 206;
    /**
     * Conflict resolved by merging client and server modifications.
     */
    public static final int SML_RESP_CONFLICT_MERGE     = 207;
    /**
     * Conflict resolved by using client data.
     */
    public static final int SML_RESP_CONFLICT_CLIENT_WINS = 208;
    /**
     * Conflict resolved by duplicating items.
     */
    public static final int SML_RESP_CONFLICT_DUP       = 209;
    /**
     * Authentication accepted.
     */
    public static final int SML_RESP_AUTH_OK            = 212;
    /**
     * Response about an item deletion.
     */
    public static final int SML_RESP_ITEM_DELETED       = 211;
    /**
     * Item has been buffered rather than sent to the target application.
     */
    public static final int SML_RESP_ITEM_BUFFERED      = 213;
    /**
     * The operation was cancelled.
     */
    public static final int SML_RESP_OPERATION_CANCELLED = 214;
    /**
     * The command was not executed.
     */
    public static final int SML_RESP_NOT_EXECUTED       = 215;
    /**
     * Sent by the server requiring the client to renew its token based
     * authentication.
     */
    public static final int SML_RESP_RENEW_TOKEN        = 217;

    /** Authentication required to perform operation or read data from the server. */
    public static final int SML_RESP_NOT_AUTHORIZED     = 401;
    /** Payment required. */
    public static final int SML_RESP_PAYMENTNEEDED      = 402;
    /** Server refuse to process request. */
    public static final int SML_RESP_FORBIDDEN          = 403;
    /** Requested target not found. */
    public static final int SML_RESP_NOT_FOUND          = 404;
    /**
     * From here on the codes are not declared in numeric order.
     */
    public static final int SML_RESP_INCOMPLETE         = 412;
    public static final int SML_RESP_DEVICE_FULL        = 420;
    public static final int SML_RESP_NOT_ALLOWED        = 405;
    public static final int SML_RESP_NOT_SUPPORTED      = 406;
    public static final int SML_RESP_AUTHENTICATION_REQUIRED = 407;
    public static final int SML_RESP_REQUEST_SIZE_TOO_BIG = 416;
    /**
     * These three names all equal 500, so a received 500 cannot tell them apart. A switch using
     * two of them as case labels will not compile, because the labels would be duplicates.
     */
    public static final int SML_RESP_COMMAND_FAILED     = 500;
    public static final int SML_RESP_LICENCE_EXPIRED    = 500;
    public static final int SML_RESP_MAX_USER           = 500;
    public static final int SML_RESP_CONFLICT             = 409;
    public static final int SML_RESP_ALREADY_EXISTS       = 418;

    /**
     * Unsupported media type or format.
     */
    public static final int SML_RESP_UNSUPPORTED_MEDIA      = 415;
    /** Conflict resolved in favour of the server. */
    public static final int SML_RESP_CONFLICT_SERVER_WINS = 419;
    /** Retry operation later. */
    public static final int SML_RESP_RETRY_LATER = 417;

    public static final int SML_RESP_SOFT_DELETE = 423;

    public static final int SML_RESP_SIZE_MISMATCH = 424;

    public static final int SML_RESP_PERMISSION_DENIED = 425;

    /** Refresh required. */
    public static final int SML_RESP_REFRESH_REQUIRED = 508;
    /** Server return code when trying to process request. */
    public static final int SML_PROCESSING_ERROR = 506;
    /**
     * Server failure.
     */
    public static final int SML_RESP_SERVER_FAILURE = 511;

    /** Vox Roaming error. */
    public static final int SML_RESP_VOX_ROAMING_ERROR = 601;

  }
}
