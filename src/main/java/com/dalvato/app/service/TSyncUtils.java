/*
 * Static helpers that count or delete the contacts of one account and build a user-agent string.
 * The contact helpers return -1 when ContactAccessFactory gives no ContactAccess, and otherwise
 * whatever ContactAccess reports.
 */
package com.dalvato.app.service;

import android.content.Context;
import android.os.Build;

import com.dalvato.account.ContactAccount;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;

public class TSyncUtils {
    public static int getContactCount(final Context a_Context, final ContactAccount a_Account) {
        final ContactAccess oContactAccess = ContactAccessFactory.create(a_Context);
        int count = -1;

        if (null != oContactAccess) {
            count = oContactAccess.getCount(a_Account);
        }

        return count;
    }

    public static int deleteContacts(final Context a_Context, final ContactAccount a_Account) {
        final ContactAccess oContactAccess = ContactAccessFactory.create(a_Context);
        int nRestoreContacts = -1;

        if (null != oContactAccess) {
            nRestoreContacts = oContactAccess.deleteAllContacts(a_Account);
        }

        return nRestoreContacts;
    }

    public static String getUserAgent(String a_AppName) {
        // Joins brand, model, build fingerprint, OS release and app name with "/".
        return Build.BRAND + "/" + Build.MODEL + "/" + Build.FINGERPRINT + "/" + Build.VERSION.RELEASE + "/" + a_AppName;
    }
}
