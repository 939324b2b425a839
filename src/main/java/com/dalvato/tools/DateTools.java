package com.dalvato.tools;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.MobileBackup2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Date manipulation file
 */
public class DateTools {
    /*** TAG */
    private static final String TAG = "DateTools - ";

    /**
     * Codes from getRelativeTimeByDay are a base plus a count, for example 3 weeks is WEEK + 3 =
     * 13. getRelativeTimeByDayRessource decodes them by the ranges below 10, below 20, below 40
     * and 40 or more, so the bases must keep those gaps.
     */
    public static final int DAY = 0;
    public static final int WEEK = 10;
    public static final int MONTH = 20;
    public static final int YEAR = 40;

    /**
     * Converting a string to TimeInMillis
     * 
     * @param a_Date
     *            Date to convert
     * @return a long
     */
    public static long toTimeInMillis(final String a_Date) {
        // Expects exactly 8 characters, read as DDMMYYYY. Any other length or null gives 0, and
        // non-digits throw NumberFormatException. The time of day stays at the current time,
        // because only year, month and day are set.
        long timeMillis = 0;

        if (a_Date != null && a_Date.length() == 8) {
            int year;
            int month;
            int day;
            String temp;
            final Calendar calendar = Calendar.getInstance();

            temp = a_Date.substring(0, 2);
            if (temp != null && temp.length() > 0) {
                day = Integer.parseInt(temp);
                temp = a_Date.substring(2, 4);
                if (temp != null && temp.length() > 0) {
                    month = Integer.parseInt(temp) - 1;
                    temp = a_Date.substring(4);
                    if (temp != null && temp.length() > 0) {
                        year = Integer.parseInt(temp);

                        // Setup birthday for today date
                        calendar.set(year, month, day);
                        timeMillis = calendar.getTimeInMillis();
                    }
                }
            }
        }

        return timeMillis;
    }

    /**
     * Converting a string to a Calendar
     * 
     * @param a_Date
     *            Date to convert
     * @return a Calendar, or null if the date is invalid
     */
    public static Calendar toCalendar(final String a_Date) {
        // Same DDMMYYYY format. Returns null only for null or wrong-length input. The lenient
        // calendar rolls out-of-range values over, so a day of 32 in January becomes 1 February.
        Calendar calendar = null;

        if (a_Date != null && a_Date.length() == 8) {
            int year;
            int month;
            int day;
            String temp;
            calendar = Calendar.getInstance();

            temp = a_Date.substring(0, 2);
            if (temp != null && temp.length() > 0) {
                day = Integer.parseInt(temp);
                temp = a_Date.substring(2, 4);
                if (temp != null && temp.length() > 0) {
                    month = Integer.parseInt(temp) - 1;
                    temp = a_Date.substring(4);
                    if (temp != null && temp.length() > 0) {
                        year = Integer.parseInt(temp);

                        // Setup birthday for today date
                        calendar.set(year, month, day);
                    }
                }
            }
        }

        return calendar;
    }

    /**
     * Returning relative days between a date and the birthday in the same year
     * 
     * @param a_Date
     *            Date to convert
     * @param a_Birthday
     *            Date of birthday
     * @return number of days
     */
    public static int getDiffDaysWith(final long a_Date, final String a_Birthday) {
        // 500 is returned when the birthday cannot be parsed. Otherwise the birthday is moved into
        // the year of a_Date, so the result is positive if it comes later that year and negative
        // if it has passed.
        final Calendar now = new GregorianCalendar();
        int diffDate;

        now.setTimeInMillis(a_Date);

        final Calendar birthday = toCalendar(a_Birthday);
        if (birthday == null) {
            diffDate = 500;
        } else {
            birthday.set(Calendar.YEAR, now.get(Calendar.YEAR));
            diffDate = getRelativeDays2(now, birthday);
        }

        return diffDate;
    }

    /**
     * Converting date into an UTC String
     * 
     * @param a_Date
     *            Date to convert
     * @return Date in UTC string
     */
    public static String dateToUTC(final Date a_Date) {
        return dateToUTC(a_Date, true);
    }

    /**
     * Converting date into an UTC String
     * 
     * @param a_Date
     *            Date to convert
     * @return Date in UTC string
     */
    public static String dateToUTC(final Date a_Date, final boolean a_GmtTimezone) {
        // Produces yyyyMMddTHHmmssZ, for example year 2009, 5 March, 07:08:09 gives
        // "20090305T070809Z", which is 16 characters. With a_GmtTimezone false, the fields are
        // local time but the Z is still appended.
        final Calendar cal = Calendar.getInstance();
        final StringBuilder result = new StringBuilder(17);
        final int[] fields = {
                Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
                Calendar.MINUTE, Calendar.SECOND };

        if (a_GmtTimezone) {
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        cal.setTime(a_Date);
        // Putting year
        result.append(Integer.toString(cal.get(Calendar.YEAR)));

        // Putting other fields
        for (int i = 0; i < fields.length; ++i) {
            int field = cal.get(fields[i]);

            if (i == 0) {
                ++field; /* January = 0 */
            }

            String temp = Integer.toString(field);

            if (temp.length() == 1) {
                result.append("0"); // Add missing zero
            }

            result.append(temp);

            // The T goes after the day (index 1), before the hour.
            if (i == 1) {
                result.append("T"); // Separator
            }
        }

        result.append("Z");

        return result.toString();
    }

    /**
     * Converting an UTC string to date
     * 
     * @param a_sDate
     *            Date in UTC Format
     * @return date
     */
    public static Date UTCToDate(final String a_sDate) {
        return UTCToDate(a_sDate, false, false);
    }

    /**
     * Converting an UTC string to date
     * 
     * @param a_sDate
     *            Date in UTC Format
     * @param a_ForceGmtTime
     *            To return at GMT
     * @param a_ForceLocalTime
     *            To return at Local timezone
     * @return date
     */
    public static Date UTCToDate(final String a_sDate, final boolean a_ForceGmtTime,
            final boolean a_ForceLocalTime) {
        // Length 8 is date only; the time of day stays at the current time and milliseconds become
        // 0. Length 15 is read as local time and 16 as GMT, unless forced. Any other length, or
        // null, returns the current time.
        Calendar calendar;

        if (a_sDate != null) {
            // The zone must be chosen before any set() call, because the fields are interpreted in
            // the calendar's zone.
            if (a_ForceGmtTime || (!a_ForceLocalTime && a_sDate.length() == 16)) {
                calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            } else {
                calendar = Calendar.getInstance();
            }
            switch (a_sDate.length()) {
            case 8: { // Date only
                break;
            }

            case 15: // Date & Time local
            case 16: // Date & Time in GMT
            {
                // Indexes 9 to 15 skip the 'T' separator at index 8.
                final int hour = Integer.valueOf(a_sDate.substring(9, 11)).intValue();
                final int minute = Integer.valueOf(a_sDate.substring(11, 13)).intValue();
                final int second = Integer.valueOf(a_sDate.substring(13, 15)).intValue();

                // Setting time to the calendar
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, second);
                break;
            }

            default: {
                return calendar.getTime();
            }
            }

            // Parsing other fields
            final int year = Integer.valueOf(a_sDate.substring(0, 4)).intValue();
            final int month = Integer.valueOf(a_sDate.substring(4, 6)).intValue() - 1;
            final int day = Integer.valueOf(a_sDate.substring(6, 8)).intValue();

            // Setting date to the calendar
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);

            // Setting MS to 0
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            calendar = Calendar.getInstance();
        }

        return calendar.getTime();
    }

    /**
     * Returning seconds between a date and Today
     * 
     * @param a_Date
     *            Date to convert
     * @return number of seconds
     */
    public static long getRelativeSeconds(final String a_Date) {
        // Only the day and month of a DDMMxxxx string are used; the year is ignored and today's
        // year is used. Any other length throws IllegalArgumentException. Both sides are placed at
        // noon GMT.
        final Calendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        final Calendar date = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

        if (a_Date != null && a_Date.length() == 8) {
            final int day = Integer.parseInt(a_Date.substring(0, 2));
            final int month = Integer.parseInt(a_Date.substring(2, 4));

            // Removing HH:MM:SS
            now.setTimeInMillis(DateTools.onlyDay(System.currentTimeMillis()));
            // The target's milliseconds are not cleared, so ldiff can exceed a whole number of
            // days by up to 999 ms.
            date.set(now.get(Calendar.YEAR), month - 1, day, 12, 0, 0);
        } else {
            throw new IllegalArgumentException();
        }

        // Computing number of seconds between today and a specified date
        long ldiff = date.getTimeInMillis() - now.getTimeInMillis();

        // Adjust times between -1 and +1
        if (ldiff >= 0) {
            ldiff += 1000;
        } else {
            ldiff -= 1000;
        }

        ldiff /= 1000;

        return ldiff;
    }

    /**
     * Returning days between a date and Today
     * 
     * @param a_Date
     *            Date to convert
     * @return number of days
     */
    public static long getRelativeDays(final String a_Date) {
        // 86 400 seconds per day. The division truncates toward zero.
        final long diffDate = DateTools.getRelativeSeconds(a_Date) / (24 * 60 * 60);
        return diffDate;
    }

    /**
     * Cutting HH:MM:SS from UTC format date
     * 
     * @param a_Date
     *            Date in UTC Format
     * @return date in UTC format
     */
    private static long onlyDay(final long a_Date) {
        // The first 9 characters are "yyyyMMddT" in GMT. Appending "120000Z" makes a 16-character
        // string, which parses as noon GMT on the same GMT day.
        final String date = dateToUTC(new Date(a_Date));

        return UTCToDate(date.substring(0, 9) + "120000Z").getTime();
    }

    /**
     * Removing HH:MM:SS from UTC date
     * 
     * @param a_Date
     *            Date in UTC Format
     * @return date without HH:MM:SS
     */
    public static long removeHHMMSS(final long a_Date) {
        // Returns 00:00:00.001 GMT of the GMT day containing a_Date, not midnight exactly.
        final Calendar convert = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        final Calendar date = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        date.setTimeInMillis(a_Date);
        convert.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE), 0,
                0, 0);

        // Set MS to 1
        convert.set(Calendar.MILLISECOND, 1);

        return convert.getTimeInMillis();
    }

    /**
     * Returning seconds between two dates
     * 
     * @param a_Now
     *            End date
     * @param a_StartTime
     *            Start date
     * @return number of seconds
     */
    public static long getRelativeSeconds(final long a_Now, final long a_StartTime) {
        final long ldiff = a_Now - a_StartTime;
        // Adds one second before truncating. For example, 0 ms gives 1 s, 59 000 ms gives 60 s,
        // and -1 500 ms gives 0.
        final long diffSeconds = (ldiff + 1000) / 1000;

        return diffSeconds;
    }

    /**
     * Returning minutes between a date and Today
     * 
     * @param a_Date
     *            Date to convert
     * @return number of minutes
     */
    public static long getRelativeMinutes(final long a_Now, final long a_Date) {
        // Truncated, so 59 000 ms becomes 60 s and then 1 minute.
        final long diffMin = DateTools.getRelativeSeconds(a_Now, a_Date) / 60;
        return diffMin;
    }

    /**
     * Returning hours between a date and Today
     * 
     * @param a_Date
     *            Date to convert
     * @return number of hours
     */
    public static long getRelativeHours(final long a_Now, final long a_Date) {
        final long diffHour = DateTools.getRelativeMinutes(a_Now, a_Date) / 60;
        return diffHour;
    }

    /**
     * Getting a relative time from a timestamp
     * 
     * @param a_StartTime
     *            Timestamp
     * @return result String
     */
    public static String getRelativeTime(final Context a_Context, final long a_StartTime) {
        final long now = System.currentTimeMillis();
        final long minutes = DateTools.getRelativeMinutes(now, a_StartTime);
        String text;

        // Zero or fewer minutes covers a start time in the future or less than 59 s ago; both are
        // shown as a prefix plus "1" minute ago.
        if (minutes <= 0) {
            text = a_Context.getResources().getString(R.string.dateutils_datetime_prefix) + "1"
                    + a_Context.getResources().getString(R.string.time_min_ago);
        } else if (minutes <= 1) {
            text = minutes + a_Context.getResources().getString(R.string.time_min_ago);
        } else if (minutes <= 59) {
            text = minutes + a_Context.getResources().getString(R.string.time_min_ago);
        } else if (minutes <= 119) {
            text = a_Context.getResources().getString(R.string.time_one_hour_ago);
        } else if (minutes <= 1439) {
            // Hours are truncated: 150 minutes gives 2.
            long tmp = minutes / 60;
            text = tmp + a_Context.getResources().getString(R.string.time_hours_ago);
        } else {
            // Reached only when the start time is at least 1440 minutes in the past.
            final int day = DateTools.getRelativeTimeByDay(now, a_StartTime);
            // If one day or more
            text = DateTools.getRelativeTimeByDayRessource(a_Context, day);
        }

        return text;
    }

    /**
     * Getting number of days between two dates
     * 
     * @param a_Date
     *            Start date to check
     * @return number of days
     */
    private static int getRelativeDays2(final Calendar a_Now, final Calendar a_Date) {
        // Modifies both arguments: each is moved to noon with milliseconds at 0. The result is
        // a_Date minus a_Now in whole days, rounded, and is 0 when both fall on the same
        // calendar date.
        int diffDays = 0;

        // Computing number of days between today and a specified date
        // If not today
        if (a_Date.get(Calendar.YEAR) != a_Now.get(Calendar.YEAR)
                || a_Date.get(Calendar.MONTH) != a_Now.get(Calendar.MONTH)
                || a_Date.get(Calendar.DATE) != a_Now.get(Calendar.DATE)) {
            // Setting timer at 12:00
            a_Now.set(a_Now.get(Calendar.YEAR), a_Now.get(Calendar.MONTH),
                    a_Now.get(Calendar.DATE), 12, 0, 0);
            a_Date.set(a_Date.get(Calendar.YEAR), a_Date.get(Calendar.MONTH),
                    a_Date.get(Calendar.DATE), 12, 0, 0);

            // Setting MS to 0
            a_Now.set(Calendar.MILLISECOND, 0);
            a_Date.set(Calendar.MILLISECOND, 0);

            // 1000 * 86400 = 86 400 000 ms per day.
            long times = Math.round((a_Date.getTimeInMillis() - a_Now.getTimeInMillis()) / (1000.0 * 86400));
            diffDays = (int) times;
        }

        return diffDays;
    }

    /**
     * Getting number of days between two dates
     * 
     * @param a_Time1
     *            Start time to check
     * @param a_Time2
     *            End time to check
     * @return number of days
     */
    private static int getRelativeDays2(final long a_Time1, final long a_Time2) {
        // Both calendars use the default time zone, so days follow local dates.
        final Calendar now = new GregorianCalendar();
        final Calendar date = new GregorianCalendar();

        // Computing number of days between today and a specified date
        date.setTimeInMillis(a_Time2);
        now.setTimeInMillis(a_Time1);
        return getRelativeDays2(now, date);
    }

    /**
     * Returning days between a date and Today
     * 
     * @param a_lastTime
     *            Date to check
     * @return number of days
     */
    public static int getRelativeTimeByDay(final long a_lastTime) {
        // The result is negative when a_lastTime lies in the past.
        return getRelativeDays2(System.currentTimeMillis(), a_lastTime);
    }

    /**
     * Returning days between two given date
     * 
     * @param a_Time1
     *            Start date to check
     * @param a_Time2
     *            End date to check
     */
    public static int getRelativeTimeByDay(final long a_Time1, final long a_Time2) {
        // 0 means the same day and -1 means a_Time2 is on a later date. Past examples: 4 days
        // gives 4, 15 days gives WEEK + 2 = 12, 45 days gives MONTH + 1 = 21, and 800 days gives
        // YEAR + 2 = 42.
        int text = -1;
        final int diffDay = DateTools.getRelativeDays2(a_Time1, a_Time2);
        if (diffDay == 0) {
            text = DAY;
        } else if (diffDay < 0) {
            final int value = Math.abs(diffDay);
            text = value;
            if (value < 7) {
                text += DAY;
            } else if (value < 30) {
                text = (value / 7) + WEEK;
            } else if (value < 365) {
                text = (value / 30) + MONTH;
            } else {
                text = (value / 365) + YEAR;
            }
        } else {
            text = -1; // Future
        }

        return text;
    }

    /**
     * Returning month of the date
     * 
     * @param a_Date
     *            Date to check
     * @return a String
     */
    public static String getMonthString(final Date a_Date) {
        // "d MMM"
        final SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
        // Day without a leading zero and the abbreviated month name, in the default locale. The
        // time zone is also the default.
        return sdf.format(a_Date);
    }

    /**
     * Returning years between a date and Today
     * 
     * @param a_Date
     *            Date to convert
     * @return number of years
     */
    public static int getRelativeTimeByYear(final Calendar a_Date) {
        // now uses a_Date's zone so the year, month and day fields can be compared directly.
        final Calendar now = new GregorianCalendar(a_Date.getTimeZone());

        if (AppConfig.VERBOSE) {
            Log.v("MOBILEBACKUP", TAG + "getRelativeTimeByYear, in = " + a_Date.toString());
        }
        now.setTimeInMillis(System.currentTimeMillis());
        if (AppConfig.VERBOSE) {
            Log.v("MOBILEBACKUP", TAG + "getRelativeTimeByYear, now = " + now.toString());
        }

        // Getting number of years between dates
        int years = (now.get(Calendar.YEAR) - a_Date.get(Calendar.YEAR));

        // Getting date in the current year
        final Calendar date = new GregorianCalendar(a_Date.getTimeZone());
        if (AppConfig.VERBOSE) {
            Log.v("MOBILEBACKUP", TAG + "getRelativeTimeByYear, years = " + years);
        }
        // The anniversary is set at midnight in the current year. On the anniversary itself it
        // equals now, so the year counts as reached. A 29 February birth date rolls to 1 March in
        // non-leap years.
        date.set(now.get(Calendar.YEAR), a_Date.get(Calendar.MONTH), a_Date.get(Calendar.DATE), 0,
                0, 0);
        date.set(Calendar.MILLISECOND, 0);

        // Setting now to the beginning of the current day
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        if (AppConfig.VERBOSE) {
            Log.v("MOBILEBACKUP", TAG + "getRelativeTimeByYear, out = " + date.toString());
        }

        // If this year has not been lived yet
        if (date.after(now)) {
            years--;
        }

        return years;
    }

    /**
     * Getting string of number of days
     * 
     * @param a_ResId
     *            Relative time code as returned by getRelativeTimeByDay
     * @return String
     */
    public static String getRelativeTimeByDayRessource(final Context a_Context, final int a_ResId) {
        String drawableResource;

        // Codes 2 to 9 read as "n days ago". WEEK + 1 and MONTH + 1 use the "last" strings. Codes
        // of 40 or more give an empty string.
        if (a_ResId < 10) {
            if (a_ResId == DAY) {
                drawableResource = a_Context.getResources().getString(R.string.dateutils_today);
            } else if (a_ResId == 1) {
                drawableResource = a_Context.getResources().getString(R.string.dateutils_yesterday);
            } else {
                drawableResource = a_ResId
                        + a_Context.getResources().getString(R.string.dateutils_days_ago);
            }
        } else if (a_ResId < 20) {
            final int week = a_ResId - 10;
            if (week == 1) {
                drawableResource = a_Context.getResources().getString(R.string.dateutils_last_week);
            } else {
                drawableResource = week
                        + a_Context.getResources().getString(R.string.dateutils_weeks_ago);
            }
        } else if (a_ResId < 40) {
            final int month = a_ResId - 20;
            if (month == 1) {
                drawableResource = a_Context.getResources().getString(R.string.dateutils_last_month);
            } else {
                drawableResource = month
                        + a_Context.getResources().getString(R.string.dateutils_months_ago);
            }
        } else {
            // If more than one year
            drawableResource = "";
        }

        return drawableResource;
    }

    public static boolean isToday(final long a_Date) {
        // Compares local calendar dates, not a 24-hour window.
        final Calendar now = new GregorianCalendar();
        final Calendar date = new GregorianCalendar();

        date.setTimeInMillis(a_Date);
        now.setTimeInMillis(System.currentTimeMillis());

        // If same date
        return (date.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && date.get(Calendar.MONTH) == now.get(Calendar.MONTH) && date
                .get(Calendar.DATE) == now.get(Calendar.DATE));
    }

    public static long tomorrow(final int a_Hour, final int a_Minute) {
        // The result is on the current local date, so it can already be in the past. Out-of-range
        // hours roll over leniently, for example 25 becomes 01:00 the next day.
        final Calendar now = new GregorianCalendar();
        final Calendar tomorrow = new GregorianCalendar();

        now.setTimeInMillis(System.currentTimeMillis());

        tomorrow.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH), a_Hour, a_Minute, 0);

        // We need number of millisec since 1970...
        tomorrow.set(Calendar.MILLISECOND, 0);

        return tomorrow.getTimeInMillis();
    }

    /**
     * Getting a string for a duration given in second
     * 
     * @param a_Duration
     *            Duration
     * @return a String
     */
    public static String getDuration(final Context a_Context, final long a_Duration) {
        String text;

        // a_Duration is in seconds, and values are truncated: 150 gives 2 minutes, and 60 to 119
        // gives "one minute".
        if (a_Duration < 60) {
            text = a_Duration + a_Context.getResources().getString(R.string.time_seconds);
        } else if (a_Duration < (60 * 2)) {
            text = a_Context.getResources().getString(R.string.time_one_minute);
        } else if (a_Duration < (60 * 60)) {
            text = (a_Duration / 60)
                    + a_Context.getResources().getString(R.string.time_minutes);
        } else if (a_Duration < (60 * 60 * 2)) {
            text = a_Context.getResources().getString(R.string.time_one_hour);
        } else {
            text = (a_Duration / (60 * 60))
                    + a_Context.getResources().getString(R.string.time_hours);
        }
        return text;
    }
    
    /**
     * Obtain a formated date by comparing with today date
     * @param context current context
     * @param date date to format
     * @return formated date
     */
    public static String formatTodayYesterdayDateTime(final Context context , final long date )
    {
        // Relative to the current time with no minimum resolution. Beyond two days, the output
        // switches to an absolute date.
        final String timeWithHour = DateUtils
                .getRelativeDateTimeString(
                        context,
                        date,
                        0L,
                        DateUtils.DAY_IN_MILLIS * 2,
                        DateUtils.FORMAT_ABBREV_ALL)
                .toString();

        return timeWithHour;
    }
    
    public static String getAgeStr(final Context context, final Date dateNaissance)
    {
    	String res;
    	// Uses 365-day years and ignores leap days, so near a birthday the age can be off by one.
    	// An age of 0 also shows time_one_year.
    	final int age = (int)((System.currentTimeMillis() - dateNaissance.getTime()) / 1000 / 60 / 60 / 24 / 365);
    	if (age <= 1) {
    		res = context.getResources().getString(R.string.time_one_year);
    	} else {
    		res = age + context.getResources().getString(R.string.time_years);
    	}
    	return res;
    }

    /**
     * Check if birthday is a correct date 
     * @param year Year of birthday
     * @param month Month of birthday
     * @param day Days of birthday
     * @return true if it's a valid date
     */
    public static boolean isValid(final String year, final String month, final String day) {
    	boolean isDateValid = false;
    
    	try{
    	   // Non-lenient parsing rejects out-of-range values such as month 13 or a 31st in a
    	   // 30-day month, which end in the ParseException branch.
    	   SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    	   df.setLenient(false);
    	   df.parse(year + "-" + month + "-" + day);
    	   isDateValid = true;
    	} catch (ParseException e) {
    	   // the date is invalid!
    	}
    	
    	return isDateValid;
    }
}
