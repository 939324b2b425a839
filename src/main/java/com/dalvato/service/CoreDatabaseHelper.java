/*
 * SQLiteOpenHelper that versions each registered database component separately from the database's
 * own version, storing each component's last applied version in the "coredb" shared preferences
 * under its configured class name. setComponents must be called before the database is first
 * opened, because onCreate and onOpen iterate that map without a null check. On a new database,
 * onCreate builds every component and records its version. onOpen, which runs after onCreate or
 * onUpgrade, then creates or upgrades any component whose configured version is above its recorded
 * one, while onUpgrade only logs.
 */
package com.dalvato.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An helper class to manage database creation and version management
 */
public class CoreDatabaseHelper extends SQLiteOpenHelper {

	/** Tag for the logs */
	private static final String TAG = "CoreDatabaseHelper - "; //$NON-NLS-1$
	/** Context */
	private Context mContext;
	/** Components */
	private Map<IDatabaseComponent, CoreDatabaseProvider.TDatabaseVersion> mComponentsVersions;

	/**
	 * Construction 
	 * @param a_Context Context
	 * @param a_DatabaseName database name
	 * @param a_DatabaseVersion database version
	 */
	public CoreDatabaseHelper (Context a_Context, String a_DatabaseName, int a_DatabaseVersion) {
		super(a_Context, a_DatabaseName, null, a_DatabaseVersion);
		mContext = a_Context;
	}

	/**
	 * Set components
	 * @param a_DatabaseVersions database with versions
	 */
	public void setComponents(Map<IDatabaseComponent, CoreDatabaseProvider.TDatabaseVersion> a_DatabaseVersions) {
		// The map is held by reference, and both callbacks write lastVersion into its entries, so
		// applied versions persist in memory between opens.
		mComponentsVersions = a_DatabaseVersions;
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase a_Db) {
		if (AppConfig.DEBUG)
			Log.d("MOBILEBACKUP", TAG+"onCreate"); //$NON-NLS-1$
		SharedPreferences oPref = mContext.getSharedPreferences("coredb", Context.MODE_PRIVATE);	    //$NON-NLS-1$
		SharedPreferences.Editor oEditor = oPref.edit();
		boolean bIsModified = false;		
		try {			
			Set set = mComponentsVersions.keySet();
			IDatabaseComponent Component; 
			Iterator iter = set.iterator();
			for ( ; iter.hasNext();) {
				Component = (IDatabaseComponent)iter.next();
				if (AppConfig.DEBUG)
					Log.d("MOBILEBACKUP", TAG+"onCreate : "+Component.getProviderId()); //$NON-NLS-1$

				// False because the whole database is new rather than being upgraded.
				Component.onCreate(a_Db, false);
				CoreDatabaseProvider.TDatabaseVersion DatabaseVersion = mComponentsVersions.get(Component);

				if (DatabaseVersion != null) {
					// Recording the configured version here stops onOpen, which runs right after,
					// from seeing a pending version and creating the component a second time.
					DatabaseVersion.lastVersion = DatabaseVersion.configVersion._version;
					oEditor.putInt(DatabaseVersion.configVersion._class, DatabaseVersion.configVersion._version);
					bIsModified = true;
				}
			}	
			// Preferences are written only when at least one component had a version entry.
			if (bIsModified)
				oEditor.commit();		
		} catch (SQLException e) {
			Log.e("MOBILEBACKUP", e.toString());
			// Rethrown so the database open fails instead of leaving a half-built schema looking
			// valid.
			throw e;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase a_Db, int a_OldVersion, int a_NewVersion) {
		if (AppConfig.DEBUG)
			Log.d("MOBILEBACKUP", TAG+"Upgrading database from version " + a_OldVersion + " to "
				+ a_NewVersion);

		// Nb : Component versions are upgraded in onOpen, not here
	}

	/**
	 * Method is called each open of the database (called after onUpgrade/onCreate)
	 * @param a_Db Database
	 */
	@Override
	public void onOpen(SQLiteDatabase a_Db) {
		if (AppConfig.DEBUG)
			Log.d("MOBILEBACKUP", TAG+"onOpen"); //$NON-NLS-1$
		
		super.onOpen(a_Db);
		
		SharedPreferences oPref = mContext.getSharedPreferences("coredb", Context.MODE_PRIVATE);	    //$NON-NLS-1$
		SharedPreferences.Editor oEditor = oPref.edit();
		
		try {
			boolean bIsModified = false;
			Set set = mComponentsVersions.keySet();
			IDatabaseComponent Component; 
			Iterator iter = set.iterator();
			for ( ; iter.hasNext();) {
				Component = (IDatabaseComponent)iter.next();
				if (AppConfig.DEBUG)
					Log.d("MOBILEBACKUP", TAG+"onOpen, providerId = "+Component.getProviderId()); //$NON-NLS-1$

				CoreDatabaseProvider.TDatabaseVersion DatabaseVersion = mComponentsVersions.get(Component);
				
				if (DatabaseVersion != null) {
					// old version is not the same version of the database => need to upgrade
					if (DatabaseVersion.configVersion._version > DatabaseVersion.lastVersion) {
						if (AppConfig.DEBUG) 
							Log.d("MOBILEBACKUP", TAG+"onOpen : "+Component.getProviderId()+//$NON-NLS-1$
								", new version = "+DatabaseVersion.configVersion._version+", oldversion = "+DatabaseVersion.lastVersion);//$NON-NLS-1$//$NON-NLS-2$
			
						// A stored -1 is the default read when no version was saved, so the
						// component has never been built in this file and is created in upgrading
						// mode. Otherwise, with stored 2 and configured 3, onUpgrade(db, 2, 3)
						// runs and 3 is saved. Equal or lower configured versions are skipped.
						if (DatabaseVersion.lastVersion == -1)
							Component.onCreate(a_Db, true);
						else
							Component.onUpgrade(a_Db, DatabaseVersion.lastVersion, DatabaseVersion.configVersion._version);
						
						DatabaseVersion.lastVersion = DatabaseVersion.configVersion._version;
						oEditor.putInt(DatabaseVersion.configVersion._class, DatabaseVersion.configVersion._version);
						bIsModified = true;
					}
				}				
				else
					Log.e("MOBILEBACKUP", "No version for the providerid : "+Component.getProviderId()); //$NON-NLS-1$
			}
			if (bIsModified)
				oEditor.commit();
			
		} catch (SQLException sqle) {	
			Log.e("ERROR", sqle.toString());		//$NON-NLS-1$
			// Committing before rethrowing keeps the versions of components that succeeded before
			// the failure, so only the failed component is retried on the next open.
			oEditor.commit();
			throw sqle;
		}
	}

}
