/*
 * Enumerates every row of the People contacts table and yields one TSyncId per row. The
 * constructor runs getList at once and puts the cursor on the first row. nextElement loads a
 * BContact from the current row, builds the id, then advances, closing the cursor and dropping the
 * context when the rows run out. Fill mode 0 yields an id carrying the contact's hash instead of
 * the contact itself; any other mode yields the loaded contact.
 */
package com.dalvato.sync.client.pim16;

import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts.People;

import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;

import java.util.Enumeration;

public class ContactIdEnumeration implements Enumeration<TSyncId> {

    protected boolean _hasNext;
    protected Cursor _managedCursor;
    protected Context _context;
    protected BContactList _pimList;
    protected int mFillMode;
    protected IFields mFields;

    protected ContactIdEnumeration() {
    }

    /**
     * Shared with BContactList.count, so the count and the enumeration see the same rows in
     * People.DEFAULT_SORT_ORDER.
     */
    public static Cursor getList(Context context, BContactList pimList, String groupId) {
        Cursor cursor;
        // the group id does not filter the query
        cursor = context.getContentResolver().query(People.CONTENT_URI, BContact.projectionPeople, null, null,
                People.DEFAULT_SORT_ORDER);
        return cursor;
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
    public ContactIdEnumeration(Context context, BContactList pimList, int fillMode, IFields fields) {
        _context = context;
        _pimList = pimList;
        mFillMode = fillMode;
        mFields = fields;
        _managedCursor = getList(_context, pimList, pimList.getGroupId());
        if (_managedCursor.moveToFirst()) {
            _hasNext = true;
        } else {
            _hasNext = false;
            _managedCursor.close();
            _managedCursor = null;
            _context = null;
        }
    }

    /**
     * Returns -1 once the cursor has been released, that is after the last element or for an empty
     * result.
     */
    public int getCount() {
        return _managedCursor != null ? _managedCursor.getCount() : -1;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.util.Enumeration#hasMoreElements()
     */
    public boolean hasMoreElements() {
        return _hasNext;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.util.Enumeration#nextElement()
     */
    public TSyncId nextElement() {
        if (_hasNext && (_managedCursor != null)) {
            TSyncId item;
            if (mFillMode == 0) {
                BContact contact = BContact.createAndLoad(_context, _pimList, _managedCursor, mFields);
                long id = contact._id;
                // Mode 0 keeps only the id and BContact.hashCode, with 0L as the middle argument;
                // no contact object is kept in the TSyncId.
                long hash = contact.hashCode();
                item = new TSyncId(Long.toString(id), 0L, hash);
            } else {
                BContact contact = BContact.createAndLoad(_context, _pimList, _managedCursor, mFields);
                item = new TSyncId(Long.toString(contact._id), contact);

            }
            // Advancing only after createAndLoad matters because that call is handed the cursor
            // while it sits on the current row.
            _hasNext = _managedCursor.moveToNext();
            if (!_hasNext) {
                _managedCursor.close();
                _managedCursor = null;
                _context = null;
            }
            return item;
        }
        // Reached once the rows are used up: the method returns null rather than throwing
        // NoSuchElementException.
        return null;
    }
}
