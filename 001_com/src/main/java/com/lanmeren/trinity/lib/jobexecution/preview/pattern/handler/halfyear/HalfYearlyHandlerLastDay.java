/*
 * Produces one date per half-year, chosen by counting backwards from the half-year's last day to
 * the theDay-th listed date, then moved by plus days. The first call anchors the inherited
 * calendar cursor at the current half-year's end. Each later call moves it six months ahead and
 * re-anchors before getLastDay walks backward a day at a time. If a half has too few matches and
 * the last date is not yet passed, the walk jumps a year ahead and keeps searching. Null ends the
 * sequence.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.halfyear;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HalfYearlyHandlerLastDay extends Handler {
    private Integer plus;
    /**
     * 1-based position counted from the half-year end. The two-argument constructor fixes it at 1,
     * and the other takes the absolute value, so -2 and 2 both pick the second listed date from
     * the end.
     */
    private Integer theDay;


    public HalfYearlyHandlerLastDay(Date startDate, Integer plus) {
        super(startDate);
        this.plus = plus;
        theDay = 1;
    }

    public HalfYearlyHandlerLastDay(Date startDate, Integer plus, Integer theDay) {
        super(startDate);
        this.plus = plus;
        this.theDay = Math.abs(theDay);
    }

    @Override
    public Date getNextDate() {
        if (isFirst) {
            isFirst = false;
            setLastDayOfHalfYear();
            return plusDay(getLastDay(), plus);
        } else {
            // Later calls move to the next half-year's end; the sequence stops when
            // isExceedStartDate holds there.
            addMonth(6);
            setLastDayOfHalfYear();
            if (isExceedStartDate(calendar.getTime())) {
                return null;
            } else {
                return plusDay(getLastDay(), plus);
            }
        }
    }

    // walks backwards from the last day of the half year to the theDay-th matching date
    private Date getLastDay() {
        int count = 1;
        // firstDay and the last-date flag describe the half currently being scanned, and are
        // refreshed only when the walk jumps.
        Date firstDay = getFirstDayOfHalfYear();
        boolean isExceedLastDate = isExceedLastDate(calendar.getTime());
        Date cDate;
        while (true) {
            cDate = calendar.getTime();
            String strDate = sdf.format(cDate);
            if (sourceDateList == null || sourceDateList.contains(strDate)) {
                // With theDay 2 and June 23 and May 23 listed, a walk back from June 30 reaches
                // June 23 (count becomes 2) and then May 23, which is returned.
                if (theDay == count) {
                    count = 1;
                    return cDate;
                } else {
                    count++;
                }
            }
            addDay(-1);
            // cDate is the date before the backward step, so the half-year's first day has already
            // been tested when this jump fires.
            if ((!isExceedLastDate) && firstDay.getTime() == cDate.getTime()) {
                // Move a year ahead from the cursor and re-anchor at that half-year's end with a
                // fresh count, so a sparse half is skipped rather than ending the search.
                addYear(1);
                setLastDayOfHalfYear();
                firstDay = getFirstDayOfHalfYear();
                isExceedLastDate = isExceedLastDate(calendar.getTime());
                count = 1;
            }
            // Giving up needs the scanned half to lie beyond the last date; otherwise the jump
            // above keeps the loop searching.
            if ((isExceedLastDate && isExceedStartDate(calendar.getTime()))
                    || (isExceedLastDate && firstDay.getTime() == cDate.getTime()))
                return null;
        }
    }


    /**
     * Demo driver: starts 2014-01-01 with plus 0 and ten listed dates, and prints seven successive
     * results.
     */
    public static void main(String[] args) {
        List<String> sd = new ArrayList<String>();
        sd.add("20140103");
        sd.add("20140109");
        sd.add("20140213");
        sd.add("20140309");
        sd.add("20140423");
        sd.add("20140523");
        sd.add("20140623");
        sd.add("20140701");
        sd.add("20140823");
        sd.add("20140923");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try{
            HalfYearlyHandlerLastDay d = new HalfYearlyHandlerLastDay(sdf.parse("20140101"),0);
            d.setSourceDate(sd);
            printDateInfo(d.getNextDate()) ;
            printDateInfo(d.getNextDate()) ;
            printDateInfo(d.getNextDate()) ;
            printDateInfo(d.getNextDate()) ;
            printDateInfo(d.getNextDate()) ;
            printDateInfo(d.getNextDate()) ;
            printDateInfo(d.getNextDate()) ;

        }catch (ParseException pe){
            pe.printStackTrace();
        }
    }



}
