package com.dalvato.service.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Base service component scheduling a repeating action through the
 * AlarmManager.
 * 
 */
public abstract class BScheduleManager extends BroadcastReceiver implements IServiceComponent
{
	private static final String TAG = "BScheduleManager - ";
	
	public static final String SCHEDULE_SHARE_OBJECT = "ScheduleShareObject";
	
	protected Context			mContext;
	public static final String	PARAM_FIRST_TIME	= "firstTime";
	public static final String	PARAM_ON_OFF		= "onoff";
	
	protected AlarmManager		mAlarmManager;
	
	protected int				mReminderHour;
	protected int				mReminderMinute;
	protected long				mReminderTime;
	protected long				mReminderPeriod;
	
	protected PowerManager.WakeLock	mWakeLock;
	
	/**
	 * A fixed request code with the same action makes every PendingIntent built in open() match.
	 * This way cancel() and setRepeating() always act on one alarm.
	 */
	protected static final int REQUEST_CODE_INTENT	= 1;
	protected PendingIntent mIntent;
	
	protected IntentFilter		mIntentFilter;
	
	// delay in days
	private static final int ONE_DAY = 1;
	
	/**
	 * Get the MOS_ACTION actions for the alarm
	 * 
	 * @return The MOS_ACTION's string
	 */
	public abstract String getActionReminderAlarm();
		
	/**
	 * Get the MOS_ACTION actions for switching the schedule on or off
	 * 
	 * @return The MOS_ACTION's string
	 */
	public abstract String getActionSetOnOffSchedule();
	
	
	/**
	 * Get the MOS_ACTION actions for stopping
	 * 
	 * @return The MOS_ACTION's string
	 */
	public abstract String getActionTerminated();
	
	/**
	 * Get the MOS_ACTION actions when starting not allowed
	 * 
	 * @return The MOS_ACTION's string
	 */
	public abstract String getActionCannotStart();
	
	/**
	 * Get the MOS_ACTION actions when started
	 * 
	 * @return The MOS_ACTION's string
	 */
	public abstract String getActionStarted();
	
	/**
	 * Get the MOS_ACTION actions for setting the scheduler
	 * 
	 * @return The MOS_ACTION's string
	 */
	public abstract String getActionSetSchedule();
	
	
	public interface ScheduleState
	{
		/**
		 * Check if launching an action is allowed or not at the current time 
		 * 
		 * @param a_Context the application context
		 * @param a_Settings current user settings
		 * @return true if an action can be launched
		 */
		boolean getCanLaunchAction(Context a_Context, SharedPreferences a_Settings);
		
	}
	
	/**
	 * ShareObject to expose actions
	 */
	public class ScheduleShareObject extends ShareObject implements ScheduleState
	{
		public ScheduleShareObject(String name, Object object)
		{
			super(name, object);
		}
		
		public boolean getCanLaunchAction(Context a_Context, SharedPreferences a_Settings)
		{
			return BScheduleManager.this.canLaunchAction(a_Context, a_Settings);
		}
		

		/**
		 * This runs the action without acquiring the wake lock, unlike an alarm delivered through
		 * onReceive.
		 */
		public void runAction(Context a_Context, SharedPreferences a_Settings)
		{
			BScheduleManager.this.launchAction(a_Context, a_Settings);
		}
	}
	
	private ScheduleShareObject mScheduleShareObject;
	

	private boolean mbStarted						= false;
	/**
	 * Indicate if the broadcast receiver is already registered or not
	 */
	private boolean	mbRegisteredReceiver			= false;

	/**
	 * Initialisation method
	 * 
	 * 
	 * @param serviceManager the service manager providing the context
	 */
	public void onCreate(IServiceManager serviceManager, Map<String, String> configParams,
			Map<String, ShareObject> a_ShareObjects)
	{
		// The reminder defaults to 00:00. The alarm manager, wake lock, PendingIntent and share
		// object are created only in open(), so they stay null until onStart().
		mContext = serviceManager.getContext();
		mReminderHour = 0;
		mReminderMinute = 0;
	}

	public void onUpgrade(int a_OldVersion, int a_NewVersion) {		
	} // not used yet
	/**
	 * Each call runs open() again. The receiver and wake lock are created only once, but the
	 * PendingIntent and share object are rebuilt.
	 */
	public void onStart(Bundle a_Params)
	{
		if (AppConfig.DEBUG)
		{
			Log.d("MOBILEBACKUP_SRV", TAG + "onStart");
		}
		open();
	}
	
	public boolean isStarted()
	{
		if (AppConfig.DEBUG)
		{
			Log.d("MOBILEBACKUP_SRV", TAG + "isStarted mbStarted " + mbStarted);
		}
		return mbStarted;
	}
	
	public void onDestroy()
	{
		close();
	}

	/**
	 * This method must not be used.
	 * 
	 */
	public List<IDatabaseComponent> getDatabaseComponents()
	{
	    return null;
	}
	
	public ShareObject getShareObject()
	{
	    return mScheduleShareObject;
	}
	
	/**
	 * intent receiver. Order and message received by the manager service
	 * 
	 * @param a_Context the application context
	 */
	public void onReceive(Context a_Context, Intent a_Intent)
	{

		if (AppConfig.DEBUG)
		{
			// Actions are compared ignoring case and the first match wins, so subclasses must
			// return distinct action strings.
			Log.v("MOBILEBACKUP_SRV", TAG + "onReceive =" + a_Intent.describeContents());
		}
		// Alarm has been done => notify has to be done
		if (a_Intent.getAction().equalsIgnoreCase(getActionReminderAlarm()))
		{
			if (AppConfig.DEBUG)
			{
				Log.d("MOBILEBACKUP_SRV", TAG + "==========> ALARM <==========");
			}
			manageAction(a_Context, a_Intent);
		}
		else if (a_Intent.getAction().equalsIgnoreCase(getActionTerminated()))
		{
			// we release the wake lock whenever the sync is terminated
			if (mWakeLock.isHeld())
			{
				if (AppConfig.DEBUG)
				{
					Log.v("MOBILEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
				}
				// The lock is not reference counted, so one release frees it however many alarms
				// acquired it.
				mWakeLock.release();
			}
		}
		else if (a_Intent.getAction().equalsIgnoreCase(getActionCannotStart()))
		{
			// we release the wake lock whenever the sync cannot be performed
			if (mWakeLock.isHeld())
			{
				if (AppConfig.DEBUG)
				{
					Log.v("MOBILEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
				}
				mWakeLock.release();
			}
		}
		// we provide this intent to avoid to have mWakeLock always running due
		// to errors
		else if (a_Intent.getAction().equalsIgnoreCase(getActionStarted()))
		{
			if (mWakeLock.isHeld())
			{
				if (AppConfig.DEBUG)
				{
					Log.v("MOBILEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
				}
				mWakeLock.release();
			}
		}
		else if (a_Intent.getAction().equalsIgnoreCase(getActionSetSchedule()))
		{
			scheduleNextAction(true, a_Intent.getBooleanExtra(PARAM_FIRST_TIME, false));
		}
		else if (a_Intent.getAction().equalsIgnoreCase(getActionSetOnOffSchedule()))
		{
			boolean bOnOff = a_Intent.getBooleanExtra(PARAM_ON_OFF, false);
			if (AppConfig.DEBUG)
			{
				Log.v("MOBILEBACKUP_SRV", TAG + "onReceive bOnOff " + bOnOff);
			}
			// Switching off only cancels the alarm. The receiver stays registered, so a later on
			// or set-schedule broadcast restores it.
			if (!bOnOff)
			{
				mAlarmManager.cancel(mIntent);
			}
			else
			{
				scheduleNextAction(true, a_Intent.getBooleanExtra(PARAM_FIRST_TIME, false));
			}
		}
	}

	/**
	 * @param a_Context
	 * @param a_Settings
	 * @return @see ScheduleState#getCanLaunchAction
	 */
	public boolean canLaunchAction(Context a_Context, SharedPreferences a_Settings) {
		
		if (AppConfig.DEBUG)
		{
			Log.v("MOBILEBACKUP_SRV", TAG + "canLaunchAction NOT implempented");
		}
		
		return true; // to be implemented by services
	}
	
	protected void manageAction(Context a_Context, Intent a_Intent)
	{
		if (AppConfig.DEBUG)
		{
			Log.v("MOBILEBACKUP_SRV", TAG + "manageAction ");
		}
		// The wake lock is taken before the action starts. Only a later terminated, cannot-start
		// or started broadcast releases it. launchAction receives null settings on this path.
		mWakeLock.acquire();
		launchAction(a_Context, null);
	}

	/**
	 * Run the scheduled action
	 */
	protected abstract void launchAction(Context a_Context, SharedPreferences a_Settings);

	/**
	 * The first alarm is set for tomorrow at mReminderHour:mReminderMinute, keeping the current
	 * seconds and milliseconds, then repeats every getRepeatInterval() ms. Example: at 14:05:30
	 * with a 02:00 reminder, the first alarm is tomorrow at 02:00:30. At 01:00, today's 02:00 is
	 * skipped as well.
	 */
	public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime)  
	{		
		Calendar calReminder = Calendar.getInstance();		
		calReminder.setTimeInMillis(System.currentTimeMillis());
		
		if (a_Reset)
		{
			// Cancel any existing alarms
			mAlarmManager.cancel(mIntent);
		}

		// first alarm tomorrow at the reminder time
		calReminder.add(Calendar.DAY_OF_YEAR, 1);
		calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
		calReminder.set(Calendar.MINUTE, mReminderMinute);
		mReminderTime = calReminder.getTimeInMillis();			
				
		mReminderPeriod =  getRepeatInterval();
		
		// setRepeating with the same PendingIntent replaces any earlier alarm for it, even when
		// a_Reset is false. RTC_WAKEUP wakes the device.
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mReminderTime,
				mReminderPeriod, mIntent);		
	}
	

	/**
	 * Set the reminder time on today and return the schedule delay
	 */
	protected long getNextAlarmTime(SharedPreferences a_Settings)
	{
		if (AppConfig.DEBUG)
		{
			Log.v("MOBILEBACKUP_SRV", TAG + "getNextAlarmTime mReminderHour " + mReminderHour + " mReminderMinute "
					+ mReminderMinute);
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		if (AppConfig.DEBUG)
		{
			Log.v("MOBILEBACKUP_SRV", TAG + "Current Day of Month " + calendar.get(Calendar.DATE) + " "
					+ "Month " + (calendar.get(Calendar.MONTH)+1) + 
					" Year " + calendar.get(Calendar.YEAR)
					 + " Hour of Day " + calendar.get(Calendar.HOUR_OF_DAY)
					+ " M " + calendar.get(Calendar.MINUTE));
		}
		// Today's date at the reminder time goes to getScheduleDelay. The result is a delay in
		// days (1 by default), not a timestamp.
		calendar.set(Calendar.HOUR_OF_DAY, mReminderHour);
		calendar.set(Calendar.MINUTE, mReminderMinute);
		return getScheduleDelay(calendar, a_Settings);
	}
	
	/**
	 * Get the delay in days before the next Scheduled action
	 * This is a default implementation, modify this to have a different period
	 *  
	 * @param a_Calendar
	 * @param a_Settings
	 * @return the number of days to reschedule the next action
	 */
	protected int getScheduleDelay(final Calendar a_Calendar, final SharedPreferences a_Settings)
	{
		if (AppConfig.DEBUG)
		{
			Log.v("MOBILEBACKUP_SRV", TAG + "getScheduleDelay ONE_DAY");
		}
		
		return ONE_DAY;
	}

	
	/**
	 * 
	 * Default alarm repeat period is one day in milliseconds 
	 * 	
	 * @return the time in ms of a repeat delay
	 */
	protected long getRepeatInterval()
	{		
		if (AppConfig.DEBUG)
		{
			Log.v("MOBILEBACKUP_SRV", TAG + "getRepeatInterval");
		}
		
		// One day is 86,400,000 ms.
		long l24HoursInMs =  AlarmManager.INTERVAL_DAY;
				
		return l24HoursInMs;
	}	

	/**
	 * This is used to set up the component
	 */
	protected void open()
	{
		if (AppConfig.DEBUG)
		{
			Log.v("MOBILEBACKUP_SRV", TAG + "open");
		}

		// we receive messages from the service via broadcast receiver
		// register this class as a message receiver
		mbStarted = true;

		// This avoids registering the same receiver twice when open() runs again.
		if (!mbRegisteredReceiver)
		{
			mIntentFilter = new IntentFilter(getActionReminderAlarm());
			mIntentFilter.addAction(getActionSetSchedule());
			mIntentFilter.addAction(getActionTerminated()); 
			mIntentFilter.addAction(getActionCannotStart());
			mIntentFilter.addAction(getActionStarted()); 
			mIntentFilter.addAction(getActionSetOnOffSchedule());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				mContext.registerReceiver(this, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				mContext.registerReceiver(this, mIntentFilter);
			}
			mbRegisteredReceiver = true;
		}
		
		// Partial wake lock held while the scheduled action is running
		if (mWakeLock == null)
		{
			mWakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReminderWakeLock");
			mWakeLock.setReferenceCounted(false);
		}

		// initialize the alarm to ensure we get set everyday
		mAlarmManager = ((AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE));

		// we create here the intent which is fired during
		// the broadcast receiver
		// The requestCode should be related to the alarm tag
		Intent i = new Intent(getActionReminderAlarm());
// we use a unique request code since we use it for each new alarm
		mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT, i, 0);

		
		mScheduleShareObject = new ScheduleShareObject(SCHEDULE_SHARE_OBJECT, this);
		
	}
	
	/**
	 * This is used to close the component
	 */
	protected void close()
	{
		if (AppConfig.DEBUG)
		{
			Log.v("MOBILEBACKUP_SRV", TAG + "close");
		}

		// canceling this alarm will avoid to call onReceive again
		// and again
		
		if (mAlarmManager != null)
		{
			// This is still null if onDestroy arrives before onStart has run open().
			mAlarmManager.cancel(mIntent);
		}

		if (mbRegisteredReceiver)
		{
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, hence the flag.
			mContext.unregisterReceiver(this);
			mbRegisteredReceiver = false;
		}

		if (mWakeLock != null && mWakeLock.isHeld())
		{
			mWakeLock.release();
		}
		
		mbStarted = false;

	}

}
