/*
 * Creates the app's single sync account the first time this authenticator screen opens. onCreate
 * asks the account manager for accounts of the sync adapter's type and finishes at once if any
 * exists. Otherwise it starts LoginTask, which shows a progress dialog, calls saveAccount off the
 * main thread, and finishes the activity when saving succeeds. saveAccount adds the account, makes
 * it sync contacts automatically, passes its name and type back as the authenticator result, and
 * records it through BSyncAdapter.
 */
package com.dalvato.sync.client.ab_provider.pim20;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.MobileBackup2.R;

public class LoginActivity extends AccountAuthenticatorActivity {
    private static final String TAG = "LoginActivity - ";

    /**
     * Account Manager of the device
     */
    private AccountManager mAccountManager;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV", TAG + "onCreate");
        }
        mAccountManager = AccountManager.get(this);

        // check if an account exists (only one)
        final Account[] accounts = mAccountManager
                .getAccountsByType(ABSyncAdapter.ACCOUNT_TYPE);
        // Any account of this type counts as already set up; only the first one is logged.
        if ((accounts != null) && (accounts.length > 0)) {
            if (AppConfig.DEBUG) {
                Log.d("MOBILEBACKUP_SRV", TAG + "onCreate, account found = "
                        + accounts[0].name);
            }
            // an account exists yet
            finish();
        } else {
            // create the account in the background
            LoginTask t = new LoginTask(this);
            // The task is started with no arguments, since doInBackground ignores its parameters.
            t.execute();
        }
    }

    /**
     * Creates the sync account while showing a progress dialog.
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean> {
        Context mContext;
        ProgressDialog mDialog;

        LoginTask(Context c) {
            mContext = c;
            mDialog = ProgressDialog
                    .show(
                            c,
                            "",
                            LoginActivity.this.getResources().getString(
                                    R.string.ui_activity_authenticating_waiting),
                            true, false);
            mDialog.setCancelable(true);
        }

        @Override
        public Boolean doInBackground(String... vars) {
            boolean b = true;
            // When this flag is off, no account is created and true is still returned, so the
            // activity finishes anyway.
            if (AppConfig.SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN) {
                b = LoginActivity.saveAccount(mContext, mAccountManager);
            }
            return Boolean.valueOf(b);
        }

        @Override
        public void onPostExecute(Boolean result) {
            mDialog.dismiss();
            // On false the dialog closes but the activity stays open on the screen.
            if (result.booleanValue()) {
                LoginActivity.this.finish();
            }
        }
    }

    /**
     * Save the sync account.
     * @param a_Context the current context
     * @param a_AccountManager the account manager
     * @return true if the account has been added
     */
    public static boolean saveAccount(Context a_Context,
            AccountManager a_AccountManager) {
        boolean isOk = false;
        final Account account = new Account(ABSyncAdapter.ACCOUNT_NAME,
                ABSyncAdapter.ACCOUNT_TYPE);
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV", TAG + "saveAccount");
        }

        // addAccountExplicitly returns false when the account cannot be added, for example when it
        // already exists. In that case nothing below runs and saveAccount returns false.
        if (a_AccountManager.addAccountExplicitly(account,
                ABSyncAdapter.ACCOUNT_NAME, null)) {
            // A syncable value of 1 marks the account as syncable for the contacts authority, and
            // the next call lets the system start syncs on its own.
            ContentResolver.setIsSyncable(account,// account
                    ContactsContract.AUTHORITY, // authority
                    1); // is syncable
            ContentResolver.setSyncAutomatically(account,// account
                    ContactsContract.AUTHORITY, // authority
                    true); // automatically
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            // When called from LoginTask, the context is this activity, so the bundle becomes the
            // result the account manager receives when the activity finishes.
            if (a_Context instanceof AccountAuthenticatorActivity) {
                ((AccountAuthenticatorActivity) a_Context)
                        .setAccountAuthenticatorResult(result);
            }

            ContentResolver.setIsSyncable(account,// account
                    ContactsContract.AUTHORITY, // authority
                    1); // is syncable
            ContentResolver.setSyncAutomatically(account,// account
                    ContactsContract.AUTHORITY, // authority
                    true); // automatically
            // The same name, type and ungrouped-visible setting are also stored through
            // BSyncAdapter so the sync adapter can use them.
            BSyncAdapter.saveSyncAdapterAccount(a_Context,
                    ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE,
                    ABSyncAdapter.UNGROUPED_VISIBLE);

            isOk = true;
        }
        return isOk;
    } // end saveAccount

} // end LoginActivity
