/*
 * Calendar rule that matches days whose formatMonthDay text appears in a comma-separated list of
 * strings.
 */
package com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.calendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarYearHandler extends CalendarRuleHandler{
	
	private List years;
	private String yearSpec;

	public CalendarYearHandler(Date start, String yearSpec, Integer ruleType) {
		super(start, ruleType);
		this.yearSpec = yearSpec;

		parseYears();
	}
	
	private void parseYears(){
		years = new ArrayList();
		String[] yearArry = this.yearSpec.split("[,]");
		for(String i : yearArry){

			// Entries are stored raw, with no trimming or checks. split always returns at least
			// one element, so an empty spec gives [""] rather than an empty list.
			years.add(i);

		}
	}
	
	@Override
	protected boolean isPastEnd(Date date) {
		
		if(years.isEmpty())
			return true;
		
		return super.isPastEnd(date);
	}
	
	@Override
	protected boolean matches(Date date) {
		String monthDay = formatMonthDay(date);
		return years.contains(monthDay);

	}
	
	
	
}
