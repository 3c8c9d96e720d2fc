/*
 * Supplies CalendarRuleHandler's day test: a day matches when its getDayOfMonth value is one of
 * the integers in the comma-separated days string.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.calendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarMonthHandler extends CalendarRuleHandler {
	private List<Integer> dayList;
	private String days;
	public CalendarMonthHandler(Date startDate, String days, Integer action) {
		super(startDate, action);
		this.days = days;
		initDays();
	}
	
	private void initDays(){
		dayList = new ArrayList<Integer>();
		String[] dayAry = days.split(",");
		// Tokens that Integer.valueOf rejects, such as " 15" with a space, are dropped, so "1,15"
		// matches 1 and 15.
		for (String day : dayAry) {
			try {
				Integer intDay = Integer.valueOf(day);
				dayList.add(intDay);
			} catch (NumberFormatException e) {}
		}
	}

	@Override
	protected boolean isMatchDay(Date cDate) {
		int dayOfWeek = getDayOfMonth(cDate);
		return dayList.contains(dayOfWeek);
	}
}
