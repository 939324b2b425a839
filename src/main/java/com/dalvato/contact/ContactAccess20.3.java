package com.dalvato.contact;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * ContactAccess20
 * 
 * Contact access methods specific to OS API version >= 2.0
 * 
 */
public class ContactAccess20 extends ContactAccess {

    /**
     * One incoming entry of a grouped kind, filled from the caller's ContentValues before
     * matching. Type holds the native type (0 when no type key is given) and Label holds the
     * custom label. The Data slots depend on the kind. Name uses Data2 given, Data3 family, Data4
     * prefix, Data5 middle and Data6 suffix. Postal uses Data1 PO box, Data3 street, Data4 city,
     * Data5 region, Data6 postcode and Data7 country. Organization uses Data1 company and Data2
     * title. IM uses Data1 handle, Data5 native protocol as text and Data6 custom protocol. Email,
     * phone and note use Data1.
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
  
    /**
     * Reconciles the stored data rows of one raw contact with the given values and applies every
     * change in one applyBatch call. Stored rows are walked once and each is matched against an
     * incoming entry of the same kind; incoming entries left unmatched are then inserted. For
     * nicknames, URLs, notes, organizations, phones, emails, IMs and addresses, a_Merge false
     * deletes a stored row with no counterpart and overwrites a differing row. With a_Merge true
     * both are kept, and a differing incoming entry is inserted as an extra row. Name, photo and
     * birthday are overwritten whenever they are given, in merge mode too. Returns false when the
     * query gives no cursor or no rows, in which case nothing is written, not even the starred
     * flag, or when the batch throws.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean update(ContactHandle a_ContactHandle, ContentValues a_CoreValues,
            List<ContentValues> a_DataKingValues, boolean a_Merge) {

        boolean l_Rc = true;
        boolean l_IsNameVnNameDone = false;
        boolean l_IsBirthdayVnNameDone = false;
        boolean l_IsPhotoVnNameDone = false;
        @SuppressWarnings("rawtypes")
        Map.Entry l_Entry;
        String l_Firstname = null;
        String l_Lastname = null;
        String l_Middlename = null;
        String l_Prefix = null;
        String l_Suffix = null;
        String l_Birthday = null;
        int l_NumNote = 0;
        byte[] l_Photo = null;
        int l_NumNickname = 0;
        int l_NumURL = 0;
        String l_CurrentURLStr;
        String l_BufNote;
        String l_BufNumber, l_BufLabel, l_BufEmail, l_BufURL;
        String l_BufOrg, l_BufOrgTitle;
        String l_BufProtocol, l_BufCustomProtocol;
        String l_BufPoBox, l_BufStreet, l_BufCity, l_BufRegion, l_BufPostCode, l_BufCountry;
        int l_FieldType;
        // STARRED falls back to 0 when core values carry none. TIMES_CONTACTED uses -1 to mean
        // "not given", so the raw contact update skips it.
        int l_FavToAdd = 0;
        int l_TimesContactedToAdd = -1;
        ContentValues l_CoreValues;
        ContentProviderOperation.Builder l_OpBuilder;
        ArrayList<TDataType> l_PrefNotes = null;
        TDataType l_pns = null;
        TDataType l_pnote;
        ArrayList<ContentProviderOperation> l_OpsList;

        // Data URL
        ArrayList<String> l_PrefURL = null;
        String l_BufLinks;

        // Nickname
        ArrayList<String> l_PrefNicknames = null;
        String l_BufNickname = null;
        String l_pnns;

        // Organizations
        ArrayList<TDataType> l_PrefOrgs = null;
        TDataType l_por;

        // Phone numbers
        ArrayList<TDataType> l_PrefPhoneNumbers = null;
        TDataType l_ppn;

        // Emails
        ArrayList<TDataType> l_PrefEmails = null;
        TDataType l_pem;

        // IM
        ArrayList<TDataType> l_PrefIMs = null;
        TDataType l_pim;

        // Addresses
        ArrayList<TDataType> l_PrefAddresses = null;
        TDataType l_paddress;

        // Number of rows already seen for each native type, per datatype
        Map<Integer, Integer> l_PhoneNumbersDataPositions = new HashMap<Integer, Integer>();
        Map<Integer, Integer> l_PhoneEmailsDataPositions = new HashMap<Integer, Integer>();
        Map<Integer, Integer> l_PhoneAddressesDataPositions = new HashMap<Integer, Integer>();
        Map<Integer, Integer> l_PhoneIMsDataPositions = new HashMap<Integer, Integer>();
        Map<Integer, Integer> l_PhoneOrganizationsDataPositions = new HashMap<Integer, Integer>();

        Integer l_Position;

        // A null handle fails here with AssertionFailedError instead of later inside the query.
        Assert.assertNotNull(a_ContactHandle);

        // Reads every column of every data row of this raw contact. The sync-adapter form of the
        // URI is used for this read as for the writes.
        Cursor l_OldCont = mContext.getContentResolver().query(
                        addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI),
                        null, Data.RAW_CONTACT_ID + "=?",
                        new String[] { String.valueOf(a_ContactHandle.RawContactId) }, null);

        // No cursor or no stored rows means return false with nothing written. So a raw contact
        // that has no data row at all gets no values from this method.
        if (l_OldCont == null) {
            l_Rc = false;
        } else if (l_OldCont.moveToFirst() == false) {
            l_OldCont.close();
            l_Rc = false;
        } else {

            // Only the keys tested below are read; any other key is ignored. STARRED and
            // TIMES_CONTACTED must hold Integer values, PHOTO a byte[], and the name parts and
            // BIRTHDAY strings, or the cast throws.
            if (a_CoreValues != null) {
                @SuppressWarnings("rawtypes")
                Iterator l_Iterator2 = a_CoreValues.valueSet().iterator();
                while (l_Iterator2.hasNext()) {
                    l_Entry = (Map.Entry) l_Iterator2.next();
                    if (l_Entry.getKey() == "STARRED") {
                        l_FavToAdd = (Integer) l_Entry.getValue();
                    } else if (l_Entry.getKey() == "TIMES_CONTACTED") {
                        l_TimesContactedToAdd = (Integer) l_Entry.getValue();
                    } else if (l_Entry.getKey() == "NAME_FAMILY_NAME"
                            || l_Entry.getKey() == "NAME_GIVEN_NAME"
                            || l_Entry.getKey() == "NAME_MIDDLE_NAME"
                            || l_Entry.getKey() == "NAME_PREFIX"
                            || l_Entry.getKey() == "NAME_SUFFIX") {

                        // Created on the first name key, so a non-null l_pns means at least one
                        // name part was given.
                        if (l_pns == null) {
                            l_pns = new TDataType();
                        }
                        if (l_Entry.getKey() == "NAME_FAMILY_NAME") {
                            l_pns.Data3 = (String) l_Entry.getValue();
                        } else if (l_Entry.getKey() == "NAME_GIVEN_NAME") {
                            l_pns.Data2 = (String) l_Entry.getValue();
                        } else if (l_Entry.getKey() == "NAME_MIDDLE_NAME") {
                            l_pns.Data5 = (String) l_Entry.getValue();
                        } else if (l_Entry.getKey() == "NAME_PREFIX") {
                            l_pns.Data4 = (String) l_Entry.getValue();
                        } else if (l_Entry.getKey() == "NAME_SUFFIX") {
                            l_pns.Data6 = (String) l_Entry.getValue();
                        }
                    } else if (l_Entry.getKey() == "PHOTO") {
                        l_Photo = (byte[]) l_Entry.getValue();
                    } else if (l_Entry.getKey() == "BIRTHDAY") {
                        l_Birthday = (String) l_Entry.getValue();
                    }
                }
            }

            // Each ContentValues is one entry of the kind named by its KING value. A missing KING
            // throws when it is unboxed to int. Kinds not listed in the switch are ignored.
            if (a_DataKingValues != null) {
                @SuppressWarnings("rawtypes")
                Iterator l_Iterator2 = a_DataKingValues.iterator();
                while (l_Iterator2.hasNext()) {
                    l_CoreValues = (ContentValues) l_Iterator2.next();
                    @SuppressWarnings("rawtypes")
                    Iterator l_CVIterator = l_CoreValues.valueSet().iterator();
                    int l_CoreKing = l_CoreValues.getAsInteger("KING");
                    // For grouped kinds the TDataType is created on the first recognised key. An
                    // entry with no recognised key therefore adds nothing, and each entry yields
                    // at most one TDataType.
                    TDataType l_CurrDataGroup = null;
                    while (l_CVIterator.hasNext()) {
                        l_Entry = (Map.Entry) l_CVIterator.next();
                        switch (l_CoreKing) {
                        case 1: // email
                            if (l_Entry.getKey() == "EMAIL_DATA"
                                    || l_Entry.getKey() == "EMAIL_TYPE"
                                    || l_Entry.getKey() == "EMAIL_LABEL") {

                                if (l_CurrDataGroup == null) {
                                    l_CurrDataGroup = new TDataType();
                                    if (l_PrefEmails == null) {
                                        l_PrefEmails = new ArrayList<TDataType>();
                                    }
                                    l_PrefEmails.add(l_CurrDataGroup);
                                }
                                if (l_Entry.getKey() == "EMAIL_DATA") {
                                    l_CurrDataGroup.Data1 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "EMAIL_TYPE") {
                                    // Converted with toNativeType so it can be compared with the
                                    // DATA2 type of stored rows and written to the type column.
                                    l_CurrDataGroup.Type = toNativeType(
                                            l_CoreKing, (Integer) l_Entry.getValue());
                                } else if (l_Entry.getKey() == "EMAIL_LABEL") {
                                    l_CurrDataGroup.Label = (String) l_Entry.getValue();
                                }
                            }

                            break;
                        case 2: // postal address
                            if (l_Entry.getKey() == "POSTAL_TYPE"
                                    || l_Entry.getKey() == "POSTAL_LABEL"
                                    || l_Entry.getKey() == "POSTAL_POBOX"
                                    || l_Entry.getKey() == "POSTAL_STREET"
                                    || l_Entry.getKey() == "POSTAL_CITY"
                                    || l_Entry.getKey() == "POSTAL_REGION"
                                    || l_Entry.getKey() == "POSTAL_POSTCODE"
                                    || l_Entry.getKey() == "POSTAL_COUNTRY") {

                                if (l_CurrDataGroup == null) {
                                    l_CurrDataGroup = new TDataType();
                                    if (l_PrefAddresses == null) {
                                        l_PrefAddresses = new ArrayList<TDataType>();
                                    }
                                    l_PrefAddresses.add(l_CurrDataGroup);
                                }

                                if (l_Entry.getKey() == "POSTAL_TYPE") {
                                    l_CurrDataGroup.Type = toNativeType(
                                            l_CoreKing, (Integer) l_Entry.getValue());
                                } else if (l_Entry.getKey() == "POSTAL_LABEL") {
                                    l_CurrDataGroup.Label = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "POSTAL_POBOX") {
                                    l_CurrDataGroup.Data1 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "POSTAL_STREET") {
                                    l_CurrDataGroup.Data3 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "POSTAL_CITY") {
                                    l_CurrDataGroup.Data4 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "POSTAL_REGION") {
                                    l_CurrDataGroup.Data5 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "POSTAL_POSTCODE") {
                                    l_CurrDataGroup.Data6 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "POSTAL_COUNTRY") {
                                    l_CurrDataGroup.Data7 = (String) l_Entry.getValue();
                                }
                            }

                            break;
                        case 8: // organization
                            if (l_Entry.getKey() == "ORGANIZATION_COMPANY"
                                    || l_Entry.getKey() == "ORGANIZATION_TITLE"
                                    || l_Entry.getKey() == "ORGANIZATION_TYPE"
                                    || l_Entry.getKey() == "ORGANIZATION_LABEL") {

                                if (l_CurrDataGroup == null) {
                                    l_CurrDataGroup = new TDataType();
                                    if (l_PrefOrgs == null) {
                                        l_PrefOrgs = new ArrayList<TDataType>();
                                    }
                                    l_PrefOrgs.add(l_CurrDataGroup);
                                }
                                if (l_Entry.getKey() == "ORGANIZATION_COMPANY") {
                                    l_CurrDataGroup.Data1 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "ORGANIZATION_TITLE") {
                                    l_CurrDataGroup.Data2 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "ORGANIZATION_TYPE") {
                                    l_CurrDataGroup.Type = toNativeType(
                                            l_CoreKing, (Integer) l_Entry.getValue());
                                } else if (l_Entry.getKey() == "ORGANIZATION_LABEL") {
                                    l_CurrDataGroup.Label = (String) l_Entry.getValue();
                                }
                            }
                            break;

                        case 16: // telephone
                            if (l_Entry.getKey() == "PHONE_NUMBER"
                                    || l_Entry.getKey() == "PHONE_TYPE"
                                    || l_Entry.getKey() == "PHONE_LABEL") {

                                if (l_CurrDataGroup == null) {
                                    l_CurrDataGroup = new TDataType();
                                    if (l_PrefPhoneNumbers == null) {
                                        l_PrefPhoneNumbers = new ArrayList<TDataType>();
                                    }
                                    l_PrefPhoneNumbers.add(l_CurrDataGroup);
                                }
                                if (l_Entry.getKey() == "PHONE_NUMBER") {
                                    l_CurrDataGroup.Data1 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "PHONE_TYPE") {
                                    l_CurrDataGroup.Type = toNativeType(
                                            l_CoreKing, (Integer) l_Entry.getValue());
                                } else if (l_Entry.getKey() == "PHONE_LABEL") {
                                    l_CurrDataGroup.Label = (String) l_Entry.getValue();
                                }
                            }
                            break;

                        case 32: // note
                            if (l_Entry.getKey() == "NOTE") {
                                if (l_CurrDataGroup == null) {
                                    l_CurrDataGroup = new TDataType();
                                    if (l_PrefNotes == null) {
                                        l_PrefNotes = new ArrayList<TDataType>();
                                    }
                                    l_PrefNotes.add(l_CurrDataGroup);
                                }
                                l_CurrDataGroup.Data1 = (String) l_Entry.getValue();
                            }
                            break;

                        // URLs and nicknames are kept as plain strings, one per matching key, with
                        // no TDataType grouping.
                        case 512: // URL

                            if (l_Entry.getKey() == "URL") {
                                if (l_PrefURL == null) {
                                    l_PrefURL = new ArrayList<String>(4);
                                }
                                l_PrefURL.add(((String) l_Entry.getValue()));
                            }
                            break;
                        case 64: // nickname

                            if (l_Entry.getKey() == "NICKNAME") {
                                if (l_PrefNicknames == null) {
                                    l_PrefNicknames = new ArrayList<String>();
                                }
                                l_PrefNicknames.add(((String) l_Entry.getValue()));
                            }
                            break;
                        case 4: // instant message

                            if (l_Entry.getKey() == "IM_DATA"
                                    || l_Entry.getKey() == "IM_PROTOCOL"
                                    || l_Entry.getKey() == "IM_CUSTOM_PROTOCOL"
                                    || l_Entry.getKey() == "IM_LABEL"
                                    || l_Entry.getKey() == "IM_TYPE") {

                                if (l_CurrDataGroup == null) {
                                    l_CurrDataGroup = new TDataType();
                                    if (l_PrefIMs == null) {
                                        l_PrefIMs = new ArrayList<TDataType>();
                                    }
                                    l_PrefIMs.add(l_CurrDataGroup);
                                }
                                if (l_Entry.getKey() == "IM_DATA") {
                                    l_CurrDataGroup.Data1 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "IM_PROTOCOL") {
                                    // Kept as the decimal text of the native protocol. That way it
                                    // compares with the DATA5 text read from the cursor and is
                                    // written back unchanged.
                                    l_CurrDataGroup.Data5 = String.valueOf(
                                            toNativeProtocol((Integer) l_Entry.getValue()));
                                } else if (l_Entry.getKey() == "IM_CUSTOM_PROTOCOL") {
                                    l_CurrDataGroup.Data6 = (String) l_Entry.getValue();
                                } else if (l_Entry.getKey() == "IM_TYPE") {
                                    l_CurrDataGroup.Type = toNativeType(
                                            l_CoreKing, (Integer) l_Entry.getValue());
                                } else if (l_Entry.getKey() == "IM_LABEL") {
                                    l_CurrDataGroup.Label = (String) l_Entry.getValue();
                                }
                            }

                        default:
                            break;
                        }
                    }
                }
            }

            // These lists hold the incoming entries that a stored row matched or was overwritten
            // with. Anything missing from them after the scan is inserted. TDataType defines no
            // equals, so l_FoundType.contains tests identity. l_FoundSingle holds strings compared
            // by value: once one of two equal nicknames or URLs is found, neither is inserted
            // again.
            ArrayList<TDataType> l_FoundType = new ArrayList<TDataType>(l_OldCont
                    .getCount());
            ArrayList<String> l_FoundSingle = new ArrayList<String>(l_OldCont
                    .getCount());

            l_OpsList = new ArrayList<ContentProviderOperation>();
            // One pass over the stored rows. The row id is read inside each handled branch, and
            // rows of other mimetypes are left alone.
            do {
                long l_DataRowID = 0;
                String l_DataType = l_OldCont.getString(l_OldCont
                        .getColumnIndex(Data.MIMETYPE));

                // Mimetypes only handled when core values are given
                if (a_CoreValues != null) {

                    // Name, nickname, photo and website rows are examined only inside the
                    // a_CoreValues block. With a_CoreValues null they are neither updated nor
                    // deleted, even with a_Merge false. Every incoming nickname and URL is then
                    // inserted after the scan, because none was marked found.
                    if (StructuredName.CONTENT_ITEM_TYPE
                            .equalsIgnoreCase(l_DataType)) {
                        l_DataRowID = l_OldCont.getLong(l_OldCont
                                .getColumnIndex(Data._ID));
                        // Any name key in the core values creates l_pns, so the stored name is
                        // compared with the given parts and replaced when they differ, in merge
                        // mode as well.
                        if (l_pns != null) {
                            l_Lastname = l_OldCont.getString(l_OldCont
                                    .getColumnIndex(StructuredName.FAMILY_NAME));
                            l_Firstname = l_OldCont.getString(l_OldCont
                                    .getColumnIndex(StructuredName.GIVEN_NAME));
                            l_Middlename = l_OldCont.getString(l_OldCont
                                    .getColumnIndex(StructuredName.MIDDLE_NAME));
                            l_Prefix = l_OldCont.getString(l_OldCont
                                    .getColumnIndex(StructuredName.PREFIX));
                            l_Suffix = l_OldCont.getString(l_OldCont
                                    .getColumnIndex(StructuredName.SUFFIX));

                            // A part counts as changed when exactly one side is null, or when both
                            // are set and differ; null on both sides counts as equal. All five
                            // parts are written, so a part that was not given clears the stored
                            // one. Example: stored family name "Smith" with only NAME_GIVEN_NAME
                            // given compares "Smith" with null, so the update runs and the family
                            // name becomes null.
                            if (((l_pns.Data3 != null || l_Lastname != null) && (l_Lastname == null || !l_Lastname
                                    .equals(l_pns.Data3)))
                                    || ((l_pns.Data2 != null || l_Firstname != null) && (l_Firstname == null || !l_Firstname
                                            .equals(l_pns.Data2)))
                                    || ((l_pns.Data5 != null || l_Middlename != null) && (l_Middlename == null || !l_Middlename
                                            .equals(l_pns.Data5)))
                                    || ((l_pns.Data4 != null || l_Prefix != null) && (l_Prefix == null || !l_Prefix
                                            .equals(l_pns.Data4)))
                                    || ((l_pns.Data6 != null || l_Suffix != null) && (l_Suffix == null || !l_Suffix
                                            .equals(l_pns.Data6)))) {

                                l_OpsList.add(ContentProviderOperation
                                        .newUpdate(
                                                addCallerIsSyncAdapter(ContentUris
                                                                .withAppendedId(
                                                                        ContactsContract.Data.CONTENT_URI,
                                                                        l_DataRowID)))
                                        .withValue(StructuredName.FAMILY_NAME,
                                                l_pns.Data3)
                                        .withValue(StructuredName.GIVEN_NAME,
                                                l_pns.Data2)
                                        .withValue(StructuredName.MIDDLE_NAME,
                                                l_pns.Data5)
                                        .withValue(StructuredName.PREFIX,
                                                l_pns.Data4)
                                        .withValue(StructuredName.SUFFIX,
                                                l_pns.Data6).build());
                            }
                            // Set for a stored name row whether or not it changed, so no second
                            // name row is inserted after the scan. If several name rows are
                            // stored, each one is compared and overwritten.
                            l_IsNameVnNameDone = true;
                        } else if (a_Merge == false) {
                            l_OpsList.add(ContentProviderOperation.newDelete(
                                    addCallerIsSyncAdapter(ContentUris
                                                    .withAppendedId(
                                                            ContactsContract.Data.CONTENT_URI,
                                                            l_DataRowID)))
                                   .build());
                        }
                    }

                    else if (Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_DataType)) {
                        l_DataRowID = l_OldCont.getLong(l_OldCont
                                .getColumnIndex(Data._ID));

                        // Nicknames pair by position: the k-th stored nickname row is compared
                        // with the k-th incoming nickname, and the counter advances even on a
                        // mismatch. Stored rows beyond the incoming count are deleted unless
                        // merging. Example: stored "Bob", "Rob" and incoming "Rob". Without
                        // merging, "Bob" is rewritten to "Rob" and the stored "Rob" is deleted.
                        // With merging, both rows stay and one more "Rob" is inserted, because the
                        // mismatch left it unfound.
                        if (l_PrefNicknames != null
                                && l_PrefNicknames.size() > l_NumNickname) {
                            // Compare
                            l_BufNickname = l_OldCont.getString(l_OldCont
                                    .getColumnIndex(Nickname.NAME));
                            l_pnns = l_PrefNicknames.get(l_NumNickname);
                            if (l_BufNickname != null && l_BufNickname.equals(l_pnns))
                                l_FoundSingle.add(l_pnns);
                            else if (a_Merge == false) {
                                l_FoundSingle.add(l_pnns);

                                // update
                                l_OpsList
                                        .add(ContentProviderOperation
                                                .newUpdate(
                                                        addCallerIsSyncAdapter(ContentUris
                                                                        .withAppendedId(
                                                                                ContactsContract.Data.CONTENT_URI,
                                                                                l_DataRowID)))
                                                .withValue(Nickname.NAME, l_pnns).build());
                            }
                            l_NumNickname++;
                        } else if (a_Merge == false) {
                            // Delete data
                            l_OpsList.add(ContentProviderOperation
                                    .newDelete(
                                            addCallerIsSyncAdapter(ContentUris
                                                            .withAppendedId(
                                                                    ContactsContract.Data.CONTENT_URI,
                                                                    l_DataRowID)))
                                    .build());
                        }
                    }

                    else if (Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_DataType)) {
                        l_DataRowID = l_OldCont.getLong(l_OldCont.getColumnIndex(Data._ID));
                        // The photo row is overwritten whenever a photo is given, without
                        // comparing bytes, in merge mode as well.
                        if (l_Photo != null) {
                            l_OpsList.add(ContentProviderOperation.newUpdate(
                                    addCallerIsSyncAdapter(ContentUris
                                            .withAppendedId(
                                                    ContactsContract.Data.CONTENT_URI,
                                                    l_DataRowID)))
                                    .withValue(Photo.PHOTO, l_Photo).build());

                            l_IsPhotoVnNameDone = true;
                        } else if (a_Merge == false) {
                            l_OpsList.add(ContentProviderOperation.newDelete(
                                    addCallerIsSyncAdapter(ContentUris
                                                    .withAppendedId(
                                                            ContactsContract.Data.CONTENT_URI,
                                                            l_DataRowID)))
                                    .build());
                        }
                    }

                    else if (Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_DataType)) {
                        l_DataRowID = l_OldCont.getLong(
                                l_OldCont.getColumnIndex(Data._ID));

                        // URLs pair by position like nicknames, but the comparison ignores case.
                        if (l_PrefURL != null && l_PrefURL.size() > l_NumURL) {
                            // Compare
                            l_BufURL = l_OldCont.getString(
                                    l_OldCont.getColumnIndex(Website.URL));
                            l_CurrentURLStr = l_PrefURL.get(l_NumURL);
                            if (l_BufURL != null && l_BufURL.equalsIgnoreCase(l_CurrentURLStr))
                                l_FoundSingle.add(l_CurrentURLStr);
                            else if (a_Merge == false) {
                                l_FoundSingle.add(l_CurrentURLStr);

                                // update data
                                l_OpsList.add(ContentProviderOperation
                                                .newUpdate(
                                                        addCallerIsSyncAdapter(ContentUris
                                                                .withAppendedId(
                                                                    ContactsContract.Data.CONTENT_URI,
                                                                    l_DataRowID)))
                                        .withValue(Website.URL, l_CurrentURLStr)
                                        .build());

                            }
                            l_NumURL++;
                        } else if (a_Merge == false) {
                            // Delete data
                            l_OpsList.add(ContentProviderOperation
                                    .newDelete(
                                            addCallerIsSyncAdapter(ContentUris
                                                            .withAppendedId(
                                                                    ContactsContract.Data.CONTENT_URI,
                                                                    l_DataRowID)))
                                    .build());
                        }
                    }
                }

                // Notes are reconciled whether or not core values are given. They pair by position
                // like nicknames and are compared ignoring case. An incoming note with null text
                // cannot match, since equalsIgnoreCase(null) is false.
                if (Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_DataType)) {
                    l_DataRowID = l_OldCont.getLong(l_OldCont.getColumnIndex(Data._ID));
                    if (l_PrefNotes != null
                            && l_PrefNotes.size() > l_NumNote) {
                        l_BufNote = l_OldCont.getString(l_OldCont.getColumnIndex(Note.NOTE));
                        l_pnote = l_PrefNotes.get(l_NumNote);

                        if (l_BufNote != null && l_BufNote.equalsIgnoreCase(l_pnote.Data1))
                            l_FoundType.add(l_pnote);
                        else if (a_Merge == false) {
                            l_FoundType.add(l_pnote);
                            // update
                            l_OpsList.add(ContentProviderOperation.newUpdate(
                                            addCallerIsSyncAdapter(ContentUris
                                                    .withAppendedId(
                                                            ContactsContract.Data.CONTENT_URI,
                                                            l_DataRowID)))
                                    .withValue(Note.NOTE, l_pnote.Data1).build());
                        }
                        l_NumNote++;
                    } else if (a_Merge == false) {
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newDelete(
                                                addCallerIsSyncAdapter(ContentUris
                                                                .withAppendedId(
                                                                        ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                        .build());
                    }
                }

                else if (Event.CONTENT_ITEM_TYPE
                        .equalsIgnoreCase(l_DataType)) {
                    l_DataRowID = l_OldCont.getLong(l_OldCont
                            .getColumnIndex(Data._ID));
                    
                    // Only birthday events take part; events of other types are left untouched,
                    // even without merging. The birthday string is compared ignoring case and
                    // written to DATA1, the event date column.
                    if (l_OldCont.getInt(l_OldCont.getColumnIndex(Data.DATA2)) == Event.TYPE_BIRTHDAY) {
                        if (l_Birthday != null) {
                            String l_BufBirhday = l_OldCont.getString(l_OldCont
                                    .getColumnIndex(Data.DATA1));
                            if (l_BufBirhday == null
                                    || l_BufBirhday.equalsIgnoreCase(l_Birthday) == false) {
                                l_OpsList
                                        .add(ContentProviderOperation
                                                .newUpdate(
                                                        addCallerIsSyncAdapter(ContentUris
                                                                        .withAppendedId(
                                                                                ContactsContract.Data.CONTENT_URI,
                                                                                l_DataRowID)))
                                                .withValue(Data.DATA1,
                                                        l_Birthday).build());
                            }

                            l_IsBirthdayVnNameDone = true;
                        } else if (a_Merge == false) {
                            l_OpsList.add(ContentProviderOperation
                                    .newDelete(
                                            addCallerIsSyncAdapter(ContentUris
                                                            .withAppendedId(
                                                                    ContactsContract.Data.CONTENT_URI,
                                                                    l_DataRowID)))
                                    .build());
                        }
                    }
                }

                else if (Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_DataType)) {
                    l_DataRowID = l_OldCont.getLong(l_OldCont.getColumnIndex(Data._ID));
                    // Organizations pair each stored row with an incoming entry of the same native
                    // type (DATA2) by occurrence.
                    if (l_PrefOrgs != null && l_PrefOrgs.size() > 0) {

                        // Get current position and update it
                        l_FieldType = l_OldCont.getInt(l_OldCont.getColumnIndex(Data.DATA2));
                        Integer l_FieldTypeKey = new Integer(l_FieldType);
                        l_Position = l_PhoneOrganizationsDataPositions.get(l_FieldTypeKey);
                        // The first stored row of a type gives 1, which becomes index 0 for
                        // getData.
                        if (l_Position == null)
                            l_Position = 1;
                        else
                            l_Position++;
                        l_PhoneOrganizationsDataPositions.put(l_FieldTypeKey, l_Position);

                        // Find corresponding type with position
                        l_por = getData(l_PrefOrgs, l_FieldType, l_Position - 1);

                        if (l_por != null) {

                            l_BufOrg = l_OldCont.getString(l_OldCont.getColumnIndex(Organization.DATA1));
                            l_BufOrgTitle = l_OldCont.getString(l_OldCont.getColumnIndex(Organization.DATA4));
                            l_BufLabel = l_OldCont.getString(l_OldCont.getColumnIndex(Organization.LABEL));

                            // Company (DATA1) and title (DATA4) must match exactly, with null
                            // matching null. The label is checked only for TYPE_CUSTOM entries.
                            // The type needs no check, because getData was asked for this row's
                            // own type.
                            if (((l_por.Data1 == null && l_BufOrg == null) || (l_BufOrg != null && l_BufOrg.equals(l_por.Data1)))
                                    && ((l_por.Data2 == null && l_BufOrgTitle == null) || (l_BufOrgTitle != null && l_BufOrgTitle
                                            .equals(l_por.Data2)))
                                    && (l_por.Type != Organization.TYPE_CUSTOM
                                            || (l_BufLabel != null && l_BufLabel
                                                    .equals(l_por.Label)))) {

                                l_FoundType.add(l_por);
                            } else if (a_Merge == false) {
                                // Marked found so the entry this row was overwritten with is not
                                // inserted again after the scan.
                                l_FoundType.add(l_por);
                                // A non-custom update leaves the stored label as it is.
                                if (l_por.Type == Organization.TYPE_CUSTOM) {
                                    // update Data and Label
                                    l_OpsList
                                            .add(ContentProviderOperation
                                                    .newUpdate(
                                                            addCallerIsSyncAdapter(ContentUris
                                                                            .withAppendedId(
                                                                                    ContactsContract.Data.CONTENT_URI,
                                                                                    l_DataRowID)))
                                                    .withValue(
                                                            Organization.DATA1,
                                                            l_por.Data1)
                                                    .withValue(
                                                            Organization.DATA4,
                                                            l_por.Data2)
                                                    .withValue(
                                                            Organization.LABEL,
                                                            l_por.Label).build());
                                } else {
                                    // update Data
                                    l_OpsList
                                            .add(ContentProviderOperation
                                                    .newUpdate(
                                                            addCallerIsSyncAdapter(ContentUris
                                                                    .withAppendedId(
                                                                            ContactsContract.Data.CONTENT_URI,
                                                                            l_DataRowID)))
                                                    .withValue(
                                                            Organization.DATA1,
                                                            l_por.Data1)
                                                    .withValue(
                                                            Organization.DATA4,
                                                            l_por.Data2)
                                                    .build());
                                }
                            }
                        } else if (a_Merge == false) {
                            // When getData finds no incoming entry for this row, the row is
                            // deleted unless merging.
                            l_OpsList
                                    .add(ContentProviderOperation
                                            .newDelete(
                                                    addCallerIsSyncAdapter(ContentUris
                                                                    .withAppendedId(
                                                                            ContactsContract.Data.CONTENT_URI,
                                                                            l_DataRowID)))
                                            .build());
                        }
                    } else if (a_Merge == false) {
                        // With no incoming organizations, every stored organization row is deleted
                        // unless merging.
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newDelete(
                                                addCallerIsSyncAdapter(ContentUris
                                                                .withAppendedId(
                                                                        ContactsContract.Data.CONTENT_URI,
                                                                        l_DataRowID)))
                                        .build());
                    }

                }

                else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                        .equalsIgnoreCase(l_DataType)) {
                    l_DataRowID = l_OldCont.getLong(l_OldCont
                            .getColumnIndex(Data._ID));
                    // Phones pair with incoming entries by type and occurrence, in the same way as
                    // organizations.
                    if (l_PrefPhoneNumbers != null
                            && l_PrefPhoneNumbers.size() > 0) {

                        // Get current position and update it
                        l_FieldType = l_OldCont.getInt(l_OldCont.getColumnIndex(Data.DATA2));
                        Integer l_FieldTypeKey = new Integer(l_FieldType);
                        l_Position = l_PhoneNumbersDataPositions.get(l_FieldTypeKey);
                        if (l_Position == null)
                            l_Position = 1;
                        else
                            l_Position++;
                        l_PhoneNumbersDataPositions.put(l_FieldTypeKey, l_Position);

                        // Find corresponding type with position
                        l_ppn = getData(l_PrefPhoneNumbers, l_FieldType,
                                l_Position - 1);

                        if (l_ppn != null) {

                            l_BufNumber = l_OldCont.getString(l_OldCont
                                    .getColumnIndex(CommonDataKinds.Phone.NUMBER));
                            l_BufLabel = l_OldCont.getString(l_OldCont.getColumnIndex(Data.DATA3));

                            // A stored row with a null number never matches. Numbers are compared
                            // as text ignoring case, with no normalising, so "+1 555" and "1555"
                            // differ. The DATA3 label counts only for TYPE_CUSTOM entries.
                            if (((l_BufNumber != null && l_BufNumber.equalsIgnoreCase(l_ppn.Data1))) && (l_ppn.Type != Phone.TYPE_CUSTOM || (l_BufLabel != null && l_BufLabel.equals(l_ppn.Label)))) {
                                l_FoundType.add(l_ppn);

                            } else if (a_Merge == false) {
                                l_FoundType.add(l_ppn);

                                // A non-custom update leaves the stored DATA3 label as it is.
                                if (l_ppn.Type == Phone.TYPE_CUSTOM) {
                                    // update Data and Label
                                    l_OpsList.add(ContentProviderOperation.newUpdate(
                                                            addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                                            ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                                    .withValue(CommonDataKinds.Phone.NUMBER,
                                                            l_ppn.Data1)
                                                    .withValue(Data.DATA3, l_ppn.Label)
                                                    .build());
                                } else {
                                    // update Data
                                    l_OpsList.add(ContentProviderOperation.newUpdate(
                                    		   addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                                    ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                                    .withValue(CommonDataKinds.Phone.NUMBER, l_ppn.Data1).build());
                                }
                            }
                        } else if (a_Merge == false) {
                            l_OpsList.add(ContentProviderOperation.newDelete(
                            			addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                            ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                    .build());
                        }

                    } else if (a_Merge == false) {
                        // With no incoming phones, every stored phone row is deleted unless
                        // merging.
                        l_OpsList.add(ContentProviderOperation.newDelete(
                        		addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                        ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                .build());
                    }

                }

                else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_DataType)) {
                    l_DataRowID = l_OldCont.getLong(l_OldCont.getColumnIndex(Data._ID));
                    // Emails pair by type and occurrence, in the same way as phones.
                    if (l_PrefEmails != null && l_PrefEmails.size() > 0) {

                        // Get current position and update it
                        l_FieldType = l_OldCont.getInt(l_OldCont.getColumnIndex(Data.DATA2));
                        Integer l_FieldTypeKey = new Integer(l_FieldType);
                        l_Position = l_PhoneEmailsDataPositions.get(l_FieldTypeKey);
                        if (l_Position == null)
                            l_Position = new Integer(1);
                        else {
                            l_Position = new Integer(l_Position.intValue() + 1);
                        }
                        l_PhoneEmailsDataPositions.put(l_FieldTypeKey, l_Position);

                        // Find corresponding type with position
                        l_pem = getData(l_PrefEmails, l_FieldType, l_Position.intValue() - 1);
                        if (l_pem != null) {
                            l_BufEmail = l_OldCont.getString(l_OldCont.getColumnIndex(CommonDataKinds.Email.ADDRESS));
                            l_BufLabel = l_OldCont.getString(l_OldCont.getColumnIndex(Data.DATA3));

                            // Addresses are compared ignoring case, and a null stored address
                            // never matches. The DATA3 label counts only for TYPE_CUSTOM entries.
                            if ((l_BufEmail != null && l_BufEmail.equalsIgnoreCase(l_pem.Data1)) && (l_pem.Type != Email.TYPE_CUSTOM || (l_BufLabel != null && l_BufLabel.equals(l_pem.Label)))) {
                                l_FoundType.add(l_pem);

                            } else if (a_Merge == false) {
                                l_FoundType.add(l_pem);

                                if (l_pem.Type == Email.TYPE_CUSTOM) {
                                	
                                    l_OpsList.add(ContentProviderOperation.newUpdate(
                                                    addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                                            ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                                  .withValue(CommonDataKinds.Email.ADDRESS, l_pem.Data1).withValue(Data.DATA3, l_pem.Label)
                                                    .build());
                                } else {
                                    // update Data
                                    l_OpsList.add(ContentProviderOperation.newUpdate(
                                    					addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                                        ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                            .withValue(CommonDataKinds.Email.ADDRESS, l_pem.Data1)
                                            .build());

                                }
                            }

                        } else if (a_Merge == false) {
                            l_OpsList.add(ContentProviderOperation.newDelete(
                            		addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                            ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                    .build());
                        }
                    } else if (a_Merge == false) {
                        // With no incoming emails, every stored email row is deleted unless
                        // merging.
                        l_OpsList.add(ContentProviderOperation.newDelete(
                        		addCallerIsSyncAdapter(ContentUris.withAppendedId(
                                                        ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                .build());
                    }
                }

                else if (Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_DataType)) {
                    l_DataRowID = l_OldCont.getLong(l_OldCont.getColumnIndex(Data._ID));
                    // IMs pair by type and occurrence, keyed on the IM type in DATA2, not the
                    // protocol.
                    if (l_PrefIMs != null && l_PrefIMs.size() > 0) {

                        // Get current position and update it
                        l_FieldType = l_OldCont.getInt(l_OldCont.getColumnIndex(Data.DATA2));
                        Integer l_FieldTypeKey = new Integer(l_FieldType);
                        l_Position = l_PhoneIMsDataPositions.get(l_FieldTypeKey);
                        if (l_Position == null) {
                            l_Position = new Integer(1);
                        } else {
                            l_Position = new Integer(l_Position.intValue() + 1);
                        }
                        l_PhoneIMsDataPositions.put(l_FieldTypeKey, l_Position);

                        // Find corresponding type with position
                        l_pim = getData(l_PrefIMs, l_FieldType, l_Position.intValue() - 1);
                        
                        if (l_pim != null) {
                            l_BufEmail = l_OldCont.getString(l_OldCont.getColumnIndex(Data.DATA1));
                            l_BufProtocol = l_OldCont.getString(l_OldCont.getColumnIndex(Data.DATA5));
                            l_BufCustomProtocol = l_OldCont.getString(l_OldCont.getColumnIndex(Data.DATA6));

                            l_BufLabel = l_OldCont.getString(l_OldCont.getColumnIndex(Data.DATA3));

                            // Handle, protocol, custom protocol and label must all agree. The
                            // custom protocol counts only when the stored protocol is
                            // PROTOCOL_CUSTOM, and the label only for TYPE_CUSTOM. A stored row
                            // with a null handle or protocol never matches, and neither does an
                            // incoming entry given no IM_PROTOCOL, since its Data5 is null. The
                            // !l_BufProtocol call never sees null, because the clause before it
                            // fails first.
                            if ((l_BufEmail != null && l_BufEmail.equalsIgnoreCase(l_pim.Data1))
                                    && (l_BufProtocol != null && l_BufProtocol.equalsIgnoreCase(l_pim.Data5))
                                    && (!l_BufProtocol.equalsIgnoreCase(String.valueOf(Im.PROTOCOL_CUSTOM)) || 
                                    		(l_BufCustomProtocol != null && l_BufCustomProtocol.equalsIgnoreCase(l_pim.Data6)))
                                    && (l_pim.Type != Im.TYPE_CUSTOM || (l_BufLabel != null && l_BufLabel.equals(l_pim.Label)))) {

                                l_FoundType.add(l_pim);

                            } else if (a_Merge == false) {
                                l_FoundType.add(l_pim);

                                if (l_pim.Type == Im.TYPE_CUSTOM)  {
                                    // update Data, Label, Protocol and CustomProtocol
                                    l_OpsList
                                            .add(ContentProviderOperation
                                                    .newUpdate(
                                                    		addCallerIsSyncAdapter(ContentUris
                                                                    .withAppendedId(
                                                                    		ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                                    .withValue(Data.DATA1, l_pim.Data1)
                                                    .withValue(Data.DATA3, l_pim.Label)
                                                    .withValue(Data.DATA5, l_pim.Data5)
                                                    .withValue(Data.DATA6, l_pim.Data6)
                                                    .build());

                                } else {
                                    // update Data, Protocol, and CustomProtocol
                                    l_OpsList
                                            .add(ContentProviderOperation
                                                    .newUpdate(
                                                    		addCallerIsSyncAdapter(ContentUris
                                                                    .withAppendedId(
                                                                    		ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                                    .withValue(Data.DATA1, l_pim.Data1)
                                                    .withValue(Data.DATA5, l_pim.Data5)
                                                    .withValue(Data.DATA6, l_pim.Data6)
                                                    .build());

                                }
                            }

                        } else if (a_Merge == false) {
                            l_OpsList
                                    .add(ContentProviderOperation
                                            .newDelete(
                                            		addCallerIsSyncAdapter(ContentUris
                                                            .withAppendedId(
                                                            		ContactsContract.Data.CONTENT_URI,
                                                                    l_DataRowID))).build());
                        }

                    } else if (a_Merge == false) {
                        // With no incoming IMs, every stored IM row is deleted unless merging.
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newDelete(
                                        		addCallerIsSyncAdapter(ContentUris
                                                        .withAppendedId(
                                                        		ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                        .build());
                    }

                }

                else if (StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(l_DataType)) {

                    l_DataRowID = l_OldCont.getLong(l_OldCont.getColumnIndex(Data._ID));
                    // Addresses pair by type and occurrence, in the same way as the other grouped
                    // kinds.
                    if (l_PrefAddresses != null && l_PrefAddresses.size() > 0) {

                        // Get current position and update it
                        l_FieldType = l_OldCont.getInt(l_OldCont.getColumnIndex(Data.DATA2));
                        Integer l_FieldTypeKey = new Integer(l_FieldType);

                        l_Position = l_PhoneAddressesDataPositions.get(l_FieldTypeKey);

                        if (l_Position == null)
                            l_Position = 1;
                        else
                            l_Position++;

                        l_PhoneAddressesDataPositions.put(l_FieldTypeKey, l_Position);

                        // Find corresponding type with position
                        l_paddress = getData(l_PrefAddresses, l_FieldType, l_Position - 1);

                        if (l_paddress != null) {

                            l_BufPoBox = l_OldCont.getString(l_OldCont.getColumnIndex(StructuredPostal.POBOX));
                            l_BufStreet = l_OldCont.getString(l_OldCont.getColumnIndex(StructuredPostal.STREET));
                            l_BufCity = l_OldCont.getString(l_OldCont.getColumnIndex(StructuredPostal.CITY));
                            l_BufRegion = l_OldCont.getString(l_OldCont.getColumnIndex(StructuredPostal.REGION));
                            l_BufPostCode = l_OldCont.getString(l_OldCont.getColumnIndex(StructuredPostal.POSTCODE));
                            l_BufCountry = l_OldCont.getString(l_OldCont.getColumnIndex(StructuredPostal.COUNTRY));

                            // All six address fields must match exactly, with null matching null.
                            // Type and label are not compared, so an address that differs only in
                            // its label counts as found and is not rewritten.
                            if (((l_paddress.Data1 == null && l_BufPoBox == null) || (l_BufPoBox != null && l_BufPoBox.equals(l_paddress.Data1)))
                                    && ((l_paddress.Data3 == null && l_BufStreet == null) || (l_BufStreet != null && l_BufStreet.equals(l_paddress.Data3)))
                                    && ((l_paddress.Data4 == null && l_BufCity == null) || (l_BufCity != null && l_BufCity.equals(l_paddress.Data4)))
                                    && ((l_paddress.Data5 == null && l_BufRegion == null) || (l_BufRegion != null && l_BufRegion.equals(l_paddress.Data5)))
                                    && ((l_paddress.Data6 == null && l_BufPostCode == null) || (l_BufPostCode != null && l_BufPostCode.equals(l_paddress.Data6)))
                                    && ((l_paddress.Data7 == null && l_BufCountry == null) || (l_BufCountry != null && l_BufCountry.equals(l_paddress.Data7)))) {

                                l_FoundType.add(l_paddress);

                            } else if (a_Merge == false) {
                                l_FoundType.add(l_paddress);

                                // The update rewrites the label in DATA3 but not the type.
                                l_OpsList.add(ContentProviderOperation
                                        .newUpdate(
                                        		addCallerIsSyncAdapter(ContentUris
                                                        .withAppendedId(
                                                        		ContactsContract.Data.CONTENT_URI,l_DataRowID)))
                                        .withValue(StructuredPostal.POBOX,
                                                l_paddress.Data1)
                                        .withValue(StructuredPostal.STREET,
                                                l_paddress.Data3)
                                        .withValue(StructuredPostal.CITY,
                                                l_paddress.Data4)
                                        .withValue(StructuredPostal.REGION,
                                                l_paddress.Data5)
                                        .withValue(StructuredPostal.POSTCODE,
                                                l_paddress.Data6)
                                        .withValue(StructuredPostal.COUNTRY,
                                                l_paddress.Data7)
                                        .withValue(Data.DATA3, l_paddress.Label)
                                        .build());
                            }

                        } else if (a_Merge == false) {
                            l_OpsList
                                    .add(ContentProviderOperation
                                            .newDelete(
                                            		addCallerIsSyncAdapter(ContentUris
                                                            .withAppendedId(
                                                            		ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                            .build());
                        }

                    } else if (a_Merge == false) {
                        // With no incoming addresses, every stored address row is deleted unless
                        // merging.
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newDelete(
                                        		addCallerIsSyncAdapter(ContentUris
                                                        .withAppendedId(
                                                        		ContactsContract.Data.CONTENT_URI, l_DataRowID)))
                                        .build());
                    }

                }

            }
            while (l_OldCont.moveToNext() == true);

            // Inserted when no stored name row was seen. l_pns is filled from core values alone,
            // so without them no name is written.
            if (l_IsNameVnNameDone == false && l_pns != null) {
                // Add name
                l_OpsList.add(ContentProviderOperation
                        .newInsert(
                        		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(Data.RAW_CONTACT_ID,
                                Long.valueOf(a_ContactHandle.RawContactId))
                        .withValue(Data.MIMETYPE,
                                StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.FAMILY_NAME, l_pns.Data3)
                        .withValue(StructuredName.GIVEN_NAME, l_pns.Data2)
                        .withValue(StructuredName.MIDDLE_NAME, l_pns.Data5)
                        .withValue(StructuredName.PREFIX, l_pns.Data4)
                        .withValue(StructuredName.SUFFIX, l_pns.Data6).build());
            }

            // Each nickname not marked found is inserted, with no null check on the value.
            if (l_PrefNicknames != null) {
                Iterator<String> l_NicknameIt = l_PrefNicknames.iterator();
                while (l_NicknameIt.hasNext()) {
                    l_pnns = l_NicknameIt.next();
                    if (l_FoundSingle.contains(l_pnns) == false) {
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newInsert(
                                        		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                        .withValue(Data.RAW_CONTACT_ID,
                                                Long.valueOf(a_ContactHandle.RawContactId))
                                        .withValue(
                                                Data.MIMETYPE,
                                                Nickname.CONTENT_ITEM_TYPE)
                                        .withValue(Nickname.NAME, l_pnns)
                                        .build());
                    }

                }
            }
            
            if (l_PrefNotes != null) {
            	Iterator<TDataType> l_NotesIt = l_PrefNotes.iterator();
            	while (l_NotesIt.hasNext()) {
            		l_pnote = l_NotesIt.next();
            		// Notes with null text are skipped.
            		if (l_pnote.Data1 != null) {
            			if (l_FoundType.contains(l_pnote) == false) {
            				l_OpsList
            				.add(ContentProviderOperation
            						.newInsert(
            								addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
            								.withValue(Data.RAW_CONTACT_ID,
            										Long.valueOf(a_ContactHandle.RawContactId))
            										.withValue(
            												Data.MIMETYPE,
            												Note.CONTENT_ITEM_TYPE)
            												.withValue(Note.NOTE, l_pnote.Data1)
            												.build());
            			}
            		}

            	}
            }

            // Inserted when no stored photo row received it.
            if (l_IsPhotoVnNameDone == false && l_Photo != null) {
                // Add photo
                l_OpsList
                        .add(ContentProviderOperation
                                .newInsert(
                                		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                .withValue(Data.RAW_CONTACT_ID,
                                        Long.valueOf(a_ContactHandle.RawContactId))
                                .withValue(Data.MIMETYPE,
                                        Photo.CONTENT_ITEM_TYPE)
                                .withValue(Photo.PHOTO, l_Photo).build());
            }

            // Inserted as a birthday event when no stored birthday event received it; events of
            // other types do not count.
            if (l_IsBirthdayVnNameDone == false && l_Birthday != null) {
                // Add birthday
                l_OpsList
                        .add(ContentProviderOperation
                                .newInsert(
                                		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                .withValue(Data.RAW_CONTACT_ID,
                                        Long.valueOf(a_ContactHandle.RawContactId))
                                .withValue(Data.MIMETYPE,
                                        Event.CONTENT_ITEM_TYPE)
                                .withValue(Data.DATA1, l_Birthday)
                                .withValue(Data.DATA2, Integer.valueOf(Event.TYPE_BIRTHDAY))
                                .build());
            }

            if (l_PrefURL != null) {
                Iterator<String> l_UrlIt = l_PrefURL.iterator();
                while (l_UrlIt.hasNext()) {
                    l_BufLinks = l_UrlIt.next();
                    // Null URLs are skipped.
                    if (l_BufLinks != null
                            && l_FoundSingle.contains(l_BufLinks) == false) {
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newInsert(
                                        		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                        .withValue(Data.RAW_CONTACT_ID,
                                                Long.valueOf(a_ContactHandle.RawContactId))
                                        .withValue(Data.MIMETYPE,
                                                Website.CONTENT_ITEM_TYPE)
                                        .withValue(Website.URL, l_BufLinks)
                                        .build());
                    }

                }
            }

            if (l_PrefOrgs != null) {
                Iterator<TDataType> l_OrgIt = l_PrefOrgs.iterator();
                while (l_OrgIt.hasNext()) {
                    // l_paddress is reused as the loop variable for every kind below and holds
                    // whichever entry is current.
                    l_paddress = l_OrgIt.next();
                    // An organization is inserted when it has a company or a title; type and label
                    // are copied with it.
                    if (l_FoundType.contains(l_paddress) == false
                            && (l_paddress.Data1 != null || l_paddress.Data2 != null)) {
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newInsert(
                                        		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                        .withValue(Data.RAW_CONTACT_ID,
                                                Long.valueOf(a_ContactHandle.RawContactId))
                                        .withValue(
                                                Data.MIMETYPE,
                                                Organization.CONTENT_ITEM_TYPE)
                                        .withValue(Organization.DATA1,
                                                l_paddress.Data1)
                                        .withValue(Organization.DATA4,
                                                l_paddress.Data2)
                                        .withValue(Organization.TYPE,
                                                Integer.valueOf(l_paddress.Type))
                                        .withValue(Organization.LABEL,
                                                l_paddress.Label).build());
                    }
                }
            }

            if (l_PrefPhoneNumbers != null) {
                Iterator<TDataType> l_PhoneIt = l_PrefPhoneNumbers.iterator();
                while (l_PhoneIt.hasNext()) {
                    l_paddress = l_PhoneIt.next();
                    // A phone is inserted when it has a number; type and label are copied with it.
                    if (l_FoundType.contains(l_paddress) == false
                            && l_paddress.Data1 != null) {
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newInsert(
                                        		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                        .withValue(Data.RAW_CONTACT_ID,
                                                Long.valueOf(a_ContactHandle.RawContactId))
                                        .withValue(
                                                Data.MIMETYPE,
                                                CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                        .withValue(
                                                CommonDataKinds.Phone.NUMBER,
                                                l_paddress.Data1)
                                        .withValue(Phone.TYPE, Integer.valueOf(l_paddress.Type))
                                        .withValue(Phone.LABEL, l_paddress.Label).build());
                    }
                }
            }

            if (l_PrefEmails != null) {
                Iterator<TDataType> l_EmailIt = l_PrefEmails.iterator();
                while (l_EmailIt.hasNext()) {
                    l_paddress = l_EmailIt.next();
                    if (l_FoundType.contains(l_paddress) == false && l_paddress.Data1 != null) {
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newInsert(
                                        		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                        .withValue(Data.RAW_CONTACT_ID,
                                                Long.valueOf(a_ContactHandle.RawContactId))
                                        .withValue(
                                                Data.MIMETYPE,
                                                CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                        .withValue(CommonDataKinds.Email.ADDRESS, l_paddress.Data1)
                                        .withValue(Email.TYPE, Integer.valueOf(l_paddress.Type))
                                        .withValue(Phone.LABEL, l_paddress.Label).build());
                    }
                }
            }

            if (l_PrefIMs != null) {
                Iterator<TDataType> l_ImIt = l_PrefIMs.iterator();
                while (l_ImIt.hasNext()) {
                    l_paddress = l_ImIt.next();
                    // An IM is inserted when it has a handle, together with its type, label,
                    // protocol and custom protocol.
                    if (l_FoundType.contains(l_paddress) == false && l_paddress.Data1 != null) {
                        l_OpsList
                                .add(ContentProviderOperation
                                        .newInsert(
                                        		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                        .withValue(Data.RAW_CONTACT_ID,
                                                Long.valueOf(a_ContactHandle.RawContactId))
                                        .withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                                        .withValue(Data.DATA1, l_paddress.Data1)
                                        .withValue(Im.TYPE, Integer.valueOf(l_paddress.Type))
                                        .withValue(Data.DATA3, l_paddress.Label)
                                        .withValue(Data.DATA5, l_paddress.Data5)
                                        .withValue(Data.DATA6, l_paddress.Data6).build());
                    }
                }
            }

            if (l_PrefAddresses != null) {
                Iterator<TDataType> l_addressit = l_PrefAddresses.iterator();
                while (l_addressit.hasNext()) {
                    l_paddress = l_addressit.next();
                    // An address is inserted when at least one of the six address fields is set; a
                    // type or label alone is not enough.
                    if (!l_FoundType.contains(l_paddress) && (l_paddress.Data1 != null
                            || l_paddress.Data3 != null
                            || l_paddress.Data4 != null
                            || l_paddress.Data5 != null
                            || l_paddress.Data6 != null
                            || l_paddress.Data7 != null)) {

                        l_OpsList
                                .add(ContentProviderOperation
                                        .newInsert(
                                        		addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                        .withValue(Data.RAW_CONTACT_ID,
                                                Long.valueOf(a_ContactHandle.RawContactId))
                                        .withValue(
                                                Data.MIMETYPE,
                                                StructuredPostal.CONTENT_ITEM_TYPE)
                                        .withValue(StructuredPostal.TYPE,
                                                Integer.valueOf(l_paddress.Type))
                                        .withValue(Data.DATA3, l_paddress.Label)
                                        .withValue(StructuredPostal.POBOX,
                                                l_paddress.Data1)
                                        .withValue(StructuredPostal.STREET,
                                                l_paddress.Data3)
                                        .withValue(StructuredPostal.CITY,
                                                l_paddress.Data4)
                                        .withValue(StructuredPostal.REGION,
                                                l_paddress.Data5)
                                        .withValue(StructuredPostal.POSTCODE,
                                                l_paddress.Data6)
                                        .withValue(StructuredPostal.COUNTRY,
                                                l_paddress.Data7).build());
                    }

                }
            }

            // Appended after every data operation. STARRED is written whenever the scan ran; with
            // no STARRED core value it is 0, which clears the star. TIMES_CONTACTED is left
            // untouched unless a non-negative value was given.
            l_OpBuilder = ContentProviderOperation.newUpdate(
            		addCallerIsSyncAdapter(
                            ContentUris.withAppendedId(RawContacts.CONTENT_URI, a_ContactHandle.RawContactId)));
            l_OpBuilder.withValue(RawContacts.STARRED, l_FavToAdd);
            
            if (l_TimesContactedToAdd >= 0)
            {
            	l_OpBuilder.withValue(RawContacts.TIMES_CONTACTED, l_TimesContactedToAdd);
            }
            l_OpsList.add(l_OpBuilder.build());

            // The cursor is non-null on this path. It is closed before the batch runs, since every
            // value needed from it is already in the operations.
            if (l_OldCont != null) {
                l_OldCont.close();
            }

            try {
                // Every operation goes in a single batch. Any exception is logged and makes the
                // result false. The broadcast is sent once the batch returns, and it carries the
                // aggregate ContactId, not the raw contact id.
                mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, l_OpsList);

                // Notify contact update
                Intent l_Intent = new Intent(ACTION_UPDATE_CONTACT,
                		ContentUris.withAppendedId(Contacts.CONTENT_URI, a_ContactHandle.ContactId));
                sendBroadcast(l_Intent);

            } catch (Exception e) {
                Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", e);
                l_Rc = false;
            }
        }

        return l_Rc;
    }

}
