/*
 * Watches the contacts provider for changes and, after a short delay, either runs a subclass
 * action or asks the subclass to prompt the user, depending on configuration and a change
 * threshold. onCreate() takes the sync and schedule share objects, registers this receiver for
 * three actions and registers a content observer. Each content change goes through
 * launchWithDelay(), which starts one worker thread that sleeps in 5-second steps before run()
 * decides what to do. The wait counter, the pending flag and the thread reference are guarded by
 * this object's monitor. close() clears the registered flag and interrupts the worker.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;

import java.util.List;
import java.util.Map;

public abstract class ContactObserver extends BroadcastReceiver implements Runnable, IServiceComponent
{
	private static final String TAG = "ContactObserver - ";
	public static final String ACTION_SET_SCHEDULE = "com.dalvato.app.service.mobilebackup.ContactObserver.setschedule";
	
	private static final int CHECK_INTERVAL = 5000; // 5 sec
	
	private static final String ACTION_SUSPEND_OBSERVER = "com.dalvato.contact.mobilebackup.suspendContactObserver";
	private static final String ACTION_SET_OBSERVER = "com.dalvato.contact.mobilebackup.setContactObserver";
	
	/**
	 * Asks receivers in the app to register their content observer again; handled by onReceive
	 * below.
	 */
	public static void setObserver(Context a_Context) {
		a_Context.sendBroadcast(new Intent(ACTION_SET_OBSERVER));
	}
	
	/**
	 * Stops observation and clears the prompt through the suspend action.
	 */
	public static void unsetObserver(Context a_Context) {
		a_Context.sendBroadcast(new Intent(ACTION_SUSPEND_OBSERVER));
	}

	public static class ChangeContactObserver extends ContentObserver {
		
		private static final String TAG = "ChangeContactObserver - ";
		private final Uri mContactUri;
		private final ContactObserver mObserver;
		
		public ChangeContactObserver(ContactObserver a_Observer, Context a_Context) {
			// new Handler() binds to the constructing thread's Looper, so onChange runs on that
			// thread, and construction fails on a thread without one.
			super(new Handler());
			mObserver = a_Observer;
			mContactUri = ContactAccessFactory.createEmpty().getUri();
		}
		
		@Override
	    public boolean deliverSelfNotifications() {
	        return false;
	    }
		
		@Override
		public void onChange(boolean selfChange) {
			if (AppConfig.DEBUG) {
				Log.v("MOBILEBACKUP", TAG+"onChange = "+selfChange);
			}
			mObserver.onContactContentChanged();
		}
		
		public void register(Context a_Context) {
			// Passing true also reports changes to URIs below the contact URI.
			a_Context.getContentResolver().registerContentObserver(mContactUri, true, this);
		}
	}
	
	/**
	 * Number of 5-second waits still owed before the pending check runs, 0 to 2; changed under the
	 * monitor and volatile so the worker loop sees increments made by change callbacks.
	 */
	private volatile int mCptSyncAuto;

	private boolean mPromptAtChange;
	/**
	 * True from the moment a worker starts until it has finished its check, so changes in that
	 * time only extend the wait.
	 */
	private boolean mCheckDelay;
	private IntentFilter mIntentFilter;
	private ChangeContactObserver mChangeObserver;
	private boolean mObserverRegistered;
	private Thread mCheckThread;
	private volatile boolean mRegistered;
	
	protected Context mContext;
	private BSyncManager.SyncShareObject mSyncManager;
	private BScheduleManager.ScheduleShareObject mScheduleManager;
	
	// Each change during a pending check adds one more wait interval (at most two)
	private synchronized void launchWithDelay()
	{
		// Example: a change at 0 s starts the worker with one wait; another at 2 s raises the
		// count to 2; the worker decrements at 5 s, a change at 7 s raises it back to 2, and the
		// check runs at 15 s. Because of the cap, the check never runs more than about 10 s after
		// the latest change.
		if (mCheckDelay) {
			if (mCptSyncAuto < 2)
			{
				++mCptSyncAuto;
				if (AppConfig.DEBUG)
					Log.v("MOBILEBACKUP_SRV", TAG + "launchWithDelay, add a delay");
			}
		} else {
			mCptSyncAuto = 1;
			mCheckDelay = true;
			mCheckThread = new Thread(this);
			mCheckThread.start();
		}
	}

	@Override
	public void run()
	{
		if (AppConfig.DEBUG)
			Log.v("MOBILEBACKUP_SRV", TAG + "launchWithDelay.run, we wait for check, cptSyncAuto = " + mCptSyncAuto);

		// Leaves early once close() clears mRegistered; the interrupt from close() cuts the sleep
		// short and is swallowed here.
		while (mCptSyncAuto > 0 && mRegistered) {
			try {
				Thread.sleep(CHECK_INTERVAL);
			} catch (Exception e) {
			}
			synchronized (this) {
				--mCptSyncAuto;
			}
			if (AppConfig.DEBUG)
				Log.v("MOBILEBACKUP_SRV", TAG + "launchWithDelay.run, cptSyncAuto = " + mCptSyncAuto);
		}
		// A threshold of 0 or less turns the action off. A threshold of exactly 1 without
		// prompting skips the sync manager's count and acts at once, since any change meets it.
		if (mRegistered && getChangesNumberBeforeAction() > 0) {
			if ((getChangesNumberBeforeAction() == 1) && !mPromptAtChange) {
				SharedPreferences settings = mContext.getSharedPreferences("Settings",
						Context.MODE_PRIVATE);
				if (mScheduleManager.getCanLaunchAction(mContext, settings)) {
					launchAction(mContext, settings);
				}
			} else {
				checkModificationNumber();
			}
		}
		// The reset happens under the lock, so a later change starts a fresh worker rather than
		// raising a count nobody reads. Changes counted during the check start a new cycle here,
		// with the count set back to 1 by launchWithDelay.
		synchronized (this) {
			mCheckDelay = false;
			mCheckThread = null;
			// Changes counted during the check get a new delayed check.
			if ((mCptSyncAuto > 0) && mRegistered)
				launchWithDelay();
		}
	}

	private void checkModificationNumber()
	{
		int modNb = mSyncManager.getModificationNumber();
		if (AppConfig.DEBUG)
			Log.v("MOBILEBACKUP_SRV", TAG + "getModificationNumber - return " + modNb);

		// The modification count comes from the sync share object; nothing happens until it
		// reaches the subclass threshold.
		if (modNb >= getChangesNumberBeforeAction()) {
			if (mPromptAtChange) {
				if (AppConfig.VERBOSE)
					Log.v("MOBILEBACKUP_SRV", TAG + "onReceive at least N changes");
				setPromptUserForSync(true);
				// In prompt mode the observer is removed after asking, so no further checks run
				// until ACTION_SET_OBSERVER or ACTION_SET_SCHEDULE registers it again.
				unregisterContentObserver();
			} else {
				SharedPreferences settings = mContext.getSharedPreferences("Settings",
						Context.MODE_PRIVATE);
				if (mScheduleManager.getCanLaunchAction(mContext, settings)) {
					launchAction(mContext, settings);
				}
			}
		}
	}

	@Override
	public void onCreate(IServiceManager serviceManager, Map<String, String> configParams,
	        Map<String, ShareObject> a_ShareObjects)
	{
		mContext = serviceManager.getContext();	
		if (configParams != null) {
			// parseBoolean gives false for a missing key, so prompting is off unless the value is
			// "true" in any case.
			mPromptAtChange = Boolean.parseBoolean(configParams.get("PromptAtChanges"));
		}
		// The map must hold both entries; run() and checkModificationNumber() dereference them
		// without a null check.
		mSyncManager = (BSyncManager.SyncShareObject) a_ShareObjects.get("SyncShareObject");
		mScheduleManager = (BScheduleManager.ScheduleShareObject) a_ShareObjects.get("ScheduleShareObject");
		mIntentFilter = new IntentFilter(ACTION_SET_SCHEDULE);
		mIntentFilter.addAction(ACTION_SET_OBSERVER);
		mIntentFilter.addAction(ACTION_SUSPEND_OBSERVER);
		// On Android 13 and later the receiver is registered as not exported, so broadcasts from
		// other apps do not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(this, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(this, mIntentFilter);
		}
		// The worker loop and its check stop whenever this is false, so it is set before the
		// content observer can report anything.
		mRegistered = true;

		registerContentObserver();
	}

	@Override
	public void onDestroy()
	{
		close();
	}

	@Override
	public void onStart(Bundle attributes)
	{
	}

	@Override
	public void onUpgrade(int oldVersion, int newVersion)
	{
		// ignored
	}

	@Override
	public ShareObject getShareObject()
	{
		return null;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private synchronized void registerContentObserver()
	{
		if (!mObserverRegistered)
		{
			// The subclass decides; when it says no, mObserverRegistered stays false, so a later
			// schedule broadcast can still register.
			if (haveToObserverContactDB()) {
				mChangeObserver = new ChangeContactObserver(this, mContext);
				mChangeObserver.register(mContext);
				mObserverRegistered = true;
			}
		}
	}
	
	private synchronized void unregisterContentObserver()
	{
		if (mObserverRegistered && (null != mChangeObserver))
		{
			mContext.getContentResolver().unregisterContentObserver(mChangeObserver);
			mChangeObserver = null;
			mObserverRegistered = false;
		}
	}

	public void close()
	{
		unregisterContentObserver();
		// The guard keeps a second close() from unregistering twice, which the platform rejects
		// with IllegalArgumentException.
		if (mRegistered) {
			mContext.unregisterReceiver(this);
			mRegistered = false;
		}
		synchronized (this) {
			// Since mRegistered is already false, the interrupted worker leaves its loop and skips
			// the check.
			if (mCheckThread != null)
				mCheckThread.interrupt();
		}
	}
	
	@Override
    public void onReceive(Context a_Context, Intent a_Intent) {
        if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_SCHEDULE)) {
        	// If we have to monitor the changes, lets check 
        	if (haveToObserverContactDB()) {
            	if (!mObserverRegistered)
            		registerContentObserver();
            } else {
                unregisterContentObserver();
            }
        	
        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_OBSERVER)) {
        	registerContentObserver();
        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SUSPEND_OBSERVER)) {
        	unregisterContentObserver();
        	// Suspending also withdraws any prompt already raised.
        	setPromptUserForSync(false);
        }
	}
	
	public void onContactContentChanged() {
		launchWithDelay();
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents()
	{
		return null;
	}

	@Override
	public boolean isStarted()
	{
		return true;
	}
	
	/**
	 * Subclass hooks. launchAction and setPromptUserForSync(true) run on the worker thread, while
	 * haveToObserverContactDB is also called from broadcast handling.
	 */
	protected abstract int getChangesNumberBeforeAction();
	protected abstract boolean haveToObserverContactDB();
	protected abstract void launchAction(Context a_Context, SharedPreferences settings);
	protected abstract void setPromptUserForSync(boolean a_Prompt);
}
