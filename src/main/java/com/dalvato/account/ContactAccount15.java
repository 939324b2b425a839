/*
 * Account implementation for the legacy Contacts.People provider, which has no accounts. Every
 * loader resets the account to the empty sentinels, isEmpty and exist always return true, register
 * and unregister report false, and the password, descriptor and sync setters do nothing.
 */
package com.dalvato.account;

import android.content.Context;
import android.provider.Contacts;

import com.dalvato.contact.ContactHandle;

public class ContactAccount15 extends ContactAccount{
    private static final long serialVersionUID = 6034044314589513430L;
    
    private static final String TAG = "ContactAccount15 - ";

    public ContactAccount15(){
        super();
    }

    public ContactAccount15(Context a_Context){
        super(a_Context);
    }
    
    public ContactAccount15(Context a_Context, String a_Name, String a_Type, boolean a_ReadOnly){
        super(a_Context, a_Name, a_Type, a_ReadOnly);
    }
    
    @Override
    public void loadDefaultAccount() {
        empty();        
    }

    @Override
    public StringBuilder getQuerySelection() {
        // Returns null rather than a selection, so callers must handle a null builder.
        return null;
    }

    @Override
    public boolean isEmpty() {
        // Always true, even right after a constructor has set a real name and type.
        return true;
    }

    @Override
    public void loadFirstValidAccount(ContactHandle a_ContactHandle) {
        empty();
    }

    @Override
    public void loadFirstValidAccountAndUpdateContact(ContactHandle a_ContactHandle) {
        empty();
    }
    
    @Override
    public void loadFirstValidAccountAndIgnoreAccounts(ContactHandle a_ContactHandle, ContactAccountParserConfig a_ContactAccountParserConfig, ContactAccountParserConfig a_ExcludedContactAccountParserConfig) {
        empty();
    }
    
    @Override
    public StringBuilder getQuerySelectionFirstWritableAccount(long a_ContactId) {
        
        // Filters only by the People row id, because there is no account column to exclude
        // read-only accounts with; for id 42 the result is "_id=42".
        StringBuilder strBufQuerySelection = new StringBuilder();
        
        strBufQuerySelection.append(Contacts.People._ID);
        strBufQuerySelection.append("="); //$NON-NLS-1$ 
        strBufQuerySelection.append(a_ContactId);
        
        return strBufQuerySelection;
    }

    @Override
    public void loadAccount(String a_StrAccountName) {
        empty();
    }

    /**
     * Not an override of the base class; every account type counts as writable here.
     */
    public boolean isReadOnly(String accountType) {
        return false;
    }

    @Override
    public boolean exist() {
        return true;
    }

    @Override
    public boolean register() {
        return false;
    }

    @Override
    public boolean unregister() {
        return false;
    }

    @Override
    public void changePassword(String a_Password) {
    }

    @Override
    public void setFullDataDescriptor() {
    }

    @Override
    public void enableAutoSync(boolean a_Enable) {
    }

    @Override
    public void enableSyncable(boolean enable) {
        
    }


    @Override
    public boolean isSyncable() {
        // Always reports syncable, even though enableSyncable does nothing.
        return true;
    }
}
