/*
 * Walks the raw contacts of the account returned by the list's getAccount and turns each row into
 * a TSyncId for the sync engine. The constructor runs the query at once and puts the cursor on the
 * first row. hasMoreElements reports whether a current row exists. nextElement reads that row,
 * loads a BContact from it through BContact.createAndLoad, then advances the cursor. Fill mode 0
 * asks only for rows flagged deleted or dirty and tags each id with a state code; any other mode
 * loads every row not flagged deleted. The cursor is closed and the context dropped as soon as the
 * rows run out.
 */
package com.dalvato.sync.client.pim.adapter20;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class ContactIdEnumeration implements Enumeration<TSyncId> {

	/**
	 * Column order here fixes the INDEX_ constants below; reordering this array without them makes
	 * the getLong and getInt reads in nextElement pick the wrong columns.
	 */
	private static final String[] PROJ_RAW_CONTACTS = new String[] { RawContacts._ID, RawContacts.SYNC1,
		RawContacts.DIRTY, RawContacts.DELETED, RawContacts.STARRED, RawContacts.VERSION };

	public static final int INDEX_ID = 0;
	public static final int INDEX_SYNC1 = 1;
	public static final int INDEX_DIRTY = 2;
	public static final int INDEX_DELETED = 3;
	public static final int INDEX_STARRED = 4;
	public static final int INDEX_VERSION = 5;

	protected boolean _hasNext;
	protected Cursor _managedCursor;
	protected Context mContext;
	protected BContactList mPimList;
	protected int mFillMode;
	protected IFields mFields;

	protected ContactIdEnumeration() {
	}

	/**
	 * Counts the account's raw contacts with an empty projection and no selection, so this query
	 * does not filter out rows flagged deleted or dirty; a null cursor yields 0.
	 */
	public static int getCount(Context context, BContactList pimList) {
		int result = 0;

		Account account = pimList.getAccount();

		// The account name and type query parameters restrict the provider to rows of that one
		// account.
		Uri uri = RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();

		Cursor c = context.getContentResolver().query(uri, new String[0], null, null,
				null);
		if (c != null) {
			result = c.getCount();
			c.close();
		}

		return result;
	}

	/**
	 * Instantiates a new contact id enumeration.
	 * 
	 * @param context
	 *            The context.
	 * @param pimList
	 *            the pim list
	 * @param fillMode
	 *            the fill mode
	 * @param fields
	 *            The list of fields to load.
	 */
	public ContactIdEnumeration(Context context, BContactList pimList, int fillMode,
			IFields fields) {

		Account account = pimList.getAccount();

		Uri uri = RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();

		mContext = context;
		mPimList = pimList;
		mFillMode = fillMode;
		mFields = fields;

		// Mode 0 selects only rows whose DELETED or DIRTY value is above 0; any other mode selects
		// every row whose DELETED value is below 1, whatever its dirty flag.
		if (mFillMode == 0) {
			_managedCursor = mContext.getContentResolver().query(uri,
					PROJ_RAW_CONTACTS, RawContacts.DELETED + ">0 OR " + RawContacts.DIRTY
							+ ">0", null, null);
		} else {
			_managedCursor = mContext.getContentResolver().query(uri,
					PROJ_RAW_CONTACTS, RawContacts.DELETED + "<1", null, null);
		}

		// An empty result releases the cursor and context at once, so nextElement on such an
		// instance returns null without touching the cursor.
		if (_managedCursor.moveToFirst()) {
			_hasNext = true;
		} else {
			_hasNext = false;
			_managedCursor.close();
			_managedCursor = null;
			mContext = null;
		}
	}

	/**
	 * Delegates to the list's own count, not to the static getCount above, so the two can be
	 * computed by different queries.
	 */
	public int getCount() {
		return mPimList.count();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Enumeration#hasMoreElements()
	 */
	@Override
	public boolean hasMoreElements() {
		return _hasNext;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Enumeration#nextElement()
	 */
	public TSyncId nextElement() {

		TSyncId item = null;

		// Once the rows are used up, _managedCursor is null and the method returns null instead of
		// throwing.
		if (_hasNext && _managedCursor != null) {

			if (mFillMode == 0) {
				long rawContactId = _managedCursor.getLong(INDEX_ID);
				// check if rawcontact is deleted
				int intDeleted = _managedCursor.getInt(INDEX_DELETED);
				if (intDeleted > 0) {
					// create a syncId with state deleted
					item = new TSyncId(Long.toString(rawContactId), 3,
							null);
				}
				// else check if rawcontact was already synchronized
				else {
					// A SYNC1 value above 0 picks state 2, otherwise 1; for example, a dirty row
					// with SYNC1 = 0 yields TSyncId(id, 1, contact).
					int intSync1 = _managedCursor.getInt(INDEX_SYNC1);

					try {
						BContact contact = BContact.createAndLoad(mContext, mPimList,
								_managedCursor, mFields);
						if (intSync1 > 0) {
							item = new TSyncId(Long.toString(rawContactId),
									2, contact);
						} else {
							item = new TSyncId(Long.toString(rawContactId),
									1, contact);
						}
					} catch (PIMException e) {
						// On a load failure the cursor is still advanced before throwing, so the
						// caller can catch the exception, skip the bad row and keep calling
						// nextElement; if it was the last row, the cursor is also closed here.
						_hasNext = _managedCursor.moveToNext();
						if (!_hasNext) {
							_managedCursor.close();
							_managedCursor = null;
							mContext = null;
						}
						throw new NoSuchElementException(e.getMessage());
					}
				}
			} else { // load the full contact
				try {
					BContact contact = BContact.createAndLoad(mContext, mPimList, _managedCursor,
							mFields);
					item = new TSyncId(Long.toString(contact._rawContactId),
							contact);
				} catch (PIMException e) {
					_hasNext = _managedCursor.moveToNext();
					if (!_hasNext) {
						_managedCursor.close();
						_managedCursor = null;
						mContext = null;
					}
					throw new NoSuchElementException(e.getMessage());
				}
			}

			// Advancing only after createAndLoad matters because that call is handed the cursor
			// while it sits on the current row.
			_hasNext = _managedCursor.moveToNext();

			if (!_hasNext) {
				_managedCursor.close();
				_managedCursor = null;
				mContext = null;
			}
		}
		return item;
	}
}
