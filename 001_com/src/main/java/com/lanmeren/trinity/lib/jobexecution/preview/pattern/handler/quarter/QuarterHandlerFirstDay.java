/*
 * Produces one date per getNextDate call, each the first listed workday found from the inherited
 * calendar's position in a quarter, shifted by plus through plusDay. A day counts as a workday
 * when its sdf string is in sourceDateList. The calendar is the shared cursor, and every step
 * moves it. getFirstDay and getNextIntervalDate both store nextQuarterYearMonth for the last
 * returned day. getNextIntervalDate compares against that value to know when its forward walk has
 * reached the next quarter.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.quarter;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Date;

/**
 * 
 * Description: 每几个季度第一个工作日
 * 
 */
public class QuarterHandlerFirstDay extends Handler {
	
	private Integer interval; // 间隔

	/**
	 * Offset handed to plusDay on every returned date; 0 returns the found day itself.
	 */
	private Integer plus;	// 加减值
	
	private String nextQuarterYearMonth;	// 下一个季度
	
	private String nowYearMonth; // 间隔时间当前执行到的季度

	/**
	 * 构造函数
	 * 
	 * @param startDate 开始日期
	 * @param interval 间隔
	 * @param plus 加减值
	 */
	public QuarterHandlerFirstDay(Date startDate,  Integer interval, Integer plus) {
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
			return plusDay(getFirstDay(), this.plus); // 获取执行季度的第一天
		} else {					// 遍历一次
			// A positive interval counts that many more workdays after the last result; zero or
			// less jumps straight to the next quarter's first day.
			if (interval > 0){		// 间隔日
				return plusDay(getNextIntervalDate(), this.plus); // 获取间隔日
			} else {				// 不间隔
				this.nextQuarterFirstDay(); // 下一个季度的第一天
				if (isExceedLastDate(calendar.getTime())){
					return null;
				}
				return plusDay(getFirstDay(), this.plus); // 获取执行季度的第一天
			}
		}
	}
	
	/**
	 * 获取当前执行季度的第一个工作日
	 * 
	 * @return Date
	 */
	private Date getFirstDay() {
		Date cDate ;
		while (true){
			cDate = this.calendar.getTime();
			String strDate = sdf.format(cDate);
			// With a null list the condition is false, so the loop stops at once and the current
			// calendar day is returned as found.
			if (sourceDateList != null && !sourceDateList.contains(strDate)){
				this.addDay(1);
				if (isExceedLastDate(this.calendar.getTime())){
					return null;
				}
			} else {
				break;
			}
		}
		this.nextQuarterYearMonth = getNextQuarterYearMonthString(cDate);
		return cDate;
	}
	
	/**
	 * 获取间隔后的日期，进入下一执行季度时取该季度的第一个工作日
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
			// Example: with interval 2 and the last result on day 0, if listed workdays fall on
			// days 2 and 5, day 5 is returned. If the stored next-quarter string is met first, the
			// first workday from there is taken instead.
			if (this.nextQuarterYearMonth.equals(this.nowYearMonth)){ // 下一执行季度
				return getFirstDay();
			} else {
				String strDate = sdf.format(cDate);
				if (sourceDateList == null || sourceDateList.contains(strDate)){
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
