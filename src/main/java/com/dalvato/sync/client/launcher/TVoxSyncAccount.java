/*
 * Models one sync account as plain public fields for credentials, server URLs and sync options,
 * and persists it through the Sync.Account content provider. Static helpers act on the row whose
 * selected column is 1 for a given type: getDefault loads it into a new object, isSyncing and
 * setSyncing read and write its syncing column, and clearDefault sets selected to 0 on every such
 * row. create inserts a new row and takes Id from the returned URI, while save updates the
 * existing row addressed by Id, so a new object must go through create before save can write
 * anything. Flags are stored as 1 or 0 both in the provider and in the Parcel, and read back as
 * true for any value above zero.
 */
package com.dalvato.sync.client.launcher;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.TDbUtils;
import com.dalvato.sync.client.provider.Sync;

public class TVoxSyncAccount implements Parcelable {
	
	/**
	 * Values stored in the type column; the static queries filter on it, and isSyncing and
	 * setSyncing only look at TYPE_VOXSYNC_ACCOUNT rows.
	 */
	public static final int TYPE_VOXSYNC_ACCOUNT = 0;
	public static final int TYPE_ANDROID_ACCOUNT = 1;
	public static final String INTENT_PARAM = "syncAccount";

	/**
	 * TAG prefixes each debug message, which is logged under LOG_TAG and only when AppConfig.DEBUG
	 * is set.
	 */
	private static final String TAG = "TVoxSyncAccount - ";
	private static final String LOG_TAG = "MOBILEBACKUP_SRV";
	
	/**
	 * Fields map to provider columns in create and getDefault: SyncServerUrl to server,
	 * SyncServerUrlWifi to serverWifi, AppStatusUrl to appstatus, IconId to icon, and the rest to
	 * their lowercase names.
	 */
	public String Label;
	public String Username;
	public String Password;
	public String SyncServerUrl;
	public String SyncServerUrlWifi;
	public String AppStatusUrl;
	public String Database;
	public int IconId;
	public int Type;
	public int iParam;
	/**
	 * Default maps to the selected column; when true, create and save first clear the selection on
	 * the other accounts of the same Type.
	 */
	public boolean Default;
	public boolean SyncWhileRoaming;
	public boolean SyncWhileWifi;
	public boolean AutoSync;
	public boolean Authentified;
	public boolean FirstUse;
	
	/**
	 * Provider row id; it stays 0 until create succeeds or getDefault loads it, and save addresses
	 * the row with it.
	 */
	public long Id;
	
	
	/**
	 * Leaves Default false and Id 0; getDefault uses it and then fills every field from the
	 * cursor.
	 */
	public TVoxSyncAccount() {
		
	}
	
	/**
	 * Marks the new account as default, not authentified and first use; Label, IconId, Type and
	 * iParam keep Java defaults, so Type is 0, which equals TYPE_VOXSYNC_ACCOUNT, unless set
	 * afterwards.
	 */
	public TVoxSyncAccount(String a_Login, 
						   String a_Password, 
						   String a_SyncServerUrl,
						   String a_SyncServerUrlWifi,
						   String a_AppStatusUrl, 
						   String a_Database,
						   boolean a_SyncWhileRoaming,
						   boolean a_SyncWhileWifi,
						   boolean a_AutoSync) {
		Username = a_Login;
		Password = a_Password;
		SyncServerUrl = a_SyncServerUrl;
		SyncServerUrlWifi = a_SyncServerUrlWifi;
		AppStatusUrl = a_AppStatusUrl;
		Database = a_Database;
		SyncWhileRoaming = a_SyncWhileRoaming;
		SyncWhileWifi = a_SyncWhileWifi;
		AutoSync = a_AutoSync;
		Authentified = false;
		FirstUse = true;
		Default = true;
	}

	/**
	 * Same as the previous constructor except the caller supplies Authentified and FirstUse;
	 * Default is still forced to true.
	 */
	public TVoxSyncAccount(String a_Login, 
						   String a_Password, 
						   String a_SyncServerUrl,
						   String a_SyncServerUrlWifi,
						   String a_AppStatusUrl, 
						   String a_Database,
						   boolean a_SyncWhileRoaming,
						   boolean a_SyncWhileWifi,
						   boolean a_AutoSync,
						   boolean a_Authentified,
						   boolean a_FirstUse) {
		Username = a_Login;
		Password = a_Password;
		SyncServerUrl = a_SyncServerUrl;
		SyncServerUrlWifi = a_SyncServerUrlWifi;
		AppStatusUrl = a_AppStatusUrl;
		Database = a_Database;
		SyncWhileRoaming = a_SyncWhileRoaming;
		SyncWhileWifi = a_SyncWhileWifi;
		AutoSync = a_AutoSync;
		Authentified = a_Authentified;
		FirstUse = a_FirstUse;
		Default = true;
	}
	
	public int describeContents() {
        return 0;
    }
	
	/**
	 * Both credentials must be non-null and non-empty; after resetCredentials this returns false
	 * because both become empty strings.
	 */
	public boolean hasLoginAndPassword() {
		
		if (Username == null || Username.length() == 0 
			|| Password == null || Password.length() == 0)
			return false;
		else
			return true;
	}
	
	public static void deleteAll(Context a_Context) {
    	if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "deleteAll");
    	// A null selection makes the provider delete all account rows of every type, not only the
    	// selected one.
    	a_Context.getContentResolver().delete(Sync.Account.CONTENT_URI, null, null);
    }
	
	/**
	 * Reads the syncing column of the selected voxsync-type account; a null cursor, no selected
	 * row or a stored 0 all give false.
	 */
	public static boolean isSyncing(Context a_Context) {
    	
    	boolean returnValue;
    	
    	Cursor cur;
        String[] projection = new String[] {"syncing"};
        String where = "selected=? AND type=?";
        
        cur = a_Context.getContentResolver().query(Sync.Account.CONTENT_URI, projection, where, new String[] {"1", String.valueOf(TYPE_VOXSYNC_ACCOUNT)}, null);
        if (cur == null) {
        	
        	returnValue = false;
        } else if (cur.moveToFirst() == false) {
        	
        	cur.close();
        	returnValue = false;
        } else {
        	
        	// Only the first returned row is checked, and any positive value counts as syncing,
        	// matching the 1 written by setSyncing.
        	if (cur.getInt(0) > 0) 
        		returnValue = true;
        	else
        		returnValue = false;
        	cur.close();
        }
        
        return returnValue;
	}
	
	/**
	 * Writes 1 or 0 into the syncing column of the first selected voxsync-type row; if none is
	 * selected nothing is written and the caller is not told.
	 */
	public static void setSyncing(Context a_Context, boolean a_Syncing) {
    	
    	Cursor cur;
        String[] projection = new String[] {"_id"};
        String where = "selected=? AND type=?";
        
        cur = a_Context.getContentResolver().query(Sync.Account.CONTENT_URI, projection, where, new String[] {"1", String.valueOf(TYPE_VOXSYNC_ACCOUNT)}, null);
        if (cur != null) {
        	
        	if (cur.moveToFirst() == true) {
            	
        		// Only the id is needed from the cursor, so it is closed before the update runs.
        		long id = cur.getLong(0);        		
    	        cur.close();
    	        
    	        ContentValues values = new ContentValues();
                if (a_Syncing == true) 
                	values.put("syncing", 1);
                else
                	values.put("syncing", 0);
                // Appending the id to the URI limits the update to that single row.
                a_Context.getContentResolver().update(ContentUris.withAppendedId(Sync.Account.CONTENT_URI, id), values, null, null);
            } else
            	cur.close();
        }
	}
	
	/**
     * Getting the selected Sync server account of the given type.
     *  
     * @return the account, or null if none is selected
     */
    public static TVoxSyncAccount getDefault(Context a_Context, int a_AccountType) {
    	
    	TVoxSyncAccount returnValue;
    	
    	Cursor cur;
        String[] projection = null;        	
        String where = "selected=? AND type=?";
        
        // A null projection returns every column, which the getColumnIndexOrThrow calls below rely
        // on; a missing column throws IllegalArgumentException rather than yielding null.
        cur = a_Context.getContentResolver().query(Sync.Account.CONTENT_URI, projection, where, new String[] {"1", String.valueOf(a_AccountType)}, null);
        if (cur == null) {
        	
        	returnValue = null;
        } else if (cur.moveToFirst() == true) {
        	
        	returnValue = new TVoxSyncAccount();
        	
            returnValue.Id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
            returnValue.Label = cur.getString(cur.getColumnIndexOrThrow("label"));
            returnValue.Username = cur.getString(cur.getColumnIndexOrThrow("username"));
            returnValue.Password = cur.getString(cur.getColumnIndexOrThrow("password"));
            returnValue.Database = cur.getString(cur.getColumnIndexOrThrow("database"));
            returnValue.SyncServerUrl = cur.getString(cur.getColumnIndexOrThrow("server"));
            returnValue.SyncServerUrlWifi = cur.getString(cur.getColumnIndexOrThrow("serverWifi"));
            returnValue.AppStatusUrl = cur.getString(cur.getColumnIndexOrThrow("appstatus"));
            returnValue.IconId = cur.getInt(cur.getColumnIndexOrThrow("icon"));
            returnValue.Type = cur.getInt(cur.getColumnIndexOrThrow("type"));
            returnValue.iParam = cur.getInt(cur.getColumnIndexOrThrow("iparam"));
            // Set to true because the row was matched on selected=1.
            returnValue.Default = true;
            
            // Stored ints become booleans with a greater-than-zero test, so roaming=2 reads as
            // true and roaming=0 as false; the four flags below follow the same rule.
            int iTemp = cur.getInt(cur.getColumnIndexOrThrow("roaming"));
            if (iTemp > 0)
            	returnValue.SyncWhileRoaming = true;
            else
            	returnValue.SyncWhileRoaming = false;

            iTemp = cur.getInt(cur.getColumnIndexOrThrow("wifi"));
            if (iTemp > 0)
            	returnValue.SyncWhileWifi = true;
            else
            	returnValue.SyncWhileWifi = false;
            
            iTemp = cur.getInt(cur.getColumnIndexOrThrow("autosync"));
            if (iTemp > 0)
            	returnValue.AutoSync = true;
            else
            	returnValue.AutoSync = false;
            
            iTemp = cur.getInt(cur.getColumnIndexOrThrow("authentified"));
            if (iTemp > 0)
            	returnValue.Authentified = true;
            else
            	returnValue.Authentified = false;
            
            iTemp = cur.getInt(cur.getColumnIndexOrThrow("firstuse"));
            if (iTemp > 0)
            	returnValue.FirstUse = true;
            else
            	returnValue.FirstUse = false;
            
            cur.close();
        } else {
        	
        	if (cur != null)
        		cur.close();
        	returnValue = null;
        }
        
        return returnValue;
    }
	
	/**
	 * Returns false without writing anything unless a row with this Id exists; otherwise each
	 * column is written separately through TDbUtils and true is returned. IconId, Type and iParam
	 * are not written here, so changing them on a loaded object leaves the stored row as it was.
	 */
	public boolean save(Context a_Context) {
		
		boolean returnValue;
		
		if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "save");

		// The account row is addressed by its Id
		Uri uri = Uri.withAppendedPath(Sync.Account.CONTENT_URI, Long.toString(Id)); 
		
		Cursor cur;
        String[] projection = null;        	
        
        // The query only proves the row exists; its contents are not read.
        cur = a_Context.getContentResolver().query(uri, projection, null, null, null);
        if (cur != null && cur.moveToFirst() == true) {
        	
        	TDbUtils.setString(a_Context.getContentResolver(), uri, null, "label", Label);
			TDbUtils.setString(a_Context.getContentResolver(), uri, null, "username", Username);
			TDbUtils.setString(a_Context.getContentResolver(), uri, null, "password", Password);
			TDbUtils.setString(a_Context.getContentResolver(), uri, null, "serverWifi", SyncServerUrlWifi);
			TDbUtils.setString(a_Context.getContentResolver(), uri, null, "server", SyncServerUrl);
			TDbUtils.setString(a_Context.getContentResolver(), uri, null, "appstatus", AppStatusUrl);
			TDbUtils.setString(a_Context.getContentResolver(), uri, null, "database", Database);
			// clearDefault runs before this row is marked selected, so with Default true this
			// account ends as the only selected one of its Type, even if it was already selected
			// and gets cleared and set again.
			if (Default) {
				clearDefault(a_Context, Type);
				TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "selected", 1);
			} else
				TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "selected", 0);				
			if (SyncWhileRoaming)
				TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "roaming", 1);				
			else
				TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "roaming", 0);				
			if (SyncWhileWifi)
				TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "wifi", 1);				
			else
				TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "wifi", 0);				
			if (AutoSync)
				TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "autosync", 1);				
			else
				TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "autosync", 0);				
			if (Authentified)
				TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "authentified", 1);				
			else
				TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "authentified", 0);				
			if (FirstUse)
				TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "firstuse", 1);				
			else
				TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "firstuse", 0);
			returnValue = true;
			cur.close();
        } else {
        	
        	if (cur != null)
        		cur.close();
        	returnValue = false;
        }
		
		return returnValue;
	}
	
	/**
	 * Inserts a full row built from every field and returns false when the provider gives back no
	 * URI, in which case Id keeps its old value.
	 */
	public boolean create(Context a_Context) {
		
		boolean returnValue;
		
		if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "create");
		
        ContentValues values = new ContentValues();
        values.put("label", Label);
        values.put("username", Username);
        values.put("password", Password);
        values.put("server", SyncServerUrl);
        values.put("serverWifi", SyncServerUrlWifi);
        values.put("appstatus", AppStatusUrl);
        values.put("database", Database);
        values.put("icon", IconId);
        values.put("type", Type);
        values.put("iparam", iParam);
        // Clearing first keeps at most one selected row per type among those this class writes;
        // with Default false the existing selection is left alone.
        if (Default) {
        	clearDefault(a_Context, Type);
        	values.put("selected", 1);
        } else
        	values.put("selected", 0);
        if (SyncWhileRoaming)
        	values.put("roaming", 1);
        else
        	values.put("roaming", 0);
        if (SyncWhileWifi)
        	values.put("wifi", 1);
        else
        	values.put("wifi", 0);
        if (AutoSync)
        	values.put("autosync", 1);
        else
        	values.put("autosync", 0);
        if (Authentified)
        	values.put("authentified", 1);
        else
        	values.put("authentified", 0);
        if (FirstUse)
        	values.put("firstuse", 1);
        else
        	values.put("firstuse", 0);
        
        Uri uri = a_Context.getContentResolver().insert(Sync.Account.CONTENT_URI, values);
        if (uri == null)
        	returnValue = false;
        else {
        	
        	// Id comes from the last path segment of the returned URI, so a URI ending in /7 gives
        	// Id 7; a non-numeric segment would throw NumberFormatException.
        	Id = Long.parseLong(uri.getLastPathSegment());
        	returnValue = true;
        }
		
		return returnValue;
	}
	
	/**
     * Unsetting all the default accounts of the given type.
     * @param a_Context
     * @param a_AccountType
     */
    public static void clearDefault(Context a_Context, int a_AccountType) {
    	
    	Cursor cur;
        String[] projection = new String[] {"_id"};
        String where = "selected=? AND type=?";
        
        // Finds every row of the given type currently marked selected; if none is found nothing
        // changes.
        cur = a_Context.getContentResolver().query(Sync.Account.CONTENT_URI, projection, where, new String[] {"1", String.valueOf(a_AccountType)}, null);
        if (cur != null && cur.moveToFirst() == true) {
        	
        	do {
        		// Here the base URI is passed together with the cursor on its current row, unlike
        		// save, which passes a row URI and a null cursor.
        		TDbUtils.setInt
        		(
        			a_Context.getContentResolver(), 
        			Sync.Account.CONTENT_URI, 
        			cur, 
        			"selected", 
        			0
        		);
        	} while (cur.moveToNext() == true);
        	
        	cur.close();
        } else {
        	
        	if (cur != null)
        		cur.close();
        }
    }
    
    /**
     * Write order must match the Parcel constructor exactly: Id, seven strings, three ints, then
     * six flags as 1 or 0; changing the order on one side shifts every later value on the other.
     */
    public void writeToParcel(Parcel out, int flags) {
        
        out.writeLong(Id);
        out.writeString(Label);
        out.writeString(Username);
        out.writeString(Password);
        out.writeString(SyncServerUrl);
        out.writeString(SyncServerUrlWifi);
        out.writeString(AppStatusUrl);
        out.writeString(Database);
        out.writeInt(IconId);
        out.writeInt(Type);
        out.writeInt(iParam);
        
        if (Default) 
        	out.writeInt(1);
        else
        	out.writeInt(0);
        if (SyncWhileRoaming) 
        	out.writeInt(1);
        else
        	out.writeInt(0);
        if (SyncWhileWifi) 
        	out.writeInt(1);
        else
        	out.writeInt(0);
        if (AutoSync) 
        	out.writeInt(1);
        else
        	out.writeInt(0);
        if (Authentified) 
        	out.writeInt(1);
        else
        	out.writeInt(0);
        if (FirstUse) 
        	out.writeInt(1);
        else
        	out.writeInt(0);
    }

    /**
     * Android looks up this static CREATOR field to rebuild objects from a Parcel; it delegates to
     * the private constructor below.
     */
    public static final Parcelable.Creator<TVoxSyncAccount> CREATOR = new Parcelable.Creator<TVoxSyncAccount>() {
        public TVoxSyncAccount createFromParcel(Parcel in) {
            return new TVoxSyncAccount(in);
        }

        public TVoxSyncAccount[] newArray(int size) {
            return new TVoxSyncAccount[size];
        }
    };

    /**
     * Reads values in the same order writeToParcel wrote them; each flag comes back true for any
     * int above zero.
     */
    private TVoxSyncAccount(Parcel in) {
        
        Id = in.readLong();
        Label = in.readString();
        Username = in.readString();
        Password = in.readString();
        SyncServerUrl = in.readString();
        SyncServerUrlWifi = in.readString();
        AppStatusUrl = in.readString();
        Database = in.readString();
        IconId = in.readInt();
        Type = in.readInt();
        iParam = in.readInt();
        
        if (in.readInt() > 0)
        	Default = true;
        else
        	Default = false;
        if (in.readInt() > 0)
        	SyncWhileRoaming = true;
        else
        	SyncWhileRoaming = false;
        if (in.readInt() > 0)
        	SyncWhileWifi = true;
        else
        	SyncWhileWifi = false;
        if (in.readInt() > 0)
        	AutoSync = true;
        else
        	AutoSync = false;
        if (in.readInt() > 0)
        	Authentified = true;
        else
        	Authentified = false;
        if (in.readInt() > 0)
        	FirstUse = true;
        else
        	FirstUse = false;
    }
    
    /**
     * Setting the authentified flag of the account.
     * @param a_Authentified
     */
    public void setAuthentified(boolean a_Authentified) {
    	
    	// Only changes the field; save must be called afterwards for the provider row to see it.
    	if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "setAuthentified : " + a_Authentified);
    	Authentified = a_Authentified;
    }

    public void setFirstUse(boolean a_FirstUse) {
    	
    	// Like setAuthentified, this changes memory only until save runs.
    	if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "setFirstUse : " + a_FirstUse);
    	FirstUse = a_FirstUse;
    }
    
    /**
     * Clearing the credentials and the authentified flag.
     */
    public void resetCredentials() {
    	
    	// Empty strings rather than null are set, so hasLoginAndPassword returns false afterwards
    	// and save stores empty credential columns.
    	Username = "";
    	Password = "";
    	Authentified = false;
    }
    
    /**
     * Setting account as first use, clearing its credentials
     * and saving it.
     * @param a_Context
     */
    public void resetAndSave(Context a_Context) {
    	
    	// Fields are changed in memory first so that save writes them all at once; save's result
    	// is dropped, so when no row with this Id exists the reset stays in memory only, and if
    	// Default is true save also clears the selection on other accounts of the same Type.
    	setFirstUse(true);
    	resetCredentials();
    	
    	save(a_Context);
    }
}
