package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.quarter;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Date;

/**
 * 按季度倒数某工作日调度 Handler,返回下个调度日期
 * 
 */
public class QuarterHandlerLastDay extends Handler {
	// 从本季度最后倒数 第 n个工作日
	private Integer theDay;

	private Integer plus;
	
	/**
	 * 构造函数.
	 * 
	 * @param startDate
	 *          调度开始日期.
	 * @param theDay
	 *            的第N的工作日-倒数.N=1:表最后一工作日；N=-1，表倒数第工作日.
	 * @param plus
	 *            偏移.为正数则执行日期延后plus个工作日.
	 * 
	 */
	public QuarterHandlerLastDay( Date startDate, Integer plus, Integer theDay) {
		// Arguments come in the order plus, then theDay. This differs from the order in the doc
		// comment above and from QuarterHandlerTheDay.
		super( startDate);
		this.plus = plus;
		// The sign is dropped, so 2 and -2 both select the second working day counted back from
		// the end.
		this.theDay = Math.abs(theDay);
	}
	
	public QuarterHandlerLastDay(Date startDate, Integer plus) {
		super(startDate);
		this.plus = plus;
		this.theDay = 1;
	}
	

	@Override
	public Date getNextDate() {
		if (isFirst) {
			isFirst = false;
			setLastDayOfQuarter();
			return plusDay(getLastDay(),plus);
		}
		nextQuarterLastDay();
		if(isExceedStartDate(calendar.getTime())){
			return null;
		}
		return plusDay(getLastDay(),plus);
	}
	
	private Date getLastDay() {
		Date firstDay = getFirstDayOfQuarter();
		// This flag is read once per period and refreshed only after the forward jump below.
		boolean isExceedLastDate = isExceedLastDate(calendar.getTime());
		int count = 1;
		Date cDate;
		// The walk goes backwards one day at a time. It always continues while the last date is
		// not passed. After that it continues only while the start date is not passed and the
		// period's first day has not been reached.
		do {
			cDate = calendar.getTime();
			String strDate = sdf.format(cDate);
			if (sourceDateList == null || sourceDateList.contains(strDate)) {
				if (theDay == count) {
					count = 1;
					return cDate;
				} else {
					count++;
				}
			}
			addDay(-1);
			// The period's first day was passed without a match. While the last date is not
			// exceeded, move forward to the next quarter end and restart the count.
			if (isExceedLastDate == false
					&& firstDay.getTime() == cDate.getTime()) {
				addMonth(4);
				setLastDayOfQuarter();
				firstDay = getFirstDayOfQuarter();
				isExceedLastDate = isExceedLastDate(calendar.getTime());
				count = 1;
			}
		} while((!isExceedLastDate || !isExceedStartDate(calendar.getTime())) &&
				(!isExceedLastDate || firstDay.getTime() != cDate.getTime()));
		return null;
	}

	
}
