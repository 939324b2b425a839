package com.dalvato.service.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;

import java.util.List;
import java.util.Map;

public abstract class BSyncRetryManager extends BroadcastReceiver implements
        IServiceComponent {

    private static final String TAG = "BSyncRetryManager - ";

    // 15 mins in ms
    private static final int INTERVAL_FIFTEEN_MINUTES = 15 * 60 * 1000;

    public static final String ACTION_SYNC_ABORT_RETRY = "com.dalvato.service.impl.mobilebackup.syncabortretry";

    private static final String ACTION_RETRY_ALARM = "com.dalvato.service.impl.mobilebackup.syncretryalarm";

    private static final int REQUEST_CODE_INTENT = 1;

    protected Context mContext;

    private int mRetryCount;

    private PendingIntent mIntent;

    private AlarmManager mAlarmManager;

    private boolean mAlarmSet;

    private int[] mRetryDelays;

    private boolean mbStartSyncWhen3GActivated = false;
    
    private PowerManager.WakeLock mWakeLock;

    // /////// IServiceComponent ///////////

    @Override
    public void onCreate(IServiceManager serviceManager,
            Map<String, String> configParams,
            Map<String, ShareObject> a_ShareObjects) {
        mContext = serviceManager.getContext();
        mRetryCount = getRetryCount();
        try {
            String delaysString = configParams.get("RetriesDelays");
            if (delaysString != null) {
                String[] delaysArray = delaysString.split(";");
                if (delaysArray != null && delaysArray.length > 0) {
                    mRetryDelays = new int[delaysArray.length];
                    for (int i = 0; i < delaysArray.length; i++) {
                        mRetryDelays[i] = Integer.parseInt(delaysArray[i]);
                    }
                }
            }
        } catch (NumberFormatException e) {
            if (AppConfig.DEBUG) {
                Log.e("MOBILEBACKUP_SRV", TAG + "error parsing sync retries delays");
            }
            // set default retries delays
            mRetryDelays = new int[] {15,30,60,1440};
        } finally {
            if (mRetryDelays == null) {
                mRetryDelays = new int[] {15,30,60,1440};
            }
        }
        IntentFilter intent = new IntentFilter(
                "com.dalvato.sync.client.mobilebackup.syncterminated");
        intent.addAction("com.dalvato.sync.client.mobilebackup.synccannotstart");
        intent.addAction("com.dalvato.sync.client.mobilebackup.syncstarted");
        intent.addAction(ACTION_SYNC_ABORT_RETRY);
        intent.addAction(ACTION_RETRY_ALARM);
        //added to start sync when 3g is available 
        intent.addAction("com.dalvato.service.mobilebackup.3gnetworkactivated");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(this, intent, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(this, intent);
        }
        //Wake locks to be sure that phone won't go to deep sleep and miss retry alarms.
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReminderWakeLock");
        mWakeLock.setReferenceCounted(false);
        
        mAlarmManager = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT,
                new Intent(ACTION_RETRY_ALARM), 0);
        
        setRetry();
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    @Override
    public void onDestroy() {
        close();
    }

    @Override
    public ShareObject getShareObject() {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public void onStart(Bundle a_Params) {
    }

    // /// BroadcastReceiver ///////////
    @Override
    public void onReceive(Context a_Context, Intent a_Intent) {

        if (AppConfig.DEBUG) {
            Log.v("MOBILEBACKUP_SRV", TAG
                    + "onReceive =" + a_Intent.describeContents());
        }

        if (a_Intent.getAction().equalsIgnoreCase(ACTION_RETRY_ALARM)) {
            mAlarmSet = false;
            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV", TAG + "onReceive Acquire WakeLock " + mWakeLock.toString());
            }
            mWakeLock.acquire();
            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV", TAG
                        + "run start sync, retry number " + mRetryCount);
            }
            Thread t = new Thread() {
                @Override
                public void run() {
                    mRetryCount++;
                    saveRetryTime(-1);
                    saveRetryCount(mRetryCount);
                    launchRetryAction();
                }
            };
            t.start();

        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SYNC_ABORT_RETRY)) {
            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV", TAG
                        + "onReceive Retry is canceled due to specific scenario");
            }
            mRetryCount = 0;
            cancelAlarm();
            saveRetryTime(-1);
            saveRetryCount(mRetryCount);
        } else if (a_Intent.getAction().equalsIgnoreCase(
                "com.dalvato.sync.client.mobilebackup.syncterminated")) {
            if (a_Intent.getBooleanExtra("syncok", true)) {
                if (AppConfig.DEBUG) {
                    Log.v("MOBILEBACKUP_SRV", TAG
                            + "onReceive stop retries due to successfull sync");
                }
                mRetryCount = 0;
                cancelAlarm();
                saveRetryTime(-1);
                saveRetryCount(mRetryCount);
            } else {

                switch (a_Intent.getIntExtra(
                        "syncretcode", 0)) {
                case 8226:
                case 8229:
                    if (!mAlarmSet) {
                    	saveRetryDbs(a_Intent.getIntArrayExtra("syncdbs"));
                        saveRetryModes(a_Intent.getIntArrayExtra("syncmodes"));
                        scheduleRetry();
                    } else {
                        if (AppConfig.DEBUG) {
                            Log.v("MOBILEBACKUP_SRV",
                                    TAG
                                            + "retry yet set : dont set another one");
                        }
                    }
                    break;
                default:
                    // do nothing
                    break;
                }
            }
            //Release wakelock if it is held to avoid sleep timeout
            if(mWakeLock.isHeld())
            {
            	if (AppConfig.DEBUG) {
                	Log.v("MOBILEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
            	}
            	mWakeLock.release();
            }

        }
        //When 3g network is activated and server was not reachable, sync retry will start.
        else if (a_Intent.getAction().equals("com.dalvato.service.mobilebackup.3gnetworkactivated")) {
            if (AppConfig.DEBUG) {
            	Log.i("MOBILEBACKUP_SRV", TAG + "ACTION_3G_NETWORK_ACTIVATED ");
            } 	
            	
            if (mbStartSyncWhen3GActivated)
            {
                if (AppConfig.DEBUG) {
                	Log.i("MOBILEBACKUP_SRV", TAG + "ACTION_3G_NETWORK_ACTIVATED mbStartSyncWhen3GActivated");
                } 	
        
                mbStartSyncWhen3GActivated = false;
                launchRetryAction();
            }
          //Release wakelock if it is held to avoid sleep timeout
            if(mWakeLock.isHeld())
            {
            	if (AppConfig.DEBUG) {
                	Log.v("MOBILEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
            	}
            	mWakeLock.release();
            }

        }    
        else if (a_Intent.getAction().equalsIgnoreCase(
                "com.dalvato.sync.client.mobilebackup.synccannotstart")) {
            if (!mAlarmSet) {

                int part1RetCode = a_Intent.getIntExtra(
                        "syncretcode", 0);

                if ((part1RetCode == 8228)
                        || (part1RetCode == 8221)
                        || (part1RetCode == 8217)
                        || (part1RetCode == 8216)) {
                	if (part1RetCode == 8217) 
                	{
                		if (AppConfig.DEBUG) {
                            Log.v("MOBILEBACKUP_SRV", TAG + "retry will be done when 3g will be activated");
            	        }    

                		saveRetryDbs(a_Intent.getIntArrayExtra("syncdbs"));
                        saveRetryModes(a_Intent.getIntArrayExtra("syncmodes"));
                		mbStartSyncWhen3GActivated = true;                		
                		
                	}	

                }
                else {
                	saveRetryDbs(a_Intent.getIntArrayExtra("syncdbs"));
                	saveRetryModes(a_Intent.getIntArrayExtra("syncmodes"));
                	scheduleRetry();
                }       	
            	
            	
            } else {
                if (AppConfig.DEBUG) {
                    Log.v("MOBILEBACKUP_SRV", TAG
                            + "retry yet set : dont set another one");
                }
            }
          //Release wakelock if it is held
            if(mWakeLock.isHeld())
            {
            	if (AppConfig.DEBUG) {
                	Log.v("MOBILEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
            	}
            	mWakeLock.release();
            }

        // sync started, release wake lock
        } else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.mobilebackup.syncstarted")) {
        	if(mWakeLock.isHeld())
        	{
        		if (AppConfig.DEBUG) {
            		Log.v("MOBILEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
            	}
        		mWakeLock.release();
        	}
        }

    }

    private void setRetry() {
        long delay;
        long currentTime = System.currentTimeMillis();
        if (mAlarmSet) {
            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV", TAG
                        + "retry yet set : dont set another one");
            }
            return;
        }
        delay = getRetryTime();
        if (delay > 0) {
            if (delay - currentTime < INTERVAL_FIFTEEN_MINUTES) {
                scheduleRetry();
            } else {
                if (AppConfig.DEBUG) {
                    Log.v("MOBILEBACKUP_SRV", TAG + "scheduleRetry in "
                            + ((delay - currentTime) / 1000 / 60) + " minutes");
                }
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, delay, mIntent);
                mAlarmSet = true;
            }

        }

    }

    public void scheduleRetry() {
        long delay;
        if (mAlarmSet) {
            if (AppConfig.DEBUG) {
                Log.v("MOBILEBACKUP_SRV", TAG
                        + "retry yet set : dont set another one");
            }
            return;
        }
        delay = getRetryDelay() * 1000L;
        long retryTime = System.currentTimeMillis() + delay;
        saveRetryTime(retryTime);
        saveRetryCount(mRetryCount);
        if (AppConfig.DEBUG) {
            Log.v("MOBILEBACKUP_SRV", TAG + "scheduleRetry in "
                    + (delay / 1000 / 60) + " minutes");
        }

        mAlarmManager.set(AlarmManager.RTC_WAKEUP, retryTime, mIntent);
        mAlarmSet = true;

    }

    public void close() {
        if (AppConfig.DEBUG) {
            Log.v("MOBILEBACKUP_SRV", TAG + "close");
        }
        if(mWakeLock.isHeld())
        {
        	if (AppConfig.DEBUG) {
            	Log.v("MOBILEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
        	}
        	mWakeLock.release();
        }
        cancelAlarm();
        mContext.unregisterReceiver(this);
    }

    private void cancelAlarm() {
        if (mAlarmSet) {
            mAlarmManager.cancel(mIntent);
            mAlarmSet = false;
        }
    }

    private int getRetryDelay() {
        int delay = 0;
        if (mRetryCount >= mRetryDelays.length) {
            delay = mRetryDelays[mRetryDelays.length - 1];
        } else {
            delay = mRetryDelays[mRetryCount];
        }

        return (delay * 60);
    }

    protected abstract int getRetryCount();

    protected abstract long getRetryTime();

    protected abstract void launchRetryAction();

    protected abstract void saveRetryTime(long a_Time);

    protected abstract void saveRetryCount(int a_Count);

    protected abstract void saveRetryDbs(int[] a_Dbs);

    protected abstract void saveRetryModes(int[] a_Modes);

}
