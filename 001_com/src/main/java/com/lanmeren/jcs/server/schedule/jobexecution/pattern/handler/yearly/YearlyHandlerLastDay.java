/*
 * Yields dates by walking the inherited calendar backwards and returning the ordinal-th day
 * allowed by dates, or by any day when dates is null, adjusted by plusDays with holidayMode. Each
 * later call first moves a year on and incrementDay, and returns null when isBeforeStart holds for
 * the new position.
 */
package com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.yearly;

import com.lanmeren.jcs.server.schedule.jobexecution.pattern.Handler;

import java.util.Date;

public class YearlyHandlerLastDay extends Handler {
	private Integer ordinal, holidayMode;

	public YearlyHandlerLastDay(Date startDate, Integer holidayMode) {
		super(startDate);
		this.holidayMode = holidayMode;
		ordinal = 1;
	}

	public YearlyHandlerLastDay(Date startDate, Integer holidayMode, Integer ordinal) {
		super(startDate);
		this.holidayMode = holidayMode;
		// A negative ordinal counts as its positive value, so -2 and 2 both pick the second
		// allowed day.
		this.ordinal = Math.abs(ordinal);
	}

	@Override
	public Date nextDate() {
		if (initialized) {
			initialized = false;
			incrementDay();
			Date date = findNthFromEnd();
			return plusDays(date, this.holidayMode);
		}
		addYears(1);// add year
		incrementDay();// move next day
		if (isBeforeStart(calendar.getTime()))// if day not reach start
			return null;
		Date date = findNthFromEnd();
		return plusDays(date, this.holidayMode);
	}

	private Date findNthFromEnd() {
		// The calendar's own day is count 1 when allowed, so with dates null and ordinal 3 the
		// result lies two days back.
		int dayCount = 1;
		Date startDate = startOfDay();
		boolean isPastEnd = isPastEnd(calendar.getTime());
		Date date;

		do {
			date = calendar.getTime();
			String dayAsStr = dayFormat.format(date);

			if (dates == null || dates.contains(dayAsStr)) {
				if (ordinal == dayCount)
					return date;
				dayCount++;
			}

			addDays(-1);
			// A pass that reaches startOfDay() without a match, before the end is passed, restarts
			// further on with a fresh count.
			if (!isPastEnd && startDate.getTime() == date.getTime()) {
				addYears(2);// add 2 years to start new calculate
				incrementDay();
				startDate = startOfDay();
				isPastEnd = isPastEnd(calendar.getTime());
				dayCount = 1;
			}
			// prevent infinite loop
		} while (!(isPastEnd && isBeforeStart(calendar.getTime())) && !(isPastEnd && startDate.getTime() == date.getTime()));

		return null;
	}

}
