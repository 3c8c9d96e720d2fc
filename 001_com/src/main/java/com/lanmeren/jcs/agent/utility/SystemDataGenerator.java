package com.lanmeren.jcs.agent.utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Each call reads the clock in the default time zone when it runs.
 */
public class SystemDataGenerator {
	/**
	 *
	 * @return current task time in integer, ex 10:48 p.m. will becomes 2248
	 */
	public static int getCurrentTaskTime() {
    	Calendar cal = new GregorianCalendar();
    	// The value is not zero-padded: 00:05 gives 5, and midnight gives 0.
    	return cal.get(Calendar.HOUR_OF_DAY)*100+cal.get(Calendar.MINUTE);
    }

	/**
	 *
	 * @return current task date in integer, ex 2009/10/15 will becomes 20091015
	 */
    public static int getCurrentTaskDate() {
    	Calendar cal = new GregorianCalendar();
    	// Calendar months are zero-based, hence +1, e.g. 2009*10000 + 10*100 + 15 = 20091015.
    	return cal.get(Calendar.YEAR)*10000+(cal.get(Calendar.MONTH)+1)*100+cal.get(Calendar.DATE);
    }



	/**
	 * @return current time in integer, ex 10:48 p.m. will becomes 224800
	 */
    public static int getCurrentTime(){
    	Calendar cal = new GregorianCalendar();
    	return cal.get(Calendar.HOUR_OF_DAY)*10000+cal.get(Calendar.MINUTE)*100+cal.get(Calendar.SECOND);
    }

	/**
	 * @param TXDateRule
	 * @param TXOffsetDay
	 * @return
	 */
    public static String processTxDate(String TXDateRule, int TXOffsetDay)
    {
    	// Rules: 0 today, 1 today minus offset, 2 first of month, 3 last of month, 4 weekday, 5
    	// today plus offset. A null rule gives null, and any other rule gives "".
    	String returnValue = "";
    	Calendar local = new GregorianCalendar();

    	if (TXDateRule == null)
    		return null;

    	if (TXDateRule.equalsIgnoreCase("0"))
    	{
    		return printCalendar(local);
    	}
    	else if (TXDateRule.equalsIgnoreCase("1"))
    	{
    		local.add(Calendar.DATE, (-1*TXOffsetDay));
    		return printCalendar(local);
    	}
    	else if (TXDateRule.equalsIgnoreCase("2"))
    	{
    		local.set(Calendar.DATE, 1);
    		return printCalendar(local);
    	}
    	else if (TXDateRule.equalsIgnoreCase("3"))
    	{
    		// The last day depends on the month, e.g. 29 in a leap-year February.
    		local.set(Calendar.DATE, local.getActualMaximum(Calendar.DATE));
    		return printCalendar(local);
    	}
    	else if (TXDateRule.equalsIgnoreCase("4"))
    	{
    		// Calendar.SUNDAY is 1, so offset 0 selects Sunday and offset 6 Saturday.
    		local.set(Calendar.DAY_OF_WEEK, TXOffsetDay+1);
    		return printCalendar(local);
    	}
    	else if (TXDateRule.equalsIgnoreCase("5"))
    	{
    		local.add(Calendar.DATE, TXOffsetDay);
    		return printCalendar(local);
    	}

    	return returnValue;
    }

	/**
	 *
	 * @param cal
	 * @return a time(int) from given Calendar, ex 10:48 a.m. 30 sec -> 104830
	 */
    public static int processTaskTime(Calendar cal)
    {
    	return cal.get(Calendar.HOUR_OF_DAY)*10000+cal.get(Calendar.MINUTE)*100+cal.get(Calendar.SECOND);
    }

	/**
	 *
	 * @param cal
	 * @return a date(int) from given Calendar, ex date 2009-10-10 -> 20091010
	 */
    public static int processTaskDate(Calendar cal)
    {
    	return cal.get(Calendar.YEAR)*10000+(cal.get(Calendar.MONTH)+1)*100+cal.get(Calendar.DATE);
    }

	/**
	 * Transfer String format YYYY-MM-DD to Calendar
	 * @param strDate
	 * @return
	 */
    public static Calendar changeYYYYMMDD2Calendar(String strDate){
		Calendar defaultCa = Calendar.getInstance();
		Calendar replyCa = null;
    	// Only exactly ten characters are parsed. Non-numeric parts throw NumberFormatException.
    	// Because of leniency, a month of 13 rolls into the next year.
    	if(strDate != null && strDate.length()==10){
    		String[] strArrayDate = strDate.split("-");
    		//YYYY-MM-DD
    		replyCa = new GregorianCalendar(Integer.parseInt(strArrayDate[0]),Integer.parseInt(strArrayDate[1])-1,Integer.parseInt(strArrayDate[2]));
    	}else{
    		// Any other input gives today at midnight.
    		replyCa = new GregorianCalendar(defaultCa.get(Calendar.YEAR),defaultCa.get(Calendar.MONTH),defaultCa.get(Calendar.DATE));
    	}

		return replyCa;
    }

	/**
	 * @return date string "yyyy-MM-dd"
	 */
    private static String printCalendar(Calendar cal)
    {
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd"); 
    	return format.format(cal.getTime());
    }
}
