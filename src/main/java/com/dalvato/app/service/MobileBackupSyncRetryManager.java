/*
 * Keeps the retry state of a failed sync in the "SRVSettings" shared preferences: the database
 * ids, their sync modes, the next retry time and the attempt count. When the base class fires a
 * retry, it replays the sync from that state. Ids and modes are stored as separate
 * semicolon-joined strings and read back on their own, so they line up position by position only
 * when both were saved with the same length.
 */
package com.dalvato.app.service;

import android.content.SharedPreferences;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BSyncRetryManager;

public class MobileBackupSyncRetryManager extends BSyncRetryManager {

	private static final String TAG = "MobileBackupSyncRetryManager - ";
	private static final String SEPARATOR = ";";
	
	@Override
	protected void saveRetryDbs(int[] a_Dbs) {
		// Joins the ids with the separator, so {2, 8} is stored as "2;8". An empty array stores
		// "", which getRetryDbs reads back as null.
		StringBuilder dbs = new StringBuilder();
		for(int db:a_Dbs) {
			if(dbs.length() > 0)
				dbs.append(SEPARATOR);
			dbs.append(String.valueOf(db));
		}
		SharedPreferences.Editor edit = mContext.getSharedPreferences("SRVSettings", 0).edit();
		edit.putString("retrydbs", dbs.toString());
		// commit writes synchronously, so the value is stored before this method returns.
		edit.commit();
	}
	
	private int[] getRetryDbs() {
		int[] dbs = null;
		// Returns null when no list was saved or the list is empty. "2;8" parses to {2, 8}, and a
		// non-numeric part makes Integer.parseInt throw NumberFormatException.
		String dbsList = mContext.getSharedPreferences("SRVSettings", 0).getString("retrydbs", null);
		if((dbsList != null) && (dbsList.length() > 0)) {
			String[] dbsArray = dbsList.split(SEPARATOR);
			if((dbsArray != null) && (dbsArray.length > 0)) {
				dbs = new int[dbsArray.length];
				for(int i=0; i<dbsArray.length; i++) {
					dbs[i] = Integer.parseInt(dbsArray[i]);
				}
			}
		}
		return dbs;
	}

	@Override
	protected void saveRetryModes(int[] a_Modes) {
		StringBuilder modes = new StringBuilder();
		for(int mode:a_Modes) {
			if(modes.length() > 0)
				modes.append(SEPARATOR);
			modes.append(String.valueOf(mode));
		}
		SharedPreferences.Editor edit = mContext.getSharedPreferences("SRVSettings", 0).edit();
		edit.putString("retrymodes", modes.toString());
		edit.commit();
	}

	private int[] getRetryModes() {
		int[] modes = null;
		// Decoded the same way as the database ids, with the same null and parse behaviour.
		String modesList = mContext.getSharedPreferences("SRVSettings", 0).getString("retrymodes", null);
		if((modesList != null) && (modesList.length() > 0)) {
			String[] modesArray = modesList.split(SEPARATOR);
			if((modesArray != null) && (modesArray.length > 0)) {
				modes = new int[modesArray.length];
				for(int i=0; i<modesArray.length; i++) {
					modes[i] = Integer.parseInt(modesArray[i]);
				}
			}
		}
		return modes;
	}
	
	@Override
	protected void saveRetryTime(long a_retryTime) {
		SharedPreferences.Editor edit = mContext.getSharedPreferences("SRVSettings", 0).edit();
		edit.putLong("retrytime", a_retryTime);
		edit.commit();
	}
	
	@Override
	protected long getRetryTime() {
		// -1 means no retry time has been saved yet.
		return mContext.getSharedPreferences("SRVSettings", 0).getLong("retrytime", -1);
	}
	
	@Override
	protected void saveRetryCount(int a_Count) {
		SharedPreferences.Editor edit = mContext.getSharedPreferences("SRVSettings", 0).edit();
		edit.putInt("retrycount", a_Count);
		edit.commit();
	}

	@Override
	protected int getRetryCount() {
		// Defaults to 0 attempts when no count has been saved.
		return mContext.getSharedPreferences("SRVSettings", 0).getInt("retrycount", 0);
	}


	@Override
	protected void launchRetryAction() {
		if (AppConfig.DEBUG)
			Log.v("MOBILEBACKUP_SRV", TAG + "launchRetryAction");
		// launch retry
		MobileBackupSyncManager.startSync(
			mContext, 
			getRetryDbs(), 
			getRetryModes(), 
			true,
			false,
			1, 
			true
		);
	}

}
