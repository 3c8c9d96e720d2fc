/*
 * Converts between Calendar values and the "yyyy-MM-dd HH:mm" text form, builds a Calendar from
 * packed integer date and time values, and renders a frequency list's six fields as one bracketed
 * string. The two builder methods log any failure and return null instead of throwing, so callers
 * must check for null. The methods are static and independent and share no state.
 */
package com.lanmeren.jcs.server.schedule;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.VOFrequencyList;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Utility class for working with Calendar objects in JCS.
 */
public class CalendarUtil
{
    public static String formatCalendar(Calendar calendar)
    {
        // Seconds and milliseconds are dropped from the text, so a later parseCalendar of this
        // output gives back the start of the same minute.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(calendar.getTime());
    }

    /**
     * Parses a date/time using the format "yyyy-MM-dd HH:mm".
     * @param sql The String to parse.
     * @return The parsed Calendar, or null if the String was badly formatted.
     */
    public static Calendar parseCalendar(String sql)
    {
        // Starts at the current moment, but every field from year down to millisecond is
        // overwritten below, so none of the present time survives.
        Calendar calendar = new GregorianCalendar();
        try
        {
            sql = sql.trim();
            // Splits on single spaces: "2024-03-05 14:07" gives "2024-03-05" and "14:07". Two
            // spaces between the parts leave parts[1] empty, and the number parse then fails and
            // yields null.
            String[] parts = sql.split(" ");
            String date = parts[0];
            String time = parts[1];

            String[] dateElems = date.split("-");
            String[] timeElems = time.split(":");

            calendar.set(GregorianCalendar.YEAR,   Integer.valueOf(dateElems[0]));
            // Text months are 1-based. The default calendar is lenient, so values out of range are
            // not rejected here: month 13 or minute 75 roll into the following year or hour.
            calendar.set(GregorianCalendar.MONTH,  Integer.valueOf(dateElems[1])-1);  // Jan = 0
            calendar.set(GregorianCalendar.DATE,   Integer.valueOf(dateElems[2]));

            calendar.set(GregorianCalendar.HOUR_OF_DAY, Integer.valueOf(timeElems[0]));
            calendar.set(GregorianCalendar.MINUTE, Integer.valueOf(timeElems[1]));
            calendar.set(GregorianCalendar.SECOND, 0);
            calendar.set(GregorianCalendar.MILLISECOND, 0);
            return calendar;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            JCSLog.logException(CalendarUtil.class, e);
            return null;
        }
        catch (Exception e)
        {
            JCSLog.logException(CalendarUtil.class, e);
            return null;
        }
    }

    public static Calendar calendarFromDateTimeInts(int date, int time)
    {
        Calendar calendar = new GregorianCalendar();
        try
        {
            // The date is packed as yyyyMMdd: 20240305 gives year 2024, month 3 and day 5.
            int year  = date / 10000;
            int month = (date % 10000) / 100;
            int day   = date % 100;
            // The time is packed as HHmmss: 143015 gives hour 14 and minute 30, and the last two
            // digits are dropped.
            int hour  = time / 10000;
            int min   = (time % 10000) / 100;
            calendar.set(GregorianCalendar.YEAR,   year);
            calendar.set(GregorianCalendar.MONTH,  month-1);  // Jan = 0
            calendar.set(GregorianCalendar.DATE,   day);
            calendar.set(GregorianCalendar.HOUR_OF_DAY, hour);
            calendar.set(GregorianCalendar.MINUTE, min);
            calendar.set(GregorianCalendar.SECOND, 0);
            calendar.set(GregorianCalendar.MILLISECOND, 0);
            return calendar;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            JCSLog.logException(CalendarUtil.class, e);
            return null;
        }
        catch (Exception e)
        {
            JCSLog.logException(CalendarUtil.class, e);
            return null;
        }
    }

    public static String formatFrequencyList(VOFrequencyList list)
    {
        // The values appear in the order year, month, day, weekday, hour, minute, separated by
        // colons.
        return "[" + list.getYear() + ":" +
                     list.getMonth() + ":" +
                     list.getDay() + ":" +
                     list.getWeekday() + ":" +
                     list.getHour() + ":" +
                     list.getMinute() + "]";
    }
}
