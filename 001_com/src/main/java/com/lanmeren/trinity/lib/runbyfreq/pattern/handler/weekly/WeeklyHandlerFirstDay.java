/*
 * Computes weekly run dates starting at the first listed working day found from the inherited
 * calendar cursor, then either once per week or every interval-th listed day within the same
 * week-of-year. oldWeek holds the week of the last returned date. getNextIntervalDate compares
 * each new day's week with it and falls back to getFirstDay when the week changes. The main method
 * drives a sample sequence of calls on a fixed source date list.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.weekly;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 按周第几个工作日调度 Handler,返回下个调度日期
 * 
 */
public class WeeklyHandlerFirstDay extends Handler {
	
	/** 间隔-周内工作日数 */
	private Integer interval;
	
	/** 偏移数 */
	private Integer plus;
	
	/** 修改前的周 */
	private int oldWeek;
	
	/** 修改后的周 */
	private int newWeek;
	
	/**
	 * 构造函数.
	 * 
	 * @param startDate
	 *          调度开始日期.
	 * @param interval
	 *            间隔,>0:本周内每隔interval个工作日再执行一次,进入下一周后从首个工作日重新开始；
	 *            <=0:每周执行一次.
	 * @param plus
	 *            偏移.为正数则执行日期延后plus个工作日.
	 *            
	 */
	public WeeklyHandlerFirstDay(Date startDate,Integer interval, Integer plus) {
		super(startDate);
		this.interval = interval;
		this.plus = plus;
	}

	@Override
	public Date getNextDate() {
		// The first call scans from the start date itself, with no move to the next week.
		if (isFirst) {
			isFirst = false;
			return plusDay(getFirstDay(),plus);
		}
		// A null interval throws NullPointerException on unboxing here.
		if(interval > 0){
			return plusDay(getNextIntervalDate(),plus);
		}else{
			// Once-per-week mode moves the cursor a week ahead and to day 1 of that week. The scan
			// then begins at the week's start rather than at the weekday of the previous result.
			addWeekOfYear(1);
			setTheDayOfWeek(1);
			// The bound is checked here at the week start, and getFirstDay checks it again after
			// each step.
			if(isExceedLastDate(calendar.getTime())){
				return null;
			}
			return plusDay(getFirstDay(),plus);
		}
	}
	
	private Date getFirstDay() {
		Date cDate = null;
		String strDate = "";
		// Advances one day at a time until a day is listed. It returns null if the cursor passes
		// the last date first, and then leaves oldWeek unchanged.
		while(true){
			cDate = calendar.getTime();
			strDate = sdf.format(cDate);
			if (sourceDateList == null || sourceDateList.contains(strDate)) {
				break;
			}
			addDay(1);
			if(isExceedLastDate(calendar.getTime())){
				return null;
			}
		} 
		// oldWeek becomes the reference week for the next interval walk.
		oldWeek = getWeekOfYear(cDate);
		return cDate;
	}
	
	private Date getNextIntervalDate() {
		// count grows only on listed days. With interval 2, the first listed day after the last
		// result is skipped and the second is returned.
		int count = 1;
		//增加一天 到 该周中
		addDay(1);
		do {
			Date cDate = calendar.getTime();
			newWeek = getWeekOfYear(cDate);
			// A change of week-of-year restarts at the first listed day of the new week, even if
			// no listed day was found in the old one.
			if(oldWeek != newWeek){
				return getFirstDay();
			}
			String strDate = sdf.format(cDate);
			if (sourceDateList == null || sourceDateList.contains(strDate)) {
				//符合条件记录到count，直到进入下一周，推出循环
				if (count == interval) {
					count = 1;
					oldWeek = getWeekOfYear(cDate);
					return cDate;
				} else {
					count++;
				}
			}
			addDay(1);
		} while (!isExceedLastDate(calendar.getTime()));
		return null;
	}
	
	/**
	 * Runs interval mode with interval 2 and offset 0 over a fixed list, printing 25 successive
	 * results. Null results are passed to printDateInfo as well.
	 */
	public static void main(String[] args){
		List<String> sd = new ArrayList<String>();
		sd.add("20140103");sd.add("20140109");sd.add("20140110");sd.add("20140111");sd.add("20140112");
		sd.add("20140213");sd.add("20140214");sd.add("20140215");sd.add("20140216");sd.add("20140217");
		sd.add("20140523");sd.add("20140526");sd.add("20140527");sd.add("20140528");sd.add("20140529");sd.add("20140530");
		sd.add("20140623");sd.add("20140624");sd.add("20140625");sd.add("20140626");sd.add("20140627");sd.add("20140628");
		sd.add("20140630");sd.add("20140701");sd.add("20140703");
		sd.add("20140705");sd.add("20140707");sd.add("20140708");sd.add("20140711");sd.add("20140713");
		sd.add("20141229");
		sd.add("20150102");sd.add("20150103");sd.add("20150104");
		sd.add("20150223");
		sd.add("20150323");
		sd.add("20150330");
		sd.add("20150408");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			WeeklyHandlerFirstDay d = new WeeklyHandlerFirstDay(sdf.parse("20140101"),2,0);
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
