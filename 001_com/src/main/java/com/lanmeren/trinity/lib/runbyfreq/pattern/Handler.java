/*
 * Base for recurrence handlers. It keeps one Calendar cursor, set in the constructor from the
 * start date cut to midnight, and subclasses move it through the no-argument wrappers, which call
 * the DateUtil methods on that cursor. setSourceDate supplies a list of yyyyMMdd strings whose
 * first and last entries bound dates through isExceedStartDate and isExceedLastDate; until it is
 * called, both checks return false. printDateInfo and main only print to the console.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern;

import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.IRecurrenceHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class Handler  extends DateUtil implements IRecurrenceHandler, com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.IRecurrenceHandler{
	public static final int DAY = 8;
	public static final int WEEKDAY = 9;
	public static final int WEEKENDDAY = 10;
	
	/**
	 * Numeric counterparts of the action codes "0", "1" and "2" that DateRule stores as strings,
	 * with the same skip, forward and backward meaning.
	 */
	public static final int ACTION_SKIP = 0;
	public static final int ACTION_FORWARD = 1;
	public static final int ACTION_BACKWARD = 2;
	
	/**
	 * Date-only pattern: parsing and formatting with it drops the time of day, and every
	 * sourceDateList entry must use it.
	 */
	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	protected Calendar calendar;
	protected boolean isFirst = true;
	protected List<String> sourceDateList;
	protected Date sourceLastDate;
	
	public Handler(Date startDate){
		setDate(formatDate(startDate));
	}
	
	/**
	 * Replaces sourceDateList in every case. A null or empty list, or a last entry that cannot be
	 * parsed, leaves sourceLastDate unchanged.
	 */
	@Override
	public void setSourceDate(List<String> sourceDateList){
		this.sourceDateList = sourceDateList;
		try {
			if (sourceDateList != null && !sourceDateList.isEmpty()) {
				this.sourceLastDate = sdf.parse(sourceDateList.get(sourceDateList.size()-1));
			}
		} catch (ParseException e) {
		}
	}

	/**
	 * Formats to yyyyMMdd and parses back, giving midnight of the same day in the default time
	 * zone; the input comes back unchanged only if parsing fails.
	 */
	protected Date formatDate(Date date){
		try {
			return sdf.parse(sdf.format(date));
		} catch (ParseException e) {
			return date;
		}
	}
	
	/**
	 * A string that cannot be parsed yields the current moment, time of day included.
	 */
	protected Date formatDate(String date){
		try {
			return sdf.parse(date);
		} catch (ParseException e) {
			return new Date();
		}
	}
	
	protected String formatDateToString(Date date){
		return sdf.format(date);
	}
	
	protected void setDate(Date date){
		calendar = Calendar.getInstance();
		calendar.setTime(date);
	}
	
	protected void setTheDayOfYear(Integer theDay){
		setTheDayOfYear(calendar,theDay);
	}
	
	protected void setTheDayOfHalfYear(Integer theDay){
		setTheDayOfHalfYear(calendar,theDay);
	}
	
	protected void setTheDayOfMonth(Integer theDay){
		setTheDayOfMonth(calendar,theDay);
	}
	
	protected void setTheDayOfWeek(Integer theDay){
		setTheDayOfWeek(calendar,theDay);
	}
	
	protected void setLastDayOfYear(){
		setLastDayOfYear(calendar);
	}
	
	protected void setLastDayOfHalfYear(){
		setLastDayOfHalfYear(calendar);
	}
	
	protected void setLastDayOfMonth(){
		setLastDayOfMonth(calendar);
	}
	
	protected void setLastDayOfWeek(){
		setLastDayOfWeek(calendar);
	}
	
	protected void addDay(int days){
		addDay(calendar,days);
	}
	
	protected void addWeekOfYear(int weeks){
		addWeekOfYear(calendar,weeks);
	}
	
	protected void addMonth(int months){
		addMonth(calendar,months);
	}
	
	protected void addYear(int years){
		addYear(calendar,years);
	}
	
	/**
	 * True only when d is strictly later than the last source date; a date equal to it passes.
	 */
	protected boolean isExceedLastDate(Date d) {
		if(sourceLastDate == null) return false;
		return sourceLastDate.getTime() < d.getTime();
	}
	
	/**
	 * A null offset counts as 0, and an offset of 0 returns d itself even when d is null.
	 * Otherwise a null d gives null and a non-null d gives a new, shifted Date.
	 */
	protected Date plusDay(Date d, Integer plus) {
		if(plus == null) plus = 0;
		if (plus == 0) {
			return d;
		}
		if (d == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		addDay(c, plus);
		return c.getTime();
	}
	
	/**
	 * Returns true when d falls before the first source date. A null list returns false; an empty
	 * list or a first entry that cannot be parsed returns true.
	 */
	protected boolean isExceedStartDate(Date d) {
		if(sourceDateList == null) return false;
		if(sourceDateList.size() == 0) return true;
		try {
			Date tempDate = sdf.parse(sourceDateList.get(0));
			return tempDate.getTime() > d.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	protected Date getFirstDayOfYear(){
		return getFirstDayOfYear(calendar);
	}
	
	protected Date getFirstDayOfHalfYear(){
		return getFirstDayOfHalfYear(calendar);
	}
	
	protected Date getFirstDayOfMonth(){
		return getFirstDayOfMonth(calendar);
	}
	
	protected Date getFirstDayOfWeek(){
		return getFirstDayOfWeek(calendar);
	}
	
	protected Date getLastDayOfYear(){
		return getLastDayOfYear(calendar);
	}
	
	protected Date getLastDayOfHalfYear(){
		return getLastDayOfHalfYear(calendar);
	}
	
	protected Date getLastDayOfMonth(){
		return getLastDayOfMonth(calendar);
	}
	
	protected Date getLastDayOfWeek(){
		return getLastDayOfWeek(calendar);
	}
	
	protected Date getLastDayOfQuarter(){
		return getLastDayOfQuarter(calendar);
	}
	
	/**
	 * Uses the 1-based month modulo 3 to step to the next quarter's first month, then sets day 1:
	 * May (index 2) plus two months is July 1, and March (index 0) plus one month is April 1.
	 */
	protected void nextQuarterFirstDay() {
		int thisMonth = getMonth(calendar.getTime()) + 1;
		int index = thisMonth % 3;

		if (index == 0) {
			addMonth(1);
		} else if (index == 1) {
			addMonth(3);
		} else if (index == 2) {
			addMonth(2);
		}
		setTheDayOfMonth(1);
	}
	
	/**
	 * Steps to the next quarter's last month, then to its last day: January (index 1) plus five
	 * months is June, ending on June 30.
	 */
	protected void nextQuarterLastDay() {
		int thisMonth = getMonth(calendar.getTime()) + 1;
		int index = thisMonth % 3;

		if (index == 0) {
			addMonth(3);
		} else if (index == 1) {
			addMonth(5);
		} else if (index == 2) {
			addMonth(4);
		}
		setLastDayOfMonth();
	}
	
	
	protected void setLastDayOfQuarter() {
		int thisMonth = getMonth(calendar.getTime()) + 1;
		int index = thisMonth % 3;

		if (index == 0) {
			// already the last month of the quarter
		} else if (index == 1) {
			addMonth(2);
		} else if (index == 2) {
			addMonth(1);
		}
		setLastDayOfMonth();
	}
	
	protected Date getFirstDayOfQuarter(){
		return getFirstDayOfQuarter(calendar);
	}
	
	/**
	 * Prints the date, its week of the month and the weekday name; a null date prints a notice
	 * instead.
	 */
	public static void printDateInfo(Date d) {
		if (d == null) {
			System.out.println("Date is null");
			return;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dStr = sdf.format(d);
		
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// 取出目前月份中的第幾週
		int weekOfMonth = c.get(Calendar.WEEK_OF_MONTH);
		// 取出星期幾
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		System.out.print(dStr + " ");
		System.out.print("第 " + weekOfMonth + " 禮拜 ");
		if (dayOfWeek == Calendar.SUNDAY) {
			System.out.println("星期日");
		} else if (dayOfWeek == Calendar.MONDAY) {
			System.out.println("星期一");
		} else if (dayOfWeek == Calendar.TUESDAY) {
			System.out.println("星期二");
		} else if (dayOfWeek == Calendar.WEDNESDAY) {
			System.out.println("星期三");
		} else if (dayOfWeek == Calendar.THURSDAY) {
			System.out.println("星期四");
		} else if (dayOfWeek == Calendar.FRIDAY) {
			System.out.println("星期五");
		} else if (dayOfWeek == Calendar.SATURDAY) {
			System.out.println("星期六");
		}
	}
	
	/**
	 * Demonstrates printDateInfo on the current moment and then on May 1 of the current year,
	 * keeping the time of day.
	 */
	public static void main(String[] args) {
		Calendar c = Calendar.getInstance();
		printDateInfo(c.getTime());
		
		c.set(Calendar.MONTH, 4); // 設定月份為5月
		// 設定日期為月份最小日期
		c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
		
		printDateInfo(c.getTime());
	
	}
}
