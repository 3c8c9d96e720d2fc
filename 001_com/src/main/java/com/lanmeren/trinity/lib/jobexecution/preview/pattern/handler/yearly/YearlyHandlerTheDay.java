/*
 * Picks, in each year, the theDay-th listed date and then, when interval is positive, every
 * interval-th listed date after it in the same year, each shifted by plus days. getFirstDay counts
 * from the inherited calendar's position and moves on to the next year when the current one runs
 * out. getNextIntervalDate counts from the day after the last result and falls back to getFirstDay
 * once the year changes, using oldYear to detect that change.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.yearly;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class YearlyHandlerTheDay extends Handler {

  private Integer theDay; // 每年第N天
  private Integer interval; // 间隔的日期数
  private Integer plus; // 与正理日相差的天数

  // 内部使用
  private int oldYear = 0;
  private int newYear = 0;

  public YearlyHandlerTheDay(Date startDate, Integer theDay, Integer interval, Integer plus) {
    super(startDate);
    this.theDay = theDay;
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
      // Without an interval, each later call yields the theDay-th listed date of the next year.
      addYear(1);
      setTheDayOfYear(1);
      if (isExceedLastDate(calendar.getTime())) {
        return null;
      }
      return this.plusDay(getFirstDay(), this.plus);
    }
  }

  /**
   * lastDay is fixed from the year in which the scan starts. Passing it resets the calendar to day
   * 1 of the new year and counts again from 1 through recursion, one level for each year without
   * theDay matches. Example from main: 2014 holds only 20140103, so the scan enters 2015 and
   * returns the tenth listed date there, 20150404.
   */
  private Date getFirstDay() {
    int count = 1;
    Date lastDay = this.getLastDayOfYear();
    do {
      Date cDate = calendar.getTime();
      String strDate = sdf.format(cDate);

      if (lastDay.getTime() < cDate.getTime()) {
        setTheDayOfYear(1);
        return getFirstDay();
      }
      // A null source list makes every day count.
      if (sourceDateList == null || sourceDateList.contains(strDate)) {
        if (count == theDay) {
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

  private Date getNextIntervalDate() {
    addDay(1); // 加一天开始
    int count = 1;
    do {
      Date cDate = calendar.getTime();
      newYear = getYear(cDate);
      // A new year restarts through getFirstDay, so the first result of each year is again the
      // theDay-th listed date rather than an interval-th one.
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
    sd.add("20150523");

    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    try {
      YearlyHandlerTheDay d = new YearlyHandlerTheDay(sdf.parse("20140101"), 10, 10, 0);

      d.setSourceDate(sd);

      Handler.printDateInfo(d.getNextDate());
      Handler.printDateInfo(d.getNextDate());
      Handler.printDateInfo(d.getNextDate());
      Handler.printDateInfo(d.getNextDate());
      Handler.printDateInfo(d.getNextDate());
      Handler.printDateInfo(d.getNextDate());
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
