/*
 * Fetches an integer app status from the status URL of the default sync account with a plain HTTP
 * GET, and shows a notification through the caller's IUserNotification while it runs. getAppStatus
 * runs on the caller's thread and can block for the timeouts of up to three attempts. abort may be
 * called from another thread, and the volatile _get and _abort fields carry the live request and
 * the stop flag between the two threads. It returns the server's number, 0 after three failed
 * attempts, -1 when there is no account or URL, and -2 once aborted.
 */
package com.dalvato.app.service;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.MobileBackup2.R;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BAppStatus {
	/**
	 * readAppStatus calls showNotification once before the first attempt and hideNotification on
	 * each exit after that, whether the loop finished or was aborted.
	 */
	public interface IUserNotification {
		void showNotification(CharSequence title);
		
		void hideNotification();
	}
	
	private static final String TAG = "BAppStatus - ";
	
	private Context _context;
	private IUserNotification _notification;
	/**
	 * Written by httpGetAppStatus and read by abort on another thread; volatile so abort sees the
	 * request that is currently running.
	 */
	private volatile HttpGet _get;
	/**
	 * Never cleared, so once abort has run, each later readAppStatus on this object returns -2
	 * before sending any request.
	 */
	private volatile boolean _abort;

	public BAppStatus(Context a_Context, IUserNotification a_Notification) {
		_context = a_Context;
		_notification = a_Notification;
	}
	
	public int getAppStatus() {
		// With the debug switch on, the configured value comes back and neither the account nor
		// the network is touched.
		return AppConfig.DEBUG_APP_STATUS?AppConfig.DEBUG_APP_STATUS_VALUE:readAppStatus();
	}
	
	public void abort() {
		_abort = true;
		
		// Copied to a local because the fetching thread may set _get to null between the check and
		// the abort call.
		HttpGet get = _get;
		if(get != null) {
			if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG+"abort");
			
			// Aborting makes execute or the stream read throw, which httpGetAppStatus turns into
			// -1. If attempts remain, the loop then sees _abort and returns -2; after the third
			// attempt it falls back to the default value instead.
			get.abort();
		}
	}
	
	private int readAppStatus() {
		int result = -1;
		TVoxSyncAccount account = TVoxSyncAccount.getDefault(_context, 0);
		
		if(account != null && !TextUtils.isEmpty(account.AppStatusUrl)) {
			_notification.showNotification(_context.getText(R.string.service_app_status_started));
			String url = account.AppStatusUrl; 
			// Example: attempts returning -1, -1, 4 break with i at 2 and result 4. Three results
			// of -1 leave i at 3 and are replaced by the default value below.
			int maxRetries = 3;
			int i = 0;
			
			for(i = 0 ; i < maxRetries ; i++) {
				if(_abort) {
					if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG+"aborted");
					_notification.hideNotification() ;
					return -2;
				}
				
				if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG+"readAppStatus with url = "+url);
				result = httpGetAppStatus(url);
				
				if (result != -1) {
					break;
				}
			}
			if (i == 3 && result == -1) {
				if (AppConfig.DEBUG) Log.d("MOBILEBACKUP", TAG+"max retries reached set AppStatus to APP_STATUS_DEFAULT_VALUE");
				result = MobileBackupAppStatusManager.APP_STATUS_DEFAULT_VALUE;
			}
			_notification.hideNotification() ;
		} else {
			if (AppConfig.DEBUG) Log.e("MOBILEBACKUP", TAG+"readAppStatus with url NULL ");
		}
		return result;
	}
	

	private int httpGetAppStatus(String a_Url) {
		String result = null ;
		HttpParams params = new BasicHttpParams(); 
		// The connect timeout is 60 seconds; the read timeout comes from config and is set again
		// on the request itself below.
		HttpConnectionParams.setConnectionTimeout(params, 60*1000);
		HttpConnectionParams.setSoTimeout(params, AppConfig.SERVICE_STATUS_TIMEOUT);

		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		// The client makes zero retries, so each call is exactly one attempt and readAppStatus's
		// loop alone sets how many are made.
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		
		try {
			_get =new HttpGet(a_Url); 
			_get.setHeader("user-agent", MobileBackupSyncManager.getUserAgent("ServiceStatus", _context));
			TelephonyManager telephonyManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
	        String connectID = telephonyManager.getDeviceId();
	        if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG+"httpGetAppStatus - imei:"+ connectID);
	        // The device ID from TelephonyManager is sent as a header only when it is non-empty.
	        if (!TextUtils.isEmpty(connectID)){
	        	if (AppConfig.DEBUG) Log.v("MOBILEBACKUP", TAG+"httpGetAppStatus - send imei");
            	_get.setHeader("tmo-imei", connectID);
            }
			_get.getParams().setParameter("http.socket.timeout", AppConfig.SERVICE_STATUS_TIMEOUT);
			HttpResponse response = httpClient.execute(_get);
			InputStream is= response.getEntity().getContent();
			
			StringBuilder sb = new StringBuilder() ;
	    
			// Each byte is cast straight to a char, so only single-byte text arrives as sent; trim
			// then strips surrounding spaces or a trailing newline before parsing.
			for(int c = is.read(); c != -1 ; c = is.read()) {
				sb.append((char) c);
			}
			
			result=sb.toString().trim();
			if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"httpGetAppStatus = " + result);
			// A body that is not a plain integer, such as "OK", throws NumberFormatException and
			// yields -1, the same result as a network failure.
			int ret = Integer.parseInt(result);
			if(_get != null) {
				_get.abort();
			}
			_get = null;
			return ret;
		} catch (NumberFormatException ex) {
			if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"httpGetAppStatus "+" No status");
			_get = null;
			return -1;
		} catch (Exception e) {
			if (AppConfig.DEBUG) Log.v("MOBILEBACKUP_SRV", TAG+"httpGetAppStatus = erreur " , e);
			_get = null;
			return -1;
		} finally {
			// Each call builds its own client, and shutting down its connection manager here
			// releases the connections on every return path.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
