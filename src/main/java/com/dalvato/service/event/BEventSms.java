/*
 * Imports SMS rows from the phone's inbox and sent box into the event database, one event per
 * message, and keeps the two stores in step. open(SharedPreferences) loads the last inbox and sent
 * refresh dates and imports what the provider's date search returns for them. It then optionally
 * registers a ChangeObserver that reruns the same imports after a quiet period. Both refreshes
 * push the date of their last row into fields that saveSettings writes back. The INewEvent manager
 * is optional: when null, progress callbacks and the no-argument saveSettings do nothing.
 */
package com.dalvato.service.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.tools.SmsTools;

public class BEventSms {
	public static final String SETTINGS_INBOX_LAST_REFRESH = "LastInboxRefreshDate";
	public static final String SETTINGS_SENT_LAST_REFRESH = "LastSentRefreshDate";

	/**
	 * Milliseconds the background refresh sleeps per pending change; half of it is the window in
	 * which further changes are absorbed without extending the wait.
	 */
	private static final long REFRESH_DELAY_AFTER_NOTIFICATION = 5000;

	protected Context mContext;
	protected BEventsManager.INewEvent mIManager;
	protected long mLastInboxRefreshDate;
	protected long mLastSentRefreshDate;
	private ContactAccess mContactAccess;
	private ChangeObserver mSmsObserver;
	/**
	 * Lets close() unregister only an observer that open(SharedPreferences) actually registered.
	 */
	private boolean mSmsObserverRegistered = false;

	private static final String TAG = "BEventSms - ";

	public BEventSms(Context a_Context) {
		mContext = a_Context;
		mContactAccess = ContactAccessFactory.create(a_Context);
	}

	public BEventSms(Context a_Context, BEventsManager.INewEvent a_Manager, boolean a_bObserver) {
		mContext = a_Context;
		mIManager = a_Manager;

		if (a_bObserver) {
			mSmsObserver = new ChangeObserver();
		}

		mContactAccess = ContactAccessFactory.create(a_Context);
	}

	/**
	 * A missing key reads as 0. Inbox is imported before sent, with onImportStep between them. The
	 * observer is registered only after both imports have run.
	 */
	public void open(SharedPreferences a_Settings) {
		mLastInboxRefreshDate = a_Settings.getLong(SETTINGS_INBOX_LAST_REFRESH, 0);
		mLastSentRefreshDate = a_Settings.getLong(SETTINGS_SENT_LAST_REFRESH, 0);

		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "open, " + mLastInboxRefreshDate + "/" + mLastSentRefreshDate);
		}

		refreshInboxSms(mContext);
		if (mIManager != null)
			mIManager.onImportStep();

		refreshSentSms(mContext);
		if (mSmsObserver != null) {
			mContext.getContentResolver().registerContentObserver(SmsTools.SMS_URI, true, mSmsObserver);
			mSmsObserverRegistered = true;
		}
	}

	/**
	 * Imports a date range in either direction without touching the stored refresh dates, because
	 * both refresh methods update them only when the start date is -1. It never registers the
	 * observer.
	 */
	public void open(long a_StartDate, boolean a_Older) {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "open, a_StartDate " + a_StartDate + " a_Older " + a_Older);
		}

		refreshInboxSms(mContext, a_StartDate, a_Older);
		if (mIManager != null)
			mIManager.onImportStep();

		refreshSentSms(mContext, a_StartDate, a_Older);
	}

	/**
	 * Drops the observer even if it was never registered, so a later open on this instance will
	 * not observe again.
	 */
	public void close() {
		if (mSmsObserver != null) {
			if (mSmsObserverRegistered) {
				mContext.getContentResolver().unregisterContentObserver(mSmsObserver);
				mSmsObserverRegistered = false;
			}
			mSmsObserver = null;
		}
	}

	public void saveSettings() {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "saveSettings");
		}

		if (mIManager != null) {
			// Mode 0 is private. commit writes synchronously, so the dates are on disk when this
			// returns.
			SharedPreferences Settings = mContext.getSharedPreferences(mIManager.getPreferredName(), 0);
			SharedPreferences.Editor editor = Settings.edit();
			saveSettings(editor);
			editor.commit();
		} else {
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP_SRV", TAG + "saveSettings getManageNewEvent NULL");
			}
		}
	}

	public void saveSettings(SharedPreferences.Editor a_Editor) {
		a_Editor.putLong(SETTINGS_INBOX_LAST_REFRESH, mLastInboxRefreshDate);
		a_Editor.putLong(SETTINGS_SENT_LAST_REFRESH, mLastSentRefreshDate);
	}

	private int refreshSentSms(Context a_Context) {
		// -1 selects incremental mode: search from the stored date and advance it afterwards.
		return refreshSentSms(a_Context, -1, false);
	}

	private int refreshSentSms(Context a_Context, long a_StartDate, boolean a_Older) {
		TEvent oEvent = null;
		int iRead = 0;
		// Seeded with the stored date so that an empty cursor leaves the stored date unchanged.
		long nDate = mLastSentRefreshDate;
		int nbEvents = 0;
		String strNumber;
		ContactHandle contactHandle;

		boolean bNotify = false;
		Cursor oCursor = null;

		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "refreshSentSms");
		}

		if (a_StartDate == -1)
			oCursor = SmsTools.searchSentByDate(a_Context, mLastSentRefreshDate);
		else
			oCursor = SmsTools.searchSentByDate(a_Context, a_StartDate, a_Older);

		if (oCursor == null) {
			nbEvents = 0;
			if (AppConfig.DEBUG) {
				Log.d("MOBILEBACKUP_SRV", TAG + "refreshSentSms cursor is null");
			}
		} else {
			if (mIManager != null)
				mIManager.onImportSent(oCursor.getCount());
			while (oCursor.moveToNext()) {
				// Column 2 is used as the phone number, column 3 as the date, and column 6 as the
				// body.
				strNumber = oCursor.getString(2);
				nDate = oCursor.getLong(3);
				contactHandle = mContactAccess.getContactHandleWithPhoneNumber(strNumber);

				oEvent = new TEvent();
				oEvent.Type = 101;
				// Sent messages always get Read 0, since iRead is never reassigned in this method.
				oEvent.Read = iRead;
				oEvent.Status = 2;
				oEvent.Priority = 3;
				oEvent.ContactId = contactHandle.ContactId;
				oEvent.RawContactId = contactHandle.RawContactId;
				oEvent.ContactLookupKey = contactHandle.LookupKey;
				oEvent.Msisdn = strNumber;
				oEvent.Begin = nDate;
				oEvent.Data = oCursor.getString(6);
				oEvent.Modified = nDate;
				oEvent.Created = nDate;
				oEvent.sMergeId = TEvent.createMergeId(contactHandle.ContactId, strNumber);

				// Only the final row asks insertInDatabase to notify, giving one notification per
				// batch. For example, with 3 rows, the first two insert with false and the third
				// with true.
				if (oCursor.isLast()) {
					bNotify = true;
					if (AppConfig.DEBUG) {
						Log.d("MOBILEBACKUP_SRV", TAG + "refreshSentSms set the notification");
					}
				}

				oEvent.insertInDatabase(mContext, bNotify);
				nbEvents++;

				if (mIManager != null) {
					mIManager.onProgress(1);

					// Conversation counts are raised only for numbers that resolved to a contact
					// id above 0.
					if (contactHandle.ContactId > 0)
						mIManager.increaseNumberofConversation(contactHandle);
				}
			}

			oCursor.close();

			// nDate holds the date of the last row read. On an empty cursor it is still the last
			// refresh date, so the stored date does not move.
			if (a_StartDate == -1)
				mLastSentRefreshDate = nDate;
		}

		return nbEvents;
	}

	private int refreshInboxSms(Context a_Context) {
		return refreshInboxSms(a_Context, -1, false);
	}

	private int refreshInboxSms(Context a_Context, long a_StartDate, boolean a_Older) {
		TEvent oEvent = null;
		int iRead = 0;
		// Same seeding as the sent refresh: an empty cursor leaves mLastInboxRefreshDate
		// unchanged.
		long nDate = mLastInboxRefreshDate;
		int nbEvents = 0;
		String strNumber;
		ContactHandle contactHandle;

		boolean bNotify = false;
		Cursor oCursor = null;

		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG + "refreshInboxSms");
		}

		if (a_StartDate == -1)
			oCursor = SmsTools.searchInboxByDate(a_Context, mLastInboxRefreshDate);
		else
			oCursor = SmsTools.searchInboxByDate(a_Context, a_StartDate, a_Older);

		if (oCursor == null) {
			nbEvents = 0;
			if (AppConfig.DEBUG) {
				Log.d("MOBILEBACKUP_SRV", TAG + "refreshInboxSms cursor is null");
			}
		} else {
			if (mIManager != null)
				mIManager.onImportInbox(oCursor.getCount());
			while (oCursor.moveToNext()) {
				strNumber = oCursor.getString(2);
				nDate = oCursor.getLong(3);
				contactHandle = mContactAccess.getContactHandleWithPhoneNumber(strNumber);

				oEvent = new TEvent();
				oEvent.Type = 101;
				iRead = oCursor.getInt(4);
				// Inverts the provider's read flag: a provider value of 1 gives Read 0, and 0
				// gives Read 1.
				oEvent.Read = iRead > 0 ? 0 : 1;
				oEvent.Status = 1;
				oEvent.Priority = 3;
				oEvent.ContactId = contactHandle.ContactId;
				oEvent.RawContactId = contactHandle.RawContactId;
				oEvent.ContactLookupKey = contactHandle.LookupKey;
				oEvent.Msisdn = strNumber;
				oEvent.Begin = nDate;
				oEvent.Data = oCursor.getString(6);
				oEvent.Modified = nDate;
				oEvent.Created = nDate;
				oEvent.sMergeId = TEvent.createMergeId(contactHandle.ContactId, strNumber);
				// Only inbox events record the provider row id from column 0.
				oEvent.ExId = oCursor.getLong(0);

				if (oCursor.isLast()) {
					bNotify = true;
					if (AppConfig.DEBUG) {
						Log.d("MOBILEBACKUP_SRV", TAG + "refreshInboxSms set the notification");
					}
				}

				oEvent.insertInDatabase(mContext, bNotify);
				nbEvents++;

				if (mIManager != null) {
					mIManager.onProgress(1);

					if (contactHandle.ContactId > 0)
						mIManager.increaseNumberofConversation(contactHandle);
				}
			}

			oCursor.close();

			if (a_StartDate == -1)
				mLastInboxRefreshDate = nDate;
		}

		return nbEvents;
	}

	/**
	 * Moves the sent date forward only and persists it at once. An older or equal date is ignored.
	 */
	public void setLastSentRefreshDate(long a_RefreshDate) {
		if (a_RefreshDate > mLastSentRefreshDate) {
			mLastSentRefreshDate = a_RefreshDate;
			saveSettings();
		}
	}

	/**
	 * Observes the SMS provider and refreshes the SMS events after a delay.
	 */
	private class ChangeObserver extends ContentObserver implements Runnable {
		/**
		 * Number of 5 s waits still owed before the refresh runs. It is guarded by this object's
		 * monitor when changed.
		 */
		private volatile int mCptEvent;
		/**
		 * Time of the first change in the current wait cycle. Later changes compare against it but
		 * do not update it.
		 */
		private volatile long mLastEvent;
		private volatile boolean mWaiting;
		private volatile boolean mCancelEvent;

		public ChangeObserver() {
			// The Handler binds to the Looper of the constructing thread, so onChange is delivered
			// on that thread.
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			if (AppConfig.DEBUG) {
				Log.v("MOBILEBACKUP_SRV", TAG + "onChange");
			}

			launchWithDelay();
		}

		/**
		 * Example: a change at t=0 starts the thread with one wait. A change at t=1000 is within
		 * 2500 ms of the first and is ignored. A change at t=3000 raises the count to 2, so the
		 * refresh runs at about t=10000 instead of t=5000.
		 */
		private synchronized void launchWithDelay() {
			mCancelEvent = false;
			if (mWaiting) {
				long now = System.currentTimeMillis();
				if ((now - mLastEvent) > (REFRESH_DELAY_AFTER_NOTIFICATION / 2)) {
					mCptEvent++;
					if (AppConfig.DEBUG) {
						Log.v("MOBILEBACKUP_SRV", TAG + "launchWithDelay, add a delay");
					}
				} else {
					if (AppConfig.DEBUG) {
						Log.v("MOBILEBACKUP_SRV", TAG + "launchWithDelay, we wait for a sync");
					}
				}
			} else {
				mLastEvent = System.currentTimeMillis();
				mCptEvent = 1;
				mWaiting = true;
				// start a thread that refreshes the events after a delay
				Thread oThread = new Thread(this, "refresh SMS");
				oThread.setPriority(Thread.MIN_PRIORITY);
				oThread.start();
			}
		}

		@Override
		public void run() {
			if (AppConfig.DEBUG) {
				Log.v("MOBILEBACKUP_SRV", TAG + "launchWithDelay.run, cptEvent = " + mCptEvent);
			}

			// Each pass sleeps once and pays off one pending wait. An interrupt is only logged,
			// and that pass still counts.
			while ((!mCancelEvent) && (mCptEvent > 0)) {
				try {
					Thread.sleep(REFRESH_DELAY_AFTER_NOTIFICATION);
				} catch (Exception ex) {
					if (AppConfig.DEBUG) {
						Log.e("MOBILEBACKUP_SRV", TAG + "launchWithDelay.run, exception = " + ex);
					}
				}
				synchronized (this) {
					mCptEvent--;
				}
				if (AppConfig.DEBUG) {
					Log.v("MOBILEBACKUP_SRV", TAG + "launchWithDelay.run, cptEvent = " + mCptEvent);
				}
			}

			// Both refreshes run in incremental mode, and saveSettings persists the advanced dates
			// through the manager's preferences.
			int nRefresh = refreshInboxSms(mContext);
			nRefresh += refreshSentSms(mContext);
			saveSettings();

			synchronized (this) {
				if (mCptEvent > 0) {
					// A change arrived during the refresh, so another wait and refresh follow.
					Thread oThread = new Thread(this, "refresh SMS");
					oThread.setPriority(Thread.MIN_PRIORITY);
					oThread.start();
				} else {
					// Resets the cycle, so the next onChange starts a fresh thread with a single
					// wait.
					mCancelEvent = false;
					mCptEvent = 0;
					mLastEvent = 0;
					mWaiting = false;
				}
			}

			if (AppConfig.DEBUG) {
				Log.v("MOBILEBACKUP_SRV", TAG + "refresh events, count = " + nRefresh);
			}
			// The UI is updated only when at least one inbox or sent event was inserted.
			if ((nRefresh > 0) && (mIManager != null))
				mIManager.updateUI();
		}
	}
}
