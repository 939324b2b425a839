package com.dalvato.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public class ContactAccess20 extends ContactAccess {
    /** The default contact account. */
    protected static final ContactAccount mDefaultContactAccount = ContactAccountFactory.createDefaultAccount();

    /**
     * These are the columns given to ContactFieldsIterator20 for each data row. The generic DATA
     * columns hold different fields depending on MIMETYPE. RAW_CONTACT_ID identifies which raw
     * contact a row comes from.
     */
    private static final String[] METHODS_PROJECTION = {Contacts._ID, Data.MIMETYPE, Data.IS_PRIMARY, Data.DATA1, // used for: phones, emails, im's,
            Data.DATA2, // used for sub-kinds: type
            Data.DATA3, // used for sub-kinds: label
            Data.DATA4, // used for sub-kinds: name prefix
            Data.DATA5, // used for sub-kinds: name middle
            Data.DATA6, // used for sub-kinds: name suffix
            Data.DATA7, // used for sub-kinds: postal city
            Data.DATA8, // used for sub-kinds: postal region
            Data.DATA9, // used for sub-kinds: postal postcode
            Data.DATA10, // used for sub-kinds: postal country
            Data.DATA15, // used for Photo
            RawContacts.Data.RAW_CONTACT_ID};

    /** {@inheritDoc} */
    @Override
    public ContactFieldsIterator getAllFields(ContactHandle a_ContactHandle, long a_FieldsKinds,
            ContactAccount[] a_arrayContactAccount) {
        // Assert throws AssertionFailedError on a null handle in every build, not only under
        // tests.
        Assert.assertNotNull(a_ContactHandle);
        Uri lUri = Data.CONTENT_URI;
        String lSelection = buildSelection(a_FieldsKinds);
        if (null != lSelection) {
            // The clause from buildSelection is closed here with ")", so when it is non-null it
            // must leave exactly one parenthesis open.
            lSelection += ") AND " + Data.CONTACT_ID + "=?";
        } else {
            lSelection = Data.CONTACT_ID + "=?";
        }
        // Data rows are filtered by aggregate contact id, so the rows of all its raw contacts are
        // returned. The cursor is handed to the iterator and not closed here.
        Cursor lNewCursor = mContext.getContentResolver().query(lUri, METHODS_PROJECTION, lSelection,
                new String[] {String.valueOf(a_ContactHandle.ContactId)}, null);

        return new ContactFieldsIterator20(lNewCursor, lUri);
    }

    /** Returns the given URI unchanged. */
    protected static Uri addCallerIsSyncAdapter(Uri uri) {
        return uri;
    }

    /**
     * The record representing a DATA record in the native Android database.
     */
    private class TDataType {
        public int Type;
        public String Label;
        public String Data1;
        public String Data2;
        public String Data3;
        public String Data4;
        public String Data5;
        public String Data6;
        public String Data7;
    }

    /** {@inheritDoc} */
    @Override
    public int delete(ContactHandle a_ContactHandle) {
        Assert.assertNotNull(a_ContactHandle);
        // This deletes by raw contact id, removing only that raw contact, not the aggregate it
        // belongs to.
        Uri lUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, a_ContactHandle.RawContactId);
        int lReturn = mContext.getContentResolver().delete(lUri, null, null);
        // The delete broadcast is sent only when at least one row was actually removed.
        if (lReturn > 0) {
            Intent lIntent = new Intent(ContactAccess.ACTION_DELETE_CONTACT);
            lIntent.putExtra(ContactAccess.EXTRA_CONTACT_HANDLE, a_ContactHandle);
            sendBroadcast(lIntent);
        }
        return lReturn;
    }

    /** {@inheritDoc} */
    @Override
    public int delete(ContactHandle[] a_ContactHandle) {
        Assert.assertNotNull(a_ContactHandle);
        int lReturn = 0;
        ArrayList<ContentProviderOperation> lOperations = new ArrayList<ContentProviderOperation>(
                a_ContactHandle.length);
        for (int i = 0; i < a_ContactHandle.length; i++) {
            Uri lUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, a_ContactHandle[i].RawContactId);
            lOperations.add(ContentProviderOperation.newDelete(lUri).build());
        }
        try {
            // All deletions go into one batch. The broadcast is sent as soon as the batch returns,
            // whatever the counts. If applyBatch throws, nothing is broadcast and 0 is returned.
            ContentProviderResult[] lResults = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                    lOperations);
            Intent lIntent = new Intent(ContactAccess.ACTION_DELETE_CONTACT);
            lIntent.putExtra(ContactAccess.EXTRA_CONTACT_HANDLE, a_ContactHandle);
            sendBroadcast(lIntent);
            for (ContentProviderResult result : lResults) {
                // The total is the sum of rows deleted by each operation, so it can be smaller
                // than the number of handles.
                lReturn += result.count.intValue();
            }
        } catch (Exception ex) {
            Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", ex);
        }
        return lReturn;
    }

    /** {@inheritDoc} */
    @Override
    public int deleteContact(ContactHandle a_ContactHandle) {
        Assert.assertNotNull(a_ContactHandle);
        // This deletes by aggregate contact id. The provider then removes every raw contact joined
        // into that contact.
        Uri lUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, a_ContactHandle.ContactId);
        int lReturn = mContext.getContentResolver().delete(lUri, null, null);
        if (lReturn > 0) {
            Intent lIntent = new Intent(ContactAccess.ACTION_DELETE_CONTACT);
            lIntent.putExtra(ContactAccess.EXTRA_CONTACT_HANDLE, a_ContactHandle);
            sendBroadcast(lIntent);
        }
        return lReturn;
    }

    /** {@inheritDoc} */
    @Override
    public void deleteContact(ContactHandle[] a_ContactHandle) {
        Assert.assertNotNull(a_ContactHandle);
        // Deletions are applied in batches of at most 490 operations
        ArrayList<ContentProviderOperation> lOperations = new ArrayList<ContentProviderOperation>(
                a_ContactHandle.length > 490
                        ? 490
                        : a_ContactHandle.length);
        for (int i = 0; i < a_ContactHandle.length; i++) {
            // Operations are flushed every 490 deletions. For example, 1000 handles give batches
            // of 490, 490 and a final 20. A failed intermediate batch is logged only in debug
            // builds and then dropped, and the loop carries on with the next handles.
            if (lOperations.size() >= 490) {
                try {
                    mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, lOperations);
                } catch (Exception ex) {
                    if (AppConfig.DEBUG) {
                        Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", ex);
                    }
                }
                lOperations.clear();
            }
            Uri lUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, a_ContactHandle[i].ContactId);
            lOperations.add(ContentProviderOperation.newDelete(lUri).build());

        }
        try {
            // This applies the remaining operations, an empty list when no handles were given. The
            // broadcast carries every handle, even those whose earlier batch failed.
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, lOperations);
            Intent lIntent = new Intent(ContactAccess.ACTION_DELETE_CONTACT);
            lIntent.putExtra(ContactAccess.EXTRA_CONTACT_HANDLE, a_ContactHandle);
            sendBroadcast(lIntent);
        } catch (Exception ex) {
            Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", ex);
        }
    }

    /**
     * Inserts a new raw contact with its data rows into the Android database.
     * 
     * @param a_ContactAccount
     *            The account the raw contact belongs to
     * @param a_CoreFields
     *            The values of the raw contact record.
     * @param a_MultipleLineFields
     *            The values of the data for multiple records of one contact
     * @return The encapsulation of the Android record, or the empty handle on failure.
     */
    @Override
    public ContactHandle add(ContactAccount a_ContactAccount, ContentValues a_CoreFields,
            List<ContentValues> a_MultipleLineFields) {
        ArrayList<ContentProviderOperation> lOperations = new ArrayList<ContentProviderOperation>();

        // Core fields become columns of the raw contact, or of a single name, photo or birthday
        // row. Multi-line fields become one data row per ContentValues entry.
        Iterator<Map.Entry<String, Object>> itForCoreValues = a_CoreFields.valueSet().iterator();
        ContentProviderOperation.Builder lCoreOperation = null;
        ContentProviderOperation.Builder lNameOperation = null;
        ContentProviderOperation.Builder lPhotoOperation = null;
        ContentProviderOperation.Builder lNicknameOperation = null;
        ContentProviderOperation.Builder lBirthdayOperation = null;
        List<ContentProviderOperation.Builder> lMultipleLineOperations = null;
        ContactAccount oContactAccountEmpty = ContactAccountFactory.createEmpty();

        // Create raw contact
        lCoreOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(RawContacts.CONTENT_URI));
        // A null account, or one equal to the empty account, stores null type and name, so the raw
        // contact is created without an account.
        lCoreOperation = lCoreOperation.withValue(RawContacts.ACCOUNT_TYPE,
                a_ContactAccount != null && !a_ContactAccount.equals(oContactAccountEmpty) ? a_ContactAccount.type
                        : null);
        lCoreOperation = lCoreOperation.withValue(RawContacts.ACCOUNT_NAME,
                a_ContactAccount != null && !a_ContactAccount.equals(oContactAccountEmpty) ? a_ContactAccount.name
                        : null);

        // Only the keys tested below are used. Any other core key is ignored.
        while (itForCoreValues.hasNext()) {
            Map.Entry<String, Object> entry = itForCoreValues.next();

            if (entry.getKey() == "STARRED") {
                lCoreOperation = lCoreOperation.withValue(RawContacts.STARRED, entry.getValue());
            } else if (entry.getKey() == "TIMES_CONTACTED") {
                lCoreOperation = lCoreOperation.withValue(RawContacts.TIMES_CONTACTED, entry.getValue());
            } else if (entry.getKey() == "NAME_FAMILY_NAME"
                    || entry.getKey() == "NAME_GIVEN_NAME"
                    || entry.getKey() == "NAME_MIDDLE_NAME"
                    || entry.getKey() == "NAME_PREFIX"
                    || entry.getKey() == "NAME_SUFFIX") {
                if (lNameOperation == null) {
                    // A single name row is created on the first name key. Later name keys fill
                    // columns of that same row.
                    lNameOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                    // Back reference 0 points at the raw-contact insert, which is added to the
                    // batch first. The same applies to every data-row insert built in this method.
                    lNameOperation = lNameOperation.withValueBackReference(Phone.RAW_CONTACT_ID, 0).withValue(
                            Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                }
                if (entry.getKey() == "NAME_FAMILY_NAME") {
                    lNameOperation = lNameOperation.withValue(StructuredName.FAMILY_NAME, entry.getValue());
                } else if (entry.getKey() == "NAME_GIVEN_NAME") {
                    lNameOperation = lNameOperation.withValue(StructuredName.GIVEN_NAME, entry.getValue());
                } else if (entry.getKey() == "NAME_MIDDLE_NAME") {
                    lNameOperation = lNameOperation.withValue(StructuredName.MIDDLE_NAME, entry.getValue());
                } else if (entry.getKey() == "NAME_PREFIX") {
                    lNameOperation = lNameOperation.withValue(StructuredName.PREFIX, entry.getValue());
                } else if (entry.getKey() == "NAME_SUFFIX") {
                    lNameOperation = lNameOperation.withValue(StructuredName.SUFFIX, entry.getValue());
                }
            } else if (entry.getKey() == "PHOTO") {
                if (lPhotoOperation == null) {
                    lPhotoOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                    lPhotoOperation = lPhotoOperation.withValueBackReference(Phone.RAW_CONTACT_ID, 0).withValue(
                            Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                }
                // Only one photo row is built. If the key appears again, its value replaces the
                // earlier one.
                lPhotoOperation = lPhotoOperation.withValue(Photo.PHOTO, entry.getValue());
            } else if (entry.getKey() == "BIRTHDAY") {
                if (lBirthdayOperation == null) {
                    lBirthdayOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                    lBirthdayOperation = lBirthdayOperation.withValueBackReference(Phone.RAW_CONTACT_ID, 0).withValue(
                            Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
                }
                lBirthdayOperation = lBirthdayOperation.withValue(Event.START_DATE, entry.getValue());
                // 3 is Event.TYPE_BIRTHDAY, so the event row is stored as the contact's birthday.
                lBirthdayOperation = lBirthdayOperation.withValue(Event.TYPE, 3);
            }
        }

        // Create Multiple Rows
        if (a_MultipleLineFields != null) {
            Iterator<ContentValues> itForContentValues = a_MultipleLineFields.iterator();
            lMultipleLineOperations = new ArrayList<ContentProviderOperation.Builder>();
            while (itForContentValues.hasNext()) {
                ContentValues lMultipleLineFields = itForContentValues.next();

                Iterator<Map.Entry<String, Object>> itForMultipleLineFields = lMultipleLineFields.valueSet().iterator();
                ContentProviderOperation.Builder lMultipleLineOperation = null;
                // Each multi-line row must hold an Integer under "KING". If it is missing,
                // getAsInteger returns null and intValue throws, which aborts the whole add before
                // any batch is applied.
                int lContactAccessKind = lMultipleLineFields.getAsInteger("KING").intValue();
                while (itForMultipleLineFields.hasNext()) {
                    Map.Entry<String, Object> entry = itForMultipleLineFields.next();

                    switch (lContactAccessKind) {
                    case 16: // phone
                        if (entry.getKey() == "PHONE_NUMBER" || entry.getKey() == "PHONE_TYPE"
                                || entry.getKey() == "PHONE_LABEL") {
                            if (lMultipleLineOperation == null) {
                                lMultipleLineOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                                lMultipleLineOperation = lMultipleLineOperation.withValueBackReference(
                                        Phone.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                                // The builder is added to the list before its values are set.
                                // Builder methods return the same instance, so values set later in
                                // this loop still reach the built operation. Each ContentValues
                                // row yields at most one data row of its kind.
                                lMultipleLineOperations.add(lMultipleLineOperation);
                            }
                            if (entry.getKey() == "PHONE_NUMBER") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Phone.NUMBER,
                                        entry.getValue());
                            } else if (entry.getKey() == "PHONE_TYPE") {
                                // The type value must be an Integer, otherwise the cast throws. It
                                // is mapped to the native type through toNativeType with the kind
                                // number of this case.
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Phone.TYPE,
                                        ContactAccess20.toNativeType(16, ((Integer) entry.getValue()).intValue()));
                            } else if (entry.getKey() == "PHONE_LABEL") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Phone.LABEL,
                                        entry.getValue());
                            }
                        }
                        break;
                    case 1: // email
                        if (entry.getKey() == "EMAIL_DATA" || entry.getKey() == "EMAIL_TYPE"
                                || entry.getKey() == "EMAIL_LABEL") {
                            if (lMultipleLineOperation == null) {
                                lMultipleLineOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                                lMultipleLineOperation = lMultipleLineOperation.withValueBackReference(
                                        Email.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE,
                                        Email.CONTENT_ITEM_TYPE);
                                lMultipleLineOperations.add(lMultipleLineOperation);
                            }
                            if (entry.getKey() == "EMAIL_DATA") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Email.DATA,
                                        entry.getValue());
                            } else if (entry.getKey() == "EMAIL_TYPE") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Email.TYPE,
                                        ContactAccess20.toNativeType(1, ((Integer) entry.getValue()).intValue()));
                            } else if (entry.getKey() == "EMAIL_LABEL") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Email.LABEL,
                                        entry.getValue());
                            }
                        }
                        break;
                    case 8: // organization
                        if (entry.getKey() == "ORGANIZATION_COMPANY"
                                || entry.getKey() == "ORGANIZATION_TITLE"
                                || entry.getKey() == "ORGANIZATION_TYPE"
                                || entry.getKey() == "ORGANIZATION_LABEL") {
                            if (lMultipleLineOperation == null) {
                                lMultipleLineOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                                lMultipleLineOperation = lMultipleLineOperation.withValueBackReference(
                                        Organization.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE,
                                        Organization.CONTENT_ITEM_TYPE);
                                lMultipleLineOperations.add(lMultipleLineOperation);
                            }
                            if (entry.getKey() == "ORGANIZATION_COMPANY") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Organization.COMPANY,
                                        entry.getValue());
                            } else if (entry.getKey() == "ORGANIZATION_TITLE") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Organization.TITLE,
                                        entry.getValue());
                            } else if (entry.getKey() == "ORGANIZATION_TYPE") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Organization.TYPE,
                                        ContactAccess20.toNativeType(8, ((Integer) entry.getValue()).intValue()));
                            } else if (entry.getKey() == "ORGANIZATION_LABEL") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Organization.LABEL,
                                        entry.getValue());
                            }
                        }
                        break;
                    case 2: // postal
                        if (entry.getKey() == "POSTAL_TYPE"
                                || entry.getKey() == "POSTAL_LABEL"
                                || entry.getKey() == "POSTAL_POBOX"
                                || entry.getKey() == "POSTAL_STREET"
                                || entry.getKey() == "POSTAL_CITY"
                                || entry.getKey() == "POSTAL_REGION"
                                || entry.getKey() == "POSTAL_POSTCODE"
                                || entry.getKey() == "POSTAL_COUNTRY") {
                            if (lMultipleLineOperation == null) {
                                lMultipleLineOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                                lMultipleLineOperation = lMultipleLineOperation.withValueBackReference(
                                        StructuredPostal.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE,
                                        StructuredPostal.CONTENT_ITEM_TYPE);
                                lMultipleLineOperations.add(lMultipleLineOperation);
                            }
                            if (entry.getKey() == "POSTAL_TYPE") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(StructuredPostal.TYPE,
                                        ContactAccess20.toNativeType(2, ((Integer) entry.getValue()).intValue()));
                            } else if (entry.getKey() == "POSTAL_LABEL") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(StructuredPostal.LABEL,
                                        entry.getValue());
                            } else if (entry.getKey() == "POSTAL_POBOX") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(StructuredPostal.POBOX,
                                        entry.getValue());
                            } else if (entry.getKey() == "POSTAL_STREET") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(StructuredPostal.STREET,
                                        entry.getValue());
                            } else if (entry.getKey() == "POSTAL_CITY") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(StructuredPostal.CITY,
                                        entry.getValue());
                            } else if (entry.getKey() == "POSTAL_REGION") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(StructuredPostal.REGION,
                                        entry.getValue());
                            } else if (entry.getKey() == "POSTAL_POSTCODE") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(StructuredPostal.POSTCODE,
                                        entry.getValue());
                            } else if (entry.getKey() == "POSTAL_COUNTRY") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(StructuredPostal.COUNTRY,
                                        entry.getValue());
                            }
                        }
                        break;
                    case 64: // nickname
                        if (entry.getKey() == "NICKNAME") {
                            lMultipleLineOperation = ContentProviderOperation.newInsert(
                                    addCallerIsSyncAdapter(Data.CONTENT_URI)).withValueBackReference(
                                    Nickname.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                                    .withValue(Nickname.NAME, entry.getValue());
                            lMultipleLineOperations.add(lMultipleLineOperation);
                        }
                    case 512: // url
                        if (entry.getKey() == "URL") {
                            lMultipleLineOperation = ContentProviderOperation.newInsert(
                                    addCallerIsSyncAdapter(Data.CONTENT_URI)).withValueBackReference(
                                    StructuredPostal.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                                    .withValue(Website.URL, entry.getValue());
                            lMultipleLineOperations.add(lMultipleLineOperation);
                        }
                    case 32: // note
                        if (entry.getKey() == "NOTE") {
                            if (lMultipleLineOperation == null) {
                                lMultipleLineOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                                lMultipleLineOperation = lMultipleLineOperation.withValueBackReference(
                                        Note.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
                                lMultipleLineOperations.add(lMultipleLineOperation);
                            }
                            if (entry.getKey() == "NOTE") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Note.NOTE, entry.getValue());
                            }
                        }
                    case 4: // im
                        if (entry.getKey() == "IM_DATA" || entry.getKey() == "IM_PROTOCOL"
                                || entry.getKey() == "IM_CUSTOM_PROTOCOL"
                                || entry.getKey() == "IM_LABEL"
                                || entry.getKey() == "IM_TYPE") {
                            if (lMultipleLineOperation == null) {
                                lMultipleLineOperation = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI));
                                lMultipleLineOperation = lMultipleLineOperation.withValueBackReference(Im.RAW_CONTACT_ID,
                                        0).withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
                                lMultipleLineOperations.add(lMultipleLineOperation);
                            }
                            if (entry.getKey() == "IM_DATA") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Im.DATA, entry.getValue());
                            } else if (entry.getKey() == "IM_PROTOCOL") {
                                // The protocol value must be an Integer. It is mapped through
                                // toNativeProtocol, while the custom protocol is stored unchanged.
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Im.PROTOCOL,
                                        ContactAccess20.toNativeProtocol(((Integer) entry.getValue()).intValue()));
                            } else if (entry.getKey() == "IM_CUSTOM_PROTOCOL") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Im.CUSTOM_PROTOCOL, entry
                                        .getValue());
                            } else if (entry.getKey() == "IM_TYPE") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Im.TYPE, ContactAccess20
                                        .toNativeType(4, ((Integer) entry.getValue()).intValue()));
                            } else if (entry.getKey() == "IM_LABEL") {
                                lMultipleLineOperation = lMultipleLineOperation.withValue(Im.LABEL, entry.getValue());
                            }
                        }
                        break;
                    }
                }
            }
        }

        // Execute ContentOperation
        if (lCoreOperation != null) {
            // This must stay the first operation in the batch. Every data row takes RAW_CONTACT_ID
            // by back reference to result index 0, so anything placed ahead of it would link the
            // data rows to the wrong result.
            lOperations.add(lCoreOperation.build());
        }
        if (lNameOperation != null) {
            lOperations.add(lNameOperation.build());
        }
        if (lPhotoOperation != null) {
            lOperations.add(lPhotoOperation.build());
        }
        if (lNicknameOperation != null) {
            lOperations.add(lNicknameOperation.build());
        }
        if (lBirthdayOperation != null) {
            lOperations.add(lBirthdayOperation.build());
        }
        if (lMultipleLineOperations != null) {
            for (ContentProviderOperation.Builder builder : lMultipleLineOperations) {
                lOperations.add(builder.build());
            }
        }

        ContactHandle lReturn;
        try {
            ContentProviderResult[] lResults = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                    lOperations);
            // The raw-contact insert is always the first operation, so result 0 carries its URI,
            // whose last path segment is the new raw contact id. Any other failure path falls
            // through to the empty handle below.
            if (null != lResults[0].uri) {
                lReturn = ContactAccessFactory.create(mContext, -1L, Long.parseLong(lResults[0].uri
                        .getLastPathSegment()));
                // The broadcast URI is built from the contact id of the returned handle, not from
                // the raw contact id parsed above.
                Intent lIntent = new Intent(ContactAccess.ACTION_CREATE_CONTACT, ContentUris.withAppendedId(
                        Contacts.CONTENT_URI, lReturn.ContactId));
                sendBroadcast(lIntent);
                return lReturn;
            }
        } catch (Exception ex) {
            Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", ex);
        }

        // An exception or a null result URI both end here. The caller gets the shared empty handle
        // and no create broadcast is sent.
        lReturn = mEmptyContactHandle;
        return lReturn;
    }

    @Override
    public ContactHandle add(ContentValues a_CoreFields, List<ContentValues> a_MultipleLineFields) {
        // The default account is shared by all instances and loaded lazily, only while it is still
        // empty.
        if (mDefaultContactAccount.isEmpty()) {
            mDefaultContactAccount.loadDefaultAccount();
        }
        return add(mDefaultContactAccount, a_CoreFields, a_MultipleLineFields);
    }

    /**
     * Looks for a specific type within a specialised list of datas.
     * 
     * @param a_DataTypes
     *            A complete list of datas
     * @param a_Type
     *            The type to found
     * @param a_Pos
     *            The position inside the corresponding datas
     * @return The matching data, or null if there is none
     */
    private TDataType getData(List<TDataType> a_DataTypes, int a_Type, int a_Pos) {
        int i = 0;

        if (a_DataTypes == null || a_DataTypes.isEmpty()) {
            return null;
        }
        for (TDataType lData : a_DataTypes) {
            if (lData != null && lData.Type == a_Type) {
                if (i == a_Pos) {
                    return lData;
                }
                ++i;
            }
        }

        return null;
    }

}
