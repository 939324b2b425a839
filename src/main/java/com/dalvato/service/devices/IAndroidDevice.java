/*
 * Device-specific rules for birthday conversion between epoch milliseconds and a string, for field
 * support and for read-only contact account types.
 */
package com.dalvato.service.devices;

public interface IAndroidDevice {

	String birthdayToDeviceFormat(long birthdayTimestamp);
	
	long birthdayFromDeviceFormat(String birthdayDate);
	
	boolean supportField(int type);
	
	boolean isContactAccountTypeReadOnly(String contactAccountType);
}
