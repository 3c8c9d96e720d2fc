package com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.quarter;

import com.lanmeren.jcs.server.schedule.jobexecution.pattern.Handler;

import java.util.Date;

/**
 * Walks backwards from the end of each period to the occurrence-th listed date, then shifts it by
 * offset days.
 */
public class QuarterHandlerLastDay  extends Handler{
		private Integer offset;
		private Integer occurrence;
		
		public QuarterHandlerLastDay(Date startDate, Integer offset) {
			super(startDate);
			this.offset= offset;
			this.occurrence = 1;
		}
		
		public QuarterHandlerLastDay(Date startDate, Integer offset, Integer occurrence) {
			super(startDate);
			this.offset= offset;
			// A negative occurrence counts back the same as its positive value. With 0, found+1
			// never equals it, so the search ends only through the boundary checks.
			this.occurrence = Math.abs(occurrence);
		}
		
		@Override
		public Date nextDate() {
			if (initialized) {
			    initialized = false;
			    
			    // move the calendar to the end of the cycle and find the first matching date
			    alignToCycleEnd();
			    Date date = lastMatchingDate();
			    date = this.plusDays(date, this.offset);
			    
			    return date;
			} else {
					// move the calendar on to the next cycle and find the next matching date
					alignToCycleMiddle();
					// don't let calendar go before start date - return null indicating there's no more to process
					if (isBeforeStart(calendar.getTime())) {
						return null;
					}
					Date date = lastMatchingDate();
					date = this.plusDays(date, this.offset);
					
					return date;
			}
		}



		private Date lastMatchingDate() {
			Date date = endOfPeriod();
			// Only a search that begins past the end date returns null at the boundary. Otherwise
			// the boundary moves the search on.
			boolean aboveEnd = isPastEnd(calendar.getTime());
			int found = 0;
			
			// walk backwards day by day to the occurrence-th matching date
			Date resultDate;
			for (;;) {
				resultDate = calendar.getTime();
				String dateStr = dayFormat.format(resultDate);
				if (dates == null || dates.contains(dateStr)) {
					// occurrence 1 gives the last listed date in the period, and 2 the one before
					// it.
					if (occurrence == found+1) return resultDate;
					found++;
				}
				addDays(-1);
				// date marks the boundary. Reaching it restarts the count in a later period.
				if (!aboveEnd && date.getTime() == resultDate.getTime()) {
					// the boundary was reached without enough matches: move on and start again
					addWeeks(6);
					incrementWeek();
					date = endOfPeriod();
					// recalculate since the calendar has changed
					aboveEnd = isPastEnd(calendar.getTime());
					found = 0;
				}
				if (aboveEnd && isBeforeStart(calendar.getTime())) return null;
				if (aboveEnd && date.getTime() == resultDate.getTime()) return null;
			}
		}
	}
