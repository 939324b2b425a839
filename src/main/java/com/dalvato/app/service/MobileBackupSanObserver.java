/*
 * Turns the sync parameters of a parsed server alert into a local sync request. Each entry's
 * network sync mode is mapped to a local mode, and its server URI to a database id. Entries with
 * an unmapped mode or an id of -1 are dropped, and the remaining pairs are copied into parallel
 * int arrays and passed to MobileBackupSyncManager.startSync.
 */
package com.dalvato.app.service;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BSanObserver;
import com.dalvato.service.impl.BSanParser;
import com.dalvato.sync.client.connector.factory.BConnectorFactory;

import java.util.ArrayList;

public class MobileBackupSanObserver extends BSanObserver {

	private static final String TAG = "MobileBackupSanObserver - ";

	/**
	 * Launch sync
	 *
	 * @param a_SyncParams
	 *            Sync parameters
	 */
	@Override
	protected void launchSync(final BSanParser.TSyncParam[] a_SyncParams) {

		final ArrayList<Integer> l_DbIds = new ArrayList<Integer>(a_SyncParams.length);
		final ArrayList<Integer> l_SyncModes = new ArrayList<Integer>(a_SyncParams.length);

		// Get the list of databases to sync and wich sync mode to launch
		int l_SyncMode;
		for (final BSanParser.TSyncParam l_SyncParam : a_SyncParams) {

			// Map the network sync mode to the local sync mode
			switch (l_SyncParam.SyncMode) {
			// Network codes 206 to 210 map one-to-one onto local codes 200 and 202 to 205; for
			// example, an entry with SyncMode 208 becomes 203.
			case 206:
				if (AppConfig.DEBUG) {
					Log.v("MOBILEBACKUP_SRV", TAG + "2 way sync");
				}
				l_SyncMode = 200;
				break;

			case 207:
				if (AppConfig.DEBUG) {
					Log.v("MOBILEBACKUP_SRV", TAG + "1 way client");
				}
				l_SyncMode = 202;
				break;

			case 208:
				if (AppConfig.DEBUG) {
					Log.v("MOBILEBACKUP_SRV", TAG + "client refresh");
				}
				l_SyncMode = 203;
				break;

			case 209:
				if (AppConfig.DEBUG) {
					Log.v("MOBILEBACKUP_SRV", TAG + "1 way server");
				}
				l_SyncMode = 204;
				break;

			case 210:
				if (AppConfig.DEBUG) {
					Log.v("MOBILEBACKUP_SRV", TAG + "server refresh");
				}
				l_SyncMode = 205;
				break;

			default:
				if (AppConfig.DEBUG) {
					Log.v("MOBILEBACKUP_SRV", TAG + "sync mode NOT SUPPORTED");
				}
				// 0 marks an unsupported mode, and the check below skips the entry.
				l_SyncMode = 0;
				break;
			}

			// If sync mode is supported
			if (l_SyncMode != 0) {
				final int l_DbId = BConnectorFactory.getDataBaseId(l_SyncParam.ServerUri);

				// -1 means the URI matched no known database.
				if (l_DbId != -1) {
					l_DbIds.add(Integer.valueOf(l_DbId));
					l_SyncModes.add(Integer.valueOf(l_SyncMode));
				} else if (AppConfig.DEBUG) {
					Log.v("MOBILEBACKUP_SRV", "SanObserver - Sync database " + l_SyncParam.ServerUri + " Not supported");
				}
			}
		}

		// If there are things to sync
		if (l_DbIds.size() > 0) {
			int j = 0;
			final int[] l_Dbs = new int[l_DbIds.size()];
			final int[] l_Modes = new int[l_SyncModes.size()];

			// j moves through both arrays in step with l_DbIds, so l_Modes[j] gets the mode that
			// was added together with that database.
			for (final int i : l_DbIds) {
				l_Dbs[j] = i;
				l_Modes[j] = l_SyncModes.get(j).intValue();
				if (AppConfig.DEBUG) {
					Log.v("MOBILEBACKUP_SRV", TAG + "launchSync db : " + l_Dbs[j] + " mode : " + l_Modes[j]);
				}
				j++;
			}

			MobileBackupSyncManager.enableSyncable(mContext, true);

			// An empty parameter array or all-dropped entries never reach this call.
			MobileBackupSyncManager.startSync(mContext, l_Dbs, l_Modes, false, false, 3, false);
		} else if (AppConfig.DEBUG) {
			Log.v("MOBILEBACKUP_SRV", TAG + "launchSync nothing to sync");
		}
	}
}
