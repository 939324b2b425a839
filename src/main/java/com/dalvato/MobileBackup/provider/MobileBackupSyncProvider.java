package com.dalvato.MobileBackup.provider;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.provider.SyncProvider;

/**
 * Inherits directly from SyncProvider and cleans up data left under former
 * names when the database is created.
 */
public class MobileBackupSyncProvider extends SyncProvider {

  private static final String TAG = "MobileBackupSyncProvider - ";

  @Override
  public void onCreate(SQLiteDatabase a_Database, boolean a_DatabaseAlreadyExist) {
    if (AppConfig.DEBUG) {
      Log.d("MOBILEBACKUP", TAG + "onCreate");
    }

    // The base class runs first, so its own setup is done before any data under the former names
    // is removed.
    super.onCreate(a_Database, a_DatabaseAlreadyExist);

    // Cleanup runs only when the database is first created; an existing database leaves former
    // databases, preferences and files untouched.
    if (!a_DatabaseAlreadyExist) {
      // delete any database found under one of the former names
      String[] dbs = getContext().databaseList();
      
      String sim = null;
      // bfind makes "Sim" be read only once, at the first matching database, even when several
      // former databases exist.
      boolean bfind = false;
      for (String dbase : dbs) {
        if (dbase.equalsIgnoreCase("voxsyncaccount.db") ||
            dbase.equalsIgnoreCase("syncids.db") ||
            dbase.equalsIgnoreCase("syncinf.db") ||
            dbase.equalsIgnoreCase("voxsyncdatabasehistory.db") ||
            dbase.equalsIgnoreCase("voxsynchistory.db")) {
          getContext().deleteDatabase(dbase);
          
          // get the sim number to save it again after the preferences are cleared
          if(!bfind) { 
            SharedPreferences pref = getContext().getSharedPreferences("Settings", 0);
            sim = pref.getString("Sim", ""); 
            bfind = true;
          }  
        }
      }

      // erase old preferences
      SharedPreferences pref = getContext().getSharedPreferences("Settings", 0);
      // "Settings" is cleared on every first creation, even when no former database matched; sim
      // then stays null and nothing is saved again.
      pref.edit().clear().commit();
      
      // resave the sim number in the correct preferences
      if(sim != null && sim.length() > 0)
      {
        // The read defaults to "", so a missing or empty value is not copied into "SRVSettings".
        pref = getContext().getSharedPreferences("SRVSettings", 0);
        pref.edit().putString("SimNumber", sim).commit();
      }

      // delete old Files
      getContext().deleteFile("contactinfos");
      getContext().deleteFile("lastsyncinfos");
      getContext().deleteFile("syncinfos");
      getContext().deleteFile("userinfos");
    }
  }
}
