/*
 * Scans day by day from the calendar and returns the first day whose day of month is in days. A 0
 * in days also matches the last day of each month, such as 28 or 29 in February.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.frequency;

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
		for (Integer i : days) {
			if (i == 0) {
				isLastDay = true;
			}
		}

	}

	@Override
	public Date getNextDate() {

		do {
			// The first call tests the start day itself; later calls begin one day after the
			// previous result.
			if (isFirst) {
				isFirst = false;
			} else {
				addDay(1);
			}

			int day = calendar.get(Calendar.DATE);
			if (days.contains(day)) {
				return calendar.getTime();
			}
			if (isLastDay
					&& day == calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				return calendar.getTime();
			}

		} while (true);
	}
}
