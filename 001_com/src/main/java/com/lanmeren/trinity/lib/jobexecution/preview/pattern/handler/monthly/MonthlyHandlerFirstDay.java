/*
 * Produces one date per getNextDate call for a monthly schedule: the first listed day of a month,
 * or later listed days spaced interval apart within that month, moved by plus days. Candidates
 * must also fall in a month allowed by inMonth. State sits in the inherited calendar cursor, which
 * every call advances. oldYearMonth holds the year-month string of the last date returned. The
 * interval search compares against it and restarts with getFirstDay when the month changes. Null
 * signals that the last date was passed.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.monthly;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MonthlyHandlerFirstDay extends Handler {
    /**
     * Listed days between results within one month; zero or negative gives one result per month.
     */
    private Integer interval;
    private Integer plus;
    /**
     * Year-month strings from getYearMonthString, compared with equals to detect a month change.
     */
    private String oldYearMonth;
    private String newYearMonth;
    /**
     * Allowed getMonth values; null allows every month.
     */
    private List<Integer> inMonth;
    public MonthlyHandlerFirstDay(Date startDate, Integer interval, Integer plus,List<Integer> inMonth){
        super(startDate);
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
                // Non-interval mode: move to day 1 of the next month, so at most one date comes
                // from each month.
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
     * Walks forward until a date is both listed and in an allowed month; null after a step passes
     * the last date.
     */
    private Date getFirstDay() {
        Date cDate;
        while (true){
            cDate = calendar.getTime();
            String strDate = sdf.format(cDate);
            // The && binds before ||, so a day is skipped when the list exists and lacks it, or
            // when its month is not allowed. With a null list, a day in a disallowed month is
            // still skipped.
            if (sourceDateList != null && !sourceDateList.contains(strDate) || !isInMonth(cDate)){
                addDay(1);
                if (isExceedLastDate(calendar.getTime())) {
                    return null;
                }
            }else{
                break;
            }
        }
        // Records the month of the found date; getNextIntervalDate compares against it.
        oldYearMonth = getYearMonthString(cDate);
        return cDate;
    }

    /**
     * Relies on oldYearMonth having been set by an earlier getFirstDay that found a date. Counts
     * qualifying days after the previous result and returns the interval-th one, restarting
     * through getFirstDay when the month changes. For example, with interval 3 and listed days 9
     * to 12 after a result on day 3, day 11 is returned.
     */
    private Date getNextIntervalDate(){
        // Skip the previous result so it is not counted.
        addDay(1);
        int count =1;
        Date cDate;
        while (true){
            cDate  = calendar.getTime();
            newYearMonth = getYearMonthString(cDate);
            // The month boundary takes priority over the count: a partial count is dropped and the
            // next month starts at its first qualifying day.
            if (!oldYearMonth.equals(newYearMonth)){
                return getFirstDay();
            }else{
                String strDate = sdf.format(cDate);
                // Both the list and the allowed-month filter must pass for a day to count.
                if ((sourceDateList == null  || sourceDateList.contains(strDate))&&isInMonth(cDate)){
                    if (count == interval){
                        count=1;
                        oldYearMonth = getYearMonthString(cDate);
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
     * Filter on getMonth of the date against inMonth, with null meaning no restriction.
     */
    private boolean isInMonth(Date cDate){
        if(inMonth == null){
            return true;
        }
        return inMonth.contains(getMonth(cDate));

    }



    /**
     * Demo driver: starts 2014-01-01 with interval 0, plus 0 and allowed months 0 to 3 over many
     * listed dates, and prints thirteen results.
     */
    public static void main(String[] args) {
        List<String> sd  = new ArrayList<String>();
        sd.add("20140103");
        sd.add("20140109");
        sd.add("20140110");
        sd.add("20140111");
        sd.add("20140112");
        sd.add("20140213");
        sd.add("20140214");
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
            List<Integer> inMonthlist  = new ArrayList<Integer>();
            inMonthlist.add(0);
            inMonthlist.add(1);
            inMonthlist.add(2);
            inMonthlist.add(3);
            MonthlyHandlerFirstDay d = new MonthlyHandlerFirstDay(sdf.parse("20140101"),0,0,inMonthlist);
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
