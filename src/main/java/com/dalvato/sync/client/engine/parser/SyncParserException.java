package com.dalvato.sync.client.engine.parser;

/**
 * Exception raised while a SyncML message is written or read.
 *
 */
public class SyncParserException extends Exception
{
  /** The message has no room left for the command */
  public static final int BUFFER_FULL = 7;
  /** The data of an item cannot be read */
  public static final int ITEM_ACCESS_ERROR = 12;

  private static final long serialVersionUID = 1L;

  private int _exceptionType;

  public SyncParserException(final int a_ExceptionType)
  {
    super();
    _exceptionType = a_ExceptionType;
  }

  public int getExceptionType()
  {
    return _exceptionType;
  }
} // Class
