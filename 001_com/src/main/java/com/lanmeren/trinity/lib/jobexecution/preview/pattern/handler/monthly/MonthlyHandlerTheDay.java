/*
 * Produces one date per getNextDate call for a monthly schedule that picks the theDay-th
 * qualifying date of each month, moved by plus days. A qualifying date is in sourceDateList (or
 * any date when the list is null) and falls in a month allowed by inMonth. With interval 0 or
 * less, each later call jumps to day 1 of the next month and counts theDay again. Otherwise later
 * calls step interval qualifying days past the previous result. If that stepping crosses into a
 * new month, getFirstDay takes over there. All position state is the inherited calendar cursor
 * plus oldYearMonth.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.monthly;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MonthlyHandlerTheDay extends Handler {
    /**
     * 1-based rank of the qualifying date, counted from the start of the month.
     */
    private Integer theDay;
    /**
     * Qualifying days between results within one month; zero or negative gives one result per
     * month.
     */
    private Integer interval;
    private Integer plus;
    /**
     * Year-month strings from getYearMonthString; a mismatch means the interval search left the
     * month.
     */
    private String oldYearMonth;
    private String newYearMonth;
    /**
     * Allowed getMonth values; null permits every month.
     */
    private List<Integer> inMonth;
    public MonthlyHandlerTheDay(Date startDate, Integer theDay, Integer interval, Integer plus,List<Integer> inMonth){
        super(startDate);
        this.theDay = theDay;
        this.interval = interval;
        this.plus = plus;
        this.inMonth = inMonth;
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
                // Non-interval mode: reset to day 1 of the next month so theDay is counted from
                // that month's start.
                addMonth(1);
                setTheDayOfMonth(1);
                if (isExceedLastDate(calendar.getTime())){
                    return null;
                }else{
                    return plusDay(getFirstDay(),plus);
                }
            }
        }
    }

    /**
     * Counts qualifying days forward, bounded by the month end read at entry, and returns the
     * theDay-th. With theDay 2 and February 1 and 2 listed, February 2 is returned. In a
     * disallowed month nothing counts, so the walk runs on into the next month.
     */
    private Date getFirstDay() {
        int count =1;
        Date lastDay = getLastDayOfMonth();
        Date cDate;
        while (true){
            cDate = calendar.getTime();
            String strDate = sdf.format(cDate);
            // The bound is tested before matching, so a day past the month end never adds to the
            // count.
            if (lastDay.getTime() < cDate.getTime()){
                // Reset to day 1 of the month the cursor has entered and recurse, giving that
                // month a fresh count and bound.
                setTheDayOfMonth(1);
                return getFirstDay();
            }else{
                if ((sourceDateList == null || sourceDateList.contains(strDate)) && isInMonth(cDate)){
                    if (count == theDay){
                        count=1;
                        oldYearMonth = getYearMonthString(cDate);
                        return cDate;
                    }else{
                        count++;
                    }
                }
                addDay(1);
                // Passing the last date ends the search even when the current month still has days
                // left.
                if (isExceedLastDate(calendar.getTime())) {
                    return null;
                }

            }

        }
    }

    /**
     * Relies on oldYearMonth from an earlier successful getFirstDay. Counts qualifying days after
     * the previous result; with interval 2 and the 23rd and 24th listed after a result on the
     * 15th, the 24th is returned.
     */
    private Date getNextIntervalDate(){
        // Move past the previous result so it is not counted again.
        addDay(1);
        int count =1;
        Date cDate;
        while (true){
            cDate  = calendar.getTime();
            newYearMonth = getYearMonthString(cDate);
            // On a month change, return the theDay-th qualifying date of the new month instead of
            // continuing the interval count.
            if (!oldYearMonth.equals(newYearMonth)){
                return getFirstDay();
            }else{
                String strDate = sdf.format(cDate);
                // A day counts only if it passes both the list and the allowed-month filter.
                if ((sourceDateList == null  || sourceDateList.contains(strDate))&& isInMonth(cDate)){
                    if (count == interval){
                        count=1;
                        oldYearMonth = getYearMonthString(cDate);
                        return cDate;
                    }else{
                        count++;
                    }
                }
                addDay(1);
                if (isExceedLastDate(calendar.getTime())) {
                    return null;
                }
            }
        }
    }

    /**
     * Returns true when inMonth is null; otherwise checks getMonth of the date against the list.
     */
    private boolean isInMonth(Date cDate){
        if(inMonth == null){
            return true;
        }
        return inMonth.contains(getMonth(cDate));

    }



    /**
     * Demo driver: starts 2014-01-01 with theDay 1, interval 0, plus 0 and only month value 2
     * allowed, and prints thirteen results.
     */
    public static void main(String[] args) {
        List<String> sd  = new ArrayList<String>();
        sd.add("20140131");
        sd.add("20140201");
        sd.add("20140202");
        sd.add("20140215");
        sd.add("20140216");
        sd.add("20140217");
        sd.add("20140323");
        sd.add("20140324");
        sd.add("20140423");
        sd.add("20140424");
        sd.add("20140523");
        sd.add("20140526");
        sd.add("20140527");
        sd.add("20140528");
        sd.add("20140529");
        sd.add("20140530");
        sd.add("20141225");
        sd.add("20141226");
        sd.add("20141227");
        sd.add("20141228");
        sd.add("20141229");
        sd.add("20150101");
        sd.add("20150102");
        sd.add("20150103");
        sd.add("20150104");
        sd.add("20150223");
        sd.add("20150323");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try{
            List<Integer> inMonthList = new ArrayList<Integer>();
            inMonthList.add(2);
            MonthlyHandlerTheDay d = new MonthlyHandlerTheDay(sdf.parse("20140101"),1,0,0,inMonthList);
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
