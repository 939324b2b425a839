/*
 * Lets an Activity call, text or email one chosen contact, and offers static helpers that build
 * the matching intents. setContactHandle picks the contact and drops cached field lists and
 * dialogs. call, sendSms and sendEmail then load their list lazily from ContactAccess; with one
 * entry they act at once, and with several they store mAction and show a list dialog. The host
 * Activity's dialog callback must forward to onCreateDialog(id, title), which builds the dialog
 * from the cached list and attaches a dismiss listener that runs mAction on the chosen field.
 */
package com.dalvato.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccess.ContactField;
import com.dalvato.contact.ContactAccess.ContactFieldsIterator;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.widget.ContactFieldListDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ContactCallTools {

	private final static String TAG = "ContactCallTools - ";

	/**
	 * These ids go to the Activity's showDialog and removeDialog, so they must not clash with the
	 * host Activity's own dialog ids.
	 */
	private final static int DIALOG_PHONE_LIST = 80000;
	private final static int DIALOG_SMS_LIST = 80001;
	private final static int DIALOG_EMAIL_LIST = 80002;
	/**
	 * Removed in setContactHandle, but onCreateDialog has no case for it and returns null for this
	 * id.
	 */
	private static final int DIALOG_ADDRESS_LIST = 80003;

	/**
	 * Stored in mAction and read by the dismiss listener to choose which intent to fire.
	 */
	private final static int ACTION_CALL = 0;
	private final static int ACTION_SEND_SMS = 1;
	private final static int ACTION_SEND_EMAIL = 2;

	private final Activity mActivity;

	/**
	 * Stays null until setContactHandle; every load method throws RuntimeException while it is
	 * null.
	 */
	private ContactHandle mContactHandle = null;

	private final ContactAccess mContactAccess;
	/**
	 * A null list means not loaded yet, while an empty list means loaded with no entries.
	 */
	private ArrayList<ContactField> mPhones;
	private ArrayList<ContactField> mSms;
	private ArrayList<ContactField> mEmails;

	/**
	 * ID of the current action
	 */
	private int mAction = -1;

	public ContactCallTools(Activity a_Activity) {
		mActivity = a_Activity;
		mContactAccess = ContactAccessFactory.create(a_Activity);
	}

	public void setContactHandle(ContactHandle a_ContactHandle) {
		mContactHandle = a_ContactHandle;

		// Clearing the caches forces a reload for the new contact, and removeDialog makes the
		// Activity rebuild each dialog so it cannot show the previous contact's list.
		mPhones = null;
		mSms = null;
		mEmails = null;

		mActivity.removeDialog(DIALOG_PHONE_LIST);
		mActivity.removeDialog(DIALOG_SMS_LIST);
		mActivity.removeDialog(DIALOG_EMAIL_LIST);
		mActivity.removeDialog(DIALOG_ADDRESS_LIST);
	}

	public void call() {
		ContactField mainContactField = null;
		if (mPhones == null) {
			loadPhones();
		}
		// With no numbers nothing happens; with one the call starts directly; with several the
		// call waits until the dialog is dismissed with a choice.
		if (!mPhones.isEmpty()) {
			if (mPhones.size() == 1) {
				mainContactField = mPhones.get(0);
				callNumber(mActivity, mainContactField.Data1);

			} else {
				// Must be set before showDialog, because the dismiss listener reads it.
				mAction = ACTION_CALL;
				mActivity.showDialog(DIALOG_PHONE_LIST);
			}
		}
		// nothing to do
	}

	public void sendSms() {
		ContactField mainContactField = null;
		if (mSms == null) {
			loadSms();
		}
		if (!mSms.isEmpty()) {
			if (mSms.size() == 1) {
				mainContactField = mSms.get(0);
				sendSms(mActivity, mainContactField.Data1);
			} else {
				mAction = ACTION_SEND_SMS;
				mActivity.showDialog(DIALOG_SMS_LIST);
			}
		}
		// nothing to do
	}

	public void sendEmail() {
		ContactField mainContactField = null;
		if (mEmails == null) {
			loadEmails();
		}
		if (!mEmails.isEmpty()) {
			if (mEmails.size() == 1) {
				mainContactField = mEmails.get(0);
				sendEmail(mActivity, mainContactField.Data1);
			} else {
				mAction = ACTION_SEND_EMAIL;
				mActivity.showDialog(DIALOG_EMAIL_LIST);
			}
		}
		// nothing to do
	}

	private void loadPhones() {
		if (mContactHandle == null) {
			throw new RuntimeException("You must call setContactHandle() first");
		}
		mPhones = new ArrayList<ContactField>();
		// kind 16: phone numbers
		ContactFieldsIterator it = mContactAccess.getFields(mContactHandle, 16L);
		while (it.hasNext()) {
			mPhones.add(it.next());
		}
		it.close();
	}

	private void loadSms() {
		if (mContactHandle == null) {
			throw new RuntimeException("You must call setContactHandle() first");
		}
		mSms = new ArrayList<ContactField>();
		// Reads the same phone fields as loadPhones but keeps only Type 2 entries; for example,
		// phones of Types 1, 2 and 2 leave two SMS entries, so a dialog is shown.
		ContactFieldsIterator it = mContactAccess.getFields(mContactHandle, 16L);
		while (it.hasNext()) {
			ContactField contactField = it.next();
			if (contactField.Type == 2) {
				mSms.add(contactField);
			}
		}
		it.close();
	}

	private void loadEmails() {
		if (mContactHandle == null) {
			throw new RuntimeException("You must call setContactHandle() first");
		}
		mEmails = new ArrayList<ContactField>();
		// kind 1: e-mail addresses
		ContactFieldsIterator it = mContactAccess.getFields(mContactHandle, 1L);
		while (it.hasNext()) {
			ContactField contactField = it.next();
			mEmails.add(contactField);
		}
		it.close();
	}

	/**
	 * Does nothing when the dialog closes without a selection; the cast holds because
	 * onCreateDialog attaches this listener only to ContactFieldListDialog instances.
	 */
	private final DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface a_Dialog) {
			ContactFieldListDialog cfld = (ContactFieldListDialog) a_Dialog;
			ContactField selectedField = cfld.getSelectedContactField();
			if (selectedField != null) {
				// mAction is not reset afterwards and keeps its last value.
				switch (mAction) {
				case ACTION_CALL:
					callNumber(mActivity, selectedField.Data1);
					break;
				case ACTION_SEND_SMS:
					sendSms(mActivity, selectedField.Data1);
					break;
				case ACTION_SEND_EMAIL:
					sendEmail(mActivity, selectedField.Data1);
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Returns null for ids it does not own, so the host can handle them; each list is read when
	 * the dialog is built, and the removeDialog calls in setContactHandle force a rebuild.
	 */
	public Dialog onCreateDialog(int a_Id, CharSequence a_Title) {
		Dialog dialog = null;
		switch (a_Id) {
		case DIALOG_PHONE_LIST:
			dialog = new ContactFieldListDialog(mActivity, a_Title, mPhones);
			break;
		case DIALOG_SMS_LIST:
			dialog = new ContactFieldListDialog(mActivity, a_Title, mSms);
			break;
		case DIALOG_EMAIL_LIST:
			dialog = new ContactFieldListDialog(mActivity, a_Title, mEmails);
			break;
		default:
			break;
		}
		if (dialog != null) {
			dialog.setOnDismissListener(mOnDismissListener);
		}
		return dialog;
	}

	/**
	 * Emergency numbers get ACTION_DIAL, which only opens the dialer; other numbers get
	 * ACTION_CALL, which places the call and needs the CALL_PHONE permission.
	 */
	public static Intent getIntentCallNumber(String a_PhoneNumber) {
		return PhoneNumberUtils.isEmergencyNumber(a_PhoneNumber) ?
				new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", a_PhoneNumber, null)) :
				new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", a_PhoneNumber, null));
	}

	public static void callNumber(Context a_Context, String a_PhoneNumber) {
		a_Context.startActivity(getIntentCallNumber(a_PhoneNumber));
	}

	public static Intent getIntentCallVoiceMail() {
		return new Intent(Intent.ACTION_CALL, Uri.fromParts("voicemail", "x", null));
	}

	public static void callVoiceMail(Context a_Context) {
		a_Context.startActivity(getIntentCallVoiceMail());
	}

	public static Intent getIntentSendSms(String a_PhoneNumber) {
		// ACTION_SENDTO with an smsto or mailto URI opens a composer already addressed to the
		// given value.
		return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", a_PhoneNumber, null));
	}

	public static void sendSms(Context a_Context, String a_PhoneNumber) {
		a_Context.startActivity(getIntentSendSms(a_PhoneNumber));
	}

	public static Intent getIntentSendEmail(String a_EmailAddress) {
		return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", a_EmailAddress, null));
	}

	public static void sendEmail(Context a_Context, String a_EmailAddress) {
		a_Context.startActivity(getIntentSendEmail(a_EmailAddress));
	}

	public static Intent getIntentShowMap(String a_Address) {
		String str = null;
		try {
			// Encoding keeps spaces and commas inside the query; for example, "10 Main St" becomes
			// "geo:0,0?q=10+Main+St". UTF-8 is always supported, so the AssertionError is not
			// expected.
			str = URLEncoder.encode(a_Address, "UTF-8");
		} 
		catch (UnsupportedEncodingException ex) {
			throw new AssertionError(ex);
		}
		return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + str));
	}

	/**
	 * Only this helper catches ActivityNotFoundException; the others let it propagate when no app
	 * handles the intent.
	 */
	public static void showMap(Context a_Context, String a_Address) {
		try {
			a_Context.startActivity(getIntentShowMap(a_Address));
		} catch (ActivityNotFoundException e) {
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP", TAG + " No application to display Map");
			}
		}
	}

	public static void startActivity(Context a_Context, ContactField a_ContactField) {
		// Kinds other than 1, 2 and 16 are ignored; this Kind is separate from the Type that
		// loadSms filters on.
		switch (a_ContactField.Kind) {
		case 1: // e-mail
			sendEmail(a_Context, a_ContactField.Data1);
			break;
		case 2: // address
			showMap(a_Context, a_ContactField.Data1);
			break;
		case 16: // phone
			callNumber(a_Context, a_ContactField.Data1);
			break;
		default:
			break;
		}
	}

	public static void setCustomRingtone(ContactAccess a_ContactAccess, ContactHandle a_ContactHandle, String a_Ringtone) {
		if (a_ContactHandle != null) {
			ContactField a_Entry = new ContactField();
			// custom ringtone field
			a_Entry.Kind = 4096;
			a_Entry.Data1 = a_Ringtone;
			// Writes a field of Kind 4096 holding the ringtone, and only afterwards turns the
			// voice mail flag off.
			a_ContactAccess.updateField(a_Entry, a_ContactHandle);
			// when custom ringtone is set, send to voice mail is disabled
			setSendVoiceMail(a_ContactAccess, a_ContactHandle, false);
		}
	}

	public static void setSendVoiceMail(ContactAccess a_ContactAccess, ContactHandle a_ContactHandle, boolean a_send) {
		if (a_ContactHandle != null) {
			ContactField a_Entry = new ContactField();
			// send to voice mail field
			a_Entry.Kind = 8192;
			// The flag is stored as the string "1" or "0", not as a boolean.
			a_Entry.Data1 = a_send ? "1" : "0";
			a_ContactAccess.updateField(a_Entry, a_ContactHandle);
		}
	}
}
