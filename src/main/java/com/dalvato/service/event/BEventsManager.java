/*
 * Owns the call and SMS event handlers and the event content provider, and holds static helpers
 * that query, touch and insert events. onCreate builds each handler only when its configuration
 * flag is "true". onStart runs open on a new thread; open loads shared preferences, lets each
 * handler import and start observing, then saves their dates. close releases both handlers.
 * getManageNewEvent returns null here, so open and saveSettings only reach the handlers in a
 * subclass that overrides it.
 */
package com.dalvato.service.event;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BAbstractServiceComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This component offers a way to collect all call log information (SMS, Call)
 * and save them into an event database.
 * 
 */
public class BEventsManager extends BAbstractServiceComponent {
	private static final String TAG = "BEventsManager - ";
	protected Context mContext = null;
	protected BEventCalls mEventCalls;
	protected BEventSms mEventSms;

	private boolean mbStarted = false;

	public interface INewEvent {
		void onImportStart(int a_Max);

		void onImportInbox(int a_Total);

		void onImportSent(int a_Total);

		void onProgress(int a_Unit);

		void onImportStep();

		void updateUI();

		void increaseNumberofConversation(ContactHandle a_ContactHandle);

		void manageIncomingProcess(ContactHandle a_ContactHandle, String a_Msisdn);

		String getPreferredName();
	}

	/**
	 * The listener returned here is handed to both handlers at creation, and also names the
	 * preferences file used by open and saveSettings.
	 */
	public INewEvent getManageNewEvent() {
		return null;
	}

	/**
	 * Create the call and SMS event handlers enabled in the configuration.
	 */
	@Override
	public void onCreate(IServiceManager a_Manager, Map<String, String> a_DefaultParameters,
			Map<String, ShareObject> a_DefaultShareObjects) {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "onCreate");
		}

		mContext = a_Manager.getContext();
		// Boolean.parseBoolean yields false for a missing key or any value other than "true" in
		// any case, so the handler stays null.
		boolean bObserverCall = Boolean.parseBoolean(a_DefaultParameters.get("ManageCall"));
		boolean bObserverSms = Boolean.parseBoolean(a_DefaultParameters.get("ManageSMS"));

		if (bObserverCall) {
			mEventCalls = new BEventCalls(mContext, getManageNewEvent(), true);
		} else {
			if (AppConfig.DEBUG) {
				Log.v("MOBILEBACKUP_SRV", TAG + "onCreate call observer disabled");
			}
		}

		if (bObserverSms) {
			mEventSms = new BEventSms(mContext, getManageNewEvent(), true);
		} else {
			if (AppConfig.DEBUG) {
				Log.v("MOBILEBACKUP_SRV", TAG + "onCreate sms observer disabled");
			}
		}
	}

	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
	}

	/**
	 * Close the call and SMS event handlers.
	 */
	@Override
	public void onDestroy() {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "onDestroy");
		}

		close();
	}

	/**
	 * Open the event handlers in a background thread.
	 */
	@Override
	public void onStart(Bundle a_Params) {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "onStart");
		}

		// Runs the potentially long first import off the caller's thread. It is synchronized with
		// close through the manager's monitor.
		new Thread() {
			@Override
			public void run() {
				open();
			}
		}.start();
	}

	/**
	 * Indicates if the component is started or not.
	 * 
	 * @return true if the component is started
	 */
	@Override
	public boolean isStarted() {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "isStarted mbStarted " + mbStarted);
		}

		// Becomes true as soon as open starts, before any import has finished.
		return mbStarted;
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		List<IDatabaseComponent> oList = new ArrayList<IDatabaseComponent>(1);
		// A new provider instance is built on each call.
		oList.add(new EventProvider());

		return oList;
	}

	/**
	 * Stop call event observer, stop sms event observer
	 */
	protected synchronized void close() {
		// Handlers are nulled after closing, so a second close is harmless. Another open would
		// find no handlers until onCreate runs again.
		mbStarted = false;
		if (mEventCalls != null) {
			mEventCalls.close();
			mEventCalls = null;
		}

		if (mEventSms != null) {
			mEventSms.close();
			mEventSms = null;
		}
	}

	protected synchronized void open() {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "loadSettings");
		}

		mbStarted = true;

		SharedPreferences Settings;
		if (getManageNewEvent() != null) {
			String a_PreferredName = getManageNewEvent().getPreferredName();
			Settings = mContext.getSharedPreferences(a_PreferredName, 0);
			if (AppConfig.DEBUG) {
				Log.w("MOBILEBACKUP_SRV", TAG + "loadSettings check ForceReloadEventDone settings");
			}

			// A missing version reads as -1, which is below any non-negative database version.
			int oldVersion = Settings.getInt("version", -1);
			if (oldVersion < EventProvider.EVENT_DATABASE_VERSION) {
				//if there are no events in DB -> reset log date
				if (TEvent.getEventCount(mContext) == 0) {
					if (AppConfig.DEBUG) {
						Log.w("MOBILEBACKUP_SRV", TAG + "loadSettings ForceReloadEventDone");
					}
					SharedPreferences.Editor editor = Settings.edit();
					editor.putInt("version", EventProvider.EVENT_DATABASE_VERSION);

					if (mEventCalls != null) {
						mEventCalls.saveSettings(editor);
					}

					if (mEventSms != null) {
						mEventSms.saveSettings(editor);
					}

					editor.commit();
				}
			}

			// Handlers read from the same preferences object the editor just committed to, so they
			// see any reset dates.
			if (mEventCalls != null) {
				mEventCalls.open(Settings);
			}

			if (mEventSms != null) {
				mEventSms.open(Settings);
			}

			// Writes back the dates that each handler advanced during its import.
			saveSettings();
		} else {
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP_SRV", TAG + "end open getManageNewEvent NULL");
			}
		}

		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "end open ");
		}
	}

	public void saveSettings() {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "saveSettings");
		}

		if (getManageNewEvent() != null) {
			SharedPreferences Settings = mContext.getSharedPreferences(getManageNewEvent().getPreferredName(), 0);
			SharedPreferences.Editor editor = Settings.edit();

			if (mEventCalls != null) {
				mEventCalls.saveSettings(editor);
			}

			if (mEventSms != null) {
				mEventSms.saveSettings(editor);
			}

			editor.commit();
		} else {
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP_SRV", TAG + "saveSettings getManageNewEvent NULL");
			}
		}
	}

	/**
	 * Returns the _id of the first row matching the id, type and status. It returns 0 when nothing
	 * matches or the query returns a null cursor.
	 */
	public static long getEvent(Context a_Context, int a_EventType, int a_Status, String a_Uri) {
		long _id = 0;
		Cursor oCursor = a_Context.getContentResolver().query(Event.CONTENT_URI, new String[] { "_id" },
				"_xmppid=? AND _type=? AND _status=?",
				new String[] { a_Uri, String.valueOf(a_EventType), String.valueOf(a_Status) }, null);
		if (oCursor != null) {
			if (oCursor.moveToFirst())
				_id = oCursor.getLong(0);
			oCursor.close();

		}
		return _id;
	}

	public static void updateEvent(Context a_Context, long a_Id) {
		ContentValues cv = new ContentValues(1);
		// Only the modification time is changed. The row's other columns are left as they are.
		cv.put("_modified", System.currentTimeMillis());

		a_Context.getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, a_Id), cv, null, null);
	}

	public static void newEvent(Context a_Context, int a_EventType, int a_Service, String a_DisplayName, String a_Uri,
			String a_Msisdn, ContactHandle a_ContactHandle) {
		// The capacity matches the 15 columns put below.
		ContentValues oValues = new ContentValues(15);
		// One timestamp fills _modified, _begin and _created, so all three are equal on a new
		// event.
		long nTime = System.currentTimeMillis();
		if (a_ContactHandle == null)
			a_ContactHandle = ContactAccessFactory.createEmpty();

		oValues.put("_type", a_EventType);
		oValues.put("_status", 6);
		oValues.put("_read", 0);
		oValues.put("_priority", 3);
		oValues.put("_contactid", a_ContactHandle.ContactId);
		oValues.put("_contactlookupkey", a_ContactHandle.LookupKey);
		oValues.put("_rawcontactid", a_ContactHandle.RawContactId);
		oValues.put("_msisdn", a_Msisdn);
		oValues.put("_modified", nTime);
		oValues.put("_begin", nTime);
		oValues.put("_created", nTime);
		oValues.put("_xmppid", a_Uri);
		oValues.put("_service", a_Service);
		oValues.put("_display_name", a_DisplayName);
		oValues.put("_mergeid", TEvent.createMergeId(a_ContactHandle.ContactId, a_Msisdn));

		// The URI passed to insert asks the provider to notify, with the flag set to true.
		a_Context.getContentResolver().insert(
				EventProvider.appendNotification(Event.CONTENT_URI, true), oValues);
	}
}
