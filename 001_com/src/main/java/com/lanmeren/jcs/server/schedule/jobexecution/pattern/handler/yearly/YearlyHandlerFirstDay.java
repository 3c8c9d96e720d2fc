/*
 * Produces one date per nextDate call by moving the inherited calendar forward and keeping only
 * days whose dayFormat text is in dates, or any day when dates is null. The first call takes the
 * first allowed day from the current position. Later calls either count ordinal allowed days past
 * the previous result while periodKey stays the same, or, when ordinal is not positive, advance
 * with addYears(1) and jumpAhead(1) and take the next allowed day. Every result passes through
 * plusDays with holidayMode, and lastKey carries the period of the last result from call to call.
 */
package com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.yearly;

import com.lanmeren.jcs.server.schedule.jobexecution.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class YearlyHandlerFirstDay extends Handler {
	private Integer ordinal, holidayMode;
	private int lastKey = 0;// period of the last found day
	private int currentKey = 0;// period of the day being checked

	public YearlyHandlerFirstDay(Date startDate, Integer ordinal, Integer holidayMode) {
		super(startDate);
		this.ordinal = ordinal;
		this.holidayMode = holidayMode;
	}

	@Override
	public Date nextDate() {
		// Only the first call takes this branch, because it clears initialized.
		if (initialized) {
			initialized = false;
			return plusDays(findNextYearlyDay(), this.holidayMode);
		}

		// A positive ordinal keeps stepping inside the same period, while zero or a negative value
		// moves a year per call.
		if (ordinal > 0)
			return plusDays(findNthYearlyDay(), this.holidayMode);
		else {
			addYears(1);// add year
			jumpAhead(1);
			if (isPastEnd(calendar.getTime()))// if the day has past end
				return null;
			else
				return plusDays(findNextYearlyDay(), this.holidayMode);
		}
	}

	// find next allowed day of year.
	private Date findNextYearlyDay() {
		Date date = null;
		String dayAsStr;
		// The calendar is left on the returned day, which findNthYearlyDay relies on when it steps
		// one day forward.
		while (true) {
			date = calendar.getTime();
			dayAsStr = dayFormat.format(date);
			if (dates == null || dates.contains(dayAsStr))
				break;
			addDays(1);// check next day
			if (isPastEnd(calendar.getTime()))
				return null;
		}

		lastKey = periodKey(date);// store period
		return date;
	}

	// find the Nth allowed day of year.
	private Date findNthYearlyDay() {
		int dayCount = 1;
		// Counting starts one day after the previous result, so with dates null and ordinal 2 a
		// result on D is followed by D+2 (D+1 is count 1, D+2 is count 2).
		addDays(1);
		Date date = null;
		String dayAsStr;
		while (true) {
			date = calendar.getTime();
			currentKey = periodKey(date);

			// Once the period changes before the count is reached, the first allowed day of the
			// new period is returned instead.
			if (lastKey != currentKey)
				return findNextYearlyDay();

			dayAsStr = dayFormat.format(date);

			if (dates != null && !dates.contains(dayAsStr)) {
				addDays(1);
				if (isPastEnd(calendar.getTime()))
					return null;
				else
					continue;
			}

			if (dayCount == ordinal) {
				lastKey = periodKey(date);// store period
				return date;
			} else {
				dayCount++;
				addDays(1);
				if (isPastEnd(calendar.getTime()))
					return null;
			}
		}

	}

	public static void main2(String[] args) {
		List dates2 = new ArrayList();
		dates2.add("20140103");
		dates2.add("20140109");
		dates2.add("20140213");
		dates2.add("20140309");
		dates2.add("20140423");
		dates2.add("20140523");
		dates2.add("20140623");
		dates2.add("20150101");
		dates2.add("20150223");
		dates2.add("20150323");

		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
		try {

			YearlyHandlerFirstDay handler = new YearlyHandlerFirstDay(sf.parse("20140101"), 0, 0);
			handler.setDates(null);

			printDateInfo(handler.nextDate());
			printDateInfo(handler.nextDate());
			printDateInfo(handler.nextDate());
			printDateInfo(handler.nextDate());
			printDateInfo(handler.nextDate());
			printDateInfo(handler.nextDate());
			printDateInfo(handler.nextDate());

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
