package com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.quarter;

import com.lanmeren.jcs.server.schedule.jobexecution.pattern.Handler;

import java.util.Date;

/**
 * Produces one date per nextDate call: first the earliest listed date from the calendar position,
 * then either the occurrence-th later listed date or a fresh search from the next cycle start.
 * Each result is shifted by offset days. With dates null, every day counts as listed.
 */
public class QuarterHandlerFirstDay extends Handler{
	private Integer occurrence;
	private Integer offset;
	
	private String quarterKey;
	private String currentKey;
	
	public QuarterHandlerFirstDay(Date startDate, Integer occurrence, Integer offset) {
		super(startDate);
		this.occurrence = occurrence;
		this.offset= offset;
	}
	
	@Override
	public Date nextDate() {
		// Only the first call searches from the calendar's starting position without aligning it.
		// Later calls move on from the previous result.
		if (initialized) {
		    initialized = false;
		    
		    // find the first matching date
		    Date date = firstMatchingDate();
		    date = this.plusDays(date, this.offset);
		    
		    return date;
		} else {
			if (this.occurrence > 0) {
				// find the occurrence-th matching date after the current one
				Date date = nthMatchingDate();
				date = this.plusDays(date, this.offset);
				return date;
			} else {
				alignToCycleStart();
				// don't let calendar go beyond end date - return null indicating there's no more to process
				if (isPastEnd(calendar.getTime())) {
					return null;
				}
				Date date = firstMatchingDate();
				date = this.plusDays(date, this.offset);
				
				return date;
			}
		}
	}



	private Date firstMatchingDate() {
		
		Date resultDate;
		// advance day by day until a date is in the list (any date if there is no list)
		for (;;) {
			resultDate = calendar.getTime();
			String dateStr = dayFormat.format(resultDate);
			if (dates == null || dates.contains(dateStr)) break;
			addDays(1);
			if (isPastEnd(calendar.getTime())) return null;
		}
		
	
		// Kept so nthMatchingDate can compare later dates against it and hand over to
		// firstMatchingDate on a match.
		this.quarterKey = getQuarterKey(resultDate);
		return (resultDate);
	}
	
	private Date nthMatchingDate() {
		// found starts at 1, so occurrence 1 returns the first listed date after the current one,
		// and occurrence 2 skips one.
		int found = 1;
		addDays(1);
		for (;;) {
			Date resultDate = calendar.getTime();
			this.currentKey = getYearMonthKey(resultDate);
			if (this.quarterKey .equals(this.currentKey)) {
				return firstMatchingDate();
			}
			
			String dateStr = dayFormat.format(resultDate);
			
			if (dates == null || dates.contains(dateStr)) {
				if (found == occurrence) {
					this.quarterKey  = getQuarterKey(resultDate);
					return resultDate;
				}
				found++;
			}
			addDays(1);
			if (isPastEnd(calendar.getTime())) return null;
		}
	}

}
