package com.dalvato.sync.client.engine.pim.api;

import com.dalvato.sync.client.engine.engineclient.TSyncId;

import java.util.Enumeration;

/**
 * The <code>PIMList</code> interface defines the behaviour of a container for PIM
 * items (<code>PIMItem</code>s). The <code>PIMList</code> container is of one
 * of three types: contact, event or to do. A <code>PIMList</code> can contain
 * at most one type of <code>PIMItem</code>: the one matching the <code>PIMList</code>
 * type.
 * For example, a list of type contact cannot contain a to do item.
 * 
 */
public interface PIMList {
	/**
	 * Identifier for "uncategorized" category
	 */
	String UNCATEGORIZED = "";

	/**
	 * Set the group context in which the application will work with.
	 * @param group the group which must be considered for the session
	 */
	public void setGroupId(String group);

	/**
	 * Get the name of this <code>PIMList</code>.
	 * @return the name of this <code>PIMList</code>
	 */
	public String getName();

	/**
	 * Mode to return identifiers through ids(MODE_ID, fields).
	 */
	int MODE_ID = 0;

	/**
	 * Mode to return contact ids through ids(MODE_CONTACT, fields).
	 */
	int MODE_CONTACT = 1;

	/**
	 * Returns all the identifiers according to the mode.
	 * @param mode
	 * @param fields
	 * @throws PIMException
	 */
	Enumeration<TSyncId> ids(int mode, IFields fields) throws PIMException;

	/**
	 * Query the PIMlist for a particular item.
	 * @param id the ID to search for
	 * @param caller boolean if the client is inside PIM implementation
	 * @param fields the interface to the supported fields
	 * @return the requested item
	 */
	PIMItem getItem(long id, boolean caller, IFields fields);

	/**
	 * Return an <code>Enumeration</code> listing all of the <code>PIMItem</code>s
	 * in this <code>PIMList</code>.
	 * @return an <code>Enumeration</code> containing all of the <code>PIMItem</code>s
	 * @exception PIMException call could not be completed due to an I/O error or an error
	 * within the implementation.
	 */
	Enumeration<PIMItem> items() throws PIMException;

	/**
	 * Return an <code>Enumeration</code> listing all of the <code>PIMItem</code>s
	 * matching the input string in this PIMList.
	 * @param category The string to match
	 * @return an <code>Enumeration</code> containing the matching <code>PIMItem</code>s
	 * @exception PIMException call could not be completed due to an I/O error or an error
	 * within the implementation.
	 */
	Enumeration<PIMItem> items(String category) throws PIMException;

	/**
	 * Return an <code>Enumeration</code> listing all of the <code>PIMItem</code>s
	 * matching this <code>matchingItem</code> in this <code>PIMList</code>.
	 * @return an <code>Enumeration</code> containing all of the <code>PIMItem</code>s
	 * @exception PIMException call could not be completed due to an I/O error or an error
	 * within the implementation.
	 */
	Enumeration<PIMItem> items(PIMItem matchingItem) throws PIMException;

	/**
	 * Return an <code>Enumeration</code> listing all of the <code>PIMItem</code>s
	 * containing the input category in this PIMList.
	 * @param category The category of the items to return
	 * @return an <code>Enumeration</code> containing the <code>PIMItem</code>s of the category
	 * @exception PIMException call could not be completed due to an I/O error or an error
	 * within the implementation.
	 */
	Enumeration<PIMItem> itemsByCategory(String category) throws PIMException;

	/**
	 * Return the number of <code>PIMItem</code>s in this <code>PIMList</code>.
	 * @return the number of items in the <code>PIMList</code>.
	 */
	public int count();

	/**
	 * Return the array of all supported field IDs of this <code>PIMList</code>.
	 * @return the integer array of all supported field IDs
	 */
	public int[] getSupportedFields();

	/**
	 * Return the maximum number of times a field may be repeated.
	 * @param field the field to check
	 * @return the integer indicating the maximum number of repeated values.
	 */
	public int maxValues(int field);

	/**
	 * Return the field name string for the given field.
	 * @param field the tag of the entry to get
	 *
	 * @return The field name string for the given field.
	 */
	public String getFieldLabel(int field);

	/**
	 * Return the data type for the given field.
	 * @param field the field data to check
	 *
	 * @return the data type for the given field
	 */
	public int getFieldDataType(int field);

	/**
	 * Return the array of all supported attributes for a given <code>field</code>
	 * ID.
	 *
	 * @param field the field ID to get the attributes of
	 * @return an integer array of all of the supported attributes of the field
	 */
	public int[] getSupportedAttributes(int field);

	/**
	 * Return the String array label of the given field value at the
	 * given index.
	 *
	 * @param field the field to check
	 * @param index the array index of a multiple-entry field
	 *
	 * @return the String array label of the given field value
	 */
	public String getArrayElementLabel(int field, int index);

	/**
	 * Return a label for a field's attribute.
	 *
	 * @param attribute the attribute entry to get the label for
	 *
	 * @return the String label of the attribute
	 */
	public String getAttributeLabel(int attribute);

	/**
	 * Return the number of array elements for a given multiple-entry field.
	 *
	 * @param field a valid field of one of the multiple-entry fields
	 *
	 * @return the number of defined elements in this field's array
	 */
	public int stringArraySize(int field);

	/**
	 * Return the array of supported indices for a given array field ID.
	 *
	 * @param field the field to check
	 *
	 * @return the array containing the supported indices for this field
	 */
	public int[] getSupportedArrayElements(int field);

	/**
	 * Return true if the field id is supported on this <code>PIMList</code>,
	 * false otherwise.
	 * @param field the field ID to check
	 *
	 * @return true if the field is supported, false otherwise
	 */
	public boolean isSupportedField(int field);

	/**
	 * Return true if the attribute of the field is supported, false otherwise.
	 * @param field the field ID to check
	 * @param attribute the attribute to check
	 *
	 * @return true if this field's attribute is supported, false otherwise
	 */
	public boolean isSupportedAttribute(int field, int attribute);

	/**
	 * Return true if the array element of the field is supported, false otherwise.
	 * @param field the field ID to check
	 * @param arrayElement the array element to check
	 *
	 * @return true if this field's array element is supported, false otherwise
	 */
	public boolean isSupportedArrayElement(int field, int arrayElement);

	/**
	 * Return true if a client of this <code>PIMList</code> can reliably detect
	 * modifications to the contents of the list.
	 *
	 * @return true if modifications can be detected.
	 */
	public boolean supportDetectionModifications();

	/**
	 * Close the <code>PIMList</code> object. This is to be done when the
	 * application is finished using the <code>PIMList</code> data,
	 * and wishes to perform any necessary cleanup procedures.
	 * @exception PIMException call could not be completed due to an I/O error or an error
	 * within the implementation.
	 */
	public void close() throws PIMException;

	/**
	 * Return the categories of this list.
	 * 
	 * @return the array of category string.
	 */
	public String[] getCategories();

	/**
	 * Return true if the given string is a category of this list.
	 *
	 * @param category the name of the category
	 *
	 * @return true if it is a category, false otherwise
	 */
	public boolean isCategory(String category);

	/**
	 * Return the maximum number of category allowed.
	 *
	 * @return the maximum number of category
	 */
	public int maxCategories();

	/**
	 * Add a category. 
	 *
	 * @param category the name of category to add
	 */
	public void addCategory(String category);

	/**
	 * Remove a category.
	 *
	 * @param category the name of category to remove.
	 * @param removeItems the flag to automatically remove all item in this category if true, false to not remove
	 */
	public void deleteCategory(String category, boolean removeItems);

	/**
	 * Rename a category
	 *
	 * @param currentName the name of category to rename
	 * @param newName the new name of the category
	 */
	public void renameCategory(String currentName, String newName);

	/** Indicates if phone numbers without type are managed. */
	public void setManageEmptyPhoneType(boolean bManageEmptyPhoneType);

	/**
	 * Indicates if we reverse or not the formatted name.
	 * 
	 * @param bFlag
	 *            true to NOT reverse.
	 */
	public void setDontReverseFormattedName(boolean bFlag);

	/** Get the state for reversing the formatted name. */
	public boolean getDontReverseFormattedName();

	/**
	 * Delete an item given its id.
	 * @param id the ID of the item to delete
	 */
	public void delete(String id);
	
	/**
	 * Return the database Id
	 */
	public int getDbId();
	
	/**
	 * Return additional database specific parameters
	 * @return  a specific parameter
	 */
	public Object getParameters();
}
