/*
 * Produces one date per getNextDate call, each a listed workday tied to a calendar week, shifted
 * by plus through plusDay. The inherited calendar is the shared cursor. getFirstDay walks forward
 * from it to the first day whose sdf string is in sourceDateList, or takes the current day when
 * that list is null. It records that day's week number in oldWeek. With a positive interval, later
 * calls step that many workdays inside the same week. They restart at the next week's first
 * workday once getWeekOfYear differs from oldWeek. With interval zero or less, each later call
 * jumps a whole week.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.weekly;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * Description: 每几周第一个工作日
 * 
 */
public class WeeklyHandlerFirstDay extends Handler {
	
	/**
	 * Number of workdays to step within one week per call; zero or less disables stepping.
	 */
	private Integer interval; // 间隔

	private Integer plus;	// 加减值
	
	/**
	 * Week number of the last returned date; getNextIntervalDate compares it with newWeek to
	 * detect a new week.
	 */
	private int oldWeek; // 上次执行到的自然周

	private int newWeek; // 间隔时间当前执行到的自然周

	/**
	 * 构造函数
	 * 
	 * @param startDate 开始日期
	 * @param interval 间隔
	 * @param plus 加减值
	 */
	public WeeklyHandlerFirstDay(Date startDate, Integer interval, Integer plus) {
		super(startDate);
		this.interval = interval;
		this.plus =plus;
	}
	
	/**
	 * 获取下一个日期
	 * 
	 * @return Date
	 */
	public Date getNextDate() {
		if (this.isFirst == true){	// 初始化遍历
			this.isFirst = false;
			return plusDay(getFirstDay(), this.plus); // 获取执行周的第一天
		} else {					// 遍历一次
			// The first call has already set oldWeek through getFirstDay, which the interval walk
			// relies on.
			if (interval > 0){		// 间隔日
				return plusDay(getNextIntervalDate(), this.plus); // 获取间隔日
			} else {				// 不间隔
				// Moves to the next week, then to its day 1 via setTheDayOfWeek(1), so the forward
				// search starts at the week's beginning. Past the last date the result is null.
				this.addWeekOfYear(1); // 下一自然周
				this.setTheDayOfWeek(1);
				if (isExceedLastDate(this.calendar.getTime())){
					return null;
				}
				return plusDay(getFirstDay(), this.plus); // 获取执行周的第一天
			}
		}
	}
	
	/**
	 * 获取当前执行周的第一个工作日
	 * 
	 * @return Date
	 */
	private Date getFirstDay() {
		Date cDate ;
		while (true){
			cDate = this.calendar.getTime();
			String strDate = sdf.format(cDate);
			// A null list makes every day a workday, so the current day is returned at once.
			if (sourceDateList == null || sourceDateList.contains(strDate)){
				break;
			}
			this.addDay(1);
			// The walk ends with null rather than searching beyond the allowed range.
			if (isExceedLastDate(this.calendar.getTime())){
				return null;
			}
		}
		this.oldWeek = this.getWeekOfYear(cDate);
		return cDate;
	}
	
	/**
	 * 获取间隔后的日期，进入新自然周时取该周的第一个工作日
	 * 
	 * @return Date
	 */
	private Date getNextIntervalDate() {
		Date cDate;
		int count = 1; // 统计工作日
		// Starts after the last result, so that day is never counted twice.
		this.addDay(1); // 改为下一天
		while (true){
			cDate = this.calendar.getTime();
			this.newWeek = getWeekOfYear(cDate);
			// Example: with interval 2 and the last result on a Monday, listed Tuesday and
			// Thursday give Thursday. If only Tuesday is listed, the walk enters the next week and
			// getFirstDay takes that week's first workday.
			if (this.oldWeek != this.newWeek){ // 下一自然周
				return getFirstDay();
			} else {
				String strDate = sdf.format(cDate);
				if (sourceDateList == null || sourceDateList.contains(strDate)){
					if (count == interval) {
						count = 1; // 初始化次数
						break;
					} else {
						count = count + 1;
					}
				}
				this.addDay(1);
				if (isExceedLastDate(this.calendar.getTime())){
					return null;
				}
			}
		}
		// Updates oldWeek so the next call measures the week change from this result.
		this.oldWeek = this.getWeekOfYear(cDate);
		return cDate;
	}

	/**
	 * Demo: sets a fixed list of workday strings before the first getNextDate call. It uses
	 * interval 2 and plus 0 from the parsed start date, then prints 25 successive results, which
	 * may include nulls once the range ends.
	 */
	public static void main(String[] args){
		List<String> sd = new ArrayList<String>();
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
		sd.add("20140523");
		sd.add("20140526");
		sd.add("20140527");
		sd.add("20140528");
		sd.add("20140529");
		sd.add("20140530");
		sd.add("20140623");
		sd.add("20140624");
		sd.add("20140625");
		sd.add("20140626");
		sd.add("20140627");
		sd.add("20140628");
		sd.add("20140630");
		sd.add("20140701");
		sd.add("20140703");
		sd.add("20140705");
		sd.add("20140707");
		sd.add("20140708");
		sd.add("20140711");
		sd.add("20140713");
		sd.add("20141229");
		sd.add("20150102");
		sd.add("20150103");
		sd.add("20150104");
		sd.add("20150223");
		sd.add("20150323");
		sd.add("20150330");
		sd.add("20150408");
		
        SimpleDateFormat sdf= new SimpleDateFormat("yyyyMMdd");
		try {
			WeeklyHandlerFirstDay d = new WeeklyHandlerFirstDay(sdf.parse("20140101"), 2, 0);
	        d.setSourceDate(sd);
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
		} catch (ParseException e) {
			e.printStackTrace();
		}	
	}
	
}
