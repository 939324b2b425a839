/*
 * Enumerates the raw contacts selected by getList as sync ids, one cursor row per nextElement
 * call. The constructor opens the cursor and moves to the first row. Each nextElement reads the
 * current row through BContact and then advances, closing the cursor and dropping the context as
 * soon as no row is left. A row that cannot become an id is skipped by advancing and then throwing
 * NoSuchElementException, so callers must catch it and keep looping while hasMoreElements is true.
 */
package com.dalvato.sync.client.pim20;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import com.dalvato.service.SyncAccountManager;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class RawIdEnumeration implements Enumeration<TSyncId> {
	protected boolean _hasNext;
	protected Cursor _managedCursor;
	protected Context _context;
	protected BContactList _pimList;
	protected int mFillMode;
	protected IFields mFields;
 
	/**
	 * The column order here fixes INDEX_ID, INDEX_STARRED and INDEX_VERSION below.
	 */
	private static final String[] PROJ_RAW_CONTACTS = new String[] {
		BaseColumns._ID,
		ContactsContract.RawContacts.STARRED,
		ContactsContract.RawContacts.VERSION
	};
	
	public static final int INDEX_ID = 0;
	public static final int INDEX_STARRED = 1;
	public static final int INDEX_VERSION = 2;
	
	protected RawIdEnumeration() {
	}
	
	/**
	 * For an empty account, selects only rows whose account name and type are both null; otherwise
	 * it selects every row at the manager's raw URI. In both cases rows flagged deleted are
	 * excluded, and the result may be null.
	 */
	public static Cursor getList(Context a_Context, BContactList a_PimList) {
		SyncAccountManager lAccountManager = a_PimList.getSyncAccountManager();
		Cursor lCursor;
		if (lAccountManager.isEmptyAccount()) {
			lCursor = a_Context.getContentResolver().query(
					lAccountManager.getContactRawUri(),
					PROJ_RAW_CONTACTS,
					ContactsContract.RawContacts.ACCOUNT_NAME + " IS NULL AND "
					+ ContactsContract.RawContacts.ACCOUNT_TYPE + " IS NULL AND "
					+ ContactsContract.RawContacts.DELETED + "<>1",
					null, null);
		} else {
			lCursor = a_Context.getContentResolver().query(
					lAccountManager.getContactRawUri(),
					PROJ_RAW_CONTACTS,
					ContactsContract.RawContacts.DELETED + " <>1",
					null, null);
		}
		return lCursor;
	}
	
	public RawIdEnumeration(Context a_Context, BContactList a_PimList, int a_FillMode, IFields a_Fields) {
		_context = a_Context;
		_pimList = a_PimList;
		mFillMode = a_FillMode;
		mFields = a_Fields;

		_managedCursor =  getList(_context, a_PimList);
		// An empty or missing result ends the enumeration at once, so hasMoreElements is false
		// from the start.
		if (_managedCursor != null && _managedCursor.moveToFirst()) {
			_hasNext = true;
		} else {
			_hasNext = false;
			if (_managedCursor != null) {
				_managedCursor.close();
			}
			_managedCursor = null;
			_context = null;
		}
	}
	
	public int getCount() {
		// Returns -1 once the cursor has been closed or was never opened, so the count is not
		// available after iteration ends.
		return (_managedCursor != null) ? _managedCursor.getCount() : -1;
	}

	@Override public boolean hasMoreElements() {
		return _hasNext;
	}

	@Override
	public TSyncId nextElement() {
		TSyncId lReturnValue = null;

		// Once the rows are exhausted, this returns null instead of throwing.
		if ((_hasNext == true) && (_managedCursor != null)) {
			// fill mode 0: only id and version are read
			if (mFillMode == 0) {
				lReturnValue = BContact.getVersionAndId(_context, _pimList, _managedCursor);
						
				// A non-positive id skips the row: the cursor advances before the throw, so the
				// next call sees the following row.
				if (Long.valueOf(lReturnValue._id) <= 0) {
					_hasNext = _managedCursor.moveToNext(); 
					if (_hasNext == false) {
						_managedCursor.close();
						_managedCursor = null;
						_context = null;
					}
					throw new NoSuchElementException("No editable RawContact associated to the contact");
				}
			} else {
				// Any other fill mode loads the whole contact from the current row with mFields,
				// and its raw contact id becomes the sync id string.
				try {
					BContact lContact = BContact.createAndLoad(_context, _pimList, _managedCursor, mFields);
					lReturnValue = new TSyncId(Long.toString(lContact._rawContactId), lContact);
				} catch (PIMException e) {
					_hasNext = _managedCursor.moveToNext(); 
					if (_hasNext == false) {
						_managedCursor.close();
						_managedCursor = null;
						_context = null;
					}
					throw new NoSuchElementException(e.getMessage());
				}
			} 
			
			// Advancing here, after a successful read, keeps the cursor positioned on the row that
			// the next call will return.
			_hasNext = _managedCursor.moveToNext(); 
	
			if (_hasNext == false) {
				_managedCursor.close();
				_managedCursor = null;
				_context = null;
			}
		}

		return lReturnValue;
	}
	
}
