/*
 * Base for helpers that list the device's contact accounts and mark account types as read-only. It
 * also persists a selected account array. serialize writes the array with Java serialization to
 * the app-private file "accountlist", replacing earlier content, and deserialize reads it back.
 * Both do nothing without a context and swallow I/O errors, logging them only in debug builds.
 */
package com.dalvato.account;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * This class handles contact account access
 *
 */
public abstract class ContactAccountAccess{
	
	private static final String TAG = "ContactAccountAccess - ";
	
    protected Context mContext = null;
    
    public static final String FILENAME_ACCOUNT_LIST_SELECTED = "accountlist";

	public ContactAccountAccess(Context a_Context){
		mContext = a_Context;
	}

	public abstract ArrayList<ContactAccount> queryContactAccounts(String a_strExcludedSyncAdapter, boolean bReadOnlyFilter, ContactAccountParserConfig a_contactAccountParserConfig);
	public abstract boolean isReadOnly(String strType);
	
	/**
	 * Each element goes through ContactAccount.writeObject, so the stored accounts lose their
	 * context and icon.
	 */
	public void serialize(ContactAccount[] a_arrayContactAccount){
		if(mContext != null){
			try {
				FileOutputStream fos = mContext.openFileOutput(
						FILENAME_ACCOUNT_LIST_SELECTED, Context.MODE_PRIVATE);
				try {
					ObjectOutputStream out = new ObjectOutputStream(fos);
					out.writeObject(a_arrayContactAccount);
					// Closing the object stream flushes its buffer into fos before the finally
					// block closes fos.
					out.close();
				} finally {
					fos.close();
				}
			} catch (FileNotFoundException e) {
				if (AppConfig.DEBUG)
					Log.d("MOBILEBACKUP_SRV", TAG + "serialize",e);
			} catch (IOException e) {
				if (AppConfig.DEBUG)
					Log.d("MOBILEBACKUP_SRV", TAG + "serialize",e);
			}

		}
	}

	/**
	 * Returns null when there is no context, no saved file, an unknown class or any I/O error.
	 * That includes a file written with a different serialVersionUID; a missing file is not even
	 * logged.
	 */
	public ContactAccount[] deserialize() { 
		ContactAccount[] retArrayContactAccount = null;
		if(mContext != null){
			try {
				FileInputStream fos = mContext.openFileInput(FILENAME_ACCOUNT_LIST_SELECTED);
				try {
				ObjectInputStream in = new ObjectInputStream(fos);
				try{
				    // The returned accounts have no context, so callers must call setContext
				    // before using them.
				    retArrayContactAccount = (ContactAccount[])in.readObject();
				}
				catch (ClassNotFoundException e) {
					if (AppConfig.DEBUG)
						Log.d("MOBILEBACKUP_SRV", TAG + "deserialize",e);					
				}
				
				in.close();
				} finally {
					fos.close();
				}
			} catch (FileNotFoundException e){
				
			} catch (IOException e) {
				if (AppConfig.DEBUG)
					Log.d("MOBILEBACKUP_SRV", TAG + "deserialize",e);
			}
		}
		
		return retArrayContactAccount;
	}
}
