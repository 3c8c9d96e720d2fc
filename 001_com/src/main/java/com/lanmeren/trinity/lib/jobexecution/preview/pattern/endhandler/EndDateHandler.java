/*
 * Limits a recurrence to the days from startDate through endDate. The constructor truncates both
 * dates to midnight by formatting and re-parsing them with yyyyMMdd, then keeps millisecond
 * bounds: sl is inclusive and el is exclusive. canAdd tests each candidate against those bounds.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.endhandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EndDateHandler  implements IRecurrenceEndDateHandler {
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	private Date startDate;
	private Date endDate;
	private Long sl;
	private Long el;
	
	public EndDateHandler(Date startDate, Date endDate){
		this.startDate = startDate;
		this.endDate = endDate;
		initDateLong();
	}
	
	private void initDateLong(){
		try {
			startDate = sdf.parse(sdf.format(startDate));
			sl = startDate.getTime();
			
			Calendar cal = Calendar.getInstance();
			endDate = sdf.parse(sdf.format(endDate));
			cal.setTime(endDate);
			// Moving to the following midnight makes the whole end day count: an end of 31 January
			// gives el at 1 February 00:00, so main prints true.
			cal.add(Calendar.DATE, 1);
			endDate = cal.getTime();
			
			el = endDate.getTime();
		} catch (ParseException e) {}
	}
	
	@Override
	public boolean canAdd(List<Date> dateList, Date date){
		Long inDate = date.getTime();
		
		if(sl <= inDate && el > inDate){
			if(dateList != null)
				dateList.add(date);
			return true;
		}
		
		// Dates before the start are not collected but still return true, so the caller keeps
		// stepping toward the range.
		if(sl > inDate)
			return true;
		
		return false;
	}
	
	public static void main(String[] args) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
		
		EndDateHandler eh = new EndDateHandler(
				sdf.parse("20130101000000"), 
				sdf.parse("20130131000000"));
		
		System.out.println(eh.canAdd(null, sdf.parse("20130131000000")));
	}
}
