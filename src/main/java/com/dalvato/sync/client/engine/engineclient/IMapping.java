package com.dalvato.sync.client.engine.engineclient;

import java.util.Iterator;

/**
 * Mapping of local ids to server ids.
 *
 */
public interface IMapping {

    /**
     * Retrieve local id associated to a server id.
     *
     * @param a_ServerId ServerId to retrieve.
     *
     * @return Id of an entry read from the database.
     */
    TSyncId get(String a_ServerId);

    /**
     * Test whether a mapping exists.
     *
     * @param a_LocalId Id to look for.
     * @return True if the mapping exists
     */
    boolean exist(String a_LocalId);

    /**
     * Retrieve local id associated to a server id and then removes the mapping.
     *
     * @param a_ServerId ServerId to retrieve.
     *
     * @return Id of an entry read from the database.
     */
    TSyncId getAndRemove(String a_ServerId);

    /**
     * Delete a mapping matching a given local reference.
     *
     * @param a_ItmRef LocalId to remove.
     */
    void delete(final TSyncId a_ItmRef);

    /**
     * Delete a mapping matching a given server id.
     *
     * @param a_ServerId to remove.
     */
    void removeWithValue(String a_ServerId);

    /**
     * Simply remove a mapping id.
     *
     * @param a_ItmRef the reference of the mapping to remove
     * @param a_isForFolder Mapping is for folder.
     */
    void delete(final TSyncId a_ItmRef, final boolean a_isForFolder);

    /**
     * Add a mapping to the table.
     *
     * @param a_ItmRef Reference to register as "mapped".
     */
    void add(final TSyncId a_ItmRef);

    /**
     * Add a mapping to the table.
     *
     * @param a_ItmRef Reference to register as "mapped".
     * @param a_LocalIdChanged Indicates whether localId has changed or not.
     */
    void add(final TSyncId a_ItmRef, final boolean a_LocalIdChanged);


    /**
     * Update the item id of a mapping entry identified by its sync id.
     *
     * @param itemId The item id
     * @param syncId The sync id
     * @param dbType The database type
     * @param status The status of the mapping
     */
    void update(final String itemId, final String syncId, final int dbType, final int status);

    /**
     * Update the fields of a mapping.
     *
     * @param a_ItmRef
     */
    void update(final TSyncId a_ItmRef);

    /**
     * Update the fields of a mapping.
     *
     * @param a_ItmRef Reference to update
     * @param a_LocalIdChanged Indicates whether localId has changed.
     */
    void update(final TSyncId a_ItmRef, final boolean a_LocalIdChanged);

    /**
    * Mark a mapping as unchanged.
    *
    * @param a_ItmRef
    */
    void setUnchanged(final TSyncId a_ItmRef);

    /**
     * Clear all mappings in the table.
     */
    void removeAll();

    /**
     * Returns true if the Internal Mapping Table doesn't contain any mapping.
     *
     * @return True if the mapping table is empty.
     */
    boolean isEmpty();

    /**
     * Retrieve the item id associated with a sync id.
     *
     * @return The item id.
     */
    String getItemIdWithSyncId(String a_serverId);

    /**
     * Retrieve last start sync date associated with the current mapping database.
     *
     * @return value of the last start sync date.
     */
    long getLastStartSyncDate();

    /**
     * Retrieve last end sync date associated with the current mapping database.
     *
     * @return the last end sync date.
     */
    long getLastEndSyncDate();

    /**
     * Last added/modified entries.
     *
     * @return Iterator on the last added/modified entries.
     */
    Iterator<TSyncId> getLastEntries();

    /**
     * Store the last end sync date.
     *
     * @param a_Date The last end sync date in milliseconds
     */
    void setLastEndSyncDate(long a_Date);

    /**
     * Store the last start sync date.
     *
     * @param a_Date The start sync date in milliseconds
     */
    void setLastStartSyncDate(long a_Date);

    /**
     * Load the internal mapping table.
     */
    void load();

    /**
     * Save the internal mapping table.
     */
    void save();

    /**
     * Dump the mapping table.
     */
    void dump();

    /**
     * Commit mapping.
     */
    void commit();

    /**
     * Commit mapping.
     *
     * @param a_ForChar
     */
    void commit(String a_ForChar);
}
