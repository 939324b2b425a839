package com.dalvato.contact;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

public abstract class ContactAccessFactory {

    /**
     * Create the contact access matching the platform: ContactAccess20 from level 5, ContactAccess15
     * below, the same choice as ContactAccountFactory.
     */
    public static ContactAccess create(Context a_Context) {
        if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
            return new ContactAccess20(a_Context);
        }
        return new ContactAccess15(a_Context);
    }

    /**
     * Create an empty handle, without context; all identifiers are -1.
     */
    public static ContactHandle createEmpty() {
        return new ContactHandle20();
    }

    public static ContactHandle create(Context a_Context, long a_ContactId) {
        return new ContactHandle20(a_Context, a_ContactId);
    }

    /**
     * @param a_ContactId contact identifier, -1 to take it from the raw contact identifier
     * @param a_RawContactId prefered raw contact identifier
     */
    public static ContactHandle create(Context a_Context, long a_ContactId, long a_RawContactId) {
        return new ContactHandle20(a_Context, a_ContactId, a_RawContactId);
    }

    public static ContactHandle create(Context a_Context, Uri a_Uri) {
        return new ContactHandle20(a_Context, a_Uri);
    }

    /**
     * Create a handle holding the given identifiers, without context: nothing is resolved.
     */
    public static ContactHandle create(long a_ContactId, long a_RawContactId) {
        ContactHandle handle = createEmpty();
        handle.ContactId = a_ContactId;
        handle.RawContactId = a_RawContactId;
        return handle;
    }

    public static ContactHandle create(long a_ContactId) {
        return create(a_ContactId, -1L);
    }
}
