/*
 * Watches the system battery broadcast and turns each update into a good or bad notice for the
 * registered listeners. open() registers this receiver with the context, onReceive() compares the
 * level with a quarter of the battery scale, and close() unregisters it and drops every listener.
 * The latest verdict is kept in a static flag, so isBatteryLevelBad() reports what the most recent
 * receiving instance decided. Levels just above the limit send no event, which keeps listeners
 * from flipping between good and bad on small changes.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class allow to observer battery level, once level goo or bad send to listener this event 
 */
public class BatteryExManager extends BroadcastReceiver {
    
	private static final String TAG = "BatteryExManager - ";
	
    private static final String EXTRA_PLUGGED = "plugged";
	private static final String EXTRA_LEVEL = "level";
	private static final String EXTRA_SCALE = "scale";	
	/**
	 * Divisor applied to the battery scale: the low limit is scale / 4 in integer division, e.g.
	 * 25 for a scale of 100.
	 */
	private static final int RATIO_BATTERY_LIMIT = 4;
	
	/**
	 * Static, so it is shared by all instances; only onReceive writes it, and it is read through
	 * isBatteryLevelBad().
	 */
	private static boolean 							mbBadLevel = false;
	
	private final Context 							mContext;
	private final IntentFilter 						mIntentFilterBatteryChanged =  new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED);
	/**
	 * Listeners in registration order; null is refused on add, and a listener added twice is
	 * notified twice.
	 */
	private List<BatteryEventListener>				mBatteryEventListenerList   =  null ;
	
	/**
	 * Interface use to notify battery state 
	 */
	public interface BatteryEventListener {
		/**
		 * Called when battery level is bad
		 */
		void batteryLevelBad();
		/**
		 * Called when battery level is good 
		 */
		void batteryLevelGood();
	}
	
	/**
	 * Constructor load  
	 * @param a_Context
	 */
	public BatteryExManager(Context a_Context) {
		if (AppConfig.VERBOSE) {
			Log.d("MOBILEBACKUP_SRV", TAG+"constructor");
		}
		mContext = a_Context;
		mBatteryEventListenerList   =  new ArrayList<BatteryEventListener>();
	}
	
	/**
	 * Open the batterybroadcast  
	 */
	public void open() {
		if (AppConfig.DEBUG) {
			Log.v("MOBILEBACKUP_SRV", TAG+"open");
		}
		
		if (null != mContext) {
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
			// battery state to onReceive at once instead of waiting for the next change.
			mContext.registerReceiver(this, mIntentFilterBatteryChanged);
		} else {
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP_SRV", TAG+"open mContext null");
			}
		}	
	}
	
	/**
	 * Close the broadcast  
	 */
	public void close() {
		if (AppConfig.DEBUG) {
			Log.v("MOBILEBACKUP_SRV", TAG+"close");
		}
		
		if (null !=  mContext) {
			// Must follow a matching open(); the platform throws IllegalArgumentException when
			// unregistering a receiver that is not registered.
			mContext.unregisterReceiver(this);
		} else {
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP_SRV", TAG+"close mContext null");
			}
		}
		// Null clears the whole list, so after close() listeners must register again before a
		// later open() will notify them.
		unregisterEventListener(null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(Context a_Context, Intent a_Intent) {
		
		if (AppConfig.VERBOSE) {
			Log.d("MOBILEBACKUP_SRV", TAG+"onReceive "+a_Intent.toString());	
		}
		
		if (a_Intent.getAction().equalsIgnoreCase(android.content.Intent.ACTION_BATTERY_CHANGED)){
			
			if (AppConfig.VERBOSE) {
				Log.d("MOBILEBACKUP_SRV", TAG+"onReceive "+a_Intent.toString());	
			}
			
			// Bundle.getInt returns 0 for a missing key, which would make the limit 0.
			int iMaxBatLeval = a_Intent.getExtras().getInt(EXTRA_SCALE);
			int iBatLevel    = a_Intent.getExtras().getInt(EXTRA_LEVEL);
		
			if (AppConfig.VERBOSE) {
				Log.d("MOBILEBACKUP_SRV", TAG+"onReceive ACTION_BATTERY_CHANGED battery level "+iBatLevel + " iMaxBatLeval "+iMaxBatLeval);
			}
			
			int iBatLevelLimit = iMaxBatLeval/RATIO_BATTERY_LIMIT;
			if (AppConfig.VERBOSE) {
				Log.d("MOBILEBACKUP_SRV", TAG+"onReceive ACTION_BATTERY_CHANGED battery level limit "+iBatLevelLimit);
			}
			
			// battery level
			if (a_Intent.getExtras().getInt(EXTRA_PLUGGED) == 0) {
				// With scale 100 (limit 25) there are three bands: level 25 or below is bad; 26 to
				// 35 only logs and leaves the flag and listeners at their last state; 36 and up is
				// good. The +10 is in the same units as level, not a share of the scale.
				if (iBatLevel>iBatLevelLimit) {
					
					if (AppConfig.DEBUG) {
						Log.d("MOBILEBACKUP_SRV", TAG+"onReceive ACTION_BATTERY_CHANGED batteryLevelGood ");
					}
					
													
					if (iBatLevel>(iBatLevelLimit+10) ) {					
						// limit exceed
						mbBadLevel = false;
						if ( null != mBatteryEventListenerList ) {
							Iterator<BatteryEventListener> iterator = mBatteryEventListenerList.iterator(); 
							while (iterator.hasNext()) {
								BatteryEventListener aBatteryEventListener = iterator.next();
								aBatteryEventListener.batteryLevelGood();
							}						
						}
					}
				} else {
					// battery level below limit
					if (AppConfig.DEBUG) {
						Log.d("MOBILEBACKUP_SRV", TAG+"onReceive ACTION_BATTERY_CHANGED batteryLevelBad");
					}
					
					// Bad is sent on every unplugged broadcast at or below the limit, not only on
					// the change into that band, so listeners can get the same notice many times.
					mbBadLevel = true;
					if ( null != mBatteryEventListenerList ) {
						Iterator<BatteryEventListener> iterator = mBatteryEventListenerList.iterator(); 
						while (iterator.hasNext()) {
							BatteryEventListener aBatteryEventListener = iterator.next();
							aBatteryEventListener.batteryLevelBad();
						}						
					}
				}
			} else {
				// Not on battery, mean SUB or AC plugged in
				if (AppConfig.VERBOSE) {
					Log.w("MOBILEBACKUP_SRV", TAG+"onReceive ACTION_BATTERY_CHANGED SUB/ AC plugged");
				}
				// Charging always counts as good whatever the level, and listeners are told so on
				// each broadcast while plugged.
				mbBadLevel = false;
				if ( null != mBatteryEventListenerList ) {
					Iterator<BatteryEventListener> iterator = mBatteryEventListenerList.iterator(); 
					while (iterator.hasNext()) {
						BatteryEventListener aBatteryEventListener = iterator.next();
						aBatteryEventListener.batteryLevelGood();
					}						
				}
			}
		}
	}
	
	/**
	 * @see #mbBadLevel
	 * @return mbBadLevel
	 */
	public static boolean isBatteryLevelBad() {
		// False until an unplugged broadcast at or below the limit arrives; reset by any plugged
		// broadcast or any level above limit + 10.
		return mbBadLevel;
	}
	
	/**
	 * Register event listener
	 * @param a_BatteryEventListener
	 */
	public void registerEventListener(BatteryEventListener a_BatteryEventListener) {
		if (AppConfig.DEBUG) {
			Log.w("MOBILEBACKUP_SRV", TAG+"registerEventListener");	
		}
		if (null !=  mBatteryEventListenerList) {
			if (null !=  a_BatteryEventListener) {
				if (!mBatteryEventListenerList.add(a_BatteryEventListener)) {
					if (AppConfig.DEBUG) {
						Log.e("MOBILEBACKUP_SRV", TAG+"registerEventListener FAILED to add event listener");
					}
				}
			} else {
				if (AppConfig.DEBUG) {
					Log.e("MOBILEBACKUP_SRV", TAG+"registerEventListener FAILED listener null");
				}
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP_SRV", TAG+"setEventListener FAILED mBatteryEventListenerList null");
			}
		}
	}
	
	/** 
	 * unregister event listener, null = all
	 * @param a_BatteryEventListener
	 */
	public void unregisterEventListener(BatteryEventListener a_BatteryEventListener) {
		if (AppConfig.DEBUG) {
			Log.w("MOBILEBACKUP_SRV", TAG+"unregisterEventListener");	
		}
		if (null !=  mBatteryEventListenerList) {
			if (null !=  a_BatteryEventListener) {
				// Removes only the first equal entry; when none matches, remove returns false and
				// the miss is only logged.
				if (!mBatteryEventListenerList.remove(a_BatteryEventListener)) {
					if (AppConfig.DEBUG) {
						Log.e("MOBILEBACKUP_SRV", TAG+"unregisterEventListener FAILED to remove event listener");
					}
				}
			} else {
				// remove all
				mBatteryEventListenerList.clear();			
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP_SRV", TAG+"unregisterEventListener FAILED mBatteryEventListenerList null");
			}
		}		
	}
}
