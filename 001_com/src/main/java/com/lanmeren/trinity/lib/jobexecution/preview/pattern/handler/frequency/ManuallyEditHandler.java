/*
 * Returns dates matching whichever of yearNum, monthNum, dayNum and weekNum are not -1, where -1
 * means any value. getNextDate picks a branch from which fields are set, then tests the calendar
 * day by day. The first call tests the start day itself, and later calls run addDay(1) first, so
 * each call resumes from the previous result. Searching branches without a year stop only on a
 * match; those with a year return null once the calendar's year exceeds yearNum.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.frequency;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Calendar;
import java.util.Date;

public class ManuallyEditHandler extends Handler {
	private int yearNum;
	private int monthNum;
	private int dayNum;
	private int weekNum;
	
	public ManuallyEditHandler(Date startDate, int yearNum, int monthNum, int dayNum, int weekNum) {
		super(startDate);
		this.yearNum = yearNum;
		this.monthNum = monthNum;
		this.dayNum = dayNum;
		this.weekNum = weekNum;
	}
	
	@Override
	public Date getNextDate() {
		// With all four fields at -1 no test is made: the first call returns the start day, and
		// later calls return the calendar after addDay(1).
		if(yearNum == -1
				&& monthNum == -1
				&& dayNum == -1
				&& weekNum == -1){ // ALL
			
			if(isFirst)
				isFirst = false;
			else
				addDay(1);
			
			return calendar.getTime();
			
		}else if(yearNum == -1
				&& monthNum == -1
				&& dayNum == -1
				&& weekNum != -1){ // Day Of Week
			
			while(true){
				if(isFirst)
					isFirst = false;
				else
					addDay(1);
				
				// weekNum is zero-based from Sunday: weekNum 1 matches DAY_OF_WEEK 2, which is
				// Calendar.MONDAY.
				if(weekNum + 1 == calendar.get(Calendar.DAY_OF_WEEK)){
					break;
				}
			}
			
			return calendar.getTime();
			
		}else if(yearNum == -1
				&& monthNum == -1
				&& dayNum != -1
				&& weekNum == -1){ // Day Of Month
			
			while(true){
				if(isFirst)
					isFirst = false;
				else
					addDay(1);
				
				// A dayNum that a month lacks skips that month; 31 never matches in April.
				if(dayNum == calendar.get(Calendar.DAY_OF_MONTH)){
					break;
				}
			}
			
			return calendar.getTime();
			
		}else if(yearNum == -1
				&& monthNum != -1
				&& dayNum == -1
				&& weekNum == -1){ // Month
			
			while(true){
				if(isFirst)
					isFirst = false;
				else
					addDay(1);
				
				// monthNum is one-based: 1 matches Calendar.MONTH 0, January, and every day of
				// that month matches, not just the first.
				if(monthNum - 1 == calendar.get(Calendar.MONTH)){
					break;
				}
			}
			
			return calendar.getTime();
		}else if(yearNum == -1
				&& monthNum != -1
				&& dayNum == -1
				&& weekNum != -1){ // Month And Week
			
			while(true){
				if(isFirst)
					isFirst = false;
				else
					addDay(1);
				
				// Both conditions must hold on the same day: monthNum 3 with weekNum 0 matches
				// Sundays in March.
				if(monthNum - 1 == calendar.get(Calendar.MONTH) 
						&&
						weekNum + 1 == calendar.get(Calendar.DAY_OF_WEEK)){
					break;
				}
			}
			
			return calendar.getTime();
		}else if(yearNum == -1
				&& monthNum != -1
				&& dayNum != -1
				&& weekNum == -1){ // Month And Day
			
			while(true){
				if(isFirst)
					isFirst = false;
				else
					addDay(1);
				
				if(monthNum - 1 == calendar.get(Calendar.MONTH) 
						&&
						dayNum == calendar.get(Calendar.DAY_OF_MONTH)){
					break;
				}
			}
			
			return calendar.getTime();
		}else if(yearNum != -1
				&& monthNum == -1
				&& dayNum == -1
				&& weekNum == -1){ // Year
			
			while(true){
				if(isFirst)
					isFirst = false;
				else
					addDay(1);

				// A start already in a later year than yearNum returns null on the first call; an
				// earlier start searches forward into yearNum.
				if(yearNum == calendar.get(Calendar.YEAR)){
					return calendar.getTime();
				}else if(calendar.get(Calendar.YEAR) > yearNum){
					return null;
				}
			}
		}else if(yearNum != -1
				&& monthNum == -1
				&& dayNum == -1
				&& weekNum != -1){ // Year And Week
			
			while(true){
				if(isFirst)
					isFirst = false;
				else
					addDay(1);
				
				if(yearNum == calendar.get(Calendar.YEAR) 
						&&
						weekNum + 1 == calendar.get(Calendar.DAY_OF_WEEK)){
					return calendar.getTime();
				} else if(calendar.get(Calendar.YEAR) > yearNum) {
					return null;
				}
			}
		}else if(yearNum != -1
				&& monthNum == -1
				&& dayNum != -1
				&& weekNum == -1){ // Year And Day
			
			while(true){
				if(isFirst)
					isFirst = false;
				else
					addDay(1);
				
				if(yearNum == calendar.get(Calendar.YEAR) 
						&&
						dayNum == calendar.get(Calendar.DAY_OF_MONTH)){
					return calendar.getTime();
				} else if(calendar.get(Calendar.YEAR) > yearNum) {
					return null;
				}
			}
		}else if(yearNum != -1
				&& monthNum != -1
				&& dayNum == -1
				&& weekNum == -1){ // Year And Month
			
			while(true){
				if(isFirst)
					isFirst = false;
				else
					addDay(1);
				
				if(yearNum == calendar.get(Calendar.YEAR) 
						&&
						monthNum - 1 == calendar.get(Calendar.MONTH)){
					return calendar.getTime();
				} else if(calendar.get(Calendar.YEAR) > yearNum) {
					return null;
				}
			}
			
		}else if(yearNum != -1
				&& monthNum != -1
				&& dayNum == -1
				&& weekNum != -1){ // Year And Month and Week
			
			
			while(true){
				if(isFirst)
					isFirst = false;
				else
					addDay(1);
				
				if(yearNum == calendar.get(Calendar.YEAR) 
						&& monthNum - 1 == calendar.get(Calendar.MONTH)
						&& weekNum + 1 == calendar.get(Calendar.DAY_OF_WEEK)){
					return calendar.getTime();
				} else if(calendar.get(Calendar.YEAR) > yearNum) {
					return null;
				}
			}
			
		}else if(yearNum != -1
				&& monthNum != -1
				&& dayNum != -1
				&& weekNum == -1){ // Year And Month and Day
			
			// This combination yields a single date. The first call sets the fields directly,
			// without comparing against the start date, and every later call returns null.
			if(isFirst){
				isFirst = false;
				
			} else {
				return null;
			}
			
			calendar.set(Calendar.YEAR, yearNum);
			calendar.set(Calendar.MONTH, monthNum - 1);
			calendar.set(Calendar.DAY_OF_MONTH, dayNum);
			
			return calendar.getTime();
		}
		
		// Combinations not handled above, such as dayNum and weekNum both set or all four set,
		// return null.
		return null;
	}
}
