package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;

import java.util.List;
import java.util.Map;

/**
 * This class uses to manage all phone state(network), it also publish the state
 * connected, wifi, roaming to others component
 */
public abstract class BPhoneStateManager extends BroadcastReceiver implements
		IServiceComponent, NetworkManager.NetworkEventListener
{

	/** The tag of class name */
	private static final String TAG = "BPhoneStateManager - ";

	/** ShareObject name for phone state manager */
	public final static String PHONESTATE_SHARE_OBJECT = "PhoneStateShareObject";
	
	
	
	
    public final static String ACTION_SIM_MCC_RESULT = "com.dalvato.service.mobilebackup.simready";

    public final static String ACTION_SIM_READY_RESULT = "com.dalvato.service.mobilebackup.simready";
	
    public final static String MESSAGE_SIM_COUNTRY = "simCountry";    
    
    public final static String MESSAGE_SIM_NUMBER = "simnumber";

    public final static String MESSAGE_SIM_SWAP = "simswap";



	/** intent filter: reset_sim_swap */
	public final static String ACTION_RESET_SIM_SWAP = "com.dalvato.service.mobilebackup.resetsimswap";

	/** intent filter: reset_sim_number */
	public final static String ACTION_RESET_SIM_NUMBER = "com.dalvato.service.mobilebackup.resetsimnumber";

	/** intent filter : check_sim_swap */
	public final static String ACTION_CHECK_SIM_SWAP = "com.dalvato.service.mobilebackup.checksimswap";

    /** intent filter : get_sim_mcc **/
    public final static String ACTION_GET_SIM_MCC   = "com.dalvato.service.mobilebackup.getsimmcc";

	/** intent filter : 3g network activated */
	public final static String ACTION_3G_NETWORK_ACTIVATED = "com.dalvato.service.mobilebackup.3gnetworkactivated";

	/** intent filter : deactivate wifi */
	public final static String ACTION_DEACTIVATE_WIFI = "com.dalvato.service.mobilebackup.deactivatewifi";

	/** intent filter : activate wifi */
	public final static String ACTION_ACTIVATE_WIFI = "com.dalvato.service.mobilebackup.activatewifi";

    public static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

    /** The context of application */
	protected Context mContext;
	
    protected ConnectivityManager mConnectivityManager;
    
    protected boolean mRegistered;

	protected TelephonyManager mTelManager;

	protected WifiManager mWifiManager;
	
	protected boolean mSimMccReady;

	protected String mSimMccMnc;

    protected boolean mSimNumberReady;

    protected boolean mSimSwap;

    protected String mOldSimNumber;

    protected String mSimNumber;

	
	/**
	 * Interface used to interact with other component to get phone state
	 * information
	 */
	public interface PhoneState
	{
		/**
		 * Return true if the phone is connected to a Wifi network
		 * 
		 * @return true if the phone is connected to a Wifi network
		 */
		public boolean getWifi();

		/**
		 * Return the roaming state of the phone
		 * 
		 * @return the roaming state of the phone
		 */
		public boolean getRoaming();

		/**
		 * Return true if the phone is connected to a data network, false
		 * otherwise
		 * 
		 * @return true if the phone is connected to a data network, false
		 *         otherwise
		 */
		public boolean getConnected();
		
		
        public boolean getSimSwapped();

	}

	/**
	 * This class implements the interface PhoneState, used to interact with
	 * others component to get phone state
	 */
	public class PhoneStateShareObject extends ShareObject implements PhoneState
	{

		public PhoneStateShareObject(String a_Id, Object a_Object)
		{
			super(a_Id, a_Object);
		}

		/**
		 * Return true if the phone is connected to a Wifi network
		 * 
		 * @return true if the phone is connected to a Wifi network
		 */
		public boolean getWifi()
		{
			return isWifi();
		}

		/**
		 * Return the roaming state of the phone
		 * 
		 * @return the roaming state of the phone
		 */
		public boolean getRoaming()
		{
			return isRoaming();
		}

		/**
		 * Return true if the phone is connected to a data network, false
		 * otherwise
		 * 
		 * @return true if the phone is connected to a data network, false
		 *         otherwise
		 */
		public boolean getConnected()
		{
			return isConnected();
		}
		
        public boolean getSimSwapped()
        {
            return isSimSwapped();
        }
	}

	/** the phone state Share Object */
	protected PhoneStateShareObject mPhoneStateShareObject;

	
    public static void resetSimNumber(Context a_Context)
    {
        a_Context.sendBroadcast(new Intent(BPhoneStateManager.ACTION_RESET_SIM_NUMBER));
    }
    
    public static void resetSimSwap(Context a_Context)
    {
        a_Context.sendBroadcast(new Intent(BPhoneStateManager.ACTION_RESET_SIM_SWAP));
    }
    
    public static boolean getSimSwap(Context a_Context)
    {
        a_Context.sendBroadcast(new Intent(BPhoneStateManager.ACTION_CHECK_SIM_SWAP));
        return true;
    }
	
    public static void deactivateWifi(Context a_Context)
    {
        a_Context.sendBroadcast(new Intent(BPhoneStateManager.ACTION_DEACTIVATE_WIFI));
    }
    
    public static void activateWifi(Context a_Context)
    {
        a_Context.sendBroadcast(new Intent(BPhoneStateManager.ACTION_ACTIVATE_WIFI));
    }
    
    public static void getSimMCC(Context a_Context)
    {
        a_Context.sendBroadcast(new Intent(BPhoneStateManager.ACTION_GET_SIM_MCC));
    }

	
    
    public static boolean isWifiNetWork(Context a_Context)
    {
        boolean wifi = false;
        
        ConnectivityManager conManager = (ConnectivityManager) a_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager != null)
        {
            NetworkInfo netInfo = conManager.getActiveNetworkInfo();
            if (netInfo != null)
            {
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    wifi = true;
                }
            }
        }
        
        return wifi;
    }

    public static boolean isRoamingNetwork(Context a_Context)
    {
        boolean roaming = false;
        
        TelephonyManager telManager = (TelephonyManager) a_Context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null)
        {
            roaming = telManager.isNetworkRoaming();
        }
        
        return roaming;
    }

	
	/**
	 * This method is called after the component has been instantiated. When
	 * this method is called, the component can do all initializations that
	 * uses/needs other components, like single components or ShareObjects
	 * provided by other components.
	 * 
	 * @param a_ServiceManager
	 *            The master service manager
	 * @param a_ConfigParams
	 *            The configuration parameters
	 * @param a_ShareObjects
	 *            The ShareObject provided by other components
	 */
	public void onCreate(IServiceManager a_ServiceManager,
			Map<String, String> a_ConfigParams,
			Map<String, ShareObject> a_ShareObjects)
	{

		mContext = a_ServiceManager.getContext();

		// register receiver
		IntentFilter filter;
		filter = new IntentFilter(ACTION_GET_SIM_MCC);

		filter.addAction(ACTION_SIM_STATE_CHANGED);
        
        // Sim Number action
        filter.addAction(ACTION_CHECK_SIM_SWAP);     
        filter.addAction(ACTION_RESET_SIM_SWAP);
        filter.addAction(ACTION_RESET_SIM_NUMBER);
        
        // Wifi action
        filter.addAction(ACTION_DEACTIVATE_WIFI);
        filter.addAction(ACTION_ACTIVATE_WIFI);
        
		mContext.registerReceiver(this, filter);
		mRegistered = true;
		

		mWifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);

        mTelManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);

		// register for network
		((IServiceManager) mContext).registerNetworkEvent(this);
		
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Sim Number management
        mOldSimNumber = getPreviousSimNumber();

		// No SIM card
		if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
		{
		    mSimNumberReady = true;
            mSimMccReady = true;
            sendSimMcc(mContext);		    
		}
		// SIM card ready
		else if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_READY)
		{		      
		    // Get the Network operator
	        mSimMccMnc = mTelManager.getSimOperator();
			if (AppConfig.DEBUG)
				Log.v("MOBILEBACKUP_SRV", TAG + "MCC+MNC : " + mSimMccMnc);
			
			// Get the serial number
			mSimNumber = mTelManager.getSimSerialNumber();
			if (mSimNumber != null && mSimNumber.length() > 0)
			{
				// No Swap if first run, we save the SimId
				if ((mOldSimNumber != null) && (mOldSimNumber.length() != 0) && (mSimNumber != null))
				{
					if (!mSimNumber.equalsIgnoreCase(mOldSimNumber))
					{
					    // Set the Sim Swap State to true
					    mSimSwap = true;
					}
				}
				
				// Sim number Ready
				mSimNumberReady = true;
				
				// Save the new Sim number
	            if((mOldSimNumber == null) || (mOldSimNumber.length() == 0))
                {
                    saveSimNumber(mSimNumber);
                }
	            
				// Send the Sim swap result
				sendSimSwap(mContext);
			}
			
			if (debugSimMCC() || ((mSimMccMnc != null) && (mSimMccMnc.length() > 0)))
			{
				// Send the Sim country result
				mSimMccReady = true;
				sendSimMcc(mContext);
			}
		}
				
		mPhoneStateShareObject = new PhoneStateShareObject(PHONESTATE_SHARE_OBJECT, this);
	}


	/**
	 * This method is called after the service has been upgraded, e.g. during
	 * updad, database upgrade or factory settings.
	 * 
	 * @param a_OldVersion
	 *            The old version code of the application.
	 * @param a_NewVersion
	 *            The nex version code of the application.
	 */
	public void onUpgrade(int a_OldVersion, int a_NewVersion)
	{
	}
	
	public void onDestroy()
	{
		close();
	}

	/**
	 * This method is called by the master service to get a ShareObject by id.
	 * 
	 * @return The share object.
	 */
	public ShareObject getShareObject()
	{
		return mPhoneStateShareObject;
	}

	public IBinder onBind(Intent arg0)
	{
		return null;
	}
		
	/**
	 * Close the Phone State manager and unlisten the state change
	 */
	public void close()
	{
		if (AppConfig.VERBOSE)
			Log.d("MOBILEBACKUP_SRV", TAG + "close");
		((IServiceManager) mContext).unregisterNetworkEvent(this);
		if (mRegistered)
		{
			mContext.unregisterReceiver(this);
			mRegistered = false;
		}
	}

	/**
     * Receives intents synchronously from other components. After this method has been
     * called, the object may no longer keep an object reference to the supplied intent.
     *
     * @param a_Context The context in which the component is running.
     * @param a_Intent The intent (Stick intent).
     */
	@Override
	public void onReceive(Context a_Context, Intent a_Intent)
	{
		// Check Sim MCC
        if (a_Intent.getAction().equalsIgnoreCase(ACTION_GET_SIM_MCC))
        {
            if(AppConfig.DEBUG)
                Log.v("MOBILEBACKUP_SRV", TAG + "onReceive GET_SIM_MCC");
            
            if (mSimMccReady)
            {
                sendSimMcc(mContext);
            }
        }
        else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SIM_STATE_CHANGED))
		{
			if(AppConfig.DEBUG)
                Log.v("MOBILEBACKUP_SRV", TAG + "onReceive SIM_STATE_CHANGED");
			
            // No SIM card
            if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
            {
                if(AppConfig.DEBUG)
                    Log.v("MOBILEBACKUP_SRV", TAG + "SIM state absent");
                    
                mSimNumberReady = true;
                mSimMccReady = true;
                // Send the Sim country result
                sendSimMcc(mContext);
            }
            // SIM card ready
            else if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_READY)
            {
    			if (!mSimNumberReady)
    			{
                    // Get the serial number
                    mSimNumber = mTelManager.getSimSerialNumber();
                    if(AppConfig.DEBUG)
                        Log.v("MOBILEBACKUP_SRV", TAG + "SIM serial number: " + mSimNumber);
                        
                    if (mSimNumber != null && mSimNumber.length() > 0)
                    {
                        // Number's Sim is ready
                        mSimNumberReady = true;

                        // Check if the serial number have changed       
                        if (mOldSimNumber != null && mOldSimNumber.length() != 0)
                        {
                            if(!mSimNumber.equalsIgnoreCase(mOldSimNumber))
                            {
                                // The Sim Swap is true
                                mSimSwap = true;
                            }
                        }
                        
                        // Save the new Sim number
                        if((mOldSimNumber == null) || (mOldSimNumber.length() == 0))
                        {
                            saveSimNumber(mSimNumber);
                        }
                        
                        // Send the Sim swap result
                        sendSimSwap(mContext);
                    }
    			}
    			if (!mSimMccReady)
    			{
                    // Get the Network operator
                    mSimMccMnc = mTelManager.getSimOperator();
                    if(AppConfig.DEBUG)
                        Log.v("MOBILEBACKUP_SRV", TAG + "MCC+MNC: " + mSimMccMnc);
                    
                   if ((mSimMccMnc != null) && (mSimMccMnc.length() > 0))
                   {
                        mSimMccReady = true;
                       // Send the Sim country result
                       sendSimMcc(mContext);
                   }
    			}
            }
		}
        else if (a_Intent.getAction().equalsIgnoreCase(ACTION_CHECK_SIM_SWAP))
        {
            
            if (AppConfig.VERBOSE)
                Log.v("MOBILEBACKUP_SRV", "PhoneStateManager onReceive ACTION_CHECK_SIM_SWAP");
        
            if(mSimNumberReady)
            {
                sendSimSwap(mContext);
            }
        
        }
        else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESET_SIM_SWAP))
        {
            // reset check_sim flasg and update the serial number
            mSimSwap = false;
            saveSimNumber(mSimNumber);
        }
        else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESET_SIM_NUMBER))
        {
            // Reset the Sim number
            saveSimNumber("");
        }
        else if (a_Intent.getAction().equalsIgnoreCase(ACTION_DEACTIVATE_WIFI))
        {
            deactvateWifi();
        }
        else if (a_Intent.getAction().equalsIgnoreCase(ACTION_ACTIVATE_WIFI))
        {
            actvateWifi();
        }        
	}

    /**
     * Return true if the phone is connected to a data network, false otherwise
     * 
     * @return true if the phone is connected to a data network, false otherwise
     */
    private boolean isConnected()
    {
        boolean connected = true;
        if(mConnectivityManager == null)
        {
            connected = false;
        }
        else
        {
            // Get the Active Network Info
            NetworkInfo aNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (aNetworkInfo == null)
            {
                if (AppConfig.DEBUG)
                    Log.v("MOBILEBACKUP_SRV", TAG + "canLaunchSync - No ActiveNetworkInfo");
                connected = false;
            }
            // Is the Network available ?
            else if (!aNetworkInfo.isConnected())
            {
                if (AppConfig.DEBUG)
                    Log.v("MOBILEBACKUP_SRV", TAG + "canLaunchSync - NetWork is unavailable");
                connected = false;
            }
        }
        
        return connected;
    }
	
    /**
     * Return the roaming state of the phone
     * 
     * @return the roaming state of the phone
     */
    private boolean isRoaming()
    {
        return mTelManager.isNetworkRoaming();
    }

    /**
     * Return true if the phone is connected to a Wifi network
     * 
     * @return true if the phone is connected to a Wifi network
     */
    private boolean isWifi()
    {
        boolean wifi = false;
        if (mConnectivityManager != null)
        {
            NetworkInfo aNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (aNetworkInfo != null)
            {
                if (aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    wifi = true;
                }
            }
        }
        return wifi;
    }

	protected boolean isSimSwapped()
	{
		return (mSimNumberReady & mSimSwap);
	}
	
    protected void sendSimSwap(Context a_Context)
    {
        mContext.sendBroadcast(new Intent(ACTION_SIM_READY_RESULT).putExtra(MESSAGE_SIM_SWAP,
                mSimSwap));
    }	
    
    
    protected void deactvateWifi()
    {
        mWifiManager.setWifiEnabled(false);
        wifiDeactivationDone();
    }
    
    protected void actvateWifi()
    {
        mWifiManager.setWifiEnabled(true);
        wifiActivationDone();
    }
	
    
    /**
     * This method retrieves a list of SQLite database components. The master
     * service will update the database to the maximum version number of all the
     * registered components and then call every component in the list for its
     * onUpgrade method with the old version number as parameter.
     * 
     * @return The list of database components or null (optional)
     */
    public List<IDatabaseComponent> getDatabaseComponents()
    {
        return null;
    }

    /**
     * This method is called by the master service start method. This method
     * will only be called if this component is also a SERVICE component. The
     * onCreate method will always be called first.
     * 
     * @param a_Params
     *            Non-null if delivered by the system.
     */
    public void onStart(Bundle a_Params)
    {
        
    }

    /**
     * This method is called by the master service start method to find out
     * whether a SERVICE component has already been started. This method will
     * only be called if this component is also a SERVICE component.
     * 
     * @return True if the component is started, false otherwise.
     */
    public boolean isStarted()
    {
        // Always return true because we don't want for the moment to manage the 
        // state of the BPhoneStateManager
        return true;
    }

    /**
     * Called when a network is connected. Broadcasts an intent if the active
     * network is a mobile (3G) network.
     */
    public void networkConnected()
    {
        // Notify when the active network is a mobile one
        if (mConnectivityManager != null)
        {
            NetworkInfo aNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if( aNetworkInfo != null)
            {
                if (aNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                {
                    if (AppConfig.DEBUG)
                        Log.v("MOBILEBACKUP_SRV", TAG + "MyPhoneStateListener.onDataConnectionStateChanged 3G network activated");
                    
                    mContext.sendBroadcast(new Intent(ACTION_3G_NETWORK_ACTIVATED));
                }
            }
        }
    }

    /**
     * Called when the network is disconnected.
     */
    public void networkDisConnected()
    {
    }

    /**
     * Called when the network has switched; handled as a new connection.
     */
    public void networkSwitch()
    {
        networkConnected();
    }
	
    /**
     * Debug the SimMCC
     * @return true to publish the Sim MCC even if the operator is empty
     */
    protected abstract boolean debugSimMCC();
    
    
    /**
     * Get the Previous Sim number
     * @return the previously saved Sim number
     */
    protected abstract String getPreviousSimNumber();
    
    
    /**
     * Wifi deactivation done
     */
    protected abstract void wifiDeactivationDone();
    
    
    /**
     * Wifi activation done
     */
    protected abstract void wifiActivationDone();
    
    
    /**
     * Send the SimCountry
     * @param a_Context
     */
    protected abstract void sendSimMcc(Context a_Context);    
    
    /**
     * Save the sim Number
     * @param a_SimNumber
     */
    protected abstract void saveSimNumber(String a_SimNumber);

}
