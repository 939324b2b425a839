package com.dalvato.app.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BPhoneStateManager;
import com.dalvato.service.impl.BScheduleManager;
import com.dalvato.service.impl.BSyncManager;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferencesManager;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;

/**
 * Schedules backups from the "backupmode" preference: 1 reminder only, 2 daily, 3 weekly, 4
 * monthly, 5 off. The alarm time is persisted in "scheduletime", where -1 means no schedule.
 */
public class MobileBackupScheduleManager extends BScheduleManager {
	private static final String TAG = "MobileBackupScheduleManager - ";
	private static final int ONE_DAY = 1;
	private static final int DAYS_IN_WEEK = 7;
	private static final int DAYS_IN_MONTH = 30;
	// Reminder preferences
	private boolean PREFS_REMINDER_DEFAULT = false;

	// Reminder intent
	private static final String ACTION_SET_SCHEDULE = "com.dalvato.app.service.MobileBackupScheduleManager.mobilebackup.setschedule";
	private static final String ACTION_REMINDER_ALARM = "com.dalvato.app.service.MobileBackupScheduleManager.mobilebackup.reminderalarm";
	private static final String ACTION_SET_ONOFF_SCHEDULE = "com.dalvato.app.service.MobileBackupScheduleManager.mobilebackup.setonoffschedule";

	// Reminders
	private boolean mScheduleReminder;
	private int mScheduleMode;

	/**
	 * Used in two ways: as the minimum time since boot before a sync may start, and as the margin
	 * under which a stored alarm counts as already past.
	 */
	private static final int BOOT_MIN_DELAY = 60000;// 60 S;
	private static final int BOOT_NEXT_ALARM_DELAY = 300000;// 5 min

	// Other share objects
	private BPhoneStateManager.PhoneStateShareObject mPhoneStateManager;
	private BSyncManager.SyncShareObject mSyncManager;

	@Override
	public String getActionCannotStart() {
		return "com.dalvato.sync.client.mobilebackup.synccannotstart";
	}

	@Override
	public String getActionReminderAlarm() {
		return ACTION_REMINDER_ALARM;
	}

	@Override
	public String getActionSetSchedule() {
		return ACTION_SET_SCHEDULE;
	}

	@Override
	public String getActionSetOnOffSchedule() {
		return ACTION_SET_ONOFF_SCHEDULE;
	}

	@Override
	public String getActionStarted() {
		return "com.dalvato.sync.client.mobilebackup.syncstarted";
	}

	@Override
	public String getActionTerminated() {
		return "com.dalvato.sync.client.mobilebackup.syncterminated";
	}

	/**
	 * Handled on a worker thread by onReceive. Passing true for first time makes weekly and
	 * monthly modes skip today.
	 */
	public static void resetSchedule(Context a_Context, boolean a_FirstTime) {
		a_Context.sendBroadcast(new Intent(ACTION_SET_SCHEDULE).putExtra("firstTime", a_FirstTime));
	}

	/**
	 * This broadcast carries no "firstTime" extra, so switching on reschedules with firstTime
	 * false.
	 */
	public static void setScheduleOnOff(Context a_Context, boolean a_Enabled) {
		a_Context.sendBroadcast(new Intent(ACTION_SET_ONOFF_SCHEDULE).putExtra("onoff", a_Enabled));
	}

	@Override
	public void onCreate(IServiceManager serviceManager, Map<String, String> configParams,
			Map<String, ShareObject> a_ShareObjects) {

		super.onCreate(serviceManager, configParams, a_ShareObjects);

		// Retrieve others ShareObject
		mSyncManager = (BSyncManager.SyncShareObject) a_ShareObjects.get("SyncShareObject");
		mPhoneStateManager = (BPhoneStateManager.PhoneStateShareObject) a_ShareObjects.get("PhoneStateShareObject");

		SharedPreferences settings = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		mReminderHour = settings.getInt("schedulehour", -1);
		mReminderMinute = settings.getInt("scheduleminute", -1);
		// -1 means nothing is stored yet. Once a random time is saved, later starts reuse it, so
		// the time stays stable per install.
		if (mReminderHour == -1 || mReminderMinute == -1) {
			int minHour = Integer.parseInt(configParams.get("ScheduleMinHour"));
			int maxHour = Integer.parseInt(configParams.get("ScheduleMaxHour"));
			// The hour is inclusive of both bounds. With min 1 and max 4, nextInt(4) gives 0..3,
			// and adding 1 gives 1..4.
			mReminderHour = (new Random().nextInt(maxHour - minHour + 1)) + minHour;
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("schedulehour", mReminderHour);
			// nextInt(59) yields minutes 0 to 58.
			mReminderMinute = (new Random().nextInt(59));
			editor.putInt("scheduleminute", mReminderMinute);
			editor.commit();
		}
		mScheduleMode = settings.getInt("backupmode", 1);
		mScheduleReminder = settings.getBoolean("reminder", PREFS_REMINDER_DEFAULT);
		if (AppConfig.DEBUG) {
			Log.v("MOBILEBACKUP_SRV", TAG + "onCreate mScheduleMode " + mScheduleMode + " mScheduleReminder "
					+ mScheduleReminder + " mReminderHour " + mReminderHour + " mReminderMinute " + mReminderMinute);
		}

	}

	@Override
	public void onStart(Bundle a_Params) {
		super.onStart(a_Params);
		scheduleNextAction(false, false);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// We don't return an ISyncManager as this service is not a worker
		// specialized in the Mobile Backup.
		return null;
	}

	// Longer work is run in a separate thread so that onReceive returns quickly.
	@Override
	public void onReceive(Context a_Context, final Intent a_Intent) {
		if (AppConfig.DEBUG) {
			Log.v("MOBILEBACKUP_SRV", TAG + "onReceive = " + a_Intent.getAction());
		}

		final Context context = a_Context;
		final Intent intent = a_Intent;

		if (a_Intent.getAction().equalsIgnoreCase(ACTION_REMINDER_ALARM)) {
			Thread mTaskManager = new Thread() {
				public void run() {
					manageAction(context, intent);
				}
			};
			mTaskManager.start();

		} else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.mobilebackup.syncterminated")) {
			// Wake lock acquired in manageAction is released on started, terminated or
			// cannot-start. The isHeld check stops a later broadcast from releasing it a second
			// time.
			if (mWakeLock.isHeld()) {
				if (AppConfig.DEBUG) {
					Log.v("MOBILEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
				}
				mWakeLock.release();
			}
		} else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.mobilebackup.synccannotstart")) {
			if (mWakeLock.isHeld()) {
				if (AppConfig.DEBUG) {
					Log.v("MOBILEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
				}
				mWakeLock.release();
			}
		} else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.mobilebackup.syncstarted")) {
			// Reset the "interruption" indicator to keep track if next
			// launched synchro is a complete uninterrupted one.
			SharedPreferences settings = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("syncinterrupted", 0);
			editor.commit();
			if (mWakeLock.isHeld()) {
				if (AppConfig.DEBUG) {
					Log.v("MOBILEBACKUP_SRV", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
				}
				mWakeLock.release();
			}
		} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_SCHEDULE)) {
			Thread mTaskManager = new Thread() {
				public void run() {
					scheduleNextAction(true, intent.getBooleanExtra("firstTime", false));
				}
			};
			mTaskManager.start();

		} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_ONOFF_SCHEDULE)) {

			boolean bOnOff = a_Intent.getBooleanExtra("onoff", false);
			if (AppConfig.DEBUG) {
				Log.v("MOBILEBACKUP_SRV", TAG + "onReceive bOnOff " + bOnOff);
			}

			// Set the sync automatic once per day as default on activation
			if (bOnOff == false) {
				// Off stores mode 5 and cancels the alarm. On forces daily mode 2 and reschedules,
				// here on the receiver thread.
				PreferencesManager.setInt(context, "UISettings", "synconceperday", 0);
				PreferencesManager.setInt(context, "Settings", "backupmode", 5);

				mAlarmManager.cancel(mIntent);
			} else {
				PreferencesManager.setInt(context, "UISettings", "synconceperday", 1);
				PreferencesManager.setInt(context, "Settings", "backupmode", 2);

				scheduleNextAction(true, a_Intent.getBooleanExtra("firstTime", false));
			}
		}
	}

	@Override
	public boolean canLaunchAction(Context a_Context, SharedPreferences a_Settings) {
		boolean res = false;

		boolean roaming = BSyncManager.syncWhileRoaming(a_Context);

		// elapsedRealtime counts ms since boot, so actions fired within the first 60 s after boot
		// are dropped.
		if (SystemClock.elapsedRealtime() < BOOT_MIN_DELAY) {
			if (AppConfig.DEBUG) {
				Log.v("MOBILEBACKUP_SRV", TAG + "canLaunchAction delay since boot is too short drop action");
			}
		} else {
			int modNb = mSyncManager.getModificationNumber();
			// At least AFTER_N_CHANGES local modifications are needed before a sync is launched.
			if (modNb < AppConfig.AFTER_N_CHANGES) {
				if (AppConfig.DEBUG) {
					Log.v("MOBILEBACKUP_SRV", TAG + "No change at Client");
				}
			} else {
				int iRet = mSyncManager.getCanLaunchSync(roaming, true);
				// A non-zero code means the sync cannot start. It is stored in the history, and
				// the notification is shown only when roaming sync is allowed or the phone is not
				// roaming.
				if (iRet != 0) {
					if (roaming == true || mPhoneStateManager.getRoaming() == false) {
						if (AppConfig.DEBUG) {
							Log.v("MOBILEBACKUP_SRV", TAG
									+ "onReceive Wifi activated drop the sync");
						}
						showNoConnectionNotification();
					}
					SyncProvider.saveHistory(a_Context, 0, System.currentTimeMillis(), 0, 0, true, iRet, 0, null,
							true);
				} else
					res = true;
			}
		}

		return res;
	}

	public void showNotification() {
		// empty method
	}
	
	public void showNoConnectionNotification() {
		   // empty method
	 }

	@Override
	public void manageAction(Context a_Context, Intent a_Intent) {

		SharedPreferences settings = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		// Re-read on every alarm because the mode may have changed since the alarm was set.
		mScheduleMode = settings.getInt("backupmode", 1);

		if (mScheduleMode == 1) {

			// In reminder mode only propose to launch the sync manually
			showNotification();

			// Schedule the next reminder
			scheduleNextAction(true, false);
		} else if (canLaunchAction(a_Context, settings)) {
			if (AppConfig.DEBUG) {
				Log.v("MOBILEBACKUP_SRV", TAG + "onReceive Acquire WakeLock " + mWakeLock.toString());
			}
			// Held until the receiver sees started, terminated or cannot-start for this sync.
			mWakeLock.acquire();
			launchAction(a_Context, settings);
		}
	}

	@Override
	protected void launchAction(Context context, SharedPreferences a_Settings) {

		if (AppConfig.DEBUG) {
			Log.v("MOBILEBACKUP_SRV", TAG + "launchAction ");
		}
		MobileBackupSyncManager.startSync(mContext, new int[] { 2 }, new int[] { 200 },
				false, false, 1, false);

	}

	@Override
	public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime) {
		SharedPreferences settings = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		mScheduleMode = settings.getInt("backupmode", 1);
		mScheduleReminder = settings.getBoolean("reminder", PREFS_REMINDER_DEFAULT);

		// Off mode clears the stored time. The alarm is cancelled only on an explicit reset, not
		// at service start.
		if (mScheduleMode == 5) {
			if (a_Reset) {
				mAlarmManager.cancel(mIntent);
			}
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("scheduletime", -1);
			editor.commit();
		} else {
			if (a_Reset && mScheduleMode == 1) {
				mAlarmManager.cancel(mIntent);
			}
			// At service start the persisted time is reused so a restart does not move the
			// schedule. A time less than 60 s ahead becomes now plus 5 min.
			if (a_Reset == false) {
				mReminderTime = settings.getLong("scheduletime", -1);
				if (AppConfig.DEBUG) {
					Log.v("MOBILEBACKUP_SRV", TAG + "scheduleNextSync previous schedule at "
							+ mReminderTime + " current time " + System.currentTimeMillis());
				}
				if (mReminderTime != -1) {
					// check the previous schedule is still in the future
					if (mReminderTime < (System.currentTimeMillis() + BOOT_MIN_DELAY)) {
						if (AppConfig.DEBUG) {
							Log.v("MOBILEBACKUP_SRV", TAG
									+ "scheduleNextSync previous schedule in the past ");
						}
						mReminderTime = System.currentTimeMillis() + BOOT_NEXT_ALARM_DELAY;
					}
				} else {
					mReminderTime = getNextAlarmTime(settings, a_FirstTime);
				}
			} else {
				mReminderTime = getNextAlarmTime(settings, a_FirstTime);
			}
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("scheduletime", mReminderTime);
			editor.commit();

			// If there is a next schedule set the RepeatInterval
			// and schedule it
			if (mReminderTime != -1) {
				mReminderPeriod = getRepeatInterval();

				if (AppConfig.DEBUG) {
					long reminderInterval = mReminderTime - System.currentTimeMillis();
					Log.v("MOBILEBACKUP_SRV", TAG + "scheduleNextSync in "
							+ reminderInterval / 1000 / 60 + " minutes" + " then repeat every "
							+ mReminderPeriod / 1000 / 60 + " minutes");
				}

				// Wall-clock alarm that wakes the device. Setting it with the same PendingIntent
				// replaces any earlier alarm.
				mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mReminderTime, mReminderPeriod, mIntent);

			}
		}
	}

	/**
	 * Returns the time of the next reminder to schedule. Value returned is real
	 * system time.
	 * 
	 * @param a_Settings
	 * @param a_FirstTime
	 * @return the next schedule data in ms given in system Time, computed from
	 *         the current system date and the preferences, or -1 if there is
	 *         no schedule.
	 */
	protected long getNextAlarmTime(SharedPreferences a_Settings, boolean a_FirstTime) {
		// we consider that a month depends on the calendar time
		// for each call of this function
		Calendar calReminder = Calendar.getInstance();
		// default is system time
		calReminder.setTimeInMillis(System.currentTimeMillis());

		if (AppConfig.DEBUG) {
			Log.v("MOBILEBACKUP_SRV", TAG + "Current Day of Month " + calReminder.get(Calendar.DAY_OF_MONTH)
					+ " Month " + (calReminder.get(Calendar.MONTH) + 1) + " Year "
					+ calReminder.get(Calendar.YEAR) + " Hour of Day " + calReminder.get(Calendar.HOUR_OF_DAY)
					+ " M " + calReminder.get(Calendar.MINUTE));
		}

		// sets the calendar to the scheduled date
		calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
		calReminder.set(Calendar.MINUTE, mReminderMinute);

		int delay = getScheduleDelay(calReminder, a_Settings, a_FirstTime);
		long alarmTime = -1;
		if (delay != -1) {
			calReminder.add(Calendar.DAY_OF_YEAR, delay);

			if (AppConfig.DEBUG) {
				Log.v("MOBILEBACKUP_SRV", TAG + "Scheduled Day of Month "
						+ calReminder.get(Calendar.DAY_OF_MONTH) + " Day of Week "
						+ (calReminder.get(Calendar.DAY_OF_WEEK) - 1) + " Month "
						+ (calReminder.get(Calendar.MONTH) + 1) + " Year "
						+ calReminder.get(Calendar.YEAR) + " HoD " + calReminder.get(Calendar.HOUR_OF_DAY) + " M "
						+ calReminder.get(Calendar.MINUTE));
			}
			alarmTime = calReminder.getTimeInMillis();
		}
		return alarmTime;
	}

	/**
	 * calculates the number of days to add in the specified calendar in order
	 * to set the next alarm to the day of week/month selected in preferences.
	 * 
	 * @param a_Calendar
	 * @param a_Settings
	 * @return number of days to add - equals 0 if the reminder is set to today
	 *         -1 in case of error (no schedule)
	 */
	protected int getScheduleDelay(Calendar a_Calendar, SharedPreferences a_Settings, boolean a_FirstTime) {
		int iRet = -1;

		switch (mScheduleMode) {
		case 1:
			if (mScheduleReminder) {
				// if reminder mode change month instead of day
				iRet = DAYS_IN_MONTH;
			}
			break;
		case 2:
			// Automatic sync once per day
			iRet = ONE_DAY;
			break;
		case 3: {
			// DAY_OF_WEEK runs Sunday=1 to Saturday=7, and the stored default 2 is Monday.
			// Example: today Wednesday 4, chosen Monday 2 gives 2+7-4 = 5 days. The same day, when
			// not first time, gives 7.
			int currentDayOfWeek = a_Calendar.get(Calendar.DAY_OF_WEEK);
			int dayOfWeek = a_Settings.getInt("autosyncdayofweek", 2);

			if (a_FirstTime) {
				// If first time the sync cannot be the same day but
				// on the selected next day
				dayOfWeek += DAYS_IN_WEEK;
			} else {
				if (currentDayOfWeek >= dayOfWeek) {
					// Automatic sync once per Week
					dayOfWeek += DAYS_IN_WEEK;
				}
			}

			// Automatic sync once per Week
			iRet = (dayOfWeek - currentDayOfWeek) * ONE_DAY;
		}
			break;
		case 4: {
			int currentDayOfMonth = a_Calendar.get(Calendar.DAY_OF_MONTH);
			int nbDayInCurrentMonth = a_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

			// Adding a month can clamp the day, e.g. Jan 31 becomes Feb 28, and subtracting it
			// back gives Jan 28. That is why the day is set again below.
			a_Calendar.add(Calendar.MONTH, 1);
			int nbDayInNextMonth = a_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			a_Calendar.add(Calendar.MONTH, -1);

			// retrieves the current day of month again for the calendar
			// received as parameter
			a_Calendar.set(Calendar.DAY_OF_MONTH, currentDayOfMonth);

			int dayOfMonth = a_Settings.getInt("autosyncdayofmonth", 1);

			if (a_FirstTime) {
				// If first time the sync cannot be the same day but
				// on the next day


				if (dayOfMonth > nbDayInNextMonth) {
					// the user has chosen a day in month not available in next
					// month
					// reminder will happen on the last day of next month
					dayOfMonth = nbDayInNextMonth;
				}
				// Automatic sync once per Month
				iRet = ((nbDayInCurrentMonth - currentDayOfMonth) + dayOfMonth) * ONE_DAY;
			} else {
				if (currentDayOfMonth >= dayOfMonth) {
					if (dayOfMonth > nbDayInNextMonth) {
						// the user has chosen a day in month not available in
						// next month
						// reminder will
						// happen on the last day of next month
						dayOfMonth = nbDayInNextMonth;
					}
					// Automatic sync once per Month
					iRet = ((nbDayInCurrentMonth - currentDayOfMonth) + dayOfMonth)
							* ONE_DAY;
				} else {
					// Example: day 10 of a 30-day month, chosen 31 gives 30-10 = 20 days, landing
					// on day 30.
					if (dayOfMonth > nbDayInCurrentMonth) {
						// the user has chosen a day in month not available in
						// current month
						// reminder will happen on the last day of current month
						// Automatic sync once per Month
						iRet = ((nbDayInCurrentMonth - currentDayOfMonth)) * ONE_DAY;
					} else {
						// Automatic sync once per Month
						iRet = (dayOfMonth - currentDayOfMonth) * ONE_DAY;
					}
				}
			}
		}
			break;
		default:
			break;
		}
		return iRet;
	}

	@Override
	protected long getRepeatInterval() {
		long interval = -1;
		switch (mScheduleMode) {
		case 1:
			// The long literal is required here. 30 days is 2,592,000,000 ms, which exceeds int
			// max 2,147,483,647, while 7 days (604,800,000) still fits in int. The repeat is a
			// fixed 30 × 24 h, not a calendar month.
			interval = DAYS_IN_MONTH * 24L * 60 * 60 * 1000; // ms:1 month in
															// ms
			break;
		case 2:
			interval = ONE_DAY * 24 * 60 * 60 * 1000; // ms:1 day in ms
			break;
		case 3:
			interval = DAYS_IN_WEEK * 24 * 60 * 60 * 1000; // Automatic sync
															// once per Week
			break;
		case 4:
			interval = DAYS_IN_MONTH * 24L * 60 * 60 * 1000; // Automatic sync
															// once per Month
			break;
		default:
			break;
		}
		return interval;
	}
}
