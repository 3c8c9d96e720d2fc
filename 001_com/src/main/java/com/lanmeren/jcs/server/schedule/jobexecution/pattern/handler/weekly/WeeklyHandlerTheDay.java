/*
 * Produces run dates from the calendar inherited from Handler. A day counts as matching when dates
 * is null or contains that day as formatted by dayFormat. The first nextDate call returns the
 * occurrence-th matching day, searched no further than the startOfYear bound. Each later call
 * counts monthStep matching days forward within the same week-of-year, or, when monthStep is not
 * positive, moves the calendar with addMonths and addYears and searches again. The result is
 * shifted by offset through plusDays. The calendar and weekKey persist between calls, so calls
 * must run in sequence on one instance.
 */
package com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.weekly;

import com.lanmeren.jcs.server.schedule.jobexecution.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeeklyHandlerTheDay extends Handler{
		
		private Integer occurrence;
		private Integer monthStep;
		private Integer offset;
		
		/**
		 * Week-of-year of the last returned day. It is set only when a search succeeds and is read
		 * by nthMatchingDate.
		 */
		private int weekKey;	
		private int currentWeek;
		
		public WeeklyHandlerTheDay(Date startDate, Integer occurrence, Integer monthStep, Integer offset) {
			super(startDate);
			this.occurrence = occurrence;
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
				// monthStep decides the mode: a positive value counts matching days forward, while
				// zero or a negative value jumps to a new cycle.
				if (this.monthStep > 0) {
					// find the monthStep-th matching date after the current one
					Date date = nthMatchingDate();
					date = this.plusDays(date, this.offset);
					return date;
				} else {
					// otherwise, start again from the beginning of the next cycle
					addMonths(1);
					addYears(1);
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
			// find the occurrence-th matching date
			int found = 0;
			Date resultDate;
			// once past this date, move on and search again
			Date firstOfYear = startOfYear();
			for (;;) {
				resultDate = calendar.getTime();
				String dateStr = dayFormat.format(resultDate);
				// Once the walk passes the bound, the calendar moves by addYears and the search
				// restarts with found reset to 0 and a bound recomputed from the new position.
				if (firstOfYear.getTime() < resultDate.getTime()) {
					addYears(Integer.valueOf(1));
					return firstMatchingDate();
				}
				if (dates == null || dates.contains(dateStr)) {
					if (found == occurrence-1) {
						break;
					}
					found++;
				}
				addDays(1);
				// Returns null before the occurrence-th match is reached if the end passes first.
				if (isPastEnd(calendar.getTime())) return null;
			}
			
			this.weekKey = getWeekOfYear(resultDate);
			return (resultDate);
		}
		
		private Date nthMatchingDate() {
			// The day after the one-day step is already candidate 1, so with monthStep 3 the third
			// matching day after the last result is returned.
			int found = 1;
			addDays(1);
			for (;;) {
				Date resultDate = calendar.getTime();
				this.currentWeek =  getWeekOfYear(resultDate);
				// Leaving the week drops the count, and firstMatchingDate then seeks the
				// occurrence-th match again from the new week's first day.
				if (this.weekKey != this.currentWeek) {
					return firstMatchingDate();
				}
				
				String dateStr = dayFormat.format(resultDate);
				
				if (dates == null || dates.contains(dateStr)) {
					if (found == this.monthStep) {
						this.weekKey = getWeekOfYear(resultDate);
						return resultDate;
					}
					found++;
				}
				addDays(1);
				if (isPastEnd(calendar.getTime())) return null;
			}
		}	
		
		
		
		/**
		 * Prints successive results for occurrence 1, monthStep 3 and offset 0, so calls after the
		 * first take the nthMatchingDate path.
		 */
		public static void printSchedule(String[] args) {
			List<String> dates = new ArrayList<String>();
	
			dates.add("20140102");
			dates.add("20140109");
			dates.add("20140110");
			dates.add("20140111");
			dates.add("20140112");
			dates.add("20140213");
			
			dates.add("20140523");
			dates.add("20140526");
			dates.add("20140527");
			dates.add("20140528");
			dates.add("20140529");
			dates.add("20140530");
			dates.add("20140623");
			dates.add("20140624");
			dates.add("20140625");
			dates.add("20140626");
			dates.add("20140627");
			dates.add("20140628");
			dates.add("20140630");
			dates.add("20140701");
			dates.add("20140703");
			dates.add("20140705");
			dates.add("20140707");
			dates.add("20140708");
			dates.add("20140711");
			dates.add("20140713");
			dates.add("20141229");
			dates.add("20150102");
			dates.add("20150103");
			dates.add("20150104");
			dates.add("20150223");
			dates.add("20150323");
			dates.add("20150330");
			dates.add("20150408");
			
			SimpleDateFormat smp = new SimpleDateFormat("yyyyMMdd");
			
			WeeklyHandlerTheDay handler;
			try {
				handler = new WeeklyHandlerTheDay(smp.parse("20140101"),1,3,0);
				
				// Passing null makes every day count as matching.
				handler.setDates((List)null);

				Handler.printDateInfo(handler.nextDate());
				Handler.printDateInfo(handler.nextDate());
				Handler.printDateInfo(handler.nextDate());
				Handler.printDateInfo(handler.nextDate());
				Handler.printDateInfo(handler.nextDate());
				Handler.printDateInfo(handler.nextDate());
				Handler.printDateInfo(handler.nextDate());
				Handler.printDateInfo(handler.nextDate());
				Handler.printDateInfo(handler.nextDate());
				Handler.printDateInfo(handler.nextDate());
				Handler.printDateInfo(handler.nextDate());
				Handler.printDateInfo(handler.nextDate());
				Handler.printDateInfo(handler.nextDate());
				Handler.printDateInfo(handler.nextDate());
				Handler.printDateInfo(handler.nextDate());
				Handler.printDateInfo(handler.nextDate());
				Handler.printDateInfo(handler.nextDate());
				Handler.printDateInfo(handler.nextDate());
				
				
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}


	
}
