/*
 * Starts the app's own backup service on any broadcast it receives, using the interface's class
 * name as the action and limiting the intent to this package.
 */
package com.dalvato.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class BootObserver extends BroadcastReceiver {

	@Override
	public void onReceive(Context a_Context, Intent a_Intent) {
		
		if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", "BootObserver - onReceive ="+ a_Intent.describeContents());
		
		a_Context.startService(new Intent(IRemoteMobilebackupService.class.getName()).setPackage(a_Context.getPackageName()));

	}

}
