package com.dalvato.sync.client.engine.pim.api;

import android.content.Context;
import android.net.Uri;

/**
 * Extra store for "faked" contact fields kept apart from the main contact data. Passing a null
 * array to getSupportedFields or getFields only returns the count, so callers can size the array
 * first and then fill it from aOffset. Each implementation reports its kind through getType. The
 * javadoc implies a working order: init with a context, load a contact by id, read or write its
 * values by field and value index, then save or delete.
 */
public interface IAdditionalPIM {

	/** Initialize the class context */
	void init(Context context);

	/** return the type of this class instance */
	int getType();

	/**
	 * Get the number of faked fields that this class is able to manage.
	 *
	 * @return the number of fields managed
	 */
	int supportedFieldsCount();

	/**
	 * Get the list of faked fields supported. It fills the argument array with the fields supported.
	 * if the argument is a null pointer it only returns the number of supported fields.
	 *
	 * @param aFields
	 *     an array of int that will be filled with all the fields ID supported.
	 *     if this parameter is null the method only returns the number of supported fields.
	 * @param aOffset
	 *     the position where this method must begin to fill the array supplied in argument.
	 * @return the number of fields supported
	 */
	int getSupportedFields(int[] aFields, int aOffset);

	/**
	 * Get the list of all the faked fields supported. It fills the argument array with the fields supported.
	 * if the argument is a null pointer it only returns the number of supported fields
	 *
	 * @param aFields
	 *     an array of int that will be filled with all the fields ID supported.
	 *     if this parameter is null the method only returns the number of supported fields.
	 * @param aOffset
	 *     the position where this method must begin to fill the array supplied in argument.
	 * @return the number of fields supported
	 */
	int getFields(int[] aFields, int aOffset);

	/**
	 * Return the number of value of a field.
	 *
	 * @param aField the field id for which to request the number of values
	 * @return the number of values for this field
	 */
	int countValues(int aField);

	/**
	 * Get the string array associated with the supplied holder field.
	 *
	 * @param aField the faked field to get
	 * @param aIndex the index of the value to get
	 * @return the array of string values associated with the supplied field.
	 *         That array can have different size according to the field to get.
	 */
  String[] getStringArray(int aField, int aIndex);

	/**
	 * Set the string array to the associated field.
	 *
	 * @param aField the faked field to set
	 * @param aAttributes the attributes of the field
	 * @param aIndex the "value index" of the faked field 
	 * @param aValues the string array to put in the faked field
	 */
  void setStringArray(int aField, int aAttributes, int aIndex, String[] aValues);

	/**
	 * Load the data of a contact.
	 *
	 * @param aId the Id of the contact to load
	 */
	void load(long aId);

	/**
	 * Save the contact
	 *
	 * @param aContactUri The URI of the contact PIM item
	 * @param aContactGroupId The GroupID of the contact
	 * @param aIsRawContactDeleted true if the raw contact has been deleted
	 */
	void save(Uri aContactUri, String aContactGroupId, boolean aIsRawContactDeleted);

	/**
	 * Delete a contact
	 * @param aId The id of the contact to delete
	 */
	void delete(long aId);
}
