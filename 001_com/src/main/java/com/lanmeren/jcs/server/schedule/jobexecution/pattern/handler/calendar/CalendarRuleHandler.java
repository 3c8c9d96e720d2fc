/*
 * Walks the shared calendar one day at a time and turns days that fit the subclass pattern into
 * output dates, adjusted against the list of allowed days. selectDate picks a result from three
 * boundaries. With a list, these are consecutive entries, where current is the first entry not yet
 * passed. Without a list, they are the day before, the current day and the day after.
 * advancePeriod shifts the boundaries after each allowed day, and a result equal to the last one
 * returned is dropped.
 */
package com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.calendar;

import com.lanmeren.jcs.server.schedule.jobexecution.pattern.Handler;

import java.util.Calendar;
import java.util.Date;

public abstract class CalendarRuleHandler extends Handler{

	/**
	 * Rule 0 keeps only days that both match and are listed; rule 1 moves a matching unlisted day
	 * back to the previous listed day; rule 2 moves it forward to the next listed day.
	 */
	private final static Integer RULE_TYPE_PREV_NON_SKIPPED = 1;
	private final static Integer RULE_TYPE_MATCH_DATE = 0;
	private final static Integer RULE_TYPE_NEXT_NON_SKIPPED = 2;

	private Integer ruleType;
	
	private Date prevBoundary;
	private Date currentBoundary;
	private Date nextBoundary;
	private int index = 0;
	private Date lastReturned = null;

	public CalendarRuleHandler(Date start, Integer ruleType) {
		super(start);
		this.ruleType = ruleType;
	}
	
	protected abstract boolean matches(Date date);

	@Override
	public Date nextDate(){
		
		if(this.initialized)
		{
			// Boundaries must exist before the first candidate is computed. List entries before
			// the start are passed over, so the boundaries begin where the walk begins.
			while(dates != null && index < dates.size()
					&& parseDay((String)dates.get(index)).before(calendar.getTime()))
				index++;
			// Example: a list [d-1, d+2] with start d leaves index at 1, so current is d+2 and
			// prev is d-1.
			advancePeriod();
			
			this.initialized = false;
		}
		Date date = null;
		while(date == null){
			if(isPastEnd(this.calendar.getTime())){
				 return null;
			}
			date = computeCandidate();
			addDays(1);
		}
		this.lastReturned = date;
		return date;
	}
	
	private Date computeCandidate(){
		Date currentDate = calendar.getTime();
		boolean my_match = matches(currentDate);
		boolean my_allowed = isAllowed(currentDate);
		
		Date next = selectDate(my_match, my_allowed);

		// Passing a listed day moves the window on, so current becomes the next listed day.
		if(my_allowed)
			advancePeriod();

		
		// Only a repeat of the last returned date is dropped, compared by toString text. Under
		// rule 1, two matching unlisted days between listed days L1 and L2 both map to L1, so the
		// second yields nothing.
		if(null == lastReturned || !(next + "").equals((lastReturned + "")))
			return next;
		else
			return null;
	}
	
	private Date selectDate(boolean my_match, boolean my_allowed){
		
		Date next = null;
		
		if(ruleType.intValue() == RULE_TYPE_MATCH_DATE)
		{	//not on skipped
			if(my_match)
			{
				if(my_allowed)
					next = currentBoundary;
			}
			
		}
		else if(ruleType.intValue() == RULE_TYPE_PREV_NON_SKIPPED){
			//move to previous
			if(my_match){
				// Past the last list entry advancePeriod stops moving, so a later matching day
				// falls back to that entry.
				if(calendar.getTime().getTime() > currentBoundary.getTime())
					next = currentBoundary;
				else
					next = my_allowed ? currentBoundary : prevBoundary;
			}

		}
		else if(ruleType.intValue() == RULE_TYPE_NEXT_NON_SKIPPED){
			//next non-skipped
			if(my_match)
			{	
				if(calendar.getTime().getTime() < currentBoundary.getTime())
					next = currentBoundary;
				else
					next = my_allowed ? currentBoundary : nextBoundary;
			}
				
		}
		return next;
		

	}
	
	private boolean isAllowed(Date date){
		return (dates == null) || dates.contains(formatDay(date));
	}
	
	private void advancePeriod(){
		if(dates == null)
			initPeriod();
		else 
		{
			if(this.dates.size() < index + 1 )
				return;
			else if(index == 0)
			{
				this.prevBoundary = null;
				this.currentBoundary = parseDay((String)dates.get(index));
				
				if(this.dates.size() < index + 2)
					this.nextBoundary = null;
				else
					this.nextBoundary = parseDay((String)dates.get(index + 1));
			}
			else if(index == dates.size())
			{
				this.prevBoundary = parseDay((String)dates.get(index - 1));
				this.currentBoundary = parseDay((String)dates.get(index));
				this.nextBoundary = null;
			}
			else
			{
				this.prevBoundary = parseDay((String)dates.get(index - 1));
				this.currentBoundary = parseDay((String)dates.get(index));
				
				if(this.dates.size() < index + 2)
					this.nextBoundary = null;
				else
					this.nextBoundary = parseDay((String)dates.get(index + 1));
			}
			index++;		
		}
	}
	
	private void initPeriod(){
		Calendar calendar = null;
		
		// The first call starts from the cursor itself. Later calls start from the previous next
		// boundary, one day on, so current keeps pace with the walked day.
		if(currentBoundary == null)
			calendar = (Calendar) this.calendar.clone();
		else
		{
			calendar = Calendar.getInstance();
			calendar.setTime(this.nextBoundary);
		}
		addDays(calendar,-1);
		this.prevBoundary = calendar.getTime();
		
		addDays(calendar,1);	
		this.currentBoundary = calendar.getTime();
		
		addDays(calendar,1);	
		this.nextBoundary = calendar.getTime();
	}
}
