package com.lanmeren.trinity.lib.runbyfreq.pattern.handler;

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
	 * Without a source list every day qualifies; with one, only days whose formatted string it
	 * contains.
	 */
	private Date getDay(){
		do{
			Date cDate = calendar.getTime();
			String strDate = sdf.format(cDate);

			if (sourceDateList == null || sourceDateList.contains(strDate)) {
				addDay(1);
				return cDate;
			}
			// The limit is only checked after a non-matching day, so a matching day is always
			// returned.
			addDay(1);
			if (this.isExceedLastDate(calendar.getTime())) {
				return null;
			}

		}while(true);
		
	}
}
