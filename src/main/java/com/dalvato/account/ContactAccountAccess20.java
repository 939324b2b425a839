/*
 * Lists the device's accounts from AccountManager as ContactAccount20 objects, marks each one
 * read-only, and sorts them with ContactAccount20.sAccountComparator. For queries it also merges
 * in accounts described by a ContactAccountParserConfig and then filters the list.
 * queryContactAccounts calls the config-aware list builder, which calls addAccountFromXml after
 * sorting, so config entries end up at the front, unsorted. The device object used for read-only
 * checks is created on the first isReadOnly call and cached in mAndroidDevice.
 */
package com.dalvato.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.text.TextUtils;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.service.devices.BHtcSenseDevice;
import com.dalvato.service.devices.BSamsungDevice;
import com.dalvato.service.devices.IAndroidDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handle access to Contact Account on API 2.0
 *
 */
public class ContactAccountAccess20 extends ContactAccountAccess {
    private static final String TAG = "ContactAccountAccess20 - ";
    /**
     * Created lazily by isReadOnly on its first call and reused by every later call on this
     * instance.
     */
    private IAndroidDevice mAndroidDevice;

    public ContactAccountAccess20(Context a_Context) {
        super(a_Context);
    }

    /**
     * @return true if the contact account is read-only
     */
    @Override
    public boolean isReadOnly(String accountType) {
        if (mAndroidDevice == null) {
            mAndroidDevice = AndroidDeviceFactory.createDevice(mContext);
        }
        // The device's own list of read-only types wins; sync adapters are consulted only when the
        // device does not already mark the type read-only.
        boolean isKnownReadOnlyAccount = mAndroidDevice.isContactAccountTypeReadOnly(accountType);
        if (!isKnownReadOnlyAccount) {
            SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();
            // The first sync adapter registered for this account type decides: the account is
            // read-only when that adapter cannot upload. A type with no sync adapter falls through
            // to false, so it counts as writable.
            for (SyncAdapterType syncAdapterType : syncAdapterTypes) {
                if (syncAdapterType.accountType.equals(accountType)) {
                    return !syncAdapterType.supportsUploading();
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Get the contact accounts, sorted, with an empty account included
     * @return an array of contact accounts
     */
    public ContactAccount20[] getOrderedAccounts() {
        ArrayList<ContactAccount> accounts = new ArrayList<ContactAccount>(5);
        // This overload adds no config entries, so every element is a ContactAccount20 and can be
        // copied into the typed array below.
        accounts = getListOrderedAccounts(true);
        ContactAccount20[] orderedAccounts = new ContactAccount20[accounts.size()];
        accounts.toArray(orderedAccounts);
        return orderedAccounts;
    }

    /**
     * Throws before touching AccountManager when no context is set. Each account's read-only flag
     * costs one isReadOnly call, which may scan every sync adapter type.
     */
    private ArrayList<ContactAccount> getListOrderedAccounts(boolean a_bAddEmptyAccount) {
        ArrayList<ContactAccount> accounts = new ArrayList<ContactAccount>(5);
        if (mContext == null) {
            throw new IllegalArgumentException("Don't call getOrderedAccounts with a null context");
        }
        AccountManager accountManager = AccountManager.get(mContext);
        Account[] accs = accountManager.getAccounts();

        if (a_bAddEmptyAccount) {
            // The placeholder has a fixed name and type, is writable, and is sorted together with
            // the real accounts.
            accounts.add(new ContactAccount20(mContext, "emptyaccountname", "emptyaccounttype", false));
        }

        for (Account acc : accs) {
            accounts.add(new ContactAccount20(mContext, acc.name, acc.type, isReadOnly(acc.type)));
        }

        Collections.sort(accounts, ContactAccount20.sAccountComparator);
        return accounts;
    }

    private ArrayList<ContactAccount> getListOrderedAccounts(boolean a_bAddEmptyAccount, ContactAccountParserConfig a_ContactAccountParserConfig) {
        ArrayList<ContactAccount> accounts = new ArrayList<ContactAccount>(5);
        if (mContext == null) {
            throw new IllegalArgumentException("Don't call getOrderedAccounts with a null context");
        }
        AccountManager accountManager = AccountManager.get(mContext);
        Account[] accs = accountManager.getAccounts();

        if (a_bAddEmptyAccount) {
            accounts.add(new ContactAccount20(mContext, "emptyaccountname", "emptyaccounttype", false));
        }

        for (Account acc : accs) {
            accounts.add(new ContactAccount20(mContext, acc.name, acc.type, isReadOnly(acc.type)));
        }

        // Sorting happens before the config entries are merged, so those entries keep the
        // positions addAccountFromXml gives them.
        Collections.sort(accounts, ContactAccount20.sAccountComparator);
        // Add account provided by the configuration file
        addAccountFromXml(accounts, a_ContactAccountParserConfig);
        return accounts;
    }

    /* (non-Javadoc)
     * @see com.dalvato.account.ContactAccountAccess#queryContactAccounts(java.lang.String, boolean, com.dalvato.account.ContactAccountParserConfig)
     */
    @Override
    public ArrayList<ContactAccount> queryContactAccounts(String a_strExcludedSyncAdapter, boolean bReadOnlyFilter, ContactAccountParserConfig a_contactAccountParserConfig) {
        // The index advances only when an element is kept, because a removal shifts the next
        // element into position i. For example, with types "com.a", "" and "x.y" and excluded
        // adapter "y", only "com.a" survives, provided it does not contain
        // AppConfig.SYNC_ACCOUNT_TYPE. Only the survivors get setFullDataDescriptor.
        ArrayList<ContactAccount> oArrayList = getListOrderedAccounts(false, a_contactAccountParserConfig);
        for (int i = 0; i < oArrayList.size();) {
            if (bReadOnlyFilter && oArrayList.get(i).readOnly) {
                oArrayList.remove(i);
            } else {
                // With an excluded adapter given, an account is dropped when its type is empty,
                // contains that string, or contains the app's own sync account type. Without one,
                // only empty types are dropped.
                if (!TextUtils.isEmpty(a_strExcludedSyncAdapter)) {
                    if ((TextUtils.isEmpty(oArrayList.get(i).type)
                            || oArrayList.get(i).type.contains(a_strExcludedSyncAdapter)
                            || oArrayList.get(i).type.contains(
                                    AppConfig.SYNC_ACCOUNT_TYPE))) {


                        oArrayList.remove(i);
                        continue;
                    }
                    oArrayList.get(i).setFullDataDescriptor();
                    ++i;
                } else {
                    if (TextUtils.isEmpty(oArrayList.get(i).type)) {
                        oArrayList.remove(i);
                        continue;
                    }
                    oArrayList.get(i).setFullDataDescriptor();
                    ++i;
                }
            }
        }
        return (oArrayList);
    }

    /**
     * @param a_Accounts the list of local account
     * @param a_ContactAccountParserConfig the parser for contact account config file
     */
    private void addAccountFromXml(ArrayList<ContactAccount> a_Accounts, ContactAccountParserConfig a_ContactAccountParserConfig) {
        if ((a_Accounts != null) && (a_ContactAccountParserConfig != null)) {
            List<ContactAccount> oListXmlAccounts = a_ContactAccountParserConfig.getContactAccountComponents();

            if (oListXmlAccounts != null) {
                for (int i = 0; i < oListXmlAccounts.size(); ++i) {
                    if (oListXmlAccounts.get(i) != null) {
                        if ((TextUtils.isEmpty(oListXmlAccounts.get(i).name))) {
                            ContactAccount acctFromXml = oListXmlAccounts.get(i);
                            ContactAccount account = getAndRemoveAccountForType(a_Accounts, acctFromXml.type);
                            if (account != null) {
                                acctFromXml.name = account.name;
                                a_Accounts.add(0, acctFromXml);
                            }
                        } else {
                            // Check the manufacturer given in the file against the device
                            if (!TextUtils.isEmpty(oListXmlAccounts.get(i)._manufacturer)) {
                                // The device factory is called again for each check here; the
                                // cached mAndroidDevice is not used.
                                if (AndroidDeviceFactory.createDevice(mContext) instanceof BSamsungDevice
                                        && oListXmlAccounts.get(i)._manufacturer.equalsIgnoreCase("samsung")) {
                                    a_Accounts.add(0, oListXmlAccounts.get(i));
                                }
                                if (AndroidDeviceFactory.createDevice(mContext) instanceof BHtcSenseDevice
                                        && oListXmlAccounts.get(i)._manufacturer.equalsIgnoreCase("htcsense")) {
                                    a_Accounts.add(0, oListXmlAccounts.get(i));
                                }
                            } else {
                                a_Accounts.add(0, oListXmlAccounts.get(i));
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Removes and returns only the first entry whose type matches case-insensitively. Returns null
     * when nothing matches or the list is null.
     */
    private final static ContactAccount getAndRemoveAccountForType(ArrayList<ContactAccount> a_Accounts, String a_type) {
        ContactAccount account = null;
        if (a_Accounts != null) {
            for (int i = 0; i < a_Accounts.size(); i++) {
                if (a_Accounts.get(i).type.equalsIgnoreCase(a_type)) {
                    account = a_Accounts.remove(i);
                    break;
                }
            }
        }
        return account;
    }

}
