/*
 * Returns days from the shared calendar, one per call, restricted to days listed in sourceDateList
 * when that list is set. addDay(1) runs after each match, so the next call starts beyond the
 * returned day.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.text.ParseException;
import java.util.Date;

public class AllDayHandler extends Handler {

	public AllDayHandler(Date startDate) {
		super(startDate);
	}

	@Override
	public Date getNextDate() {
		return getDay();
	}
	
	private Date getLastSourceDate(){
		Date last = null;
		for(String entry : sourceDateList){
			try {
				Date d = sdf.parse(entry);
				if(last == null || d.after(last))
					last = d;
			} catch (ParseException e) {
				// an entry that does not parse can never match a formatted day
			}
		}
		return last;
	}
	
	private Date getDay(){
		// The latest parseable entry bounds the search, and a non-null list with no parseable
		// entry yields null at once.
		Date lastSourceDate = sourceDateList == null ? null : getLastSourceDate();
		if(sourceDateList != null && lastSourceDate == null)
			return null;
		Date cDate = null;
		while(true){
			cDate = calendar.getTime();
			String strDate = sdf.format(cDate);
			if(sourceDateList == null || sourceDateList.contains(strDate))
				break;
			
			if(lastSourceDate != null && cDate.after(lastSourceDate))
				return null;
			addDay(1);
			if(isExceedLastDate(calendar.getTime()))
				return null;
		}
		
		addDay(1);
		return cDate;
	}

}
