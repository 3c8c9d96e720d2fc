/*
 * Calendar arithmetic that finds the bounds of a year, half-year, quarter, month or week and
 * builds period keys from dates. The set and add methods change the Calendar they are given. The
 * getFirst and getLast methods copy its time into a new Calendar.getInstance(), which uses the
 * default zone and locale, and return a Date, leaving the argument unchanged. Only the day fields
 * are moved, so the time of day is kept. Half-years split on the zero-based month, 0 to 5 against
 * 6 to 11, and quarters come from the one-based month modulo 3.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern;

import java.util.Calendar;
import java.util.Date;

public  class DateUtil 
{
		
		protected void addDay(Calendar calendar, int days) {
			calendar.add(Calendar.DAY_OF_MONTH, days);
		}

		protected void addWeekOfYear(Calendar calendar, int weeks) {
			calendar.add(Calendar.WEEK_OF_YEAR, weeks);
		}
		
		protected void addMonth(Calendar calendar, int months) {
			calendar.add(Calendar.MONTH, months);
		}
		
		protected void addYear(Calendar calendar, int years) {
			calendar.add(Calendar.YEAR, years);
		}
		
		protected void setTheDayOfYear(Calendar calendar, Integer theDay) {
			calendar.set(Calendar.DAY_OF_YEAR, theDay);
		}
		
		/**
		 * Moves to January 1 or July 1 of the current half, then adds theDay - 1 days, so the
		 * offset can run past month ends; for example, theDay 40 in March gives February 9.
		 */
		protected void setTheDayOfHalfYear(Calendar calendar, Integer theDay) {
			int month = calendar.get(Calendar.MONTH);
			if ( 0 <= month && month <= 5) {
				calendar.set(Calendar.MONTH, Calendar.JANUARY);
			}
			else {
				calendar.set(Calendar.MONTH, Calendar.JULY);
			}
			
			// The day is reset to 1 before the add, so the offset counts from the half's first day
			// and not from the current day.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.DAY_OF_YEAR, theDay - 1);
		}
		
		protected void setTheDayOfMonth(Calendar calendar, Integer theDay) {
			calendar.set(Calendar.DAY_OF_MONTH, theDay);
		}
		
		protected void setTheDayOfWeek(Calendar calendar, Integer theDay) {
			calendar.set(Calendar.DAY_OF_WEEK, theDay);
		}
		
		protected void setLastDayOfYear(Calendar calendar) {
			calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));			
		}
		
		/**
		 * The fixed 30 and 31 are the lengths of June and December, so no month-length lookup is
		 * needed.
		 */
		protected void setLastDayOfHalfYear(Calendar calendar) {
			int month = calendar.get(Calendar.MONTH);
			if ( 0 <= month && month <= 5) {
				calendar.set(Calendar.MONTH, Calendar.JUNE);
				calendar.set(Calendar.DAY_OF_MONTH, 30);
			}
			else {
				calendar.set(Calendar.MONTH, Calendar.DECEMBER);
				calendar.set(Calendar.DAY_OF_MONTH, 31);
			}
		}
		
		
		/**
		 * Steps to the first of the next month and back one day, which avoids looking up month
		 * lengths. For example, January 31 plus one month clamps to February 28, the 1st gives
		 * February 1, and minus one day gives January 31.
		 */
		protected void setLastDayOfMonth(Calendar calendar) {
			calendar.add(Calendar.MONTH, 1);  
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.DATE, -1);
		}
		
		/**
		 * getActualMaximum(DAY_OF_WEEK) is Saturday (7) in a Gregorian calendar, set within the
		 * calendar's current week. That is the week's last day only where the locale's weeks start
		 * on Sunday.
		 */
		protected void setLastDayOfWeek(Calendar calendar) {
			calendar.set(Calendar.DAY_OF_WEEK, calendar.getActualMaximum(Calendar.DAY_OF_WEEK));			
		}
		
		protected Date getFirstDayOfYear(final Calendar calendar)
		{
			Calendar tempC = Calendar.getInstance();
			tempC.setTime(calendar.getTime());
			tempC.set(Calendar.DAY_OF_YEAR, 1);
			return tempC.getTime();
		}
		
		protected Date getFirstDayOfHalfYear(final Calendar calendar) {
			Calendar tempC = Calendar.getInstance();
			tempC.setTime(calendar.getTime());
			int month = tempC.get(Calendar.MONTH);
			if ( 0 <= month && month <= 5) {
				tempC.set(Calendar.MONTH, Calendar.JANUARY);
				tempC.set(Calendar.DATE, 1);
			}
			else 
			{
				tempC.set(Calendar.MONTH, Calendar.JULY);
				tempC.set(Calendar.DATE, 1);
			}
			return tempC.getTime();
		}
		
		
		
		protected Date getFirstDayOfMonth(final Calendar calendar)
		{
			Calendar tempC = Calendar.getInstance();
			tempC.setTime(calendar.getTime());
			tempC.set(Calendar.DAY_OF_MONTH, 1); 
			return tempC.getTime();
		}
		
		protected Date getFirstDayOfWeek(final Calendar calendar)
		{
			Calendar tempC = Calendar.getInstance();
			tempC.setTime(calendar.getTime());
			// Value 1 is Sunday, placed within the copy's current week as defined by its locale.
			tempC.set(Calendar.DAY_OF_WEEK, 1); 
			return tempC.getTime();
		}
		
		protected Date getLastDayOfYear(final Calendar calendar)
		{
			Calendar tempC = Calendar.getInstance();
			tempC.setTime(calendar.getTime());
			// The maximum is 365 or 366 for the copy's year, so leap years are handled.
			tempC.set(Calendar.DAY_OF_YEAR, tempC.getActualMaximum(Calendar.DAY_OF_YEAR));
			return tempC.getTime();
		}
		
		protected Date getLastDayOfHalfYear(final Calendar calendar) {
			Calendar tempC = Calendar.getInstance();
			tempC.setTime(calendar.getTime());
			int month = tempC.get(Calendar.MONTH);
			if ( 0 <= month && month <= 5) {
				tempC.set(Calendar.MONTH, Calendar.JUNE);
				tempC.set(Calendar.DATE, 30);
			}
			else 
			{
				tempC.set(Calendar.MONTH, Calendar.DECEMBER);
				tempC.set(Calendar.DATE, 31);
			}
			return tempC.getTime();
		}
		
		
		
		protected Date getLastDayOfMonth(final Calendar calendar)
		{
			Calendar tempC = Calendar.getInstance();
			tempC.setTime(calendar.getTime());
			tempC.add(Calendar.MONTH, 1);  
			tempC.set(Calendar.DAY_OF_MONTH, 1); 
			tempC.add(Calendar.DATE, -1);
			return tempC.getTime();
		} 
		
		protected Date getLastDayOfWeek(final Calendar calendar)
		{
			Calendar tempC = Calendar.getInstance();
			tempC.setTime(calendar.getTime());
			tempC.set(Calendar.DAY_OF_WEEK, tempC.getActualMaximum(Calendar.DAY_OF_WEEK)); 
			return tempC.getTime();
		} 
	
		protected int getYear(Date date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return cal.get(Calendar.YEAR);
		}
		
		/**
		 * Encodes the year and zero-based month as one number; March 2024 gives 2024 * 100 + 2 =
		 * 202402.
		 */
		protected int getYearMonth(Date date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			return year * 100 + month;
		}
		
		/**
		 * Uses the same encoding for the half's first month, for example 202400 or 202406.
		 */
		protected int getHalfYearStartMonth(Date date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			if ( 0 <= month && month <= 5) {
				return year * 100 + Calendar.JANUARY;
			}
			else { 
				return year * 100 + Calendar.JULY;
			}
			
		}
		
		protected int getMonth(Date date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return cal.get(Calendar.MONTH);
		}
		
		protected String getYearMonthString(Date date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			Integer year = cal.get(Calendar.YEAR);
			Integer month = cal.get(Calendar.MONTH);
			// Concatenates with no padding, so March 2024 gives "20242" and November gives
			// "202410"; the key length varies.
			return "" + year + month ;
		}
		
		/**
		 * Returns the next quarter's first month in the zero-based, unpadded form of
		 * getYearMonthString. For example, May 2024 has one-based month 5, 5 % 3 = 2, month
		 * becomes 6, and the result is "20246", meaning July.
		 */
		protected String getNextQuarterYearMonthString(Date date) {
			  Calendar cal = Calendar.getInstance();
			  cal.setTime(date);
			  Integer year = cal.get(Calendar.YEAR);
			  Integer month = cal.get(Calendar.MONTH) + 1;

			  int index = month % 3;
			  switch (index) {
			  case 0:
			    if (month == 12) // December: next quarter starts in January of the next year
			    {
			      year++;
			      month = 0;// January, zero-based
			    }
			    break;
			  case 1:
			    month += 2;// 1,4,7,10
			    break;
			  case 2:
			    month += 1;// 2,5,8,11
			    break;
			  }

			  return "" + year + month;
			}
		
		protected Integer getWeekOfYear(Date date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			Integer weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);
			return weekOfYear;
		}
		
		protected Integer getDayOfWeek(Date date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			Integer dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			return dayOfWeek;
		}
		
		
		protected String getMonthAndDayString(Date date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			Integer month = cal.get(Calendar.MONTH) + 1;
			Integer day = cal.get(Calendar.DAY_OF_MONTH); 
			String monthStr = "";
			String dayStr = "";
			// Pads to two digits, so March 5 gives "03/05".
			monthStr = month < 10 ? "0" + month : "" + month;
			dayStr = day < 10 ? "0" + day : "" + day;
			 
			return monthStr + "/" + dayStr;
		}
		
		protected Integer getDayOfMonth(Date date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			Integer dayOfMonth = cal.get(Calendar.DAY_OF_MONTH); 
			return dayOfMonth;
		}
		
		protected Date getFirstDayOfQuarter(final Calendar calendar) {

			// getMonth is zero-based, so 1 is added before taking the remainder; May gives 5 and 5
			// % 3 = 2.
			int thisMonth = getMonth(calendar.getTime()) + 1;
			int index = thisMonth % 3;
			Calendar tempC = Calendar.getInstance();
			tempC.setTime(calendar.getTime());

			switch (index) {
			case 0:
				addMonth(tempC, -2);// 3, 6, 9, 12
				break;
			case 1:
				// 1, 4, 7, 10
				break;
			case 2:
				addMonth(tempC, -1);// 2, 5, 8, 11
				break;
			}

			// The day is set to 1 after the month shift, so clamping such as May 31 minus one
			// month giving April 30 does not affect the result.
			tempC.set(Calendar.DATE, 1);
			return tempC.getTime();
		}

		protected Date getLastDayOfQuarter(final Calendar calendar) {
			int thisMonth = getMonth(calendar.getTime()) + 1;
			int index = thisMonth % 3;
			Calendar tempC = Calendar.getInstance();
			tempC.setTime(calendar.getTime());

			// First moves to the quarter's last month; for example, February plus one month is
			// March.
			switch (index) {
			case 0:
				// 3, 6, 9, 12
				break;
			case 1:
				addMonth(tempC, 2);// 1, 4, 7, 10
				break;
			case 2:
				addMonth(tempC, 1);// 2, 5, 8, 11
				break;
			}

			// The same next-first-minus-one step as setLastDayOfMonth; a date of March 29 goes to
			// April 1, then to March 31.
			tempC.add(Calendar.MONTH, 1);
			tempC.set(Calendar.DATE, 1);
			tempC.add(Calendar.DATE, -1);
			return tempC.getTime();
		}

		
		
	}
