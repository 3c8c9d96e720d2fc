/*
 * Produces one date per month, chosen by counting backwards from the month's last day to the
 * theDay-th date that is listed and in an allowed month, then moved by plus days. The first call
 * anchors the inherited calendar cursor at the current month end. Later calls move a month ahead,
 * re-anchor, and walk back through getLastDay. A month with too few matches is skipped by jumping
 * forward, until the last date is passed and the walk returns null.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.monthly;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Date;
import java.util.List;

 public class MonthlyHandlerLastDay extends Handler {
    private Integer plus;
    private List<Integer> inMonth;
    /**
     * 1-based rank counted from the month end; negative values are made positive by the
     * four-argument constructor.
     */
    private Integer theDay;
    public MonthlyHandlerLastDay(Date startDate, Integer plus,List<Integer> inMonth){
        super(startDate);
        this.plus = plus;
        this.inMonth  =inMonth;
        theDay = 1;
    }

    public  MonthlyHandlerLastDay(Date startDate, Integer plus,List<Integer> inMonth,Integer theDay){
        super(startDate);
        this.plus = plus;
        this.inMonth  =inMonth;
        this.theDay = Math.abs(theDay);
    }
    @Override
    public Date getNextDate() {

        if(isFirst){
            isFirst=false;
            // The first call searches the month holding the start date, from its last day
            // backwards.
            setLastDayOfMonth();
            return plusDay(getLastDay(),plus);
        }else {
            addMonth(1);
            setLastDayOfMonth();
            if (isExceedStartDate(calendar.getTime())){
                return null;
            }else{
                return plusDay(getLastDay(),plus);
            }
        }

    }

    /**
     * Walks backward from the month end, counting days that pass both the list and inMonth, and
     * returns the theDay-th. With theDay 2 and May 30 and May 29 listed, May 29 is returned.
     * firstDay and the last-date flag are refreshed only after a jump.
     */
    private Date getLastDay() {
        int count = 1;
        Date firstDay = getFirstDayOfMonth();
        boolean isExceedLastDate = isExceedLastDate(calendar.getTime());
        Date cDate;
        while (true){
            cDate = calendar.getTime();
            String strDate = sdf.format(cDate);
            if ((sourceDateList == null || sourceDateList.contains(strDate)) && isInMonth(cDate)){
                if (theDay == count) {
                    count = 1;
                    return cDate;
                }else{
                    count++;
                }
            }
            addDay(-1);
            // The cursor has already stepped into the previous month, so two months ahead lands in
            // the month after the one just exhausted. For example, when March is exhausted the
            // cursor sits on the last day of February, and the jump re-anchors at the end of
            // April.
            if ((!isExceedLastDate)&& (firstDay.getTime() == cDate.getTime())){
                addMonth(2);
                setLastDayOfMonth();
                firstDay = getFirstDayOfMonth();
                isExceedLastDate = isExceedLastDate(calendar.getTime());
                count = 1;
            }
            // stop once past the last date and before the start date, or back at the first day of the month
            if ((isExceedLastDate&& isExceedStartDate(calendar.getTime()))||
                    (isExceedLastDate&& firstDay.getTime() == cDate.getTime()))
                return null;

        }


    }

    /**
     * Filter on getMonth of the date against inMonth, with null meaning no restriction.
     */
    private boolean isInMonth(Date cDate){
        if(inMonth == null){
            return true;
        }
        return inMonth.contains(getMonth(cDate));

    }


}
