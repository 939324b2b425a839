/*
 * Sync adapter implementation for API 5 and above. It owns one contacts sync adapter and one
 * account authenticator, and hands out the binder that matches the action of the bind intent.
 * open() creates the app's single sync account when no account of its type exists.
 * saveSyncAdapterAccount stores that account in the app's own account store through
 * TVoxSyncAccount and, when asked, writes the contacts provider's display setting for ungrouped
 * contacts. A failed create or save shows an alert dialog and skips the display step.
 */
package com.dalvato.sync.client.ab_provider.pim20;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.MobileBackup2.R;
import com.dalvato.sync.client.ab_provider.IABSyncLauncher;
import com.dalvato.sync.client.ab_provider.ISyncAdapterInterfaces;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

/**
 * Sync adapter implementation for API level 5 and above
 *
 */
public class BSyncAdapter implements ISyncAdapterInterfaces {

	private static final String TAG = "BSyncAdapter - ";
	/**
	 * Created once in the constructor, so every bind returns the same sync adapter binder.
	 */
	private ABSyncAdapter mABSyncAdapter;
	private ABAccountAuthenticator mABAccountAuthenticator;

	
	/**
	 * Constructor
	 * @param a_Context
	 * @param a_SyncLauncher
	 */
	public BSyncAdapter(Context a_Context, IABSyncLauncher a_SyncLauncher) {
		mABSyncAdapter = new ABSyncAdapter(a_Context, a_SyncLauncher);
		mABAccountAuthenticator = new ABAccountAuthenticator(a_Context);
	}
	
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.ab_provider.ISyncAdapterInterfaces#getBinder(android.content.Intent)
	 */
	public IBinder getBinder(Intent a_Intent) {
		// Stays null when the action is null or matches neither case, so no binder is returned for
		// that intent.
		IBinder oBinder = null;
		String sAction = a_Intent.getAction();
		if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"getBinder, action = "+sAction);

		if (sAction!=null) {
			// "android.content.SyncAdapter" is the value of the hidden ContentResolver.SYNC_ADAPTER_INTENT
			if (sAction.equals("android.content.SyncAdapter")) {
				oBinder = mABSyncAdapter.getSyncAdapterBinder();
			} else if (sAction.equals(AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
				// The account authenticator action binds to the authenticator instead of the sync
				// adapter.
				oBinder = mABAccountAuthenticator.getIBinder();
			}
		}

		return oBinder;
	}

	/**
	 * Open sync adapter.
	 * @param a_Context
	 */
	@Override
	public void open(Context a_Context) {

		// When this configuration flag is off, open() does nothing.
		if(AppConfig.SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN) {
			
			AccountManager accountManager = AccountManager.get(a_Context); 
			Account account = new Account(ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE); 
			Account[] accounts = accountManager.getAccountsByType(ABSyncAdapter.ACCOUNT_TYPE);

			if (AppConfig.DEBUG) Log.d("MOBILEBACKUP_SRV", TAG+"open, "+"addAccountExplicitly");
			// Any account of this type counts as existing, whatever its name, so a second
			// fixed-name account is never added.
			if(accounts== null || accounts.length == 0) {
				// A false result is only logged, and the syncable and auto-sync settings below are
				// still applied.
				if(!accountManager.addAccountExplicitly(account, ABSyncAdapter.ACCOUNT_NAME, null)) {
					if (AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG+"open, "+"addAccountExplicitly failed for "+ABSyncAdapter.ACCOUNT_NAME);
				}
				// A syncable value of 1 marks the account as syncable for the contacts authority,
				// and auto-sync lets the system start contact syncs on its own.
				ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
				ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
				// The display setting is written only when the account is first created: with
				// UNGROUPED_VISIBLE true, the first open() writes it, and a later open() takes the
				// else branch, passing false.
				saveSyncAdapterAccount(a_Context, ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE, ABSyncAdapter.UNGROUPED_VISIBLE);
			} else {
				if (AppConfig.DEBUG) Log.d("MOBILEBACKUP_SRV", TAG+"open, "+"addAccountExplicitly account already exists");
				saveSyncAdapterAccount(a_Context, ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE, false);
			}            
		}     
	}

	
	/**
	 * Save as syncadapter account
	 * @param a_Context
	 * @param a_Name
	 * @param a_Type
	 * @param a_DisplayOptionsEnable
	 */
	public static void saveSyncAdapterAccount(Context a_Context, String a_Name, String a_Type, boolean a_DisplayOptionsEnable) {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG+"saveSyncAdapterAccount");
		}
		
		// A null context or an empty name or type changes nothing and is only logged.
		if ( a_Context != null && !TextUtils.isEmpty(a_Name) && !TextUtils.isEmpty(a_Type)) {
			// Looks up the stored default account for type 1, the same Type value given to a new
			// record below.
			final TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(a_Context, 1);
			if (oSyncAccount == null) {

				final TVoxSyncAccount oNewSyncAccount = new TVoxSyncAccount();  					
				// The account name goes into Username and the account type into Label.
				oNewSyncAccount.Username = a_Name;
				oNewSyncAccount.Label = a_Type;
				oNewSyncAccount.Type = 1;
				oNewSyncAccount.Default = true;

				//Create account into Mobilebackup DB
				if (!oNewSyncAccount.create(a_Context)) {
					if (AppConfig.DEBUG) { Log.e("MOBILEBACKUP", TAG+"saveSyncAdapterAccount unable to create data");}

					// On a failed create or save, the user is shown a dialog and the display
					// settings step is skipped. The dialog is shown on the main thread, since
					// LoginActivity saves the account from a background task.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						// Posted to the main looper because this method can run on a background
						// thread, and the dialog has to be shown on the UI thread.
						public void run() {
							new AlertDialog.Builder(a_Context)        
							.setMessage("") 
							.setTitle("mobilebackup")        
							.setIcon(android.R.drawable.ic_dialog_alert) 
							.setMessage(R.string.sync_error_creating_account)
							.setNeutralButton(R.string.ok, null) 
							.setCancelable(true)
							.show();
						}
					});

					return;
				}
			} else {	

				//Update the existing account into Mobilebackup DB
				oSyncAccount.Username = a_Name;
				// Only Username and Label are updated; the record's Type and Default stay as
				// stored.
				oSyncAccount.Label = a_Type;

				// A failed save shows the updating error dialog and returns before the display
				// step.
				if (!oSyncAccount.save(a_Context)) {
					if (AppConfig.DEBUG) { Log.e("MOBILEBACKUP", TAG+"saveSyncAdapterAccount unable to save data");}

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							new AlertDialog.Builder(a_Context)        
							.setMessage("") 
							.setTitle("mobilebackup")        
							.setIcon(android.R.drawable.ic_dialog_alert) 
							.setMessage(R.string.sync_error_updating_account)
							.setNeutralButton(R.string.ok, null) 
							.setCancelable(true)
							.show();
						}
					});

					return;
				}				
			}

			// The flag both enables this step and is the value written, so the setting is written
			// only as true.
			if (a_DisplayOptionsEnable) {

				if (AppConfig.DEBUG) Log.d("MOBILEBACKUP_SRV", TAG+"saveSyncAdapterAccount, "+"set the display option");

				// Set the display options to show/hide ungrouped contacts
				if(a_Context != null) { 
				    // Capacity 3 matches the three columns put below.
				    final ContentValues values = new ContentValues(3); 
				    values.put(android.provider.ContactsContract.Settings.ACCOUNT_NAME,   a_Name); 
				    values.put(android.provider.ContactsContract.Settings.ACCOUNT_TYPE,   a_Type); 
				    values.put(android.provider.ContactsContract.Settings.UNGROUPED_VISIBLE, a_DisplayOptionsEnable); 

				    // Updates the settings row that matches this account name and type; if no row
				    // changed, for example on a fresh device, a new row is inserted instead.
				    if(a_Context.getContentResolver().update(android.provider.ContactsContract.Settings.CONTENT_URI, values, 
				            ContactsContract.Settings.ACCOUNT_NAME+"= ? AND "+ContactsContract.Settings.ACCOUNT_TYPE+"= ?", new String[] { a_Name, a_Type })==0) {
				        a_Context.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values); 
				    } 
				} else {
					if (AppConfig.DEBUG) Log.e("MOBILEBACKUP", TAG+"saveSyncAdapterAccount invalid context");
				}
			}

		} else {
			if (AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG+"saveSyncAdapterAccount, "+"invalid parameter");
		}
	}
}
