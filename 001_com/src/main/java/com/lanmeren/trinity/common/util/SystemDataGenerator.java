/*
 * Encodes the current or a given date and time as packed decimal ints, resolves numbered
 * transaction-date rules to yyyy-MM-dd strings, and parses such strings back into calendars. All
 * of it uses the default time zone. Each method builds its own Calendar, so the methods share no
 * state.
 */
package com.lanmeren.trinity.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SystemDataGenerator {
	public static int getCurrentTaskTime(){
		Calendar cal = new GregorianCalendar();		
		// Packs hours and minutes as HHmm, so 14:05 gives 1405.
		return cal.get(Calendar.HOUR_OF_DAY)*100 + cal.get(Calendar.MINUTE);
	}
	
	public static int getCurrentTaskDate(){
		Calendar cal = new GregorianCalendar();
		// Calendar.MONTH is zero-based, hence the +1; the result reads as yyyyMMdd.
		return cal.get(Calendar.YEAR)*10000+(cal.get(Calendar.MONTH)+1)*100+cal.get(Calendar.DAY_OF_MONTH);
	}
	
	public static int getCurrentTime(){
		Calendar cal = new GregorianCalendar();		
		// Packs HHmmss, so 14:05:09 gives 140509.
		return cal.get(Calendar.HOUR_OF_DAY)*10000 + cal.get(Calendar.MINUTE)*100 + cal.get(Calendar.SECOND);
	}
    
    public static String processTxDate(String TXDateRule, int TXOffsetDay){
   	
		Calendar local = new GregorianCalendar();

		if(TXDateRule == null)
			return null;
		
    	if(TXDateRule.equalsIgnoreCase("0")){    		
    		return printCalendar(local);
    	}
		
		if(TXDateRule.equalsIgnoreCase("1")){
			// Counts back TXOffsetDay days: an offset of 1 gives yesterday, and a negative offset
			// moves forward.
			local.add(Calendar.DATE, -1 * TXOffsetDay);
			return printCalendar(local);
		}
		
		if(TXDateRule.equalsIgnoreCase("2")){
			local.set(Calendar.DAY_OF_MONTH, 1);
			return printCalendar(local);
   		}
		
		if(TXDateRule.equalsIgnoreCase("3")){
			// getActualMaximum gives the current month's length, for example 30 for a 30-day
			// month, so this selects its last day.
			local.set(Calendar.DAY_OF_MONTH, local.getActualMaximum(Calendar.DATE));
			return printCalendar(local);			
		}
		
		if(TXDateRule.equalsIgnoreCase("4")){
			// Calendar.SUNDAY is 1, so an offset of 0 selects Sunday of the current week.
			local.set(Calendar.DAY_OF_WEEK, TXOffsetDay + 1);
			return printCalendar(local);
		}
		
		if(TXDateRule.equalsIgnoreCase("5")){
			local.add(Calendar.DATE, TXOffsetDay);
			return printCalendar(local);
		}   	
		// An unrecognized rule yields an empty string, which differs from the null returned for a
		// null rule.
		return "";
    }
    
    public static int processTaskTime(Calendar cal){
		return cal.get(Calendar.HOUR_OF_DAY)*10000 + cal.get(Calendar.MINUTE)*100 + cal.get(Calendar.SECOND);
	}
	
	public static int processTaskDate(Calendar cal){
		return cal.get(Calendar.YEAR)*10000+(cal.get(Calendar.MONTH)+1)*100+cal.get(Calendar.DAY_OF_MONTH);
	}
	
	public static Calendar changeYYYYMMDD2Calendar(String strDate){
		//strDate eg: "2013-08-28"
		Calendar replyCa;
		Calendar defaultCa = Calendar.getInstance();
		// Null or wrong-length input falls back to today at midnight, because the year/month/day
		// constructor leaves the time fields at zero.
		if(strDate==null || strDate.length()!=10)
			replyCa = new GregorianCalendar(defaultCa.get(Calendar.YEAR), defaultCa.get(Calendar.MONTH), defaultCa.get(Calendar.DATE));
		else{
			String[] strArrayDate = strDate.split("-");
			// The month is made zero-based; a non-numeric part makes parseInt throw
			// NumberFormatException.
			replyCa = new GregorianCalendar(Integer.parseInt(strArrayDate[0]), Integer.parseInt(strArrayDate[1])-1, Integer.parseInt(strArrayDate[2]));
		}
		return replyCa;
	}
	
	private static String printCalendar(Calendar cal){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(cal.getTime());
	}
}
