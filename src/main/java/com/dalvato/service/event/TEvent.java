package com.dalvato.service.event;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.impl.BAbstractDatabaseComponent;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.PhoneNumberTools;
import com.dalvato.tools.SmsTools;

/**
 * Class managing all treatment for a Vox Event object.
 */
public class TEvent {
	
	// static
	/**
	 * Indicate where TEvent come from
	 */
	public static final String SYSTEM = "System";
	public static final String ME = "Me";
	
	/**
	 * Event Types
	 */
	public static final int TYPE_SYSTEM = 1;
	public static final int TYPE_PLACE = 2;
	public static final int TYPE_ACTIVITY = 3;
	public static final int TYPE_COMMENT = 6;
	public static final int TYPE_INTRODUCE = 5;
	public static final int TYPE_INVITATION = 8;
	public static final int TYPE_REMINDER = 4;
	public static final int TYPE_BIRTHDAY = 10;
	public static final int TYPE_CALL = 100;
	public static final int TYPE_SMS = 101;
	public static final int TYPE_MESSAGE_APP = 102;
	public static final int TYPE_IM = 103;
	
	public static final int TYPE_SN_STATUS = 9; //defines a SNS status event (Facebook, twitter, ...)
	
	/**
	 * 	Event Status values.
	 */
	public static final int STATUS_UNDEFINED = 0;
	public static final int STATUS_RECEIVED = 1;
	public static final int STATUS_SENT = 2; 
	public static final int STATUS_MISSED = 3;
	public static final int STATUS_PERFORMED = 4;
	public static final int STATUS_ACCEPTED = 5;
	public static final int STATUS_PENDING = 6;
	/**
	 * STATUS_UNSENT has the same value, 0, as STATUS_UNDEFINED, so a stored 0 can be read as
	 * either.
	 */
	public static final int STATUS_UNSENT = 0; 
	public static final int STATUS_UNSENT_WAITING_NETWORK = 7;
	public static final int STATUS_UNSENT_SENDING = 8; 
	public static final int STATUS_DELIVERED = 9; 

	/**
	 * PHONE PRIORITIES
	 */
	public static final int PRIORITY_SYSTEM = 1;
	public static final int PRIORITY_LOW = 2;
	public static final int PRIORITY_MEDIUM = 3;
	public static final int PRIORITY_HIGH = 4;
	
	/**
	 * MSISDN READ/UNREAD
	 */
	public static final int READ = 0;
	public static final int UNREAD = 1;
	
	/**
	 * Column index
	 */
	public static final int ID_COLUMN_INDEX = 0;
	private static final int TYPE_COLUMN_INDEX = 1;
	private static final int READ_COLUMN_INDEX = 2;
	public static final int STATUS_COLUMN_INDEX = 3;
	private static final int PRIORITY_COLUMN_INDEX = 4;
	private static final int BEGIN_COLUMN_INDEX = 5;
	private static final int END_COLUMN_INDEX = 6;
	private static final int CONTACT_ID_COLUMN_INDEX = 7;
	private static final int RAW_CONTACT_ID_COLUMN_INDEX = 8;
	private static final int CONTACT_ID_LOOKUP_KEY = 9;
	private static final int MSISDN_COLUMN_INDEX = 10;
	private static final int DATA_COLUMN_INDEX = 11;
	private static final int DATA_SIZE_MAX_COLUMN_INDEX = 12;
	private static final int LPARAM_COLUMN_INDEX = 13;
	private static final int MODIFIED_COLUMN_INDEX = 14;
	private static final int CREATED_COLUMN_INDEX = 15;
	private static final int EX_ID_COLUMN_INDEX = 16;
	private static final int XMPP_ID_COLUMN_INDEX = 17;
	private static final int SERVICE_COLUMN_INDEX = 18;
	private static final int MERGE_ID_COLUMN_INDEX = 19;

	/**
	 * Actions result values.
	 */
	public static final int ACTION_ACCEPT = 0;
	public static final int ACTION_REJECT = 1;
	public static final int ACTION_IGNORE = 2;

	protected static final String[] EVENT_PROJECTION_COUNT = new String[] {"event._id"};
	
	/**
	 * SERVICE VALUES.
	 */
	public static final String STRING_SERVICE_ON = "on";
	public static final String STRING_SERVICE_VOX = "vox";
	public static final String STRING_SERVICE_FACEBOOK = "facebook";
	public static final String STRING_SERVICE_TWITTER = "twitter";
	public static final int SERVICE_ON = 0;	
	/**
	 * SERVICE_VOX equals SERVICE_ON, so serviceToString turns both into "on" and never produces
	 * "vox".
	 */
	public static final int SERVICE_VOX = 0;	
	public static final int SERVICE_FACEBOOK = 2;
	public static final int SERVICE_TWITTER = 1;
	
	public String sService;
	public int iService;
	
	/**
	 * PROJECTION ALL EVENTS COLUMS.
	 */
	public static final String[] PROJECTION_SYNC = new String[] {
        "event._id", 
        "event._type", 
        "event._read", 
    	"event._status",
        "event._priority", 
        "event._begin", 
        "event._end", 
        "event._contactid", 
        "event._rawcontactid",
        "event._contactlookupkey", 
        "event._msisdn", 
        "event._data", 
        "event._datasizemax", 
        "event._lparam",
        "event._modified", 
        "event._created", 
    	"event._exid", 
    	"event._xmppid", 
    	"event._service", 
    	"syncids.syncId"
	};
	
	public static final String[] PROJECTION_ALL = new String[] {
        "event._id", 
        "event._type", 
        "event._read", 
    	"event._status",
        "event._priority", 
        "event._begin", 
        "event._end", 
        "event._contactid", 
        "event._rawcontactid",
        "event._contactlookupkey", 
        "event._msisdn", 
        "event._data", 
        "event._datasizemax", 
        "event._lparam",
        "event._modified", 
        "event._created", 
    	"event._exid", 
    	"event._xmppid", 
    	"event._service", 
    	"event._mergeid"
	};
	
	private static final String TAG = "TEvent - ";
	
	public long Id;

	public long ContactId;
	public long RawContactId;
	public String ContactLookupKey;
	
	/**
	 * The default of -1 differs from the 0 that getContactGUID returns on a miss.
	 */
	public long ContactGUID = -1;
	
	public String sMergeId;
	public String Msisdn;
	public String Data;
	public String XmppId;
	
	public long Begin;
	public long End;
	
	public int Type;
	public int Status;
	public int Priority;
	public int Read;
	
	public long DataSizeMax;
	public long LParam;	
	public long Modified;
	public long Created;
	public long ExId;
	

	/**
	 * Transform to ContentValues
	 * @return Converted values
	 */
	public ContentValues toValues() {
		
		// This trims the Msisdn field in place, so the stored number and the merge id below both
		// use the trimmed value.
		preCheckValues();
		
		ContentValues oValues = new ContentValues(19);
		oValues.put("_type", Type);
		oValues.put("_read", Read);
		oValues.put("_status", Status);
		oValues.put("_priority", Priority);
		oValues.put("_begin", Begin);
		oValues.put("_end", End);
		oValues.put("_contactid", ContactId);
		oValues.put("_rawcontactid", RawContactId);
		oValues.put("_contactlookupkey", ContactLookupKey);
		oValues.put("_msisdn", Msisdn);
		oValues.put("_data", Data);
		oValues.put("_datasizemax", DataSizeMax);
		oValues.put("_lparam", LParam);
		oValues.put("_modified", Modified);
		oValues.put("_created", Created);
		oValues.put("_exid", ExId);
		oValues.put("_xmppid", XmppId);
		
		oValues.put("_service", iService);
		// The merge id is rebuilt from ContactId, Msisdn and Type on every conversion, and the
		// sMergeId field is not used. An event with no contact, no msisdn and a type other than
		// activity, place or system gets a fresh time-based key each time.
		oValues.put("_mergeid", createMergeId(ContactId, Msisdn, Type));
		
		return oValues;
	}
	
	private void preCheckValues() {
		if (Msisdn != null) {
			Msisdn = Msisdn.trim();
		}
	}
	
	/**
	 * Transform to ContentValues for Sync
	 * @return Converted values
	 */
	public ContentValues toValues(boolean a_Sync) {

		ContentValues oValues = toValues();
		
		if (a_Sync) {
			// This is 0 for sync-originated rows and 1 otherwise.
			oValues.put("_source", 0);
		}
		else {
			oValues.put("_source", 1);
		}
		
		return oValues;
	}
	
	public static ContactHandle getContactHandle(Context a_Context, long a_ContactGuid, ContactAccess a_ContactAccess) {
		
		ContentResolver oCr = a_Context.getContentResolver();
		// This maps a sync id to the local item id. A null cursor or no row yields an empty handle
		// rather than null.
		Cursor oCursor = oCr.query(Sync.Ids.CONTENT_URI, new String [] {"itemId"}, "syncId=?", new String[] { Long.toString(a_ContactGuid)}, null); 
		
		ContactHandle oContactHandle;
		if (oCursor == null) {
			// The query returned null
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP", TAG + "getContactId failed cursor null");
			}
			
			oContactHandle = ContactAccessFactory.createEmpty();
		}
		else {
			if (oCursor.moveToFirst() == false) {
				oCursor.close();
			
				// The query returned no row
				if (AppConfig.DEBUG) {
					Log.e("MOBILEBACKUP", TAG + "getContactId failed moveToFirst");
				}
				
				oContactHandle = ContactAccessFactory.createEmpty();
			}
			else {
				oContactHandle = ContactAccessFactory.create(a_Context, oCursor.getLong(0));
				
				oCursor.close();
			}
		}
			
		return oContactHandle;
	}
	
	public static long getContactGUID(Context a_Context, long a_RawId) {
		
		ContentResolver oCr = a_Context.getContentResolver();
		// This is the reverse lookup, from item id to sync id. It returns 0 when nothing is found,
		// while the ContactGUID field defaults to -1.
		Cursor oCursor = oCr.query(Sync.Ids.CONTENT_URI, new String [] {"syncId"}, "itemId=?", new String[] { Long.toString(a_RawId)}, null); 
		
		long iContactId = 0;
		if (oCursor == null) {
			// The query returned null
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP", TAG + "getContactGuid failed cursor null");
			}
		}
		else {
			if (oCursor.moveToFirst() == false) {
				oCursor.close();
			
				// The query returned no row
				if (AppConfig.DEBUG) {
					Log.e("MOBILEBACKUP", TAG + "getContactGuid failed moveToFirst");
				}
			}
			else {
				iContactId = oCursor.getLong(0);
			
				oCursor.close();
			}
		}
			
		return iContactId;
	}
	
	/**
	 * This relinks every event of the old contact to the new handle. It returns the merge id
	 * computed for event a_Id, or null when a_Id is not among those events.
	 */
	public static String updateEventsForContactId(Context a_Context, ContactHandle a_ContactHandle, long a_Id, long a_OldContactId) {
		
		String sMergeId = null;
		
		ContentValues oValues = new ContentValues(5);
		
		Cursor oCursor = a_Context.getContentResolver().query(Event.CONTENT_URI, new String[] {"_id", "_msisdn"}, "_contactid" + "=" + a_OldContactId, null, null);
		if (oCursor != null) {
			// The same ContentValues is reused for every row. That works because each pass
			// overwrites _mergeid and all the keys set by setContentValues.
			while (oCursor.moveToNext()) {
				long iId = oCursor.getLong(0);
				
				if (a_Id == iId) {
					sMergeId = createMergeId(a_ContactHandle.ContactId, oCursor.getString(1));
					oValues.put("_mergeid", sMergeId);
				}
				else {
					oValues.put("_mergeid", createMergeId(a_ContactHandle.ContactId, oCursor.getString(1)));
				}
				
				// Compute new values
				TEvent.setContentValues(oValues, a_ContactHandle);
				
				if (a_Context != null) {
					a_Context.getContentResolver().update(EventProvider.appendNotification(EventProvider.appendModified(TEvent.eventUri(iId), false), false), oValues, null, null);
				}
			}
			
			oCursor.close();
		}
		
		return sMergeId;
	}
	
	/**
	 * Convert the service name into its int value.
	 */
	public void serviceToInt() {
		// Null and any name other than facebook or twitter (compared case-insensitively),
		// including "vox", map to 0.
		iService = SERVICE_ON;

		if (sService != null) {
			if (sService.equalsIgnoreCase(STRING_SERVICE_FACEBOOK)) {
				iService = SERVICE_FACEBOOK;	
			}
			else if (sService.equalsIgnoreCase(STRING_SERVICE_TWITTER)) {
				iService = SERVICE_TWITTER;	
			}
		}
	}
	
	/**
	 * Convert the service int value into its name.
	 */
	public void serviceToString() {
		
		switch (iService) {
			case SERVICE_TWITTER : {
				sService = STRING_SERVICE_TWITTER;
				break;
			}
			case SERVICE_FACEBOOK : {
				sService = STRING_SERVICE_FACEBOOK;
				break;
			}
			default : {
				sService = STRING_SERVICE_ON;
				break;
			}
		}
		
	}
	
	
	/**
	 * Load a TEvent from Uri
	 * @param a_Context : Context to use
	 * @param a_strProjection : Colum from the event to use
	 * @param a_Id : Id from the event to use
	 * @return True if the event was loaded
	 */
	public boolean load(Context a_Context, String[] a_strProjection, String a_Id) {
		
		// The projection must place the event columns at the *_COLUMN_INDEX positions up to
		// SERVICE_COLUMN_INDEX. The merge id is not read and manageStatus is not applied, unlike
		// load(Cursor, int).
		Cursor oCursor = a_Context.getContentResolver().query(Uri.withAppendedPath(Event.CONTENT_SYNC_URI, a_Id), a_strProjection, null, null, null);
		 
		boolean bExists = true;
		if (oCursor == null) {
			// The query returned null
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP", TAG + "load failed cursor null");
			}
			
			bExists = false;
		}
		else {
			if (oCursor.moveToFirst() == false) {
				oCursor.close();
			
				// The query returned no row
				if (AppConfig.DEBUG) {
					Log.e("MOBILEBACKUP", TAG + "load failed moveToFirst");
				}
				
				bExists = false;
			}
			else {
				Id = oCursor.getInt(ID_COLUMN_INDEX);
				Type = oCursor.getInt(TYPE_COLUMN_INDEX);
				Read = oCursor.getInt(READ_COLUMN_INDEX);
				Status = oCursor.getInt(STATUS_COLUMN_INDEX);
				Priority = oCursor.getInt(PRIORITY_COLUMN_INDEX);
				Begin = oCursor.getLong(BEGIN_COLUMN_INDEX);
				End = oCursor.getLong(END_COLUMN_INDEX);
				ContactId = oCursor.getLong(CONTACT_ID_COLUMN_INDEX);
				Msisdn = oCursor.getString(MSISDN_COLUMN_INDEX);
				Data = oCursor.getString(DATA_COLUMN_INDEX);
				DataSizeMax = oCursor.getLong(DATA_SIZE_MAX_COLUMN_INDEX);
				LParam = oCursor.getLong(LPARAM_COLUMN_INDEX);
				Modified = oCursor.getLong(MODIFIED_COLUMN_INDEX);
				Created = oCursor.getLong(CREATED_COLUMN_INDEX);
				ExId = oCursor.getLong(EX_ID_COLUMN_INDEX);
				XmppId = oCursor.getString(XMPP_ID_COLUMN_INDEX);
				iService = oCursor.getInt(SERVICE_COLUMN_INDEX);
				RawContactId = oCursor.getLong(RAW_CONTACT_ID_COLUMN_INDEX);
				ContactLookupKey = oCursor.getString(CONTACT_ID_LOOKUP_KEY);
			
				oCursor.close();

				serviceToString();
			}
		}
			
		return bExists;
	}
	
	
	/**
	 * Load a TEvent from Uri
	 * @param a_Context : Context to use
	 * @param a_Id : Id from the event to use
	 * @param iIndexOffsetTypeColumn : Offset of the first event column in the cursor
	 * @return True if the event was loaded
	 */
	public boolean load(Context a_Context, String a_Id, int iIndexOffsetTypeColumn) {
		
		// The same offset is added to every column index read from PROJECTION_ALL.
		Cursor oCursor = a_Context.getContentResolver().query(Uri.withAppendedPath(Event.CONTENT_URI, a_Id), PROJECTION_ALL, null, null, "_modified" + " DESC");
		
		boolean bExist = true;
		if (oCursor == null) {
			// The query returned null
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP", TAG + "load failed curcor null");
			}

			bExist = false;
		}
		else  {
			if (oCursor.moveToFirst() == false) {
				oCursor.close();
			
				// The query returned no row
				if (AppConfig.DEBUG) {
					Log.e("MOBILEBACKUP", TAG + "load failed moveToFirst");
				}

				bExist = false;
			}
			else {
				load(oCursor, iIndexOffsetTypeColumn);
			
				oCursor.close();
			}
		}
		
		return bExist;
	}	


	public boolean load(Cursor a_Cursor) {
		return load(a_Cursor, 0);
	}
	
	/**
	 * Load a TEvent from the current row of the cursor, starting at the given column offset.
	 */
	public boolean load(Cursor a_Cursor, int iIndexOffsetTypeColumn) {
			
		// The cursor is not moved here, so the caller must position it on a row. False is returned
		// only for a null cursor. sService is not refreshed, so call serviceToString if the name
		// is needed.
		boolean bExist = true;
		if (a_Cursor == null) {
			// The cursor is null
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP", TAG + "load failed cursor null");
			}

			bExist = false;
		}
		else {
			Id = a_Cursor.getInt(ID_COLUMN_INDEX + iIndexOffsetTypeColumn);
			Type = a_Cursor.getInt(TYPE_COLUMN_INDEX + iIndexOffsetTypeColumn);
			Read = a_Cursor.getInt(READ_COLUMN_INDEX + iIndexOffsetTypeColumn);
			Status = a_Cursor.getInt(STATUS_COLUMN_INDEX + iIndexOffsetTypeColumn);
			Priority = a_Cursor.getInt(PRIORITY_COLUMN_INDEX + iIndexOffsetTypeColumn);
			Begin = a_Cursor.getLong(BEGIN_COLUMN_INDEX + iIndexOffsetTypeColumn);
			End = a_Cursor.getLong(END_COLUMN_INDEX + iIndexOffsetTypeColumn);
			ContactId = a_Cursor.getLong(CONTACT_ID_COLUMN_INDEX + iIndexOffsetTypeColumn);
			Msisdn = a_Cursor.getString(MSISDN_COLUMN_INDEX + iIndexOffsetTypeColumn);
			Data = a_Cursor.getString(DATA_COLUMN_INDEX + iIndexOffsetTypeColumn);
			DataSizeMax = a_Cursor.getLong(DATA_SIZE_MAX_COLUMN_INDEX + iIndexOffsetTypeColumn);
			LParam = a_Cursor.getLong(LPARAM_COLUMN_INDEX + iIndexOffsetTypeColumn);
			Modified = a_Cursor.getLong(MODIFIED_COLUMN_INDEX + iIndexOffsetTypeColumn);
			Created = a_Cursor.getLong(CREATED_COLUMN_INDEX + iIndexOffsetTypeColumn);
			ExId = a_Cursor.getLong(EX_ID_COLUMN_INDEX + iIndexOffsetTypeColumn);
			XmppId = a_Cursor.getString(XMPP_ID_COLUMN_INDEX + iIndexOffsetTypeColumn);
			iService = a_Cursor.getInt(SERVICE_COLUMN_INDEX + iIndexOffsetTypeColumn);
			sMergeId = a_Cursor.getString(MERGE_ID_COLUMN_INDEX + iIndexOffsetTypeColumn);
			RawContactId = a_Cursor.getLong(RAW_CONTACT_ID_COLUMN_INDEX + iIndexOffsetTypeColumn);
			ContactLookupKey = a_Cursor.getString(CONTACT_ID_LOOKUP_KEY + iIndexOffsetTypeColumn);
			
			manageStatus();
		}
			
		return bExist;
	}
	

	/**
	 * @param a_eventId Event id
	 * @return Uri of the event
	 */
	public static Uri eventUri(final long a_eventId) {
		return Uri.withAppendedPath(Event.CONTENT_URI , Long.toString(a_eventId));
	}
	
	/**
	 * @param a_EventUri Uri of the event
	 * @return Event id, or -1 if the uri is null
	 */
	public static long eventId(final Uri a_EventUri) {
		// Long.parseLong throws NumberFormatException when the last segment is not numeric.
		return a_EventUri == null ? -1 : Long.parseLong(a_EventUri.getLastPathSegment());
	}
	
	
	/**
	 * Set the event state to read in local database.
	 * @param context The integration context.
	 * @param a_EventId The associated event Id to update in local database.
	 * @return Number of row updates.
	 */
	public int setAsRead(Context context, long a_EventId) {
		return TEvent.setAsRead(context, a_EventId, ExId, Type, false);
	}
	
	
	/**
	 * Set the event state to read in local database, and in the native SMS store for SMS events.
	 * @param context The integration context.
	 * @param a_EventId The associated event Id to update in local database.
	 * @return Number of row updates.
	 */
	public static int setAsRead(Context context, long a_EventId, long a_ExId, int a_Type, boolean a_Notify) {
		
		// Nothing is updated and 0 is returned unless the context is non-null and the id is above
		// 0. SMS events are also marked read in the native store through their ExId.
		final ContentValues oValues = new ContentValues(1);
		oValues.put("_read", TEvent.READ);
		
		int iRet = 0;
		if (context != null && a_EventId > 0) {
			
			iRet = context.getContentResolver().update(EventProvider.appendNotification(eventUri(a_EventId), a_Notify), oValues, null, null);
			
			if(a_Type == TEvent.TYPE_SMS)
			{
				SmsTools.setAsRead(context, a_ExId);
			}
		}
		
		return iRet;
	}
	
	
	/**
	 *  Set all events to read 
	 */
	public static int setAllAsRead(final Context context) {
		
		// SMS need special management : set them as read in the native SMS store
		Cursor cursor;
		
		// The native SMS store is updated first because this query selects rows with _read=0.
		// After the update below, no unread rows would be left to find.
		cursor = context.getContentResolver().query(Event.CONTENT_URI, new String [] {"_exid"}, "_read" + "=0 AND " + "_type" + "=" + TYPE_SMS, null, null); 
		try
		{
			while (cursor.moveToNext()) 
			{
				long id = cursor.getLong(0);
				SmsTools.setAsRead(context, id);
			}
		}
		finally
		{
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// for others, update VOX DB
		final ContentValues oValues = new ContentValues(1);
		oValues.put("_read", TEvent.READ);
		
		// Notification stays on for this bulk update.
		int iRet = context.getContentResolver().update(EventProvider.appendNotification(Event.CONTENT_URI, true), oValues, null, null);
		
		return iRet;
	}
	
	
	public static int setAllAsRead(final Context context, int ...types) {
		boolean bSpecialEventSMS = false;
		for (int type: types) {
			if( type == TYPE_SMS)
			{
				bSpecialEventSMS = true;
				break;
			}
		}

		if(bSpecialEventSMS)
		{
			Cursor cursor;
			
			cursor = context.getContentResolver().query(Event.CONTENT_URI, new String [] {"_exid"}, "_read" + "=0 AND " + "_type" + "=" + TYPE_SMS, null, null); 
			try
			{
				while (cursor.moveToNext()) 
				{
					long id = cursor.getLong(0);
					SmsTools.setAsRead(context, id);
				}
			}
			finally
			{
				if (cursor != null) {
					cursor.close();
				}
			}
		}
			
		final ContentValues oValues = new ContentValues(1);
		oValues.put("_read", TEvent.READ);
		
		final StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(int type: types){
			if (first) {
				first = false;
			}
			else {
				sb.append(" or ");
			}
			
			// For example, types {101, 100} give the selection "_type=101 or _type=100". The
			// native SMS pass above runs once if any of the types is TYPE_SMS.
			sb.append("_type" + "=" + type);
		}
		
		final int iRet = context.getContentResolver().update(EventProvider.appendNotification(Event.CONTENT_URI, true), oValues, sb.toString(), null);
		
		return iRet;
	}

	
	/**
	 * Set the event state to sent in local database.
	 * @param a_Context The integration context.
	 * @param a_EventId The associated event Id to update in local database.
	 * @return Number of row updates.
	 */
	public static int setAsSent(Context a_Context, long a_EventId) {
		return setAsSent(a_Context, a_EventId, true);
	}
	
	
	/**
	 * Set the event state to sent in local database.
	 * @param a_Context The integration context.
	 * @param a_EventId The associated event Id to update in local database.
	 * @return Number of row updates.
	 */
	public static int setAsSent(Context a_Context, long a_EventId, boolean a_Notify) {
		
		final ContentValues oValues = new ContentValues(1);
		oValues.put("_status", STATUS_SENT);
		
		int iRet = 0;
		if (a_Context != null && a_EventId > 0) {
			// The failure log is written only when an update was attempted.
			iRet = a_Context.getContentResolver().update(EventProvider.appendNotification(eventUri(a_EventId), a_Notify), oValues, null, null);
			if(iRet <= 0)
			{
				if(AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG + "setAsSent update failed");
			}
		}
		
		return iRet;
	}	
	

	/**
	 * Set the event state as unsent in local database.
	 * @param a_Context The integration context.
	 * @param a_EventId The associated event Id to update in local database.
	 * @return Number of row updates.
	 */
	public static int setAsUnSent(Context a_Context, long a_EventId, int a_OldStatus) {
		return setAsUnSent(a_Context, a_EventId, true, a_OldStatus);
	}
	
	
	public static int setStatus(Context a_Context, long a_EventId, int eventStatus){
		return setStatus(a_Context, a_EventId, true, eventStatus);
	}
	
	public static int setStatus(Context a_Context, long a_EventId, boolean a_Notify, int eventStatus){
		
		int iRet = 0;
		// Unlike setAsSent, a skipped update is logged here as a failure too.
		if (a_Context != null && a_EventId > 0) {
			final ContentValues oValues = new ContentValues(1);
			oValues.put("_status", eventStatus);
			iRet = a_Context.getContentResolver().update(EventProvider.appendNotification(eventUri(a_EventId), a_Notify), oValues, null, null);
		}
		
		if(iRet <= 0)
		{
			if(AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG + "setStatus update failed");
		}
		
		return iRet;
	}
	
	/**
	 * Set the event state as unsent in local database.
	 * @param a_Context The integration context.
	 * @param a_EventId The associated event Id to update in local database.
	 * @return Number of row updates.
	 */
	public static int setAsUnSent(Context a_Context, long a_EventId, boolean a_Notify, int a_OldStatus) {
		
		int iRet = 0;
		if (a_Context != null && a_EventId > 0) {
			final ContentValues oValues = new ContentValues(1);
		
			// PERFORMED moves to WAITING_NETWORK, and WAITING_NETWORK and SENDING keep their own
			// status. Every other old status becomes STATUS_UNSENT.
			switch(a_OldStatus)
			{
				case TEvent.STATUS_PERFORMED:
					oValues.put("_status", TEvent.STATUS_UNSENT_WAITING_NETWORK);
					iRet = a_Context.getContentResolver().update(EventProvider.appendNotification(eventUri(a_EventId), a_Notify), oValues, null, null);
					break;
				case TEvent.STATUS_UNSENT_WAITING_NETWORK:
					oValues.put("_status", TEvent.STATUS_UNSENT_WAITING_NETWORK);
					iRet = a_Context.getContentResolver().update(EventProvider.appendNotification(eventUri(a_EventId), a_Notify), oValues, null, null);
					break;
				case TEvent.STATUS_UNSENT_SENDING:
					oValues.put("_status", TEvent.STATUS_UNSENT_SENDING);
					iRet = a_Context.getContentResolver().update(EventProvider.appendNotification(eventUri(a_EventId), a_Notify), oValues, null, null);
					break;
				default:
					oValues.put("_status", TEvent.STATUS_UNSENT);
					iRet = a_Context.getContentResolver().update(EventProvider.appendNotification(eventUri(a_EventId), a_Notify), oValues, null, null);
					break;
			}

			if(iRet <= 0)
			{
				if(AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG + "setAsUnSent update failed");
			}
		}
		
		return iRet;
	}	
	

	/**
	 * Return the link key.
	 * @param a_ContactId Valid contact id or -1 for msisdn.
	 * @param a_Msisdn Msisdn or null for contact id.
	 * @return Link key.
	 */
	public static String createMergeId(final long a_ContactId, final String a_Msisdn) {
		return TEvent.createMergeId(a_ContactId, a_Msisdn, -1);
	}
	
	
	public static String getMeKey() {
		// This yields "uid:Me".
		return TEvent.createMergeId(-1, null, TEvent.TYPE_ACTIVITY);
	}
	
	public static String getMsisdnKey(final String a_Msisdn) {
		// A non-empty msisdn yields "tel:" plus the number, and an empty one yields a time-based
		// key.
		return TEvent.createMergeId(-1, a_Msisdn, -1);
	}
	
	
	/**
	 * Return the link key.
	 * @param a_ContactId Valid contact id or -1 for msisdn.
	 * @param a_Msisdn Msisdn or null for contact id.
	 * @return Link key.
	 */
	public static String createMergeId(final long a_ContactId, final String a_Msisdn, final int type) {
		// The key is chosen by precedence: a contact id above 0 wins, then a non-empty msisdn,
		// then the type. For example (42, "0612", TYPE_SMS) gives "id:42", and (-1, "0612",
		// TYPE_SMS) gives "tel:" followed by the number as returned by
		// PhoneNumberTools.removePrefix. Activity and place events with neither become "uid:Me",
		// and system events become "uid:System".
		final StringBuilder oBld = new StringBuilder(50);
		
		if (a_ContactId > 0) {
			oBld.append("id:").append(a_ContactId);
		}
		else if (a_Msisdn != null && a_Msisdn.length() > 0) {
			oBld.append("tel:").append(PhoneNumberTools.removePrefix(a_Msisdn));
		}
		else if (type == TEvent.TYPE_ACTIVITY || type == TEvent.TYPE_PLACE){
			oBld.append("uid:").append(TEvent.ME);
		}
		else if(type == TEvent.TYPE_SYSTEM) {
			oBld.append("uid:").append(TEvent.SYSTEM);
		}
		else {
			// Any other event with neither a contact nor a msisdn gets a key from the current
			// time. Each call therefore yields a new key, and such events are never grouped with
			// one another.
			oBld.append("uid:").append(System.currentTimeMillis());
		}

		return oBld.toString();
	}

	private void manageStatus() {
		switch(Type)
		{
			case TEvent.TYPE_PLACE:
			case TEvent.TYPE_ACTIVITY:
				
				if(AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "manageStatus");
				// Only place and activity events with status 0 are changed. One linked to a
				// contact becomes received, and any other becomes sent. Because STATUS_UNSENT is
				// also 0, such rows are rewritten too.
				if (Status == TEvent.STATUS_UNDEFINED) {
					if (ContactId > 0) {
						Status = TEvent.STATUS_RECEIVED;
						
						if(AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "manageStatus set as STATUS_RECEIVED");
						
						break;
					}
					Status = TEvent.STATUS_SENT;
					
					if(AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG + "manageStatus set as STATUS_SENT");
				}
				break;
				
			default:
				break;
		}
	}

	/**
	 * @param a_Context
	 * @return Number of events
	 */
	public static int getEventCount(Context a_Context)
	{
		int icount =  0;
		if (a_Context != null){
			// The count comes from the size of the cursor, and a null context or cursor gives 0.
			Cursor oCursor = a_Context.getContentResolver().query(Event.CONTENT_URI, EVENT_PROJECTION_COUNT, null, null, null);
			if (oCursor != null){
				icount = oCursor.getCount();
				oCursor.close();
			}
		}
		return icount;
	}
	
	/**
	 * @param a_Context
	 * @param a_TypeEvent
	 * @return Number of events of the given type
	 */
	public static int getEventCount(Context a_Context, int a_TypeEvent)
	{
		int icount =  0;
		if (a_Context != null){
			Cursor oCursor = a_Context.getContentResolver().query(Event.CONTENT_URI, EVENT_PROJECTION_COUNT, "event._type" + "=" + a_TypeEvent, null, null);
			if (oCursor != null){
				icount = oCursor.getCount();
				oCursor.close();
			}
		}
		return icount;
	}
	
	
	/**
	 * @param a_Context
	 * @param a_TypeEvent
	 * @param a_MergeId
	 * @return Number of events of the given type with the given merge id
	 */
	public static int getEventCount(Context a_Context, int a_TypeEvent, String a_MergeId)
	{
		int icount =  0;
		if (a_Context != null){
			// String.valueOf turns a null merge id into the text "null", which is then matched
			// literally.
			Cursor oCursor = a_Context.getContentResolver().query(Event.CONTENT_URI, EVENT_PROJECTION_COUNT, "event._type" + "=" + a_TypeEvent + " AND " + "event._mergeid" + "=?", new String[] {String.valueOf(a_MergeId)}, null);
			if (oCursor != null){
				icount = oCursor.getCount();
				oCursor.close();
			}
		}
		return icount;
		
	}
	
	public static void removeAllEventsBefore(final Context a_Context, final int typeEvent, final long contactId) {
		
		if(a_Context != null)
		{
			// Delete event which type is before a typeEvent
			a_Context.getContentResolver().delete(Event.CONTENT_URI, "_type" + "<=? and " + "_contactid" + "=?", new String[]{Long.toString(typeEvent), Long.toString(contactId)});
		}
	}
	
	public static void removeEvents(Context a_Context, final int typeEvent, final long contactId) {
		
		if(a_Context != null)
		{
			// Delete events of the given type
			a_Context.getContentResolver().delete(Event.CONTENT_URI, "_type" + "=? and " + "_contactid" + "=?", new String[]{Long.toString(typeEvent), Long.toString(contactId)});
		}
	}
	
	/** Insert a new message into the event database
	 * @param a_Context : Application context
	 * @param strText : message content
	 * @param a_StrMsIdn : Origin or destination number
	 * @param iProtocol : Type of the event
	 * @param a_ContactHandle : Contact from the event
	 */
	public static Uri insertMessageDatabase(Context a_Context, String strText, String a_StrMsIdn, int iProtocol, ContactHandle a_ContactHandle)
	{
		Uri oUri = null;
		
		// Null or empty text inserts nothing and returns null.
		if(strText != null && !strText.equals(""))
		{
			TEvent oEvent = new TEvent();
			
			oEvent.Data = strText;
			oEvent.setContactHandle(a_ContactHandle);
			oEvent.Modified = System.currentTimeMillis();
			oEvent.Created = oEvent.Modified;
			oEvent.Msisdn = a_StrMsIdn;
			oEvent.Type = iProtocol;
			oEvent.Read = TEvent.READ;
			oEvent.Priority = TEvent.PRIORITY_MEDIUM;
			// A new message starts undefined and already read, with ExId -1 because it has no
			// native store id.
			oEvent.Status = TEvent.STATUS_UNDEFINED;
			oEvent.ExId = -1;
				
			oUri = oEvent.insertInDatabase(a_Context, true);
			
			if(oUri == null)
	    	{
	    		if(AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG + "insertMessageDatabase insert failed");
	    	}
	    	else
	    	{
	    		oEvent.Id = Long.parseLong(oUri.getLastPathSegment());
	    	}
		}
		else
		{
			if(AppConfig.DEBUG) Log.e("MOBILEBACKUP", TAG + "insertMessageDatabase invalid parameter");
		}
		
		return oUri;
	}

	
	/** 
	 * Attempt to persist the event in the database
	 * @param a_Context : Application context
	 * @param a_notify : If false the notification is disabled on the insert uri
	 * @return the URI to access the inserted event;
	 */
    public Uri insertInDatabase(final Context a_Context, boolean a_notify){
    	Uri iUri = Event.CONTENT_URI; 
    	if(!a_notify){
    		// The notification flag is appended only when it is off. The plain content URI is used
    		// otherwise.
    		iUri = EventProvider.appendNotification(iUri, a_notify) ;
    	
    	}
    	final Uri rUri;
    	// SMS events are inserted with _source 0, the same value used for sync, and all other
    	// events with _source 1.
    	if (Type == TEvent.TYPE_SMS) {
    		rUri = a_Context.getContentResolver().insert(iUri, toValues(true));
    	}
    	else {
    		rUri = a_Context.getContentResolver().insert(iUri, toValues(false));
    	}
    	
    	if (rUri != null)
        {
            // Id is updated only on success and is left unchanged when the insert returns null.
            Id = Long.parseLong(rUri.getLastPathSegment());
        }
    	
    	return rUri;
    }
    
    
	public static int setContactIds(final Context a_Context, ContactHandle a_ContactHandle, String a_Msisdn) {
		
	    int iCount = 0;
	    if(a_Context != null) {
    	
	    	final ContentValues oValues = new ContentValues(5);
	    
	    	TEvent.setContentValues(oValues, a_ContactHandle);
	    	oValues.put("_mergeid", TEvent.createMergeId(a_ContactHandle.ContactId, a_Msisdn));
	    
	    	String msisdnKey = getMsisdnKey(a_Msisdn);
	    	// This matches events keyed by this msisdn and also events whose raw _msisdn equals
	    	// a_Msisdn, then links them all to the handle's contact.
	    	iCount = a_Context.getContentResolver().update(BAbstractDatabaseComponent.appendModified(Event.CONTENT_URI, false), oValues, "_mergeid" + "=? OR " + "_msisdn" + "=?", new String[] {String.valueOf(msisdnKey), String.valueOf(a_Msisdn)});
	    }
	    return iCount;
	}

	
	public static String removeContactIdsForMsisdn(final Context a_Context, String a_Msisdn) {
		String sMergeId = null;
		
		final ContentValues oValues = new ContentValues(4);
	    
		// The msisdn is trimmed before the key is built. An empty msisdn skips the update, and the
		// return value is null in every case.
		if(!TextUtils.isEmpty(a_Msisdn)) a_Msisdn = a_Msisdn.trim();
		
		oValues.put("_contactid", -1);
	    oValues.put("_rawcontactid", -1);
	    oValues.put("_contactlookupkey","");
	    oValues.put("_mergeid", TEvent.createMergeId(-1, a_Msisdn));
	    
	    if(a_Context != null && a_Msisdn != null && a_Msisdn.length() > 0) {
	    	a_Context.getContentResolver().update(EventProvider.appendNotification(EventProvider.appendModified(Event.CONTENT_URI, false), false), oValues, "_msisdn" + "=?", new String[] {a_Msisdn});
	    }
	    
	    return sMergeId;
	}
	
	
	public static int removeContactIds(final Context a_Context, long a_ContactId, String a_Msisdn) {	
		return removeContactIds(a_Context, "_contactid", a_ContactId, a_Msisdn);
	}

	
	public static int removeContactIds(final Context a_Context, final String a_StrColmum, long a_ContactId, String a_Msisdn) {
		
		int iCount = 0;
		
		if(a_Context != null) {
			final ContentValues oValues = new ContentValues(4);
		    
			if(!TextUtils.isEmpty(a_Msisdn)) a_Msisdn = PhoneNumberTools.removePrefix(a_Msisdn.trim());
		
			oValues.put("_contactid", -1);
			oValues.put("_rawcontactid", -1);
		    oValues.put("_contactlookupkey","");
		    oValues.put("_mergeid", TEvent.createMergeId(-1, a_Msisdn));
		    
		    // The column name and contact id go straight into the selection, so a_StrColmum must
		    // be a column name.
		    StringBuilder where = new StringBuilder(a_StrColmum);
		    where.append("=");
		    where.append(a_ContactId);
		    where.append(" AND ");
		    where.append("_msisdn");
		    where.append(" LIKE ?");
		    
		    // The leading "%" makes this a suffix match, so stored numbers that carry any prefix
		    // before the trimmed, prefix-stripped msisdn are also unlinked.
		    iCount = a_Context.getContentResolver().update(BAbstractDatabaseComponent.appendModified(Event.CONTENT_URI, false), oValues, where.toString(), new String[] {"%" + a_Msisdn});
		}
		
		return iCount;
	}

	
	/**
	 * Link events view of msisdn to a new contact.
	 * @param a_Context.
	 * @param a_ContactId The contact id to link
	 * @param a_Msisdn The msisdn associated to events.
	 * @param a_OldMergeId The current merge id of the events.
	 */
	public static void setMergeId(Context a_Context, long a_ContactId, String a_Msisdn, String a_OldMergeId) {
		
		if(a_Context != null)
		{
			final ContentValues oValues = new ContentValues(1);
			oValues.put("_mergeid", TEvent.createMergeId(a_ContactId, a_Msisdn));
			
			// Only events not yet linked to a contact (_contactid <= 0) that carry both the old
			// merge id and this msisdn are rekeyed.
			a_Context.getContentResolver().update(BAbstractDatabaseComponent.appendModified(Event.CONTENT_URI, false), oValues, "_mergeid" + "=? AND " + "_contactid" + "<=0 AND " + "_msisdn" + "=?", new String[] {String.valueOf(a_OldMergeId), String.valueOf(a_Msisdn)});
		}
	}
	
	
	public static void setMergeId(Context a_Context, long a_ContactId, String a_OldMergeId) {
		
		if(a_Context != null)
		{
			final ContentValues oValues = new ContentValues(1);
			oValues.put("_mergeid", TEvent.createMergeId(a_ContactId, null));
		
			// Only events already holding a_ContactId are rekeyed. The new key is
			// "id:<a_ContactId>" when the id is above 0, and a time-based key otherwise.
			a_Context.getContentResolver().update(BAbstractDatabaseComponent.appendModified(Event.CONTENT_URI, false), oValues, "_mergeid" + "=? AND " + "_contactid" + "=" + a_ContactId, new String[] {String.valueOf(a_OldMergeId)});
		}
	}
	
	
	public static void setContentValues(ContentValues a_Values, ContactHandle a_ContactHandle) {

		if(a_Values != null)
		{
			// A contact id of 0 or below unlinks the event with -1 ids and an empty lookup key.
			// a_ContactHandle must not be null, although a_Values may be.
			if(a_ContactHandle.ContactId > 0)
			{
				a_Values.put("_contactid", a_ContactHandle.ContactId);
				a_Values.put("_rawcontactid", a_ContactHandle.RawContactId);
				a_Values.put("_contactlookupkey", a_ContactHandle.LookupKey);
			}
			else {
				a_Values.put("_contactid", -1);
				a_Values.put("_rawcontactid", -1);
				a_Values.put("_contactlookupkey","");
			}

			// The display name is cleared
			a_Values.put("_display_name", "");
				
			// Every caller of this method marks the row modified now, and the five keys set here
			// match the capacity of 5 used by the callers.
			a_Values.put("_modified", System.currentTimeMillis());
		}
	}	
	
	public static void updateContactIds(final Context a_ContextContext, long a_Id, ContactHandle a_ContactIds) {
		final ContentValues oValues = new ContentValues(5);
		
		// Compute new values
		TEvent.setContentValues(oValues, a_ContactIds);
		
		a_ContextContext.getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, a_Id), oValues, null, null);
	}

	public static void updateContactIds(final Context a_ContextContext, String buddyUrl, ContactHandle a_ContactIds) {
		final ContentValues oValues = new ContentValues(1);
		
		// Compute new values
		TEvent.setContentValues(oValues, a_ContactIds);
		
		final String sSelection = "_msisdn" + " like ?";
		// The pattern is "%number%", so every event whose msisdn contains the extracted number is
		// relinked.
		a_ContextContext.getContentResolver().update(Event.CONTENT_URI, oValues, sSelection, new String [] {extractNumberForLikeQuery(buddyUrl)});
	}

	
	/** Search from an associated Id to a value (Cursor) */
	public static Object[] getEvent(final Context a_Context, long a_EventId, final String [] a_Projection, Class<?> [] a_Class){
		Object [] values = null;
		final Cursor cur = a_Context.getContentResolver().query(ContentUris.withAppendedId(Event.CONTENT_URI, a_EventId), a_Projection, null, null, null);
		if (cur != null ){
			if( cur.moveToFirst() ) {
				// a_Class must be at least as long as a_Projection. Classes other than Long and
				// String leave that slot null, and a missing row returns null.
				values = new Object [a_Projection.length];
				for(int i = 0 ; i < a_Projection.length; i++){
					if( a_Class[i] == Long.class ) {
						values[i] = cur.getLong(i);
					}
					else if( a_Class[i] == String.class) {
						values[i] = cur.getString(i);
					}
				}
				
			}
			cur.close();
		}
		
		return values;
	}
	
	/** Search from an field to another value (all value of the Cursor is store into the Object) */
	public boolean load(Context a_Context, String a_StrCoumWhere, String [] a_WhereArgument, String a_Order){
		boolean bExists = false;
		
		Cursor cur = a_Context.getContentResolver().query(Event.CONTENT_URI, PROJECTION_ALL, a_StrCoumWhere, a_WhereArgument, a_Order);
		
		if(cur != null)
		{
			if(cur.moveToFirst()){
				load(cur);
				bExists = true;
			}
			
			cur.close();
		}
	
		return bExists;
	}
	
	/** Search from an field to another value (the first row of the Cursor is stored into the Object) 
	 * Return false if the events don't all share the same mergeId, if none is found or if the query returns NULL
	 */
	public boolean loadLastEvent(Context a_Context, String a_StrCoumWhere, String [] a_WhereArgument, String a_Order){
		boolean bExists = false;
		
		Cursor cur = a_Context.getContentResolver().query(Event.CONTENT_URI, PROJECTION_ALL, a_StrCoumWhere, a_WhereArgument, a_Order);
		
		if(cur != null)
		{
			// This returns true only when every matching row shares the merge id of the first row.
			// Rows are compared in the order given by a_Order.
			if(cur.getCount() >= 1){
				bExists = true;
				
				cur.moveToFirst();
				load(cur);
				String mergeId = cur.getString(MERGE_ID_COLUMN_INDEX);
				
				while(cur.moveToNext()){
					// The first row is already loaded into this object at this point. When a later
					// row has a different merge id, the method returns false but the loaded values
					// remain.
					if(!mergeId.equals(cur.getString(MERGE_ID_COLUMN_INDEX))){
						bExists = false;
						break;
					}
				}
			}
			
			cur.close();
		}
	
		return bExists;
	}
	
	
	/** Return the msisdn of the given event */
	public static String getMsisdn(final Context a_Context, long a_EventId){

		String sMsisdn = null;
		
		final Cursor cur = a_Context.getContentResolver().query(ContentUris.withAppendedId(Event.CONTENT_URI, a_EventId), new String [] {"_msisdn"}, null, null, null);
		if (cur != null ){
			if( cur.moveToFirst() ) {
				sMsisdn = cur.getString(0);
			}
			
			cur.close();
		}
		return sMsisdn;
	}
	
	/** Set the status to the wanted event */
	public static void updateStatus(final Context a_Context, final long a_EventId, final int a_eventStatus){
		final ContentValues oValues = new ContentValues(1);
		oValues.put("_status", a_eventStatus);
		a_Context.getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, a_EventId), oValues, null, null);
	}
	
	/** Delete the wanted event from its Id */
	public static void delete(final Context a_Context, final long a_EventId){
        a_Context.getContentResolver().delete(ContentUris.withAppendedId(Event.CONTENT_URI, a_EventId), null, null);
	}
	
	/**
	 * Set the contact to an event
	 * @param a_ContactHandle : Contact information stored as {@code ContactHandle}.
	 */
	public void setContactHandle(ContactHandle a_ContactHandle) {
		// A null handle leaves the contact fields unchanged.
		if (a_ContactHandle != null) {
	    	ContactId = a_ContactHandle.ContactId;
	    	RawContactId = a_ContactHandle.RawContactId;
	    	ContactLookupKey = a_ContactHandle.LookupKey;
		}
    }
	
	public boolean isEventReceived() {
		// These statuses count as received.
		return Status == STATUS_RECEIVED
		|| Status == STATUS_MISSED 
		|| Status == STATUS_ACCEPTED 
		|| Status == STATUS_PENDING;
	}
	
	/**
	 * @return True if the event status is STATUS_UNSENT_SENDING, false otherwise.
	 */
	public boolean isEventSending() {
		return Status == STATUS_UNSENT_SENDING;
	}
    
	/** 
	 * Extract the phone number for a like sql query. 
	 */
	public static String extractNumberForLikeQuery(final String a_Uri) {
		String out = a_Uri;

		final int l_st;

		// For example, "xmpp:+3361234@host" gives "%+3361234%", and a string without ':' is
		// wrapped whole. An '@' placed before the ':' makes substring throw.
		if((l_st = a_Uri.indexOf(':')) != -1) {
			final int l_end;
			if((l_end = a_Uri.indexOf('@')) != -1) {
				out = a_Uri.substring(l_st + 1, l_end);
			}
			else {
				out = a_Uri.substring(l_st + 1);
			}
		}

		return "%" + out + "%"; 
	}
}
