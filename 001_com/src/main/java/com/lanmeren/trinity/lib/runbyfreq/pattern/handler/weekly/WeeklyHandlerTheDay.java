/*
 * Computes weekly run dates on the theDay-th listed working day counted from the inherited
 * calendar cursor. Optionally it then continues every interval-th listed day inside the same
 * week-of-year. oldWeek records the week of each returned date. getNextIntervalDate compares every
 * new day's week with it and hands over to getFirstDay when the week changes. The main method
 * prints a sample run with theDay 3 and no interval.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.weekly;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 按周的第几个工作日调度 Handler,返回下个调度日期
 * 
 */
public class WeeklyHandlerTheDay extends Handler {
	
	/** 第N个工作日 */
	private Integer theDay;
	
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
	 * @param theDay
	 *            第N天.N=2:第2工作日
	 * @param interval
	 *            间隔,>0:本周内每隔interval个工作日再执行一次,进入下一周后从第N个工作日重新开始；
	 *            <=0:每周执行一次.
	 * @param plus
	 *            偏移.为正数则执行日期延后plus个工作日.
	 *            
	 */
	public WeeklyHandlerTheDay(Date startDate, Integer theDay,Integer interval, Integer plus) {
		super(startDate);
		this.theDay = theDay;
		this.interval = interval;
		this.plus = plus;
	}

	@Override
	public Date getNextDate() {
		// The first call counts from the start date itself, so a mid-week start counts only the
		// remaining days of that week.
		if (isFirst) {
			isFirst = false;
			return plusDay(getFirstDay(),plus);
		}
		// A null interval throws NullPointerException on unboxing here.
		if(interval > 0){
			return plusDay(getNextIntervalDate(),plus);
		}else{
			// Once-per-week mode moves a week ahead and to day 1 of it, so counting starts at the
			// week's start.
			addWeekOfYear(1);
			setTheDayOfWeek(1);
			if(isExceedLastDate(calendar.getTime())){
				return null;
			}
			return plusDay(getFirstDay(),plus);
		}
	}
	
	private Date getFirstDay() {
		// lastDay is read once at entry and bounds the count for the current week.
		Date lastDay = getLastDayOfWeek();
		Date cDate = null;
		int count = 1;
		do {
			cDate = calendar.getTime();
			String strDate = sdf.format(cDate);
			// If the week ends before theDay listed days are found, the cursor goes to day 1 of
			// its week and the method recurses with a fresh count and bound.
			if(lastDay.getTime()<cDate.getTime()){
				setTheDayOfWeek(1);
				return getFirstDay();
			}
			if (sourceDateList == null || sourceDateList.contains(strDate)) {
				// Example theDay 3: the first two listed days raise count to 3, and the third is
				// returned.
				if (count == theDay) {
					count = 1;
					// Storing the week here lets the interval walk detect the move into the next
					// week.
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
	
	private Date getNextIntervalDate() {
		// count is local, so each call counts interval anew from the day after the previous
		// result.
		int count = 1;
		//增加一天 到 该周中
		addDay(1);
		do {
			Date cDate = calendar.getTime();
			newWeek = getWeekOfYear(cDate);
			// A week change restarts at the theDay-th listed day of the new week instead of
			// continuing the interval count.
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
	 * Runs weekly mode with theDay 3, interval 0 and offset 0 over a fixed list, printing 18
	 * successive results, nulls included.
	 */
	public static void main(String[] args){
		List<String> sd = new ArrayList<String>();
		sd.add("20140102");sd.add("20140109");sd.add("20140110");sd.add("20140111");sd.add("20140112");
		sd.add("20140213");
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
			WeeklyHandlerTheDay d = new WeeklyHandlerTheDay(sdf.parse("20140101"),3,0,0);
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
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
}
