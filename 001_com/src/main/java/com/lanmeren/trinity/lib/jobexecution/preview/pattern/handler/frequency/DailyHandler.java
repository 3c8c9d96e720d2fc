/*
 * Returns the start date on the first call; each later call runs addDay(1) and returns the
 * calendar, with no end check.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.frequency;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Date;

public class DailyHandler  extends Handler {
	
	public DailyHandler(Date startDate) {
		super(startDate);
	}

	@Override
	public Date getNextDate() {
		if(isFirst){
			isFirst = false;
			return calendar.getTime();
		}
		
		addDay(1);
		return calendar.getTime();
	}
}
