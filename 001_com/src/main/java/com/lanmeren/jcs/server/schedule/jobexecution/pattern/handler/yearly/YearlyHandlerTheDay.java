/*
 * Yields dates with two counts: ordinal picks the nth allowed day in findMatchingDay, and
 * monthlyOrdinal sets how many allowed days later calls count within one periodKey. Allowed days
 * are those whose dayFormat text is in dates, or all days when dates is null. The first call, and
 * every call where monthlyOrdinal is not positive, use findMatchingDay; the latter first applies
 * addYears(1) and jumpAhead(1). A positive monthlyOrdinal uses findNthMatchingDay, which falls
 * back to findMatchingDay when the period changes. lastKey keeps the period of the last result,
 * and every result goes through plusDays with holidayMode.
 */
package com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.yearly;

import com.lanmeren.jcs.server.schedule.jobexecution.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 按照具体的日期处理
 * 
 */
public class YearlyHandlerTheDay extends Handler {
	private Integer ordinal, monthlyOrdinal, holidayMode;
	private int lastKey = 0;// period of the last found day
	private int currentKey = 0;// period of the day being checked

	public YearlyHandlerTheDay(Date startDate, Integer ordinal, Integer monthlyOrdinal, Integer holidayMode) {
		super(startDate);
		this.ordinal = ordinal;
		this.monthlyOrdinal = monthlyOrdinal;
		this.holidayMode = holidayMode;
	}

	@Override
	public Date nextDate() {
		if (initialized) {
			initialized = false;
			Date date = findMatchingDay();
			return plusDays(date, this.holidayMode);
		}

		if (monthlyOrdinal > 0) {
			Date date = findNthMatchingDay();
			return plusDays(date, this.holidayMode);
		} else {
			addYears(1);// add year
			jumpAhead(1);
			if (isPastEnd(calendar.getTime()))// if day has past end
				return null;
			else {
				Date date = findMatchingDay();
				return plusDays(date, this.holidayMode);
			}
		}

	}

	private Date findMatchingDay() {
		// The calendar's current day is count 1, and the ordinal-th allowed day from there is
		// returned.
		int dayCount = 1;
		Date firstInMonth = startOfMonth();
		while (true) {
			Date date = calendar.getTime();
			String dayAsStr = dayFormat.format(date);

			// Restarting recurses, so after jumpAhead(1) the count begins again at 1 against a new
			// startOfMonth() value.
			if (firstInMonth.getTime() < date.getTime()) {// past the limit date, start over
				jumpAhead(1);
				return findMatchingDay();
			}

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

	private Date findNthMatchingDay() {
		int dayCount = 1;
		// Counting begins one day after the previous result, so with dates null and monthlyOrdinal
		// 3 a result on D is followed by D+3 if the period holds.
		addDays(1);
		while (true) {
			Date date = calendar.getTime();
			currentKey = periodKey(date);

			if (lastKey != currentKey)// period change
				return findMatchingDay();

			String dayAsStr = dayFormat.format(date);

			if (dates != null && !dates.contains(dayAsStr)) {
				addDays(1);
				if (isPastEnd(calendar.getTime()))
					return null;
				else
					continue;
			}

			if (dayCount == monthlyOrdinal) {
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

	public static void main3(String[] args) {
		List dates2 = new ArrayList();
		dates2.add("20140103");
		dates2.add("20150101");
		dates2.add("20150102");
		dates2.add("20150103");
		dates2.add("20150104");
		dates2.add("20150223");
		dates2.add("20150323");
		dates2.add("20150401");
		dates2.add("20150402");
		dates2.add("20150403");
		dates2.add("20150404");
		dates2.add("20150523");
		dates2.add("20150523");

		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
		try {

			// Ordinal 10 and monthlyOrdinal 150 with dates null, so every later call counts 150
			// days past the previous result while periodKey stays the same.
			YearlyHandlerTheDay handler = new YearlyHandlerTheDay(sf.parse("20140101"), 10, 150, 0);
			handler.setDates(null);

			printDateInfo(handler.nextDate());
			printDateInfo(handler.nextDate());
			printDateInfo(handler.nextDate());
			printDateInfo(handler.nextDate());
			printDateInfo(handler.nextDate());
			printDateInfo(handler.nextDate());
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
