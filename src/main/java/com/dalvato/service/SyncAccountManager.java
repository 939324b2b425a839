/*
 * Turns the app's default sync account into an Android Account and builds a raw-contacts Uri
 * scoped to it. The constructor loads right away and throws IOException when the labelled account
 * is not on the device.
 */
package com.dalvato.service;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import java.io.IOException;

public class SyncAccountManager
{
    private static final String TAG = "SyncAccountManager - ";
    
    protected Context               mContext;
    protected boolean               mEmptyAccount;
    protected Account               mAccount;

    public SyncAccountManager(Context mContext) throws IOException
    {
        super();
        this.mContext = mContext;
        load();
    }

    private void load() throws IOException
    {
        // When no default account is returned, mAccount stays null and mEmptyAccount stays false.
        // getContactRawUri is then unfiltered while isEmptyAccount still reports false.
        TVoxSyncAccount defaultAccountSync = TVoxSyncAccount.getDefault(mContext, 1);
        if (defaultAccountSync != null)
        {
            if (defaultAccountSync.Label != null)
            {
                ContactAccount contactAccount = ContactAccountFactory.createEmpty(mContext);
                contactAccount.name = defaultAccountSync.Username;
                // The sync account's label is used as the account type and its username as the
                // account name.
                contactAccount.type = defaultAccountSync.Label;
                if (contactAccount.exist() == false)
                {
                    if (AppConfig.DEBUG) Log.d("MOBILEBACKUP_SRV", TAG + " BContactList, no account found with the type = " + defaultAccountSync.Label + " and the name = " + defaultAccountSync.Username);
                    throw new IOException("No account found with the type = " + defaultAccountSync.Label + " and the name = " + defaultAccountSync.Username);
                }
                mAccount = new Account(contactAccount.name, contactAccount.type);
            }
            else
            {
                // An account without a label means unfiltered contacts, and it is flagged as
                // empty.
                mAccount = null;
                mEmptyAccount = true;
            }
        }
    }

    public Uri getContactRawUri()
    {
        Uri contactUri = null;
        if (mAccount == null)
        {
            contactUri = ContactsContract.RawContacts.CONTENT_URI;
        }
        else
        {
            // For name "u" and type "t" this gives the raw contacts Uri with account_name=u and
            // account_type=t as query parameters, which limits results to that account.
            contactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, mAccount.name).appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, mAccount.type).build();
        }

        return contactUri;
    }

    public boolean isEmptyAccount()
    {
        return mEmptyAccount;
    }

    public Account getAccount()
    {
        return mAccount;
    }
}
