/*
 * Account implementation backed by the platform AccountManager and the ContactsContract provider.
 * The loaders walk the account list from a lazily created ContactAccountAccess20 helper and copy
 * the first match's name, type and read-only flag into this object, falling back to the empty
 * sentinels. The getQuerySelection builders produce SQL selection strings over the RawContacts
 * contact_id, account_name and account_type columns, escaping values with DatabaseUtils, and the
 * loaders pass these strings to ContentResolver queries. register, unregister, exist and
 * changePassword go through AccountManager, and the sync methods use ContentResolver with the
 * contacts authority. Most methods need a non-null context, so a deserialized instance needs
 * setContext first.
 */
package com.dalvato.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;

import java.util.Comparator;
import java.util.List;

public class ContactAccount20 extends ContactAccount {
    private static final long serialVersionUID = 6034044314589513430L;

    private static final String TAG = "ContactAccount20 - ";
    /**
     * Type string of Google accounts; the comparator places these right after the empty accounts.
     */
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * Orders accounts with the empty type first, then Google accounts, then the rest by plain type
     * string. Two accounts of the same type compare equal, so names never affect the order.
     * Example: types "x.mail", "com.google" and "emptyaccounttype" sort to "emptyaccounttype",
     * "com.google", "x.mail".
     */
    public static final Comparator<ContactAccount> sAccountComparator = new Comparator<ContactAccount>() {
        public int compare(ContactAccount a1, ContactAccount a2) {
            if (ContactAccount.EMPTY_ACCOUNT_TYPE.equals(a1.type)) {
                // Empty accounts come first
                return ContactAccount.EMPTY_ACCOUNT_TYPE.equals(a2.type) ? 0 : -1;
            } else if (ContactAccount.EMPTY_ACCOUNT_TYPE.equals(a2.type)) {
                // Empty accounts come first
                return 1;
            } else if (GOOGLE_ACCOUNT_TYPE.equals(a1.type)) {
                // Move a1 up to the list first
                return GOOGLE_ACCOUNT_TYPE.equals(a2.type) ? 0 : -1;
            } else if (GOOGLE_ACCOUNT_TYPE.equals(a2.type)) {
                // Move a2 up to the list first
                return 1;
            }

            // Reached only when neither type is the empty sentinel or the Google type; the
            // comparison is case-sensitive.
            return a1.type.compareTo(a2.type);
        }
    };

    /**
     * Transient, so it is null after deserialization; setContext or getContactAccountAccess
     * rebuilds it.
     */
    private transient ContactAccountAccess20 mContactAccountAccess20;

    /**
     * Creates no helper; getContactAccountAccess throws until setContext supplies a context.
     */
    public ContactAccount20() {
        super();
    }

    public ContactAccount20(Context a_Context) {
        super(a_Context);
        mContactAccountAccess20 = new ContactAccountAccess20(mContext);
    }

    public ContactAccount20(Context a_Context, String a_Name, String a_Type, boolean a_ReadOnly) {
        super(a_Context, a_Name, a_Type, a_ReadOnly);
        mContactAccountAccess20 = new ContactAccountAccess20(mContext);
    }

    @Override
    public void setContext(Context a_Context) {
        super.setContext(a_Context);
        // Rebuilt so that the helper uses the new context rather than the one it was created with.
        mContactAccountAccess20 = new ContactAccountAccess20(mContext);
    }

    /**
     * Creates the helper from mContext on first use. It throws IllegalArgumentException when no
     * context has been set, and callers such as the loaders and query builders inherit that
     * exception.
     */
    private ContactAccountAccess20 getContactAccountAccess() {
        if (mContext == null)
            throw new IllegalArgumentException("Don't call ContactAccountAccess20 with a null context"); //$NON-NLS-1$

        if (mContactAccountAccess20 == null)
            mContactAccountAccess20 = new ContactAccountAccess20(mContext);

        return mContactAccountAccess20;
    }

    @Override
    public void loadDefaultAccount() {
        // Search through the ordered accounts
        ContactAccount20[] accounts = getContactAccountAccess().getOrderedAccounts();
        for (ContactAccount20 account : accounts) {
            // The first account, in the helper's order, whose type isReadOnly does not flag wins.
            // readOnly is set to false because that check has just passed.
            if (!getContactAccountAccess().isReadOnly(account.type)) {
                // Load the first account that is not read only
                name = account.name;
                type = account.type;
                readOnly = false;
                return;
            }
        }

        // If there is none, then no account is created
        empty();
    }

    /**
     * Runs the same search without touching the handle's RawContactId.
     */
    @Override
    public void loadFirstValidAccount(ContactHandle a_ContactHandle) {
        loadFirstValidAccount(a_ContactHandle, false);
    }

    /**
     * Runs the same search and also stores the found raw contact id in the handle.
     */
    @Override
    public void loadFirstValidAccountAndUpdateContact(ContactHandle a_ContactHandle) {
        loadFirstValidAccount(a_ContactHandle, true);
    }

    @Override
    public StringBuilder getQuerySelection() {
        // Builds the selection from this account's own name and type; an emptied account yields
        // "account_name IS NULL AND account_type IS NULL".
        return getQuerySelection(name, type);
    }
    
    public StringBuilder getQuerySelection(long a_ContactId) {
        // Example: contact 7 in account "a@b" of type "com.google" gives "contact_id=7 AND
        // account_name='a@b' AND account_type='com.google'".
        return getQuerySelection(a_ContactId, name, type);        
    }
    
    /**
     * Finds the first writable account, in the helper's order, that holds a raw contact for the
     * handle's ContactId. It queries RawContacts once per account and stops at the first row
     * returned. With a_bUpdateContactHandle set, that row's _ID is written into the handle. A
     * ContactId of zero or less skips the search and empties the account.
     */
    protected void loadFirstValidAccount(ContactHandle a_ContactHandle, boolean a_bUpdateContactHandle) {
        Cursor cur = null;
        long rawcontacId = -1;

        // Get the list of all accounts in order
        ContactAccount20[] orderedAccount = getContactAccountAccess().getOrderedAccounts();

        if (mContext == null)
            throw new IllegalArgumentException("Don't call loadFirstValidAccount with a null context"); //$NON-NLS-1$

        if (a_ContactHandle.ContactId > 0) {
            // Search the first writable account with this contact Id
            for (ContactAccount20 account : orderedAccount) {
                // Relies on the readOnly flag carried by each listed account, not on isReadOnly
                // for its type.
                if (!account.readOnly) {
                    // Check if this contact exist in this account
                    cur = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
                        new String[] { RawContacts._ID },
                        getQuerySelection(a_ContactHandle.ContactId, account.name, account.type).toString(),
                        null, null);

                    // A null cursor counts as not found, and the loop moves on to the next
                    // account.
                    if (cur != null) {
                        // Only the first row is read; further raw contacts of the same contact in
                        // this account are ignored.
                        if (cur.moveToFirst()) {
                            // Contact found, this is our account
                            rawcontacId = cur.getLong(0);
                        }
                        // Close the cursor
                        cur.close();
                    }

                    // Account found, quit the loop and returned found account data
                    if (rawcontacId != -1) {
                        // Return the rawcontact Id
                        if (a_bUpdateContactHandle)
                            a_ContactHandle.RawContactId = rawcontacId;

                        // Copies only name, type and flag; displayLabel and icon keep their
                        // previous values.
                        name = account.name;
                        type = account.type;
                        readOnly = account.readOnly;

                        return;
                    }

                }
            }
        }

        // There is no found account, so empty it
        empty();
    }

    /**
     * Works like loadFirstValidAccount, with two differences in the search. Candidates come from
     * queryContactAccounts filtered by the first parser config, and each per-account query also
     * rejects the real accounts listed in the second config. The handle's RawContactId is never
     * updated.
     */
    @Override
    public void loadFirstValidAccountAndIgnoreAccounts(ContactHandle a_ContactHandle, ContactAccountParserConfig a_ContactAccountParserConfig, ContactAccountParserConfig a_ExcludedContactAccountParserConfig) {
        Cursor cur = null;
        long rawcontacId = -1;

        if (mContext == null)
            throw new IllegalArgumentException("Don't call loadFirstValidAccountAndIgnoreAccounts with a null context"); //$NON-NLS-1$

        // Get the list of all accounts matching the parser config
        
        List<ContactAccount> listAccount = getContactAccountAccess().queryContactAccounts(null, false,a_ContactAccountParserConfig);
        // The list is copied into a ContactAccount20 array, so every element must be a
        // ContactAccount20; otherwise toArray throws ArrayStoreException.
        ContactAccount20[] orderedAccount = new ContactAccount20[listAccount.size()];
        listAccount.toArray(orderedAccount);
        
        List<ContactAccount> excludedlistAccount = a_ExcludedContactAccountParserConfig.getContactAccountComponents();
        // The same holds for the excluded components: each one must be a ContactAccount20.
        ContactAccount20[] excludedOrderedAccount = new ContactAccount20[excludedlistAccount.size()];
        excludedlistAccount.toArray(excludedOrderedAccount);

        // Built once, before the loop. It is empty when no excluded account has a real name and
        // type, and in that case nothing is appended below.
        String excludedAccountSelection = getQuerySelectionExcludeAccount(excludedOrderedAccount).toString();
        StringBuilder querySelection;

        if (a_ContactHandle.ContactId > 0) {
            // Search the first writable account with this contact Id
            for (ContactAccount20 account : orderedAccount) {
                if (!account.readOnly) {
                    // Check if this contact exist in this account
                    querySelection = getQuerySelection(a_ContactHandle.ContactId, account.name, account.type);
                    if (!TextUtils.isEmpty(excludedAccountSelection)) {
                        // Example: contact 7, account "a@b"/"com.google" and excluded account
                        // "old"/"x.sync" give "contact_id=7 AND account_name='a@b' AND
                        // account_type='com.google' AND (account_name IS NULL OR
                        // account_name<>'old' OR account_type IS NULL OR account_type<>'x.sync')".
                        querySelection.append(" AND ");
                        querySelection.append(excludedAccountSelection);
                    }

                    cur = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
                        new String[] { RawContacts._ID },
                            querySelection.toString(),
                        null, null);

                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            // Contact found, this is our account
                            rawcontacId = cur.getLong(0);
                        }
                        // Close the cursor
                        cur.close();
                    }

                    // Account found, quit the loop and returned found account data
                    if (rawcontacId != -1) {
                        name = account.name;
                        type = account.type;
                        readOnly = account.readOnly;

                        return;
                    }

                }
            }
        }

        // There is no found account, so empty it
        empty();
    }

    /**
     * Matches by name only and takes the first account, in the helper's order, with that name,
     * even if several types share it. readOnly is looked up from the type rather than copied from
     * the account. A null or empty name loads the default account instead, and an unknown name
     * empties this account.
     */
    @Override
    public void loadAccount(String a_StrAccountName) {
        if (!TextUtils.isEmpty(a_StrAccountName)){
            ContactAccount20[] accounts = getContactAccountAccess().getOrderedAccounts();
            for (ContactAccount account : accounts) {
                if (a_StrAccountName.equals(account.name)){
                    name = account.name;
                    type = account.type;
                    readOnly = getContactAccountAccess().isReadOnly(account.type);
                    return;
                }
            }
            empty();
        } else {
            loadDefaultAccount();
        }
    }

    @Override
    public boolean isEmpty() {
        // True when name and type are both null or empty, or when both equal the sentinels set by
        // empty(). A mix, such as name "x" with a null type, counts as not empty.
        return (TextUtils.isEmpty(type) && TextUtils.isEmpty(name)) ? true : EMPTY_ACCOUNT_TYPE.equals(type) && EMPTY_ACCOUNT_NAME.equals(name);
    }

    /**
     * Looks first in AccountManager for an account of this type with this exact name. It then
     * looks in the contacts Settings table for a row with this name and type, and a match in
     * either place counts. An empty account is reported as not existing, with no lookup.
     */
    @Override
    public boolean exist() {
        /* We have to search in the system account manager and the contact settings */

        boolean bResult = false;

        if (mContext == null)
            throw new IllegalArgumentException("Don't call isInstalled with a null context"); //$NON-NLS-1$

        // The account is not empty
        if (!isEmpty()) {
            // Search in the system account manager
            AccountManager accountManager = AccountManager.get(mContext);
            Account[] arrayAccount = accountManager.getAccountsByType(type);
            for (Account acc : arrayAccount) {
                if (name.equals(acc.name))
                    return true;
            }

            // Nothing found in the system account manager
            // search in the contact settings
            // Warning : field are begin with "account_"
            Cursor oCursor = mContext.getContentResolver().query(Settings.CONTENT_URI, new String[] { Settings.ACCOUNT_NAME },
                Settings.ACCOUNT_NAME + "= ? AND " + Settings.ACCOUNT_TYPE + "= ?",
                new String[] { name, type }, null);

            if (oCursor != null) {
                // Any matching Settings row is enough; the row contents are not read.
                if (oCursor.getCount() > 0) {
                    bResult = true;
                }

                // Close
                oCursor.close();
            }
        }

        return bResult;
    }

    /**
     * Returns false for an empty account or when addAccountExplicitly fails. It returns true both
     * when the account is created and when exist() already finds it. The account is added with no
     * password and no extras.
     */
    @Override
    public boolean register() {
        if (AppConfig.DEBUG)
            Log.d("MOBILEBACKUP_SRV", TAG + "register name " + name + " type " + type);

        boolean bResult = true;

        AccountManager accountManager = AccountManager.get(mContext);

        // Add new account
        if (isEmpty()) {
            bResult = false;
        } else if (!exist()) {
            // Account not found, create it
            Account account = new Account(name, type);
            if (!accountManager.addAccountExplicitly(account, null, null)) {
                if (AppConfig.DEBUG)
                Log.e("MOBILEBACKUP_SRV", TAG + "register addAccountExplicitly FAILED ");
                bResult = false;
            }
        }

        return bResult;
    }

    /**
     * Returns true once removal has been requested for an existing account. removeAccount runs
     * asynchronously with no callback, so its outcome is not checked.
     */
    @Override
    public boolean unregister() {
        if (AppConfig.DEBUG)
            Log.d("MOBILEBACKUP_SRV", TAG + "unregister name " + name + " type " + type);

        boolean bResult = false;

        AccountManager accountManager = AccountManager.get(mContext);

        // Delete an account
        if (exist()) {
            // Delete it
            Account account = new Account(name, type);
            accountManager.removeAccount(account, null, null);

            bResult = true;
        }

        return bResult;
    }

    /**
     * Does nothing for an empty account; otherwise it sets the password on the AccountManager
     * account with this name and type.
     */
    @Override
    public void changePassword(String a_Password) {
        AccountManager accountManager = AccountManager.get(mContext);

        if (!isEmpty()) {
            Account account = new Account(name, type);
            accountManager.setPassword(account, a_Password);
        }

    }
    
    

    /**
     * Builds "contact_id=<id>", preceded by a parenthesized AND of clauses when the helper lists
     * read-only accounts. Each clause rejects one read-only account, and rows with a null account
     * column still pass.
     */
    @Override
    public StringBuilder getQuerySelectionFirstWritableAccount(long a_ContactId) {
        
        StringBuilder strBufQuerySelection = new StringBuilder();

        strBufQuerySelection.delete(0, strBufQuerySelection.length());

        // Get the list of all accounts
        ContactAccount20[] orderedAccount = getContactAccountAccess().getOrderedAccounts();

        // Exclude the readonly accounts of the list
        for (ContactAccount20 account : orderedAccount) {

            // Read only account, exclude it
            if (account.readOnly) {
                // The opening parenthesis is emitted once, at the first read-only account; after
                // that the builder is at least one character long.
                if (strBufQuerySelection.length() == 0)
                    strBufQuerySelection.append("("); //$NON-NLS-1$

                // Skip empty accounts
                if ((!TextUtils.isEmpty(account.name)) && (!account.name.equalsIgnoreCase(ContactAccount.EMPTY_ACCOUNT_NAME)) && 
                     (!TextUtils.isEmpty(account.type)) && (!account.type.equalsIgnoreCase(ContactAccount.EMPTY_ACCOUNT_TYPE))) {
                    // A length of 1 means only the opening parenthesis is present, so AND is added
                    // only after an earlier clause.
                    if (strBufQuerySelection.length() > 1)
                        strBufQuerySelection.append(" AND ");
                    
                    strBufQuerySelection.append("(");
                    strBufQuerySelection.append(RawContacts.ACCOUNT_NAME);
                    strBufQuerySelection.append(" IS NULL OR ");
                    strBufQuerySelection.append(RawContacts.ACCOUNT_NAME);
                    strBufQuerySelection.append("<>");
                    // appendEscapedSQLString quotes the value and doubles embedded single quotes,
                    // so a name such as O'Neil becomes 'O''Neil'.
                    DatabaseUtils.appendEscapedSQLString(strBufQuerySelection, account.name);
                    strBufQuerySelection.append(" OR ");
                    strBufQuerySelection.append(RawContacts.ACCOUNT_TYPE);
                    strBufQuerySelection.append(" IS NULL OR ");
                    strBufQuerySelection.append(RawContacts.ACCOUNT_TYPE);
                    strBufQuerySelection.append("<>");
                    DatabaseUtils.appendEscapedSQLString(strBufQuerySelection, account.type);
                    strBufQuerySelection.append(")");                    
                }
            }
        }

        // Example with read-only accounts A (type t1) and B (type t2) and contact 7:
        // "((account_name IS NULL OR account_name<>'A' OR account_type IS NULL OR account_type<>'t1')
        // AND (... 'B' ... 't2')) AND contact_id=7".
        if (strBufQuerySelection.length() > 0)
            strBufQuerySelection.append(") AND ");

        // First writable account
        strBufQuerySelection.append(RawContacts.CONTACT_ID);
        strBufQuerySelection.append("="); //$NON-NLS-1$ 
        strBufQuerySelection.append(a_ContactId);

        return strBufQuerySelection;        
    }

    /**
     * Prepends "contact_id=<id> AND " to the account filter built by the two-argument overload.
     */
    private StringBuilder getQuerySelection(long a_ContactId, String a_Name, String a_Type) {
        StringBuilder strBufQuerySelection = new StringBuilder();
        strBufQuerySelection.delete(0, strBufQuerySelection.length());

        strBufQuerySelection.append(RawContacts.CONTACT_ID);
        strBufQuerySelection.append("="); //$NON-NLS-1$
        strBufQuerySelection.append(a_ContactId);
        strBufQuerySelection.append(" AND ");
        strBufQuerySelection.append(getQuerySelection(a_Name, a_Type).toString());

        return strBufQuerySelection;
    }

    private StringBuilder getQuerySelection(String a_Name, String a_Type) {
        StringBuilder strBufQuerySelection = new StringBuilder();

        // Empty account, specific NULL field
        strBufQuerySelection.append(RawContacts.ACCOUNT_NAME);
        // A null or empty name, or the sentinel in any case, maps to IS NULL, so the empty account
        // matches rows whose account columns are null.
        if ((TextUtils.isEmpty(a_Name)) || (a_Name.equalsIgnoreCase(ContactAccount.EMPTY_ACCOUNT_NAME))) {
            strBufQuerySelection.append(" IS NULL");
        } else {
            strBufQuerySelection.append("=");
            DatabaseUtils.appendEscapedSQLString(strBufQuerySelection, a_Name);
        }

        strBufQuerySelection.append(" AND "); //$NON-NLS-1$

        // Empty account, specific NULL field
        strBufQuerySelection.append(RawContacts.ACCOUNT_TYPE);
        if ((TextUtils.isEmpty(a_Type)) || (a_Type.equalsIgnoreCase(ContactAccount.EMPTY_ACCOUNT_TYPE))) {
            strBufQuerySelection.append(" IS NULL");
        } else {
            strBufQuerySelection.append("=");
            DatabaseUtils.appendEscapedSQLString(strBufQuerySelection, a_Type);
        }

        return strBufQuerySelection;

    }
    
    /**
     * Returns an empty builder when no given account has a real name and type. Each kept account
     * adds "(account_name IS NULL OR account_name<>'n' OR account_type IS NULL OR
     * account_type<>'t')", joined by AND.
     */
    public StringBuilder getQuerySelectionExcludeAccount(ContactAccount20[] orderedAccount) {
        StringBuilder strBufQuerySelection = new StringBuilder();

        // Exclude each given account
        for (ContactAccount20 account : orderedAccount) {
            // Skip empty accounts
            if ((!TextUtils.isEmpty(account.name)) && (!account.name.equalsIgnoreCase(ContactAccount.EMPTY_ACCOUNT_NAME)) &&
                (!TextUtils.isEmpty(account.type)) && (!account.type.equalsIgnoreCase(ContactAccount.EMPTY_ACCOUNT_TYPE))) {
                
                // The builder is empty before the first kept clause and longer than one character
                // after it, so AND only ever joins two clauses.
                if (strBufQuerySelection.length() > 1)
                    strBufQuerySelection.append(" AND ");
                
                strBufQuerySelection.append("(");
                strBufQuerySelection.append(RawContacts.ACCOUNT_NAME);
                strBufQuerySelection.append(" IS NULL OR ");
                strBufQuerySelection.append(RawContacts.ACCOUNT_NAME);
                strBufQuerySelection.append("<>");
                DatabaseUtils.appendEscapedSQLString(strBufQuerySelection, account.name);
                strBufQuerySelection.append(" OR ");
                strBufQuerySelection.append(RawContacts.ACCOUNT_TYPE);
                strBufQuerySelection.append(" IS NULL OR ");
                strBufQuerySelection.append(RawContacts.ACCOUNT_TYPE);
                strBufQuerySelection.append("<>");
                DatabaseUtils.appendEscapedSQLString(strBufQuerySelection, account.type);
                strBufQuerySelection.append(")");
            }
        }

        return strBufQuerySelection;
    }

    /**
     * Finds the authenticator whose type equals this account's type and loads its label and icon
     * from that authenticator's package. It does nothing when a label or an icon is already
     * present, or when no authenticator matches.
     */
    @Override
    public void setFullDataDescriptor() {
        
        if ((TextUtils.isEmpty(displayLabel)) && (icon == null)) {
            AuthenticatorDescription[] arrayAuthenticatorDescription = AccountManager.get(mContext).getAuthenticatorTypes();

            for (int i = 0; i < arrayAuthenticatorDescription.length; i++) {
                if (arrayAuthenticatorDescription[i].type.equals(type)) {
                    // We found our authenticator. Extract the info we need
                    // into the Account item

                    String packageName = arrayAuthenticatorDescription[i].packageName;
                    PackageManager pm = mContext.getPackageManager();

                    // Save the Text
                    if (arrayAuthenticatorDescription[i].labelId != 0) {
                        // A non-zero label id that the package cannot resolve throws
                        // IllegalArgumentException instead of leaving the label empty.
                        displayLabel = pm.getText(packageName, arrayAuthenticatorDescription[i].labelId, null);
                        if (displayLabel == null) {
                            throw new IllegalArgumentException("LabelID provided, but label not found");
                        }
                    } else {
                        displayLabel = "";
                    }

                    // Save the Icon
                    if (arrayAuthenticatorDescription[i].iconId != 0) {
                        icon = pm.getDrawable(packageName, arrayAuthenticatorDescription[i].iconId, null);
                        if (icon == null) {
                            throw new IllegalArgumentException("IconID provided, but drawable not found");
                        }
                    } else {
                        // Without an icon id, the platform default application icon is used, so
                        // icon is non-null after any match.
                        icon = mContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                    }                  
                    return;
                }
            }
        }
    }
    

    /**
     * Turns automatic contacts sync on or off for the account with this name and type, using the
     * ContactsContract authority. A null or empty name or type makes the Account constructor
     * throw.
     */
    @Override
    public void enableAutoSync(boolean a_Enable) {
        Account account;
        
        account = new Account(name, type);
        if (a_Enable) {
            ContentResolver.setSyncAutomatically(account, Contacts.CONTENT_URI.getAuthority(), true);
        } else {
            ContentResolver.setSyncAutomatically(account, Contacts.CONTENT_URI.getAuthority(), false);
        }
    }

    /**
     * Writes syncable state 1 or 0 for this account and the contacts authority.
     */
    @Override
    public void enableSyncable(boolean a_Enable) {
        Account account;
        
        account = new Account(name, type);
        if (a_Enable) {
            ContentResolver.setIsSyncable(account, Contacts.CONTENT_URI.getAuthority(), 1);
        } else {
            ContentResolver.setIsSyncable(account, Contacts.CONTENT_URI.getAuthority(), 0);
        }
    }

    @Override
    public boolean isSyncable() {
        Account account;
        account = new Account(name, type);
        // getIsSyncable returns a negative value when the state is unknown, so only a positive
        // value counts as syncable.
        return (ContentResolver.getIsSyncable(account, Contacts.CONTENT_URI.getAuthority())>0);
    }
}
