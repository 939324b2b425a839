/*
 * Returns Build.BRAND in lower case, so callers can compare it without regard to case.
 */
package com.dalvato.service.devices;

import android.os.Build;

public class AndroidDevice15 {
	public static String getDeviceManufacturer() {
		String manufacturer = Build.BRAND;
		manufacturer = manufacturer.toLowerCase();
		return manufacturer;
	}	
}
