/*
 * Returns successive days, beginning with the start day itself, whose Calendar.DAY_OF_WEEK is
 * listed in days; Sunday is 1 and Saturday 7.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.frequency;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeeklyHandler extends Handler {
	
	private List<Integer> days;

	public WeeklyHandler(Date startDate, List<Integer> days) {
		super(startDate);
		this.days=days;
	}

	@Override
	public Date getNextDate() {
		
		do{
			if(isFirst){
				
				isFirst = false;
			}else{
				addDay(1);
			}
			int week = calendar.get(Calendar.DAY_OF_WEEK);
			if(days.contains(week)){
				return calendar.getTime();
			}
		}while(true);
	}

}
