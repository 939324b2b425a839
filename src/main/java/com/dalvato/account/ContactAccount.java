/*
 * Abstract, serializable description of one contacts account, identified by its name and type,
 * with a read-only flag, a display label and an icon. Subclasses supply lookup, registration,
 * query building and sync behaviour through the abstract methods, and they fill in name, type and
 * readOnly. The Context and the icon are transient. An instance read back from a stream therefore
 * has no context until setContext is called, and its icon must be loaded again. empty() replaces
 * name and type with the two sentinel strings instead of null.
 */
package com.dalvato.account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class contains the information about a Contact Account.
 *
 */
public abstract class ContactAccount implements Serializable{
    /**
     * Subclasses declare their own private serialVersionUID with this same value. Changing any of
     * them makes streams written earlier fail to deserialize for that class.
     */
    protected static final long serialVersionUID = 6034044314589513430L;
    
    /**
     * Sentinel values written by empty(). The query builders in the subclasses compare against
     * them case-insensitively and treat them like a missing name or type.
     */
    public static final String EMPTY_ACCOUNT_NAME = "emptyaccountname";
    public static final String EMPTY_ACCOUNT_TYPE = "emptyaccounttype";
    
    private static final String TAG = "ContactAccount - ";

    protected transient Context mContext = null;

    public String _manufacturer;

    public CharSequence displayLabel;
    public transient Drawable icon = null;
    /**
     * Contains the name of the account.
     */
    public String name;
    
    /**
     * Contain the type of the account
     */
    public String type;

    /**
     * Indicates whether the account is read only or not
     */
    public boolean readOnly;
    
    /**
     * Indicates whether the account name is visible or not
     */
    protected boolean mbNameVisisble = true;
    
    /**
     * Default constructor sets all fields to null value.
     */
    public ContactAccount(){
        mContext = null;
        name = null;
        type = null;
        displayLabel = null;
        icon = null;
        readOnly = false;
    }
    
    /**
     * Sets only the context; name and type stay null and readOnly stays false.
     */
    public ContactAccount(Context a_Context){
        mContext = a_Context;
    }
    
    public ContactAccount(Context a_Context, String a_Name, String a_Type, boolean a_ReadOnly){
        mContext = a_Context;
        name = a_Name;
        type = a_Type;
        icon = null;
        displayLabel = null;
        readOnly = a_ReadOnly;
    }

    
    public abstract void loadDefaultAccount();
    
    public abstract void loadFirstValidAccount(ContactHandle a_ContactHandle);
    public abstract void loadFirstValidAccountAndUpdateContact(ContactHandle a_ContactHandle);
    public abstract void loadFirstValidAccountAndIgnoreAccounts(ContactHandle a_ContactHandle, ContactAccountParserConfig a_ContactAccountParserConfig, ContactAccountParserConfig a_ExcludedContactAccountParserConfig);
    public abstract void loadAccount(String a_StrAccountName);
    
    public abstract boolean exist();
    public abstract boolean isEmpty();
    public abstract boolean register();
    public abstract boolean unregister();
    public abstract void changePassword(String a_Password);

    public abstract boolean isSyncable();
    
    public abstract StringBuilder getQuerySelectionFirstWritableAccount(long a_ContactId);
    public abstract StringBuilder getQuerySelection();

    public abstract void setFullDataDescriptor();
    public abstract void enableAutoSync(boolean a_Enable);
    public abstract void enableSyncable(boolean a_Enable);

    /**
     * Hashes only name and type, matching equals, so the label, icon and read-only flag never
     * affect membership in a set or map.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The classes must match exactly, so a ContactAccount15 and a ContactAccount20 with the
        // same name and type are not equal.
        if (getClass() != obj.getClass())
            return false;

        ContactAccount other = (ContactAccount) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;

        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        
        return true;
    }
    
    /**
     * Needed after deserialization, because mContext is transient and comes back null.
     */
    public void setContext(Context a_Context){
        mContext = a_Context;
    }
    
    /**
     * Empty account
     */
    public void empty(){
        // Uses sentinel strings rather than null, so an emptied account still has a non-null name
        // and type.
        name = EMPTY_ACCOUNT_NAME;
        type = EMPTY_ACCOUNT_TYPE;
        icon = null;
        displayLabel = null;
        readOnly = false;
    }
    
    public boolean isNameVisible(){
        return mbNameVisisble;
    }
    
    public void setNameVisible(boolean bNameVisisble){
        mbNameVisisble = bNameVisisble;
    }
    
    private void writeObject(ObjectOutputStream aOutputStream) throws IOException{
        // Default serialization writes name, type, displayLabel, readOnly, _manufacturer and the
        // name-visible flag. The transient context and icon are skipped.
        aOutputStream.defaultWriteObject();
        if (AppConfig.DEBUG)
            Log.d("MOBILEBACKUP_SRV", TAG + "writeObject name " + name + " type " + type);
    }
    
    private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException{
        // Only the non-transient fields are restored; mContext and icon stay null until they are
        // set again.
        aInputStream.defaultReadObject();
        if (AppConfig.DEBUG)
            Log.d("MOBILEBACKUP_SRV", TAG+ "readObject name " + name + " type " + type);
    }

}
