/*
 * Returns each day from the start in turn, skipping days missing from the dates list when one is
 * set and stopping after the list's last day.
 */
package com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler;

import com.lanmeren.jcs.server.schedule.jobexecution.pattern.Handler;

import java.util.Date;

public class AllDayHandler extends Handler {

	public AllDayHandler(Date start) {
		super(start);
	}

    @Override
    public Date nextDate()
    {
        return findNextMatch();
    }

    private Date findNextMatch()
    {
    	Date result;
    	while(true)
    	{	
    		result = this.calendar.getTime();
    		String result1 = dayFormat.format(result);
    		//if dates is not null, judge the result, it must contain in dates
    		if(this.dates == null || this.dates.contains(result1))
    		{
    			break;
    		}
    		addDays(1);
        	if(isPastEnd(this.calendar.getTime())) 
        		return null;
    	}
    	// Stepping past the returned day makes the next call start on the following day.
    	addDays(1);
    	return result;
    }

}
