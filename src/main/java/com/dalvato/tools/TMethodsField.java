package com.dalvato.tools;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dalvato.sync.MobileBackup2.R;

import java.util.ArrayList;

/**
 * 
 * Class to define a Contact data field
 * 
 */
@Deprecated
public class TMethodsField implements Parcelable
{

	/** The unknown king of Field */
	@Deprecated
	public static final int KING_NONE = 0;
	/** The phone number king of Field */
	@Deprecated
	public static final int KING_NUMBER = 1;
	/** The address king of Field */
	@Deprecated
	public static final int KING_ADDRESS = 2;
	/** The email king of Field */
	@Deprecated
	public static final int KING_EMAIL = 3;
	/** The address location king of Field */
	@Deprecated
	public static final int KING_ADDRESS_LOCATION = 4;
	/** The company king of Field */
	@Deprecated
	public static final int KING_COMPANY = 5;
	/** The title king of Field */
	@Deprecated
	public static final int KING_TITLE = 6;
	/** The birthday king of Field */
	@Deprecated
	public static final int KING_BIRTHDAY = 7;
	/** The web URL king of Field */ 
	@Deprecated
	public static final int KING_URL = 8;
	/** The tag-line king of Field */
	@Deprecated
	public static final int KING_TAGLINE = 256;
	/** The profile photo bitmap */
	@Deprecated
	public Bitmap Icon;
	/** The field value (number, address, email,...) */
	@Deprecated
	public String Value;
	/** The field Icon resource id */
	@Deprecated
	public int IconId;
	/** The field type ( ex: home , mobile , work ) */
	@Deprecated
	public int Type;
	/** The field Uri */
	@Deprecated
	public Uri uri;
	/** The field Id */
	@Deprecated
	public long Id;
	/** The field king (number, address, email,...) */
	@Deprecated
	public int King;
    /** The FriendId */
	@Deprecated
	public String FriendId;
    /** The Date */
	@Deprecated
    public long Date;
    
    
    /**
     * The order of this array fixes the PHONES_*_COLUMN indices: _id is 0, number is 1 and type is
     * 2.
     */
    public static final String[] PHONES_PROJECTION = new String[] 
	{		
		"_id",
		"number",
		"type",
	};	
    
	/**
	 * The order of this array fixes the METHODS_*_COLUMN indices: _id is 0, kind is 1, type is 2
	 * and data is 3.
	 */
	public static final String[] METHODS_PROJECTION = new String[] 
	{		
		"_id",
		"kind",
		"type",
		"data",
	};	
    
    
	
    // Managed column
    public static final int PHONES_ID_COLUMN = 0;
    /**
     * Each index is a position in the cursor's projection, so it reads a different column under
     * any other projection.
     */
    public static final int PHONES_NUMBER_COLUMN = 1;
    public static final int PHONES_TYPE_COLUMN = 2;
    public static final int PHONES_LABEL_COLUMN = 3;
    public static final int PHONES_ISPRIMARY_COLUMN = 4;
    
	public static final int METHODS_ID_COLUMN = 0;
	/**
	 * This reads the "kind" column. loadMethods maps kind 1 to KING_EMAIL (3) and kind 2 to
	 * KING_ADDRESS (2), so the raw value is not a KING_* constant.
	 */
	public static final int METHODS_KING_COLUMN = 1;
	public static final int METHODS_TYPE_COLUMN = 2;
	public static final int METHODS_DATA_COLUMN = 3;
	    
	
	/**
	 * build an enumeration method to read the phone data
	 * 
	 * @param a_Context
	 *            The activity calling
	 * @param a_ContactUri
	 *            The URI of contact
	 * 
	 * @return the list of contact phones, or null if there is none
	 * 
	 */
	@Deprecated
	static public TMethodsField[] loadPhones(Context a_Context, Uri a_ContactUri)
	{
		// Each phone's uri is this path plus its row id, for example <contact>/phones/42.
		Uri PhonesUri = Uri.withAppendedPath(a_ContactUri, "phones");
		
		// primary numbers first
		Cursor phonesCursor = a_Context.getContentResolver().query(PhonesUri, PHONES_PROJECTION, null,null, "isprimary DESC");
		// Rows with a null or empty number are skipped, so the result can be shorter than the
		// cursor.
		ArrayList<TMethodsField> numbers = new ArrayList<TMethodsField>(3);
		
		if (phonesCursor != null)
		{
			while (phonesCursor.moveToNext())
			{
				int type = phonesCursor.getInt(PHONES_TYPE_COLUMN);
				String number = phonesCursor.getString(PHONES_NUMBER_COLUMN);
				if (! TextUtils.isEmpty(number))
				{
					TMethodsField phoneNumber = new TMethodsField();
					phoneNumber.IconId = TMethodsField.getPhonesIconId(type);
					phoneNumber.Value = number;
					phoneNumber.Type = type;
					phoneNumber.King = KING_NUMBER;
					phoneNumber.uri = ContentUris.withAppendedId(PhonesUri, phonesCursor.getLong(PHONES_ID_COLUMN));
					numbers.add(phoneNumber);
				}
			}
			phonesCursor.close();
		}

		// No usable number gives null rather than an empty array, so callers must check for null.
		TMethodsField[] selectedPhones = numbers.size() > 0 ? new TMethodsField[numbers.size()]: null;
				
		if (selectedPhones != null)
		{
			// fill the array
			numbers.toArray(selectedPhones);
		}

		return selectedPhones;
		
	}
	
	/**
	 * 
	 * @return the phone icon id linked to the phone type ( home, mobile, work )
	 * 
	 */
	@Deprecated
	static public int getPhonesIconId(int a_Type)
	{
		// Every type yields 0 here, known or not, so IconId is 0 for every phone field.
		int iconResId = 0;
		
		switch (a_Type)
		{
		case 3: // work
		{
			iconResId = 0;
			break;
		}
		case 1: // home
		{
			iconResId = 0;
			break;
		}
		case 2: // mobile
		{
			iconResId = 0;
			break;
		}
		}
		
		return iconResId;
	}
	

	/**
	 * build an enumeration method to read the methods data : email and address
	 * 
	 * @param a_Context
	 *            The activity calling
	 * @param a_ContactUri
	 *            The URI of contact
	 * @param a_Emails
	 *            the list to hold email field
	 * @param a_Address
	 *            the list to hold address field
	 * 
	 * @return the number of methods read, 0 if none, -1 if the query failed
	 * 
	 */
	@Deprecated
	static public int loadMethods(Context a_Context, Uri a_ContactUri, ArrayList<TMethodsField> a_Emails, ArrayList<TMethodsField> a_Address)
	{
		int count;
	
		// Each method's uri is this path plus its row id, for example <contact>/contact_methods/7.
		Uri uri = a_ContactUri.buildUpon().appendPath("contact_methods").build();
		Cursor cursor = a_Context.getContentResolver().query(uri, METHODS_PROJECTION, null, null, null);
		
		if (cursor == null)
		{
			count = -1;
		}
		else if (!cursor.moveToFirst())
		{
			count = 0;
			cursor.close();
		}
		else
		{

			// The count is every row in the cursor. Rows of other kinds, and rows whose target
			// list is null, are counted but not added, so the count can exceed what the lists
			// receive.
			count = cursor.getCount();
			do
			{
				int king = cursor.getInt(METHODS_KING_COLUMN);
				TMethodsField dataType = new TMethodsField();
				
				dataType.Type = cursor.getInt(METHODS_TYPE_COLUMN);
				dataType.IconId = getMethodsIconId(dataType.Type);
				dataType.Value = cursor.getString(METHODS_DATA_COLUMN);
				dataType.uri = ContentUris.withAppendedId(uri, cursor.getLong(METHODS_ID_COLUMN));
				
				// A row goes into at most one list. Passing null for a list drops rows of that
				// kind without error.
				if ((a_Emails != null) && (king == 1))
				{
					// Add to the email list
					dataType.King = KING_EMAIL;
					a_Emails.add(dataType);

				}
				else if ((a_Address != null) && (king == 2))
				{

					dataType.King = KING_ADDRESS;
					// Add to the address list
					a_Address.add(dataType);

				}
				
			}
			while (cursor.moveToNext());

			cursor.close();
		}
		
		return count;
		
	}
	
	/**
	 * 
	 * @return the string value of Phone numbers
	 * 
	 */
	@Deprecated
	static public String[] toString(TMethodsField[] a_MethodsField)
	{
		String[] phonesList = null;
		
		// A null or empty input gives null. Otherwise the values keep the input order and may
		// themselves be null.
		if (a_MethodsField != null && a_MethodsField.length > 0)
		{
			phonesList = new String[a_MethodsField.length];

				
			for (int iPhone = 0; iPhone < a_MethodsField.length; ++iPhone)
			{
				phonesList[iPhone] = a_MethodsField[iPhone].Value;
			}
			
		}
				
		return phonesList;
		
	}
		
	
	/**
	 * 
	 * @return the phone label linked to the phone type ( home, mobile, work )
	 * 
	 */
	@Deprecated
	static public String getPhoneLabel(Context aContext, int a_Type)
	{
		String label = null;
		
		// Type codes differ from getMethodsIconId, where 2 means work.
		switch (a_Type)
		{
		case 3: // work
		{
			label = aContext.getResources().getString(R.string.phone_label_work);
			break;
		}
		case 1: // home
		{
			label = aContext.getResources().getString(R.string.phone_label_home);
			break;
		}
		case 2: // mobile
		{
			label = aContext.getResources().getString(R.string.phone_label_mobile);
			break;
		}
		// Any other type gets the home label, so every type returns some label.
		default: 
		{
			label = aContext.getResources().getString(R.string.phone_label_home);
		}
		}
		
		return label;
		
	}
	
	
	/**
	 * 
	 * @return the method icon id link to with method type ( Email, Address...)
	 * 
	 */
	@Deprecated
	static public int getMethodsIconId(int a_Type)
	{
		int iconResId = 0;
		
		switch (a_Type)
		{
		case 1: // home
		{
			iconResId = 0;
			break;
		}
		case 2: // work
		{
			iconResId = 0;
			break;
		}
		}
		
		return iconResId;
	}
	
	
	@Deprecated
	public TMethodsField()
	{
		
	}
	
	
	@Deprecated
	public TMethodsField(String a_Value, int a_King, int a_Type)
	{
		
		Value = a_Value;
		
		// Type codes read differently per king: for numbers 2 is mobile, for methods 2 is work.
		if (a_King == KING_NUMBER)
		{
			IconId = TMethodsField.getPhonesIconId(a_Type); 
		}
		else
		{
			IconId = TMethodsField.getMethodsIconId(a_Type);
		}

		Type = a_Type;
		King = a_King;
		
	}
	
	@Override
	@Deprecated
	public int describeContents()
	{
		return 0;
	}
	
	
	@Override
	@Deprecated
	public void writeToParcel(Parcel out, int flags)
	{
	
		// The write order must match the Parcel constructor field by field. Icon and uri are not
		// written, so a copy rebuilt from a parcel has them null.
		out.writeString(Value);
		out.writeInt(IconId);
		out.writeInt(Type);
		out.writeLong(Id);
		out.writeInt(King);
		out.writeString(FriendId);
		out.writeLong(Date);		
	
	}


	
	@Deprecated
	public static final Parcelable.Creator<TMethodsField> CREATOR = new Parcelable.Creator<TMethodsField>()
	{
		@Override
		public TMethodsField createFromParcel(Parcel in)
		{
			return new TMethodsField(in);
		}

		@Override
		public TMethodsField[] newArray(int size)
		{
			return new TMethodsField[size];
		}
		
	};

	@Deprecated
	private TMethodsField(Parcel in)
	{
	
		// Reads in exactly the order writeToParcel writes.
		Value = in.readString();
		IconId = in.readInt();
		Type = in.readInt();
		Id = in.readLong();
		King = in.readInt();
		FriendId = in.readString();
		Date = in.readLong();
		
		
	}

}
