package com.lanmeren.trinity.lib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SystemDataGenerator {

	public static int getCurrentTaskTime() {
		Calendar cal = new GregorianCalendar();
		// HHmm packed into an int, e.g. 14:05 gives 1405.
		return (cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE)); 
	}
	
	public static int getCurrentTaskDate() {
		Calendar cal = new GregorianCalendar();
		// MONTH is zero-based; 5 January 2016 gives 20160105.
		return (cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH));
	}
	
	public static int getCurrentTime() {
		Calendar cal = new GregorianCalendar();
		// HHmmss, e.g. 14:05:09 gives 140509.
		return cal.get(Calendar.HOUR_OF_DAY) * 10000 + cal.get(Calendar.MINUTE) * 100 + cal.get(Calendar.SECOND);
	}
	
	
    /**
     * According to mode id, call different methods to return appropriate transaction date for the task job 
     * @param ca will change the ca date
     */
    public static String processTxDate(Calendar ca, String TXDateRule, int TXOffsetDay) {
    	// Rules 0 to 4 start from the current system date; ca is read and changed only by rule 5.
    	Calendar local = new GregorianCalendar();
    	
    	if (TXDateRule == null) {
    		return null;
    	}
    	if(TXDateRule.equalsIgnoreCase("0")) {
    		return printCalendar(local);
    	} else if (TXDateRule.equalsIgnoreCase("1")) {
    		local.add(Calendar.DATE, -1*TXOffsetDay);
    		return printCalendar(local);
    	} else if (TXDateRule.equalsIgnoreCase("2")) {
    		local.set(Calendar.DATE, 1);
    		return printCalendar(local);
    	} else if (TXDateRule.equalsIgnoreCase("3")) {
    		local.set(Calendar.DATE, local.getActualMaximum(Calendar.DATE));
    		return printCalendar(local);
    	} else if (TXDateRule.equalsIgnoreCase("4")) {
    		// DAY_OF_WEEK  Sunday, Monday, Tuesday, Wednesday, Thursday, Friday or Saturday. is 1 TO 7
    		local.set(Calendar.DAY_OF_WEEK, TXOffsetDay+1);
    		return printCalendar(local);
    	} else if (TXDateRule.equalsIgnoreCase("5")) {
    		ca.add(Calendar.DATE, TXOffsetDay);
    		return printCalendar(ca);
    	}
    	// A null rule yields null, an unknown rule an empty string.
    	return "";   	
    }
    
    /**
     * According to mode id, call different methods to return appropriate transaction date for the task job 
     * Suppose taskdate is 20160105
     * 0-Task date
     * 1-Number of days before task date, Suppose OffSet is 5 then it will return 20151231. 
     * 2-First day of the task date's month, shifted by OffSet months
     * 3-Last day of the task date's month, shifted by OffSet months
     * 4-For OffSet >= 0, day of week OffSet+1 after moving OffSet/7 weeks; otherwise OffSet days from the week's Sunday
     * 5-OffSet days after jobdate
     * @param taskdate base date for rules 0 to 4, not changed
     * @param jobdate will change the jobdate calendar date
     */
    public static String processTxDate(Calendar taskdate, Calendar jobdate, String TXDateRule, int TXOffsetDay) {
    	// Cloned so rules 0 to 4 leave taskdate untouched.
    	Calendar local =  (Calendar)taskdate.clone();
    	
    	if (TXDateRule == null) {
    		return null;
    	}  	
    	if(TXDateRule.equalsIgnoreCase("0")) {
    		return printCalendar(local);
    	} else if (TXDateRule.equalsIgnoreCase("1")) {
    		local.add(Calendar.DATE, -1*TXOffsetDay);
    		return printCalendar(local);
    	} else if (TXDateRule.equalsIgnoreCase("2")) {
    		if (TXOffsetDay != 0) {
    			// The month shift comes first so the day is clamped, e.g. 31 January plus 1 month
    			// becomes 28 or 29 February before the day is set.
    			local.add(Calendar.MONTH, TXOffsetDay);
    		}
    		local.set(Calendar.DATE, 1);
    		return printCalendar(local);   		
    	} else if (TXDateRule.equalsIgnoreCase("3")) {
    		if (TXOffsetDay != 0) {
    			local.add(Calendar.MONTH, TXOffsetDay);
    		}
    		// The maximum is taken after the shift, so 20160105 with offset 1 gives 2016-02-29.
    		local.set(Calendar.DATE, local.getActualMaximum(Calendar.DATE));
    		return printCalendar(local);
    	} else if (TXDateRule.equalsIgnoreCase("4")) {
    		// DAY_OF_WEEK  Sunday, Monday, Tuesday, Wednesday, Thursday, Friday or Saturday. is 1 TO 7
    		if(TXOffsetDay >= 0) {
    			local.add(Calendar.DATE,7*(TXOffsetDay/7));
    			// Offsets 0 to 6 select Sunday to Saturday of the same week, as counted from the
    			// calendar's first day of week.
    			local.set(Calendar.DAY_OF_WEEK, TXOffsetDay+1);
    		} else {
				local.set(Calendar.DAY_OF_WEEK,1);
				// Negative offsets count back from that Sunday, e.g. -1 gives the Saturday before
				// it.
				local.add(Calendar.DATE,TXOffsetDay);
    		}
    		return printCalendar(local);
    	} else if (TXDateRule.equalsIgnoreCase("5")) {
    		jobdate.add(Calendar.DATE, TXOffsetDay);
    		return printCalendar(jobdate);
    	}
    	return "";
    }
  
    
	public static int processTaskTime(Calendar cal) {
		return cal.get(Calendar.HOUR_OF_DAY) * 10000 + cal.get(Calendar.MINUTE) * 100 + cal.get(Calendar.SECOND);
	}
	
    public static int processTaskDate(Calendar cal) {
    	return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}   
    
    
    public static String printCalendar(Calendar cal) {
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    	// A new formatter per call, since SimpleDateFormat is not thread-safe; dates print in the
    	// JVM default time zone.
    	return format.format(cal.getTime());
    }
    
    /**
     * Change YYYY-MM-DD to Calendar
     * If param strDate is null or not 10 characters long, will use system date
     */
    public static Calendar changeYYYYMMDD2Calendar(String strDate) {
    	Calendar replyCa = null;
    	Calendar defaultCa = Calendar.getInstance();
    	
    	if (strDate == null || strDate.length() != 10) {
    		// Time fields are left at zero, so the fallback is today at midnight.
    		replyCa = new GregorianCalendar(defaultCa.get(Calendar.YEAR), defaultCa.get(Calendar.MONTH), defaultCa.get(Calendar.DAY_OF_MONTH));
    		return replyCa;
    	}

    	String[] strArrayDate = strDate.split("-");
    	// Only the length is checked; a string without two dashes throws
    	// ArrayIndexOutOfBoundsException, and non-digits NumberFormatException.
    	replyCa = new GregorianCalendar(Integer.parseInt(strArrayDate[0]), Integer.parseInt(strArrayDate[1])-1, Integer.parseInt(strArrayDate[2]));
    	return replyCa;
    }

    /**
     * Change taskDate(YYYYMMDD), taskTime(HHMMSS) to java Calendar
     * taskTime is left-padded with zeros to 6 characters.
     * @return if taskDate length is 8 return param to Calendar, otherwise or if either param is null return null 
     */
    public static Calendar changeTaskDateTimeToCalendar(String taskDate, String taskTime){
    	Calendar replyCa = null;
    	if (taskDate == null || taskTime == null || taskDate.length() != 8) {
    		return null;
    	}
    	
    	// taskTime must hold at most 6 characters; e.g. "90500" becomes "090500", which is
    	// 09:05:00.
    	while (taskTime.length() != 6) {
    		taskTime = "0"+taskTime;
    	}

    	String year = taskDate.substring(0,4);
    	String month = taskDate.substring(4,6);
    	String day = taskDate.substring(6,8);
    	
    	String hour = taskTime.substring(0,2);
    	String minute = taskTime.substring(2,4);
    	String second = taskTime.substring(4,6);
    	
    	replyCa = new GregorianCalendar(Integer.valueOf(year).intValue(), Integer.valueOf(month).intValue()-1, Integer.valueOf(day).intValue(),
    										Integer.valueOf(hour).intValue(), Integer.valueOf(minute).intValue(), Integer.valueOf(second).intValue());
    	return replyCa;
    }
    
    public static Calendar parseStr2Cal(String strDate, String pattern) {
    	Calendar cal = null;
    	
    	SimpleDateFormat sdf = new SimpleDateFormat(pattern);
	    try{
	    	// Null or empty input yields null, as does unparseable input after the stack trace is
	    	// printed.
	    	if (strDate != null && strDate.length() > 0) {
				Date date = sdf.parse(strDate);
				cal = Calendar.getInstance();
				cal.setTime(date);
			}
    	}catch(ParseException px){
               px.printStackTrace();
        }

		return cal;
	}
}
