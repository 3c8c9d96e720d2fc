/*
 * Formats timestamps and builds time-bucket names for rolling log files, using the time zone held
 * in TZDATA. Each public method borrows a GregorianCalendar from a small pool, sets the current
 * zone on it and reads fields. It hands the calendar back in finally, so calendars are reused
 * across calls without one instance being used by two callers at once. A runtime error is logged,
 * and the method then returns an empty, partial or false result instead of throwing.
 */
package com.lanmeren.common.log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public abstract class LogUtils {
	/**
	 * Holds at most five idle calendars, and extra ones offered are dropped. createInstance reads
	 * TZDATA only when poll first needs a calendar, which is after static initialization.
	 */
	private static ObjectPool<Calendar> calendarCaches = new ObjectPool<Calendar>(){
		@Override
		protected Calendar createInstance() {
			return new GregorianCalendar(TZDATA,Locale.ENGLISH);
		}

		@Override
		protected int getPoolLimit() {
			return 5;
		}
	};
	private static TimeZone TZDATA = TimeZone.getDefault();
	
	/**
	 * TimeZone.getTimeZone returns GMT for an unknown ID. Pooled calendars pick up the new zone on
	 * their next borrow, since every method resets the zone after poll.
	 */
	public static void setTimeZone(String timeZoneId){
		TZDATA = TimeZone.getTimeZone(timeZoneId);
	}
	public static void setDefaultTimeZone(){
		TZDATA = TimeZone.getDefault();
	}
	
	/**
	 * Appends yyyy-MM-dd HH:mm:ss, then optionally a three-digit fraction and a signed four-digit
	 * offset, each after its own separator.
	 */
	public static void currentTime(StringBuilder builder,long millis, boolean outputNanos, boolean outputTimeZone) {
		Calendar calendar = calendarCaches.poll();
		calendar.setTimeZone(TZDATA);
		try{
			calendar.setTimeInMillis(millis);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH)+1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
			long minute = calendar.get(Calendar.MINUTE);
			
			zeroPaddingNumber(year, 4, builder);
			builder.append('-');
			zeroPaddingNumber(month, 2, builder);
			builder.append('-');
			zeroPaddingNumber(day, 2, builder);
			builder.append(' ');
			zeroPaddingNumber(hour, 2, builder);
			builder.append(':');
			zeroPaddingNumber(minute, 2, builder);
			builder.append(':');
			zeroPaddingNumber(seconds, 2, builder);
			
			if(outputNanos) {
				// This holds the milliseconds within the second, 0 to 999, padded to three digits.
				long nanos = millis % 1000;
				builder.append('.');
				zeroPaddingNumber(nanos, 3, builder);
			}
			
			if(outputTimeZone) {
				int minutes =  (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / (60 * 1000);
				// Converts offset minutes to an HHmm number. For example, 330 gives 5*100+30 =
				// 530, printed "+0530", and -330 gives -530, printed "-0530".
				int timeZone = (minutes / 60) * 100 + (minutes % 60);
				builder.append(' ');
				if (timeZone >= 0) {
					builder.append('+');
				} else {
					builder.append('-');
				}
				zeroPaddingNumber(Math.abs(timeZone), 4, builder);
			}
		}catch(RuntimeException e){
			Log.warn("unexpected error when getting current time.",e);
		}finally{
			calendarCaches.offer(calendar);
		}
	}
	
	 /**
	  * is rolling
	  * @param millis rolling origin millis
	  * @param nextMillis millis to check against the origin
	  * @param rollingUnit rolling unit 
	  * @return true if is Rolling
	  */
	public static boolean isRolling(long millis,long nextMillis,int rollingUnit){
		// A later year counts as a later month, and a later month as a later day. With
		// DAY_OF_MONTH in the same year and month, days 5 and 6 give true, while an earlier
		// nextMillis gives false.
		Calendar calendar = calendarCaches.poll();
		calendar.setTimeZone(TZDATA);
		try{
			calendar.setTimeInMillis(millis);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH)+1;
			int year =  calendar.get(Calendar.YEAR);
			calendar.setTimeInMillis(nextMillis);
			boolean nextyear = calendar.get(Calendar.YEAR) > year;
			boolean nextmonth =  nextyear ? true : calendar.get(Calendar.MONTH)+1 > month;
			boolean nextday = nextyear || nextmonth ?  true :  calendar.get(Calendar.DAY_OF_MONTH) > day;
			// Any unit other than hour or day is compared by month.
			switch(rollingUnit){
			case Calendar.HOUR_OF_DAY:
				boolean nexthour =  nextyear || nextmonth || nextday ?  true :  calendar.get(Calendar.HOUR_OF_DAY) > hour;
				return nexthour;
			case Calendar.DAY_OF_MONTH:
				return nextday;
			case Calendar.MONTH:
			default:
				return nextmonth;
			}
		}catch(RuntimeException e){
			Log.warn("unexpected error check rolling status.",e);
			// An error is reported as no rolling.
			return false;
		}finally{
			calendarCaches.offer(calendar);
		}
	}
	/**
	 * 按 rollingUnit 生成日志文件名后缀(yyyyMM / yyyyMMdd / yyyyMMddHH)
	 */
	public static String rolling(long millis,int rollingUnit){
		Calendar calendar = calendarCaches.poll();
		calendar.setTimeZone(TZDATA);
		String rollingName = "";
		try{
			calendar.setTimeInMillis(millis);
			// Pieces are prepended from the finest unit outward. With HOUR_OF_DAY, hour 9 gives
			// "09" and day 7 makes "0709". Month 3 then makes "030709", and the four-digit year
			// goes in front.
			if(Calendar.HOUR_OF_DAY ==  rollingUnit){
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				rollingName = zeroPaddingNumber(hour,2) + rollingName;
			}
			if(Calendar.DAY_OF_MONTH ==  rollingUnit || Calendar.HOUR_OF_DAY ==  rollingUnit){
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				rollingName = zeroPaddingNumber(day,2) + rollingName;
			}
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH)+1;
			rollingName = zeroPaddingNumber(month,2) + rollingName;
			rollingName = zeroPaddingNumber(year,4) + rollingName;
		}catch(RuntimeException e){
			Log.warn("unexpected error during rolling log file.",e);
		}finally{
			calendarCaches.offer(calendar);
		}
		return rollingName;
	}
	
	/**
	 * Emits digits by dividing by falling powers of ten, so 7 with 2 positions gives "0" then "7",
	 * which is "07". A value wider than positions keeps its extra digits in the first quotient:
	 * 123 with 2 positions gives "12" then "3". A negative value appends nothing.
	 */
	protected static void zeroPaddingNumber(long value, int positions, StringBuilder builder) {
		if (value >= 0) {
			long n = value;
			for (int i = positions; i > 0; i--) {
				long x =  (long)Math.pow(10, i - 1);
				long r = n / x;
				builder.append(r);
				n = n % x;
			}
		}
	}
	
	/**
	 * Uses the same digit rule but returns a String instead of appending.
	 */
	protected static String zeroPaddingNumber(long value, int positions) {
		String rollingName = "";
		if (value >= 0) {
			long n = value;
			for (int i = positions; i > 0; i--) {
				long x = (long)Math.pow(10, i - 1);
				long r = n / x;
				rollingName += r;
				n = n % x;
			}
		}
		return rollingName;
	}

}
