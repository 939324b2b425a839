/*
 * Picks between the API-level-5 (Android 2.0) and later classes (ContactAccount20,
 * ContactAccountAccess20) and the older ones (ContactAccount15, ContactAccountAccess15). It
 * decides this by parsing Build.VERSION.SDK on every call. No state is kept: each query or
 * serialization builds a new access object around the given context and delegates to it.
 */
package com.dalvato.account;

import android.content.Context;
import android.os.Build;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;

public abstract class ContactAccountFactory {
    /**
     * The app's own sync account name and type from AppConfig, used to build the default account.
     */
    public static final String CONTACT_ACCOUNT_NAME = AppConfig.SYNC_ACCOUNT_NAME;
    public static final String CONTACT_ACCOUNT_TYPE = AppConfig.SYNC_ACCOUNT_TYPE;

    /**
     * Create default contact account
     * @return the default contact account
     */
    public static ContactAccount createDefaultAccount() {
        ContactAccount account;
        // Below API level 5 the default is an empty account rather than the app's sync account.
        if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
            ContactAccount20 oContactAccount = new ContactAccount20();
            oContactAccount.name = CONTACT_ACCOUNT_NAME;
            oContactAccount.type = CONTACT_ACCOUNT_TYPE;
            account = oContactAccount;
        } else {
            account = ContactAccountFactory.createEmpty();
        }
        return account;
    }

    /**
     * Create default contact account with context
     * @return the default contact account
     */
    public static ContactAccount createDefaultAccount(Context a_Context) {
        ContactAccount account;

        if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
            // Built through the context-taking constructor and marked writable.
            ContactAccount20 oContactAccount = new ContactAccount20(a_Context, CONTACT_ACCOUNT_NAME,
                    CONTACT_ACCOUNT_TYPE, false);
            account = oContactAccount;
        } else {
            account = ContactAccountFactory.createEmpty(a_Context);
        }

        return account;
    }

    public static ContactAccount createEmpty() {
        // The resulting account has a null context.
        return ContactAccountFactory.createEmpty(null);
    }

    public static ContactAccount createEmpty(Context a_Context) {
        ContactAccount account;
        if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
            account = new ContactAccount20();
        } else {
            account = new ContactAccount15();
        }

        // The context is set before empty() puts the account into its empty state.
        account.setContext(a_Context);
        account.empty();

        return account;
    }

    public static ArrayList<ContactAccount> queryContactAccounts(Context a_Context, 
            ContactAccountParserConfig a_contactAccountParserConfig) {
        ContactAccountAccess accountAcc;
        if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
            accountAcc = new ContactAccountAccess20(a_Context);
        } else {
            accountAcc = new ContactAccountAccess15(a_Context);
        }

        // Passes no excluded adapter and no read-only filter, so on API level 5 and later only
        // accounts with an empty type are removed.
        return accountAcc.queryContactAccounts(null, 
                false, a_contactAccountParserConfig);
    }

    public static ArrayList<ContactAccount> queryContactAccounts(Context a_Context,
            String a_strExcludedSyncAdapter, boolean bReadOnlyFilter, ContactAccountParserConfig a_contactAccountParserConfig) {
        ContactAccountAccess accountAcc;
        if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
            accountAcc = new ContactAccountAccess20(a_Context);
        } else {
            accountAcc = new ContactAccountAccess15(a_Context);
        }

        return accountAcc.queryContactAccounts(a_strExcludedSyncAdapter, 
                bReadOnlyFilter, a_contactAccountParserConfig);
    }
    
    /**
     * @param a_ListContactAccount
     */
    public static void serialize(Context a_Context,ArrayList<ContactAccount>  a_ListContactAccount) {
        if (a_ListContactAccount != null) {
            // A null list does nothing. Otherwise the list is copied into an array of the same
            // size and handed to the array overload.
            ContactAccountFactory.serialize(a_Context,(ContactAccount[]) a_ListContactAccount.toArray(new ContactAccount[a_ListContactAccount.size()]));
        }
    }

    /**
     * @param a_arrayContactAccount
     */
    public static void serialize(Context a_Context,ContactAccount[] a_arrayContactAccount) {

        ContactAccountAccess accountAcc;
        if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
            accountAcc = new ContactAccountAccess20(a_Context);
        } else {
            accountAcc = new ContactAccountAccess15(a_Context);
        }

        // The actual persistence is done by the API-specific access implementation.
        accountAcc.serialize(a_arrayContactAccount);
    }

    public static ContactAccount[] deserialize(Context a_Context) {
        ContactAccountAccess accountAcc;
        if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
            accountAcc = new ContactAccountAccess20(a_Context);
        } else {
            accountAcc = new ContactAccountAccess15(a_Context);
        }

        return accountAcc.deserialize();
    }

}
