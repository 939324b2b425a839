package com.dalvato.sync.client.engine.engineclient;

/**
 * Custom exception which can tell a redirection is needed.
 *
 */
public class HttpRedirectException extends SyncException {

  /**
   * This class keeps its own serial version UID, separate from SyncException's 1L. Changing it
   * stops serialized instances written under the old value from being read back.
   */
  private static final long serialVersionUID = 2L;


  /**
   * Constructor.
   *
   * @param a_ErrorType Type of error
   */
  public HttpRedirectException(final int a_ErrorType) {
    // The error type is passed through unchanged. Nothing here forces it to be
    // SyncException.HTTP_REDIRECT.
    super(a_ErrorType);
  }

  /**
   * Constructor with a readable message.
   *
   * @param a_ErrorType Type of error
   * @param a_Message Some indications
   */
  public HttpRedirectException(final int a_ErrorType, final String a_Message) {
    super(a_ErrorType, a_Message);
  }

}
