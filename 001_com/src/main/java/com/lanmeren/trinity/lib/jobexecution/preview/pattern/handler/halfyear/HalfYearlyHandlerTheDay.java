/*
 * Produces one date per getNextDate call for a half-yearly schedule that picks the theDay-th
 * listed date of each half-year, moved by plus days. The first call counts from the inherited
 * calendar cursor. Later calls either move six months ahead and count from day 1 of that half
 * (interval 0 or less), or step interval listed days onward within the same half. oldYearMonth
 * records the half-year of the last date returned. When the interval stepping crosses into a new
 * half, counting falls back to theDay from that half's start. A null result means the last date
 * was passed.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.halfyear;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HalfYearlyHandlerTheDay extends Handler {
    /**
     * 1-based rank of the listed date to pick, counted forward from the half-year start.
     */
    private Integer theDay;
    /**
     * Listed days between successive results within one half-year; zero or negative switches to
     * one result per half.
     */
    private Integer interval;
    private Integer plus;
    private int oldYearMonth  = 0;
    private int newYearMonth  =0;
    public HalfYearlyHandlerTheDay(Date startDate, Integer theDay, Integer interval, Integer plus){
        super(startDate);
        this.theDay = theDay;
        this.interval = interval;
        this.plus = plus;
    }


    @Override
    public Date getNextDate() {

        if(isFirst){
            isFirst=false;
            return plusDay(getFirstDay(),plus);
        }else {
            if (interval>0){
                return plusDay(getNextIntervalDate(),plus);
            }else{
                // Non-interval mode: go to day 1 of the half-year six months on, so getFirstDay
                // counts theDay from that half's start.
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
     * Counts listed dates forward, bounded by the half-year end read at entry, and returns the
     * theDay-th one. With theDay 3 and January 1 to 3 listed, January 3 is returned. A null list
     * makes every day count, so theDay 3 picks the third day from the cursor.
     */
    private Date getFirstDay() {
        int count =1;
        Date lastDay = getLastDayOfHalfYear();
        Date cDate;
        while (true){
            cDate = calendar.getTime();
            String strDate = sdf.format(cDate);
            // The bound is tested before matching, so a day beyond the half-year end never counts
            // toward theDay.
            if (lastDay.getTime() < cDate.getTime()) {
                // The cursor has entered the next half, so reset to that half's first day and
                // recurse; the recursive call starts with count 1 and a fresh lastDay.
                setTheDayOfHalfYear(1);
                return getFirstDay();
            }else {
                if (sourceDateList == null || sourceDateList.contains(strDate)) {
                    if (count == theDay) {
                        count = 1;
                        oldYearMonth = getHalfYearStartMonth(cDate);
                        return cDate;
                    } else {
                        count++;
                    }
                }
                addDay(1);
                // Stepping past the last date ends the search even in the middle of a half-year.
                if (isExceedLastDate(calendar.getTime())) {
                    return null;
                }
            }
        }
    }

    /**
     * Steps interval listed days beyond the previous result; with interval 2, the second listed
     * day after it is returned. A change of half-year hands over to getFirstDay.
     */
    private Date getNextIntervalDate(){
        // Leave the previous result so it is not counted as the first step.
        addDay(1);
        int count =1;
        Date cDate;
        while (true){
            cDate  = calendar.getTime();
            newYearMonth = getHalfYearStartMonth(cDate);
            // Entering a new half means counting restarts at theDay from where the cursor stands.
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
     * Demo driver: starts 2014-01-01 with theDay 1, interval 0 and plus 0 over twelve listed
     * dates, and prints thirteen successive results.
     */
    public static void main(String[] args) {
        List<String> sd  = new ArrayList<String>();
        sd.add("20150101");
        sd.add("20150102");
        sd.add("20150103");
        sd.add("20150104");
        sd.add("20150223");
        sd.add("20150323");
        sd.add("20150401");
        sd.add("20150402");
        sd.add("20150403");
        sd.add("20150404");
        sd.add("20150523");
        sd.add("20150723");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try{
            HalfYearlyHandlerTheDay d = new HalfYearlyHandlerTheDay(sdf.parse("20140101"),1,0,0);
            d.setSourceDate(sd);
            printDateInfo(d.getNextDate()) ;
            printDateInfo(d.getNextDate()) ;
            printDateInfo(d.getNextDate()) ;
            printDateInfo(d.getNextDate()) ;
            printDateInfo(d.getNextDate()) ;
            printDateInfo(d.getNextDate()) ;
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
