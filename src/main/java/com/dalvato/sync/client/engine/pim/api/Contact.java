package com.dalvato.sync.client.engine.pim.api;

/**
 * A contact of a <code>ContactList</code>.
 */
public interface Contact extends PIMItem {

	/** @return the index of the preferred value of the field, -1 if none */
	int getPreferredIndex(int field);
}
