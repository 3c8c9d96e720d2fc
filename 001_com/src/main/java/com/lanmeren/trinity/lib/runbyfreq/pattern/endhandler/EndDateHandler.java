/*
 * Filters candidate dates against a day range that includes both ends. The constructor cuts both
 * bounds to midnight and moves the end one day later. canAdd then adds dates inside that half-open
 * range, returns true for dates before it, and returns false for dates after it.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.endhandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EndDateHandler implements IRecurrenceEndDateHandler{

	private Date startDate;
	private Date endDate;
	/**
	 * sl and el hold the bounds in epoch milliseconds; sl is inclusive and el is exclusive.
	 */
	private Long sl;
	private Long el;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	public EndDateHandler(Date startDate, Date endDate){
		this.startDate=startDate;
		this.endDate=endDate;
		initDateLong();
	}

	private void initDateLong() {
		try {
		startDate = sdf.parse(sdf.format(startDate));
		sl = startDate.getTime();
		Calendar cal = Calendar.getInstance();
		endDate = sdf.parse(sdf.format(endDate));
		cal.setTime(endDate);
		// Adding a day makes the end day inclusive: an end of Jan 31 puts el at Feb 1 midnight, so
		// any time on Jan 31 still passes el > inDate.
		cal.add(Calendar.DATE, 1);
		endDate = cal.getTime();
		el = endDate.getTime();
		} catch (ParseException e) {
		}	
	}

	@Override
	public boolean canAdd(List<Date> dateList, Date date) {
		Long inDate = date.getTime();
		if(sl <= inDate && el > inDate){
			dateList.add(date);
			return true;
		}
		// A date before the start is not added but still returns true.
		if(sl > inDate){
			return true;
		}
		return false;
	}

	public static void main(String[] args) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
		EndDateHandler eh= new EndDateHandler(sdf.parse("20130101000000"), sdf.parse("20130131000000"));
			System.out.println(eh.canAdd(new java.util.ArrayList<Date>(),sdf.parse("20130131000000")));
	}

}
