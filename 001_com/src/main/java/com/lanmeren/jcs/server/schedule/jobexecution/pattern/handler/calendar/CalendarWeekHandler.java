package com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.calendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Calendar rule whose pattern is a comma-separated list of weekday numbers, compared with
 * getDayOfWeek.
 */
public class CalendarWeekHandler extends CalendarRuleHandler{

	private List weekdays;
	private String weekSpec;
	
	public CalendarWeekHandler(Date start, String weekSpec, Integer ruleType)
	{
		super(start, ruleType);
		this.weekSpec = weekSpec;
		parseWeekdays();
	}
	
	private void parseWeekdays(){
		weekdays = new ArrayList();
		// Non-integer entries are dropped, so "2,x,4" gives [2, 4].
		String[] weekArry = this.weekSpec.split("[,]");
		for(String i : weekArry){
			try{
				Integer current = Integer.valueOf(i);
				weekdays.add(current);
			}catch(NumberFormatException e){
				continue;
			}
		}
	}
	
	@Override
	protected boolean isPastEnd(Date date) {
		
		// An empty list, such as one from an empty spec, ends generation before any date.
		if(weekdays.isEmpty())
			return true;
		
		return super.isPastEnd(date);
	}
	
	@Override
	protected boolean matches(Date date) {
		
		int day = getDayOfWeek(date);
		return weekdays.contains((Integer.valueOf(day)));
	}
}
