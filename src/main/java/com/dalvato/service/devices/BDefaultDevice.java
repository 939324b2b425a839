/*
 * Default device rules: birthdays are exchanged as yyyy-MM-dd strings in the default time zone,
 * every field is supported and no account type is read-only; subclasses override only what
 * differs.
 */
package com.dalvato.service.devices;

import android.util.Log;

import com.dalvato.app.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BDefaultDevice implements IAndroidDevice {

	private static final String TAG = "BDefaultDevice - ";
	private static final String FORMAT_SHORT = "yyyy-MM-dd";
	
	private final SimpleDateFormat mFormat;

	public BDefaultDevice() {
		mFormat = new SimpleDateFormat(FORMAT_SHORT);
	}
	
	public String birthdayToDeviceFormat(long birthdayTimestamp) {
		// Only the day is kept, so two times on the same local day give the same string, and
		// parsing that string back gives midnight of that day.
		return mFormat.format(new Date(birthdayTimestamp));
	}

	public long birthdayFromDeviceFormat(String birthdayDate) {
		Date udate;
		long value = 0;
		try {
			udate = mFormat.parse(birthdayDate);
			value = udate.getTime();
		} catch (ParseException e) {
			if(AppConfig.DEBUG) Log.d("MOBILEBACKUP_SRV", TAG+"error parsing birthday");
		}
		return value;
	}

	public boolean supportField(int field) {
		return true;
	}
	
	public boolean isContactAccountTypeReadOnly(String contactAccountType){
		return false;
	}
}
