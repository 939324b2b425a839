package com.dalvato.contact;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dalvato.account.ContactAccount;

/**
 * Identifies a contact: the aggregate contact id, the raw contact id used to write to it and the
 * lookup key. A value of -1 (or null for the lookup key) means unknown. The constructors taking a
 * Context store their arguments, then resolve the missing identifiers through retrieveData().
 */
public abstract class ContactHandle implements Parcelable {

    /** Aggregate contact identifier, -1 if unknown */
    public long ContactId = -1L;

    /** Raw contact identifier, -1 if unknown */
    public long RawContactId = -1L;

    /** Lookup key of the contact, null if unknown */
    public String LookupKey;

    protected Context mContext;

    /** Account of the raw contact, null to use the default account */
    protected ContactAccount mContactAccount;

    /** True to resolve only a raw contact which can be modified */
    protected boolean LoadWritableOnly;

    public static final Parcelable.Creator<ContactHandle> CREATOR = new Parcelable.Creator<ContactHandle>() {
        public ContactHandle createFromParcel(Parcel a_In) {
            return new ContactHandle20(a_In);
        }

        public ContactHandle[] newArray(int a_Size) {
            return new ContactHandle[a_Size];
        }
    };

    public ContactHandle() {
    }

    public ContactHandle(Parcel a_In) {
        ContactId = a_In.readLong();
        RawContactId = a_In.readLong();
        LookupKey = a_In.readString();
        LoadWritableOnly = a_In.readInt() != 0;
    }

    /**
     * @param a_Uri a raw contact URI or a contact URI, ending with the identifier
     */
    public ContactHandle(Context a_Context, Uri a_Uri) {
        mContext = a_Context;
        if (isRawBasedUri(a_Uri)) {
            RawContactId = Long.parseLong(a_Uri.getLastPathSegment());
        } else if (a_Uri != null) {
            ContactId = Long.parseLong(a_Uri.getLastPathSegment());
        }
        retrieveData();
    }

    public ContactHandle(Context a_Context, long a_ContactId) {
        this(a_Context, a_ContactId, -1L, null);
    }

    public ContactHandle(Context a_Context, long a_ContactId, boolean a_WritableOnly) {
        mContext = a_Context;
        ContactId = a_ContactId;
        LoadWritableOnly = a_WritableOnly;
        retrieveData();
    }

    public ContactHandle(Context a_Context, long a_ContactId, ContactAccount a_ContactAccount) {
        mContext = a_Context;
        ContactId = a_ContactId;
        mContactAccount = a_ContactAccount;
        retrieveData();
    }

    public ContactHandle(Context a_Context, long a_ContactId, long a_PreferedRawContactId) {
        this(a_Context, a_ContactId, a_PreferedRawContactId, null);
    }

    public ContactHandle(Context a_Context, long a_ContactId, long a_RawContactId, String a_LookupKey) {
        mContext = a_Context;
        ContactId = a_ContactId;
        RawContactId = a_RawContactId;
        LookupKey = a_LookupKey;
        retrieveData();
    }

    /**
     * Fills the missing identifiers: the contact identifier from the lookup key or the raw contact
     * identifier, then the raw contact identifier (a given one is kept only if it belongs to the
     * contact), then the lookup key. Does nothing without a context.
     */
    protected void retrieveData() {
        if (mContext == null) {
            return;
        }
        if (ContactId <= 0 && !TextUtils.isEmpty(LookupKey)) {
            queryContactIdFromLookupKey();
        }
        if (ContactId <= 0 && RawContactId > 0) {
            setContactId();
        } else if (ContactId > 0 && RawContactId > 0 && queryContactIdFromRawContactId() != ContactId) {
            RawContactId = -1L;
        }
        if (RawContactId <= 0) {
            RawContactId = -1L;
            setRawContactId();
        }
        if (LookupKey == null) {
            setLookupKey();
        }
    }

    /**
     * @param a_Retrieve true to resolve the missing identifiers now
     */
    public void setContext(Context a_Context, boolean a_Retrieve) {
        mContext = a_Context;
        if (a_Retrieve) {
            retrieveData();
        }
    }

    /**
     * @return true while no raw contact is resolved, i.e. nothing can be written to the contact
     */
    public boolean isEmpty() {
        return RawContactId <= 0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel a_Dest, int a_Flags) {
        a_Dest.writeLong(ContactId);
        a_Dest.writeLong(RawContactId);
        a_Dest.writeString(LookupKey);
        a_Dest.writeInt(LoadWritableOnly ? 1 : 0);
    }

    public abstract void setContactId();

    public abstract void setLookupKey();

    public abstract String getUID();

    public abstract Uri getUri();

    protected abstract boolean isRawBasedUri(Uri a_ContactUri);

    public abstract Uri getRawContactBasedUri();

    public abstract Uri getContactBasedUri();

    protected abstract long queryContactIdFromRawContactId();

    protected abstract long queryContactIdFromLookupKey();

    protected abstract String queryLookupKey();

    protected abstract void setRawContactId();
}
