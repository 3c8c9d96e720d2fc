/*
 * Computes quarterly run dates that start at the first day in sourceDateList, or at any day when
 * the list is null, found from the inherited calendar cursor. From there the dates come either
 * once per quarter or every interval-th listed day. getFirstDay and getNextIntervalDate both move
 * that shared cursor. Each result stores nextQuarterYearMonth, and the interval walk uses that
 * month to decide when to restart from the first day.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.quarter;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Date;

/**
 * 按季度第几个工作日调度 Handler,返回下个调度日期
 * 
 */
public class QuarterHandlerFirstDay extends Handler {
	
	private Integer interval;
	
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
	 * @param interval
	 *            间隔,>0:本季度内每隔interval个工作日再执行一次,进入下一季度后从首个工作日重新开始；
	 *            <=0:每季执行一次.
	 * @param plus
	 *            偏移.若为正数则执行日期延后plus个工作日.					
	 * 
	 */
	public QuarterHandlerFirstDay(Date startDate,Integer interval, Integer plus) {
		super(startDate);
		this.interval = interval;
		this.plus = plus;
	}

	@Override
	public Date getNextDate() {
		// The first call scans from the start date itself, with no move to the next quarter.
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
		Date cDate = null;
		String strDate = "";
		while(true){
			cDate = calendar.getTime();
			strDate = sdf.format(cDate);
			// A null list accepts every day, so the scan stops at the cursor itself.
			if (sourceDateList == null || sourceDateList.contains(strDate)) {
				break;
			}
			addDay(1);
			if(isExceedLastDate(calendar.getTime())){
				return null;
			}
		} 
		nextQuarterYearMonth = getNextQuarterYearMonthString(cDate);
		return cDate;
	}
	
	/**
	 * Counts listed days after the previous result. With interval 2, the first listed day raises
	 * count to 2 and the second is returned.
	 */
	private Date getNextIntervalDate() {
		int count = 1;
		//增加一天 到 该季度中
		addDay(1);
		while (!isExceedLastDate(calendar.getTime())) {
			Date cDate = calendar.getTime();
			nowYearMonth = getYearMonthString(cDate);
			// Reaching the stored month, by equality rather than ordering, hands over to
			// getFirstDay.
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
		}
		return null;
	}
	
}
