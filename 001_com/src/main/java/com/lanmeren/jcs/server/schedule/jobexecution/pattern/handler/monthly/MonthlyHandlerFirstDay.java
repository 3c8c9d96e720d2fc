/*
 * Produces a sequence of dates, one per nextDate call, from a calendar cursor held by Handler. A
 * date is used only when it is in the dates list (if set) and its day key is in allowedDays (if
 * set). The first call takes the first such date from the cursor. Later calls either count ordinal
 * such dates forward within the same month, or (ordinal of 0 or less) jump to day 1 and take the
 * first such date. Every found date records lastMonthKey, which the counting search needs. shift
 * is added to each result, and null means the end was passed.
 */
package com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.monthly;

import com.lanmeren.jcs.server.schedule.jobexecution.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ****************************************************************************
 * Handles scenarios such as:
 * <ul>
 *     <li>Show the first date of every month</li>
 *     <li>Takes allowed dates into account</li>
 *     <li>Applies allowed days of week, in other words, include only mondays in month</li>
 * </ul>
 * ****************************************************************************
 * *
 * <p>
 * Each object can produce a list of dates using the following construction: <br>
 *
 * <pre>
 * ...
 * SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
 * List&lt;String&gt; allowedDates= new ArrayList&lt;String&gt;();
 * allowedDates.add("20140412");
 * allowedDates.add("20140421");
 *
 * // Construct usage of this class like so
 * MonthlyHandlerFirstDay ph  = new MonthlyHandlerFirstDay(sdf.parse("20140401"), 1, 2, List&lt;String&gt; daysOfWeek);
 * ph.setDates(allowedDates);
 *
 * Date nextDate = null;
 *
 * while ((nextDate = ph.nextDate()) != null) {
 *      // do something
 * }
 * ...
 * </pre>
 *
 * <b>N.B:</b> '(nextDate = ph.nextDate()) != null) ' must be used in order for this to work.
 */
public class MonthlyHandlerFirstDay extends Handler {

    /**
     * Month key of the date most recently found; nthAllowedDay compares the cursor against it to
     * notice that a new month has begun.
     */
    private String lastMonthKey;
    private String currentMonthKey;

    /**
     * Above 0 counts qualifying days forward on each later call; 0 or less makes each later call
     * jump and take the first qualifying day.
     */
    private Integer ordinal;
    private Integer shift;
    /**
     * Day keys from getDayKey; null lets every day pass isAllowed.
     */
    private List allowedDays;

    public MonthlyHandlerFirstDay(Date startDate, Integer ordinal, Integer shift, List allowedDays) {
        super(startDate);
        this.ordinal = ordinal;
        this.shift = shift;
        this.allowedDays = allowedDays;
    }

    @Override
    public Date nextDate() {
        // The first call must go through firstAllowedDay so that lastMonthKey is set before
        // nthAllowedDay reads it.
        if (initialized) {
            initialized = false;
            return plusDays(firstAllowedDay(), shift);
        } else if (ordinal > 0) {
            return plusDays(nthAllowedDay(), shift);
        } else {
            // The cursor moves by addWeeks(1) and is pinned to day 1 before the end check, so a
            // jump past the end returns null and stops the caller's loop.
            addWeeks(1);
            setDayOfMonth(1);
            if (isPastEnd(calendar.getTime())) {
                return null;
            } else {
                return plusDays(firstAllowedDay(), shift);
            }
        }
    }


    private Date firstAllowedDay() {
        while (true) {
            Date currentDate = calendar.getTime();
            String currentDateString = dayFormat.format(currentDate);
            // && binds tighter than ||, so a day is skipped when a dates list exists and lacks it,
            // or when its day key is not allowed.
            if (dates != null && !dates.contains(currentDateString) || !isAllowed(currentDate)) {
                addDays(1);
                if (isPastEnd(calendar.getTime()))
                    return null;
                continue;
            }
            // This search never checks the month, so it can land in a later month; the key
            // recorded here is that of the date returned.
            lastMonthKey = getMonthKey(currentDate);
            return currentDate;
        }
    }


    private Date nthAllowedDay() {
        int allowedDayCount = 1;
        // Steps off the date returned last time so that it is not counted again.
        addDays(1);

        while (true) {
            Date currentDate = calendar.getTime();
            currentMonthKey = getMonthKey(currentDate);

            /**
             * If we have transitioned to the next month then retrieve the first allowed day thereof.
             */
            if (!lastMonthKey.equals(currentMonthKey)) {
                // Reached on the first day of the new month, because the cursor moves one day at a
                // time; counting restarts there.
                return firstAllowedDay();
            }

            String currentDateString = dayFormat.format(currentDate);

            if (dates != null && !dates.contains(currentDateString) || !isAllowed(currentDate)) {
                addDays(1);
                if (isPastEnd(calendar.getTime()))
                    return null;
                continue;
            }

            // With ordinal 2 and no filters, a previous result of the 1st gives: 2nd is counted as
            // 1, 3rd as 2, so the 3rd is returned.
            if (allowedDayCount != ordinal) {
                allowedDayCount++;
                addDays(1);
                if (isPastEnd(calendar.getTime()))
                    return null;
                continue;
            }
            lastMonthKey = getMonthKey(currentDate);
            return currentDate;
        }
    }


    private boolean isAllowed(Date date) {
        if (allowedDays == null)
            return true;
        // A raw List, so this matches only when the stored keys equal what getDayKey returns.
        return allowedDays.contains(getDayKey(date));
    }


    public static void runDemo(String[] args) {
        List<String> dateList = new ArrayList<String>();
        dateList.add("20140103");
        dateList.add("20140109");
        dateList.add("20140110");
        dateList.add("20140111");
        dateList.add("20140112");
        dateList.add("20140213");
        dateList.add("20140214");
        dateList.add("20140215");
        dateList.add("20140216");
        dateList.add("20140217");
        dateList.add("20140323");
        dateList.add("20140324");
        dateList.add("20140423");
        dateList.add("20140424");
        dateList.add("20140523");
        dateList.add("20140526");
        dateList.add("20140527");
        dateList.add("20140528");
        dateList.add("20140529");
        dateList.add("20140530");
        dateList.add("20141225");
        dateList.add("20141226");
        dateList.add("20141227");
        dateList.add("20141228");
        dateList.add("20141229");
        dateList.add("20150101");
        dateList.add("20150102");
        dateList.add("20150103");
        dateList.add("20150104");
        dateList.add("20150223");
        dateList.add("20150323");

        List<String> dateList1 = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            // Both filters are null here, so every day qualifies and each later call returns the
            // day two after the previous one until a month change restarts at day 1.
            MonthlyHandlerFirstDay ph = new MonthlyHandlerFirstDay(sdf.parse("20140101"), 2, 0, dateList1);
            ph.setDates(dateList1);

            printDateInfo(ph.nextDate());
            printDateInfo(ph.nextDate());
            printDateInfo(ph.nextDate());
            printDateInfo(ph.nextDate());
            printDateInfo(ph.nextDate());
            printDateInfo(ph.nextDate());
            printDateInfo(ph.nextDate());
            printDateInfo(ph.nextDate());
            printDateInfo(ph.nextDate());
            printDateInfo(ph.nextDate());
            printDateInfo(ph.nextDate());
            printDateInfo(ph.nextDate());
            printDateInfo(ph.nextDate());

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }
}
