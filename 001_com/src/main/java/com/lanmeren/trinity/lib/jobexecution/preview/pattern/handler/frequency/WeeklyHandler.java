/*
 * Each call walks the calendar until Calendar.DAY_OF_WEEK is in days and returns that date. The
 * first call tests the start date itself, and later calls run addDay(1) first.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.frequency;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeeklyHandler extends Handler{
	private List<Integer> days;	
	
	// 1-SUNDAY --- 7-SATURDAY
	public WeeklyHandler(Date startDate, List<Integer> days) {
		super(startDate);
		this.days = days;
	}

	@Override
	public Date getNextDate() {
		while(true){
			if(isFirst){
				isFirst = false;
			}else{
				addDay(1);
			}
			
			int week = calendar.get(Calendar.DAY_OF_WEEK);
			if(days.contains(week))
				break;
		}
		
		return calendar.getTime();
	}
}
