package com.dalvato.contact;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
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
import com.dalvato.app.AppConfig;

import java.util.ArrayList;

/**
 * Implementation of ContactAccess based on ContactsContract.
 */
public class ContactAccess20 extends ContactAccess {

    /**
     * Get a ContentProviderOperation from given a_ContactHandle and a_FieldValues.
     *
     * @param a_ContactHandle contact to insert the data for, or null to refer to the first operation of the batch
     * @param a_FieldValues field values to insert
     * @return a new ContentProviderOperation, or null for an unsupported kind
     * @throws IllegalArgumentException if a_FieldValues is null
     */
    private ContentProviderOperation getContentProviderOperation(ContactHandle a_ContactHandle,
        ContactField a_FieldValues) {

        // Each kind selects one MIME type and a fixed mapping from the Data slots to its columns.
        // IS_PRIMARY is stored as 1 or 0 from IsPrimary.
        ContentProviderOperation.Builder oBuilder;

        // Parameter control
        if (a_FieldValues == null) {
            throw new IllegalArgumentException("a_FieldValues == null");
        }

        // Each field kind is inserted as a row of the data table
        switch (a_FieldValues.Kind) {
            // Field slots do not follow column order: Data3 is the PO box, Data2 the street, and
            // Data5 to Data8 city through country, while Data4 is not written. LABEL is written
            // whatever Type is.
            case 2:
                oBuilder = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                    // Set the type of address
                    .withValue(StructuredPostal.TYPE,
                        ContactAccess20.toNativeType(a_FieldValues.Kind, a_FieldValues.Type))
                    // The name of the address
                    .withValue(StructuredPostal.LABEL, a_FieldValues.Label)
                    .withValue(StructuredPostal.POBOX, a_FieldValues.Data3)
                    .withValue(StructuredPostal.STREET, a_FieldValues.Data2)
                    .withValue(StructuredPostal.CITY, a_FieldValues.Data5)
                    .withValue(StructuredPostal.REGION, a_FieldValues.Data6)
                    .withValue(StructuredPostal.POSTCODE, a_FieldValues.Data7)
                    .withValue(StructuredPostal.COUNTRY, a_FieldValues.Data8)
                    .withValue(Data.IS_PRIMARY,
                        a_FieldValues.IsPrimary ? 1 : 0);
                break;

            // Protocol passes through toNativeProtocol while Data3 fills CUSTOM_PROTOCOL. LABEL is
            // written whatever Type is.
            case 4:
                oBuilder = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                    .withValue(Im.DATA, a_FieldValues.Data1)
                    .withValue(Im.TYPE,
                        ContactAccess20.toNativeType(a_FieldValues.Kind, a_FieldValues.Type))
                    .withValue(Im.LABEL, a_FieldValues.Label)
                    .withValue(Im.PROTOCOL, toNativeProtocol(a_FieldValues.Protocol))
                    .withValue(Im.CUSTOM_PROTOCOL, a_FieldValues.Data3)
                    .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                break;

            case 8:
                // A type of 0 also carries a custom label
                if (a_FieldValues.Type == 0) {
                    oBuilder = ContentProviderOperation
                        .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.COMPANY, a_FieldValues.Data1)
                        .withValue(Organization.TITLE, a_FieldValues.Data2)
                        .withValue(Organization.DEPARTMENT, a_FieldValues.Data3)
                        .withValue(Organization.JOB_DESCRIPTION, a_FieldValues.Data4)
                        .withValue(Organization.SYMBOL, a_FieldValues.Data5)
                        .withValue(Organization.PHONETIC_NAME, a_FieldValues.Data6)
                        .withValue(Organization.OFFICE_LOCATION, a_FieldValues.Data7)
                        .withValue(Organization.TYPE,
                            ContactAccess20.toNativeType(a_FieldValues.Kind, a_FieldValues.Type))
                        .withValue(Organization.LABEL, a_FieldValues.Label)
                        .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                } else {
                    // For any non-zero type this organization row is inserted with neither TYPE
                    // nor LABEL. The phone and email cases still write TYPE in their non-zero
                    // branch.
                    oBuilder = ContentProviderOperation
                        .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.COMPANY, a_FieldValues.Data1)
                        .withValue(Organization.TITLE, a_FieldValues.Data2)
                        .withValue(Organization.DEPARTMENT, a_FieldValues.Data3)
                        .withValue(Organization.JOB_DESCRIPTION, a_FieldValues.Data4)
                        .withValue(Organization.SYMBOL, a_FieldValues.Data5)
                        .withValue(Organization.PHONETIC_NAME, a_FieldValues.Data6)
                        .withValue(Organization.OFFICE_LOCATION, a_FieldValues.Data7)
                        .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                }
                break;

            // Data2 fills the given name and Data3 the family name; Data4 is the prefix and Data5
            // the middle name. The update path reads the same slots.
            case 128:
                oBuilder = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, a_FieldValues.Data1)
                    .withValue(StructuredName.FAMILY_NAME, a_FieldValues.Data3)
                    .withValue(StructuredName.GIVEN_NAME, a_FieldValues.Data2)
                    .withValue(StructuredName.MIDDLE_NAME, a_FieldValues.Data5)
                    .withValue(StructuredName.PREFIX, a_FieldValues.Data4)
                    .withValue(StructuredName.SUFFIX, a_FieldValues.Data6)
                    .withValue(StructuredName.PHONETIC_GIVEN_NAME, a_FieldValues.Data7)
                    .withValue(StructuredName.PHONETIC_MIDDLE_NAME, a_FieldValues.Data8)
                    .withValue(StructuredName.PHONETIC_FAMILY_NAME, a_FieldValues.Data9)
                    .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                break;

            case 64:
                oBuilder = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                    .withValue(Nickname.NAME, a_FieldValues.Data1)
                    .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                break;

            case 32:
                oBuilder = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                    .withValue(Note.NOTE, a_FieldValues.Data1)
                    .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                break;

            case 16:
                // A type of 0 also carries a custom label
                if (a_FieldValues.Type == 0) {
                    oBuilder = ContentProviderOperation
                        .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, a_FieldValues.Data1)
                        .withValue(Phone.TYPE,
                            ContactAccess20.toNativeType(a_FieldValues.Kind, a_FieldValues.Type))
                        .withValue(Phone.LABEL, a_FieldValues.Label)
                        .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                } else {
                    oBuilder = ContentProviderOperation
                        .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, a_FieldValues.Data1)
                        .withValue(Phone.TYPE,
                            ContactAccess20.toNativeType(a_FieldValues.Kind, a_FieldValues.Type))
                        .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                }
                break;
            case 1:
                // A type of 0 also carries a custom label
                if (a_FieldValues.Type == 0) {
                    oBuilder = ContentProviderOperation
                        .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.ADDRESS, a_FieldValues.Data1)
                        .withValue(Email.TYPE,
                            ContactAccess20.toNativeType(a_FieldValues.Kind, a_FieldValues.Type))
                        .withValue(Email.LABEL, a_FieldValues.Label)
                        .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                } else {
                    oBuilder = ContentProviderOperation
                        .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.ADDRESS, a_FieldValues.Data1)
                        .withValue(Email.TYPE,
                            ContactAccess20.toNativeType(a_FieldValues.Kind, a_FieldValues.Type))
                        .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                }
                break;

            case 256:
                oBuilder = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                    .withValue(Photo.PHOTO, a_FieldValues.Blob)
                    .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                break;

            // Type goes in as given, without toNativeType. LABEL is filled from Data2, not from
            // a_FieldValues.Label.
            case 512:
                oBuilder = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                    .withValue(Website.URL, a_FieldValues.Data1)
                    .withValue(Website.LABEL, a_FieldValues.Data2)
                    .withValue(Website.TYPE, a_FieldValues.Type)
                    .withValue(Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0);
                break;

            // Kind 4096 yields no insert operation, the same as a kind with no case.
            case 4096:
                return null;

            // Kinds 1024 and 2048 both become event rows. Type is stored unconverted, and unlike
            // every other kind no IS_PRIMARY is written.
            case 1024:
            case 2048:
                oBuilder = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                    .withValue(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                    .withValue(Event.START_DATE, a_FieldValues.Data1)
                    .withValue(Event.LABEL, a_FieldValues.Label)
                    .withValue(Event.TYPE, a_FieldValues.Type);
                break;

            default:
                return null;
        }

        // A null handle makes this row take its RAW_CONTACT_ID by back reference to result 0 of
        // the same batch. Any caller passing null must therefore put a raw contact insert at index
        // 0 of the batch it applies, as createRawContact does. Otherwise the row is linked to
        // whatever id index 0 produced.
        if (a_ContactHandle == null) {
            // Refer to the raw contact inserted by the first operation of the batch
            oBuilder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        } else {

            oBuilder.withValue(ContactsContract.Data.RAW_CONTACT_ID, a_ContactHandle.RawContactId);
        }

        return oBuilder.build();
    }

    ////////////////
    // Inherited
    ////////////////

    @Override
    public boolean addField(ContactHandle a_ContactHandle, ContactField[] a_FieldValues) {
        // Applies all non-null fields to the handle as one batch; null elements and kinds with no
        // insert are skipped. The result is false when nothing is left to apply, when any result
        // has no URI, or when applying throws.
        boolean bReturn = true;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for (int i = 0; i < a_FieldValues.length; i++) {
            if (a_FieldValues[i] != null) {
                ContentProviderOperation oContentProviderOperation = getContentProviderOperation(
                    a_ContactHandle, a_FieldValues[i]);
                if (oContentProviderOperation != null) {
                    if (!ops.add(oContentProviderOperation)) {
                    	if (AppConfig.DEBUG) {
                            Log.e("MOBILEBACKUP_SRV",
                                "ContactAccess20 - addField a_ContactHandle add operation FAILED");
                        }
                    }
                } else {
                	if (AppConfig.DEBUG) {
                        Log.e("MOBILEBACKUP_SRV",
                            "ContactAccess20 - addField a_ContactHandle getContentProviderOperation FAILED");
                    }
                }
            }
        }

        if (!ops.isEmpty()) {
            try {
                ContentProviderResult[] oContentProviderResult = mContext.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, ops);
                // A data insert that produced no URI counts as failure. The scan stops at the
                // first one, and the earlier results are not undone here.
                for (int u = 0; u < oContentProviderResult.length; u++) {
                    if (oContentProviderResult[u].uri == null) {
                    	if (AppConfig.DEBUG) {
                            Log.e("MOBILEBACKUP_SRV",
                                "ContactAccess20 - addField some oContentProviderResult is null");
                        }
                        bReturn = false;
                        break;

                    }
                }
            } catch (Exception e) {
                Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", e);
                bReturn = false;
            }
        } else {
        	if (AppConfig.DEBUG) {
                Log.w("MOBILEBACKUP_SRV",
                    "ContactAccess20 - addField a_ContactHandle ops.isEmpty FAILED");
            }
            bReturn = false;
        }

        return bReturn;
    }

    /**
     * Creates one raw contact under the account's type and name, plus all given fields, in a
     * single batch. Returns a handle built from the new raw contact URI, or null on
     * RemoteException or OperationApplicationException. Any other exception propagates to the
     * caller.
     */
    public ContactHandle createRawContact(ContactAccount contactAccount, ContactField[] a_FieldValues) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentResolver resolver = mContext.getContentResolver();

        // Add an insert operation to the operations list. Insert first raw contact
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
            .withValue(RawContacts.ACCOUNT_TYPE, contactAccount.type)
            .withValue(RawContacts.ACCOUNT_NAME, contactAccount.name)
            .build());

        // Each field is built with a null handle, so it points back at result 0, the raw contact
        // insert added just above, and that insert must stay first in ops. A null element makes
        // getContentProviderOperation throw IllegalArgumentException, which this method does not
        // catch.
        for (int i = 0; i < a_FieldValues.length; i++) {
        	// Add the field to the raw contact inserted by the 0th operation
            ContentProviderOperation oOperation = getContentProviderOperation(null, a_FieldValues[i]);
            // Add the operation to the list of operations.
            ops.add(oOperation);
        }

        try {
            final ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            // Result 0 belongs to the raw contact insert, so its URI identifies the new raw
            // contact. The field results are not examined.
            final Uri rawContactUri = results[0].uri;
            return ContactAccessFactory.create(mContext, rawContactUri);
        } catch (RemoteException e) {
            Log.e("MOBILEBACKUP", "ContactAccess20 - createRawContact", e);
            return null;
        } catch (OperationApplicationException e) {
            Log.e("MOBILEBACKUP", "ContactAccess20 - createRawContact", e);
            return null;
        }
    }

    /**
     * Inserts one field for an existing contact and returns the URI of the new data row. Returns
     * null when the handle is null, when the kind has no insert, or when the provider throws. A
     * null handle is refused because a batch with one operation has no earlier result to point
     * back at.
     */
    @Override
    public Uri addField(final ContactHandle a_ContactHandle, final ContactField a_FieldValues) {
        boolean bReturn;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Uri oUriReturn = null;

        if (a_ContactHandle == null) {
        	if (AppConfig.DEBUG) {
                Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - manageField a_ContactHandle null");
            }
        } else {
            ContentProviderOperation oContentProviderOperation = getContentProviderOperation(
                a_ContactHandle, a_FieldValues);
            if (oContentProviderOperation != null) {
                bReturn = ops.add(oContentProviderOperation);

                if (bReturn) {
                    try {
                        ContentProviderResult[] oContentProviderResult = mContext.getContentResolver()
                            .applyBatch(ContactsContract.AUTHORITY, ops);

                        // The batch holds a single insert, so result 0 is the new data row.
                        Uri oUri = oContentProviderResult[0].uri;
                        oUriReturn = oUri;
                    } catch (Exception e) {
                        Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", e);
                    }
                } else {
                	if (AppConfig.DEBUG) {
                        Log.e("MOBILEBACKUP_SRV",
                            "ContactAccess20 - manageField a_ContactHandle add operation FAILED");
                    }
                }
            } else {
            	if (AppConfig.DEBUG) {
                    Log.e("MOBILEBACKUP_SRV",
                        "ContactAccess20 - manageField a_ContactHandle getContentProviderOperation FAILED");
                }
            }
        }

        return oUriReturn;
    }

            /**
             * Rewrites the existing data row that a_FieldValues.FieldUri points at. Only the
             * columns listed for its kind are written and every other column keeps its stored
             * value; for example, a name update leaves the display and phonetic names as they
             * were. Returns false for a kind with no case below or when applying the batch throws.
             */
            @Override
            public boolean updateField( final ContactField a_FieldValues)      {

            	boolean bReturn = true;
        		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        		switch (a_FieldValues.Kind) {
        			case 2:
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        	    			.withValue( StructuredPostal.POBOX, a_FieldValues.Data3 )
        	    			.withValue( StructuredPostal.STREET, a_FieldValues.Data2 )
        	    			.withValue( StructuredPostal.CITY, a_FieldValues.Data5 )
        	    			.withValue( StructuredPostal.REGION, a_FieldValues.Data6 )
        	    			.withValue( StructuredPostal.POSTCODE, a_FieldValues.Data7 )
        	    			.withValue( StructuredPostal.COUNTRY, a_FieldValues.Data8 )
        	    			.withValue( StructuredPostal.TYPE, toNativeType( 2, a_FieldValues.Type) )
        	    			.withValue( StructuredPostal.LABEL, a_FieldValues.Label )
        	    			.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        	    			.build());

        				break;
        			case 1:
        				// A type of 0 also carries a custom label
        				if ( a_FieldValues.Type == 0 ) {
                			ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        						.withValue( Email.ADDRESS , a_FieldValues.Data1 )
        						.withValue( Email.TYPE, toNativeType( 1, a_FieldValues.Type) )
        						.withValue( Email.LABEL, a_FieldValues.Label )
        						.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        						.build());

        				} else {
                			ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        						.withValue( Email.ADDRESS , a_FieldValues.Data1 )
        						.withValue( Email.TYPE, toNativeType( 1, a_FieldValues.Type) )
        						.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        						.build());

        				}
        				break;
        			case 4:
                		ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        					.withValue( Im.DATA , a_FieldValues.Data1 )
        					.withValue( Im.TYPE, toNativeType( 4, a_FieldValues.Type) )
        					.withValue( Im.LABEL, a_FieldValues.Label )
        					.withValue( Im.PROTOCOL, toNativeProtocol( a_FieldValues.Protocol) )
        					.withValue( Im.CUSTOM_PROTOCOL, a_FieldValues.Data3 )
        					.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        					.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        					.build());

        				break;
        			case 128:
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        	    			.withValue( StructuredName.FAMILY_NAME, a_FieldValues.Data3 )
        	    			.withValue( StructuredName.GIVEN_NAME, a_FieldValues.Data2 )
        	    			.withValue( StructuredName.MIDDLE_NAME, a_FieldValues.Data5 )
        	    			.withValue( StructuredName.PREFIX, a_FieldValues.Data4 )
        	    			.withValue( StructuredName.SUFFIX, a_FieldValues.Data6 )
        	    			.build());

        					break;
        			case 64:
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        	  				.withValue( Nickname.NAME, a_FieldValues.Data1 )
        	  				.build());

        				break;
        			case 32:
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        	  				.withValue( Note.NOTE, a_FieldValues.Data1 )
        	  				.build());

        				break;
        			case 8:
        				// A type of 0 also carries a custom label
        				if ( a_FieldValues.Type == 0 ) {
                			ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        						.withValue( Organization.COMPANY, a_FieldValues.Data1 )
        						.withValue( Organization.TITLE, a_FieldValues.Data2 )
        						.withValue( Organization.LABEL, a_FieldValues.Label )
        						.withValue( Organization.TYPE, toNativeType( 8, a_FieldValues.Type) )
        						.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        						.build());

        				} else {
                			ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        						.withValue( Organization.COMPANY, a_FieldValues.Data1 )
        						.withValue( Organization.TITLE, a_FieldValues.Data2 )
        						.withValue( Organization.TYPE, toNativeType( 8, a_FieldValues.Type) )
        						.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        						.build());
        				}

        				break;
        			case 256:
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
    						.withValue( Photo.PHOTO , a_FieldValues.Blob )
    						.build());

        				break;
        			case 16:
        				// A type of 0 also carries a custom label
        				if ( a_FieldValues.Type == 0 ) {
                			ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        						.withValue( Phone.NUMBER, a_FieldValues.Data1 )
        						.withValue( Phone.TYPE, toNativeType( 16, a_FieldValues.Type) )
        						.withValue( Phone.LABEL, a_FieldValues.Label )
        						.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        						.build());

        				} else {

                			ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
        						.withValue( Phone.NUMBER, a_FieldValues.Data1 )
        						.withValue( Phone.TYPE, toNativeType( 16, a_FieldValues.Type) )
        						.withValue( Data.IS_PRIMARY, a_FieldValues.IsPrimary ? 1 : 0 )
        						.build());

        				}
        				break;
        			case 512:
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
            	  				.withValue( Website.URL, a_FieldValues.Data1 )
            	  				.build());

        				break;
        			// The event type is always written as birthday, whatever Type holds. Kind 2048
        			// has no update case, so updating it returns false.
        			case 1024:
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
            	  				.withValue( Event.START_DATE, a_FieldValues.Data1 )
            	  				.withValue( Event.TYPE, Event.TYPE_BIRTHDAY )
            	  				.build());

        				break;
        			// Sets the custom ringtone from Data1 and, in the same update, resets
        			// SEND_TO_VOICEMAIL to 0.
        			case 4096:
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
            	  				.withValue( Contacts.CUSTOM_RINGTONE, a_FieldValues.Data1 )
            	  				.withValue( Contacts.SEND_TO_VOICEMAIL, 0 )
            	  				.build());

        				break;
        			// Data1 must hold a decimal integer. Integer.valueOf runs here, before the try
        			// block, so a non-numeric or null Data1 throws NumberFormatException out of
        			// updateField instead of returning false.
        			case 8192:
        				ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
            	  				.withValue( Contacts.SEND_TO_VOICEMAIL, Integer.valueOf(a_FieldValues.Data1) )
            	  				.build());
        				break;
        			// A kind with no case never reaches the provider, and the method returns
        			// false.
        			default:
        				bReturn = false;
        				break;
        		}

        		// Only an exception counts as failure here. The update counts in the results are
        		// not read, so a FieldUri that matches no row still yields true.
        		if ( bReturn )
        		{
        			try
        			{
        				mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        			}catch( Exception e )
        			{
        				Log.e("MOBILEBACKUP_SRV", "ContactAccess20 - ", e);
        				bReturn = false;
        			}
        		}

        		return bReturn;
            }
}
