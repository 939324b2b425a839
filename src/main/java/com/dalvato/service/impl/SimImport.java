/*
 * Copies contacts stored on the SIM into the device contacts through the ContactAccess returned by
 * getContactAccess(). startQuery() must run first, because it opens the cursor that getCount() and
 * invokeImport() read. invokeImport() walks every row and splits a trailing type suffix off the
 * name with parseName. It then either creates a contact with its phone and email rows or adds
 * those rows as fields to the returned handle. Progress is reported once per row through
 * sendItemName and sendProgress, and the loop checks mCanceled between rows. The cursor is closed
 * and nulled when the loop ends, so the importer has to be queried again before a second run.
 */
package com.dalvato.service.impl;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.tools.BImportAbstract;

import java.util.ArrayList;
import java.util.List;

public class SimImport extends BImportAbstract{

    private static final String TAG = "SimImport - ";

    /**
     * The column order matters: invokeImport reads index 0 as the name, 1 as the number and 2 as
     * the emails.
     */
    private static String[] PROJECTION = new String[] {
                    "name",
                    "number",
                    "emails",
                    };

    public SimImport(Context a_Context, IImportListener a_mImportListener) {
        super(a_Context, a_mImportListener);
    }

    @Override
    public boolean startQuery() {
        if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "SimImport - startQuery()");

        boolean lRet = true;

        Uri uriSIMContacts = null;

        // Build.VERSION.SDK is the API level as a string. From level 4 on, the ICC provider path
        // is used; older levels use the sim path.
        if (Integer.parseInt(Build.VERSION.SDK) >= 4){
            uriSIMContacts = Uri.parse("content://icc/adn");
        } else {
            uriSIMContacts = Uri.parse("content://sim/adn");
        }

        // Any exception from the provider, for example a missing SIM provider, is logged and
        // turned into a false return, leaving mCursor as it was.
        try {
            mCursor = mContext.getContentResolver().query(uriSIMContacts,
                    PROJECTION, null, null, null);
        } catch (Exception e) {
            if (AppConfig.DEBUG) Log.d("MOBILEBACKUP_SRV", "SimImport - open ", e);

            lRet = false;
        }

        return lRet;
    }

    @Override
    public void invokeImport() throws InterruptedException {
        if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "SimImport - invokeImport()");

        Object[] _Parse = new Object[2];

        miItemCountTreated = 0;

        if (mCursor == null) {
            if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "SimImport - invokeImport invalid cursor");

            // Without a cursor the import ends at once, and listeners are told through sendEnd.
            sendEnd();
        } else {
            mImportInvoked = true;

            String strName = null;
            String strPhoneNum = null;
            ContentValues values;
            int iNumCont = 0;

            if (mCursor.moveToFirst()) {
                iNumCont = mCursor.getCount();

                if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", "SimImport - invokeImport nb max contact to migrate " + iNumCont);

                // The 500 ms pause happens once, after the count is known and before the first
                // row. An interrupt during it propagates to the caller before the cursor is
                // closed.
                Thread.sleep(500);

                // A do-while is used so the first row is always processed once moveToFirst
                // succeeds. Cancellation is checked only after a row completes.
                do {
                    strName = mCursor.getString(0);
                    strPhoneNum = mCursor.getString(1);

                    // the emails column is only read when the provider returns it
                    String strEmails = null;
                    String[] emailArray = null;
                    // Some providers omit the emails column, so the value is read only when a
                    // third column named emails exists.
                    if (mCursor.getColumnCount() >= 3 && mCursor.getColumnName(2).equalsIgnoreCase("emails")) {
                        strEmails = mCursor.getString(2);
                        if (!TextUtils.isEmpty(strEmails)) {
                            emailArray = strEmails.split(",");
                        }
                    }

                    if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", "SimImport - copy - person " + strName + ", phone = " + strPhoneNum + ", email = " + strEmails);

                    // parseName fills _Parse[0] with the name minus any suffix and _Parse[1] with
                    // the type. The same type is reused for the phone and for every email of the
                    // row.
                    ContactHandle contactEntry = parseName(strName, _Parse);

                    if (contactEntry.isEmpty()) {
                        values = new ContentValues();
                        // A provider with structured names gets the cleaned name as the given
                        // name. Otherwise it is stored as the formatted name.
                        if (getContactAccess().supportStructuredName()) {
                            values.put("NAME_GIVEN_NAME", (String)_Parse[0]);
                        } else {
                            values.put("NAME_FORMATTED_NAME", (String)_Parse[0]);
                        }

                        // This stays null when the row has neither a phone number nor emails, and
                        // add then gets null for the data rows.
                        List<ContentValues> lDataList = null;

                        if (strPhoneNum != null && strPhoneNum.length() > 0) {
                            if (lDataList == null) {
                                lDataList = new ArrayList<ContentValues>();
                            }

                            ContentValues valuesSub = new ContentValues();
                            valuesSub.put("KING", 16);
                            valuesSub.put("PHONE_NUMBER", strPhoneNum);
                            valuesSub.put("PHONE_TYPE", (Integer)_Parse[1]);

                            lDataList.add(valuesSub);
                        }

                        if (emailArray != null && emailArray.length > 0) {
                            if (lDataList == null) {
                                lDataList = new ArrayList<ContentValues>();
                            }

                            for (String strEmail : emailArray) {
                                ContentValues valuesSub = new ContentValues();
                                valuesSub.put("KING", 1);
                                valuesSub.put("EMAIL_DATA", strEmail);
                                valuesSub.put("EMAIL_TYPE", (Integer)_Parse[1]);

                                lDataList.add(valuesSub);
                            }
                        }

                        // A failed insert is only logged. The row still counts toward progress
                        // below.
                        contactEntry = getContactAccess().add(values, lDataList);

                        if (contactEntry.isEmpty()){
                            if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", "SimImport - Error inserting contact");
                        }
                    } else {
                        // When the handle is not empty, the phone and each email are added as
                        // separate fields to that contact. A null Uri from addField is logged and
                        // the next field is still tried.
                        Uri personUri = null;

                        if (strPhoneNum != null && strPhoneNum.length() > 0) {
                            ContactAccess.ContactField field = new ContactAccess.ContactField();
                            field.Kind = 16;
                            field.Type = (Integer)_Parse[1];
                            field.Data1 = strPhoneNum;

                            personUri = getContactAccess().addField(contactEntry, field);

                            if (personUri == null) {
                                if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", "SimImport - Error inserting phone");
                            }
                        }

                        if (emailArray != null && emailArray.length > 0) {
                            for (String strEmail : emailArray) {
                                ContactAccess.ContactField field = new ContactAccess.ContactField();
                                field.Kind = 1;
                                field.Type = (Integer)_Parse[1];
                                field.Data1 = strEmail;

                                personUri = getContactAccess().addField(contactEntry, field);

                                if (personUri == null) {
                                    if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", "SimImport - Error inserting email");
                                }
                            }
                        }
                    }

                    // Progress advances by one for every row, whether or not the insert succeeded,
                    // so the total matches getCount().
                    sendItemName(strName);
                    sendProgress(1);
                } while (mCursor.moveToNext() && !mCanceled);
            }

            // Closing and nulling the cursor here makes getCount() return 0 afterwards. Callers
            // wanting the total must ask before invokeImport().
            mCursor.close();
            mCursor = null;

            mImportInvoked = false;
        }
    }

    @Override
    public int getCount() {
        int iRet = 0;

        if (mCursor != null) {
            iRet = mCursor.getCount();
        }

        return iRet;
    }

    //***************************** utilities section **********************************

    /**
     * Parse name string to check if a type suffix is present at the end of the name
     * The names stored on sim card can contain a suffix /W = Work, /M = Mobile, /H = Home, /O = Other
     * @param name name read from the sim card
     * @param parse (out) name without the suffix, phone type
     *
     * @return empty contact handle
     */
    private ContactHandle parseName(String name, Object[] parse) {
        // Default type when the name has no recognised suffix.
        int phoneType = 2;
        int len = 0;

        if (name != null) {
            len = name.length();
        } else {
            if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", "SimImport - parseName name is NULL");
        }

        // Needs at least two characters before a suffix can be checked. A null name leaves len at
        // 0, so parse[0] is set to null.
        if (len-2 >= 0) {
            // Worked examples: "John/W" has '/' at index 4, so the type becomes 3 and the name
            // becomes "John". "/h" is uppercased to 'H', giving type 1 and an empty name.
            if (name.charAt(len-2) == '/') {
                char c = Character.toUpperCase(name.charAt(len-1));
                if (c == 'W'){
                    phoneType = 3;
                } else if (c == 'M'){
                    phoneType = 2;
                } else if (c == 'H'){
                    phoneType = 1;
                } else if (c == 'O'){
                    phoneType = 7;
                }
                // Any two-character slash suffix is stripped, even an unrecognised one. "Ann/X"
                // becomes "Ann" with the default type 2.
                name = name.substring(0, len-2);
            }
        }

        parse[0] = name;
        parse[1] = phoneType;

        return ContactAccessFactory.createEmpty();
    }    
}
