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
 *     <li>Takes allowed dates into account.</li>
 *     <li>Show the last day of every half year</li>
 *     <li>Shows the 2nd last date of every half year</li>
 *     <li>Also works for negative values of ordinal. So an ordinal of -1 will mean the last day of every
 *     half year</li>
 *     <li>Shift has no impact on the last day logic, except if the resulting shifted date is
 *     not within the allowed dates.</li>
 * </ul>
 * ****************************************************************************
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
 * HalfYearlyHandlerLastDay ph  = new HalfYearlyHandlerLastDay(sdf.parse("20140401"), 1, 2);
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


public class HalfYearlyHandlerLastDay extends Handler {

    private Integer shift;
    /**
     * After the three-argument constructor this is Math.abs of the argument, so -1 and 1 pick the
     * same day. Math.abs(Integer.MIN_VALUE) stays negative.
     */
    private Integer ordinal;

    /**
     * This constructor will only work for ordinal = 1.
     *
     * @param startDate
     * @param shift
     */
    public HalfYearlyHandlerLastDay(Date startDate, Integer shift) {
        super(startDate);
        this.shift = shift;
        this.ordinal = 1;
    }

    /**
     * This constructor will work on various ordinal values.
     *
     * @param startDate
     * @param shift
     * @param ordinal
     */
    public HalfYearlyHandlerLastDay(Date startDate, Integer shift, Integer ordinal) {
        super(startDate);

        this.shift = shift;
        // we will make ordinal positive.
        // if we have negative ordinal means we have to count from end to start,
        // nthFromPeriodEnd() will do the trick!
        this.ordinal = Math.abs(ordinal);
    }

    @Override
    public Date nextDate() {
        if (initialized) {
            initialized = false;
            // Only the first call skips addWeeks(6). Both paths run incrementMonth before the
            // backward search.
            incrementMonth();
            return plusDays(nthFromPeriodEnd(), shift);
        } else {
            addWeeks(6);
            incrementMonth();
            // This path ends on isBeforeStart rather than isPastEnd.
            if (isBeforeStart(calendar.getTime()))
                return null;
            else
                return plusDays(nthFromPeriodEnd(), shift);
        }
    }


    /**
     * Strategy: Start from end of half year and proceed work backwards until you find the correct day
     * if any.
     */
    private Date nthFromPeriodEnd() {
        // The walk runs backwards one day at a time and stops when the current date equals this
        // boundary. pastEnd is fixed here, before the walk starts.
        Date endOfWeek = endOfDay();
        boolean pastEnd = isPastEnd(calendar.getTime());

        int allowedDayCount = 1;
        while (true) {
            Date currentDate = calendar.getTime();

            String currentDateString = dayFormat.format(currentDate);

            // Allowed days are counted in backward order. With every day allowed and ordinal 2, a
            // walk starting on Jun 30 returns Jun 29.
            if (dates == null || dates.contains(currentDateString)) {
                if (ordinal == allowedDayCount)
                    return currentDate;
                // is not what we want, increment counter
                allowedDayCount++;
            }

            // The step back comes after the check, so the starting day is the first candidate.
            addDays(-1);
            /**
             * Only do this when not past end date of half year
             */
            if (!pastEnd && endOfWeek.getTime() == currentDate.getTime()) {
                // The boundary was reached inside the range with no match. The calendar is moved
                // on and the count restarts, so the search continues in a later period.
                addYears(1);
                incrementMonth();
                endOfWeek = endOfDay();
                pastEnd = isPastEnd(calendar.getTime());
                allowedDayCount = 1;
            }

            // Once past the end, either falling before the start or reaching the boundary again
            // ends the walk with null.
            if (pastEnd && isBeforeStart(calendar.getTime())) {
                return null;
            }

            if (pastEnd && (endOfWeek.getTime() == currentDate.getTime())) {
                return null;
            }

        }
    }


    /**
     * The two-argument constructor fixes ordinal at 1.
     */
    public static void runDemo(String[] args) {
        List<String> dateList = new ArrayList<String>();
        dateList.add("20140103");
        dateList.add("20140109");
        dateList.add("20140213");
        dateList.add("20140309");
        dateList.add("20140423");
        dateList.add("20140523");
        dateList.add("20140623");
        dateList.add("20140701");
        dateList.add("20140823");
        dateList.add("20140923");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        try {
            HalfYearlyHandlerLastDay ph = new HalfYearlyHandlerLastDay(sdf.parse("20140101"), 0);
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
