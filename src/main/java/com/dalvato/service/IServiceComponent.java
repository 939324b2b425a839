package com.dalvato.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Map;

/**
 * This interface must be implemented by all classes who will be instantiated
 * by the service manager and thus have the same life time than the service
 */
public interface IServiceComponent extends IDatabaseProviderComponent {
	/**
	 * Method is called each time the service is created
	 * @param a_Manager 
	 * @param a_Parameters 
	 * @param a_ConfigurationObjects 
	 */
	void onCreate(IServiceManager a_Manager, final Map<String, String> a_Parameters, final Map<String, ShareObject> a_ConfigurationObjects);
	/**
	 * This method is called when the service is started/initiated. 
	 * @param a_Intent 
	 */
	void onStart(final Bundle a_Intent);
	/*
	 * Method is called each time the service is destroyed
	 */
	void onDestroy();
	/**
	 * Define the behavior when the service is bind by another client.
	 * @param a_Intent
	 * @return A IBinder instance to be sent, null if none to return.
	 */
	IBinder onBind(final Intent a_Intent);
	/**
	 * Upgrades the component from an old version to a new one
	 * @param a_OldVersion 
	 * @param a_NewVersion 
	 */
	void onUpgrade(int a_OldVersion, int a_NewVersion);
	/**
	 * Return true if the service is started
	 * @return True if the service is started.
	 */
	boolean isStarted();
	/**
	 * Return the object to be shared between classes of the same process
	 * @return The reference on the object shared
	 */
	ShareObject	getShareObject();
}
