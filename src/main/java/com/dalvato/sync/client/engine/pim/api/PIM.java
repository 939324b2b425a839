package com.dalvato.sync.client.engine.pim.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

/**
 * The <code>PIM</code> class is an abstract class acting as a factory for
 * <code>PIMList</code>s. <code>PIMList</code>s define the top level
 * container of PIM items (<code>PIMItem</code>s) and has a finite number of
 * <code>PIMItem</code>s in it. The top level container is of the categories:
 * <UL>
 *  <LI>Contact - used for personal contact lists (e.g., a phone book list).</LI>
 *  <LI>Event - used for event lists (e.g., a calendar list).</LI>
 *  <LI>ToDo - used for to do lists (e.g., a task list).</LI>
 * </UL>
 * <p>
 * This class is also a factory for <code>PIMItem</code>s when they are read
 * in from or written out to serial format.
 */
public abstract class PIM {
	/**
	 * The PIM list types
	 */ 
	public static final int CONTACT_LIST = 0;

	/**
	 * The PIM list types
	 */ 
	public static final int EVENT_LIST = 1;

	/**
	 * The PIM list types
	 */ 
	public static final int TODO_LIST = 2;

	/**
	 * The <code>PIM</code> Access mode - The package will only read the item. 
	 */
	public static final int READ_ONLY = 1;

	/**
	 * The <code>PIM</code> Access mode - The package will only write the item. 
	 */
	public static final int WRITE_ONLY = 2;

	/**
	 * The <code>PIM</code> Access mode - The package will read and write the item. 
	 */
	public static final int READ_WRITE = 3;

	/**
	 * Query the implementation for the names of the <code>PIMList</code>s that
	 * it supports.
	 *
	 * @param  type <code>PIMList</code> type
	 * @return an array containing the names of the <code>PIMList</code>s 
	 * supported by this implementation. Each name can be used with
	 * openPIMList() to obtain a <code>PIMList</code>.
	 */
	public abstract String[] listPIMLists(int type);

	/**
	 * Return a list of supported data formats for serialization
	 * (that is, conversion of
	 * <code>PIMItem</code>s to and from a text stream) for the defined list
	 * type.
	 *
	 * @param  listType <code>PIMList</code> type of item for the format
	 * @return        list of supported formats.
	 */
	public abstract String[] supportedSerialFormats(int listType);

	/**
	 * Open the default <code>PIMList</code> of the given type.
	 *
	 * @param pimListType the type of <code>PIMList</code> to open
	 * @param mode the mode in which the <code>PIMList</code> is used (opened)
	 * @return the opened <code>PIMList</code>
	 * @throws PIMException if the <code>PIMList</code> could not be opened
	 */
	public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

	/**
	 * Open a specific <code>PIMList</code>.
	 *
	 * @param pimListType the type of <code>PIMList</code> to open
	 * @param mode the mode in which the <code>PIMList</code> is used (opened)
	 * @param pimListName the name of <code>PIMList</code> to open
	 * @return the opened <code>PIMList</code>
	 * @throws PIMException if the <code>PIMList</code> could not be opened
	 */
	public abstract PIMList openPIMList(int pimListType, int mode, String pimListName) throws PIMException;

	/**
	 * Read <code>PIMItem</code>s from an <code>InputStream</code>.
	 * 
	 * @param  inputStream the InputStream with serialized format data
	 * @param dataFormat the data format - a <code>PIMList</code> supported format
	 * @return the items read  
	 * @throws PIMException if the serial input data is invalid or malformed
	 * @throws UnsupportedEncodingException if the named data format is not supported 
	 * @see #supportedSerialFormats(int)
	 */
	public abstract PIMItem[] fromSerialFormat(InputStream inputStream, String dataFormat) throws PIMException, UnsupportedEncodingException;

	/**
	 * Write a <code>PIMItem</code> to an <code>OutputStream</code>.
	 * 
	 * @param item the PIMItem to be converted
	 * @param outputStream An OutputStream to write the serialized data into
	 * @param dataFormat the data format that was returned from supportedSerialFormats()
	 * @param encoding the character coding set
	 * @exception PIMException if the serial output data is invalid
	 * @exception UnsupportedEncodingException if the named data format is not supported
	 * @see #supportedSerialFormats(int)
	 */
	public abstract void toSerialFormat(PIMItem item, OutputStream outputStream, String dataFormat,
										String encoding) throws PIMException, UnsupportedEncodingException;

	/**
	 * Register the native service.
	 * @param bundle The bundle in input.
	 * @param servicesManager The application Service manager.
	 * @param nSrv The native services.
	 */
	public abstract void init(Properties bundle, Map servicesManager, Map nSrv) throws PIMException;
}
