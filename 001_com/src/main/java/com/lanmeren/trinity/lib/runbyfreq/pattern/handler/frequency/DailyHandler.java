/*
 * The first call returns the start date unchanged; every later call first calls addDay(1).
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.frequency;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Date;

public class DailyHandler extends Handler {
	
	public DailyHandler(Date startDate) {
		super(startDate);
	}


	@Override
	public Date getNextDate() {
		if (isFirst) {
			isFirst = false;
		} else {
			addDay(1);
		}
		return calendar.getTime();
	}

}
