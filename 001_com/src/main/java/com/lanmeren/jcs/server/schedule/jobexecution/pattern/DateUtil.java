/*
 * Stateless calendar helpers for the recurrence handlers, reachable from subclasses and the same
 * package. The add* and set* methods move the Calendar passed in, in place. The get* and format*
 * methods copy its time into a fresh default-zone Calendar and return a Date, number or String,
 * leaving the argument unchanged. The key methods fold a date into a year-plus-period value, so
 * dates in the same month, half year or quarter compare equal.
 */
package com.lanmeren.jcs.server.schedule.jobexecution.pattern;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	
	protected void addDays(Calendar cal, int step) {
		cal.add(Calendar.DAY_OF_MONTH, step);
	}

	protected void addWeeks(Calendar cal, int step) {
		cal.add(Calendar.WEEK_OF_YEAR, step);
	}

	protected void addMonths(Calendar cal, int step) {
		cal.add(Calendar.MONTH, step);
	}

	protected void addYears(Calendar cal, int step) {
		cal.add(Calendar.YEAR, step);
	}
	
	protected void setDayOfYear(Calendar cal, Integer day) {
		cal.set(Calendar.DAY_OF_YEAR, day);
	}
	
	/**
	 * Moves to 1 January for January to June or 1 July otherwise, then adds day - 1 days. Example:
	 * a date in March with day 10 becomes 10 January.
	 */
	protected void setQuarterDay(Calendar cal, Integer day) {

		int month = cal.get(Calendar.MONTH);

		if (0 <= month && month <= 5) {
			cal.set(Calendar.MONTH, Calendar.JANUARY);
		} else {
			cal.set(Calendar.MONTH, Calendar.JULY);
		}
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.DAY_OF_YEAR, day - 1);
	}

	protected void setDayOfMonth(Calendar cal, Integer day) {
		cal.set(Calendar.DAY_OF_MONTH, day);
	}

	protected void setDayOfWeek(Calendar cal, Integer day) {
		cal.set(Calendar.DAY_OF_WEEK, day);
	}

	protected void setToLastDayOfYear(Calendar cal) {
		cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
	}
	
	/**
	 * Uses fixed days: 30 June or 31 December.
	 */
	protected void setToLastDayOfHalfYear(Calendar cal) {

		int month = cal.get(Calendar.MONTH);

		if (0 <= month && month <= 5) {
			cal.set(Calendar.MONTH, Calendar.JUNE);
			cal.set(Calendar.DAY_OF_MONTH, 30);
		} else {
			cal.set(Calendar.MONTH, Calendar.DECEMBER);
			cal.set(Calendar.DAY_OF_MONTH, 31);
		}
	}

	/**
	 * Adding a month first can clamp the day, but the day is then reset to 1 anyway. Example: 31
	 * Jan 2024 becomes 29 Feb, then 1 Feb, then 31 Jan.
	 */
	protected void setToLastDayOfMonth(Calendar cal) {
		cal.add(Calendar.MONTH, 1);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.DAY_OF_MONTH, -1);
	}

	/**
	 * For the Gregorian calendar the maximum is 7 (Saturday). Which Saturday is chosen depends on
	 * the default locale's first day of week; the same holds for the day-1 setting in
	 * getFirstDayOfWeek.
	 */
	protected void setToLastDayOfWeek(Calendar cal) {
		cal.set(Calendar.DAY_OF_WEEK, cal.getActualMaximum(Calendar.DAY_OF_WEEK));
	}

	protected Date getFirstDayOfYear(Calendar cal) {
		Calendar c = Calendar.getInstance();

		c.setTime(cal.getTime());
		c.set(Calendar.DAY_OF_YEAR, 1);

		return c.getTime();
	}
	
	protected Date getFirstDayOfHalfYear(Calendar cal) {
		
		Calendar c = Calendar.getInstance();
		
		c.setTime(cal.getTime());
		int month = c.get(Calendar.MONTH);
		
		if (0 <= month && month <= 5) {
			c.set(Calendar.MONTH, Calendar.JANUARY);
			c.set(Calendar.DAY_OF_MONTH, 1);
		} else {
			c.set(Calendar.MONTH, Calendar.JULY);
			c.set(Calendar.DAY_OF_MONTH, 1);
		}
		
		return c.getTime();
	}

	protected Date getFirstDayOfMonth(Calendar cal) {
		Calendar c = Calendar.getInstance();

		c.setTime(cal.getTime());
		c.set(Calendar.DAY_OF_MONTH, 1);

		return c.getTime();
	}

	protected Date getFirstDayOfWeek(Calendar cal) {
		Calendar c = Calendar.getInstance();

		c.setTime(cal.getTime());
		c.set(Calendar.DAY_OF_WEEK, 1);

		return c.getTime();
	}

	protected Date getLastDayOfYear(Calendar cal) {

		Calendar c = Calendar.getInstance();

		c.setTime(cal.getTime());
		c.set(Calendar.DAY_OF_YEAR, c.getActualMaximum(Calendar.DAY_OF_YEAR));

		return c.getTime();
	}
	
	protected Date getLastDayOfHalfYear(Calendar cal) {
		
		Calendar c = Calendar.getInstance();
		
		c.setTime(cal.getTime());
		int month = c.get(Calendar.MONTH);
		
		if (0 <= month && month <= 5) {
			c.set(Calendar.MONTH, Calendar.JUNE);
			c.set(Calendar.DAY_OF_MONTH, 30);
		} else {
			c.set(Calendar.MONTH, Calendar.DECEMBER);
			c.set(Calendar.DAY_OF_MONTH, 31);
		}
		
		return c.getTime();
	}

	protected Date getLastDayOfMonth(Calendar cal) {
		Calendar c = Calendar.getInstance();

		c.setTime(cal.getTime());
		c.add(Calendar.MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.DAY_OF_MONTH, -1);

		return c.getTime();
	}

	protected Date getLastDayOfWeek(Calendar cal) {
		Calendar c = Calendar.getInstance();

		c.setTime(cal.getTime());
		c.set(Calendar.DAY_OF_WEEK, c.getActualMaximum(Calendar.DAY_OF_WEEK));

		return c.getTime();
	}

	/**
	 * @param date
	 * @return the year of the date
	 */
	protected int getYear(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR);
	}

	/**
	 * @param date
	 * @return year * 100 + zero-based month
	 */
	protected int getYearMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH);
	}

	/**
	 * @param date
	 * @return year * 100 for the first half year, year * 100 + 6 for the second
	 */
	protected int getHalfYearKey(Date date) {
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		
		int month = cal.get(Calendar.MONTH);
		
		if (0 <= month && month <= 5) {
			return year * 100 + 0;
		} else {
			return year * 100 + 6;
		}

	}

	protected int getMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.MONTH);
	}

	/**
	 * Plain concatenation with a zero-based month. Example: March 2024 gives "20242", December
	 * gives "202411".
	 */
	protected String getYearMonthKey(Date date) {
		Calendar cal = Calendar.getInstance();

		cal.setTime(date);

		Integer year = Integer.valueOf(cal.get(Calendar.YEAR));
		Integer month = Integer.valueOf(cal.get(Calendar.MONTH));

		return (year + "" + month);
	}

	/**
	 * Key of the quarter the date falls in, built from the year and the
	 * quarter's last month; December maps to month 0 of the next year.
	 *
	 * @param date
	 * @return year followed by month
	 */
	protected String getQuarterKey(Date date) {

		Calendar cal = Calendar.getInstance();

		cal.setTime(date);

		Integer year = Integer.valueOf(cal.get(Calendar.YEAR));
		Integer month = Integer.valueOf(cal.get(Calendar.MONTH) + 1);

		// Moves the 1-based month to the last month of its quarter. Example: April is 4, and 4 % 3
		// = 1, so the month becomes 6 and the key "20246".
		int over = month % 3;

		if (over == 0) {
			if (month == 12) {
				year = year + 1;
				month = 0;
			}
		} else if (over == 1) {
			month = month + 2;
		} else if (over == 2) {
			month = month + 1;
		}

		return (year + "" + month);
	}

	protected Integer getWeekOfYear(Date date) {

		Calendar cal = Calendar.getInstance();

		cal.setTime(date);

		return cal.get(Calendar.WEEK_OF_YEAR);
	}

	protected Integer getDayOfWeek(Date date) {

		Calendar cal = Calendar.getInstance();

		cal.setTime(date);

		return cal.get(Calendar.DAY_OF_WEEK);
	}

	protected String formatMonthDay(Date date) {
		
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(date);
		
		// Calendar months are zero-based, so 1 is added. Example: 5 March gives "03/05".
		Integer month = Integer.valueOf(cal.get(Calendar.MONTH) + 1);
		Integer day = Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		
		String mon, dat;
		
		mon = month < 10 ? ("0" + month)  : ("" + month);
		dat = day < 10 ? ("0" + day) : ("" + day);
		
		return (mon + "/" + dat);
	}
	
	protected Integer getDayOfMonth(Date date) {
		
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(date);
		
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	protected Date getFirstDayOfQuarter(Calendar cal) {

		// Uses the 1-based month mod 3: 0 means the quarter's third month, 1 its first and 2 its
		// second. Example: 31 May gives 2, so one month back reaches 30 April (clamped), and day 1
		// gives 1 April.
		int month = (getMonth(cal.getTime()) + 1) % 3;

		Calendar c = Calendar.getInstance();

		c.setTime(cal.getTime());

		if (month == 0) {
			addMonths(c, -2);
		} else if (month == 1) {
		} else if (month == 2) {
			addMonths(c, -1);
		}
		c.set(Calendar.DAY_OF_MONTH, 1);

		return c.getTime();
	}

	protected Date getLastDayOfQuarter(Calendar cal) {
		// Moves forward to the quarter's last month, then uses the same next-month-minus-one-day
		// step. Example: 29 Feb 2024 becomes 29 March, then 29 April, 1 April and finally 31
		// March.
		int month = (getMonth(cal.getTime()) + 1) % 3;
		Calendar c = Calendar.getInstance();
		c.setTime(cal.getTime());
		if (month == 0) {
		} else if (month == 1) {
			addMonths(c, 2);
		} else if (month == 2) {
			addMonths(c, 1);
		}
		c.add(Calendar.MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.DAY_OF_MONTH, -1);

		return c.getTime();
	}
	
}
