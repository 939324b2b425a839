/*
 * Serves as the account authenticator for the app's sync account type; the system AccountManager
 * reaches it through its binder. Adding an account does not create one here: it returns an intent
 * for LoginActivity that carries the response object, so that activity can complete the request.
 * Whether the account may be removed comes from a configuration flag. Every other operation logs
 * in debug builds and returns null without using the response.
 */
package com.dalvato.sync.client.ab_provider.pim20;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Address book account authenticator class
 *
 */
public class ABAccountAuthenticator  extends AbstractAccountAuthenticator{
	private static final String TAG = "ABAccountAuthenticator - ";
	/**
	 * Kept so addAccount() can build an explicit intent for LoginActivity.
	 */
	private Context mContext;
	
	/**
	 * Constructor
	 * @param a_Context
	 */
	public ABAccountAuthenticator(Context a_Context) {
		// The base class needs the context to build the binder that getIBinder() returns.
		super(a_Context);
		mContext = a_Context;
	}
	
	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#addAccount(android.accounts.AccountAuthenticatorResponse, java.lang.String, java.lang.String, java.lang.String[], android.os.Bundle)
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse a_Response, String a_AccountType, String a_AuthTokenType, 
			String[] a_RequiredFeatures, Bundle a_Options) throws NetworkErrorException {

		final Bundle result = new Bundle();
		// AccountManager starts the intent returned under KEY_INTENT, so the caller sees the login
		// screen rather than an account created at once.
		final Intent i = new Intent(mContext, LoginActivity.class);
		// Passing the response lets LoginActivity send the account result back to the caller that
		// asked for it.
		i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, a_Response);
		result.putParcelable(AccountManager.KEY_INTENT, i);
		return result;
	}
	 
	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#confirmCredentials(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, android.os.Bundle)
	 */
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
            Account account,
            Bundle options) {
		if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"confirmCredentials");
		// Returns null without calling the response.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#editProperties(android.accounts.AccountAuthenticatorResponse, java.lang.String)
	 */
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"editProperties");
		return null;
	}
	
	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#getAuthToken(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String, android.os.Bundle)
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
		if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"getAuthToken");
		// No auth tokens are issued; the call returns null.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#getAuthTokenLabel(java.lang.String)
	 */
	@Override
	public String getAuthTokenLabel(String authTokenType) {
		if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"getAuthTokenLabel");
		// No label is given for any token type.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#hasFeatures(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String[])
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
            Account account, String[] features)
            throws NetworkErrorException {
		if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"hasFeatures: " + features);
		return null;
	}
	/* (non-Javadoc)
	 * @see android.accounts.AbstractAccountAuthenticator#updateCredentials(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String, android.os.Bundle)
	 */
   @Override
   public Bundle updateCredentials(AccountAuthenticatorResponse response,
           Account account,
           String authTokenType,
           Bundle options) {
	   if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"updateCredentials");
   		return null;
   }
   
   /* (non-Javadoc)
    * @see android.accounts.AbstractAccountAuthenticator#getAccountRemovalAllowed(android.accounts.AccountAuthenticatorResponse, android.accounts.Account)
    */
   @Override
   public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response,
           Account account) throws NetworkErrorException {
	   final Bundle bundle = new Bundle();
	   // A true value lets AccountManager remove the account; false makes it refuse the removal.
	   // The value comes from AppConfig.ENABLE_ACCOUNT_REMOVAL.
	   bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, AppConfig.ENABLE_ACCOUNT_REMOVAL);
	   return bundle;
   }
}
