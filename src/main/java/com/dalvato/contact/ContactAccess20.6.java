package com.dalvato.contact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.Set;

import junit.framework.Assert;

public class ContactAccess20 extends ContactAccess{
	
	//-------------------------------------------
	// STATIC VARIABLES
	//-------------------------------------------
	/** Column ids for Data queries */
	private static final String[] PROJECTION_ID = new String [] {
		ContactsContract.Data.CONTACT_ID,
		ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.Contacts.LOOKUP_KEY };

	
	/**
	 * Indexes 0 to 3 match CONTACTS_PROJECTION, so rows can be read with the same indexes as the
	 * other filters. TIMES_CONTACTED sits at index 8, after four repeated _ID columns.
	 */
	private static final String[] PROJECTION_GROUP_MOST_FREQUENTLY_USED = new String[] {
		Contacts._ID, 			// 0
		Contacts.DISPLAY_NAME, 	// 1
		Contacts.STARRED,		// 2
		Contacts.PHOTO_ID,		// 3
		Contacts._ID,
		Contacts._ID,
		Contacts._ID, 
		Contacts._ID, 
		Contacts.TIMES_CONTACTED
	};
	
	
	private static final String[] PROJECTION_GROUP_BY_ACCOUNTD = new String[] {
		Contacts._ID, 			// 0
		Contacts.STARRED,		// 1
		Contacts.TIMES_CONTACTED
	};	
	
	/** Column ids for contact query */
	private static final String[] CONTACTS_PROJECTION = new String[] {
		Contacts._ID, 			// 0
		Contacts.DISPLAY_NAME, 	// 1
		Contacts.STARRED,		// 2
		Contacts.PHOTO_ID		// 3
	};

	/** Column id for group query */
	private static final String[] GROUPS_PROJECTION = new String[] {
	    Groups.TITLE
	};

	/** Column id for event query */
	private static final String[] BIRTHDAY_PROJECTION = new String[] {
	    Event._ID,
	    Event.CONTACT_ID,
	    Event.START_DATE
	};

	
	//-------------------------------------------
	// ACCESS METHODS
	//-------------------------------------------
	
	/**
	 * @see ContactAccess#updateFirstField(ContactAccess.ContactField)
	 */
	@Override
	public boolean updateFirstField(ContactField a_FieldValues) {
		boolean ret = false;
		
		switch (a_FieldValues.Kind) {
		case 64: // nickname
			ContentValues values = new ContentValues(1);
			values.put(Nickname.NAME, a_FieldValues.Data1);
			// Update first and insert only when no row matched. The insert reuses the same values
			// with MIMETYPE and RAW_CONTACT_ID added. The update touches every nickname row of the
			// raw contact, not just one.
			int count = mContext.getContentResolver()
					.update(
							Data.CONTENT_URI, 
							values,
							Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
							new String[] {String.valueOf(a_FieldValues.RawContactId), Nickname.CONTENT_ITEM_TYPE});
			if (count == 0) { //no existing nickname
				values.put(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.Data.RAW_CONTACT_ID, a_FieldValues.RawContactId);
				mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			}
			// The handle is built from the raw contact id alone (contact id -1), so the broadcast
			// URI points at that raw contact's aggregate.
			ContactHandle contactHandle = ContactAccessFactory.create(mContext, -1L, a_FieldValues.RawContactId);
			sendBroadcast(new Intent(ContactAccess.ACTION_UPDATE_CONTACT).setData(contactHandle.getContactBasedUri()));
			ret = true;
			break;
		case 128: // structured name
			ContentValues nameValues = new ContentValues(2);
			nameValues.put(StructuredName.GIVEN_NAME, a_FieldValues.Data2);
			nameValues.put(StructuredName.FAMILY_NAME, a_FieldValues.Data3);
			// No insert fallback here: if the raw contact has no name row, nothing is written, and
			// ret is still set to true.
			mContext.getContentResolver()
					.update(
							Data.CONTENT_URI,
							nameValues,
							Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
							new String[] {String.valueOf(a_FieldValues.RawContactId), StructuredName.CONTENT_ITEM_TYPE});
			contactHandle = ContactAccessFactory.create(mContext, -1L, a_FieldValues.RawContactId);
			sendBroadcast(new Intent(ContactAccess.ACTION_UPDATE_CONTACT).setData(contactHandle.getContactBasedUri()));
			ret = true;
			break;
		case 256: // photo
			ContentValues photoValues = new ContentValues(1);
			photoValues.put(Photo.PHOTO, a_FieldValues.Blob);
			count = mContext.getContentResolver()
					.update(
							Data.CONTENT_URI,
							photoValues,
							Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",							
							new String[] {String.valueOf(a_FieldValues.RawContactId), Photo.CONTENT_ITEM_TYPE});
			if (count == 0) { //no existing photo
				photoValues.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
				photoValues.put(ContactsContract.Data.RAW_CONTACT_ID, a_FieldValues.RawContactId);
				mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photoValues);
			}
			contactHandle = ContactAccessFactory.create(mContext, -1L, a_FieldValues.RawContactId);
			sendBroadcast(new Intent(ContactAccess.ACTION_UPDATE_CONTACT).setData(contactHandle.getContactBasedUri()));
			ret = true;
			break;
		default:
			if (AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - updateFirstField FIELD NOT MANAGED");
			break;
		}
		
		return ret;
	}

	/**
	 * @see ContactAccess#getContactsOfGroup(int,Object,int,String,String)
	 */
	@Override
	public void getContactsOfGroup(int a_Token, Object a_Cookie, int filter,
									String groupName, String sortOrderOption) {
		if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "ContactAccess20 - getContactOfGroup, filter="+filter+", gp name="+groupName);
		String sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		if (sortOrderOption != null) {
			// sortOrderOption is appended with no separator, so the caller must supply its own
			// leading comma or space.
			sortOrder += sortOrderOption;
		}
		
		// The handler is created lazily. When it is reused, the earlier request under the same
		// token is cancelled before a new one starts.
		if(mNativeQueryHandler==null)
		{
			mNativeQueryHandler = new ASyncQueryHandler(mContext);
		} else {
			mNativeQueryHandler.cancelOperation(a_Token);
		}
		
		Uri groupUri;
		switch (filter) {
		case 3: // starred contacts
            String starredClause = Contacts.STARRED + "=1";
			mNativeQueryHandler.startQuery(a_Token, null, Contacts.CONTENT_URI, CONTACTS_PROJECTION, starredClause, null, sortOrder);
			break;
		case 4: // contacts of the named group
			// withAppendedPath does not encode, so groupName must already be an encoded path
			// segment.
			groupUri = Uri.withAppendedPath(Contacts.CONTENT_GROUP_URI, groupName);
			mNativeQueryHandler.startQuery(a_Token, null, groupUri, CONTACTS_PROJECTION, null, null, sortOrder);
			break;
		case 2: // "My Contacts" system group
			groupUri = Uri.withAppendedPath(Contacts.CONTENT_GROUP_URI, "System Group: My Contacts");
			mNativeQueryHandler.startQuery(a_Token, null, groupUri, CONTACTS_PROJECTION, null, null, sortOrder);
			break;
		case 1: // contacts having a phone number
			String hasPhoneClause = Contacts.HAS_PHONE_NUMBER + "=1";
			mNativeQueryHandler.startQuery(a_Token, null, Contacts.CONTENT_URI, CONTACTS_PROJECTION, hasPhoneClause, null, sortOrder);
			break;
		case 5: // most frequently contacted
			// This filter replaces the display-name order entirely with the contact count order.
			sortOrder = Contacts.TIMES_CONTACTED + " DESC";
			if (sortOrderOption != null) {
				sortOrder += sortOrderOption;
			}
		    String timesContactedClause = Contacts.TIMES_CONTACTED + ">0";
		    mNativeQueryHandler.startQuery(a_Token, null, Contacts.CONTENT_URI, 
					PROJECTION_GROUP_MOST_FREQUENTLY_USED, timesContactedClause, null, sortOrder);
		    break;
        case 7: // birthdays, sorted by the next upcoming date
            // The ORDER BY counts the days from today to this year's anniversary, built from the
            // current year plus characters 6 to 10 ("MM-DD") of START_DATE. When that count is
            // negative the birthday has already passed, so next year's anniversary is used
            // instead. A birthday two days ago therefore sorts last, about 363 days out, and one
            // tomorrow sorts near the top at 1.
            mNativeQueryHandler.startQuery(a_Token, null, Data.CONTENT_URI, 
            							   BIRTHDAY_PROJECTION,
                                           Data.MIMETYPE + " = ? and " +
                                           Event.TYPE + " = ? and " +
                                           "length(" + Event.START_DATE + ") = 10 ", 
                                           new String[]{Event.CONTENT_ITEM_TYPE,
                                        		        String.valueOf(Event.TYPE_BIRTHDAY)
                                                       }, 
                                       		"case when (julianday(substr(date('now', 'start of day'), 1, 4) || '-' || substr(" + 
                                                    Event.START_DATE + ", 6, 5)) - julianday('now', 'start of day') < 0) " +
                                                " then (julianday(substr(date('now', 'start of day', '+1 year'), 1, 4) || '-' || substr(" + 
                                                    Event.START_DATE + ", 6, 5)) - julianday('now', 'start of day') )" +
                                                " else (julianday(substr(date('now', 'start of day'), 1, 4) || '-' || substr(" + 
                                                    Event.START_DATE + ", 6, 5)) - julianday('now', 'start of day')) end ASC");
            break;
		default:
			mNativeQueryHandler.startQuery(a_Token, null, Contacts.CONTENT_URI, CONTACTS_PROJECTION, null, null, sortOrder);
			break;
		}
	}
	
	
	
		@Override
		public void getContactsOfGroupByAccount(ContactAccount a_ContactAccount,
				int a_Token, Object a_Cookie, int filter, String groupName,
				String sortOrderOption) {
			if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "ContactAccess20 - getContactOfGroup, filter="+filter+", gp name="+groupName);
			String sortOrder = "_id ASC ";
			// A null or empty account starts no query and leaves any earlier request for this
			// token untouched.
			if(a_ContactAccount ==null || a_ContactAccount.isEmpty())
			{
				if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "ContactAccess20 - getContactsOfGroupByAccount failed account null or empty");
				return;
			}
			StringBuilder oContactAccountWhereClause = a_ContactAccount.getQuerySelection();
			if(oContactAccountWhereClause == null)
				oContactAccountWhereClause = new StringBuilder();
			if(sortOrderOption != null)
			{
				sortOrder += sortOrderOption;
			}
			
			// The cancel happens before the filter is checked. For a filter other than 3 or 5, the
			// earlier request is cancelled and nothing replaces it.
			if(mNativeQueryHandler==null)
			{
				mNativeQueryHandler = new ASyncQueryHandler(mContext);
			} else {
				mNativeQueryHandler.cancelOperation(a_Token);
			}
			
			switch (filter) {
			case 3: // starred contacts
				// " AND " is added only when the account selection is non-empty, so an empty
				// selection yields just the filter clause.
				if((oContactAccountWhereClause != null) && (oContactAccountWhereClause.length()>0) )
				 {
					 oContactAccountWhereClause.append(" AND " );
				 }
				 oContactAccountWhereClause.append(Contacts.STARRED + "=1");
				// This queries RawContacts, so _ID in the results is a raw contact id, not a
				// contact id.
				mNativeQueryHandler.startQuery(a_Token, null, RawContacts.CONTENT_URI, PROJECTION_GROUP_BY_ACCOUNTD, oContactAccountWhereClause.toString(), null, sortOrder);
				break;
			case 5: // most frequently contacted
				sortOrder = Contacts.TIMES_CONTACTED + " DESC";
				if (sortOrderOption != null) {
					sortOrder += sortOrderOption;
				}
				if((oContactAccountWhereClause != null) && (oContactAccountWhereClause.length()>0) )
				 {
					 oContactAccountWhereClause.append(" AND " );
				 }
				 oContactAccountWhereClause.append(Contacts.TIMES_CONTACTED + ">0");
				 
			    mNativeQueryHandler.startQuery(a_Token, null, RawContacts.CONTENT_URI, 
						PROJECTION_GROUP_BY_ACCOUNTD, oContactAccountWhereClause.toString(), null, sortOrder);
			    break;
			default:
				break;
			}
		}
	
	@Override
	public Cursor getGroups(boolean excludeMyContacts, boolean excludeStarred) {
	    // With both flags false, the selection is an empty string with no arguments, and every
	    // group is returned.
	    StringBuilder where = new StringBuilder();
	    ArrayList<String> params = new ArrayList<String>(2);

	    if (excludeMyContacts) {
	    	where.append(Groups.TITLE + " != ?");
	    	params.add("System Group: My Contacts");
	    }
	    if (excludeStarred) {
	        // The joining "and" is needed only when the first condition was written.
	        if(excludeMyContacts){
				where.append(" and ");
			}
	        where.append(Groups.TITLE + " != ?");
	        params.add("Starred in Android");
	    }

	    return mContext.getContentResolver().query(Groups.CONTENT_URI,
	            GROUPS_PROJECTION,
	            where.toString(), 
	            params.toArray(new String[params.size()]), null);
	}

	
	/**
	 * @see ContactAccess#isStarred(ContactHandle)
	 */
	@Override
	public boolean isStarred(ContactHandle a_ContactHandle) {
		// A null handle fails the assertion instead of returning false.
		Assert.assertNotNull(a_ContactHandle);
		
		Cursor cursor = mContext.getContentResolver()
			.query(a_ContactHandle.getRawContactBasedUri(), 
					new String[] {Contacts.STARRED}, 
					null, null, null);
		// With no row or no cursor, the contact reads as not starred.
		int starred = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				starred = cursor.getInt(0);
			}
		    cursor.close();
		}
		return starred>0;
	}
	
	/**
	 * @see ContactAccess#setStarred(ContactHandle,boolean)
	 */
	@Override
	public boolean setStarred(ContactHandle a_ContactHandle, boolean a_Favorite) {
		boolean ret = false;
		
		// Only a positive raw contact id is written to. The method reports success only when
		// exactly one row changed.
		if (a_ContactHandle != null && a_ContactHandle.RawContactId > 0 ) {
			ContentValues values = new ContentValues(1);
			values.put(RawContacts.STARRED, a_Favorite?1L:0L);
			
			int count = mContext.getContentResolver().update(
					a_ContactHandle.getRawContactBasedUri(), 
					values, 
					null, null);
			ret = (count == 1);
		}
		
		return ret;
	}
	
	
	@Override
	public boolean setContactStarred(ContactHandle a_ContactHandle, boolean a_Favorite) {
		boolean ret = false;
		
		// Stars or unstars every raw contact of the aggregate. It succeeds if at least one row
		// changed.
		if (a_ContactHandle != null && a_ContactHandle.ContactId > 0 ) {
			ContentValues values = new ContentValues(1);
			values.put(RawContacts.STARRED, a_Favorite?1L:0L);
			
			int count = mContext.getContentResolver().update(
					RawContacts.CONTENT_URI, 
					values, 
					RawContacts.CONTACT_ID + "=" + a_ContactHandle.ContactId, 
					null);
			ret = (count > 0);
		}
		
		return ret;
	}
	
	
	@Override
	public ContactHandle getContactHandleWithPhoneNumber(String a_Number) {
		if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "ContactAccess20 - getContactHandleWithPhoneNumber a_Number "+a_Number);
		ContactHandle oContactIds = ContactAccessFactory.createEmpty();
		// An empty number or "-1" means no number, and a fresh empty handle is returned.
		if (TextUtils.isEmpty(a_Number) || a_Number.equals("-1"))
		{
			return oContactIds;
		}
		 // The number becomes a path segment, so it is encoded first.
		 Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(a_Number));
		 Cursor oCursor = mContext.getContentResolver().query(uri,
		            new String[] { Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME },
		            null, null, null);		
		if (oCursor != null)
		{
			if (oCursor.moveToFirst()) {
				do {
					oContactIds.ContactId = oCursor.getLong(0);
					oContactIds.LookupKey = oCursor.getString(1);
					oContactIds.setContext(mContext, false);
					oContactIds.setRawContactId();
				} while (oCursor.moveToNext() && oContactIds.isEmpty());				
				oCursor.close();
			} else {
				oCursor.close();
			}
		}
		
		return oContactIds;
	}

	
	@Override
	public ContactHandle getContactHandleWithPhoneNoPrefix(String a_Number) {
		// On no match this returns the mEmptyContactHandle field itself rather than a copy, so a
		// caller that changes it changes later empty results too.
		ContactHandle oContactIds = mEmptyContactHandle;
		if (TextUtils.isEmpty(a_Number) || a_Number.equals("-1"))
		{
			return oContactIds;
		}
		
		// Matches numbers ending with a_Number, ignoring spaces and dashes
		Cursor phonesCursor = mContext.getContentResolver().query(
			ContactsContract.Data.CONTENT_URI,
	       	PROJECTION_ID,
	       	" replace(replace(" + ContactsContract.Data.DATA1 + ", ' ', ''), '-', '') LIKE ?",
	       	new String[] {"%" + a_Number},
	       	null
		);
		
		if (phonesCursor != null)
		{
			if (phonesCursor.moveToFirst()) {
				oContactIds = ContactAccessFactory.createEmpty();
				oContactIds.ContactId = phonesCursor.getLong(0);
				oContactIds.RawContactId = phonesCursor.getLong(1);
				oContactIds.LookupKey = phonesCursor.getString(2);
				oContactIds.setContext(mContext, false);				
			}
			phonesCursor.close();
		}

		return oContactIds;
	}
	
	@Override
	public ContactHandle getContactHandleWithIm(String a_Im) {
		ContactHandle oContactIds = mEmptyContactHandle;
		// a_Im must equal DATA1 exactly among IM rows. The first matching row wins.
		Cursor oCursorIm = mContext.getContentResolver().query(
			ContactsContract.Data.CONTENT_URI,
	       	PROJECTION_ID,
	       	ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.DATA1 + "=?",
	       	new String[] {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, a_Im},
	       	null
		);
		if (oCursorIm != null)
		{
			if (oCursorIm.moveToFirst()) {
	
				oContactIds = ContactAccessFactory.createEmpty();
				oContactIds.ContactId = oCursorIm.getLong(0);
				oContactIds.RawContactId = oCursorIm.getLong(1);
				oContactIds.LookupKey = oCursorIm.getString(2);
				oContactIds.setContext(mContext, false);				
			}
			oCursorIm.close();
		}
		
		
		return oContactIds;
	}

	/**
	 * @see ContactAccess#queryBirthdays()
	 */
	@Override
	public Cursor queryBirthdays() {
		
		final String[] projection = new String[] { Data.CONTACT_ID, Event.START_DATE };
		final String[] selection = new String[] { Event.CONTENT_ITEM_TYPE, String.valueOf(Event.TYPE_BIRTHDAY) };
		return mContext.getContentResolver().query(
				Data.CONTENT_URI, 
				projection,								
				Data.MIMETYPE + "=? and " + Event.TYPE + "=?",
				selection, 
				null);
	}

	/**
	 * @see ContactAccess#getCount(ContactAccount a_Account)
	 * @param a_Account
	 * @return
	 */
	@Override
	public int getCount(ContactAccount a_Account){
		Cursor cur;		
		  if(a_Account == null)
		  {
			  cur= queryContactList(null);//for all accounts
		  }else
		  {
			  cur= queryContactListByAccount(a_Account);
		  }
		  
		  int count = 0;
		  // An empty cursor counts as 0. The cursor is closed in every case where one was
		  // returned.
		  if (cur != null && cur.moveToFirst())
		  {
			  count = cur.getCount();
		  }
		  if(cur != null)
		  {
			  cur.close();
		  }
		return count;		
	}
	/**
	 * @see ContactAccess#getCount()
	 */
	@Override
	public int getCount() {
		Cursor cur = queryContactList(null);
		int count = 0;
		if(cur != null && cur.moveToFirst()){
			count = cur.getCount();
		}
		if(cur != null){
			cur.close();
		}
		return count;
	}

	/**
	 * @see ContactAccess#hasPhoneNumber(ContactHandle)
	 */
	@Override
	public boolean hasPhoneNumber(ContactHandle a_ContactHandle) {
		boolean ret = false;
		
		if (a_ContactHandle != null && a_ContactHandle.ContactId > 0) {
			Uri oUriIn = ContentUris.withAppendedId(Contacts.CONTENT_URI, a_ContactHandle.ContactId);
			Cursor oCursor = mContext.getContentResolver().query(oUriIn, new String[] {Contacts.HAS_PHONE_NUMBER}, null, null, null);
			
			if (oCursor != null)
			{	
				if (oCursor.moveToFirst()) {
					if (oCursor.getInt(0) == 1)
					{
						ret = true;
					}
					else {
						ret = false;
					}
				}
				oCursor.close();
			}			
		}else {
			if (AppConfig.DEBUG) Log.e("MOBILEBACKUP", "ContactAccess20 - Contact id:"+(a_ContactHandle != null ? String.valueOf(a_ContactHandle.ContactId) : "null"));
			ret =  false;
		}
		
		return ret;
	}

	/**
	 * @see ContactAccess#isContactExist(ContactHandle)
	 */
	@Override
	public boolean isContactExist(ContactHandle a_ContactHandle) {
		boolean ret = false;
		
		if (a_ContactHandle == null) {
			if (AppConfig.DEBUG) Log.e("MOBILEBACKUP", "ContactAccess20 - isContactExist FAILED a_ContactHandle null");
		} else if (a_ContactHandle.RawContactId < 0) {
			if (AppConfig.DEBUG) Log.w("MOBILEBACKUP", "ContactAccess20 - isContactExist FAILED a_ContactHandle.RawContactId :" + a_ContactHandle.RawContactId);
		} else {
			if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "ContactAccess20 - isContactExist a_ContactHandle.ContactId :" + a_ContactHandle.ContactId);
			if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "ContactAccess20 - isContactExist a_ContactHandle.RawContactId :" + a_ContactHandle.RawContactId);
			
			// Raw contacts marked as deleted do not count as existing
			Cursor oCursor = mContext.getContentResolver().query(a_ContactHandle.getRawContactBasedUri(), new String[] {RawContacts._ID}, RawContacts.DELETED + "=0", null, null);
			try{
				ret = oCursor != null && oCursor.moveToNext();
			}
			finally{
				if(oCursor != null){
					oCursor.close();
				}
			}
		}
		
		return ret;
	}

	
	/**
	 * @see ContactAccess#resetTimesContacted()
	 */
	@Override
	public int resetTimesContacted() {
		ContentValues oContentValues = new ContentValues(1);
		oContentValues.put(ContactsContract.Contacts.TIMES_CONTACTED, 0);
		
		// Clears TIMES_CONTACTED on every contact and returns the number of rows changed.
		return mContext.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, oContentValues, null, null);
	}

	/**
	 * @see ContactAccess#queryPerfectMatches(Set,String[])
	 */
	@Override
	public Cursor queryPerfectMatches(Set<Long> alreadyMatchedContacts,
			String[] displayNames) {
		final int len = displayNames.length;
		// The capacity is only an initial size guess of 20 characters per name. A null
		// displayNames throws here.
		StringBuilder whereClause = new StringBuilder(len*20);

		// An empty set produces "not in ()", which SQLite accepts and treats as true for every
		// row, so no contact is excluded.
		whereClause.append(ContactsContract.Contacts._ID).append(" not in (")
				.append(TextUtils.join(",", alreadyMatchedContacts)).append(")");

		if (len > 0) {
			whereClause.append(" AND ");
			whereClause.append("( ");
			for (int i = 0; i < len; i++) {
				if (i != 0)
					whereClause.append(" or ");
				whereClause.append(ContactsContract.Contacts.DISPLAY_NAME);
				whereClause.append(" collate binary ");
				whereClause.append("='");
				// Each name is written between single quotes through doubleQuote rather than bound
				// as an argument, so doubleQuote must escape any quote inside the name. "collate
				// binary" makes the match exact and case-sensitive.
				doubleQuote(whereClause, displayNames[i]);
				whereClause.append("'");
			}
			whereClause.append(")");
		}

		if (AppConfig.DEBUG)
			Log.d("MOBILEBACKUP", "ContactAccess20 - whereClause="
					+ whereClause);

		String colId = ContactsContract.Contacts._ID;
		String colDisplayName = ContactsContract.Contacts.DISPLAY_NAME;

		String[] projections = new String[] { colId, colDisplayName };

		return mContext.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI,
				projections,
				whereClause.toString(),
				null,
				ContactsContract.Contacts.DISPLAY_NAME +" collate binary ASC");
	}

	@Override
	public Cursor queryPartialMatches(Set<Long> alreadyMatchedContacts) {
		
		// All contacts not matched yet
        String where = ContactsContract.Contacts._ID + " not in ("
                + TextUtils.join(",", alreadyMatchedContacts)
                + ")";

        String colId = Contacts._ID;
        String colDisplayName = Contacts.DISPLAY_NAME;
        
        String[] projections = new String[] { colId, colDisplayName };
        String sortBy = Contacts.DISPLAY_NAME + " ASC";
        return mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                projections,
                where,
                null,
                sortBy);
	}

}
