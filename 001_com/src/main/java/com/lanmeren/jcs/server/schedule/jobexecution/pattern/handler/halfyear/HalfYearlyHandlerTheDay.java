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
 *     <li>Show the 2nd, 3rd, 4th  day of every half year</li>
 *     <li>Does not accept last day ( that is done by HalfYearlyHandlerLastDay)</li>
 *     <li>Shift has no impact on the last day logic, except if the resulting shifted date is
 *     not within the allowed dates.</li>
 *     <li>Takes allowed dates into account</li>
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
 * HalfYearlyHandlerTheDay ph  = new HalfYearlyHandlerTheDay(sdf.parse("20140101"), 4, 2, 1);
 * ph.setDates(allowedDates);
 *
 * Date nextDate;
 *
 * while ((nextDate = ph.nextDate()) != null) {
 *      // do something
 * }
 * ...
 * </pre>
 *
 * <b>N.B:</b> '(nextDate = ph.nextDate()) != null) ' must be used in order for this to work.
 */
public class HalfYearlyHandlerTheDay extends Handler {
    private int lastPeriod = 0;
    private int currentPeriod = 0;

    /**
     * dayOrdinal is which allowed day, counting from 1, firstDayOfPeriod returns within a period.
     */
    private Integer dayOrdinal;
    /**
     * When periodOrdinal is above zero, later calls step forward by this many allowed days within
     * the half year. At zero or below, each call jumps ahead.
     */
    private Integer periodOrdinal;
    private Integer shift;

    /**
     * This is the class constructor and is used to iterate through every half year.
     *
     * @param startDate
     * @param dayOrdinal
     * @param periodOrdinal
     * @param shift
     */
    public HalfYearlyHandlerTheDay(Date startDate, Integer dayOrdinal, Integer periodOrdinal, Integer shift) {
        super(startDate);

        this.dayOrdinal = dayOrdinal;
        this.periodOrdinal = periodOrdinal;
        this.shift = shift;
    }


    @Override
    public Date nextDate() {
        if (initialized) {
            initialized = false;
            return plusDays(firstDayOfPeriod(), shift);
        } else if (periodOrdinal > 0) {
            return plusDays(nthDayOfPeriod(), shift);
        } else {
            // Six months, then the first day of that half year, checked against the end before
            // searching. A jump past the end yields null.
            addWeeks(6);
            addMonths(Integer.valueOf(1));
            if (isPastEnd(calendar.getTime()))
                return null;
            return plusDays(firstDayOfPeriod(), shift);
        }
    }

    private Date firstDayOfPeriod() {
        int allowedDayCount = 1;
        // The boundary is captured once per search. When the walk passes it, the calendar is already
        // in the next half year and the search restarts with a fresh count. Each restart is a nested call.
        Date endOfWeek = endOfMonth();

        while (true) {
            Date currentDate = calendar.getTime();
            String currentDateString = dayFormat.format(currentDate);
            // This is the case where we have transitioned to a new period.
            if (endOfWeek.getTime() < currentDate.getTime()) {
                return firstDayOfPeriod();
            }

            /**
             * Skip dates that are not allowed.
             */
            if (dates != null && !dates.contains(currentDateString)) {
                addDays(1);
                if (isPastEnd(calendar.getTime()))
                    return null;
                continue;
            }

            /**
             * Is it the 1st, 2nd, etc. Allowed day before we have to move onto the next period?
             */
            if (allowedDayCount != dayOrdinal) {
                // With every day allowed and dayOrdinal 3, a search starting on the 1st returns
                // the 3rd.
                allowedDayCount++;
                addDays(1);
                if (isPastEnd(calendar.getTime()))
                    return null;
            } else {
                // Records the half year of the result so that nthDayOfPeriod can detect the
                // transition on the next call.
                lastPeriod = getHalfYearKey(currentDate);
                return currentDate;
            }
        }
    }

    /**
     * Moves one day ahead first, so the previous result is not counted again. It then returns the
     * periodOrdinal-th allowed day after it within the same half year.
     */
    private Date nthDayOfPeriod() {
        int allowedDayCount = 1;
        addDays(1);

        while (true) {
            Date currentDate = calendar.getTime();
            currentPeriod = getHalfYearKey(currentDate);

            /**
             * If we have transitioned to the next half year then retrieve the first allowed day thereof.
             */
            if (lastPeriod != currentPeriod) {
                // In the new half year, dayOrdinal applies again rather than periodOrdinal.
                return firstDayOfPeriod();
            }

            String currentDateString = dayFormat.format(currentDate);

            if (dates != null && !dates.contains(currentDateString)) {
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
                lastPeriod = getHalfYearKey(currentDate);
                return currentDate;
            }
        }

    }


    /**
     * periodOrdinal 0 means each call after the first jumps ahead, then picks the first allowed
     * day.
     */
    public static void runDemo(String[] args) {
        List<String> dateList = new ArrayList<String>();
        dateList.add("20150101");
        dateList.add("20150102");
        dateList.add("20150103");
        dateList.add("20150104");
        dateList.add("20150223");
        dateList.add("20150323");
        dateList.add("20150401");
        dateList.add("20150402");
        dateList.add("20150403");
        dateList.add("20150404");
        dateList.add("20150523");
        dateList.add("20150723");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            HalfYearlyHandlerTheDay ph = new HalfYearlyHandlerTheDay(sdf.parse("20140101"), 1, 0, 0);
            ph.setDates(dateList);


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
