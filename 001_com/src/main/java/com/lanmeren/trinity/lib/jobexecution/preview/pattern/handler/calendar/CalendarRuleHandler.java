/*
 * Base for handlers that match days with isMatchDay and move those matches onto working days from
 * sourceDateList, according to action. getNextDate walks the shared calendar one day per pass.
 * getDate classifies each day through checkAction and, on working days, calls nextSourceDate to
 * slide the forwardDate, nowDate, backwardDate window along the list. A null list makes every day
 * a working day.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.calendar;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Calendar;
import java.util.Date;

public abstract class CalendarRuleHandler extends Handler {
	/**
	 * Next list entry to load as nowDate, one past the current one.
	 */
	private int dateIndex = 0;
	
	private Integer action;
	private Date forwardDate;
	private Date nowDate;
	private Date backwardDate;
	
	private Date lastReturnDate = null;
	
	public CalendarRuleHandler(Date startDate, Integer action) {
		super(startDate);
		this.action = action;
	}

	protected abstract boolean isMatchDay(Date currentDay);

	@Override
	public Date getNextDate() {
		// If no source date lies at or after the start, nowDate stays null and every call returns
		// null.
		if(isFirst){
			nextSourceDate();
			isFirst = false;
		}
		if(nowDate == null)
			return null;
		
		Date retDate = null;
		while(retDate == null){
			if(isExceedLastDate(calendar.getTime())){
				return null;
            }
            
			retDate = getDate();
			addDay(1);
		}
		
		lastReturnDate = retDate;

		return retDate;
	}
	
	private Date getDate(){
		Date cDate = calendar.getTime();
		
		boolean matchWeek = isMatchDay(cDate);
		boolean isWorkingDay = todayIsWorkingDay(cDate);
		
		Date retDate = checkAction(matchWeek, isWorkingDay);
		
		if(isWorkingDay)
			nextSourceDate();
		
		// Shifted non-working matches can repeat a working day that was already returned;
		// comparing the Date strings, which are equal to the second, drops the repeat.
		if(retDate != null
				&& lastReturnDate != null 
				&& (""+retDate).equals(""+lastReturnDate))
			return null;
		
		return retDate;
	}
	
	private Date checkAction(boolean matchWeek, boolean isWorkingDay){
		if(action == ACTION_SKIP){ // NOT TAKE ACTIONS
			if(matchWeek)
				return isWorkingDay ? nowDate : null; // NOT TAKE ACTIONS -> job date == now date (if Working day)
        }else if(action == ACTION_FORWARD){ // 1-UP DATE
        	if(matchWeek){
        		// When the calendar is already past nowDate, as once the list is used up and
        		// nowDate stays on its last entry, the match falls back to nowDate.
        		if(calendar.getTime().getTime() > nowDate.getTime())
        			return nowDate;
        		// Example: source days 4 and 7 January, with a rule matching the 5th. After the
        		// 4th the window holds forwardDate 4th and nowDate 7th, so the 5th maps to the 4th
        		// here and to the 7th under ACTION_BACKWARD.
        		return isWorkingDay ? nowDate : forwardDate;
        	}
        }else if(action == ACTION_BACKWARD){// 2-DOWN DATE
			if(matchWeek){
				if(calendar.getTime().getTime() < nowDate.getTime())
					return nowDate;
				return isWorkingDay ? nowDate : backwardDate;
			}
		}
		
		return null;
	}
	
	private boolean todayIsWorkingDay(Date cDate){
		return (sourceDateList == null || sourceDateList.contains(formatDateToString(cDate)));
	}
	
	private void nextSourceDate(){
		if(sourceDateList == null){
			initNextSourceDateByNullSource();
			return;
		}
		
		if(isFirst){
			// Stops at the first source date at or after the calendar; if none exists, dateIndex
			// ends past the list and no dates are set.
			while(dateIndex < sourceDateList.size()){
				Date d = formatDate(sourceDateList.get(dateIndex));
				if(d.getTime() >= calendar.getTime().getTime()){
					calendar.setTime(d);
					break;				
				}
				dateIndex++;
			}
		}
		
		if(sourceDateList.size() < dateIndex + 1)
			return;

		if(dateIndex == 0){
			forwardDate = null;
			nowDate = formatDate(sourceDateList.get(dateIndex));
			if(sourceDateList.size() < dateIndex + 2){
				backwardDate = null;
			}else{
				backwardDate = formatDate(sourceDateList.get(dateIndex + 1));
			}
			
		}else if(dateIndex == sourceDateList.size()){ // last
			forwardDate = formatDate(sourceDateList.get(dateIndex - 1));
			nowDate = formatDate(sourceDateList.get(dateIndex));
			backwardDate = null;
		}else{
			forwardDate = formatDate(sourceDateList.get(dateIndex - 1));
			nowDate = formatDate(sourceDateList.get(dateIndex));
			
			if(sourceDateList.size() < dateIndex + 2){
				backwardDate = null;
			}else{
				backwardDate = formatDate(sourceDateList.get(dateIndex + 1));
			}
		}
		
		dateIndex++;
	}
	
	/**
	 * Without a list, the window is rebuilt by stepping a copy with addDay by -1, +1 and +1: from
	 * the calendar at first, then from the old backwardDate.
	 */
	private void initNextSourceDateByNullSource(){
		Calendar tempCal = null;
		if(nowDate == null){
			tempCal = (Calendar) calendar.clone();
		}else{
			tempCal = Calendar.getInstance();
			tempCal.setTime(backwardDate);
		}
		
		addDay(tempCal, -1);
		forwardDate = tempCal.getTime();
		addDay(tempCal, 1);
		nowDate = tempCal.getTime();
		addDay(tempCal, 1);
		backwardDate = tempCal.getTime();
	}
}
