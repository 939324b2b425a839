package com.dalvato.service.impl;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.MD5;

import java.io.UnsupportedEncodingException;

/**
 * The SAN notification parser
 * 
 */
public class BSanParser
{
	
	private static final String TAG = "BSanParser - ";
	
	/**
	 * The SMS parsing error code
	 */
	public static final int SMS_ERR_NONE = 0;
	
	/**
	 * The SMS parsing error code
	 */
	public static final int SMS_ERR_BAD_SIZE = 1;
	
	/**
	 * The SMS parsing error code
	 */
	public static final int SMS_ERR_EXTRACTING = 2;
	
	/**
	 * The SMS parsing error code
	 */
	public static final int SMS_ERR_BAD_SAN_VERSION = 3;
	
	/**
	 * Define the USER initiator
	 */
	public static final int USER = 0;
	
	/**
	 * Define the SERVER initiator
	 */
	public static final int SERVER = 1;
	
	/**
	 * The UI mode
	 */
	public static final int UI_MODE_NOT_SPECIFIED = 0;
	
	/**
	 * The UI mode
	 */
	public static final int UI_MODE_BACKGROUND = 1;
	
	/**
	 * The UI mode
	 */
	public static final int UI_MODE_INFORMATIVE = 2;
	
	/**
	 * The UI mode
	 */
	public static final int UI_MODE_USER_INTERACTION = 3;
	
	/**
	 * The PUSH notifications digest
	 */
	public byte[]	Digest;
	
	/**
	 * The notification data
	 */
	public byte[]	Notification;
	
	public byte[]	DigestData;
	
	/**
	 * Copy of the notification data
	 */
	public byte[]		NotificationDigest;
	
	/**
	 * The San version
	 */
	public int	Version;
	
	/**
	 * The request initiator : at this time could be user or server
	 */
	public int	Initiator;
	
	/**
	 * The UI mode
	 */
	public int	UiMode;
	
	/**
	 * The server identifier
	 */
	public String	ServerIdentifier;
	
	/**
	 * The server session identifier
	 */
	public int	SessionId;
	
	/**
	 * The number of synchronisation asked
	 */
	public int	NumSync;
	
	/**
	 * The parser error code
	 */
	public int	Error;
	
	public TSyncParam[]	SyncParams;
	
	/**
	 * Internal class used to store synchronisations parameters
	 */
	public class TSyncParam
	{
		public int		SyncMode;
		public String	ContentType;
		public String	ServerUri;
	}
	
	/**
	 * Parse and extracts the notification data
	 * 
	 * @param a_Data the byte array containing SAN
	 */
	public void parse(byte a_Data[])
	{
		//Reset error flag
		Error = SMS_ERR_NONE;
		// Only Error and NumSync are reset here. Digest, Notification, SyncParams and the other
		// fields keep an earlier parse's values until overwritten, so check Error before reading
		// them.
		NumSync = 0;
		
		if (AppConfig.DEBUG)
		{
			Log.v("MOBILEBACKUP_SRV", TAG + "data length = " + a_Data.length);
		}
		// Shortest accepted SAN: optional WSP header, 16 octets MD5 digest
		// and the notification itself
		if (a_Data.length < 25)
		{
			
			if (AppConfig.DEBUG)
			{
				Log.v("MOBILEBACKUP_SRV", TAG + "Invalid SAN 1.2 length " + a_Data.length);
			}
			Error = SMS_ERR_BAD_SIZE;
		}
		else
		{
			// Stack Content-Type ( first 2 Bytes )
			// Byte 0x00 <-> Transaction identifier ( Tid )
			// Byte 0x01 <-> PDUtype Push/confirm push ( Push = 0x06 )
			int wsp_header_length = 0;
			
			// 1st byte field content type
			Byte Tid = new Byte("1");
			Byte PDUtype = new Byte("6");
			
			// A WSP push header is recognised only when byte 0 is 0x01 and byte 1 is 0x06. Its
			// length is byte 2 plus these 3 bytes, e.g. 0x10 gives 19, so the digest spans bytes
			// 19 to 34. Byte 2 is signed, so values from 0x80 up give a negative length, which is
			// rejected below.
			if ((Tid.compareTo(a_Data[0]) == 0)
					&& (PDUtype.compareTo(a_Data[1]) == 0))
				wsp_header_length = new Byte(a_Data[2]).intValue() + 3;
				
			if (AppConfig.DEBUG)
			{
				Log.v("MOBILEBACKUP_SRV", TAG + "wsp length = " + wsp_header_length);
			}
			
			int DigestStart = wsp_header_length;
			int DigestLng = 16;
			
			int NotificationStart = wsp_header_length + DigestLng;
			
			// The notification header holds at least 8 octets
			if (wsp_header_length < 0 || a_Data.length < NotificationStart + 8)
			{
				if (AppConfig.DEBUG)
				{
					Log.v("MOBILEBACKUP_SRV", TAG + "Invalid SAN 1.2 length " + a_Data.length);
				}
				Error = SMS_ERR_BAD_SIZE;
				return;
			}
			
			Digest = new byte[DigestLng];
			
			System.arraycopy(a_Data, DigestStart, Digest, 0, DigestLng);
			
			// The notification is everything after the 16-byte digest. The check above guarantees
			// indexes 0 to 7 exist.
			Notification = new byte[a_Data.length - DigestLng
					- wsp_header_length];
			
			System.arraycopy(a_Data, NotificationStart, Notification, 0,
					Notification.length);
			
			NotificationDigest = new byte[a_Data.length - DigestLng
					- wsp_header_length];
			
			System.arraycopy(a_Data, NotificationStart, NotificationDigest, 0,
					Notification.length);
			
			new MD5(NotificationDigest);
			
			// Version is 12 only when Notification[0] is 0x03 and the top two bits of
			// Notification[1] are clear. 3 << 2 gives 12, and any other masked value of byte 1
			// adds 64, 128 or 192.
			Version = (Notification[0] << 2) | (Notification[1] & 0xC0);
			if (AppConfig.DEBUG)
			{
				Log.v("MOBILEBACKUP_SRV", TAG + "Version = " + Version);
			}
			
			if (Version != 12)
			{
				if (AppConfig.DEBUG)
				{
					Log.v("MOBILEBACKUP_SRV", TAG + "Invalid SAN version not equals 1.2");
				}
				Error = SMS_ERR_BAD_SAN_VERSION;
			}
			else
			{
				// Bits 5 and 4 give 0 to 3, matching the UI_MODE constants, e.g. 0x20 gives
				// UI_MODE_INFORMATIVE.
				UiMode = (Notification[1] >> 4) & 0x3;
				
				if (AppConfig.DEBUG)
				{
					Log.v("MOBILEBACKUP_SRV", TAG + "Ui mode = " + UiMode);
				}
				
				Initiator = (Notification[1] >> 3) & 0x1;
				
				if (AppConfig.DEBUG)
				{
					Log.v("MOBILEBACKUP_SRV", TAG + "Initiator = " + Initiator);
				}
				
				// Big-endian in bytes 5 and 6, with bytes 2 to 4 not read. Both bytes are
				// read unsigned, so the range is 0 to 65535, e.g. 0x01 0x2C gives 300.
				SessionId = ((Notification[5] & 0xFF) << 8) | (Notification[6] & 0xFF);
				
				if (AppConfig.DEBUG)
				{
					Log.v("MOBILEBACKUP_SRV", TAG + "SessionId = " + SessionId);
				}
				int ServIdLength = Notification[7];
				if (AppConfig.DEBUG)
				{
					Log.v("MOBILEBACKUP_SRV", TAG + "Server identifier length = " + ServIdLength);
				}
				// This uses >= because index 8 + ServIdLength, the byte after the identifier, is
				// read next as the sync count.
				if (ServIdLength < 0 || 8 + ServIdLength >= Notification.length)
				{
					if (AppConfig.DEBUG)
					{
						Log.v("MOBILEBACKUP_SRV", TAG + "Invalid server identifier length " + ServIdLength);
					}
					Error = SMS_ERR_EXTRACTING;
					return;
				}
				try
				{
					ServerIdentifier = new String(Notification, 8, ServIdLength,
							"US-ASCII");
					if (AppConfig.DEBUG)
					{
						Log.v("MOBILEBACKUP_SRV", TAG + "Server identifier = " + ServerIdentifier);
					}
					
					NumSync = (Notification[8 + ServIdLength] >> 4) & 0x0F;
					
					if (AppConfig.DEBUG)
					{
						Log.v("MOBILEBACKUP_SRV", TAG + "Num sync = " + NumSync);
					}
					
					if (NumSync == 0)
					{
						if (AppConfig.DEBUG)
						{
							Log.v("MOBILEBACKUP_SRV", TAG + "NumSyncs is 0 we start a TWO_WAY_SYNC");
						}
						
						// A zero count becomes one default two-way entry whose ContentType stays
						// null.
						NumSync = 1;
						
						SyncParams = new TSyncParam[NumSync];
						SyncParams[0] = new TSyncParam();
						SyncParams[0].SyncMode = 200;
						SyncParams[0].ServerUri = "./Address"; // default
																// server uri
																// for the two
																// way sync
					}
					else
					{ 
						// Each record starts one byte after 8 + ServIdLength + SyncOffset: a type
						// nibble, a 3-byte content type, a URI length byte, then the URI. That
						// makes a record URI length + 5 bytes, e.g. a 10-byte URI advances
						// SyncOffset by 15.
						int SyncOffset = 0;
						SyncParams = new TSyncParam[NumSync];
						
						for (int i = 0; i < NumSync; i++)
						{
							if (8 + ServIdLength + SyncOffset + 6 > Notification.length)
							{
								if (AppConfig.DEBUG)
								{
									Log.v("MOBILEBACKUP_SRV", TAG + "Invalid sync parameters length");
								}
								// On a bad record SyncParams keeps the entries built so far
								// followed by nulls, so go by NumSync and Error, not by the array
								// length.
								Error = SMS_ERR_EXTRACTING;
								NumSync = 0;
								break;
							}
							
							SyncParams[i] = new TSyncParam();
							
							// The mode is 200 plus the high nibble, 200 to 215, e.g. 0x60 gives
							// 206.
							SyncParams[i].SyncMode = ((Notification[8
									+ ServIdLength + SyncOffset + 1] >> 4) & 0x0F)
									+ 200;
							
							if (AppConfig.DEBUG)
							{
								Log.v("MOBILEBACKUP_SRV", TAG + "Sync type = "
										+ SyncParams[i].SyncMode);
							}
							
							SyncParams[i].ContentType = new String(Notification,
									8 + ServIdLength + SyncOffset + 2, 3,
									"US-ASCII");
							
							if (AppConfig.DEBUG)
							{
								Log.v("MOBILEBACKUP_SRV", TAG + "Content type = "
										+ SyncParams[i].ContentType);
							}
							
							int ServerUriLng = Notification[8 + ServIdLength
									+ SyncOffset + 5];
							
							if (AppConfig.DEBUG)
							{
								Log.v("MOBILEBACKUP_SRV", TAG + "Server uri length = "
										+ ServerUriLng);
							}
							
							if (ServerUriLng < 0
									|| 8 + ServIdLength + SyncOffset + 6 + ServerUriLng > Notification.length)
							{
								if (AppConfig.DEBUG)
								{
									Log.v("MOBILEBACKUP_SRV", TAG + "Invalid server uri length "
											+ ServerUriLng);
								}
								Error = SMS_ERR_EXTRACTING;
								NumSync = 0;
								break;
							}
							
							SyncParams[i].ServerUri = new String(Notification,
									8 + ServIdLength + SyncOffset + 6,
									ServerUriLng, "US-ASCII");
							
							if (AppConfig.DEBUG)
							{
								Log.v("MOBILEBACKUP_SRV", TAG + "Server uri = "
										+ SyncParams[i].ServerUri);
							}
							
							// The server uri( length + body ) + ContentType +
							// SyncType
							SyncOffset += ServerUriLng + 3 + 2;
						}
					}
				}
				catch (UnsupportedEncodingException e)
				{
					if (AppConfig.DEBUG)
					{
						BSyncDBLogger.error(TAG + "UnsupportedEncodingException ", e);
					}
					
					Error = SMS_ERR_EXTRACTING;
				}
			}
		}
	}
	
}
