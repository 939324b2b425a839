package com.dalvato.sync.client.pim;

/**
 * Creates the list of additional PIM stores a contact list merges into its contacts.
 */
public interface IListAdditionalPIMFactory {

    ListIAdditionalPIM newListIAdditionalPIM();
}
