/*
 * Returns successive days from the inherited calendar, limited to days present in sourceDateList
 * when that list is set. getDay scans forward from the calendar's current day and leaves the
 * calendar one day past the day it returns. It yields null once the scan passes the latest source
 * entry or isExceedLastDate reports the limit.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler;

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

	private Date getLastSourceDate() {
		Date last = null;
		for (Object entry : sourceDateList) {
			try {
				Date d = sdf.parse(String.valueOf(entry));
				if (last == null || d.after(last)) {
					last = d;
				}
			} catch (ParseException e) {
				// an entry that does not parse can never match a formatted day
			}
		}
		return last;
	}

	private Date getDay(){
		Date lastSourceDate = sourceDateList == null ? null : getLastSourceDate();
		// A list with no parsable entry returns null at once rather than scanning.
		if (sourceDateList != null && lastSourceDate == null) {
			return null;
		}
		do{
			Date cDate = calendar.getTime();
			String strDate = sdf.format(cDate);

			if (sourceDateList == null || sourceDateList.contains(strDate)) {
				addDay(1);
				return cDate;
			}
			// A day after the latest source entry cannot be in the list, so scanning further is
			// pointless.
			if (lastSourceDate != null && cDate.after(lastSourceDate)) {
				return null;
			}
			addDay(1);
			if (this.isExceedLastDate(calendar.getTime())) {
				return null;
			}

		}while(true);
		
	}
}
