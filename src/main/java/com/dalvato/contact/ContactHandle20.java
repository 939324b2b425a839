package com.dalvato.contact;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccount20;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;

/**
 * This class allows to identify of contact on 2.0 platform.
 */
public class ContactHandle20 extends ContactHandle {
  
  private static final boolean DEBUG = true;

  /** Tag for the logs */
  private static final String TAG = "ContactHandle20 - ";
  
  /**
   * COnstructor directly created from the parcelable class
   */
  public ContactHandle20 ()  {
    super();
  }

  public ContactHandle20(Parcel a_In) {
    super(a_In);
  }

  /**
   * Fields are assigned before retrieveData() so that it sees this context and lookup key; the
   * other constructors leave setup to the superclass.
   */
  public ContactHandle20(Context a_Context, String a_LookupKey) {
    mContext = a_Context;
    LookupKey = a_LookupKey;
    retrieveData();
  }
  
  public ContactHandle20 (Context a_Context, Uri a_Uri) {
    super (a_Context, a_Uri);
  }

  public ContactHandle20 (Context a_Context, long a_ContactId) {
    super(a_Context, a_ContactId);
  }


  /**
   * Create an instance of ContactHandle20 providing a contact identifier.
   * It will force the raw contact identifier to the first one valid to modify a contact.
   * @param a_Context Instance of the context RP application.
   * @param a_ContactId Identifier of the contact.
   */
  public ContactHandle20 (Context a_Context, long a_ContactId, boolean writableOnly) {
    super(a_Context, a_ContactId, writableOnly);
  }

  /**
   * Create an instance of ContactHandle20 providing a contact identifier and
   * a specific account information.
   * It will force the raw contact identifier to the first one associated to account name.
   * @param a_Context Instance of the context RP application.
   * @param a_ContactId Identifier of the contact.
   * @param a_ContactAccount Account associated to the raw contact.
   */
  public ContactHandle20 (Context a_Context, long a_ContactId, ContactAccount a_ContactAccount) {
    super(a_Context, a_ContactId, a_ContactAccount);
  }

  /**
   * Create an instance of ContactHandle20 providing a contact identifier and a
   * prefered raw contact identifier.<br>
   * If this raw contact identifier belongs to the contact, it will be the 
   * default raw contact identifier otherwise the default raw contact used will 
   * be the first one valid to modify a contact.
   * @param a_Context Instance of the context RP application.
   * @param a_ContactId Identifier of the contact.
   * @param a_PreferedRawContactId Contact identifier used prefered.
   */
  public ContactHandle20 (Context a_Context, long a_ContactId, long a_PreferedRawContactId) {    
    super(a_Context, a_ContactId, a_PreferedRawContactId);    
  }

  /**
   * Create an instance of ContactHandle20 providing a contact identifier, a
   * raw contact identifier and a lookup key.<br>
   * If the raw contact identifier doesn't belong to the contact identifier,
   * this raw contact identifier will be replaced by the first one valid to
   * modify a contact.
   * @param a_Context Instance of the context RP application.
   * @param a_ContactId Identifier of the contact.
   * @param a_RawContactId Contact identifier used preferred.
   * @param a_LookupKey LookupKey of the contact.
   */
  protected ContactHandle20 (Context a_Context, long a_ContactId, long a_RawContactId, String a_LookupKey) {
    super(a_Context, a_ContactId, a_RawContactId, a_LookupKey);
  }

  /**
   * Retrieves the contact identifier from the raw contact identifier
   */
  @Override
  public void setContactId () {
    ContactId = queryContactIdFromRawContactId();
    return;
  }

  @Override
  public void setLookupKey() {
    LookupKey = queryLookupKey();
  }

  @Override
  public String getUID() {
    // The lookup key serves as the identifier, so this is null until a key has been set or
    // queried.
    return LookupKey;
  }

  @Override
  public Uri getUri() {  
    // This is always the raw contacts table URI, never one for this contact; getRawContactBasedUri
    // and getContactBasedUri give per-contact URIs.
    return RawContacts.CONTENT_URI;
  }

  @Override
  protected boolean isRawBasedUri(Uri a_ContactUri) {
    boolean oRet = false;

    // If a URI, the ContactID in the URI can be the RawContact ID

    if (a_ContactUri != null) {
      // The last segment must be numeric or parseLong throws NumberFormatException. Any URI other
      // than exactly Contacts.CONTENT_URI plus that id counts as raw based. For example,
      // raw_contacts/12 differs from contacts/12, so the result is true.
      Uri oContactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(a_ContactUri.getLastPathSegment()));

      // is this URI equal't to a "Contact" URI ?
      oRet = (!a_ContactUri.equals(oContactUri));      
    }

    return (oRet);    
  }

  @Override
  public Uri getRawContactBasedUri() {
    // Null unless a raw contact id has been resolved; 0 and -1 both mean none.
    return RawContactId > 0 ? ContentUris.withAppendedId(RawContacts.CONTENT_URI, RawContactId) : null;
  }

  @Override
  public Uri getContactBasedUri() {
    Uri oUri = null;

    // The lookup key is preferred because it survives aggregation. lookupContact returns the
    // current contacts/<id> URI, or null if the contact no longer exists. Without a key, the
    // stored id is used as is, with no re-resolution.
    if (LookupKey != null && mContext != null) {
      if (ContactId > 0) {
        oUri = Contacts.getLookupUri(ContactId, LookupKey);

        // Contact may have been aggregated since we created the ContactHandle
        oUri = Contacts.lookupContact(mContext.getContentResolver(), oUri);
      }
      else {
        oUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, LookupKey);
        oUri = Contacts.lookupContact(mContext.getContentResolver(), oUri);
      }
    }    
    else if (ContactId > 0) {
      oUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, ContactId);
    }
    else
      Log.e("MOBILEBACKUP_SRV", TAG+"getContactBasedUri, no ContactId and LookupKey = "+LookupKey+", Context = "+mContext);

    return oUri;    
  }

  /**
   * Query the contact identifier of the <code>RawContactId</code>
   * @return The contact identifier, -1 if unknown raw contact identifier
   */
  @Override
  protected long queryContactIdFromRawContactId() {
    long lRet = -1L;

    // Returns -1 without querying if there is no context or the raw id is not positive; a missing
    // row also gives -1.
    if ((mContext != null) && (RawContactId > 0)) {      
      // Query the contact identifier from raw contact identifier
      StringBuilder oSelection = new StringBuilder();
      oSelection.append(RawContacts._ID);
      oSelection.append("=?");

      Cursor oCur = mContext.getContentResolver().query(
          RawContacts.CONTENT_URI,
          new String[] {RawContacts.CONTACT_ID },
          oSelection.toString(),
          new String[] { String.valueOf(RawContactId) },
          null);
      if (oCur != null) {
        if (oCur.moveToFirst()) {
          lRet = oCur.getLong(0);
        }
        oCur.close();
      }
    }
    return lRet;
  }

  /**
   * Query the contact identifier of the <code>LookupKey</code>
   * @return The contact identifier, -1 if impossible to retrieve
   */
  @Override
  protected long queryContactIdFromLookupKey() {
    long lRet = -1L;
    
    // Query the contact identifier from the lookup key
    if ((mContext != null) && (!TextUtils.isEmpty(LookupKey))) {      
      Uri oUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, LookupKey);
      oUri = Contacts.lookupContact(mContext.getContentResolver(), oUri);
      if (oUri != null) {
        // lookupContact yields a URI ending in the contact id. ContactId is updated only on
        // success, so a failed lookup keeps the previous value.
        lRet = Long.parseLong(oUri.getLastPathSegment());
        ContactId = lRet;
      }
    }

    return lRet;
  }

  /**
   * Query the lookup key of the <code>ContactId</code>
   * @return The lookup key, null if impossible to retrieve
   */
  @Override
  protected String queryLookupKey() {
    String sRet = null;

    // Null without a context or a positive ContactId, or when no row exists for that id.
    if ((mContext != null) && (ContactId > 0)) {      
      Cursor oCur = mContext.getContentResolver().query(
          ContentUris.withAppendedId(Contacts.CONTENT_URI, ContactId),
          new String[] {Contacts.LOOKUP_KEY }, null, null, null);
      if (oCur != null) {
        if (oCur.moveToFirst()) {
          // a lookup key has been found!
          sRet = oCur.getString(0);
        }
        oCur.close();
      }	
    }

    return sRet;
  }

  @Override
  protected void setRawContactId() {
    StringBuilder oSelection = new StringBuilder();

    // Does nothing without a positive ContactId and a context, leaving RawContactId as it was.
    if ((ContactId > 0) && (mContext != null)) {
      // 1. Query the first raw contact identifier matching the contact identifier
      // and which can be modified ie belongs to a valid account.
      // To simplify the implementation of this, first get the account used by 
      // the contact. If account information can be retrieved, use it to query the
      // information else select the first raw contact related to the contact
      // and find for each account associated if it can be modified.

      if (mContactAccount == null) {
        if (AppConfig.DEBUG)
          Log.d("MOBILEBACKUP", "ContactHandle20 - setRawContactId loadFirstValidAccountAndUpdateContact mContactAccount = ContactAccountFactory.createDefaultAccount");

        // The default account is stored in the field, so later calls reuse it.
        mContactAccount = ContactAccountFactory.createDefaultAccount(mContext);
      }

      // Some contacts may belong to no account: local contact
      if (mContactAccount.isEmpty()) {
        if (AppConfig.DEBUG)
          Log.d("MOBILEBACKUP", "ContactHandle20 - setRawContactId loadFirstValidAccountAndUpdateContact for ContactId "+ContactId);

        // Query all the raw contacts associated to the contact identifier
        // and browse them to find one which can be used to 'writable'
        mContactAccount.loadFirstValidAccountAndUpdateContact(this);

        // Will browse all accounts to find one which can be used to 'writable'
        if (RawContactId == -1) {

          // Reached only when the account lookup above, which is given this handle, left
          // RawContactId at -1. In writable-only mode the account builds the selection; otherwise
          // any raw contact of the contact qualifies.
          if (LoadWritableOnly) {
            oSelection.append(mContactAccount.getQuerySelectionFirstWritableAccount(ContactId));
          }
          else {
            oSelection.append(RawContacts.CONTACT_ID);
            oSelection.append("=");
            oSelection.append(ContactId);
          }
        }

      } 
      else {
        // A non-empty account must be a ContactAccount20, or the cast below throws
        // ClassCastException.
        if (AppConfig.DEBUG)
          Log.d("MOBILEBACKUP", "ContactHandle20 - setRawContactId Use Default account for ContactId "+ContactId+" account name "+mContactAccount.name+" type "+mContactAccount.type);

        // Use queries associated to the account
        oSelection = ((ContactAccount20)mContactAccount).getQuerySelection(ContactId);
      }

      // Only -1 triggers the query; any other value, including one set by the account lookup, is
      // kept. With no sort order, the contacts provider decides which matching row comes first.
      if (RawContactId == -1) {
        // 2. If there is no raw contact identifier associated or no account found, use previous selection
        if (AppConfig.DEBUG)
          Log.d("MOBILEBACKUP", "ContactHandle20 - setRawContactId Use default selection for ContactId "+ContactId+" selection "+oSelection.toString());

        Cursor oCur = mContext.getContentResolver().query(
            RawContacts.CONTENT_URI,
            new String[] {RawContacts._ID }, oSelection.toString(), null, null);
        if (oCur != null) {
          if (oCur.moveToFirst()) {
            // a raw contact identifier has been found!
            RawContactId = oCur.getLong(0);
          }
          oCur.close();
        }
      }
    }
    return;
  }
  
}
