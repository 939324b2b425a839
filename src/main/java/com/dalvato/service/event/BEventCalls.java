/*
 * Imports call-log rows as TEvent records and keeps importing as the log changes.
 * open(SharedPreferences) loads the date of the newest call already imported, imports every call
 * after it, and, if the instance was built with an observer, registers ChangeObserver on the call
 * log until close(). Each change makes ChangeObserver wait on a background thread, import calls
 * past the saved date, save that date and ask the manager to update its UI. open(long, boolean)
 * imports once relative to a given date and leaves the saved date as it was.
 */
package com.dalvato.service.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;

public class BEventCalls {
	private static final String TAG = "BEventCalls - ";
	public static final String MSISDN_UNKNOWN = "-1";
	public static final String MSISDN_HIDDEN = "-2";
	public static final String SETTINGS_CALL_LAST_REFRESH = "LastCallRefreshDate";
	
	/**
	 * The *_COLUMN_INDEX constants read columns by position, so this order must match them (DATE
	 * is 1, NEW is 5).
	 */
	private static final String[] CALL_LOGS_PROJECTION = new String[] { 
        android.provider.CallLog.Calls._ID,
        android.provider.CallLog.Calls.DATE,
        android.provider.CallLog.Calls.NUMBER,
        android.provider.CallLog.Calls.TYPE,
        android.provider.CallLog.Calls.DURATION,
        android.provider.CallLog.Calls.NEW,
    };
	
	private static final int DATE_COLUMN_INDEX = 1;
	private static final int NUMBER_COLUMN_INDEX = 2;
	private static final int TYPE_COLUMN_INDEX = 3;
	private static final int DURATION_COLUMN_INDEX = 4;
	private static final int NEW_COLUMN_INDEX = 5;
	
	private static final long REFRESH_DELAY_AFTER_NOTIFICATION = 5000l;
	
	protected Context mContext;
	/**
	 * Newest imported call date in milliseconds; it feeds the date>? query and is what
	 * saveSettings writes.
	 */
	protected long mLastCallRefreshDate;
	protected BEventsManager.INewEvent	mIManager;
	private ChangeObserver mCallObserver;
	private boolean mCallObserverRegistered = false;
	private ContactAccess mContactAccess;
	
	/**
	 * With no manager and no observer, imports run without callbacks and saveSettings() only logs.
	 */
	public BEventCalls(Context a_Context) {
		mContext = a_Context;
		mContactAccess = ContactAccessFactory.create(a_Context);
	}
	
	public BEventCalls(Context a_Context, BEventsManager.INewEvent a_Manager, boolean a_bObserver) {
		mContext = a_Context;
		mIManager = a_Manager;
		if(a_bObserver) {
			// ChangeObserver's Handler binds to the Looper of the thread running this constructor,
			// so a_bObserver true needs a thread that has one.
			mCallObserver = new ChangeObserver();
		}
		mContactAccess = ContactAccessFactory.create(a_Context);
	}
	
	public void open(SharedPreferences a_Settings) {
    	SharedPreferences oSettings = a_Settings;
    	
    	mLastCallRefreshDate = oSettings.getLong(SETTINGS_CALL_LAST_REFRESH, 0);
    	if(AppConfig.DEBUG) Log.d("MOBILEBACKUP_SRV", TAG+"open, "+mLastCallRefreshDate);
    	
		// Imported as the initial process, so calls already in the log never reach
		// manageIncomingProcess.
		refreshCall(mContext, true);
		
		if(mCallObserver != null) {
			mContext.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, mCallObserver);
			mCallObserverRegistered = true;
		}		
	}
	
	public void open(long a_StartDate, boolean a_Older) {
		if(AppConfig.DEBUG) Log.d("MOBILEBACKUP_SRV", TAG+"open, a_StartDate " + a_StartDate + " a_Older " + a_Older);
	
		// An explicit start date leaves mLastCallRefreshDate unchanged; a_Older selects calls at
		// or before that date instead of after it.
		refreshCall(mContext, true, a_StartDate, a_Older);
	}
	
	public void close() {
		if(mCallObserver != null) {
			if(mCallObserverRegistered) {
				mContext.getContentResolver().unregisterContentObserver(mCallObserver);
				mCallObserverRegistered = false;
			}
			mCallObserver = null;
		}
	}
	
	public void saveSettings() {
		if(AppConfig.DEBUG) Log.d("MOBILEBACKUP_SRV", TAG+"saveSettings");
		
		if(mIManager != null) {
			SharedPreferences oSettings = mContext.getSharedPreferences(mIManager.getPreferredName(), Context.MODE_PRIVATE);
	    	SharedPreferences.Editor oEditor = oSettings.edit();
	    	saveSettings(oEditor);
	    	oEditor.commit();
		} else {
    		if(AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG+"saveSettings getManageNewEvent NULL");
    	}
	}
	
	public void saveSettings(SharedPreferences.Editor aEditor) {
		aEditor.putLong(SETTINGS_CALL_LAST_REFRESH, mLastCallRefreshDate);
	}
	
	private int refreshCall(Context a_Context, boolean bInitialProcess) {
		// -1 means no explicit date: query after mLastCallRefreshDate and move it forward
		// afterwards.
		return refreshCall(a_Context, bInitialProcess, -1, false);
	}
	
	private int refreshCall(Context a_Context, boolean bInitialProcess, long a_StartDate, boolean a_Older) {
		// Stays the last refresh date if the query returns no rows, so the saved date does not
		// move.
		long lMaxDate = mLastCallRefreshDate;
		int iCptEvent = 0;
		boolean bNotify = false;
		
		if(AppConfig.DEBUG) Log.d("MOBILEBACKUP_SRV", TAG+"refreshCall");
		
		// date>? is strict, so the call sitting exactly at the saved date is not imported a second
		// time.
		String selection = (a_Older ? "date<=?" : "date>?");
		String[] selectionArgs;
		if(a_StartDate == -1) {
			selectionArgs = new String[]{
				Long.toString(mLastCallRefreshDate)
			};
		}
		else {
			selectionArgs = new String[]{
					Long.toString(a_StartDate)
			};
		}
		
		if(AppConfig.DEBUG) Log.d("MOBILEBACKUP_SRV", TAG+"refreshCall selection = "+selection+" selectionArgs = "+selectionArgs.toString());
	
		// Ascending order makes the last row the newest, so lMaxDate ends on the highest date;
		// rows dated 1000, 2000 and 3000 leave it at 3000, and the next refresh asks for
		// date>3000.
		Cursor oCallCursor = a_Context.getContentResolver().query(CallLog.Calls.CONTENT_URI, CALL_LOGS_PROJECTION, selection, selectionArgs, "date ASC");
		if(oCallCursor != null){
			if(mIManager != null) mIManager.onImportStart(oCallCursor.getCount());
			while(oCallCursor.moveToNext()){
				String sMsisdn;
				
				sMsisdn = oCallCursor.getString(NUMBER_COLUMN_INDEX);
				lMaxDate = oCallCursor.getLong(DATE_COLUMN_INDEX);
				int iType = oCallCursor.getInt(TYPE_COLUMN_INDEX);
				long lDuration = oCallCursor.getLong(DURATION_COLUMN_INDEX);
				
				ContactHandle oContactHandle = mContactAccess.getContactHandleWithPhoneNumber(sMsisdn);
				
				
				TEvent oEvent = new TEvent();
				oEvent.Type = 100;
				int iNew = oCallCursor.getInt(NEW_COLUMN_INDEX);
				oEvent.Read = (iNew>0?1:0);
				// A missed call gets Read 0 during the initial import and 1 afterwards; incoming
				// and every other type always get Read 0.
				if(iType == android.provider.CallLog.Calls.MISSED_TYPE) {
					oEvent.Status = 3;
					if(bInitialProcess){
						oEvent.Read = 0;
					}else{
						oEvent.Read = 1;
					}
				}
				else if(iType == android.provider.CallLog.Calls.INCOMING_TYPE) {
					oEvent.Status = 1;
					oEvent.Read = 0;
				}
				else {
					oEvent.Status = 4;
					oEvent.Read = 0;
				}
				
				oEvent.Priority = 3;
				oEvent.ContactId = oContactHandle.ContactId;
				oEvent.RawContactId = oContactHandle.RawContactId;
				oEvent.ContactLookupKey = oContactHandle.LookupKey;
				oEvent.Msisdn = sMsisdn;
				oEvent.Modified = lMaxDate;
				oEvent.Begin = lMaxDate;
				oEvent.Created = lMaxDate;
				oEvent.LParam = lDuration;
				
				oEvent.sMergeId = TEvent.createMergeId(oContactHandle.ContactId, sMsisdn);
				
				// Only the last row's insert asks for a notification, so a batch raises one
				// notification, not one per call.
				if(oCallCursor.isLast()) {
					bNotify = true;
					if(AppConfig.DEBUG) Log.d("MOBILEBACKUP_SRV", TAG+"refreshCall set the notification");
				}
	
				oEvent.insertInDatabase(mContext, bNotify);
				
				// manageIncomingProcess runs only for rows marked new, outside the initial import,
				// with a matched contact: any missed call, or an incoming call whose duration is
				// 0.
				if(iType == android.provider.CallLog.Calls.MISSED_TYPE){
					if(oContactHandle.ContactId > 0){
						if(iNew>0 && !bInitialProcess){
							if(mIManager != null) mIManager.manageIncomingProcess(oContactHandle, sMsisdn);
						}
					}
				}
				else if(iType == android.provider.CallLog.Calls.INCOMING_TYPE){
					if(lDuration == 0 && oContactHandle.ContactId > 0){
						if(iNew>0 && !bInitialProcess){
							if(mIManager != null) mIManager.manageIncomingProcess(oContactHandle, sMsisdn);
						}
					}
				}
				
				if(mIManager != null) {
					mIManager.onProgress(1);
					
					if(oContactHandle.RawContactId > 0) mIManager.increaseNumberofConversation(oContactHandle); 
				}
				
				iCptEvent++;
			}
			oCallCursor.close();
		}
		// With a null or empty cursor lMaxDate still holds the old date, so nothing moves.
		if(a_StartDate == -1) mLastCallRefreshDate = lMaxDate;
		return iCptEvent;
	}
	
	/**
	 * Debounces call-log notifications: the first change starts one worker thread, later changes
	 * may lengthen its wait, and the thread then refreshes once.
	 */
	private class ChangeObserver extends ContentObserver implements Runnable {
		private volatile int mCptEvent;
		private volatile long mLastEvent;
		private volatile boolean mWaiting;
		private volatile boolean mCancelEvent;

		public ChangeObserver() {
			super(new Handler());
		}
						
		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean a_bSelfChange) {
			if(AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"onChange");
			launchWithDelay();
		}
		
		// Groups bursts of notifications: a single worker thread waits before refreshing
		private synchronized void launchWithDelay() {
			mCancelEvent = false;
			
			// mLastEvent is set only when a worker starts, so while one waits, a change more than
			// 2500 ms after that first change adds one more 5 s sleep and an earlier one is
			// absorbed. Example: changes at 0, 1000 and 3000 ms give mCptEvent 2, so the refresh
			// runs about 10 s after the first change.
			if(mWaiting) {
				long lTime = System.currentTimeMillis();
				
				if(lTime - mLastEvent > 2500) {
					mCptEvent += 1;
					if(AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"launchWithDelay, add a delay");
				}
				else {
					if(AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"launchWithDelay, we wait for a sync");
				}
			}
			else {
				mLastEvent = System.currentTimeMillis();
				mCptEvent = 1;
				mWaiting = true;
				
				Thread oThread = new Thread(this, "refresh calls");
				oThread.setPriority(Thread.MIN_PRIORITY);
				oThread.start();
			}
		}
		
		public void run() {
			if(AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"launchWithDelay.run, cptEvent = " + mCptEvent);
			
			// Each pass sleeps once and uses up one pending count, even if the sleep is
			// interrupted; counts added meanwhile keep the loop going.
			while(mCancelEvent == false && mCptEvent > 0) {
				try{
					Thread.sleep(REFRESH_DELAY_AFTER_NOTIFICATION);
				} catch(Exception a_ex){
					if(AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG+"launchWithDelay.run, exception = " + a_ex);
				}
				
				synchronized(this) {
					mCptEvent -= 1;
				}
				
				if(AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"launchWithDelay.run, cptEvent = " + mCptEvent);
			}
			
			// Not an initial import, so new missed or zero-length incoming calls reach
			// manageIncomingProcess.
			int iCount = refreshCall(mContext, false);
			
			// Stores the advanced date so a later open(SharedPreferences) starts after it.
			saveSettings();
	    	
			synchronized(this) {
				if(mCptEvent > 0) {
					// A change arrived during the refresh, so another wait and refresh follow.
					Thread oThread = new Thread(this, "refresh calls");
					oThread.setPriority(Thread.MIN_PRIORITY);
					oThread.start();
				} else {
					mCancelEvent = false;
					mCptEvent = 0;
					mLastEvent = 0;
					// Cleared only when no change arrived during the refresh.
					mWaiting = false;
				}
			}
	    	    		
			if(AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"refresh events, count = "+iCount);
	    	
	    	if(iCount > 0 && mIManager != null) {
	    		mIManager.updateUI();
	    	}
		}
	}
	
	/**
	 * Import callbacks: the number of rows first, then progress steps, then the end.
	 */
	public interface ICallImportObserver {
		public void onImportStart(int a_NumberToImport);
		public void onProgress(int a_Count);
		public void onImportEnd();
	}
}
