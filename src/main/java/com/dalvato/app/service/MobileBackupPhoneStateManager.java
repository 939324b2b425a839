/*
 * Adapts the base phone state manager for this app: the Wi-Fi callbacks and SIM MCC reporting do
 * nothing, and MCC debugging is off. The SIM number is stored under SimNumber in the private
 * SRVSettings preferences, and getPreviousSimNumber reads it back.
 */
package com.dalvato.app.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvato.service.impl.BPhoneStateManager;

public class MobileBackupPhoneStateManager extends BPhoneStateManager {

	private static final String TAG = "BackupPhoneStateManager - ";

	@Override
	protected void wifiActivationDone() {
		// Do nothing
	}

	@Override
	protected void wifiDeactivationDone() {
		// Do nothing
	}

	@Override
	protected void sendSimMcc(Context context) {
		// Do nothing
	}

	@Override
	protected boolean debugSimMCC() {
		return false;
	}


	@Override
	protected void saveSimNumber(String simNumber) {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("SRVSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("SimNumber", simNumber);
		// commit writes synchronously, so the number is stored before the method returns.
		editor.commit();

	}

	@Override
	protected String getPreviousSimNumber() {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("SRVSettings", Context.MODE_PRIVATE);
		// Returns an empty string when no number has been saved yet.
		return sharedPreferences.getString("SimNumber", "");
	}

}
