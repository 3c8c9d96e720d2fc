package com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.quarter;

import com.lanmeren.jcs.server.schedule.jobexecution.pattern.Handler;

import java.util.Date;

/**
 * Picks the dayNumber-th listed date first, then each monthStep-th listed date after it. Results
 * are shifted by offset days.
 */
public class QuarterHandlerTheDay extends Handler{
		
		private Integer dayNumber;
		private Integer monthStep;
		private Integer offset;
		private String quarterKey;
		private String currentKey;
		
		
		public QuarterHandlerTheDay(Date startDate, Integer dayNumber, Integer monthStep, Integer offset) {
			super(startDate);
			this.dayNumber = dayNumber;
			this.monthStep = monthStep;
			this.offset = offset;
		}
		
		@Override
		public Date nextDate() {
			if (initialized) {
				initialized = false;
				// find the first matching date
				Date date = firstMatchingDate();
				date = this.plusDays(date, this.offset);
				
				return date;
			} else {
				// A monthStep of 0 or less skips stepping and restarts from the next cycle start.
				if (this.monthStep > 0) {
					// find the monthStep-th matching date after the current one
					Date date = nthMatchingDate();
					date = this.plusDays(date, this.offset);
					return date;
				} else {
					// otherwise, start again from the beginning of the next cycle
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
			// find the dayNumber-th matching date
			int found = 0;
			Date resultDate;
			// once past this date, move on and search again
			Date firstOfYear = endOfYear();
			for (;;) {
				resultDate = calendar.getTime();
				String dateStr = dayFormat.format(resultDate);
				// Past the limit, the calendar moves a week ahead and the search restarts with
				// found back at 0.
				if (firstOfYear.getTime() < resultDate.getTime()) {
					addWeeks(Integer.valueOf(1));
					return firstMatchingDate();
				}
				if (dates == null || dates.contains(dateStr)) {
					// found counts the earlier matches, so dayNumber 1 takes the first listed date
					// and dayNumber 3 the third.
					if (found == dayNumber-1) {
						break;
					}
					found++;
				}
				addDays(1);
				if (isPastEnd(calendar.getTime())) return null;
			}
			
			this.quarterKey = this.getQuarterKey(resultDate);
			return (resultDate);
		}
		
		private Date nthMatchingDate() {
			// found starts at 1, so monthStep 1 yields the very next listed date.
			int found = 1;
			addDays(1);
			for (;;) {
				Date resultDate = calendar.getTime();
				this.currentKey =  getYearMonthKey(resultDate);
				// On a match, the stepping stops and a fresh dayNumber-th search starts from here.
				if (this.quarterKey.equals(this.currentKey)) {
					return firstMatchingDate();
				}
				
				String dateStr = dayFormat.format(resultDate);
				
				if (dates == null || dates.contains(dateStr)) {
					if (found == this.monthStep) {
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
