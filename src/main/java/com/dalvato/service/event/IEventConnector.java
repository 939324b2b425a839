package com.dalvato.service.event;

import android.content.Context;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactHandle;

/**
 * Contact resolution and change callbacks of the event sync connectors (BFeedConnector,
 * BMessageConnector). A connector whose getIEventConnector() returns null does without them.
 */
public interface IEventConnector {
	/**
	 * Return the handle of the contact a server contact id (GUID) stands for
	 * @return the handle, empty when the contact is unknown
	 */
	ContactHandle getContactHandle(Context a_Context, long a_ContactGuid, ContactAccess a_ContactAccess);

	/**
	 * Return the server contact id (GUID) of a local contact
	 * @return the GUID, 0 when the contact has none
	 */
	long getContactGUID(Context a_Context, long a_RawContactId);

	/**
	 * Called once an event received from the server has been inserted (a_Event.Id is its row)
	 */
	void onInsertEntry(Context a_Context, TEvent a_Event);

	/**
	 * Called once an event received from the server has replaced its row (a_Event.Id)
	 */
	void onUpdateEntry(Context a_Context, TEvent a_Event);
}
