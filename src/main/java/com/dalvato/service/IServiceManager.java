package com.dalvato.service;

import android.content.Context;

import com.dalvato.service.impl.NetworkManager;
import com.dalvato.service.impl.ScreenSaverManager;

/**
 * This interface defines all functions supported by the service manager 
 */
public interface IServiceManager {	
	/**
	 * Registers a listener for touchscreen activity.
	 * The listener provides a callback in the following cases :
	 * <ul>
	 *   <li>touchscreen is unlocked and lights turn on.</li> 
	 *   <li>touchscreen lights turn off.</li>
	 * </ul>
	 * @param a_Listener New listener
	 */	
	void registerScreenSaverEventListener(ScreenSaverManager.ScreenSaverEventListener a_Listener);
	/**
	 * Unregisters the specified listener.
	 * @param a_Listener Listener to remove
	 */	
	void unregisterScreenSaverEventListener(ScreenSaverManager.ScreenSaverEventListener a_Listener);
	/**
	 * Registers a listener for network activity.
	 * The listener provides a callback each time the network coverage status is changed 
	 * (on extra coverage, no coverage).
	 * @param a_Listener New listener
	 */	
	void registerNetworkEvent(NetworkManager.NetworkEventListener a_Listener);
	/**
	 * Unregisters the specified listener.
	 * @param a_Listener Listener to remove
	 */
	void unregisterNetworkEvent(NetworkManager.NetworkEventListener a_Listener);
	/**
	 * Gives the reference on the context application.<br>
	 * Will be used in a specific case when you can not retrieve it.
	 * This case is for example when the requester is a class of RP but also
	 * loaded from another APK.
	 * @return Context instance, null if impossible to retrieve.
	 */
	Context getContext();
};
