package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.io.IOException;
import java.util.Timer;

/**
 * The Class BConnectionManager.
 * 
 */
public abstract class BConnectionManager
{
	/* Members of class BConnectionManager. */

	/** Number of retries to send again the packages of data. */
	protected static final int NUMBER_OF_RETRIES = 1;

	/** Application parameters. */
	protected BSyncInfos _syncInfos = null;

	/** Instance of the interface to notify event to the application. */
	protected ISyncEvent _syncEvent = null;

	/** Type of current Syncmlmessage. */
	protected String _syncType = null;

	/** Identification number on message. */
	protected static int _msgId = 0;

	/** Package number of bytes received. */
	protected int _sizeReceived = 0;

	/** Package number of bytes sent. */
	protected int _sizeSended = 0;

	/** attribute of connection is in suspend mode. */
	protected boolean _stop = false;

	/** Start after an interruption. */
	protected boolean _resume = false;

	/** attribute of connection indicating the current display wait. */
	private boolean _waiting;

	/** attribute of connection indicating the current display wait. */
	private boolean _wait;

	/** Total number of packages to sent. */
	private int _packageId = 0;

	/** Timer for the display wait. */
	private Timer _timer = null;

	/**
	 * Constructor of the class BConnectionManager.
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
	 * @param a_SyncInfos
	 *            Application parameters<br>
	 * <br>
	 * 
	 * 
	 * @param a_SyncEvent
	 *            Instance of the interface to notify an event to the application<br>
	 * <br>
	 * 
	 */
	public BConnectionManager(BSyncInfos a_SyncInfos, ISyncEvent a_SyncEvent)
	{
		// _msgId is not reset here because it is shared by every instance.
		_syncInfos = a_SyncInfos;
		_syncEvent = a_SyncEvent;
		_sizeSended = 0;
		_sizeReceived = 0;
		_packageId = 0;
	}

	/**
	 * Return the number of bytes received (current command).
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
	 * <b>return</b> Number of bytes received <br>
	 * <br>
	 */
	public int getSizeReceived()
	{
		return _sizeReceived;
	}

	/**
	 * Return the number of bytes sent (current command).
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
	 * <b>return</b> Number of bytes sent <br>
	 * <br>
	 */
	public int getSizeSended()
	{
		return _sizeSended;
	}

	/**
	 * Set the type of synchronization.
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
	 * @param a_SyncType
	 *            Value of type of synchronization<br>
	 * <br>
	 */
	public void setSyncType(String a_SyncType)
	{
		_syncType = a_SyncType;
	}

	/**
	 * This method is used to set the resume attribute when the synchronization process must run from last resume point.
	 * <br>
	 * <br>
	 * 
	 * <b>description</b><br>
	 * <br>
	 * 
	 * <b>suspension</b> null<br>
	 * <br>
	 * 
	 * @param a_Resume
	 *            a_Resume Set the state of the resume attribute.<br>
	 * <br>
	 */
	public void setResume(boolean a_Resume)
	{
		_resume = a_Resume;
	}

	/**
	 * The method stop() can close operations. It is used to abort an indefinitely blocked process.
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
	 */
	public void stop()
	{
		// The connection is closed before the flag is set, so a send blocked on it is interrupted.
		// The flag then keeps the retry loops from starting another attempt.
		closeHttpConnection();
		_stop = true;
	}

	/**
	 * Closes all streams and waiting processes.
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
	public void close()
	{
	}

	/**
	 * Close the http connection.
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
	public abstract void closeHttpConnection();

	/**
	 * Retrieves the content of the next package of a query.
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
	 * @param a_Url
	 *            Url of the server receiveing the request<br>
	 * <br>
	 * @param a_Body
	 *            Contents of the message which will be sent in the http body<br>
	 * <br>
	 * @param a_Offset
	 *            Offset of Bytes category start data sent<br>
	 * <br>
	 * @param a_Length
	 *            Number of bytes of Bytes category sent in this current request<br>
	 * <br>
	 * 
	 * @exception IOException
	 *                Exception to manage the read or write errors in stream<br>
	 * <br>
	 * 
	 * @exception SyncException
	 *                Administration of the errors specific to the synchronized layer<br>
	 * <br>
	 */
	protected abstract void getNext(String a_Url, byte[] a_Body, int a_Offset, int a_Length) throws IOException, SyncException;

	/**
	 * Return the current package position .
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
	 * @return current package position.
	 *         <br>
	 *         <br>
	 */
	protected abstract int getPacketPos();

	/**
	 * Return number of packages by message.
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
	 * @return number of packages of message
	 *         <br>
	 *         <br>
	 */
	protected abstract int getPacketCount();

	/**
	 * Return offset of message sending.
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
	 * @return offset of data send
	 *         <br>
	 *         <br>
	 */
	protected abstract int getOffset();

	/**
	 * Sends a message.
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
	 * @param a_Url
	 *            Url of the server receiving the query.<br>
	 * <br>
	 * 
	 * @param a_Body
	 *            Contents of the message which will be sent in the http body.<br>
	 * <br>
	 * 
	 * @return result of the sending.
	 *         <br>
	 *         <br>
	 * 
	 * @exception SyncException
	 *                Administration of the Errors specific to the synchronized layer<br>
	 * 
	 * @exception IOException
	 *                Exception to manage the read or write errors in stream <br>
	 * 
	 */
	protected abstract int send(String a_Url, byte[] a_Body) throws IOException, SyncException;

	/**
	 * Sends a chunk of a message.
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
	 * @param a_Url
	 *            Url of the server receiving the query.<br>
	 * <br>
	 * 
	 * @param a_Body
	 *            Contents of the message which will be sent in the http body.<br>
	 * <br>
	 * @param a_Offset
	 *            Offset of Bytes category start data sent.<br>
	 * <br>
	 * @param a_Length
	 *            Number of bytes of Bytes category sent in this current request.<br>
	 * <br>
	 * @param a_PacketCount
	 *            Number of package to make a message.<br>
	 * <br>
	 * @param a_PacketPos
	 *            package number of the current data sent.<br>
	 * <br>
	 * @param a_packetSize
	 *            Maximum size in bytes of a data packet.<br>
	 * <br>
	 * 
	 * @param a_DeviceType
	 *            Device Type of current mobile.<br>
	 * <br>
	 *            
	 * @return Array of bytes corresponding to the part of the content received sent by server.
	 *         <br>
	 *         <br>
	 * 			  
	 * @exception SyncException
	 *                Administration of the Errors specific to the synchronized layer.<br>
	 * <br>
	 * 
	 * @exception IOException
	 *                Exception to manage the read or write errors in stream.
	 *				  <br>
	 *				  <br>
	 * 
	 */
	protected abstract byte[] send(String a_Url, byte[] a_Body, int a_Offset,
								   int a_Length, int a_PacketCount, int a_PacketPos,
								   int a_packetSize, int a_DeviceType) throws IOException, SyncException;

	/**
	 * Sends a message, retrying on synchronization errors.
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
	 * @param a_Url
	 *            Url of the server receiving the query.<br>
	 * <br>
	 * 
	 * @param a_Body
	 *            Contents of the message which will be sent in the http body.<br>
	 * <br>
	 * 
	 * @param a_ASync
	 *            Boolean asynchronous sent (unsing or not a thread)<br>
	 * <br>
	 *           
	 * @return result of the sending, 0 if stopped.
	 *         <br>
	 *         <br>
	 * 
	 * @exception SyncException
	 *                Administration of the Errors specific to the synchronized layer.<br>
	 * <br>
	 * 
	 * @exception IOException
	 *                Exception to manage the read or write errors in stream
	 * 				  <br>
	 * 				  <br>
	 * 
	 */
	public int sendPackage(String a_Url, byte[] a_Body, boolean a_ASync) throws IOException, SyncException
	{
		int nbTry = 0;
		int ret = 0;

		// _msgId is static, so numbering continues across all instances. It advances once per
		// call, not per attempt, and is incremented even when _stop is already set.
		_msgId++;

		// The loop also ends when stop() sets _stop. The method then returns 0, because a
		// successful send breaks out before the flag is checked again.
		while (_stop == false)
		{
			String url;

			if (_syncInfos != null && _syncInfos.addsMsgIdParameter())
			{
				if (a_Url.indexOf('?') == -1 )
				{
					// The attempt number follows the dash, starting at 0. The third message on its
					// second attempt gives "?msgId=3-1", or "&msgId=3-1" when the URL already has
					// a query.
					url = a_Url + "?msgId=" + _msgId + "-" + nbTry;
				}
				else
				{
					url = a_Url + "&msgId=" + _msgId + "-" + nbTry;
				}
			}
			else
			{
				url = a_Url;
			}

			try
			{
				ret = send(url, a_Body);
				break;
			}
			catch (IOException e)
			{
				// I/O errors are not retried.
				throw e;
			}
			catch (HttpRedirectException e)
			{
				// A redirect is passed up at once and never retried.
				throw e;
			}
			catch (SyncException e)
			{
				if (AppConfig.DEBUG)
					BSyncDBLogger.error("redo = "+ (nbTry + 1));

				// Retries stop once nbTry exceeds the limit. With no _syncInfos the limit is
				// NUMBER_OF_RETRIES, so at most 2 attempts; a configured limit of N allows N+1
				// attempts. Exception type 22 is rethrown on its first occurrence.
				nbTry++;
				boolean bOverflow = false;
				if (_syncInfos == null)
				{
					if (nbTry > NUMBER_OF_RETRIES || e.getExceptionType() == 22)
						bOverflow = true;
				}
				else
				{
					if (nbTry > _syncInfos.getConnectionRetriesNumber() || e.getExceptionType() == 22)
						bOverflow = true;
				}

				if (bOverflow)
				{
					throw e;
				}

				// Wait a moment before retry.
				try
				{
					// A failed sleep is only logged; the next attempt still runs.
					if (_syncInfos != null)
					{
						Thread.sleep(_syncInfos.getRetryDelay());
					}
					else
					{
						Thread.sleep(0);
					}
				}
				catch (Exception ex)
				{
					if (AppConfig.DEBUG)
						BSyncDBLogger.error(ex);
				}
			}
		}
		return ret;
	}

	/**
	 * Send a message using post method.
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
	 * @param a_Url
	 *            Url of the server receiving the query.<br>
	 * <br>
	 * 
	 * @param a_Body
	 *            Contents of the message which will be sent in the http body.<br>
	 * <br>
	 *           
	 * @return Answer produced by the synchronization server.
	 *         <br>
	 *         <br>
	 * 			  
	 * @exception SyncException
	 *                Administration of the Errors specific to the synchronized layer.<br>
	 * <br>
	 * 
	 * @exception IOException
	 *                Exception to manage the read or write errors in stream.
	 *				  <br>
	 *				  <br>
	 * 
	 */
	public byte[] sendPackage(String a_Url, byte[] a_Body) throws IOException, SyncException
	{
		// Same retry rules as the other sendPackage, but no msgId is counted or added to the URL.
		// Returns null if stopped before a post succeeds.
		int nbTry = 0;
		byte[] data = null;

		while (_stop == false)
		{
			try
			{
				data = post(a_Url, a_Body);
				break;
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (HttpRedirectException e)
			{
				throw e;
			}
			catch (SyncException e)
			{
				if (AppConfig.DEBUG)
					BSyncDBLogger.error("redo = " + (nbTry + 1));

				nbTry++;
				boolean bOverflow = false;
				if (_syncInfos == null)
				{
					if (nbTry > NUMBER_OF_RETRIES || e.getExceptionType() == 22)
						bOverflow = true;
				}
				else
				{
					if (nbTry > _syncInfos.getConnectionRetriesNumber() || e.getExceptionType() == 22)
						bOverflow = true;
				}

				if (bOverflow)
				{
					throw e;
				}

				// Wait a moment before retry.
				try
				{
					if (_syncInfos != null)
					{
						Thread.sleep(_syncInfos.getRetryDelay());
					}
					else
					{
						Thread.sleep(0);
					}
				}
				catch (Exception ex)
				{
					if (AppConfig.DEBUG)
						BSyncDBLogger.error(ex);
				}
			}
		}
		return data;
	}

	/**
	 * Sends a message using post method and return the content returned by the server.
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
	 * @param a_Url
	 *            Url of the server receiving the query.<br>
	 * <br>
	 * 
	 * @param a_Body
	 *            Contents of the message which will be sent in the http body.<br>
	 * <br>
	 *           
	 * @return Array of bytes corresponding to the part of the content received sent by server.
	 *         <br>
	 *         <br>
	 * 			  
	 * @exception SyncException
	 *                Administration of the Errors specific to the synchronized layer.<br>
	 * <br>
	 * 
	 * @exception IOException
	 *                Exception to manage the read or write errors in stream.
	 *				  <br>
	 *				  <br>
	 * 
	 */
	protected abstract byte[] post(String a_Url, byte[] a_Body) throws IOException, SyncException;
}
