/*
 * Computes quarterly run dates on the theDay-th listed working day counted from the inherited
 * calendar cursor. Optionally it then continues every interval-th listed day, and restarts at the
 * theDay-th day once the month in nextQuarterYearMonth is reached. getFirstDay and
 * getNextIntervalDate share the cursor and set nextQuarterYearMonth on each hit. The interval walk
 * depends on the value stored by the preceding call, so getNextDate must run getFirstDay first.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.quarter;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Date;

/**
 * 按季度第几个工作日调度 Handler,返回下个调度日期
 * 
 */
public class QuarterHandlerTheDay extends Handler {
	
	/** 第N个工作日 */
	private Integer theDay;
	
	/** 季度内-间隔工作日数 */
	private Integer interval;
	
	/** 偏移数 */
	private Integer plus;
	
	//下次季度的年月:yyyyMM
	private String nextQuarterYearMonth;
	
	//现在日期的年月:yyyyMM
	private String nowYearMonth;
	
	/**
	 * 构造函数.
	 * 
	 * @param startDate
	 *          调度开始日期.
	 * @param theDay
	 *            第N天.N=2:第2工作日
	 * @param interval
	 *            间隔,>0:本季度内每隔interval个工作日再执行一次,进入下一季度后从第N个工作日重新开始；
	 *            <=0:每季执行一次.
	 * @param plus
	 *            偏移.若为正数则执行日期延后plus个工作日.					
	 * 
	 */
	public QuarterHandlerTheDay( Date startDate, Integer theDay, Integer interval, Integer plus) {
		super( startDate);
		this.theDay = theDay;
		this.interval = interval;
		this.plus = plus;
	}

	@Override
	public Date getNextDate() {
		if (isFirst) {
			isFirst = false;
			return plusDay(getFirstDay(),plus);
		}
		// A null interval throws NullPointerException on unboxing here.
		if(interval > 0){
			return plusDay(getNextIntervalDate(),plus);
		}else{
			nextQuarterFirstDay();
			if(isExceedLastDate(calendar.getTime())){
				return null;
			}
			return plusDay(getFirstDay(),plus);
		}
	}
	
	private Date getFirstDay() {
		// lastDay is read once at entry and bounds the count for this quarter.
		Date lastDay = getLastDayOfQuarter();
		Date cDate = null;
		int count = 1;
		do {
			cDate = calendar.getTime();
			String strDate = sdf.format(cDate);
			// If the cursor passes lastDay before theDay listed days are found,
			// setTheDayOfMonth(1) is applied and the method recurses with a fresh count and bound.
			if(lastDay.getTime()<cDate.getTime()){
				setTheDayOfMonth(1);
				return getFirstDay();
			}
			if (sourceDateList == null || sourceDateList.contains(strDate)) {
				// Example theDay 3: two earlier listed days raise count to 3, and the third listed
				// day is returned.
				if (count == theDay) {
					count = 1;
					nextQuarterYearMonth = getNextQuarterYearMonthString(cDate);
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
		// count is local, so each call counts interval afresh from the day after the previous
		// result.
		int count = 1;
		//增加一天 到 该季度中
		addDay(1);
		Date cDate;
		do {
			cDate = calendar.getTime();
			nowYearMonth = getYearMonthString(cDate);
			// Equality with the stored month triggers the restart at the theDay-th day of the new
			// period.
			if(nextQuarterYearMonth.equals(nowYearMonth)){
				return getFirstDay();
			}
			String strDate = sdf.format(cDate);
			if (sourceDateList == null || sourceDateList.contains(strDate)) {
				//符合条件记录到count，直到年月是下一该季度，推出循环
				if (count == interval) {
					count = 1;
					nextQuarterYearMonth = getNextQuarterYearMonthString(cDate);
					return cDate;
				} else {
					count++;
				}
			}
			addDay(1);
		} while (!isExceedLastDate(calendar.getTime()));
		return null;
	}
	
}
