/*
 * Calendar rule that accepts a day when getDayOfWeek of it is among the integers in a
 * comma-separated string. Tokens that Integer.valueOf rejects, such as " 2" with a space, are
 * dropped.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.calendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarWeekHandler extends CalendarRuleHandler {

	private String days;
	private List<Integer> dayList;

	public CalendarWeekHandler(Date startDate, String days, Integer action) {
		super(startDate, action);
		this.days = days;
		initDays();

	}

	private void initDays() {

		dayList = new ArrayList<Integer>();
		String[] dayAry = days.split(",");
		for (String day : dayAry) {
			try {
				Integer intDay = Integer.valueOf(day);
				dayList.add(intDay);
			} catch (NumberFormatException e) {

			}
		}

	}

	@Override
	protected boolean isExceedLastDate(Date d) {
		// No day can match an empty list, so reporting the limit as passed makes the rule's
		// getNextDate return null immediately.
		if (dayList.isEmpty()) {
			return true;
		}
		return super.isExceedLastDate(d);
	}

	@Override
	protected boolean isMatchDay(Date cDate) {
		int dayOfWeek = getDayOfWeek(cDate);
		return dayList.contains(dayOfWeek);
	}

}
