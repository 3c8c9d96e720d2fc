/*
 * Gatekeeper for generated dates. It keeps every date from the start day through the whole end
 * day, and returns true without adding for dates before the start so that generation continues. It
 * returns false once a date reaches the day after the end, which breaks the generation loop in
 * Recurrence.
 */
package com.lanmeren.jcs.server.schedule.jobexecution.pattern.endhandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EndDateHandler implements IRecurrenceEndDateHandler{


	private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
	private Date startDate;
	private Date endDate;
	
	private Long startMillis;
	private Long endMillis;
	
	public EndDateHandler(Date startDate,Date endDate){
				
		this.startDate = startDate;
		this.endDate = endDate;
		init();
	}
	
	private void init(){
		
		try{
			//截取
			startDate = dayFormat.parse(dayFormat.format(startDate));
			startMillis = startDate.getTime();
						
			Calendar calendar = Calendar.getInstance();
			endDate = dayFormat.parse(dayFormat.format(endDate));
			calendar.setTime(endDate);
			// Moving the end to the next midnight makes the end day inclusive: end day D gives
			// endMillis at 00:00 of D+1, so 23:59 on D is still kept.
			calendar.add(Calendar.DATE, 1);
			endDate = calendar.getTime();
			endMillis = endDate.getTime();
		}catch(ParseException e){
			
		}
	}
	
	@Override
	public boolean addIfInRange(List dates,Date date){
		
		Long millis = date.getTime();
		if(startMillis <= millis && endMillis > millis ){
			dates.add(date);
			return true;
		}
		else if(startMillis > millis){
			return true;	
		}
		return false;
	}
	
	public static void main(String args[]) throws ParseException{
	
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMddhhmmss");
		EndDateHandler handler = new EndDateHandler(dayFormat.parse("20130101000000"),dayFormat.parse("20130131000000"));
		System.out.println(handler.addIfInRange(new ArrayList<Date>(), dayFormat.parse("20130131000000")));
	}
}
