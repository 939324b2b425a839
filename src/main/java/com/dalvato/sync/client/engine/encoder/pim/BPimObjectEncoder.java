/*
 * Converts between a PIM item and the generic vObject encoder. encode and decode store the item in
 * _pimItem before delegating to the inherited encode() and decode(), so the accessors here read
 * from or write to that item. The CLASS field is stored as an int, but it is exchanged as the text
 * PRIVATE, PUBLIC or CONFIDENTIAL, mapped through the three class values given to the constructor.
 * Date conversion in both directions branches on whether the device reports supporting only GMT
 * time, only local time, or neither. Readers return 0 or null when no item is set, while writers
 * need _pimItem set beforehand.
 */
package com.dalvato.sync.client.engine.encoder.pim;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.FieldFullException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.engine.pim.api.UnsupportedFieldException;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.OutputStream;
import java.util.Date;

public class BPimObjectEncoder extends BVObjectEncoder {

	/**
	 * Holds the item currently being encoded or decoded. Each encode or decode call replaces it,
	 * so one encoder instance works on one item at a time.
	 */
	protected PIMItem _pimItem;
	protected PIMList _pimList;
	/**
	 * _classIndex is the field id of the CLASS field; the other three are the int values that
	 * field stores for each class text.
	 */
	protected int _classIndex, _classPrivateIndex, _classPublicIndex, _classConfidentialIndex;

	private static final String CLASS_PRIVATE = "PRIVATE";
	private static final String CLASS_PUBLIC = "PUBLIC";
	private static final String CLASS_CONFIDENTIAL = "CONFIDENTIAL";
    	
	public BPimObjectEncoder(
			PIMList a_PimList ,
    		String a_VObjectHeader,
    		String a_VObjectFooter, 
    		int a_ClassIndex, 
    		int a_ClassPrivateIndex, 
    		int a_ClassPublicIndex, 
    		int a_ClassConfidentialIndex) {
    	super(a_VObjectHeader, a_VObjectFooter) ;
    	_pimList = a_PimList;
    	_classIndex = a_ClassIndex;
    	_classPrivateIndex = a_ClassPrivateIndex;
    	_classPublicIndex = a_ClassPublicIndex;
    	_classConfidentialIndex = a_ClassConfidentialIndex;
    }

    protected String get(
    		int a_FieldType,
    		int a_FieldId, 
    		int a_Index) 
   		throws SyncException {

    	// Only the CLASS field is routed to getClassField, so it yields its text form rather than
    	// the inherited handling.
    	return (a_FieldId == _classIndex) ?
    			getClassField(a_Index) :
    			super.get(a_FieldType, a_FieldId, a_Index);
    }

    protected int getItemType(){
    	return -1;
    }
    
    protected int[] getFilledFields() {
    	return (_pimItem == null) ? null : _pimItem.getFields();
    }

	protected void removeField(int fld) 
	{
		if (_pimItem != null) 
		{
			try
			{ 
			// The count is read once up front; index 0 is removed each time, e.g. three values
			// lead to three removals at index 0. A failed removal is logged and the loop goes on.
			int nbValues = _pimItem.countValues(fld);
					for(int i=0; i < nbValues; i++) 
					{
						try
						{
							_pimItem.removeValue(fld, 0);
						}
						catch(Exception e) 
						{
							if (AppConfig.DEBUG)
								BSyncDBLogger.debug("Exception while removing field : " + _pimList.getFieldLabel(fld));
						}
					}
			} catch(Exception e) 
			{
				if (AppConfig.DEBUG)
					BSyncDBLogger.debug("Exception while removing field");
			}
		}
	}

	protected int getFieldType(int a_FieldId) {
		int dataType = _pimList.getFieldDataType(a_FieldId);
		// A data type outside 0 to 5 leaves the result at 0.
		int type = 0;
		// Maps the PIM data type to the encoder value type
		switch(dataType) 
		{
		case 0 : 
			type = 1;
			break;
		case 1 :
			type = 6;
			break;
		case 2 :
			type = 3;
			break;
		case 3 :
			type = 2;
			break; 
		case 4 :
			type = 4;
			break;
		case 5 :
			type = 5;
			break;
		}
		return type;
	}

	protected int countValues(int a_FieldId) {
		return (_pimItem == null) ? 0 : _pimItem.countValues(a_FieldId);
	}

	protected int getAttributes(int a_FieldId, int a_Pos) {
    	return (_pimItem == null) ? 0 : _pimItem.getAttributes(a_FieldId, a_Pos);
    }

	protected byte[] getBinary(int a_FieldId, int a_Pos)  {
		return (_pimItem == null) ? null : _pimItem.getBinary(a_FieldId, a_Pos);
	}

	protected int getInt(int a_FieldId, int a_Pos) {
    	return (_pimItem == null) ? 0 : _pimItem.getInt(a_FieldId, a_Pos);
    }

	protected long getDate(int a_FieldId, int a_Pos) {
		long res = 0;
		if(_pimItem != null) 
		{
			if( AppConfig.DEBUG )
				BSyncDBLogger.debug("the field "+ a_FieldId + " returns the date "+ _pimItem.getDate(a_FieldId, a_Pos));
			// In debug builds the date is read twice, once for the log line and once for the
			// result.
			res = _pimItem.getDate(a_FieldId, a_Pos);
		}
		return res;
	}

	protected String getString(int a_FieldId, int a_Pos) {
		return (_pimItem == null) ? null : _pimItem.getString(a_FieldId, a_Pos);
	}

	protected String[] getStringArray(int a_FieldId, int a_Pos) {
		return (_pimItem == null) ? null : _pimItem.getStringArray(a_FieldId, a_Pos);
	}

	protected String getBoolean(int a_FieldId, int a_Pos) {
		// Returns the text "true" or "false", or null when no item is set.
		return (_pimItem == null) ? null : String.valueOf(_pimItem.getBoolean(a_FieldId, a_Pos));
	}

	protected void setInt(int a_FieldId, int a_AttributesId, String a_Value)  {
    	// The CLASS field bypasses integer parsing because its incoming value is text that
    	// setClassField maps to an int.
    	if(a_FieldId == _classIndex) 
    	{    
    		setClassField(a_AttributesId, a_Value);
    	} 
    	else if(a_Value != null && a_Value.length() != 0) 
    	{
    		// This parse sits outside the try, so a NumberFormatException from non-numeric text
    		// reaches the caller; only FieldFullException is caught below.
    		int intValue = Integer.parseInt(a_Value);
    		try 
    		{
    			_pimItem.addInt(a_FieldId, a_AttributesId, intValue);
    		} catch(FieldFullException e) 
    		{
    			if (AppConfig.DEBUG)
    				BSyncDBLogger.debug(e);
    		}
    	}
    }
    
    /**
	 * Convert a string in UTC format to a Date object, depending on whether the client supports GMT format or local time format
	 * @param a_Value the UTC date string
	 * @return the converted date
	 */
	protected Date UTCToDate(String a_Value)
	{
		// GMT-only is tested first, so a device reporting both capabilities is handled as GMT-only
		// here.
		if(DeviceFactory.getInstance().supportsOnlyGmtTime())
		{
			return BUtils.UTCToDate(a_Value, true, false);
		}
		else if(DeviceFactory.getInstance().supportsOnlyLocalTime())
		{
			return  BUtils.UTCToDate(a_Value, false, true); 
		}
		else
		{
			return BUtils.UTCToDate(a_Value, false, false);
		}
	}

	protected void setDate(int a_FieldId, int a_AttributesId, String a_Value)  {

		if(a_Value != null && a_Value.length() != 0) {
			// Null or empty text adds nothing. The try below catches only exceptions thrown by
			// addDate, not by this conversion.
			long date = UTCToDate(a_Value).getTime();
			
			try {
				_pimItem.addDate(a_FieldId, a_AttributesId, date);

				if( AppConfig.DEBUG )
					BSyncDBLogger.debug("date of field "+a_FieldId+"/"+getFieldName(a_FieldId)+" set to "+date);

			} catch(FieldFullException e) {
    			if (AppConfig.DEBUG)
    				BSyncDBLogger.debug(e);
			}catch(IllegalArgumentException e) {
    			if (AppConfig.DEBUG)
    				BSyncDBLogger.debug(e);
			}catch(UnsupportedFieldException e) {
    			if (AppConfig.DEBUG)
    				BSyncDBLogger.debug(e);
			}
		}
	}

	protected void setString(int a_FieldId, int a_AttributesId, String a_Value) {

		if(a_Value != null && a_Value.length() != 0) {
			try 
			{
				_pimItem.addString(a_FieldId, a_AttributesId, a_Value);
			} catch(FieldFullException e) 
			{
				try{
					// When the field cannot take another value, the new text overwrites the value
					// at index 0 instead. If that also fails, the error is printed to standard
					// output.
					_pimItem.setString(a_FieldId, 0, a_AttributesId, a_Value);
				}catch(Exception e1){
					System.out.println("encoder.pim.BPimObjectEncoder.java.setString --> setString() failed with Excn: "+e1);
				}
    			if (AppConfig.DEBUG){
    				BSyncDBLogger.debug("Max nb of values reached for field " + a_FieldId + " attributes " + a_AttributesId);
    				BSyncDBLogger.debug(e);
    			}
			}
		}
	}

	protected void setStringArray(int a_FieldId, int a_AttributesId, String[] a_Values) 
	{
		// The array is stored only if at least one element is non-null and non-empty.
		boolean bValid = false;
		if(a_Values != null) 
		{
			for(int i = 0; i < a_Values.length; i++) 
			{
				if(a_Values[i] != null && a_Values[i].length() > 0) 
				{
					bValid = true;
					break;
				}
			}
		}
		if(bValid) 
		{
			// The stored array always has the list's size for this field. Extra input elements are
			// dropped, and missing or empty ones become null. For example, size 3 and input {"a",
			// ""} give {"a", null, null}. A size of 0 or less stores nothing.
			int size = _pimItem.getPIMList().stringArraySize(a_FieldId);
			if(size > 0) 
			{
				String[] data = new String[size];
				for(int i = 0; i < size; i++) 
				{
					if(i < a_Values.length && a_Values[i] != null && a_Values[i].length() > 0) 
					{
						data[i] = a_Values[i];
					} 
					else 
					{
						data[i] = null;
					}
				}
				try 
				{
					_pimItem.addStringArray(a_FieldId, a_AttributesId, data);
				} catch(FieldFullException e) 
				{
					if (AppConfig.DEBUG)
						BSyncDBLogger.debug("Max nb of values reached for field " + a_FieldId + " attributes " + a_AttributesId);
				}
			}
		}
	}

	protected void setBoolean(int a_FieldId, int a_AttributesId, String a_Value) 
	{
		if(a_Value != null && a_Value.length() != 0) {
			try 
			{
				_pimItem.addBoolean(a_FieldId, a_AttributesId, Boolean.parseBoolean(a_Value));
			} catch(FieldFullException e) 
			{
				try {
					// Like setString, a full field has its value at index 0 overwritten.
					// Boolean.parseBoolean gives true only for "true" in any case, so any other
					// text stores false.
					_pimItem.setBoolean(a_FieldId, 0, a_AttributesId, Boolean.parseBoolean(a_Value));
				}catch(Exception e1){
					System.out.println("encoder.pim.BPimObjectEncoder.java.setString --> setBoolean() failed with Excn: "+e1);
				}

				if (AppConfig.DEBUG){
					BSyncDBLogger.debug("Max nb of values reached for field " + a_FieldId + " attributes " + a_AttributesId);
					BSyncDBLogger.debug(e);
				}
			}
		}
	}

	protected void setBinary(int a_FieldId, int a_AttributesId, byte[] a_Value) 
	{
		if(a_Value != null && a_Value.length != 0) {
			try 
			{
				// The whole array is added, from offset 0 for its full length. Empty or null data
				// is skipped.
				_pimItem.addBinary(a_FieldId, a_AttributesId, a_Value, 0, a_Value.length);
			} catch(FieldFullException e) 
			{
    			if (AppConfig.DEBUG)
    				BSyncDBLogger.debug(e);
			}catch(IllegalArgumentException e) {
    			if (AppConfig.DEBUG)
    				BSyncDBLogger.debug(e);
			}catch(UnsupportedFieldException e) {
    			if (AppConfig.DEBUG)
    				BSyncDBLogger.debug(e);
			}
		}
	}

	public byte[] encode(PIMItem a_PimItem) throws SyncException {
		// The item must be set before the inherited encode() runs, since the accessors read
		// _pimItem.
		_pimItem = a_PimItem;
		return encode();
	}

	public int decode(boolean a_Update, byte[] a_Data, PIMItem a_PimItem) throws SyncException {
		_pimItem = a_PimItem;
		return decode(a_Update, a_Data);
	}
	
	/**
	 * The following methods are empty hooks, so updates, unsupported fields and pre-commit
	 * conversion need no extra work in this class.
	 */
	protected void setForUpdate(boolean a_Update) {
	}

	protected void checkUnsupported(
		int[] a_FieldIds,
		OutputStream a_Out,
		int a_FieldId, 
		int a_AttributesId) throws SyncException {
		
	}
	
	public void convertItemBeforeCommit(PIMItem a_PimItem) {
	}

	protected void setClassField(int a_AttributesId, String a_Value) 
	{
		if(a_Value != null && a_Value.length() != 0) 
		{
			try 
			{
				// Matching ignores case and surrounding spaces, so " private " stores
				// _classPrivateIndex. Text matching none of the three is logged and nothing is
				// added.
				if(CLASS_PRIVATE.equalsIgnoreCase(a_Value.trim()))
				{
					_pimItem.addInt(_classIndex, a_AttributesId, _classPrivateIndex);
				}
				else if(CLASS_PUBLIC.equalsIgnoreCase(a_Value.trim())) 
				{
					_pimItem.addInt(_classIndex, a_AttributesId, _classPublicIndex);
				} 
				else if(CLASS_CONFIDENTIAL.equalsIgnoreCase(a_Value.trim())) 
				{
					_pimItem.addInt(_classIndex, a_AttributesId, _classConfidentialIndex);
				} 
				else 
				{
					if (AppConfig.DEBUG)
						BSyncDBLogger.debug("The value " + a_Value + " is not a valid value for the CLASS field");
				}
			} catch(FieldFullException e) 
			{
				if (AppConfig.DEBUG) 
				{
					BSyncDBLogger.debug("Max nb of values reached for field " + _classIndex + " attributes " + a_AttributesId);
					BSyncDBLogger.debug(e);
				}
			}
		}
	}

	protected String getClassField(int a_Pos) {
		if(_pimItem == null) 
		{
			return null;
		} 
		else 
		{
			// If the stored int matches none of the three class values, the result is null.
			int value = _pimItem.getInt(_classIndex, a_Pos);
			String res = null;
			if(value == _classPrivateIndex)
			{
				res = CLASS_PRIVATE;
			}
			else if(value == _classPublicIndex) 
			{
				res = CLASS_PUBLIC;
			}
			else if(value == _classConfidentialIndex) 
			{
				res = CLASS_CONFIDENTIAL;
			}
			return res;
		}
	}
	
	/**
    * Build UTC date from long time.
    *
    * @param a_Date time in millis.
    * @return UTC date.
    */
	protected String dateToUTC(long a_Date) 
	{  
		String returnString = null;
		
		// Local-only is tested before GMT-only here, the reverse of UTCToDate, so a device
		// reporting both gets the local-time form.
		if(DeviceFactory.getInstance().supportsOnlyLocalTime())
		{
			returnString = BUtils.dateToUTCInLocalTime(a_Date);
		}
		else if(DeviceFactory.getInstance().supportsOnlyGmtTime())
		{
			returnString = BUtils.dateToUTC(a_Date);
			// For GMT-only devices, the final character of the string from BUtils.dateToUTC is
			// dropped.
			returnString = returnString.substring(0, returnString.length() - 1);			
		}
		else
		{
			returnString = BUtils.dateToUTC(a_Date);
		}
		
		return returnString;
	}
}
