package com.lanmeren.jcs.server.schedule;

import com.lanmeren.jcs.server.repository.VOFrequencyList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Helper class that tracks state and examines a Calendar frequency
 * to the specified level of time granularity.
 */
public class JCSCalendar
{
    private int year;
    private int month;
    private int day;
    private int weekday;
    private int hour;
    private int minute;
    private int daysInMonth;

    /**
     * Constructs a JCSCalendar from the supplied fields.
     * 
     * @throws JCSCalendarException If any of the supplied field values are
     *          invalid when considered individually. Note that this does not
     *          imply that the supplied values will produce a valid time setting.
     */
    public JCSCalendar(int yr, int mth, int dy, int wd, int hr, int min)
        throws JCSCalendarException
    {
        // validate throws on any bad field, so the explicit throw is reached only if it returns
        // false.
        if (!validate(yr, mth, dy, wd, hr, min, true))
            throw new JCSCalendarException();

        year    = yr;
        month   = mth;
        day     = dy;
        weekday = wd;
        hour    = hr;
        minute  = min;
    }

    public static JCSCalendar fromFrequencyList(VOFrequencyList freq)
        throws JCSCalendarException
    {
        return new JCSCalendar(freq.getYear(), freq.getMonth(), freq.getDay(),
                                   freq.getWeekday(), freq.getHour(), freq.getMinute());
    }

    /** Returns true if the supplied date/time values match this calendar.
     * A value of -1 in this calendar is a wildcard that matches any supplied value.
     * 
     * @throws JCSCalendarException If any of the supplied field values are
     *          invalid when considered individually. Note that this does not
     *          imply that the supplied values will produce a valid time setting.
     */
    public boolean matches(int yr, int mth, int dy, int wd, int hr, int min)
        throws JCSCalendarException
    {
        if (!validate(yr, mth, dy, wd, hr, min, false))
            return false;

        // Year, month, hour and minute use -1 as a wildcard. Day and weekday are checked
        // separately below.
        if (    (minute  == min ||  minute == -1) &&
                (hour    == hr  ||  hour   == -1) &&
                (year    == yr  ||  year   == -1) &&
                (month   == mth ||  month  == -1 ))
        {
            // if 'day' is zero, it means 'last day of month'

            if (day == 0 && dy == daysInMonth)
                return true;

            // When both day and weekday are set, both must match. For example, day 13 with weekday
            // 5 matches only a Friday the 13th.
            if (day == dy  && weekday == wd)
                return true;

            if (day == dy  && weekday == -1)
                return true;

            if (day == -1  && weekday == wd)
                return true;

            if (day == -1  && weekday == -1)
                return true;
        }
        return false;
    }

    /** Returns true if this calendar matches the current time. */
    public boolean matchesNow()
        throws JCSCalendarException
    {
        int fields[] = currentFields();
        return matches(fields[0], fields[1], fields[2],
                       fields[3], fields[4], fields[5]);
    }

    /** Returns the current date and time in a six element int[] array, each element
     * containing year, month, day, weekday, hour and minute as per calendar.get(Calendar.YEAR), etc.
     */
    private int[] currentFields()
    {
        int returnVal[] = new int[6];
        Calendar calendar = Calendar.getInstance();
        returnVal[0] = calendar.get(Calendar.YEAR);
        returnVal[1] = calendar.get(Calendar.MONTH) + 1; // Calendar.JANUARY is 0; JCS frequencies use 'Jan = 1'
        returnVal[2] = calendar.get(Calendar.DAY_OF_MONTH);
        daysInMonth = calendar.getActualMaximum(Calendar.DATE);
        // Shifted so that Sunday is 0 and Saturday is 6, the range validate accepts.
        returnVal[3] = calendar.get(Calendar.DAY_OF_WEEK) - 1; // Calendar.SUNDAY, etc is a 1-based System; I want 0-based
        returnVal[4] = calendar.get(Calendar.HOUR_OF_DAY); // 0..23
        returnVal[5] = calendar.get(Calendar.MINUTE);
        return returnVal;
    }

    /** Returns true if this calendar matches any time within and up to (not including) the stop time. */
    public boolean matchesWithin(Calendar startTime, Calendar stopTime)
        throws JCSCalendarException
    {
        // Works on a clone so the caller's startTime is not advanced.
        Calendar iterCal = (Calendar) startTime.clone();

        // Iterate in one minute intervals from startTime to stopTime.
        while (iterCal.getTimeInMillis() < stopTime.getTimeInMillis())
        {
            daysInMonth = iterCal.getActualMaximum(Calendar.DATE);
            if (this.matches(iterCal.get(Calendar.YEAR),
                             iterCal.get(Calendar.MONTH)+1,
                             iterCal.get(Calendar.DATE),
                             iterCal.get(Calendar.DAY_OF_WEEK)-1,
                             iterCal.get(Calendar.HOUR_OF_DAY),
                             iterCal.get(Calendar.MINUTE)))
            {
            	return true;
            }
            // Lenient rollover carries minute 60 into the next hour, day and month.
            iterCal.set(Calendar.MINUTE, iterCal.get(Calendar.MINUTE)+1);
        }
        return false;
    }

    /** Returns the minutes after startTime up to and including stopTime that match this calendar. */
    public List findMatches(Calendar startTime, Calendar stopTime)
        throws JCSCalendarException
    {
        List returnList = new ArrayList();

        // Both bounds are cloned and truncated to whole minutes, so stepping lands exactly on
        // finish and the caller's calendars are untouched.
        Calendar iterCal = (Calendar) startTime.clone();
        Calendar finish  = (Calendar) stopTime.clone();
        iterCal.set(Calendar.SECOND, 0);
        iterCal.set(Calendar.MILLISECOND, 0);
        finish.set(Calendar.SECOND, 0);
        finish.set(Calendar.MILLISECOND, 0);

        // Iterate in one minute intervals from startTime to stopTime.
        while (iterCal.getTimeInMillis() < finish.getTimeInMillis())
        {
            // Calendar month-index: Jan = 0, so add 1 here to make 'Jan = 1' as per JCS frequencies.
            // Calendar day-index: 1 = Sunday, so subtract 1 here to make 'Sunday = 0' as per JCS frequencies.
            daysInMonth = iterCal.getActualMaximum(Calendar.DATE);
            // The step happens before the test, so startTime's own minute is never reported while
            // finish is. daysInMonth is read before the step, so it belongs to the month of the
            // previous minute.
            iterCal.set(Calendar.MINUTE, iterCal.get(Calendar.MINUTE)+1);
            if (this.matches(iterCal.get(Calendar.YEAR),
                             iterCal.get(Calendar.MONTH)+1,
                             iterCal.get(Calendar.DATE),
                             iterCal.get(Calendar.DAY_OF_WEEK)-1,
                             iterCal.get(Calendar.HOUR_OF_DAY),
                             iterCal.get(Calendar.MINUTE)))
            {
                // A clone is stored because iterCal keeps changing.
                returnList.add((Calendar) iterCal.clone());
            }
        }
        return returnList;
    }

    /** Returns true if every value is valid alone as a value. Does not imply that any combination of time values is combinable. */
    private boolean validate(int yr, int mth, int dy, int wd, int hr, int min, boolean nullsAllowed)
        throws JCSCalendarException
    {
        boolean valid = true;
        // nullsAllowed is true for the stored pattern, where -1 is a wildcard. It is false for
        // concrete values being matched, where -1 is rejected.
        if (yr > 9999 || yr < (nullsAllowed ? -1 /*wildcard*/ : 0))
        {
            valid = false;
            throw new JCSCalendarException("Invalid year value.");
        }
        
        if (mth > 12 || mth < (nullsAllowed ? -1 /*wildcard*/ : 0))
        {
            valid = false;
            throw new JCSCalendarException("Invalid month value.");             
        }
        
        // Month 0 is rejected only in the stored pattern. Concrete values passed to matches may
        // use 0.
        if (nullsAllowed && mth == 0)
        {
            valid = false;
            throw new JCSCalendarException("Invalid month value.");
        }
        
        // Day 0 is allowed in both modes. In the pattern it means last day of the month.
        if (dy > 31 || dy < (nullsAllowed ? -1 /*wildcard*/ : 0))
        {
            valid = false;
            throw new JCSCalendarException("Invalid day value.");             
        }
        
        if (wd > 6 || wd < (nullsAllowed ? -1 /*wildcard*/ : 0))
        {
            valid = false;
            throw new JCSCalendarException("Invalid weekday value.");            
        }

        if (hr  > 23 || hr  < (nullsAllowed ? -1 /*wildcard*/ : 0))
        {
            valid = false;
            throw new JCSCalendarException("Invalid hour value.");                         
        } 
        
        if (min > 59 || min < (nullsAllowed ? -1 /*wildcard*/ : 0))
        {
            valid = false;
            throw new JCSCalendarException("Invalid minute value.");            
        }

        // Every invalid case throws above, so this always returns true.
        return valid;
    }
}
