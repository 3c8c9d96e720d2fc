package com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.monthly;

import com.lanmeren.jcs.server.schedule.jobexecution.pattern.Handler;

import java.util.Date;
import java.util.List;

/**
 * ****************************************************************************
 * Handles scenarios such as:
 * <ul>
 *     <li>Show the last day of every month</li>
 *     <li>Show the 2nd last day of every month</li>
 *     <li>Take allowed dates into consideration</li>
 *     <li>Also works for negative values of ordinal</li>
 *     <li>Shift has no impact on the last day logic, except if the resulting shifted date is
 *     not within the allowed dates.</li>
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
 * MonthlyHandlerLastDay ph  = new MonthlyHandlerLastDay(sdf.parse("20140401"), 1, List&lt;String&gt; daysOfWeek, 2);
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
public class MonthlyHandlerLastDay extends Handler {

    private Integer shift;
    private List allowedDays;
    /**
     * After the four-argument constructor this is Math.abs of the argument, so -1 and 1 select the
     * same day. Math.abs(Integer.MIN_VALUE) stays negative.
     */
    private Integer ordinal;

    /**
     * This constructor will only work for ordinal = 1.
     *
     * @param startDate
     * @param shift
     */
    public MonthlyHandlerLastDay(Date startDate, Integer shift, List allowedDays) {
        super(startDate);
        this.shift = shift;
        this.allowedDays = allowedDays;
        this.ordinal = 1;
    }

    /**
     * This constructor will work on various ordinal values.
     *
     * @param startDate
     * @param shift
     * @param ordinal
     */
    public MonthlyHandlerLastDay(Date startDate, Integer shift, List allowedDays, Integer ordinal) {
        super(startDate);

        this.shift = shift;
        this.allowedDays = allowedDays;
        // we will make ordinal positive.
        // if we have negative ordinal means we have to count from end to start,
        // nthFromMonthEnd() will do the trick!
        this.ordinal = Math.abs(ordinal);
    }

    @Override
    public Date nextDate() {
        if (initialized) {
            initialized = false;
            // Only the first call skips addWeeks(1). Both paths run incrementWeek before the
            // backward search.
            incrementWeek();
            return plusDays(nthFromMonthEnd(), shift);
        } else {
            addWeeks(1);
            incrementWeek();
            // This path ends on isBeforeStart, not isPastEnd.
            if (isBeforeStart(calendar.getTime()))
                return null;
            else
                return plusDays(nthFromMonthEnd(), shift);
        }
    }


    /**
     * Strategy: Start from end of month and proceed work backwards until you find the correct day
     * if any.
     */
    private Date nthFromMonthEnd() {
        // The backward walk stops when the current date equals this boundary. pastEnd is fixed
        // before the walk starts.
        Date endOfWeek = startOfWeek();
        boolean pastEnd = isPastEnd(calendar.getTime());

        int allowedDayCount = 1;
        while (true) {
            Date currentDate = calendar.getTime();

            String currentDateString = dayFormat.format(currentDate);

            // A day counts only if both filters pass: it is in dates (or dates is null) and its
            // weekday is allowed.
            if ((dates == null || dates.contains(currentDateString)) && isAllowed(currentDate)) {
                if (ordinal == allowedDayCount)
                    return currentDate;
                // is not what we want, increment counter
                allowedDayCount++;
            }

            // The step back comes after the check, so the starting day is the first candidate.
            addDays(-1);
            /**
             * Only do this when not past end date of month
             */
            if (!pastEnd && endOfWeek.getTime() == currentDate.getTime()) {
                // The boundary was reached inside the range with no match. The calendar is
                // repositioned and the count resets, so the search continues in a later period.
                addWeeks(2);
                incrementWeek();
                endOfWeek = startOfWeek();
                pastEnd = isPastEnd(calendar.getTime());
                allowedDayCount = 1;
            }

            // Once past the end, falling before the start or reaching the boundary again returns
            // null.
            if (pastEnd && isBeforeStart(calendar.getTime())) {
                return null;
            }

            if (pastEnd && (endOfWeek.getTime() == currentDate.getTime())) {
                return null;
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
}
