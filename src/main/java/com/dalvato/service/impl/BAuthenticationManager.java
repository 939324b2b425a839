/*
 * Turns a service component into a receiver for the authentication-failed broadcast. onCreate
 * keeps the service manager's context. onStart opens the component, which marks it started and
 * registers this receiver. onDestroy unregisters the receiver and marks the component stopped.
 * Each matching broadcast calls launchAction, which subclasses supply. onCreate must run before
 * onStart, because registration uses mContext.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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

public abstract class BAuthenticationManager extends BroadcastReceiver implements IServiceComponent {

	public static final String						ACTION_AUTHENTICATION_FAILED	= "com.dalvato.mobilebackup.authenticationfailed";

	private boolean 								mbStarted						= false;
	/**
	 * Keeps registration and unregistration paired, so repeated start or destroy calls never
	 * register twice and never unregister a receiver that is not registered.
	 */
	private boolean 								mBroadcastRegistered;
	protected Context 								mContext;
	
	/**
	 * Log
	 */
	private static final String 					TAG					    		= "BAuthenticationManager - ";

  public void onReceive(Context a_Context, Intent a_Intent) {

    if (AppConfig.DEBUG) {
      Log.d("MOBILEBACKUP", TAG + "onReceive");
    }
    // Only the failure action triggers launchAction; any other action that reaches this receiver
    // is ignored.
    if (a_Intent.getAction().equalsIgnoreCase(ACTION_AUTHENTICATION_FAILED)) {
      launchAction();
    }

  }

  @Override
  public List<IDatabaseComponent> getDatabaseComponents() {
    return null;
  }

  @Override
  public void onCreate(IServiceManager a_ServiceManager, Map<String, String> a_ConfigParams, Map<String, ShareObject> a_ShareObjects) {
    if (AppConfig.DEBUG) {
      Log.d("MOBILEBACKUP_SRV", TAG + "OnCreate");
    }

    mContext = a_ServiceManager.getContext();
  }

  @Override
  public void onUpgrade(int a_OldVersion, int a_NewVersion) {

  }

  @Override
  public void onStart(Bundle a_Params) {
    if (AppConfig.DEBUG) {
      Log.d("MOBILEBACKUP_SRV", TAG + "onStart");
    }

    open();

  }

  @Override
  public boolean isStarted() {
    if (AppConfig.DEBUG) {
      Log.d("MOBILEBACKUP_SRV", TAG + "isStarted mbStarted " + mbStarted);
    }

    return mbStarted;
  }

  @Override
  public void onDestroy() {
    unregisterBroadcast();
    close();
  }

  @Override
  public IBinder onBind(Intent a_Intent) {

    return null;
  }

  @Override
  public ShareObject getShareObject() {

    return null;
  }
  
  /**
   * Register a broadcast receiver for authentication failures, which calls launchAction when one occurs
   */
  private void registerBroadcast() {

    if (AppConfig.DEBUG) {
      Log.d("MOBILEBACKUP", TAG + "registerBroadcast");
    }
    if (!mBroadcastRegistered) {
      IntentFilter i = new IntentFilter(ACTION_AUTHENTICATION_FAILED); 
      // On API 33 and above, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app;
      // older versions use the two-argument call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        mContext.registerReceiver(this, i, Context.RECEIVER_NOT_EXPORTED);
      } else {
        mContext.registerReceiver(this, i);
      }
      mBroadcastRegistered = true;
    }
  }

  /**
   * Unregister the broadcast receiver
   */
  private void unregisterBroadcast() {

    if (AppConfig.DEBUG) {
      Log.d("MOBILEBACKUP", TAG + "unregisterBroadcast");
    }
    if (mBroadcastRegistered) {
      mContext.unregisterReceiver(this);
      mBroadcastRegistered = false;
    }
  }
    
  /**
   * Open the Service
   */
  protected void open(){
    
    // The component reports started before the receiver is registered, and close clears the flag
    // after the receiver is unregistered.
    mbStarted = true;
    
    registerBroadcast();
  }
  
  /**
   * Close the Service
   */
  private void close() {

    mbStarted = false;
  }
  
  public abstract void launchAction();
  
}
