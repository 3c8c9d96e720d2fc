/*
 * Produces one date per getNextDate call, each the theDay-th listed workday of a quarter counted
 * forward, shifted by plus through plusDay. The inherited calendar is the cursor. getFirstDay
 * counts workdays from its position up to the quarter's last day, and records nextQuarterYearMonth
 * for the day it returns. With a positive interval, later calls count that many workdays onward.
 * They fall back to getFirstDay once the walk reaches the stored next-quarter string. With
 * interval zero or less, later calls move to the next quarter's first day and return null once
 * isExceedLastDate reports it.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.quarter;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Date;

/**
 * 
 * Description: 每几个季度中第几个工作日
 * 
 */
public class QuarterHandlerTheDay extends Handler {
	
	private Integer theDay;		// 第几个工作日
	
	private Integer interval; // 间隔

	private Integer plus;	// 加减值
	
	private String nextQuarterYearMonth;	// 下一个季度
	
	private String nowYearMonth; // 间隔时间当前执行到的季度

	/**
	 * 构造函数
	 * 
	 * @param startDate 开始日期
	 * @param theDay 执行第几个工作日
	 * @param interval 间隔
	 * @param plus 加减值
	 */
	public QuarterHandlerTheDay(Date startDate, Integer theDay, Integer interval, Integer plus) {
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
			return plusDay(getFirstDay(), this.plus); // 获取执行季度的第theDay个工作日
		} else {					// 遍历一次
			if (interval > 0){		// 间隔日
				return plusDay(getNextIntervalDate(), this.plus); // 获取间隔日
			} else {				// 不间隔
				this.nextQuarterFirstDay(); // 下一个季度的第一天
				if (isExceedLastDate(calendar.getTime())){
					return null;
				}
				return plusDay(getFirstDay(), this.plus); // 获取执行季度的第theDay个工作日
			}
		}
	}
	
	/**
	 * 获取执行季度的第theDay个工作日
	 * 
	 * @return Date
	 */
	private Date getFirstDay() {
		Date cDate ;
		// Bound for this quarter; recomputed on each recursive call, so it follows the calendar
		// into the next quarter.
		Date lastDay = this.getLastDayOfQuarter(); // 获取最后一天
		int count = 1; // 统计工作日
		while (true){
			cDate = this.calendar.getTime();
			String strDate = sdf.format(cDate);
			// If the quarter runs out, for example theDay 3 with only two listed days, the
			// calendar is already past lastDay. It is set to day 1 of that month, and the search
			// restarts with a fresh count and bound.
			if (lastDay.getTime() < cDate.getTime()){ // 如果已经出该季度
				this.setTheDayOfMonth(1);
				return getFirstDay();
			}
			if (sourceDateList == null || sourceDateList.contains(strDate)){
				// Example: with theDay 2 and listed days on the 3rd and 5th, the 3rd counts 1 and
				// the 5th is returned.
				if (theDay == count) {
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
		this.nextQuarterYearMonth = getNextQuarterYearMonthString(cDate);
		return cDate;
	}
	
	/**
	 * 获取间隔后的日期，进入下一执行季度时取该季度的第theDay个工作日
	 * 
	 * @return Date
	 */
	private Date getNextIntervalDate() {
		Date cDate;
		int count = 1; // 统计工作日
		this.addDay(1); //改为下一天
		while (true){
			cDate = this.calendar.getTime();
			this.nowYearMonth = getYearMonthString(cDate);
			// Reaching the next execution quarter ends the interval walk and restarts the theDay
			// count there.
			if (this.nextQuarterYearMonth.equals(this.nowYearMonth)){ // 下一执行季度
				return getFirstDay();
			} else {
				String strDate = sdf.format(cDate);
				if (sourceDateList == null || sourceDateList.contains(strDate)){
					// interval is unboxed; with interval 1 the first listed day after the last
					// result is returned.
					if (count == interval) {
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
		count = 1; // 初始化次数
		this.nextQuarterYearMonth = getNextQuarterYearMonthString(cDate);
		return cDate;
	}
	
}
