/*
 * Supplies CalendarRuleHandler's day test: a day matches when its getDayOfWeek value is among the
 * integers parsed from the comma-separated days string.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.calendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarWeekHandler extends CalendarRuleHandler {
	private List<Integer> dayList;
	private String days;
	
	public CalendarWeekHandler(Date startDate, String days, Integer action) {
		super(startDate ,action);
		this.days = days;
		initDays();
	}
	
	private void initDays(){
		dayList = new ArrayList<Integer>();
		String[] dayAry = days.split(",");
		// Non-numeric tokens are dropped without error. An empty days string yields no entries, so
		// no day ever matches.
		for (String day : dayAry) {
			try {
				Integer intDay = Integer.valueOf(day);
				dayList.add(intDay);
			} catch (NumberFormatException e) {}
		}
	}

	@Override
	protected boolean isMatchDay(Date cDate) {
		int dayOfWeek = getDayOfWeek(cDate);
		return dayList.contains(dayOfWeek);
	}

}
