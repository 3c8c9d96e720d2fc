/*
 * Produces a sequence of run dates, one per getNextDate call, for a half-yearly schedule. Each
 * result is the first listed day of a half-year, or a day reached by stepping interval listed days
 * inside that half, moved by plus days through plusDay. All position state lives in the inherited
 * calendar cursor, which each call advances. oldYearMonth records the half-year of the last date
 * returned, so the interval search can tell when it has crossed into the next half. A null result
 * means the cursor stepped past the last date.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.halfyear;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HalfYearlyHandlerFirstDay extends Handler {
    /**
     * Number of qualifying days between two results inside one half-year; zero or negative gives
     * one result per half-year instead.
     */
    private Integer interval;
    private Integer plus;
    /**
     * Holds getHalfYearStartMonth values; getNextIntervalDate compares the two to detect a
     * half-year change.
     */
    private int oldYearMonth  = 0;
    private int newYearMonth  =0;

    public HalfYearlyHandlerFirstDay(Date startDate, Integer interval, Integer plus){
        super(startDate);
        this.interval = interval;
        this.plus = plus;
    }


    @Override
    public Date getNextDate() {

        // The first call does not advance the cursor, so the half-year holding the start date is
        // searched from the start date itself.
        if(isFirst){
            isFirst=false;
            return plusDay(getFirstDay(),plus);
        }else {
            if (interval>0){
                return plusDay(getNextIntervalDate(),plus);
            }else{
                // Non-interval mode: move six months ahead and reset to day 1 of that half before
                // scanning, so each half-year yields at most one date.
                addMonth(6);
                setTheDayOfHalfYear(1);
                if (isExceedLastDate(calendar.getTime())){
                    return null;
                }else{
                    return plusDay(getFirstDay(),plus);
                }
            }
        }

    }

    /**
     * Scans forward from the cursor to the first date whose yyyy-style string is in
     * sourceDateList; with a null list the cursor date is taken at once. Returns null only after a
     * step passes the last date.
     */
    private Date getFirstDay() {
        Date cDate;
        while (true){
            cDate = calendar.getTime();
            String strDate = sdf.format(cDate);
            if (sourceDateList != null && !sourceDateList.contains(strDate)){
                addDay(1);
                if (isExceedLastDate(calendar.getTime())) {
                    return null;
                }
            }else{
                break;
            }

        }
        // getNextIntervalDate needs this half-year marker to know when its counting must restart.
        oldYearMonth = getHalfYearStartMonth(cDate);
        return cDate;
    }

    /**
     * Counts listed days after the previous result and returns the interval-th one. With interval
     * 2 and listed days 3, 9 and 13 after a result on day 1: day 3 raises count to 2, and day 9
     * matches and is returned. If the half-year ends first, the search falls back to getFirstDay
     * in the new half.
     */
    private Date getNextIntervalDate(){
        // Step off the previous result so it is not counted again.
        addDay(1);
        int count =1;
        Date cDate;
        while (true){
            cDate  = calendar.getTime();
            newYearMonth = getHalfYearStartMonth(cDate);
            if (oldYearMonth != newYearMonth){
                return getFirstDay();
            }else{
                String strDate = sdf.format(cDate);
                if (sourceDateList == null  || sourceDateList.contains(strDate)){
                    if (count == interval){
                        count=1;
                        oldYearMonth = getHalfYearStartMonth(cDate);
                        return cDate;
                    }else{
                        count++;
                    }
                }
            }
            addDay(1);
            if (isExceedLastDate(calendar.getTime())) {
                return null;
            }
        }
    }



    /**
     * Demo driver: starts 2014-01-01 with interval 0 and plus 0 over four listed dates, and prints
     * seven successive results.
     */
    public static void main(String[] args) {
        List<String> sd  = new ArrayList<String>();
        sd.add("20140623");
        sd.add("20140701");
        sd.add("20140823");
        sd.add("20140923");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try{
            HalfYearlyHandlerFirstDay d = new HalfYearlyHandlerFirstDay(sdf.parse("20140101"),0,0);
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
