package com.dalvato.contact;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccount20;
import com.dalvato.account.ContactAccountAccess20;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContactAccess20 extends ContactAccess {

	@Override
	public void registerContactBroadcastReceiver(BroadcastReceiver a_Receiver) {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP", "ContactAccess20 - Registering broadcast receiver for contact creation, update, deletion");
		}
		IntentFilter lIntentFilter = new IntentFilter(ACTION_CREATE_CONTACT);
		lIntentFilter.addAction(ACTION_UPDATE_CONTACT);
		lIntentFilter.addAction(ACTION_DELETE_CONTACT);
		try{
			lIntentFilter.addDataType("vnd.android.cursor.item/contact");
		}
		catch (IntentFilter.MalformedMimeTypeException e){
			throw new AssertionError(e);
		}
		mContext.registerReceiver(a_Receiver, lIntentFilter);
	}
	
	@Override
	public boolean isPhoneAvailableInQueries() {
		return false;
	}

	@Override
	public String[] getUnsubscribedContactPhones(String a_ServiceName) {
		String[] r = null;
		// The outer condition has no mimetype filter, so any data row whose data2 is 2 is
		// returned. The subquery drops every raw contact that owns an IM row with data5 equal to 7
		// and data1 ending in the service name.
		String l_Where = "data2=2 and raw_contact_id not in ( select raw_contact_id from data where mimetype='vnd.android.cursor.item/im' and data5=7 and data1 like ? )";
		Cursor l_PhoneContactCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String [] { ContactsContract.Data.DATA1 }, 
				l_Where, new String[] { "%" + a_ServiceName }, null);
		
		if (l_PhoneContactCursor != null) {
			if (l_PhoneContactCursor.moveToFirst()) {
				r = new String[l_PhoneContactCursor.getCount()];
				StringBuilder l_ServiceJidBuilder = new StringBuilder();
				int l_Index = 0;
				do {
					// One builder is reused for every row, so it must be emptied before each new
					// address.
					if (l_ServiceJidBuilder.length() > 0) l_ServiceJidBuilder.delete(0, l_ServiceJidBuilder.length());
					String l_Number = l_PhoneContactCursor.getString(0);
					l_ServiceJidBuilder.append(getJID(l_Number));
					// With a null or empty service name the bare number is stored, with no "@"
					// suffix.
					if ((a_ServiceName != null) && !TextUtils.isEmpty(a_ServiceName)) {
						l_ServiceJidBuilder.append("@");
						l_ServiceJidBuilder.append(a_ServiceName);
					}
					r[l_Index] = l_ServiceJidBuilder.toString();
					if (AppConfig.DEBUG) {
						Log.d("MOBILEBACKUP", "ContactAccess20 - getUnsubscribedContactPhones: " + l_Index + " generated jid " + l_ServiceJidBuilder.toString());
					}
					l_Index++;
				}
				while(l_PhoneContactCursor.moveToNext() && (l_Index < r.length));
				l_PhoneContactCursor.close();
			}
			else {
				// An empty result returns null rather than an empty array, just as a null cursor
				// does.
				if (AppConfig.DEBUG) Log.e("MOBILEBACKUP", "ContactAccess20 - getUnsubscribedContactPhones: could not move to first in cursor");
				l_PhoneContactCursor.close();
				r = null;
			}
		}
		return r;
	}

	@Override
	public int deleteAllContacts(ContactAccount a_Account) {
		int r = 0;
		StringBuilder l_Selection = new StringBuilder();
		// A null or empty account deletes nothing and returns 0, so the selection can never cover
		// every account.
		if ((a_Account == null) || (a_Account.isEmpty())) {
			if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "ContactAccess20 - deleteAllContacts : mAccountName and mAccountType empty");
			return r;
		}
		l_Selection.append(ContactsContract.RawContacts.ACCOUNT_NAME);
		l_Selection.append("='");
		l_Selection.append(a_Account.name);
		l_Selection.append("'");
		l_Selection.append(" AND ");
		l_Selection.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
		l_Selection.append("='");
		l_Selection.append(a_Account.type);
		l_Selection.append("'");
		if (AppConfig.DEBUG) Log.e("MOBILEBACKUP", "ContactAccess20 - deleteAllContacts : selection.toString() " + l_Selection.toString());
		// The sync adapter flag makes the provider remove the rows outright instead of only
		// flagging them as deleted.
		Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,"true")
				.build();

		r = mContext.getContentResolver().delete(rawContactUri, l_Selection.toString(), null);
		// Zero means no raw contact of this account existed or none was removed; the count is
		// still returned.
		if (r <= 0) {
			if (AppConfig.DEBUG) Log.e("MOBILEBACKUP", "ContactAccess20 - deleteAllContacts : delete FAILED");
		}
		return r;
	}


	public Map<ContactHandle, ContactFieldsIterator> getFieldsByAccount(ContactHandle a_ContactHandle, long a_FieldsKinds) {
		
		ContactAccountAccess20 contactAccountAccess = new ContactAccountAccess20(mContext);
		Cursor c = mContext.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME },
				ContactsContract.RawContacts.CONTACT_ID + "=" + a_ContactHandle.ContactId,
				null,
				ContactsContract.RawContacts._ID);
		
		// Map is used to keep rawContactId and account order
		Map<ContactHandle, ContactFieldsIterator> res = new LinkedHashMap<ContactHandle, ContactFieldsIterator>(c.getCount());
		while( c.moveToNext() ) {
			Long rawContactId = c.getLong(0);
			String accountType = c.getString(1);
			String accountName = c.getString(2);
			// Each raw contact gets its own account object, with read-only status taken from its
			// account type.
			ContactAccount account = new ContactAccount20(mContext, accountName, accountType, contactAccountAccess.isReadOnly(accountType));
			account.setFullDataDescriptor();
			
	    	// The handle keeps the aggregate contact id and adds this raw contact id, so fields
	    	// are read per raw contact.
	    	ContactHandle contactHandle = ContactAccessFactory.create(a_ContactHandle.ContactId, rawContactId.longValue());
	    	contactHandle.mContactAccount = account;
	    	res.put(contactHandle, getFields(contactHandle, a_FieldsKinds));
		}
		c.close();
		return res;
	}


	public ContactHandle createEmptyRawContact(ContactAccount account) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
		values.put(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
		// Only the account columns are set, so the new raw contact has no data rows yet.
		Uri rawContactUri = mContext.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
		return ContactAccessFactory.create(mContext, rawContactUri);
	}

	
	
	/**
	 * Every ordered pair gets its own operation, so n ids give n*(n-1) operations; 3 ids give 6.
	 * Fewer than two ids give an empty batch.
	 */
	public void joinAggregate(Long[] rawContactIds) {

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // Build join operations between every pair of raw contacts
        for (int i = 0 ; i < rawContactIds.length ; i++) {
            for (int j = 0 ; j < rawContactIds.length ; j++) {
                if (i != j)
                    buildJoinContactDiff(operations, rawContactIds[i], rawContactIds[j]);
            }
        }

        // Apply batch
        try {
			// A failed batch is only logged, and the caller is not told.
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (RemoteException e) {
			Log.e("MOBILEBACKUP", "ContactAccess20 - joinAggregate", e);
		} catch (OperationApplicationException e) {
			Log.e("MOBILEBACKUP", "ContactAccess20 - joinAggregate", e);
		}
	}
	
	/**
	 * Build join operation between two contacts
	 */
	private void buildJoinContactDiff(ArrayList<ContentProviderOperation> operations, long rawContactId1, long rawContactId2) {
	   // Aggregation exceptions are set through an update on this URI, not an insert.
	   ContentProviderOperation.Builder builder = ContentProviderOperation
	         .newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
	   builder.withValue(ContactsContract.AggregationExceptions.TYPE,
	         ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
	   builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1,
	         rawContactId1);
	   // The ID of the second raw contact is an actual ID, not a back reference.
	   builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2,
	         rawContactId2);
	   operations.add(builder.build());
	}

	
	/**
	 * Add a contact to My contacts Group in case of Google Account
	 */
	public void addToGroupGoogleMyContacts(ContactHandle contactHandle, ContactAccount contactAccount) {
		// Only accounts of type "com.google" are handled; any other account is left unchanged.
		if ("com.google".equals(contactAccount.type)) {

			// Put contact in "My Contacts" group if Google contact
			ContentResolver cr = mContext.getContentResolver();
			Cursor c = cr.query(ContactsContract.Groups.CONTENT_URI,
					new String[] { ContactsContract.Groups._ID },
					ContactsContract.Groups.ACCOUNT_TYPE + "='" + contactAccount.type + "'" +
							" and " + ContactsContract.Groups.ACCOUNT_NAME + "='" + contactAccount.name + "'" +
							" and " + ContactsContract.Groups.SYSTEM_ID + "='Contacts'",
							null,
							null);
			// With no such group nothing is inserted.
			if (c.moveToFirst()) {
				long myGroupsId = c.getLong(0);
				ContentValues values = new ContentValues(3);
				values.put(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(contactHandle.RawContactId));
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, Long.valueOf(myGroupsId));
				cr.insert(ContactsContract.Data.CONTENT_URI, values);
			}
			c.close();
		}
	}
	
	
	/**
	 * @see com.dalvato.contact.ContactAccess#supportVcard()
	 */
	@Override
	public boolean supportVcard() {
		return true;
	}
	
	
	/**
	 * @see com.dalvato.contact.ContactAccess#supportQuickContact()
	 */
	@Override
	public boolean supportQuickContact() {
		return true;
	}
	
	
	/**
	 * @see com.dalvato.contact.ContactAccess#sendAsVcard(com.dalvato.contact.ContactHandle)
	 */
	@Override
	public void sendAsVcard(ContactHandle a_ContactHandle) {
		if ( (a_ContactHandle != null) && (!a_ContactHandle.isEmpty()) && (mContext != null)){
			// Share the contact as a vCard through its vCard URI
			Uri oContactVcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, a_ContactHandle.LookupKey);
			
			final Intent i = new Intent(android.content.Intent.ACTION_SEND);
			// The wildcard type lets any share target be offered; the vCard itself is reached
			// through the stream URI.
			i.setType("*/*");
			i.putExtra(Intent.EXTRA_STREAM, oContactVcardUri);
			mContext.startActivity(Intent.createChooser(i, null));
		}
		else {
			if (AppConfig.DEBUG) Log.e("MOBILEBACKUP","ContactAccess20 - sendAsVcard invlaid contact handle");
		}
	}


	/*
	 * @see com.dalvato.contact.ContactAccess#showQuickContact(android.view.View, com.dalvato.contact.ContactHandle)
	 */
	@Override
	public void showQuickContact(View a_Target, ContactHandle a_ContactHandle) {
		if ( (a_ContactHandle != null) && (!a_ContactHandle.isEmpty()) && (mContext != null)) {
			// The lookup URI joins the contact id and lookup key, so the provider can still
			// resolve the contact if the id alone no longer matches.
			ContactsContract.QuickContact. showQuickContact(mContext, a_Target, ContactsContract.Contacts.getLookupUri(a_ContactHandle.ContactId, a_ContactHandle.LookupKey), ContactsContract.QuickContact.MODE_MEDIUM, null);
		}
		else {
			if (AppConfig.DEBUG) Log.e("MOBILEBACKUP","ContactAccess20 - showQuickContact invlaid contact handle");
		}
			
	}
	
	/**
	 * @see com.dalvato.contact.ContactAccess#getPhotoData(long)
	 */
	@Override
	public byte[] getPhotoData(long a_PhotoId) {
		byte[] r = null;
		// The id is a data row id, not a contact id.
		Cursor photoCursor = mContext.getContentResolver().query(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, a_PhotoId) , new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
		if (photoCursor != null) {
			// A missing row or a null photo column both return null.
			if (photoCursor.moveToFirst() && (!photoCursor.isNull(0))) {
				r = photoCursor.getBlob(0);
			}
			photoCursor.close();
		}
		return r;
	}

	/**
	 * Builds one field from the current row of a data cursor.
	 */
	public static class ContactField20 extends ContactAccess.ContactField {

		public ContactField20(Cursor a_Cursor, Uri a_Uri) {

			// Column 0 is the row id, 1 the mimetype, 2 the primary flag, 13 the blob and 14 the
			// raw contact id; columns 3 onward are the data columns.
			String l_Mime = a_Cursor.getString(1);
			this.RawContactId = a_Cursor.getLong(14);
			
			if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				// Each kind is a distinct power of two: 1, 2, 4, 8, 16, 32, 64, 128, 256, 512,
				// 1024 and 2048.
				this.Kind = 128;
				this.Data1 = a_Cursor.getString(3);
				this.Data2 = a_Cursor.getString(4);
				this.Data3 = a_Cursor.getString(5);
				this.Data4 = a_Cursor.getString(6);
				this.Data5 = a_Cursor.getString(7);
				this.Data6 = a_Cursor.getString(8);
				this.Data7 = a_Cursor.getString(9);
				this.Data8 = a_Cursor.getString(10);
				this.Data9 = a_Cursor.getString(11);
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				this.Kind = 64;
				// The type is stored raw here, not converted as for phone, email or postal.
				this.Type = a_Cursor.getInt(4);
				this.Data1 = a_Cursor.getString(3);
				this.Data2 = a_Cursor.getString(5);
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				this.Kind = 8;
				this.Type = toContactAccessType(this.Kind, a_Cursor.getInt(4));
				this.Label = a_Cursor.getString(5);
				this.Data1 = a_Cursor.getString(3);
				this.Data2 = a_Cursor.getString(6);
				this.Data3 = a_Cursor.getString(7);
				this.Data4 = a_Cursor.getString(8);
				this.Data5 = a_Cursor.getString(9);
				this.Data6 = a_Cursor.getString(10);
				this.Data7 = a_Cursor.getString(11);
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				this.Kind = 32;
				this.Data1 = a_Cursor.getString(3);
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				this.Kind = 16;
				this.Type = toContactAccessType(this.Kind, a_Cursor.getInt(4));
				this.Data1 = a_Cursor.getString(3);
				this.Label = a_Cursor.getString(5);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.Id = a_Cursor.getLong(0);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				this.Kind = 1;
				this.Label = a_Cursor.getString(5);
				this.Data1 = a_Cursor.getString(3);
				this.Type = toContactAccessType(this.Kind, a_Cursor.getInt(4));
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				this.Kind = 2;
				this.Label = a_Cursor.getString(5);
				this.Data1 = a_Cursor.getString(3);
				this.Data2 = a_Cursor.getString(6);
				this.Data3 =  a_Cursor.getString(7);
				this.Data4 = a_Cursor.getString(8);
				this.Data5 = a_Cursor.getString(9);
				this.Data6 = a_Cursor.getString(10);
				this.Data7 = a_Cursor.getString(11);
				this.Data8 = a_Cursor.getString(12);
				this.Type = toContactAccessType(this.Kind, a_Cursor.getInt(4));
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				this.Kind = 4;
				this.Data1 = a_Cursor.getString(3);
				// Column 7 is two places after data3 at column 5, which makes it data5.
				this.Protocol = toContactAccessProtocol(a_Cursor.getInt(7));
				this.Data3 = a_Cursor.getString(8);
				this.Label = a_Cursor.getString(5);
				this.Type = toContactAccessType(this.Kind, a_Cursor.getInt(4));
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				this.Kind = 256;
				this.Blob = a_Cursor.getBlob(13);
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				this.Kind = 512;
				this.Type = a_Cursor.getInt(4);
				this.Data1 = a_Cursor.getString(3);
				this.Data2 = a_Cursor.getString(5);
				this.Id = a_Cursor.getLong(0);
				this.IsPrimary = (a_Cursor.getInt(2) == 1);
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			else if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_Mime)) {
				// Birthdays get their own kind; every other event type shares kind 2048.
				if (a_Cursor.getInt(4) == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
					this.Kind = 1024;
				}
				else {
					this.Kind = 2048;
				}
				this.Type = a_Cursor.getInt(4);
				this.Data1 = a_Cursor.getString(3);
				this.Label = a_Cursor.getString(5);
				this.Id = a_Cursor.getLong(0);
				// Events never set IsPrimary.
				this.FieldUri = ContentUris.withAppendedId(a_Uri, this.Id);
			}
			
			// An unknown mimetype leaves Kind at 0, with only RawContactId set.
			if (this.Kind == 0) {
				if (AppConfig.DEBUG) Log.w("MOBILEBACKUP_SRV","ContactAccess20 - ContactField20 unknown mimeType "+l_Mime);
			}
		}
	}
	
	/**
	 * Walks a data cursor and closes it as soon as no row is left.
	 */
	public class ContactFieldsIterator20 implements ContactFieldsIterator {

		private Uri mUri; 
		private Cursor mCursor;
		private boolean mHasNext;
		public ContactFieldsIterator20(Cursor a_Cursor, Uri a_Uri) {
			this.mCursor = a_Cursor;
			this.mUri = a_Uri;
			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					this.mHasNext = true;
				}
				else {
					// An empty cursor is closed at once, so getCount then returns 0.
					this.mHasNext = false;
					mCursor.close();
					mCursor = null;
				}
			}
			else {
				this.mHasNext = false;
			}
		}
		@Override
		public void close() {
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = null;
		}
		@Override
		public int getCount() {
			int r = 0;
			if (mCursor != null) {
				r = mCursor.getCount();
			}
			return r;
		}
		@Override
		public boolean hasNext() {
			return this.mHasNext;
		}
		@Override
		public ContactField next() {
			ContactField r = null;
			if (this.mHasNext) {
				// The field is read from the current row before the cursor moves on.
				ContactField20 l_ContactField20 = new ContactField20(this.mCursor, this.mUri);
				r = l_ContactField20;
				this.mHasNext = false;
				if (this.mCursor != null) {
					this.mHasNext = this.mCursor.moveToNext();
					// After the last row the cursor is closed, and later calls to next return
					// null.
					if (this.mHasNext == false) {
						mCursor.close();
						mCursor = null;
					}
				}
			}
			return r;
		}
		@Override
		public void remove() {
		}
	}
	
	
	
	private class TDataType
	{
		public String Label;
		public String Data1;
		public String Data2;
		public String Data3;
		public String Data4;
		public String Data5;
		public String Data6;
		public String Data7;
		public int Type;
	}
	
}
