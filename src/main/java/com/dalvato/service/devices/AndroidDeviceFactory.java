/*
 * Picks the IAndroidDevice implementation for the running phone. The manufacturer string comes
 * from Build.MANUFACTURER on API level 5 or higher and from Build.BRAND below that. A phone
 * accepted by Utils.isHtcSensePhone gets BHtcSenseDevice whatever its manufacturer, one whose
 * manufacturer contains SAMSUNG_KEY gets BSamsungDevice, and any other phone gets BDefaultDevice.
 */
package com.dalvato.service.devices;

import android.content.Context;
import android.os.Build;

import com.dalvato.tools.Utils;

public class AndroidDeviceFactory {

	public static final String SAMSUNG_KEY = "samsung";
	public static final String HTCSENSE_KEY = "htcsense";
	
    public static IAndroidDevice createDevice(Context a_Context) {

    	String manufacturer;
    	if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
    		manufacturer =AndroidDevice20.getDeviceManufacturer();
    	} else {
	    	manufacturer = AndroidDevice15.getDeviceManufacturer();
    	}
    	
    	IAndroidDevice androidDevice;
    	
		if(Utils.isHtcSensePhone(a_Context)) {
			androidDevice = new BHtcSenseDevice();
		} else {
			if(manufacturer.equalsIgnoreCase(SAMSUNG_KEY) || manufacturer.contains(SAMSUNG_KEY)) {
				androidDevice = new BSamsungDevice();
			} else {
				androidDevice = new BDefaultDevice();
			}
		}    	
    	
		return androidDevice;
    }
}
