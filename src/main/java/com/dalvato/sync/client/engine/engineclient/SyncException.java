package com.dalvato.sync.client.engine.engineclient;

/**
 * Exception raised in the Data Connector.
 *
 */
public class SyncException extends Exception {

  /**
   * Exception types start at 1, and 0 is never assigned. These values form their own range,
   * separate from the RetCode values in CLIENTENUM.
   */
  public static final int SECURITY_ERROR = 1;   // We do not have access to a necessary resource anymore

  public static final int LOGIN_MISSING  = 2;

  public static final int PWD_MISSING    = 3;

  public static final int URL_MISSING    = 4;

  public static final int DATABASE_OPEN_ERROR = 5;
  public static final int LIST_IDS_ERROR  = 6;

  public static final int DATABASE_NOT_FOUND = 7;
  public static final int DATABASE_CLOSE_ERROR = 8;
  public static final int ITEM_INVALID   = 9;

  public static final int ITEM_PARSING_ERROR = 10;
  public static final int ITEM_NOT_FOUND = 11;
  public static final int ITEM_ACCESS_ERROR = 12;
  public static final int ITEM_ALREADY_EXISTS = 13;
  public static final int ITEM_CREATION_ERROR = 14;
  public static final int SYNC_RESULTS_ERROR  = 15;
  public static final int CONNECTION_ERROR = 16;
  public static final int NO_RESPONSE = 17;
  public static final int DATABASE_FULL_ERROR = 18;
  public static final int ITEM_INVALID_SIZE = 19;
  public static final int BAD_FORMAT = 20;
  public static final int ITEM_LEAVE_FILTER = 21;
  /**
   * This has the same value, 21, as ITEM_LEAVE_FILTER. getExceptionType cannot distinguish the
   * two, so code checking for either will also match the other.
   */
  public static final int CONNECTION_TIME_OUT = 21;
  /**
   * Special error to catch when it's no more useful/possible to retry
   * connecting from client side.
   */
  public static final int CONNECTION_NO_RETRY = 22;

  /** Http redirect needed to follow another server pointed by server. */
  public static final int HTTP_REDIRECT = 23;

  /**
   * Define a serial version UID for serialization of exception.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Type of the exception. This field indicates what kind of exception occurs.
   */
  private int _exceptionType;

  /**
   * The type is stored exactly as given, with no range check. Any int, including unlisted ones, is
   * returned later by getExceptionType.
   */
  public SyncException(final int a_ErrorType) {
    super();
    _exceptionType = a_ErrorType;
  }

  public SyncException(final int a_ErrorType, final String msg) {
    super(msg);
    _exceptionType = a_ErrorType;
  }

  public int getExceptionType() {
    return _exceptionType;
  }

}
