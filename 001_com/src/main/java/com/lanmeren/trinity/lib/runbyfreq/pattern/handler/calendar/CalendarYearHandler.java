/*
 * Calendar rule that accepts a day when getMonthAndDayString of it equals one of the
 * comma-separated tokens. The tokens are kept raw, neither parsed nor trimmed, so each must match
 * that string's format exactly.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.calendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarYearHandler extends CalendarRuleHandler {

	private String days;
	private List<String> dayList;

	public CalendarYearHandler(Date startDate, String days, Integer action) {
		super(startDate, action);
		this.days = days;
		initDays();

	}

	private void initDays() {

		dayList = new ArrayList<String>();
		String[] dayAry = days.split(",");
		for (String day : dayAry) {
			dayList.add(day);
		}

	}

	@Override
	protected boolean isExceedLastDate(Date d) {
		// With no tokens, the rule's getNextDate returns null at once.
		if (dayList.isEmpty()) {
			return true;
		}
		return super.isExceedLastDate(d);
	}

	@Override
	protected boolean isMatchDay(Date cDate) {

		String dayOfWeek = getMonthAndDayString(cDate);
		return dayList.contains(dayOfWeek);
	}
}
