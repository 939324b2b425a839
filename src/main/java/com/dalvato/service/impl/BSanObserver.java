package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;

import java.util.List;
import java.util.Map;

public abstract class BSanObserver extends BroadcastReceiver implements
        IServiceComponent
{

    /** The tag of class name */
    private static final String TAG = "BSanObserver - ";

    private static final String ACTION = "android.provider.Telephony.WAP_PUSH_RECEIVED";

    private static final String TYPE = "application/vnd.syncml.ds.notification";

    private boolean mRegistered;

    private BSanParser mSanParser;

    protected Context mContext;

    /**
     * This method is called after the component has been instantiated. When this method is called,
     * the component can do all initializations that uses/needs other components, like single
     * components or ShareObjects provided by other components.
     * 
     * @param a_ServiceManager The master service manager
     * @param a_ConfigParams The configuration parameters
     * @param a_ShareObjects The ShareObject provided by other components
     */
    @Override
    public void onCreate(IServiceManager a_ServiceManager, Map<String, String> a_ConfigParams,
            Map<String, ShareObject> a_ShareObjects)
    {
        mContext = a_ServiceManager.getContext();
        registerContentObserver();
    }

    /**
     * This method is called after the service has been upgraded, e.g. during updad, database
     * upgrade or factory settings.
     * 
     * @param a_OldVersion The old version code of the application.
     * @param a_NewVersion The nex version code of the application.
     */
    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion)
    {
    }

    /**
     * This method is called to shutdown the component.
     */
    @Override
    public void onDestroy()
    {
        close();
    }

    /**
     * This method is called by the master service to get a ShareObject by name. This method
     * typically returns a ShareObject of a singleton that is registered under the given name.
     * 
     * @return The share object.
     */
    @Override
    public ShareObject getShareObject()
    {
        return null;
    }

    //
    // Implementation of the IServiceComponent interface
    //

    /**
     * Called when the component is bound.
     * 
     * @param a_Intent The original intent used to access the service.
     * @return Null as there are no service interfaces.
     */
    public IBinder onBind(Intent a_Intent)
    {
        return null;
    }

    public List<IDatabaseComponent> getDatabaseComponents()
    {
        return null;
    }

    public void onStart(Bundle a_Params)
    {
    }

    public boolean isStarted()
    {
        return true;
    }

    protected void registerContentObserver()
    {
        if (AppConfig.DEBUG)
            Log.d("MOBILEBACKUP_SRV", TAG + "registerContentObserver");
        
        try
        {
            IntentFilter aIntentFilter = new IntentFilter(ACTION, TYPE);

            mContext.registerReceiver(this, aIntentFilter);
            mRegistered = true;
        }
        // This error is launched if the MIME type is not correctly set
        catch (IntentFilter.MalformedMimeTypeException e)
        {
            if (AppConfig.DEBUG)
            {
                Log.d("MOBILEBACKUP_SRV", TAG + "registerContentObserver Exception ", e);
            }
        }
    }

    protected void unregisterContentObserver()
    {
        if (mRegistered)
        {
            mContext.unregisterReceiver(this);
            mRegistered = false;
        }

    }

    public void close()
    {
        unregisterContentObserver();
    }

    /**
     * Receives intents synchronously from other components. After this method has been called, the
     * object may no longer keep an object reference to the supplied intent.
     * 
     * @param a_Context The context in which the component is running.
     * @param a_Intent The intent (Stick intent).
     */
    public void onReceive(Context a_Context, Intent a_Intent)
    {
        if (AppConfig.DEBUG)
            Log.v("MOBILEBACKUP_SRV", TAG + "onReceive =" + a_Intent.describeContents());

        if (AppConfig.DEBUG)
            Log.v("MOBILEBACKUP_SRV", TAG + "a_Intent.getAction() =" + a_Intent.getAction());

        if (AppConfig.DEBUG)
            Log.v("MOBILEBACKUP_SRV", TAG + "a_Intent.getType() =" + a_Intent.getType());

        if (a_Intent.getAction().equals(ACTION) && a_Intent.getType().equals(TYPE))
        {
            // store the received encoded wap push data
            byte[] aData = a_Intent.getByteArrayExtra("data");

            // parse the notification
            if (aData != null && aData.length > 0)
            {
                mSanParser = new BSanParser();
                mSanParser.parse(aData);

                // launch the synchronization with parameters received
                if (mSanParser.Error == BSanParser.SMS_ERR_NONE
                        && mSanParser.SyncParams != null && mSanParser.SyncParams.length > 0)
                {
                    launchSync(mSanParser.SyncParams);
                }
            }
            else if (AppConfig.DEBUG)
                Log.v("MOBILEBACKUP_SRV", TAG + "no data");
        }
    }

    /**
     * Lauch the Synchronisation
     * @param a_SyncParams
     */
    protected abstract void launchSync(BSanParser.TSyncParam[] a_SyncParams);
}
