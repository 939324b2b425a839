/*
 * Turns telephony events into roaming notifications for the rest of the service. The constructor
 * builds the listener list and the share object. onCreate takes the context and TelephonyManager
 * from the service manager and builds the phone state listener. onStart then subscribes it through
 * open, and onDestroy unsubscribes it through close. So onCreate must run before open, which
 * relies on both fields it sets. Other components reach the list through the share object returned
 * by getShareObject. When a data connection comes up, the roaming state and the subclass
 * preference hooks choose which callbacks run and whether ACTION_DATA_CONNECTION_CHANGED is
 * broadcast.
 */
package com.dalvato.service.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BPhoneCallManager extends BAbstractServiceComponent {
    /*---------------------------------------------------------------------------*
     * CONSTANTS
     *---------------------------------------------------------------------------*/

    /**
     * Tag for debug
     */
    private static final String TAG = "BPhoneCallManager - ";

    /**
     * Action broadcast when a data connection is established while roaming
     */
    public static final String ACTION_DATA_CONNECTION_CHANGED = "com.dalvato.sync.client.mobilebackup.dataconnection";

    /**
     * Name for phone call ShareObject
     */
    public static final String PHONECALL_SHARE_OBJECT = "PhoneCallShareObject";

    /*---------------------------------------------------------------------------*
     * Interface: PhoneCallEventListener
     *---------------------------------------------------------------------------*/
    public interface PhoneCallEventListener {

        /**
         * Called when a data connection is established while the network is
         * roaming.
         */
        void roamingEnabled();

        /**
         * Called when sync while roaming is not allowed and the roaming popup
         * has not been validated.
         */
        void disableServiceWhileRoaming();

        /**
         * Called when a data connection is established while the network is
         * not roaming.
         */
        void roamingDisabled();
    }

    /**
     * Call manager register interface
     * 
     */
    public interface PhoneCallEventRegister {
        /**
         * Adds to the list owned by the outer manager; no duplicate check is made, so a listener
         * registered twice is called twice per event.
         */
        void registerEventListener(PhoneCallEventListener aPhoneCallEventListener);

        /**
         * Passing null removes every registered listener instead of one.
         */
        void unregisterEventListener(PhoneCallEventListener aPhoneCallEventListener);
    }

    /*---------------------------------------------------------------------------*
     * CLASS: PhoneCallShareObject
     *---------------------------------------------------------------------------*/
    /**
     * Class used to share object - ShareObject definition
     * 
     * 
     */
    private class PhoneCallShareObject extends ShareObject implements PhoneCallEventRegister {
        /**
         * ShareObject constructor
         * 
         * @param name
         *            ShareObject name
         */
        public PhoneCallShareObject(String name, Object object) {
            super(name, object);
        }

        /**
         * Register an event listener. This <code>PhoneCallEventListener</code>
         * will be called back on event.
         * 
         * @param aPhoneCallEventListener
         *            <code>PhoneCallEventListener</code>
         */
        public void registerEventListener(PhoneCallEventListener aPhoneCallEventListener) {
            // Listeners must not register from inside a callback: the dispatch loops use for-each
            // over an ArrayList, which throws ConcurrentModificationException if the list changes
            // mid-iteration.
            if (AppConfig.DEBUG)
                Log.w("MOBILEBACKUP_SRV", "BPhoneCallManager - registerEventListener");

            // The list is created in the manager's constructor, so this branch only matters if a
            // subclass sets the field to null.
            if (mPhoneCallEventListenerList != null) {
                if (aPhoneCallEventListener != null) {
                    if (!mPhoneCallEventListenerList.add(aPhoneCallEventListener))
                        if (AppConfig.DEBUG)
                            Log.e("MOBILEBACKUP_SRV",
                                    TAG + "registerEventListener FAILED to add event listener");
                } else if (AppConfig.DEBUG) {
                    Log.e("MOBILEBACKUP_SRV", TAG + "registerEventListener FAILED listener null");
                }
            } else {
                if (AppConfig.DEBUG)
                    Log.e("MOBILEBACKUP_SRV", TAG + "setEventListener FAILED mBatteryEventListenerList null");
            }
        }

        /**
         * Unregister an Event Listener, or all of them when null is given
         * 
         * @param aPhoneCallEventListener
         *            The <code>PhoneCallEventListener</code> to unregister.
         */
        public void unregisterEventListener(PhoneCallEventListener aPhoneCallEventListener) {
            if (AppConfig.DEBUG)
                Log.w("MOBILEBACKUP_SRV", "BPhoneCallManager - unregisterEventListener");

            if (mPhoneCallEventListenerList != null) {
                if (aPhoneCallEventListener != null) {
                    // ArrayList.remove drops only the first matching entry and returns false when
                    // the listener was never added; a listener added twice needs two calls.
                    if (!mPhoneCallEventListenerList.remove(aPhoneCallEventListener))
                        if (AppConfig.DEBUG)
                            Log.e("MOBILEBACKUP_SRV", TAG + "unregisterEventListener FAILED to remove event listener");
                } else {
                    // Null means unregister everyone, as documented on the interface.
                    mPhoneCallEventListenerList.clear();
                }
            } else {
                if (AppConfig.DEBUG)
                    Log.e("MOBILEBACKUP_SRV", TAG + "unregisterEventListener FAILED mBatteryEventListenerList null");
            }
        }
    }

    /*---------------------------------------------------------------------------*
     * CLASS: MyPhoneStateListener
     *---------------------------------------------------------------------------*/
    protected class MyPhoneStateListener extends PhoneStateListener {
        /**
         * Set to true when a call starts ringing; nothing in this class reads or clears it, so any
         * use belongs to subclasses.
         */
        protected boolean m_bStartEndCallActivity = false;

        /**
         * Only logs; open does not subscribe to call forwarding events, so this registration never
         * delivers them.
         */
        public void onCallForwardingIndicatorChanged(boolean a_Cfi) {
            if (AppConfig.DEBUG)
                Log.v("MOBILEBACKUP_SRV", "MyPhoneStateListener.onCallForwardingIndicatorChanged = " + a_Cfi);
        }

        /**
         * Only the ringing state changes any state here; idle and off-hook are only logged.
         */
        public void onCallStateChanged(int a_State, String incomingNumber) {
            if (AppConfig.DEBUG)
                Log.v("MOBILEBACKUP_SRV", "MyPhoneStateListener.onCallStateChanged = " + a_State);
            switch (a_State) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (AppConfig.DEBUG)
                    Log.v("MOBILEBACKUP_SRV", "MyPhoneStateListener.onCallStateChanged CALL_STATE_IDLE incomingNumber"
                            + incomingNumber);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                if (AppConfig.DEBUG)
                    Log.v("MOBILEBACKUP_SRV",
                            "MyPhoneStateListener.onCallStateChanged CALL_STATE_RINGING incomingNumber "
                                    + incomingNumber);
                m_bStartEndCallActivity = true;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (AppConfig.DEBUG)
                    Log.v("MOBILEBACKUP_SRV", "MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK" + incomingNumber);

                break;

            }
        }

        /**
         * Only logs, and is not in the subscription mask used by open.
         */
        public void onCellLocationChanged(CellLocation a_Location) {
            if (AppConfig.DEBUG)
                Log.v("MOBILEBACKUP_SRV", "MyPhoneStateListener.onCellLocationChanged = " + a_Location.toString());
        }

        /**
         * Not in the subscription mask used by open, so this registration does not deliver data
         * activity events.
         */
        public void onDataActivity(int a_Direction) {
            if (AppConfig.DEBUG)
                Log.v("MOBILEBACKUP_SRV", "MyPhoneStateListener.onDataActivity = " + a_Direction);
        }

        /**
         * Only DATA_CONNECTED triggers work; disconnected and suspended are only logged.
         */
        public void onDataConnectionStateChanged(int a_State) {
            if (AppConfig.DEBUG)
                Log.v("MOBILEBACKUP_SRV", "MyPhoneStateListener.onDataConnectionStateChanged = " + a_State);

            if (a_State == TelephonyManager.DATA_DISCONNECTED) {
                if (AppConfig.DEBUG)
                    Log.v("MOBILEBACKUP_SRV", "MyPhoneStateListener.onDataConnectionStateChanged DATA_DISCONNECTED");
            } else if (a_State == TelephonyManager.DATA_CONNECTED) {
                if (AppConfig.DEBUG)
                    Log.v("MOBILEBACKUP_SRV", "MyPhoneStateListener.onDataConnectionStateChanged DATA_CONNECTED");

                // Roaming cases: with sync allowed and don't-prompt off, listeners get
                // roamingEnabled and then the broadcast goes out. With sync allowed and
                // don't-prompt on, only roamingEnabled runs. With sync disallowed and the popup
                // validated, only roamingEnabled runs. With sync disallowed and the popup not
                // validated, roamingEnabled runs, then the broadcast, then
                // disableServiceWhileRoaming.
                if (mTelManager.isNetworkRoaming()) {
                    // Inform listeners that network roaming is enabled
                    if (null != mPhoneCallEventListenerList) {
                        // roamingEnabled is sent before any preference is checked, so listeners
                        // get it on every roaming connection.
                        for (PhoneCallEventListener aPhoneCallEventListener : mPhoneCallEventListenerList) {
                            aPhoneCallEventListener.roamingEnabled();
                        }
                    }

                    // Sync while roaming is allowed: broadcast unless the user chose not to be prompted
                    if (isSyncWhileRoaming(mContext)) {
                        // The don't-prompt preference is consulted only when sync while roaming is
                        // allowed.
                        if (!isRoamingPopupDontPrompt(mContext)) {
                            // Broadcast the data connection change
                            mContext.sendBroadcast(new Intent(BPhoneCallManager.ACTION_DATA_CONNECTION_CHANGED));
                        }
                    } else {
                        /*
                         * Sync while roaming is not allowed and the roaming
                         * popup has not been validated
                         */
                        if (!isRoamingPopupValidated(mContext)) {
                            // The broadcast is sent before listeners are told to disable the
                            // service, so receivers see it first.
                            mContext.sendBroadcast(new Intent(BPhoneCallManager.ACTION_DATA_CONNECTION_CHANGED));

                            // Ask listeners to disable the service while roaming
                            if (mPhoneCallEventListenerList != null) {
                                for (PhoneCallEventListener aPhoneCallEventListener : mPhoneCallEventListenerList) {
                                    aPhoneCallEventListener.disableServiceWhileRoaming();
                                }
                            }

                        }
                    }
                } else {
                    /*
                     * Phone is not roaming
                     */
                    setRoamingPopupValidated(mContext, false);
                    // The validation flag is reset just before this, so the next roaming
                    // connection treats the popup as unvalidated again when roaming sync is off.
                    if (mPhoneCallEventListenerList != null) {
                        for (PhoneCallEventListener aPhoneCallEventListener : mPhoneCallEventListenerList) {
                            aPhoneCallEventListener.roamingDisabled();
                        }
                    }
                }

            } else if (a_State == TelephonyManager.DATA_SUSPENDED) {
                // Suspension is only logged; listeners are not told, so they keep the last roaming
                // state they received.
                if (AppConfig.DEBUG)
                    Log.v("MOBILEBACKUP_SRV", "MyPhoneStateListener.onDataConnectionStateChanged DATA_SUSPENDED");
            }

        }
    }

    /*---------------------------------------------------------------------------*
     * VARIABLES
     *---------------------------------------------------------------------------*/

    /**
     * Phone call event listener list
     */
    protected List<PhoneCallEventListener> mPhoneCallEventListenerList = null;

    /**
     * Call manager share Object
     */
    private PhoneCallShareObject mPhoneCallShareObject = null;

    /**
     * TelephonyManager
     */
    protected TelephonyManager mTelManager;

    /**
     * MyPhoneStateListener is a custom PhoneStateListener
     */
    protected MyPhoneStateListener mPhoneStateListener;

    /**
     * Context
     */
    protected Context mContext;

    /**
     * Check if the component is started or not
     */
    private boolean mbStarted = false;

    /*---------------------------------------------------------------------------*
     * Methods implementation
     *---------------------------------------------------------------------------*/

    public BPhoneCallManager() {
        if (AppConfig.VERBOSE)
            Log.d("MOBILEBACKUP_SRV", TAG + "constructor");

        // Created here rather than in onCreate, so listeners can register through the share object
        // before the component is created.
        mPhoneCallEventListenerList = new ArrayList<PhoneCallEventListener>();
        // The share object carries this manager as its payload under the PHONECALL_SHARE_OBJECT
        // name, and its register methods act on this manager's list.
        mPhoneCallShareObject = new PhoneCallShareObject(PHONECALL_SHARE_OBJECT, this);
    }

    /**
     * The configuration and share object maps are not used; only the context is taken from the
     * service manager.
     */
    public void onCreate(IServiceManager serviceManager, Map<String, String> configParams,
            Map<String, ShareObject> shareObjects) {
        if (AppConfig.VERBOSE)
            Log.d("MOBILEBACKUP_SRV", TAG + "onCreate");

        // Get context
        mContext = serviceManager.getContext();

        // This TelephonyManager is later used for both subscription and the isNetworkRoaming check
        // in the data connection callback.
        mTelManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Goes through an overridable method so a subclass can supply its own MyPhoneStateListener
        // subclass.
        createPhoneStateListener();
    }

    /**
     * Intentionally empty; the component keeps no stored data to migrate.
     */
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    /*---------------------------------------------------------------------------*
     * IServiceLifeCycle
     *---------------------------------------------------------------------------*/

    /**
     * onStart
     */
    public void onStart(Bundle a_Params) {
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV", TAG + "onStart");
        }

        // Starting is just subscribing; open does all the work.
        open();
    }

    /**
     * isStarted
     */
    public boolean isStarted() {
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP_SRV", TAG + "isStarted mbStarted " + mbStarted);
        }
        // True from open until close; it reports only what this component set, not whether the
        // system accepted the subscription.
        return mbStarted;
    }

    /**
     * onDestroy
     */
    public void onDestroy() {
        if (AppConfig.VERBOSE)
            Log.d("MOBILEBACKUP_SRV", TAG + "onDestroy");
        // Destroying only unsubscribes; registered listeners stay in the list.
        close();
    }

    public void close() {
        if (AppConfig.VERBOSE)
            Log.d("MOBILEBACKUP_SRV", TAG + "close");

        // LISTEN_NONE stops all callbacks to this listener; the reference is then dropped, so
        // onCreate must run again to build a new listener.
        if (mPhoneStateListener != null) {
            mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
        }
        // Cleared even when no listener was subscribed, so isStarted reports false after any
        // close.
        mbStarted = false;
    }

    public void open() {
        if (AppConfig.VERBOSE)
            Log.d("MOBILEBACKUP_SRV", TAG + "begin open");

        // The flag is set before subscribing. The mask covers service state, call state and data
        // connection state only, so the cell location, data activity and call forwarding handlers
        // are not triggered by this registration.
        mbStarted = true;
        // Listen Phone state
        mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

        if (AppConfig.VERBOSE)
            Log.d("MOBILEBACKUP_SRV", TAG + "end open ");
    }

    /*---------------------------------------------------------------------------*
     * Methods
     *---------------------------------------------------------------------------*/
    /**
     * Init the PhoneStateListener
     */
    protected void createPhoneStateListener() {
        // Protected so subclasses can return an extended listener; it must be called before open,
        // which subscribes whatever this field holds.
        mPhoneStateListener = new MyPhoneStateListener();
    }

    /**
     * Retrieve current roaming popup approval
     * 
     * @return true if the roaming popup has been validated
     */
    protected abstract boolean isRoamingPopupValidated(Context context);

    /**
     * Retrieve current roaming dontPrompt state
     * 
     * @return true if "don't prompt again" is active
     */    
    protected abstract boolean isRoamingPopupDontPrompt(Context context);

    /**
     * Save current roaming popup approval
     * 
     * @param aValue
     */
    protected abstract void setRoamingPopupValidated(Context context, boolean aValue);

    /**
     * When true, a roaming connection skips the validation check and only the don't-prompt
     * preference decides the broadcast.
     */
    protected abstract boolean isSyncWhileRoaming(Context context);

    /*---------------------------------------------------------------------------*
     * Share object
     *---------------------------------------------------------------------------*/
    public ShareObject getShareObject() {
        // An upcast only; callers needing registration must cast the result to
        // PhoneCallEventRegister.
        return (ShareObject) mPhoneCallShareObject;
    }
}
