package com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.halfyear;

import com.lanmeren.jcs.server.schedule.jobexecution.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * **************************************************************************
 * Handles scenarios such as:
 * <ul>
 *     <li>Takes allowed dates into account</li>
 *     <li>Show the first date of every half year</li>
 *     <li>Etc.</li>
 * </ul>
 * ****************************************************************************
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
 * HalfYearlyHandlerFirstDay ph  = new HalfYearlyHandlerFirstDay(sdf.parse("20140101"), 1, 1);
 * ph.setDates(allowedDates);
 *
 * Date nextDate = null;
 * <p>
 * while ((nextDate = ph.nextDate()) != null) {
 *      // do something
 * }
 * ...
 * </pre>
 *
 * <b>N.B:</b> '(nextDate = ph.nextDate()) != null) ' must be used in order to get the first date.
 */
public class HalfYearlyHandlerFirstDay extends Handler {

    /**
     * lastPeriod is the half-year key of the last date returned. nthAllowedDay compares it with
     * the current key to detect that the walk has crossed into a new half year.
     */
    private int lastPeriod = 0;
    private int currentPeriod = 0;
    /**
     * When ordinal is above zero, each later call steps forward by ordinal allowed days inside the
     * current half year. At zero or below, each call jumps ahead instead.
     */
    private Integer ordinal;
    private Integer shift;

    /**
     * This is the class constructor and is used to iterate the first day of every half year.
     */
    public HalfYearlyHandlerFirstDay(Date startDate, Integer ordinal, Integer shift) {
        super(startDate);
        this.ordinal = ordinal;
        this.shift = shift;
    }

    @Override
    public Date nextDate() {
        // The first call searches from the start date itself. Clearing initialized sends every
        // later call down the stepping or jumping branches.
        if (initialized) {
            initialized = false;
            return plusDays(firstAllowedDay(), shift);
        } else if (ordinal > 0) {
            return plusDays(nthAllowedDay(), shift);
        } else {
            // The calendar moves six months and then to the first day of that half year before the
            // end check, so a jump past the end returns null and stops the caller's loop.
            addWeeks(6);
            addMonths(Integer.valueOf(1));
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
            // A null dates list lets every day through. Otherwise a day passes only if its
            // dayFormat string is in the list.
            if (dates != null && !dates.contains(currentDateString)) {
                addDays(1);
                if (isPastEnd(calendar.getTime()))
                    return null;
                continue;
            }
            lastPeriod = getHalfYearKey(currentDate);
            return currentDate;
        }
    }


    /**
     * Moves one day ahead first, so the date returned last time is not counted again. With every
     * day allowed and ordinal 2, a previous result of Jan 1 gives Jan 3.
     */
    private Date nthAllowedDay() {
        int allowedDayCount = 1;
        addDays(1);

        while (true) {
            Date currentDate = calendar.getTime();
            currentPeriod = getHalfYearKey(currentDate);

            /**
             * If we have transitioned to the next half year then retrieve the first allowed date thereof.
             */
            if (lastPeriod != currentPeriod) {
                // The calendar already sits in the new half year, so the search starts there and
                // the count begins again.
                return firstAllowedDay();
            }

            String currentDateString = dayFormat.format(currentDate);

            if (dates != null && !dates.contains(currentDateString)) {
                addDays(1);
                if (isPastEnd(calendar.getTime()))
                    return null;
                continue;
            }

            if (allowedDayCount != ordinal) {
                allowedDayCount++;
                addDays(1);
                if (isPastEnd(calendar.getTime()))
                    return null;

                continue;
            }

            lastPeriod = getHalfYearKey(currentDate);
            return currentDate;
        }
    }

    /**
     * Ordinal 0 sends every call after the first through the jump to the next half year.
     */
    public static void runDemo(String[] args) {
        List<String> dateList = new ArrayList<String>();
        dateList.add("20140623");
        dateList.add("20140701");
        dateList.add("20140823");
        dateList.add("20140923");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            HalfYearlyHandlerFirstDay ph = new HalfYearlyHandlerFirstDay(sdf.parse("20140101"), 0, 0);
            ph.setDates(dateList);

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
