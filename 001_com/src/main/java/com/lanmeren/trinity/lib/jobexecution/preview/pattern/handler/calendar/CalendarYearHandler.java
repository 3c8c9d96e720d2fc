/*
 * Supplies CalendarRuleHandler's day test: a day matches when its getMonthAndDayString text equals
 * one of the comma-separated tokens in days.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.calendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarYearHandler extends CalendarRuleHandler {
	private List<String> dayList;
	private String days;
	
	/**
	 * 
	 * @param startDate
	 * @param days comma-separated month and day values
	 * @param action
	 */
	public CalendarYearHandler(Date startDate, String days, Integer action) {
		super(startDate ,action);
		this.days = days;
		initDays();
	}
	
	private void initDays(){
		dayList = new ArrayList<String>();
		String[] dayAry = days.split(",");
		// Tokens are kept as written, neither trimmed nor parsed, so a token with a stray space
		// never matches.
		for (String day : dayAry) {
			dayList.add(day);
		}
	}

	@Override
	protected boolean isMatchDay(Date cDate) {
		String dayOfWeek = getMonthAndDayString(cDate);
		return dayList.contains(dayOfWeek);
	}

}
