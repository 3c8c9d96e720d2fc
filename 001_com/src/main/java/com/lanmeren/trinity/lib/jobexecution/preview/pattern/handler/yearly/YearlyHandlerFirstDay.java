/*
 * Picks, each year, the first listed date on or after the calendar position and, when interval is
 * positive, every interval-th listed date after it in the same year, each shifted by plus days.
 * getNextDate moves the inherited calendar forward. The first call and each new year go through
 * getFirstDay, and later calls in the same year go through getNextIntervalDate. oldYear links the
 * two so that counting restarts at a year boundary.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.yearly;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class YearlyHandlerFirstDay extends Handler {

    private Integer interval; // number of matching dates between results
    private Integer plus; // days added to the found date

    // internal state
    private int oldYear = 0;
    /**
     * oldYear is the year of the last date returned, and newYear holds the year of each scanned
     * date so that getNextIntervalDate can detect the step into a new year.
     */
    private int newYear = 0;

    public YearlyHandlerFirstDay(Date startDate, Integer interval, Integer plus) {
        super(startDate);
        this.interval = interval;
        this.plus = plus;
    }

    @Override
    public Date getNextDate() {
        if (isFirst) {
            isFirst = false;
            return this.plusDay(getFirstDay(), this.plus);
        }
        if (interval > 0) {
            return this.plusDay(getNextIntervalDate(), this.plus);
        } else {
            // A non-positive interval means one result per year: jump to day 1 of the next year,
            // and return null once that day lies past the last date.
            addYear(1);
            setTheDayOfYear(1);
            if (isExceedLastDate(calendar.getTime())) {
                return null;
            }
            return this.plusDay(getFirstDay(), this.plus);
        }
    }

    private Date getFirstDay() {
        Date cDate;
        do {
            cDate = calendar.getTime();
            String strDate = sdf.format(cDate);
            // A null list lets every day match; otherwise a day matches only when its formatted
            // string is in the list.
            if (sourceDateList == null || sourceDateList.contains(strDate)) {
                break;
            }

            // gen next date
            addDay(1); // add one day
            if (isExceedLastDate(calendar.getTime())) {
                return null;
            }
        } while (true);

        oldYear = getYear(cDate);
        return cDate;
    }

    /**
     * Counts listed dates from the day after the previous result and returns the interval-th one;
     * the count is local, so it restarts on every call. Example with interval 2 and the list in
     * main: after 20140103 it skips 20140109 and returns 20140213, then returns 20140423 and
     * 20140623.
     */
    private Date getNextIntervalDate() {
        addDay(1); // start from the next day
        int count = 1;
        do {
            Date cDate = calendar.getTime();
            newYear = getYear(cDate);
            // Crossing into a new year drops the count and returns that year's first listed date,
            // for example 20150101 after 20140623.
            if (oldYear != newYear) {
                return getFirstDay();
            }

            String strDate = sdf.format(cDate);
            if (sourceDateList == null || sourceDateList.contains(strDate)) {
                if (count == interval) {
                    count = 1;
                    oldYear = getYear(cDate);
                    return cDate;
                } else {
                    count++;
                }
            }

            // gen next date
            addDay(1); // add one day
            if (isExceedLastDate(calendar.getTime())) {
                return null;
            }
        } while (true);
    }



    public static void main(String[] args) {

        List<String> sd = new ArrayList<String>();
        sd.add("20140103");
        sd.add("20140109");
        sd.add("20140213");
        sd.add("20140309");
        sd.add("20140423");
        sd.add("20140523");
        sd.add("20140623");
        sd.add("20150101");
        sd.add("20150223");
        sd.add("20150323");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            YearlyHandlerFirstDay d = new YearlyHandlerFirstDay(sdf.parse("20140101"), 2, 0);

            d.setSourceDate(sd);
            Handler.printDateInfo(d.getNextDate());
            Handler.printDateInfo(d.getNextDate());
            Handler.printDateInfo(d.getNextDate());
            Handler.printDateInfo(d.getNextDate());
            Handler.printDateInfo(d.getNextDate());
            Handler.printDateInfo(d.getNextDate());
            Handler.printDateInfo(d.getNextDate());


        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
