/*
 * Returns Build.MANUFACTURER in lower case; AndroidDeviceFactory uses it on API level 5 and up.
 */
package com.dalvato.service.devices;

import android.os.Build;

public class AndroidDevice20 {
	public static String getDeviceManufacturer() {
		String manufacturer = Build.MANUFACTURER;
		manufacturer = manufacturer.toLowerCase();
		return manufacturer;
	}	
}
