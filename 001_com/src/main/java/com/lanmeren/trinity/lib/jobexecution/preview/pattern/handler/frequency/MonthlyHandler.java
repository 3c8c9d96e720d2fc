/*
 * Each call returns the next day whose day of month is listed in days. The first call includes the
 * start date.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.frequency;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MonthlyHandler extends Handler {
	private List<Integer> days;	
	private boolean isLastDay = false;
	
	public MonthlyHandler(Date startDate, List<Integer> days) {
		super(startDate);
		this.days = days;
		// 0 stands for the last day of the month
		for (Integer i : days) {
			if(i == 0)
				isLastDay = true;
		}
	}

	@Override
	public Date getNextDate() {
		while(true){
			if(isFirst){
				isFirst = false;
			}else{
				addDay(1);
			}
			
			int day = calendar.get(Calendar.DATE);
			if(days.contains(day))
				break;
			
			// With 0 listed, 28 February 2013 matches because getActualMaximum gives 28 for that
			// month, while 31 alone never matches February.
			if(isLastDay && day == calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
				break;
		}
		
		return calendar.getTime();
	}
}
