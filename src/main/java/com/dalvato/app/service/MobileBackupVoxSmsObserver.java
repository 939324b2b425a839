/*
 * Turns a parsed sync request, an array of connector and mode pairs, into one backup sync with
 * parallel database-id and mode arrays. launchSync maps the external modes 1–6 to 200–205 and
 * resolves the backup and restore modes 100 and 101 per database through getSyncMode and resource
 * arrays. It then maps connectors 1 and 128 to databases 2 and 8, and 57487 to both. Entries with
 * an unknown mode or connector are dropped. Stimulation requests are stored in "SRVSettings".
 * Schedule requests are stored in "Settings", after which the backup schedule is reset.
 */
package com.dalvato.app.service;

import android.content.SharedPreferences;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BVoxSmsObserver;
import com.dalvato.service.impl.BVoxSmsParser;
import com.dalvato.sync.MobileBackup2.R;
import com.dalvato.sync.client.connector.factory.BConnectorFactory;

import java.util.ArrayList;

public class MobileBackupVoxSmsObserver extends BVoxSmsObserver {

	private static final String TAG = "BackupVoxSmsObserver - ";
	
	@Override
	/**
	 * Launch synchronization
	 * 
	 */
	protected void launchSync(BVoxSmsParser.BConnectorSync[] a_ConnectorSync) {
			int syncMode = 0;
			// dbIds and syncModes grow in step, so index i of one always pairs with index i of the
			// other.
			ArrayList<Integer> dbIds = new ArrayList<Integer>(a_ConnectorSync.length);
			ArrayList<Integer> syncModes = new ArrayList<Integer>(a_ConnectorSync.length);
			for(int j=0; j<a_ConnectorSync.length; j++) {
				// Reset for each entry so that 0 reliably marks a mode that could not be mapped.
				syncMode = 0;
	    		switch(a_ConnectorSync[j].syncMode) {
					case 1: {
						syncMode = 200;
						if (AppConfig.DEBUG)
							Log.v("MOBILEBACKUP_SRV", TAG + "launchSync 2 way sync");
		                break;
		            }
					case 2: {
						syncMode = 201;
						if (AppConfig.DEBUG)
							Log.v("MOBILEBACKUP_SRV", TAG + "launchSync slow sync");
		                break;
		            }
					case 3: {
						syncMode = 202;
						if (AppConfig.DEBUG)
							Log.v("MOBILEBACKUP_SRV", TAG + "launchSync client 1 way");
		                break;
		            }
					case 4: {
						syncMode = 203;
						if (AppConfig.DEBUG)
							Log.v("MOBILEBACKUP_SRV", TAG + "launchSync refresh client");
		                break;
		            }
					case 5: {
						syncMode = 204;
						if (AppConfig.DEBUG)
							Log.v("MOBILEBACKUP_SRV", TAG + "launchSync 1 way server");
		                break;
		            }
					case 6: {
						syncMode = 205;
						if (AppConfig.DEBUG)
							Log.v("MOBILEBACKUP_SRV", TAG + "launchSync refresh server");
		                break;
		            }
					// mobile backup internal modes
					case 100:
					case 101: {
						// The connector id is first mapped to a database id. For 57487 this gives
						// 2, so the mode resolved for database 2 is also used for database 8.
						syncMode = getSyncMode(a_ConnectorSync[j].syncMode, getConnectorId(a_ConnectorSync[j].connectorId));
						break;
					}
					default: {
						if (AppConfig.DEBUG)
							Log.v("MOBILEBACKUP_SRV", TAG + "launchSync sync mode NOT SUPPORTED");
		                break;
		            }
				}
	    		
	    		// An entry whose mode maps to 0 is skipped entirely, whatever its connector.
	    		if(syncMode == 0) {
	    			// Sync Type Not supported
	    			if (AppConfig.DEBUG)
	    				Log.v("MOBILEBACKUP_SRV", TAG + "launchSync Sync type Not supported");
	    		}
	    		else {
		    		// Add Db Id
					switch(a_ConnectorSync[j].connectorId) {
						case 1: {
							// Contacts
							dbIds.add(2);
				    		syncModes.add(syncMode);
		                	break;
		            	}
						case 128: {
							// Sms
							dbIds.add(8);
				    		syncModes.add(syncMode);
		                	break;
		            	}
						// One connector adds two entries: with mode 200 it adds ids {2, 8} and
						// modes {200, 200}.
						case 57487: {
							// Contacts
							dbIds.add(2);
				    		syncModes.add(syncMode);
				    		// Sms
							dbIds.add(8);
				    		syncModes.add(syncMode);
		                	break;
		            	}
						default:{
							if (AppConfig.DEBUG)
								Log.v("MOBILEBACKUP_SRV", TAG + "launchSync database not supported");
		                	break;
		            	}
					}			    		
	    		}
	    	}

			// Launch Sync
			if(dbIds.size() > 0) {
				// pos indexes both arrays at once, which works because the lists were filled in
				// step.
				int pos = 0;
				int[] ids = new int[dbIds.size()];
				int[] modes = new int[syncModes.size()];
				for(Integer in:dbIds) {
					ids[pos] = in;
					modes[pos] = syncModes.get(pos);
					if (AppConfig.DEBUG)
						Log.v("MOBILEBACKUP_SRV", TAG + "launchSync db : " + ids[pos] + " mode : " + modes[pos]);
					pos++;
				}
				MobileBackupSyncManager.startSync(
					mContext, 
					ids, 
					modes, 
					false,
					false,
					2, 
					false
				);
			}
			else {
				if (AppConfig.DEBUG)
					Log.v("MOBILEBACKUP_SRV", TAG + "launchSync nothing to sync");
			}
	}

	/**
	 * Map sync connector id to backup manager db id
	 * 
	 * @param a_SanConnectorId
	 * @return
	 */
	private int getConnectorId(int a_SanConnectorId) {
		// Returns 0 for an unknown connector. Unlike launchSync, it returns a single id, so 57487
		// maps only to 2.
		int dbId = 0;
		switch(a_SanConnectorId) {
			case 1: {
				dbId = 2;
            	break;
        	}
			case 128: {
				dbId = 8;
            	break;
        	}
			case 57487: {
				dbId = 2;
            	break;
        	}
			default:{
            	break;
        	}
		}
		return dbId;
	}
	
	/**
	 * Get backup sync mode based on sync event 
	 * 
	 * @param a_SanSyncMode
	 * @param a_DbId
	 * @return
	 */
	public int getSyncMode(int a_SanSyncMode, int a_DbId) {
		// Modes 1–6 map to fixed values 200–205, and any other unknown mode gives 0. Mode 100
		// defaults to 202 and mode 101 to 204. Each then looks for the database's name, ignoring
		// case, in a resource name list and takes the mode at the same index. For example, a match
		// at index 1 of databasesToBackup returns databasesBackupSyncModes[1]. If no name matches,
		// the default is kept.
		int syncMode = 0;
		String[] dbNames = null;
		int[] syncModes = null;
		switch(a_SanSyncMode) {
			case 1: {
				syncMode = 200;
                break;
            }
			case 2: {
				syncMode = 201;
                break;
            }
			case 3: {
				syncMode = 202;
                break;
            }
			case 4: {
				syncMode = 203;
                break;
            }
			case 5: {
				syncMode = 204;
                break;
            }
			case 6: {
				syncMode = 205;
                break;
            }
			case 100: {
				syncMode = 202;
				dbNames = mContext.getResources().getStringArray(R.array.databasesToBackup);
				syncModes = mContext.getResources().getIntArray(R.array.databasesBackupSyncModes);
                break;
        	}
			case 101: {
				syncMode = 204;
				dbNames = mContext.getResources().getStringArray(R.array.databasesToRestore);
				syncModes = mContext.getResources().getIntArray(R.array.databasesRestoreSyncModes);
                break;
        	}
			default:{
            	break;
        	}
		}

		/*
		 * Find matching database sync mode
		 */
		if ((dbNames != null) && (syncModes != null)) {
			// backup / restore mode
			String name = BConnectorFactory.getDataBaseName(a_DbId);
			// i counts positions until the first match, so the name and mode resource arrays must
			// be aligned. A shorter mode array throws ArrayIndexOutOfBoundsException at the
			// lookup.
			int i=0;
			boolean found = false;
			for(String db:dbNames) {
				if(db.equalsIgnoreCase(name)) {
					found = true;
					break;
				}
				i++;
			}
			// db not in the list: keep the default sync mode
			if(found) {
				syncMode = syncModes[i];
			}
		}

		return syncMode;
	}

	@Override
	protected void saveAutoSyncDBs(int[] dbsAdded, int[] dbsRemoved) {
		// No autosync with backup manager
	}

	@Override
	protected void launchStimulation(int a_StimulationType, int a_StimulationDbIds) {
		// Remaps the stimulation type 1→2, 2→0 and 3→1, and stores the database ids with it. Any
		// other type writes nothing, though the empty commit still runs.
		SharedPreferences settings = mContext.getSharedPreferences("SRVSettings", 0);
		SharedPreferences.Editor editor = settings.edit();
		switch(a_StimulationType) {
			case 1: {
				editor.putInt("stimulationtype", 2);
				editor.putInt("stimulationdbids", a_StimulationDbIds);
				break;
			}
			case 2: {
				editor.putInt("stimulationtype", 0);
				editor.putInt("stimulationdbids", a_StimulationDbIds);
				break;
			}
			case 3: {
				editor.putInt("stimulationtype", 1);
				editor.putInt("stimulationdbids", a_StimulationDbIds);
				break;
			}
		}
		editor.commit();
	}

	@Override
	protected void saveScheduleSettings(int a_ScheduleType, int a_ScheduleDayOfWeek, int a_ScheduleDayOfMonth) {
		// -1 marks a value with no mapping. Such values are never written, so the stored setting
		// is left unchanged.
		int mobilebackupType = -1;
		int dayWeek = -1;
		SharedPreferences settings = mContext.getSharedPreferences("Settings", 0);
		SharedPreferences.Editor edit = settings.edit();
		switch (a_ScheduleType) {
			// Schedule types 0, 3, 4, 5 and 6 become backup modes 1 to 5. Any other type, such as
			// 1 or 2, leaves "backupmode" as it was.
			case 0:
				mobilebackupType = 1;
				break;
			case 3:
				mobilebackupType = 2;
				break;
			case 4:
				mobilebackupType = 3;
				break;
			case 5:
				mobilebackupType = 4;
				break;
			case 6:
				mobilebackupType = 5;
				break;
			default:
				break;
		}
		if (mobilebackupType != -1)
			edit.putInt("backupmode", mobilebackupType);

		// Schedule day (Monday first) to calendar day (Sunday = 1)
		switch(a_ScheduleDayOfWeek) {
			case 0: {
				// For example, day 0 is stored as 2 and day 6 as 1. A value outside 0–6 leaves the
				// stored day unchanged.
				dayWeek = 2;
				break;
			}
			case 1: {
				dayWeek = 3;
				break;
			}
			case 2: {
				dayWeek = 4;
				break;
			}
			case 3: {
				dayWeek = 5;
				break;
			}
			case 4: {
				dayWeek = 6;
				break;
			}
			case 5: {
				dayWeek = 7;
				break;
			}
			case 6: {
				dayWeek = 1;
				break;
			}
		}
		if (dayWeek != -1)
			edit.putInt("autosyncdayofweek", dayWeek);

		// Day of month is capped at 28
		if (a_ScheduleDayOfMonth != -1)
			edit.putInt("autosyncdayofmonth", Math.min(a_ScheduleDayOfMonth, 28));

		// The commit completes before resetSchedule runs.
		edit.commit();

		// Reset backup schedule
		MobileBackupScheduleManager.resetSchedule(mContext, false);
	}
	
}
