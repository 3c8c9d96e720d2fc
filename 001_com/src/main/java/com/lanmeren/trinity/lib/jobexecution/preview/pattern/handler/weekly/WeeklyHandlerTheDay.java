/*
 * Produces one date per getNextDate call, each the theDay-th listed workday of a calendar week,
 * shifted by plus through plusDay. The inherited calendar is the cursor. getFirstDay counts
 * workdays from its position up to the week's last day, and stores the result's week number in
 * oldWeek. With a positive interval, later calls step that many workdays further within the same
 * week. They restart with getFirstDay in a new week once getWeekOfYear differs from oldWeek. With
 * interval zero or less, each later call moves to day 1 of the next week and searches there. Null
 * is returned past the last date.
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
 * Description: 每几周第几个工作日
 * 
 */
public class WeeklyHandlerTheDay extends Handler {
	
	/**
	 * Position of the wanted workday within a week, counted from 1.
	 */
	private Integer theDay;		// 第几个工作日
	
	private Integer interval; // 间隔

	private Integer plus;			// 加减值
	
	/**
	 * Week number of the last returned date; the interval walk compares it with newWeek.
	 */
	private int oldWeek; // 上次执行到的自然周

	private int newWeek; // 间隔时间当前执行到的自然周
	
	/**
	 * 构造函数
	 * 
	 * @param startDate 开始日期
	 * @param theDay 执行第几天
	 * @param interval 间隔
	 * @param plus 加减值
	 */
	public WeeklyHandlerTheDay(Date startDate, Integer theDay, Integer interval, Integer plus) {
		super(startDate);
		this.theDay = theDay;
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
			return plusDay(getFirstDay(), this.plus); // 获取执行周的第theDay个工作日
		} else {					// 遍历一次
			// After the first call, positive intervals count onward from the last result instead
			// of re-searching the week.
			if (interval > 0){		// 间隔日
				return plusDay(getNextIntervalDate(), this.plus); // 获取间隔日
			} else {				// 不间隔
				// The next week's search begins at its day 1, so the theDay count covers the whole
				// week.
				this.addWeekOfYear(1); // 下一自然周
				this.setTheDayOfWeek(1);
				if (isExceedLastDate(this.calendar.getTime())){
					return null;
				}
				return plusDay(getFirstDay(), this.plus); // 获取执行周的第theDay个工作日
			}
		}
	}
	
	/**
	 * 获取执行周的第theDay个工作日
	 * 
	 * @return Date
	 */
	private Date getFirstDay() {
		Date cDate ;
		// Bound for this week; recomputed on each recursive call, so it follows the calendar into
		// the next week.
		Date lastDay = this.getLastDayOfWeek(); // 获取最后一天
		int count = 1; // 统计工作日
		while (true){
			cDate = this.calendar.getTime();
			String strDate = sdf.format(cDate);
			// If the week has fewer than theDay workdays, for example theDay 3 with only two
			// listed, the calendar is already in the next week. It is set to that week's day 1,
			// and the count restarts by recursion.
			if (lastDay.getTime() < cDate.getTime()){ // 如果已经出该周
				this.setTheDayOfWeek(1);
				return getFirstDay();
			}
			if (sourceDateList == null || sourceDateList.contains(strDate)){
				// Example: with theDay 3 and Tuesday, Wednesday and Friday listed, Friday is
				// returned.
				if (theDay == count) {
					count = 1; // 初始化次数
					break;
				} else {
					count = count + 1;
				}
			}
			this.addDay(1);
			// The walk stops with null instead of counting beyond the allowed range.
			if (isExceedLastDate(this.calendar.getTime())){
				return null;
			}
		}
		this.oldWeek = getWeekOfYear(cDate);
		return cDate;
	}
	
	/**
	 * 获取间隔后的日期，进入新自然周时取该周的第theDay个工作日
	 * 
	 * @return Date
	 */
	private Date getNextIntervalDate() {
		Date cDate;
		int count = 1; // 统计工作日
		this.addDay(1); // 改为下一天
		while (true){
			cDate = this.calendar.getTime();
			this.newWeek = getWeekOfYear(cDate);
			// A week change ends the interval walk; the theDay count then starts over in the new
			// week.
			if (this.oldWeek != this.newWeek){ // 下一自然周
				return getFirstDay();
			} else {
				String strDate = sdf.format(cDate);
				if (sourceDateList == null || sourceDateList.contains(strDate)){
					// With interval 1, the first listed day after the last result in the same week
					// is returned.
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
		// Keeps oldWeek in step with this result for the next interval walk.
		this.oldWeek = getWeekOfYear(cDate);
		return cDate;
	}

	/**
	 * Demo: sets a fixed workday list before the first getNextDate call. It uses theDay 3,
	 * interval 0 and plus 0 from the parsed start date, and prints 18 successive results, which
	 * may include nulls once the range ends.
	 */
	public static void main(String[] args){
		List<String> sd = new ArrayList<String>();
		sd.add("20140102"); 
		sd.add("20140109");
		sd.add("20140110");
		sd.add("20140111");
		sd.add("20140112");
		sd.add("20140213");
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
			WeeklyHandlerTheDay d = new WeeklyHandlerTheDay(sdf.parse("20140101"), 3, 0, 0);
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
		} catch (ParseException e) {
			e.printStackTrace();
		}		
	}
	
}
