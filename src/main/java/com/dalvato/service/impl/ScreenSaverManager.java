/*
 * Listens for the system screen-off and screen-on broadcasts and turns screen-on into an awake()
 * call on every registered listener. The intended sequence is construct, register listeners,
 * open() to register this receiver with the context, and close() to unregister it and drop all
 * listeners. Android throws from unregisterReceiver if the receiver was never registered, so
 * close() must follow a successful open(). The listener list is shared by the broadcast path and
 * by a Handler whose messages call sleep() on each listener. A message with what 1 that is still
 * queued when the screen comes on is removed instead of waking the listeners.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class ScreenSaverManager extends BroadcastReceiver {
    private static final String TAG = "ScreenSaverManager - ";
    private final Context mContext;

    /**
     * Created in the constructor, so it is not null unless a subclass replaces it; the null checks
     * below guard against that because the field is protected.
     */
    protected List<ScreenSaverEventListener> mScreenSaverEventListenerList = null;

    /**
     * dispatchMessage is overridden rather than handleMessage, so every message delivered here
     * calls sleep() on all listeners whatever its what value. The no-argument Handler binds to the
     * Looper of the thread that builds this object.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (mScreenSaverEventListenerList != null) {
                for (ScreenSaverEventListener aScreenSaverEventListener : mScreenSaverEventListenerList) {
                    aScreenSaverEventListener.sleep();
                }
            }
        }
    };

    public ScreenSaverManager(Context a_Context) {
        if (AppConfig.VERBOSE) Log.d("MOBILEBACKUP_SRV", TAG + "constructor");
        mContext = a_Context;
        // initialize variable
        mScreenSaverEventListenerList = new ArrayList<ScreenSaverEventListener>();
    }

    /**
     * Both actions go into one filter, so one receiver sees both. The system delivers these
     * broadcasts only to receivers registered at runtime like this, not to ones declared in the
     * manifest.
     */
    public void open() {
        if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG + "open");

        //Register to receive SCREEN OFF and SCREEN ON events
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);

        if (mContext != null) {
            mContext.registerReceiver(this, intentFilter);
        } else {
            if (AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG + "open mContext null");
        }
    }

    public void close() {
        if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG + "close");
        if (mContext != null) {
            mContext.unregisterReceiver(this);
        } else {
            if (AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG + "close mContext null");
        }

        // Passing null makes unregisterEventListener clear the whole list, so a reused manager
        // starts with no listeners.
        unregisterEventListener(null);
    }

    @Override
    public void onReceive(Context a_Context, Intent a_Intent) {
        if (AppConfig.DEBUG) Log.d("MOBILEBACKUP_SRV", TAG + "onReceive " + a_Intent.toString());
        // With no listeners the broadcast is ignored. Screen-off needs no action here.
        if (mScreenSaverEventListenerList != null &&
            !mScreenSaverEventListenerList.isEmpty()) {
            if (a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                // nothing to do when the screen goes off
            } else if (a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
                // A pending message 1 means the screen came back on before sleep was delivered.
                // Removing it cancels that sleep, and awake() is skipped because the listeners
                // were never put to sleep.
                if (mHandler.hasMessages(1)) {
                    if (AppConfig.VERBOSE) Log.d("MOBILEBACKUP_SRV", TAG + "onReceive ACTION_SCREEN_ON removePendingMessage");
                    mHandler.removeMessages(1);
                } else {
                    if (AppConfig.VERBOSE) Log.d("MOBILEBACKUP_SRV", TAG + "onReceive ACTION_SCREEN_ON parse listener");
                    if (mScreenSaverEventListenerList != null) {
                        for (ScreenSaverEventListener aScreenSaverEventListener : mScreenSaverEventListenerList) {
                            if (AppConfig.VERBOSE) Log.d("MOBILEBACKUP_SRV", TAG + "onReceive ACTION_SCREEN_ON invoke awake");
                            aScreenSaverEventListener.awake();
                        }
                    }
                }
            }
        }
    }

    /**
     * ArrayList.add always returns true, so the failure branch is not reached. Registering the
     * same listener twice makes it receive each callback twice.
     */
    public void registerEventListener(ScreenSaverEventListener a_EventListener) {
        if (AppConfig.DEBUG) Log.w("MOBILEBACKUP_SRV", TAG + "registerEventListener");

        if (mScreenSaverEventListenerList != null) {
            if (a_EventListener != null) {
                if (!mScreenSaverEventListenerList.add(a_EventListener)) {
                    if (AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG + "registerEventListener FAILED to add event listener");
                }
            } else {
                if (AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG + "registerEventListener FAILED listener null");
            }
        } else {
            if (AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG + "setEventListener FAILED mBatteryEventListenerList null");
        }
    }

    /**
     * A non-null argument removes only its first occurrence. Null clears every listener.
     */
    public void unregisterEventListener(ScreenSaverEventListener a_EventListener) {
        if (AppConfig.DEBUG) Log.w("MOBILEBACKUP_SRV", TAG + "unregisterEventListener");

        if (mScreenSaverEventListenerList != null) {
            if (a_EventListener != null) {
                if (!mScreenSaverEventListenerList.remove(a_EventListener)) {
                    if (AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG + "unregisterEventListener FAILED to remove event listener");
                }
            } else {
                mScreenSaverEventListenerList.clear();
            }
        } else {
            if (AppConfig.DEBUG) Log.e("MOBILEBACKUP_SRV", TAG + "unregisterEventListener FAILED mBatteryEventListenerList null");
        }
    }

    /**
     * awake() runs on the thread that delivers broadcasts to this receiver. sleep() runs on the
     * Handler's Looper thread.
     */
    public interface ScreenSaverEventListener {
        void sleep();
        void awake();
    }
}
