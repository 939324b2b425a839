package com.dalvato.sync.client.engine.pim.api;

/**
 * An item of a <code>PIMList</code>: a set of fields, each holding one or more indexed values
 * with attributes. The add methods append a value and throw <code>FieldFullException</code> when
 * the field holds no more values; an index out of range throws
 * <code>IndexOutOfBoundsException</code>.
 */
public interface PIMItem {

	/** @return the list this item belongs to */
	PIMList getPIMList();

	/**
	 * Write the item to its list.
	 * @param fields the supported fields, null for a new item
	 * @throws PIMException if the item could not be written
	 */
	void commit(IFields fields) throws PIMException;

	/** @return the fields holding at least one value */
	int[] getFields();

	int countValues(int field);

	void removeValue(int field, int index);

	int getAttributes(int field, int index);

	byte[] getBinary(int field, int index);

	int getInt(int field, int index);

	long getDate(int field, int index);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);

	boolean getBoolean(int field, int index);

	void addInt(int field, int attributes, int value);

	void addDate(int field, int attributes, long value);

	void addString(int field, int attributes, String value);

	void addStringArray(int field, int attributes, String[] value);

	void addBoolean(int field, int attributes, boolean value);

	void addBinary(int field, int attributes, byte[] value, int offset, int length);

	void setBinary(int field, int index, int attributes, byte[] value, int offset, int length);

	void setInt(int field, int index, int attributes, int value);

	void setDate(int field, int index, int attributes, long value);

	void setString(int field, int index, int attributes, String value);

	void setStringArray(int field, int index, int attributes, String[] value);

	void setBoolean(int field, int index, int attributes, boolean value);

	void addToCategory(String category);

	void removeFromCategory(String category);

	String[] getCategories();

	int maxCategories();

	boolean isModified();

	/** @return the identifier of the item in its list */
	String getId();

	/** @return the identifier given by the server */
	String getUid();
}
