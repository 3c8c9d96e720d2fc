/*
 * Picks, for each year, the theDay-th listed date counted backward from the year's last day, which
 * is the last listed date by default, and shifts it by plus days. getNextDate puts the inherited
 * calendar on a year end, first in the start date's year and then one year later on each call.
 * getLastDay walks backward from there.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.yearly;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Date;

/**
 * YearlyHandlerLastDay
 * 每年最后一天
 * 每年倒数第N个工作日
 *
 */
public class YearlyHandlerLastDay extends Handler {

    private Integer plus; // 与正理日相差的天数

    // 每年倒数第N个工作日
    private Integer theDay; // 每年倒数第N个

    public YearlyHandlerLastDay(Date startDate, Integer plus) {
        super(startDate);
        this.plus = plus;
        this.theDay = 1;
    }

    public YearlyHandlerLastDay(Date startDate, Integer plus, Integer theDay) {
        super(startDate);
        this.plus = plus;
        // Negative counts are taken by magnitude, so -2 and 2 both pick the second date from the
        // end.
        this.theDay = Math.abs(theDay);
    }

    @Override
    public Date getNextDate() {
        if (isFirst) {
            isFirst = false;
            this.setLastDayOfYear();
            Date d = this.getLastDay();
            return this.plusDay(d, this.plus);
        } else {
            addYear(1);
            setLastDayOfYear();
            if (isExceedStartDate(calendar.getTime())) {
                return null;
            }
            Date d = this.getLastDay();
            return this.plusDay(d, this.plus);
        }
    }

    /**
     * Example with theDay 2 and listed dates Dec 30 and Dec 20: Dec 31 does not match, Dec 30
     * raises count to 2, and Dec 20 is returned. The calendar stays on the returned date for the
     * next getNextDate.
     */
    private Date getLastDay() {
        Date firstDay = this.getFirstDayOfYear();
        boolean isExceedLastDate = isExceedLastDate(calendar.getTime());
        int count = 1;
        Date cDate;
        do {
            cDate = calendar.getTime();
            String strDate = sdf.format(cDate);

            if (sourceDateList == null || sourceDateList.contains(strDate)) {
                if (theDay == count) {
                    count = 1;
                    return cDate;
                } else {
                    count++;
                }
            }
            addDay(-1);
            // reached the first day of the year without a match: jump to the end of the following year
            if (!isExceedLastDate && firstDay.getTime() == cDate.getTime()) {
                addYear(2);
                setLastDayOfYear();
                firstDay = this.getFirstDayOfYear();
                isExceedLastDate = isExceedLastDate(calendar.getTime());
                count = 1;
            }
        } while (
            (!isExceedLastDate || (isExceedLastDate && isExceedStartDate(calendar.getTime())))
                && (!isExceedLastDate || firstDay.getTime() != cDate.getTime()));
        // Reached when the year end lay past the last date and the scan hit that year's first day,
        // or when isExceedStartDate turned false.
        return null;
    }
}
