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
 *     <li>Show the 2nd, 3rd, 4th, etc. day of every month</li>
 *     <li>Does not accept last day</li>
 *     <li>Shift has no impact on the last day logic, except if the resulting shifted date is
 *     not within the allowed dates.</li>
 *     <li>Take allowed dates into consideration</li>
 *     <li>Applies allowed days of week, in other words, include only mondays in month</li>
 * </ul>
 * <p>
 * *
 * <p>
 * Each object can produce a list of dates using the following construction: <br>
 *
 * <pre>
 * ...
 * SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
 *
 * List&lt;String&gt; allowedDates= new ArrayList&lt;String&gt;();
 * allowedDates.add("20140401");
 * allowedDates.add("20140407");
 * allowedDates.add("20140414");
 *
 * // Construct usage of this class like so
 * MonthlyHandlerTheDay ph  = new MonthlyHandlerTheDay(sdf.parse("20140101"), 4, 2, 1, null);
 * <p>
 * ph.setDates(allowedDates);
 * <p>
 * Date nextDate;
 * <p>
 * while ((nextDate = ph.nextDate()) != null) {
 * // do something
 * }
 * ...
 * </pre>
 *
 * <b>N.B:</b> '(nextDate = ph.nextDate()) != null) ' must be used in order for this to work.
 */
public class MonthlyHandlerTheDay extends Handler {

    /**
     * lastMonthKey is null until firstDayOfPeriod returns a date. nthDayOfPeriod calls equals on
     * it, so the first call must go through firstDayOfPeriod.
     */
    private String lastMonthKey;
    private String currentMonthKey;

    /**
     * dayOrdinal is which allowed day, counting from 1, firstDayOfPeriod returns in a month.
     */
    private Integer dayOrdinal;
    /**
     * When periodOrdinal is above zero, later calls step forward by this many allowed days within
     * the month. At zero or below, each call jumps ahead.
     */
    private Integer periodOrdinal;
    private Integer shift;
    private List allowedDays;

    public MonthlyHandlerTheDay(Date startDate, Integer dayOrdinal, Integer periodOrdinal, Integer shift, List allowedDays) {
        super(startDate);

        this.dayOrdinal = dayOrdinal;
        this.periodOrdinal = periodOrdinal;
        this.shift = shift;
        this.allowedDays = allowedDays;
    }


    @Override
    public Date nextDate() {
        if (initialized) {
            initialized = false;
            return plusDays(firstDayOfPeriod(), shift);
        } else if (periodOrdinal > 0) {
            return plusDays(nthDayOfPeriod(), shift);
        } else {
            // The end check runs on the date after the reset to day 1. A result past the end
            // yields null.
            addWeeks(1);
            setDayOfMonth(1);
            if (isPastEnd(calendar.getTime()))
                return null;
            return plusDays(firstDayOfPeriod(), shift);
        }
    }

    private Date firstDayOfPeriod() {
        int allowedDayCount = 1;
        // The boundary is captured once per search. Passing it resets the day to 1 and restarts
        // the search with a fresh count. Each restart is a nested call.
        Date endOfWeek = truncateTime();

        while (true) {
            Date currentDate = calendar.getTime();
            String currentDateString = dayFormat.format(currentDate);
            // This is the case where we have transitioned to a new period.
            if (endOfWeek.getTime() < currentDate.getTime()) {
                setDayOfMonth(1);
                return firstDayOfPeriod();
            }

            /**
             * Skip dates that are not allowed.
             */
            if (dates != null && !dates.contains(currentDateString) || !isAllowed(currentDate)) {
                addDays(1);
                if (isPastEnd(calendar.getTime()))
                    return null;
                continue;
            }

            /**
             * Is it the 1st, 2nd, etc. Allowed day before we have to move onto the next period?
             */
            if (allowedDayCount != dayOrdinal) {
                // Only days passing both filters are counted. With every day allowed and
                // dayOrdinal 2, a search starting on the 1st returns the 2nd.
                allowedDayCount++;
                addDays(1);
                if (isPastEnd(calendar.getTime()))
                    return null;
            } else {
                // Records the month of the result so that nthDayOfPeriod can detect a change on
                // the next call.
                lastMonthKey = getMonthKey(currentDate);
                return currentDate;
            }
        }
    }

    /**
     * Moves one day ahead first, so the previous result is not counted. It then returns the
     * periodOrdinal-th allowed day after it in the same month.
     */
    private Date nthDayOfPeriod() {
        int allowedDayCount = 1;
        addDays(1);

        while (true) {
            Date currentDate = calendar.getTime();
            currentMonthKey = getMonthKey(currentDate);

            /**
             * If we have transitioned to the next month then retrieve the first allowed day thereof.
             */
            if (!lastMonthKey.equals(currentMonthKey)) {
                // In the new month, dayOrdinal applies again rather than periodOrdinal.
                return firstDayOfPeriod();
            }

            String currentDateString = dayFormat.format(currentDate);

            if (dates != null && !dates.contains(currentDateString) || !isAllowed(currentDate)) {
                addDays(1);
                if (isPastEnd(calendar.getTime()))
                    return null;
                continue;
            }

            if (allowedDayCount != periodOrdinal) {
                allowedDayCount++;
                addDays(1);
                if (isPastEnd(calendar.getTime()))
                    return null;
            } else {
                lastMonthKey = getMonthKey(currentDate);
                return currentDate;
            }
        }

    }

    /**
     * A null list allows every day. Otherwise the result is membership of getDayKey(date).
     */
    private boolean isAllowed(Date date) {
        if (allowedDays == null)
            return true;
        return allowedDays.contains(getDayKey(date));
    }

    /**
     * Both lists are null, so every day qualifies. periodOrdinal 0 makes each call after the first
     * jump ahead. Shift 1 is passed to plusDays on every result.
     */
    public static void runDemo(String[] args) {
        List<String> dateList = new ArrayList<String>();
        dateList.add("20140131");
        dateList.add("20140201");
        dateList.add("20140202");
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
            MonthlyHandlerTheDay ph = new MonthlyHandlerTheDay(sdf.parse("20140101"), 2, 0, 1, dateList1);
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
