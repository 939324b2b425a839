/*
 * Access helper for the pre-accounts contacts API; it lists no accounts and treats every type as
 * writable.
 */
package com.dalvato.account;

import android.content.Context;

import java.util.ArrayList;

/**
 * This class handles contact account access
 *
 */
public class ContactAccountAccess15 extends ContactAccountAccess{
	
	private static final String TAG = "ContactAccountAccess15 - ";
	

	public ContactAccountAccess15(Context a_Context){
		super(a_Context);
	}

	@Override
	public ArrayList<ContactAccount> queryContactAccounts(String a_strExcludedSyncAdapter, boolean bReadOnlyFilter, ContactAccountParserConfig a_contactAccountParserConfig) {
		// Callers receive null here, not an empty list.
		return null;
	}

	@Override
	public boolean isReadOnly(String strType) {
		return false;
	}
}
