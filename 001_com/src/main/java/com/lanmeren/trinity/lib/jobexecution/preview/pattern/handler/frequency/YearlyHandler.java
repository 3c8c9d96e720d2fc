/*
 * Each call returns the next day whose zero-based Calendar.MONTH is in momths. So 0 means January,
 * and every day in a listed month matches, not only one.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.frequency;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class YearlyHandler  extends Handler {
	private List<Integer> momths;

	public YearlyHandler(Date startDate, List<Integer> momths) {
		super(startDate);
		this.momths = momths;
	}

	@Override
	public Date getNextDate() {
		while(true){
			if(isFirst){
				isFirst = false;
			}else{
				addDay(1);
			}
			
			int month = calendar.get(Calendar.MONTH);
			if(momths.contains(month))
				break;
		}
		
		return calendar.getTime();
	}
}
