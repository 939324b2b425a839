package com.dalvato.sync.client.engine.pim.api;

/**
 * A <code>PIMList</code> of contacts.
 */
public interface ContactList extends PIMList {

	/** @return a new contact, not yet written to the list */
	Contact createContact();

	/** @return a copy of the given contact belonging to this list */
	Contact importContact(Contact contact);

	void removeContact(Contact contact) throws PIMException;

	/** Store the identifier given by the server for the contact <code>id</code> */
	void updateContactUID(String id, String serverUid);

	/** Delete the data kept apart from the list for the contact <code>id</code> */
	void deleteContactExtraInfo(String id);
}
