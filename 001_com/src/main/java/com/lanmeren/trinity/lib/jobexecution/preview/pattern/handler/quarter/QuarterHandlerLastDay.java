/*
 * Yields one date per getNextDate call, each the theDay-th workday counted backwards from a
 * quarter end and shifted by plus. The first call puts the inherited calendar on the quarter's
 * last day. Later calls move it with nextQuarterLastDay and return null once isExceedStartDate
 * reports the new position. getLastDay then walks the calendar back a day at a time. It counts
 * only days whose sdf string is in sourceDateList, or every day when that list is null.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.quarter;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Date;

/**
 * 
 * Description: 每几个季度后几个工作日
 * 
 */
public class QuarterHandlerLastDay extends Handler {
	
	private Integer plus;	// 加减值
	
	private Integer theDay;	// 几天
	
	/**
	 * 构造 默认1天
	 * @param startDate 开始时间
	 * @param plus 加减值
	 */
	public QuarterHandlerLastDay(Date startDate, Integer plus) {
		super(startDate);
		this.plus =plus;
		this.theDay = 1;
	}

	
	/**
	 * 构造函数
	 * 
	 * @param startDate 开始时间
	 * @param plus 加减值
	 * @param theDay 第几天
	 */
	public QuarterHandlerLastDay(Date startDate, Integer plus, Integer theDay) {
		super(startDate);
		this.plus =plus;
		// The sign is dropped, so -2 and 2 both pick the second workday from the end.
		this.theDay = Math.abs(theDay);
	}
	
	/**
	 * 获取下一个日期
	 * 
	 * @return Date
	 */
	public Date getNextDate() {
		if (this.isFirst == true){	// 初始化遍历
			this.isFirst = false;
			this.setLastDayOfQuarter();
			return plusDay(getLastDay(), this.plus); // 执行季度最后一天
		} else {					// 遍历一次
			this.nextQuarterLastDay();
			if (isExceedStartDate(this.calendar.getTime())){
				return null;
			}
			return plusDay(getLastDay(), this.plus); // 执行季度最后一天
		}
	}
	
	/**
	 * 从执行季度末往前数，获取第theDay个工作日
	 * 
	 * @return Date
	 */
	private Date getLastDay() {
		Date cDate;
		Date firstDay = getFirstDayOfQuarter() ;
		// Checked once before the walk and again only after a jump, so crossing the limit mid-walk
		// does not switch modes.
		boolean isExceedLastDate = isExceedLastDate(this.calendar.getTime());
		int count = 1; // 统计工作日
		while (true){
			cDate = this.calendar.getTime();
			String strDate = sdf.format(cDate);
			if (sourceDateList == null || sourceDateList.contains(strDate)){
				// Example: with theDay 2 and the quarter's last three days listed, the last day
				// counts 1 and the one before it is returned.
				if (theDay == count) {
					break;
				} else {
					count = count + 1;
				}
			}
			this.addDay(-1);
			if (!isExceedLastDate) { // 未超出
				// cDate is the day just checked, before the step back. If that was the quarter's
				// first day, too few workdays were found, so the calendar moves six months ahead
				// to that month's last day and counting restarts.
				if (firstDay.getTime() == cDate.getTime()) { // 已到第一天则移到下一季度末重新计数
					this.addMonth(6);
					this.setLastDayOfMonth();
					firstDay = getFirstDayOfQuarter();
					isExceedLastDate = isExceedLastDate(this.calendar.getTime());
					count = 1; // 初始化次数
				}
			}
			// Past the last date there is no jump; the walk ends with null at the start-date limit
			// or on reaching the first day.
			if (isExceedLastDate) {
				if (isExceedStartDate(this.calendar.getTime())){
					return null;
				} else {
					if (firstDay.getTime() == cDate.getTime()){
						return null;
					}
				}
			}
		}
		count = 1; // 初始化次数
		return cDate;
	}
	
}
