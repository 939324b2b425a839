package com.dalvato.contact;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;

public class ContactAccess20 extends ContactAccess {

	/**
	 * Callers read these columns by index: 0 id, 1 display name, 2 starred, 3 photo id.
	 */
	private static final String[] CONTACTS_PROJECTION = new String[] {
			Contacts._ID,
			Contacts.DISPLAY_NAME,
	        Contacts.STARRED,
	        Contacts.PHOTO_ID
	};

	@Override
	public String getName(ContactHandle a_ContactHandle) {
		if (a_ContactHandle == null) {
			Log.w("MOBILEBACKUP","ContactAccess20 - getName called with an invalid ContactHandle", new Exception());
			return null;
		}
		Cursor cur = null;
		String name = null;
		// Lookup order is contact id, then raw contact id, then lookup key; ids of 0 or less count
		// as absent.
		if (a_ContactHandle.ContactId > 0) {
			cur = mContext.getContentResolver().query(Contacts.CONTENT_URI,
					new String[] { Data.DISPLAY_NAME },
					Contacts._ID + "=" + a_ContactHandle.ContactId, null, null);
		} else if (a_ContactHandle.RawContactId > 0) {
			// For a raw contact the name comes from DATA1 of its structured name row.
			cur = mContext.getContentResolver().query(Data.CONTENT_URI,
					new String[] { Data.DATA1 },
					Data.RAW_CONTACT_ID + "=" + a_ContactHandle.RawContactId +
					" AND mimetype= 'vnd.android.cursor.item/name'", null, null);
		} else if (a_ContactHandle.LookupKey != null) {
		    // The id in the lookup URI is 0, so the lookup key alone resolves the contact.
		    cur = mContext.getContentResolver().query(Contacts.getLookupUri(0, a_ContactHandle.LookupKey),
		            new String[] { Data.DISPLAY_NAME },
		            null, null, null);
		} else {
		    Log.w("MOBILEBACKUP","ContactAccess20 - getName called with an invalid ContactHandle", new Exception());
		    return null;
		}
		if (cur != null) {
			// Null is returned when no row matches.
			if (cur.moveToFirst()) {
				name = cur.getString(0);
			}
			cur.close();
		}
		return name;
	}

    @Override
    public boolean willAgregateContact(ContactHandle a_ContactHandle, ContactField a_FieldNameValue) {
        Cursor cur = null;
        StringBuilder selection = new StringBuilder();

        // 128: structured name field
        if (a_FieldNameValue.Kind == 128) {
            // With one name part empty, the other is matched against both the given and family
            // name columns. With both present, either order matches. LIKE without wildcards is
            // case-insensitive equality for ASCII text in SQLite.
            if ((a_FieldNameValue.Data2 == null) || (a_FieldNameValue.Data2.length() == 0)) {
                if (a_FieldNameValue.Data3 != null) {
                    // Quotes are doubled so the value can sit inside a SQL literal; the escaped
                    // value replaces the caller's field value.
                    a_FieldNameValue.Data3 = a_FieldNameValue.Data3.replace("'", "''");
                }
                selection.append("(");
                selection.append(CommonDataKinds.StructuredName.DATA2);
                selection.append(" LIKE '");
                selection.append(a_FieldNameValue.Data3);
                selection.append("' OR ");
                selection.append(CommonDataKinds.StructuredName.DATA3);
                selection.append(" LIKE '");
                selection.append(a_FieldNameValue.Data3);
                selection.append("')");
            }
            else if ((a_FieldNameValue.Data3 == null) || (a_FieldNameValue.Data3.length() == 0)) {
                if (a_FieldNameValue.Data2 != null) {
                    a_FieldNameValue.Data2 = a_FieldNameValue.Data2.replace("'", "''");
                }
                selection.append("(");
                selection.append(CommonDataKinds.StructuredName.DATA2);
                selection.append(" LIKE '");
                selection.append(a_FieldNameValue.Data2);
                selection.append("' OR ");
                selection.append(CommonDataKinds.StructuredName.DATA3);
                selection.append(" LIKE '");
                selection.append(a_FieldNameValue.Data2);
                selection.append("')");
            }
            else {
                a_FieldNameValue.Data2 = a_FieldNameValue.Data2.replace("'", "''");
                a_FieldNameValue.Data3 = a_FieldNameValue.Data3.replace("'", "''");
                selection.append("((");
                selection.append(CommonDataKinds.StructuredName.DATA2);
                selection.append(" LIKE '");
                selection.append(a_FieldNameValue.Data2);
                selection.append("' AND ");
                selection.append(CommonDataKinds.StructuredName.DATA3);
                selection.append(" LIKE '");
                selection.append(a_FieldNameValue.Data3);
                selection.append("')");
                selection.append(" OR ");
                selection.append("(");
                selection.append(CommonDataKinds.StructuredName.DATA2);
                selection.append(" LIKE '");
                selection.append(a_FieldNameValue.Data3);
                selection.append("' AND ");
                selection.append(CommonDataKinds.StructuredName.DATA3);
                selection.append(" LIKE '");
                selection.append(a_FieldNameValue.Data2);
                selection.append("'))");
            }
        }
        if (selection.length() > 0) {
            // Rows of the handle's own raw contact are excluded, so only another contact bearing
            // the name counts.
            if (a_ContactHandle != null) {
                selection.append(" AND ");
                selection.append(Data.RAW_CONTACT_ID);
                selection.append(" <> ");
                selection.append(a_ContactHandle.RawContactId);
            }
            cur = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] { Data._ID }, selection
                    .toString(), null, null);
        }
        if (cur != null) {
            boolean result = false;
            if (cur.moveToFirst()) {
                result = true;
            }
            cur.close();
            return result;
        }
        return false;
    }

	@Override
	public boolean supportStructuredName() {
		return true;
	}

	@Override
	public boolean supportStructuredPostal() {
		return true;
	}

	@Override
	public boolean supportMultiNotes() {
		return true;
	}

	/**
	 * Sorts by primary display name in the device locale's order.
	 */
	static final private String FILTER_AND_SORT_CLAUSE =
        Contacts.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC";

    @Override
    public void startContactListQuery(int a_Token, Object a_Cookie, String a_Filter) {
        // The handler is created on first use; afterwards a pending query with the same token is
        // cancelled, so an older result does not arrive after the new one.
        if (mNativeQueryHandler == null) {
            mNativeQueryHandler = new ASyncQueryHandler(mContext);
        } else {
            mNativeQueryHandler.cancelOperation(a_Token);
        }
        if ((a_Filter == null) || (a_Filter.length() == 0)) {
            mNativeQueryHandler.startQuery(a_Token, a_Cookie, Contacts.CONTENT_URI, CONTACTS_PROJECTION,
                    null, null, FILTER_AND_SORT_CLAUSE);
        } else {
            mNativeQueryHandler.startQuery(a_Token, a_Cookie, Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI,
                    Uri.encode(a_Filter)), CONTACTS_PROJECTION, null, null,
                    FILTER_AND_SORT_CLAUSE);
        }
    }

    @Override
    public Cursor getFilteredContactList(ArrayList<char[]> matchingCharacters, char[] matchingNumber) {
        StringBuilder where = new StringBuilder("");
        if ((matchingCharacters != null) && (matchingCharacters.size() > 0)) {
            where.append(" AND (");
            createMatchNameWhereClause(where, matchingCharacters, CommonDataKinds.StructuredName.DATA3).append(" OR ");
            createMatchNameWhereClause(where, matchingCharacters, CommonDataKinds.StructuredName.DATA2).append(")");
        }

        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV", "ContactAccess20 - startFilteredContactListQuery, where = " + where.toString());
        }
        // First pass: name rows whose family or given name matches the character sets. With no
        // sets every name row matches.
        Cursor curName = mContext.getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data.CONTACT_ID, Data.DISPLAY_NAME, Data.STARRED, Data.PHOTO_ID }, Data.MIMETYPE + "=?"
                        + where.toString(), new String[] {
                    CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
                Data.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC");
        where.delete(0, where.length());

        // Second pass: the contact ids found by name become an IN list, kept only for primary
        // phone rows. For ids 4 and 9 and number "06" the clause becomes " AND (is_primary=1 AND
        // contact_id IN (4,9) OR (REPLACE(...) LIKE '06%'))", since AND binds tighter than OR.
        if (curName.getCount() > 0) {
            where.append(" AND (").append(Data.IS_PRIMARY).append("=1 AND ").append(Data.CONTACT_ID)
                    .append(" IN (");
            while (curName.moveToNext()) {
                where.append(curName.getLong(0));
                // isLast keeps a trailing comma out of the IN list.
                if (!curName.isLast()) {
                    where.append(",");
                }
            }
            where.append(")");
        }

        if ((matchingNumber != null) && (matchingNumber.length > 0)) {
            // With names matched, the number widens the result through OR; without them it alone
            // narrows the phone rows through AND.
            if (curName.getCount() > 0) {
                where.append(" OR (");
            } else {
                where.append(" AND (");
            }
            // number compared without spaces, dashes and dots
            where.append("REPLACE(REPLACE(REPLACE(").append(Phone.NUMBER).append(", ' ', ''), '-', ''), '.', '')")
                    .append(" LIKE '").append(String.valueOf(matchingNumber).replace("'", "''")).append("%')");
        }
        // Closes the " AND (" opened with the id list, so that group wraps both the name match and
        // the number match.
        if (curName.getCount() > 0) {
            where.append(")");
        }

        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV", "ContactAccess20 - startFilteredContactListQuery, where = " + where.toString());
        }
        Cursor curPhone = mContext.getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data.CONTACT_ID, Data.DISPLAY_NAME_PRIMARY, Data.STARRED, Phone.NUMBER, Phone.TYPE,
                        Phone.LABEL, Data._ID, Data.PHOTO_ID }, Data.MIMETYPE + "=?"
                        + where.toString(), new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
                Data.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC, " + CommonDataKinds.Phone.IS_PRIMARY + " DESC");

        // MatrixCursor holds its own rows, so both source cursors can be closed before the merged
        // cursor is returned.
        MatrixCursor mx = mergeNameAndPhoneCursor(curName, curPhone);
        if (curName != null) {
            curName.close();
        }
        if (curPhone != null) {
            curPhone.close();
        }
        return mx;
    }

    /**
     * Builds a prefix match: the character at 1-based position i+1 of the column, lowercased, must
     * be in set i. Sets [a,b,c] and [d,e,f] on data2 give "(LOWER(SUBSTR(data2,1,1)) IN ('a', 'b',
     * 'c') AND LOWER(SUBSTR(data2,2,1)) IN ('d', 'e', 'f'))".
     */
    private StringBuilder createMatchNameWhereClause(StringBuilder sb, ArrayList<char[]> matchingCharacters, String contactField) {
        int nbCharToMatch = matchingCharacters.size();
        sb.append("(");
        for (int i = 0; i < nbCharToMatch; i++) {
            sb.append("LOWER(SUBSTR(").append(contactField);
            sb.append(",").append(i + 1).append(",1)) IN (");
            char[] tab = matchingCharacters.get(i);
            for (int j = 0; j < tab.length; j++) {
                // A single quote is doubled so it stays inside its SQL string literal.
                sb.append("'").append(tab[j] == '\'' ? "''" : String.valueOf(tab[j])).append("'");
                if (j + 1 < tab.length) {
                    sb.append(", ");
                }
            }
            sb.append(")");
            if (i + 1 < nbCharToMatch) {
                sb.append(" AND ");
            }
        }
        sb.append(")");
        return sb;
    }

	@Override
	public void cancelOperation(int a_Token) {
		// Does nothing if no list query was ever started.
		if (mNativeQueryHandler != null) {
			mNativeQueryHandler.cancelOperation(a_Token);
		}
	}

	@Override
	public Cursor queryContactList(int[] a_Selection, String[] a_SelectionArgs, String a_Filter) {
		String sortOrder = FILTER_AND_SORT_CLAUSE;
		StringBuilder selection = new StringBuilder();
		if (a_Selection != null) {
			// Only code 3 adds a clause here; other codes are ignored. a_SelectionArgs must hold
			// one value per placeholder, in the order of a_Selection.
			for (int select : a_Selection) {
				switch (select) {
					case 3: // favorites
						if (selection.length() > 0) {
							selection.append(" AND ");
						}
						selection.append(Contacts.STARRED).append(">?");
						if(AppConfig.DEBUG) Log.d("MOBILEBACKUP","ContactAccess20 - contactAccess20:" + selection.toString());
					break;
				}
			}
		}
		if ((a_Filter == null) || (a_Filter.length() == 0)) {
			return mContext.getContentResolver().query(Contacts.CONTENT_URI,
												CONTACTS_PROJECTION, selection.toString(),
												a_SelectionArgs, sortOrder);
		} else {
			return mContext.getContentResolver().query(Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(a_Filter)),
					CONTACTS_PROJECTION, selection.toString(), a_SelectionArgs, sortOrder);
		}
	}

	@Override
	public Cursor queryContactListByAccount(ContactAccount a_ContactAccount) {
		Cursor cursor = null;
		if ((a_ContactAccount == null)) {
			if(AppConfig.DEBUG) Log.d("MOBILEBACKUP","ContactAccess20 - queryContactListByAccount failed account null or empty");
			return cursor;
		}
		// Returns raw contact ids, not aggregated contact ids; deleted raw contacts are left out.
		cursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
										new String[]{RawContacts._ID},
										a_ContactAccount.getQuerySelection().toString() + " AND " + RawContacts.DELETED + " <>1",
										null,
										null);
        return cursor;
	}

	@Override
	public Cursor queryContactList(String a_Filter, int a_SortOrder) {
		// -1 is the limit passed when the caller gives none.
		return queryContactList(a_Filter, a_SortOrder, -1);
	}

	@Override
	public Cursor queryContactList(String a_Filter, int a_SortOrder, int a_iLimit) {
		String sortOrder = null;
		// Code 2 leaves the order to the provider, code 3 orders by id, and any other code orders
		// by display name.
		switch (a_SortOrder) {
			case 2:
				sortOrder = null;
			break;
			case 3:
				sortOrder = Contacts._ID + " ASC";
			break;
			default:
				sortOrder = FILTER_AND_SORT_CLAUSE;
			break;
		}

		if ((a_Filter == null) || (a_Filter.length() == 0)) {
			return	mContext.getContentResolver().query(Contacts.CONTENT_URI,
												CONTACTS_PROJECTION, null,
												null, addLimit(sortOrder, a_iLimit));
		} else {
			return mContext.getContentResolver().query(Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(a_Filter)),
					CONTACTS_PROJECTION, null, null, addLimit(sortOrder, a_iLimit));
		}
	}

	@Override
	public Cursor queryContactList(int[] a_Selection, String[] a_SelectionArgs, int a_SortOrder) {
		return queryContactList(a_Selection, a_SelectionArgs, a_SortOrder, -1);
	}

	@Override
	public Cursor queryContactList(int[] a_Selection, String[] a_SelectionArgs, int a_SortOrder, int a_iLimit) {
		StringBuilder selection = new StringBuilder();
		String sortOrder = null;
		Uri contactsUri = Contacts.CONTENT_URI;

		// a_Selection must not be null. Any code other than 2, 3, 5, 6 or 8 makes the whole query
		// return null.
		for (int select : a_Selection) {
			switch (select) {
				case 2:
					// Code 2 switches to the members of the "System Group: My Contacts" group
					// instead of adding a clause.
					contactsUri = Uri.withAppendedPath(Contacts.CONTENT_GROUP_URI,"System Group: My Contacts");
				break;
				case 3: // favorites
					if (selection.length() > 0) {
						selection.append(" AND ");
					}
					selection.append(Contacts.STARRED).append(">?");
					if(AppConfig.DEBUG) Log.d("MOBILEBACKUP","ContactAccess20 - contactAccess20:" + selection.toString());
				break;
				case 5:
					if (selection.length() > 0) {
						selection.append(" AND ");
					}
					selection.append(Contacts.TIMES_CONTACTED).append(">?");
				break;
				case 6:
					if (selection.length() > 0) {
						selection.append(" AND ");
					}
					selection.append(Contacts._ID).append(">?");
				break;
				case 8:
					if (selection.length() > 0) {
						selection.append(" AND ");
					}
					selection.append(Contacts.TIMES_CONTACTED).append("=?");
				break;
				default:
					return null;
			}
	    }

		// Sort codes outside 0 to 3 leave the order to the provider.
		switch (a_SortOrder) {
			case 0:
				sortOrder = PhoneLookup.TIMES_CONTACTED + " DESC";
			break;
			case 1:
				sortOrder = PhoneLookup.TIMES_CONTACTED + " DESC, " + PhoneLookup.LAST_TIME_CONTACTED + " DESC";
			break;
			case 2:
				sortOrder = null;
			break;
			case 3:
				sortOrder = PhoneLookup._ID + " ASC";
			break;
		}
		return mContext.getContentResolver().query(contactsUri,
													new String[]{Contacts._ID},
													selection.toString(),
													a_SelectionArgs,
													addLimit(sortOrder, a_iLimit));
	}

	@Override
	public Cursor queryContactListByAccount(ContactAccount a_ContactAccount, int[] a_Selection, String[] a_SelectionArgs, int a_SortOrder) {
		Cursor cursor = null;
		StringBuilder selection = new StringBuilder();
		String sortOrder = null;
		Uri contactsUri = RawContacts.CONTENT_URI;

		// Null is returned for a null or empty account, as for a selection code other than 2, 3, 5
		// or 6.
		if ((a_ContactAccount == null) || (a_ContactAccount.isEmpty())) {
		    if(AppConfig.DEBUG) Log.d("MOBILEBACKUP","ContactAccess20 - queryContactListByAccount failed account null or empty");
		    return cursor;
		}
		if (selection.length()>0) {
			selection.append(" AND ");
		}
	    // Every clause below is ANDed onto the account's selection, and the rows are raw contacts.
	    selection.append(a_ContactAccount.getQuerySelection().toString());
		for (int select : a_Selection) {
			switch (select) {
				case 2:
					contactsUri = RawContacts.CONTENT_URI;
				break;
				case 3: // favorites
					if (selection.length() > 0) {
						selection.append(" AND ");
					}
					selection.append(Contacts.STARRED).append(">?");
					if(AppConfig.DEBUG) Log.d("MOBILEBACKUP","ContactAccess20 - contactAccess20:" + selection.toString());
				break;
				case 5:
					if (selection.length() > 0) {
						selection.append(" AND ");
					}
					selection.append(Contacts.TIMES_CONTACTED).append(">?");
				break;
				case 6:
					if (selection.length() > 0) {
						selection.append(" AND ");
					}
					selection.append(Contacts._ID).append(">?");
				break;
				default:
					return null;
			}
	    }
		switch (a_SortOrder) {
			case 0:
				sortOrder = PhoneLookup.TIMES_CONTACTED + " DESC";
			break;
			case 1:
				sortOrder = PhoneLookup.TIMES_CONTACTED + " DESC, " + PhoneLookup.LAST_TIME_CONTACTED + " DESC";
			break;
			case 2:
				sortOrder = null;
			break;
			case 3:
				sortOrder = PhoneLookup._ID + " ASC";
			break;
		}
        cursor = mContext.getContentResolver().query(contactsUri,
										new String[]{RawContacts._ID},
										selection.toString(),
										a_SelectionArgs,
										sortOrder);
        return cursor;
	}

	@Override
    public boolean deleteField(int a_Kind, Uri a_FieldUri) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        operationList.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(a_FieldUri)).build());
        // Any exception from the batch is logged and reported as false.
        try {
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
            return true;
        } catch (Exception e) {
            Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", e);
            return false;
        }
    }
}
