package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;

import java.util.Map;

/**
 * This abstract class is a base manager.
 */
public abstract class BServiceManager extends BroadcastReceiver
{
	/**
	 * Prefix of the log messages.
	 */
	private static final String TAG = "BServiceManager - ";
	/**
	 * The connectivity manager.
	 */
	private ConnectivityManager	mConnectivityManager;
	/**
	 * The telephony manager.
	 */
	private TelephonyManager	mTelephonyManager;
	/**
	 * The application context.
	 */
	protected Context			mContext;
	
	/**
	 * These error codes are passed to displayUI().
	 */
	protected static final int ERROR_NONETWORK = 0;
	protected static final int ERROR_ROAMING = 1;
	protected static final int ERROR_NOBATTERY = 2;
	protected static final int ERROR_UPDATE = 3;
	
	public void onCreate(IServiceManager serviceManager, Map<String, String> configParams,
			Map<String, ShareObject> a_ShareObjects)
	{
		mContext = serviceManager.getContext();

		mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		mTelephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public void onDestroy()	{	}
	
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * With a null context the managers stay null, and canConnect() then reports ERROR_NONETWORK.
	 */
	public BServiceManager(Context a_Context)
	{
		if (a_Context != null)
		{
			mContext = a_Context;

			mConnectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			mTelephonyManager = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
		}
		else
		{
			if (AppConfig.DEBUG)
			{
				Log.e("MOBILEBACKUP_SRV", TAG + "BServiceManager FAILED null parameter");
			}
		}
	}

	/**
	 * All fields stay null until onCreate() supplies the context.
	 */
	public BServiceManager()	{	}

	/**
	 * Tell if the user is able to connect with mobile data when wifi is off.
	 * 
	 * @return true if user is able to use data connection when wifi are off false if not.
	 */
	protected abstract boolean canConnectWhenWifiOff();

	/**
	 * Tell if the user is able to connect when roaming.
	 * 
	 * @return true if user is able to use data connection while roaming, false if not.
	 */
	protected abstract boolean canConnectWhileRoaming();

	/**
	 * Tell if the user is able to connect when battery of the phone is low.
	 * 
	 * @return true if user is able to use data connection and the battery is low, false if not.
	 */
	protected abstract boolean canConnectWhenBatteryLow();
	
	/**
	 * Tell if the user is able to connect when waiting for update.
	 * 
	 * @return true if user is able to use data connection while waiting for update, false if not.
	 */
	protected abstract boolean canConnectWhileWaitingForUpdate();
	
	/** 
	 * Method to display UI Error to user
	 * 
	 * @param errorType type of the error
	 */
	protected abstract void displayUI(int errorType);
	
	
	/**
	 * Check if the background session can take place or not.
	 * 
	 * @return true if the session can be launched.
	 */
	protected boolean canConnect()
	{
		// Each condition is taken from the subclass policy.
		return canConnect(canConnectWhenWifiOff(), canConnectWhileRoaming(), canConnectWhenBatteryLow(), canConnectWhileWaitingForUpdate());
	}

	/**
	 * Check if the background session can take place or not.
	 * 
	 * @param a_UseDataConnectWhenWifiOff true if the session can be launched without wifi connection.
	 * @param a_DataWhileRoaming true if the data session can be launch while roaming
	 * @param a_DataWithLowBattery
	 * @param a_canConnectWhileWaitingForUpdate 
	 * 
	 */
	protected boolean canConnect( final boolean a_UseDataConnectWhenWifiOff,
			final boolean a_DataWhileRoaming, final boolean a_DataWithLowBattery, boolean a_canConnectWhileWaitingForUpdate)
	{
		// Checks run in order and the first failing one decides. A connected Wi-Fi returns true before the
		// roaming, battery and update checks, which apply only to a connected non-Wi-Fi network.
		if (AppConfig.DEBUG)
		{
			Log.v("MOBILEBACKUP_SRV", TAG + "canConnect");
		}

		// displayUI is called at most once. It is not called at all when there is no active
		// network, Wi-Fi is not connected yet, mobile data is disallowed or the network type is
		// unknown.
		boolean bFlagConnected = false;

		if (mConnectivityManager == null)
		{

			if (AppConfig.DEBUG)
			{
				Log.e("MOBILEBACKUP_SRV", TAG + "canConnect - No ConnectivityManager");
			}
			bFlagConnected = false;
			// Notify UI
			displayUI(ERROR_NONETWORK);
		}
		else
		{
			NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();

			if (networkInfo == null)
			{
				if (AppConfig.DEBUG)
				{
					Log.e("MOBILEBACKUP_SRV", TAG + "canConnect - No ActiveNetworkInfo");
				}
				
				bFlagConnected = false;
			}
			// check we are connected to Wifi
			else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				bFlagConnected = networkInfo.isConnected();

				if (AppConfig.DEBUG)
				{
					Log.v("MOBILEBACKUP_SRV", TAG + "canConnect - NetWork on WIFI");
				}
			}
			else
			{
				if (!a_UseDataConnectWhenWifiOff)
				{
					if (AppConfig.DEBUG)
					{
						Log.v("MOBILEBACKUP_SRV", TAG + "canConnect - No WIFI and no data connection");
					}

					bFlagConnected = false;
				}
				else
				{
					if (!networkInfo.isConnected())
					{
						if (AppConfig.DEBUG)
						{
							Log.v("MOBILEBACKUP_SRV", TAG + "canConnect - NetWork is unavailable");
						}

						bFlagConnected = false;

						// Notify UI
						displayUI(ERROR_NONETWORK);
					}
					else
					{
						int type = mTelephonyManager.getNetworkType();
						if (AppConfig.DEBUG)
						{
							Log.v("MOBILEBACKUP_SRV", TAG + "canConnect - NetWork type " + type);
						}

						// An unknown telephony network type fails without notifying the UI.
						if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN)
						{
							bFlagConnected = false;
							if (AppConfig.DEBUG)
							{
								Log.e("MOBILEBACKUP_SRV", TAG + "canConnect - NetWork type unavailable " + type);
							}
						}
						// prevent if we are roaming
						else if (!a_DataWhileRoaming
								&& (mTelephonyManager != null && mTelephonyManager.isNetworkRoaming()))
						{
							bFlagConnected = false;

							if (AppConfig.DEBUG)
							{
								Log.v("MOBILEBACKUP_SRV", TAG + "canConnect - NetWork is roaming");
							}
							// Notify UI
							displayUI(ERROR_ROAMING);
						}
						else if (!a_DataWithLowBattery && BatteryExManager.isBatteryLevelBad())
						{
							bFlagConnected = false;

							if (AppConfig.DEBUG)
							{
								Log.v("MOBILEBACKUP_SRV", TAG + "canConnect - Battery is low");
							}

							// Notify UI
							displayUI(ERROR_NOBATTERY);
						}
						
						else if (!a_canConnectWhileWaitingForUpdate)
						{
							bFlagConnected = false;

							if (AppConfig.DEBUG)
							{
								Log.v("MOBILEBACKUP_SRV", TAG + "canConnect - Wainting for update");
							}
							// Notify UI
							displayUI(ERROR_UPDATE);
						}
						else
						{
							bFlagConnected = true;

							if (AppConfig.DEBUG)
							{
								Log.v("MOBILEBACKUP_SRV", TAG + "canConnect = true");
							}
						}
					}
				}
			}
		}

		return bFlagConnected;
	}
	
}
