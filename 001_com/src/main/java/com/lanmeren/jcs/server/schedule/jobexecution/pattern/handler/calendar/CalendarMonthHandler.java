/*
 * Calendar rule whose pattern is a comma-separated list of day-of-month numbers: a day matches
 * when getDayOfMonth returns one of them.
 */
package com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.calendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarMonthHandler extends CalendarRuleHandler {

	private List months;
	private String monthSpec;
	
	public CalendarMonthHandler(Date start ,String monthSpec, Integer ruleType)
	{
		super(start, ruleType);
		this.monthSpec = monthSpec;
		parseMonths();
		
	}
	
	private void parseMonths(){
		months = new ArrayList();
		
		// Entries that are not plain integers are dropped, so "1,15, 20" gives [1, 15] because "
		// 20" keeps its space.
		String[] monthArry = this.monthSpec.split("[,]");
		for(String i : monthArry){
			try{
				Integer current = Integer.valueOf(i);
				months.add(current);
			}catch(NumberFormatException e){
				continue;
			}
		}
	}

	@Override
	protected boolean isPastEnd(Date date) {
		
		// With no usable number, as from an empty spec, nextDate returns null at once.
		if(months.isEmpty())
			return true;
		
		return super.isPastEnd(date);
	}
	
	@Override
	protected boolean matches(Date date) {
		
		int day = getDayOfMonth(date);
		return months.contains(day);
	}
}
