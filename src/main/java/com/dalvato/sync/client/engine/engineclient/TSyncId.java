package com.dalvato.sync.client.engine.engineclient;

/**
 * The TSyncId describes a synchronized item. It contains:
 * <ul>
 * <li>(<code>_id</code>) the unique identifier for an item,</li>
 * <li>(<code>_parentId</code>) the parent identifier,</li>
 * <li>(<code>_hashcode</code>) the current hash code,</li>
 * <li>(<code>_modificationDate</code>) the modification
 * date of the item,</li>
 * <li>(<code>_folder</code>) if the item is a
 * folder,</li>
 * <li>(<code>_inFilter</code>) true if the item is
 * in filter (no filter seems to be <code>true</code>)
 * <li>(<code>_parameters</code>) the item parameters
 * <li>(<code>_state</code>) the state of the item (
 * <code>STATE_NO_CHANGE</code>, <code>STATE_NEW</code>,
 * <code>STATE_UPDATED</code>, <code>STATE_DELETED</code>).
 */
public class TSyncId {

    /**
     * The item has not changed.
     */
    public static final int STATE_NO_CHANGE = 0;

    /**
     * The item has been added locally.
     */
    public static final int STATE_NEW = 1;

    /**
     * The item has been updated (modified) locally.
     */
    public static final int STATE_UPDATED = 2;

    /**
     * The item has been deleted locally.
     */
    public static final int STATE_DELETED = 3;

    /**
     * The item has been truncated locally.
     */
    public static final int STATE_TRUNCATED = 4;
    
    /**
     * Every constructor starts an item at STATUS_ON_SERVER. setStatus is the only way to change
     * it.
     */
    public static final int STATUS_ON_SERVER = 0;
    
    public static final int STATUS_FAILED = 1;
    
    public String _id;

    protected String _parentId;

    protected long _modificationDate;

    public long _hashcode;
    
    protected boolean _folder;

    protected boolean _inFilter;

    protected Object _parameters;

    public int _state;

    /**
     * Set only by the constructor that takes a_SyncId, or by direct assignment.
     */
    public String mSyncId;
    
    protected int mStatus;
    
    public boolean mUseServerId;
    
    /**
     * Create a new instance of <code>TSyncId</code> with
     * 
     * @param a_Id
     *            the unique identifier.
     * @param a_ParentId
     *            the parent id.
     * @param a_Hashcode
     *            the hash code.
     * @param a_Folder
     *            true if it is a folder, otherwise false.
     * @param a_InFilter
     *            true if in filter, otherwise false.
     * @param a_Parameters
     *            the item parameters.
     */
    public TSyncId(String a_Id, String a_ParentId, long a_Hashcode, boolean a_Folder, boolean a_InFilter, Object a_Parameters) {
        // Leaves _state at 0 (STATE_NO_CHANGE), the modification date at 0 and mSyncId null.
        _id = a_Id;
        _parentId = a_ParentId;
        _hashcode = a_Hashcode;
        _folder = a_Folder;
        _inFilter = a_InFilter;
        _parameters = a_Parameters;
        mStatus = TSyncId.STATUS_ON_SERVER;
    }

    /**
     * Stores a sync id instead of a parent id. _parentId and _parameters stay null and _state
     * stays STATE_NO_CHANGE.
     */
    public TSyncId(String a_Id, String a_SyncId, long a_Hashcode, boolean a_Folder, boolean a_InFilter) {
        _id = a_Id;
        mSyncId = a_SyncId;
        _hashcode = a_Hashcode;
        _folder = a_Folder;
        _inFilter = a_InFilter;
        mStatus = TSyncId.STATUS_ON_SERVER;
    }

    /**
     * Item constructors from here on always give a non-folder, in-filter item with no parent. Any
     * hashcode or date they don't take stays 0.
     */
    public TSyncId(String a_Id, Object a_Parameters) {
        _id = a_Id;
        _parentId = null;
        _folder = false;
        _inFilter = true;
        _parameters = a_Parameters;
        mStatus = TSyncId.STATUS_ON_SERVER;
    }

    public TSyncId(String a_Id, long a_ModificationDate, Object a_Parameters) {
        _id = a_Id;
        _parentId = null;
        _modificationDate = a_ModificationDate;
        _folder = false;
        _inFilter = true;
        _parameters = a_Parameters;
        mStatus = TSyncId.STATUS_ON_SERVER;
    }

    /**
     * @param a_Id
     * @param a_State
     * @param a_Parameters
     */
    public TSyncId(String a_Id, int a_State, Object a_Parameters) {
        // The only constructor that sets _state; the value is not checked against the STATE_
        // constants.
        _id = a_Id;
        _parentId = null;
        _folder = false;
        _inFilter = true;
        _parameters = a_Parameters;
        _state = a_State;
        mStatus = TSyncId.STATUS_ON_SERVER;
    }
    
    /**
     * No parameters: getParameters returns null for this item.
     */
    public TSyncId(String a_Id, long a_ModificationDate, long a_Hashcode) {
        _id = a_Id;
        _parentId = null;
        _modificationDate = a_ModificationDate;
        _hashcode = a_Hashcode;
        _folder = false;
        _inFilter = true;
        mStatus = TSyncId.STATUS_ON_SERVER;
    }
    
    /**
     * Get the id.
     * 
     * @return the unique identifier associated with the record.
     */
    public String getId() {
        return _id;
    }

    /**
     * Get the parent id.
     * 
     * @return the parent identifier.
     */
    public String getParentId() {
        return _parentId;
    }

    /**
     * Set the parent id.
     * 
     * @param a_ParentId
     *            the parent id of the record.
     */
    public void setParentId(String a_ParentId) {
        _parentId = a_ParentId;
    }

    /**
     * Set the current hashcode.
     * 
     * @param a_HashCode
     *            the new current hashcode of the record.
     */
    public void setHashcode(long a_HashCode) {
        _hashcode = a_HashCode;
    }

    /**
     * Get the current hashcode.
     * 
     * @return the current hashcode.
     */
    public long getHashcode() {
        return _hashcode;
    }

    /**
     * Set the new modification date.
     * 
     * @param a_ModificationDate
     *            the new modification date.
     */
    public void setModificationDate(long a_ModificationDate) {
        _modificationDate = a_ModificationDate;
    }

    /**
     * Get the modification date of the record.
     * 
     * @return the modification date of the record.
     */
    public long getModificationDate() {
        return _modificationDate;
    }

    /**
     * Test if the record is a folder.
     * 
     * @return true if it is a folder, otherwise false.
     */
    public boolean isFolder() {
        return _folder;
    }

    /**
     * Test if the record is in the filter.
     * 
     * @return <code>true</code> if the TSyncId is in the filter, otherwise
     *         <code>false</code>.
     */
    public boolean isInFilter() {
        return _inFilter;
    }

    /**
     * set the parameters
     */
    public void setParameters(Object a_Param) {
        _parameters = a_Param;
    }

    /**
     * Get the parameters.
     * 
     * @return the parameters.
     */
    public Object getParameters() {
        return _parameters;
    }

    /**
     * Get dirty state for the item.
     * 
     * @return the state of the item
     */
    public int getState() {
        return _state;
    }

    /**
     * Set a dirty state for the item.
     * 
     * @param a_NewState
     *            (STATE_NO_CHANGE, STATE_NEW, STATE_UPDATED, STATE_DELETED).
     */
    public void setState(int a_NewState) {
        // Any int is accepted. Only the STATE_ constants have a defined meaning.
        this._state = a_NewState;
    }

    public int getStatus() {
        return mStatus;
    }
    
    public void setStatus(int a_NewStatus) {
        this.mStatus = a_NewStatus;
    }

}
