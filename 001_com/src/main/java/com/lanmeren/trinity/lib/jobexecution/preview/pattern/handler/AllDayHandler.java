package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Date;

public class AllDayHandler extends Handler {

	public AllDayHandler(Date startDate) {
		super(startDate);
	}

	@Override
	public Date getNextDate() {
		return getDay();
	}
	
	/**
	 * Returns the current day when there is no source list or the list contains it; otherwise
	 * scans forward, returning null once past the last date.
	 */
	private Date getDay(){
		Date cDate = null;
		while(true){
			cDate = calendar.getTime();
			String strDate = sdf.format(cDate);
			if(sourceDateList == null || sourceDateList.contains(strDate))
				break;
			
			addDay(1);
			if(isExceedLastDate(calendar.getTime()))
				return null;
		}
		
		// Steps past the returned day so the next call starts on the following day.
		addDay(1);
		return cDate;
	}

}
