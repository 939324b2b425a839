/*
 * Watches connectivity broadcasts and tells listeners when a network comes up, goes down, or is
 * replaced by another network type. open() and close() register and unregister this receiver with
 * the context, and close() also clears every listener. onReceive() compares each broadcast's
 * network type with the last type it recorded, which starts at -1, and chooses the event from that
 * comparison and the network's connected state. The listener list and the recorded type are plain,
 * unsynchronized fields.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class allow to observer connectivity changes, once network connected, disconnected or switched send to listener this event  
 */
public class NetworkManager extends BroadcastReceiver {

	private static final String TAG = "NetworkManager - ";
	
	private final Context 							mContext;
	/**
	 * Fetched once in the constructor; onReceive uses it only as a presence check and reads the
	 * network details from the broadcast extra instead.
	 */
	public ConnectivityManager						mConnectivityManager;
	private final IntentFilter 						mIntentFilterConnectivitChanged =  new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	/**
	 * Listeners in registration order; null is refused on add, and a listener added twice is
	 * notified twice.
	 */
	private List<NetworkEventListener				>mNetworkEventListenerList   =  null ;
	/**
	 * Type from NetworkInfo.getType() of the last network seen; -1 means none yet, so the first
	 * connected broadcast is reported as a connection rather than a switch.
	 */
	private int 									miCurrentNetworkType = -1 ; 
	
	public interface NetworkEventListener {

		/*
		 * Notify when connectivity switch between different network type-> tcpip-mobile, tcpip-wifi, tcpip-wimax, ... 
		 */
		void networkSwitch();
		
		/*
		 * Notify when connectivity network i.e tcpip network connected on one of the type -> tcpip network.CONNECTED 
		 */
		void networkConnected();
	
		/*
		 * Notify when the current network type is no longer connected
		 */
		void networkDisConnected();
	}
	
	public NetworkManager(Context a_Context) {
		if (AppConfig.VERBOSE) {
			Log.d("MOBILEBACKUP_SRV", TAG+"constructor");
		}
		mContext = a_Context;
		mConnectivityManager     = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);		
		mNetworkEventListenerList   =  new ArrayList<NetworkEventListener>();		
	}
	
	/**
	 * open the connectivity broadcast 
	 */
	public void open() {
		if (AppConfig.DEBUG) {
			Log.v("MOBILEBACKUP_SRV", TAG+"open");
		}
		if (null != mContext) {
			
			mContext.registerReceiver(this, mIntentFilterConnectivitChanged);			
		} else {
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP_SRV", TAG+"open mContext null");
			}
		}			
	}
	
	/**
	 * close the connectivity broadcast 
	 */
	public void close() {
		
		if (AppConfig.DEBUG) {
			Log.v("MOBILEBACKUP_SRV", TAG+"close");
		}
		if (null !=  mContext) {
			// Must follow a matching open(); the platform throws IllegalArgumentException for a
			// receiver that is not registered.
			mContext.unregisterReceiver(this);
		} else {
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP_SRV", TAG+"close mContext null");
			}
		}
		// Null clears all listeners, so they must register again before a later open() will notify
		// them.
		unregisterEventListener(null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(Context a_Context, Intent a_Intent) {
		if (AppConfig.DEBUG) {
			Log.d("MOBILEBACKUP_SRV", TAG+"onReceive "+a_Intent.toString());	
		}

		if (a_Intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
			
			if (AppConfig.DEBUG) {
				Log.d("MOBILEBACKUP_SRV", TAG+"onReceive ConnectivityManager.CONNECTIVITY_ACTION");	
			}
			if (null != mConnectivityManager) {
				// The details describe the network the broadcast is about, which need not be the
				// active network.
				NetworkInfo oNetworkInfo = (NetworkInfo) a_Intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				int iNetworkInfoType = oNetworkInfo.getType();
				if (AppConfig.DEBUG) {
					Log.d("MOBILEBACKUP_SRV", TAG+"onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetworkInfoType"+iNetworkInfoType);	
				}
				// Traced from the start (-1): WIFI connected gives networkConnected and records
				// WIFI; MOBILE connected gives networkSwitch and records MOBILE; MOBILE
				// disconnected is the same type and gives networkDisConnected; WIFI disconnected
				// while MOBILE is recorded is a different type and not connected, so no event is
				// sent, but WIFI becomes the recorded type.
				if (miCurrentNetworkType != iNetworkInfoType) {
					if (AppConfig.DEBUG) {
						Log.d("MOBILEBACKUP_SRV", TAG+"onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetwork not same network as previous");
					}
					
					if(oNetworkInfo.isConnected()) {
						// -1 holds only before the first broadcast; afterwards every type change
						// that arrives connected counts as a switch.
						if (miCurrentNetworkType != -1) {
							// We switch between two network type
							if (AppConfig.DEBUG) {
								Log.i("MOBILEBACKUP_SRV", TAG+"onReceive update CurrentNetworkType "+miCurrentNetworkType);	
							}					
							if ( null != mNetworkEventListenerList) {
								Iterator<NetworkEventListener> iterator = mNetworkEventListenerList.iterator(); 
								while ( iterator.hasNext() ) {
									NetworkEventListener aNetworkEventListener = iterator.next();
									aNetworkEventListener.networkSwitch();
									
								}						
							}	
						} else {
							if (AppConfig.DEBUG) {
								Log.d("MOBILEBACKUP_SRV", TAG+"onReceive ConnectivityManager.CONNECTIVITY_ACTION miCurrentNetworkType == -1");	
							}

							if ( null != mNetworkEventListenerList) {
								Iterator<NetworkEventListener> iterator = mNetworkEventListenerList.iterator(); 
								while ( iterator.hasNext() ) {
									NetworkEventListener aNetworkEventListener = iterator.next();
									aNetworkEventListener.networkConnected();
								}						
							}
						}
					}
					else
					{
						if (AppConfig.DEBUG) {
							Log.d("MOBILEBACKUP_SRV", TAG+"onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetwork not same network as previous and NOT connected");
						}
					}
					// Recorded even when not connected, so a later connected broadcast of this
					// same type takes the same-type branch and fires networkConnected, not
					// networkSwitch.
					miCurrentNetworkType = iNetworkInfoType;
				} else {
					// Same-type broadcasts report the state each time, so repeated connected
					// broadcasts notify listeners repeatedly.
					if (oNetworkInfo.isConnected()) {
						if (AppConfig.DEBUG) {
							Log.w("MOBILEBACKUP_SRV", TAG+"onReceive oNetworkInfo Connected()");
						}
						if ( null != mNetworkEventListenerList) {
							Iterator<NetworkEventListener> iterator = mNetworkEventListenerList.iterator(); 
							while ( iterator.hasNext() ) {
								NetworkEventListener aNetworkEventListener = iterator.next();
								aNetworkEventListener.networkConnected();
							}						
						}
					} else {
						if (AppConfig.DEBUG) {
							Log.w("MOBILEBACKUP_SRV", TAG+"onReceive oNetworkInfo NOT Connected()");
						}
						if ( null != mNetworkEventListenerList) {
							Iterator<NetworkEventListener> iterator = mNetworkEventListenerList.iterator(); 
							while ( iterator.hasNext() ) {
								NetworkEventListener aNetworkEventListener = iterator.next();
								aNetworkEventListener.networkDisConnected();							
							}						
						}
					}
				}
			} else {
				if (AppConfig.DEBUG) {
					Log.e("MOBILEBACKUP_SRV", TAG+"onReceive ConnectivityManager.CONNECTIVITY_ACTION create ConnectivityManager fail");	
				}
	
			}
		}
	}
	
	/**
	 * register event listener 
	 * @param a_NetworkEventListener
	 */
	public void registerEventListener(NetworkEventListener a_NetworkEventListener) {
		if (AppConfig.DEBUG) {
			Log.w("MOBILEBACKUP_SRV", TAG+"registerEventListener");	
		}
		if ( null !=  mNetworkEventListenerList ) {
			if ( null !=  a_NetworkEventListener ) {
				if ( !mNetworkEventListenerList.add(a_NetworkEventListener)) {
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
	 * unregister event listener, if null remove all
	 * @param a_NetworkEventListener
	 */
	public void unregisterEventListener(NetworkEventListener a_NetworkEventListener) {
		if (AppConfig.DEBUG) {
			Log.w("MOBILEBACKUP_SRV", TAG+"unregisterEventListener");	
		}
		if (null !=  mNetworkEventListenerList) {
			if (null !=  a_NetworkEventListener) {
				// Removes only the first equal entry; a miss makes remove return false and is only
				// logged.
				if (!mNetworkEventListenerList.remove(a_NetworkEventListener)) {
					if (AppConfig.DEBUG) {
						Log.e("MOBILEBACKUP_SRV", TAG+"unregisterEventListener FAILED to remove event listener");
					}
				}
			} else {
				// remove all
				mNetworkEventListenerList.clear();			
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.e("MOBILEBACKUP_SRV", TAG+"unregisterEventListener FAILED mBatteryEventListenerList null");
			}
		}		
	}
}
