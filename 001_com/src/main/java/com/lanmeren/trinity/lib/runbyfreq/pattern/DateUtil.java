/*
 * Calendar arithmetic shared by recurrence handlers. The set and add methods move the Calendar
 * passed in. The get methods that take a Calendar copy it into a fresh instance from
 * Calendar.getInstance and return a Date, leaving the argument unchanged. The getters that take a
 * Date read single fields in the default time zone. Months follow Calendar.MONTH, with 0 for
 * January; half years split January to June from July to December, and quarters are found from the
 * 1-based month modulo 3.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	protected void addDay(Calendar calendar, int days){
		calendar.add(Calendar.DATE, days);
	}
	
	protected void addWeekOfYear(Calendar calendar, int weeks){
		calendar.add(Calendar.WEEK_OF_YEAR, weeks);
	}
	
	protected void addMonth(Calendar calendar, int months){
		calendar.add(Calendar.MONTH, months);
	}
	
	protected void addYear(Calendar calendar, int years){
		calendar.add(Calendar.YEAR, years);
	}
	
	protected void setTheDayOfYear(Calendar calendar, Integer theDay){
		calendar.set(Calendar.DAY_OF_YEAR, theDay);
	}
	
	/**
	 * Jumps to the first day of the current half year, then adds theDay-1 days, so theDay 10 on
	 * August 15 lands on July 10.
	 */
	protected void setTheDayOfHalfYear(Calendar calendar, Integer theDay) {
		int m = calendar.get(Calendar.MONTH);
		if (0 <= m && m <= 5) {// 1~6月
			calendar.set(Calendar.MONTH, 0);
		} else {
			calendar.set(Calendar.MONTH, 6);
		}
		calendar.set(Calendar.DATE, 1);
		calendar.add(Calendar.DAY_OF_YEAR, theDay-1);
	}
	
	protected void setTheDayOfMonth(Calendar calendar, Integer theDay){
		calendar.set(Calendar.DAY_OF_MONTH, theDay);
	}
	
	protected void setTheDayOfWeek(Calendar calendar, Integer theDay){
		calendar.set(Calendar.DAY_OF_WEEK, theDay);
	}
	
	protected void setLastDayOfYear(Calendar calendar){
		calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
	}
	
	/**
	 * The half-year ends are fixed dates, June 30 and December 31, because neither month's length
	 * varies.
	 */
	protected void setLastDayOfHalfYear(Calendar calendar) {
		int m = calendar.get(Calendar.MONTH);
		if (0 <= m && m <= 5) {// 1~6月
			calendar.set(Calendar.MONTH, 5);
			calendar.set(Calendar.DATE, 30);
		} else {
			calendar.set(Calendar.MONTH, 11);
			calendar.set(Calendar.DATE, 31);
		}
	}
	
	/**
	 * Steps to the next month, back to its first day, then one day earlier, which avoids computing
	 * the month length: January 31, 2024 goes to February 29, then February 1, then January 31.
	 */
	protected void setLastDayOfMonth(Calendar calendar){
		calendar.add(Calendar.MONTH, 1);
		calendar.set(Calendar.DAY_OF_MONTH,1);
		calendar.add(Calendar.DATE, -1);
	}
	
	/**
	 * getActualMaximum of DAY_OF_WEEK is 7, Calendar.SATURDAY, so the calendar moves to the
	 * Saturday of the week it resolves to.
	 */
	protected void setLastDayOfWeek(Calendar calendar){
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getActualMaximum(Calendar.DAY_OF_WEEK));
	}
	
	/**
	 * Each get method that takes a Calendar works on a copy, so callers can query period bounds
	 * without disturbing their own cursor.
	 */
	protected Date getFirstDayOfYear(final Calendar calendar){
		Calendar tempC = Calendar.getInstance();
		tempC.setTime(calendar.getTime());
		tempC.set(Calendar.DAY_OF_YEAR, 1);
		return tempC.getTime();
	}
	
	protected Date getFirstDayOfHalfYear(final Calendar calendar){
		Calendar tempC = Calendar.getInstance();
		tempC.setTime(calendar.getTime());
		int m = tempC.get(Calendar.MONTH);
		if (0 <= m && m <= 5) {// 1~6月
			tempC.set(Calendar.MONTH, 0);
			tempC.set(Calendar.DATE, 1);
		} else {
			tempC.set(Calendar.MONTH, 6);
			tempC.set(Calendar.DATE, 1);
		}
		return tempC.getTime();
	}
	
	protected Date getFirstDayOfMonth(final Calendar calendar){
		Calendar tempC = Calendar.getInstance();
		tempC.setTime(calendar.getTime());
		tempC.set(Calendar.DAY_OF_MONTH,1);
		return tempC.getTime();
	}
	
	/**
	 * DAY_OF_WEEK 1 is Calendar.SUNDAY.
	 */
	protected Date getFirstDayOfWeek(final Calendar calendar){
		Calendar tempC = Calendar.getInstance();
		tempC.setTime(calendar.getTime());
		tempC.set(Calendar.DAY_OF_WEEK,1);
		return tempC.getTime();
	}
	
	protected Date getLastDayOfYear(final Calendar calendar){
		Calendar tempC = Calendar.getInstance();
		tempC.setTime(calendar.getTime());
		tempC.set(Calendar.DAY_OF_YEAR,tempC.getActualMaximum(Calendar.DAY_OF_YEAR));
		
		return tempC.getTime();
	}
	
	protected Date getLastDayOfHalfYear(final Calendar calendar){
		Calendar tempC = Calendar.getInstance();
		tempC.setTime(calendar.getTime());
		int m = tempC.get(Calendar.MONTH);
		if (0 <= m && m <= 5) {// 1~6月
			tempC.set(Calendar.MONTH, 5);
			tempC.set(Calendar.DATE, 30);
		} else {
			tempC.set(Calendar.MONTH, 11);
			tempC.set(Calendar.DATE, 31);
		}
		return tempC.getTime();
	}
	
	/**
	 * Uses the same next-month, first-day, minus-one-day steps as setLastDayOfMonth, applied to
	 * the copy.
	 */
	protected Date getLastDayOfMonth(final Calendar calendar){
		Calendar tempC = Calendar.getInstance();
		tempC.setTime(calendar.getTime());
		tempC.add(Calendar.MONTH, 1);
		tempC.set(Calendar.DAY_OF_MONTH,1);
		tempC.add(Calendar.DATE, -1);
		return tempC.getTime();
	}
	
	protected Date getLastDayOfWeek(final Calendar calendar){
		Calendar tempC = Calendar.getInstance();
		tempC.setTime(calendar.getTime());
		tempC.set(Calendar.DAY_OF_WEEK, tempC.getActualMaximum(Calendar.DAY_OF_WEEK));
		
		return tempC.getTime();
	}

	protected int getYear(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);

		return c.get(Calendar.YEAR);
	}
	
	/**
	 * 以int YYYYMM代表時間
	 * @param d
	 * @return
	 */
	protected int getYearMonth(Date d) {
		// The month part is the 0-based Calendar month, so March 2024 gives 2024*100+2 = 202402.
		Calendar c = Calendar.getInstance();
		c.setTime(d);

		Integer y = c.get(Calendar.YEAR);
		Integer m = c.get(Calendar.MONTH);
		return y * 100 + m;
	}
	
	
	/**
	 * 以int YYYYMM代表時間
	 * @param d
	 * @return
	 */
	protected int getHalfYearStartMonth(Date d) {
		// Returns year*100 plus 0 for January to June or plus 6 for July to December, so August
		// 2024 gives 202406.
		Calendar c = Calendar.getInstance();
		c.setTime(d);

		Integer y = c.get(Calendar.YEAR);
		Integer m = c.get(Calendar.MONTH);
		if (0 <= m && m <= 5) {// 1~6月
			return y * 100 + 0;
		} else {
			return y * 100 + 6;
		}
		
	}
	
	/**
	 * 0-11
	 * @param d
	 * @return
	 */
	protected int getMonth(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);

		return c.get(Calendar.MONTH);
	}
	
	/**
	 * 以int YYYYMM代表時間 轉換為 String
	 * @param d
	 * @return
	 */
	protected String getYearMonthString(Date d) {
		// Concatenates the year and the 0-based month without padding: March 2024 gives "20242"
		// and November 2024 gives "202410".
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		
		Integer y = c.get(Calendar.YEAR);
		Integer m = c.get(Calendar.MONTH);
		return "" + y + m;
	}
	
	/**
	 * m starts 1-based; the branches turn it into the 0-based index of the next quarter's first
	 * month. February has index 2, so m becomes 3, which is April. March has index 0, so m stays
	 * 3, also April. For December the year rolls over and m becomes 0, which is January.
	 */
	protected String getNextQuarterYearMonthString(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		
		Integer y = c.get(Calendar.YEAR);
		Integer m = c.get(Calendar.MONTH)+1;
		
		int index = m % 3;
		if (index == 0) {
			if (m == 12) { // + 1 month pass the next year, so Month start from 0...
				y = y+1;
				m = 0;
			}
		} else if (index == 1) {
			m = m+2;
		} else if (index == 2) {
			m = m+1;
		}
		return "" + y + m;
	}
	
	protected Integer getWeekOfYear(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		
		return c.get(Calendar.WEEK_OF_YEAR);
	}
	
	protected Integer getDayOfWeek(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		
		return c.get(Calendar.DAY_OF_WEEK);
	}
	
	/**
	 * Shifts the month to 1-based and zero-pads both parts, so March 5 gives "03/05".
	 */
	protected String getMonthAndDayString(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		
		Integer month = c.get(Calendar.MONTH)+1;
		Integer day = c.get(Calendar.DAY_OF_MONTH);
		String monthStr = month < 10 ? ("0" + month) : ("" + month) ;
		String dayStr = day < 10 ? ("0" + day) : ("" + day) ;
		return monthStr + "/" + dayStr;
	}
	
	protected Integer getDayOfMonth(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		
		return c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The 1-based month modulo 3 places the month in its quarter: 1 is the first month, 2 the
	 * second and 0 the third. May is 5, index 2, so one month back gives April 1.
	 */
	protected Date getFirstDayOfQuarter(final Calendar calendar){
		int thisMonth = getMonth(calendar.getTime()) + 1;
		int index = thisMonth % 3;
		
		Calendar tempC = Calendar.getInstance();
		tempC.setTime(calendar.getTime());
	
		if (index == 0) {
			addMonth(tempC, -2);
		} else if (index == 1) {
			// current month;
		} else if (index == 2) {
			addMonth(tempC, -1);
		}
		tempC.set(Calendar.DAY_OF_MONTH, 1);
		return tempC.getTime();
	}
	
	/**
	 * Moves to the quarter's last month, then applies the next-month-minus-one-day steps. February
	 * has index 2, so one month ahead gives March and the result is March 31.
	 */
	protected Date getLastDayOfQuarter(final Calendar calendar){
		int thisMonth = getMonth(calendar.getTime()) + 1;
		int index = thisMonth % 3;
		
		Calendar tempC = Calendar.getInstance();
		tempC.setTime(calendar.getTime());
	
		if (index == 0) {
			// already the last month of the quarter
		} else if (index == 1) {
			addMonth(tempC, 2);
		} else if (index == 2) {
			addMonth(tempC, 1);
		}
		tempC.add(Calendar.MONTH, 1);
		tempC.set(Calendar.DAY_OF_MONTH,1);
		tempC.add(Calendar.DATE, -1);
		
		return tempC.getTime();
	}
}
