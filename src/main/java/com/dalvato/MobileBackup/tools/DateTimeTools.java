package com.dalvato.MobileBackup.tools;

import java.sql.Date;
import java.util.Calendar;

/**
 * This class contains some tools for date and time format
 */
public class DateTimeTools {

  /**
   * Gets a formatted date
   * 
   * @param a_Date the date to format
   * @return the formatted date
   */
  public static String getFormattedDate(long a_Date) {
    // The result has the form "MM/dd hh:mm AM" in the default time zone. For example, 14:05 on 3
    // March gives "03/03 02:05 PM". Calendar.MONTH counts from 0, so 1 is added to it.
    Calendar calendar = Calendar.getInstance();
    StringBuffer result = new StringBuffer(20);
    
    //convert the long in date object
    calendar.setTime(new Date(a_Date));

    // adds the month number
    appendTwoDigits(result, calendar.get(Calendar.MONTH) + 1);
    result.append("/");
    
    // adds the day number
    appendTwoDigits(result, calendar.get(Calendar.DAY_OF_MONTH));
    result.append(" ");
    
    // adds the time
    appendTime(result, calendar);

    return result.toString();
  }
  
  
  /**
   * Appends 2 digits on the specified stringbuffer
   * 
   * @param a_Buffer the StringBuffer to append to
   * @param a_Number the number to add. If the number is lower than 10,
   *          '0' is added before the number
   * 
   */
  public static void appendTwoDigits(StringBuffer a_Buffer, int a_Number) {
    // Only values below 10 get a leading zero. For example, 7 gives "07", while 123 is appended as
    // "123".
    if (a_Number < 10) {
      a_Buffer.append("0");
    }
    a_Buffer.append(a_Number);
  }
  
  
  /**
   * Appends the Time with a time format to the specified StringBuffer
   * 
   * @param a_Buffer the StringBuffer to append to
   * @param a_Cal The calendar in use
   */
  public static void appendTime(StringBuffer a_Buffer, Calendar a_Cal) {
    // tformat starts as null, so the check below always picks "hh:mm a". That gives a 12-hour
    // clock, ":" as the separator taken from between "hh" and "mm", and an AM/PM suffix.
    String tformat = null;

    // get the time format
    if (tformat == null || (tformat.indexOf("hh") == -1 && tformat.indexOf("HH") == -1)
        || tformat.indexOf("mm") == -1 || Math.max(tformat.indexOf("hh"), tformat.indexOf("HH")) > tformat.indexOf("mm")) {
      // the format string is not valid : use default format
      tformat = "hh:mm a";
    }
    
    // adds the hour number
    // check if it's in 12h or 24h format
    if (tformat.indexOf("hh") != -1) {
      // Calendar.HOUR runs from 0 to 11, so noon and midnight both show as 12.
      if (a_Cal.get(Calendar.HOUR) == 0) {
        // if hour number is zero, we display 12 instead of 0
        a_Buffer.append("12");
      } else {
        appendTwoDigits(a_Buffer, a_Cal.get(Calendar.HOUR));
      }
    } else {
      appendTwoDigits(a_Buffer, a_Cal.get(Calendar.HOUR_OF_DAY));
    }

    // adds the time separator
    a_Buffer.append(tformat.substring(Math.max(tformat.indexOf("hh"), tformat.indexOf("HH")) + 2, tformat.indexOf("mm")));

    // adds the minutes number
    appendTwoDigits(a_Buffer, a_Cal.get(Calendar.MINUTE));

    // adds AM or PM if required
    if (tformat.indexOf("a") != -1) {
      if (a_Cal.get(Calendar.AM_PM) == Calendar.AM) {
        a_Buffer.append(" AM");
      } else {
        a_Buffer.append(" PM");
      }
    }
  }
}
