/*
 * Behaves as BDefaultDevice except that the account types in READ_ONLY_ACCOUNTS are reported as
 * read-only; the match is exact and case-sensitive, and a null type matches none of them.
 */
package com.dalvato.service.devices;

public class BHtcSenseDevice extends BDefaultDevice {
	@SuppressWarnings("unused")
	private static final String TAG = "BHtcDevice - ";
	
	private static String[] READ_ONLY_ACCOUNTS = new String[] {
		"com.htc.android.Stock", "com.htc.newsreader", "com.htc.sync.provider.weather"
	};
	
	@Override
	public boolean isContactAccountTypeReadOnly(String contactAccountType){
		for(String type: READ_ONLY_ACCOUNTS) {
			if(type.equals(contactAccountType)) {
				return true;
			}
		}
		return false;
	}

}
