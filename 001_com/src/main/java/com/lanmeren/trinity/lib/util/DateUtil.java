/*
 * Checks whether strings and numbers match fixed date and time layouts, formats the current time,
 * and splits a yyyy-MM-dd HH:mm:ss string into a date integer and a time integer. Each
 * SimpleDateFormat is held per thread in a ThreadLocal, because one formatter cannot be shared
 * between threads and this Spring component can be. The Integer and Long overloads turn the value
 * into a string, check or pad its length, then call the matching string check. The check methods
 * return false on a parse failure, while parseDateTime throws JCSRuntimeException.
 */
package com.lanmeren.trinity.lib.util;

import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.springframework.stereotype.Component;

@Component
public class DateUtil {
	/**
	 * These formatters are lenient by default, so an out-of-range field such as month 13 rolls
	 * over instead of failing. Text after a parsed prefix is also accepted.
	 */
	private ThreadLocal<SimpleDateFormat> taskDateFormat = ThreadLocal.withInitial(() -> {
		return new SimpleDateFormat("yyyyMMdd");
	});
	private ThreadLocal<SimpleDateFormat> taskTimeFormat = ThreadLocal.withInitial(() -> {
		return new SimpleDateFormat("HHmmss");
	});
	private ThreadLocal<SimpleDateFormat> taskTimeFormat2 = ThreadLocal.withInitial(() -> {
		return new SimpleDateFormat("HH:mm:ss");
	});
	private ThreadLocal<SimpleDateFormat> taskDateTimeFormat = ThreadLocal.withInitial(() -> {
		return new SimpleDateFormat("yyyyMMddHHmmss");
	});
	private ThreadLocal<SimpleDateFormat> currentTimeFormat = ThreadLocal.withInitial(() -> {
		return new SimpleDateFormat("yy-MM-dd HH:mm:ss");
	});
	
	/**
	 * The output uses a two-digit year.
	 */
	public String getCurrentTime(){
		return currentTimeFormat.get().format(Calendar.getInstance().getTime());
	}
	
	public boolean checkTaskDate(String taskDate){
		try {
			taskDateFormat.get().parse(taskDate);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
	public boolean checkTaskTime(String taskTime){
		try {
			taskTimeFormat.get().parse(taskTime);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
	
	public boolean checkTaskTime2(String taskTime){
		try {
			taskTimeFormat2.get().parse(taskTime);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
	
	public boolean checkTaskDateTime(String taskDateTime){
		try {
			taskDateTimeFormat.get().parse(taskDateTime);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
	
	/**
	 * The value must have exactly 8 digits, because a date held as an Integer cannot keep a
	 * leading zero.
	 */
	public boolean checkTaskDate(Integer taskDate){
		if(taskDate==null){
			return false;
		}
		String taskDateString = String.valueOf(taskDate);
		if(taskDateString.length()!=8){
			return false;
		}else{
			return checkTaskDate(taskDateString);
		}
	}

	/**
	 * Left-pads to 6 digits before parsing as HHmmss, so 93000 becomes 093000. Longer values are
	 * not rejected here.
	 */
	public boolean checkTaskTime(Integer taskTime){
		if(taskTime==null){
			return false;
		}
		StringBuilder timeBuilder = new StringBuilder(String.valueOf(taskTime));
		while(timeBuilder.length()<6){
			timeBuilder.insert(0, "0");
		}
		return checkTaskTime(timeBuilder.toString());
	}
	
	/**
	 * Requires 14 digits for the yyyyMMddHHmmss layout.
	 */
	public boolean checkTaskDateTime(Long taskDateTime){
		if(taskDateTime==null){
			return false;
		}
		String taskDateTimeString = String.valueOf(taskDateTime);
		if(taskDateTimeString.length()!=14){
			return false;
		}else{
			return checkTaskDateTime(taskDateTimeString);
		}
	}
	
	public boolean checkTxDate(String txdate){
		if(txdate==null){
			return false;
		}
		// Length 10 with dashes at positions 4 and 7 enforces the yyyy-MM-dd layout before
		// parsing.
		if(txdate.length()!=10){
			return false;
		}
		if(txdate.charAt(4)!='-'){
			return false;
		}
		if(txdate.charAt(7)!='-'){
			return false;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Length is already 10, so this fails only when trimming shortens the string, that is, on
		// leading or trailing whitespace.
		if (txdate.trim().length() != dateFormat.toPattern().length()){
			return false;
		}
		// Strict parsing rejects month 13 or day 32 instead of rolling them over.
		dateFormat.setLenient(false);
		try {
			dateFormat.parse(txdate.trim());
		} catch (ParseException pe) {
			return false;
		}
		return true;
	}

	/**
	 * Checks field widths 4-2-2 and 2-2-2 but not their ranges. Date fields are joined as yyyyMMdd
	 * and time fields as HHmmss. A time of 07:05:09 gives 70509, since the leading zero is lost.
	 */
	public int[] parseDateTime(String dateTime){
		// A second space yields more than two parts, and the string is rejected.
		String[] date_time = dateTime.split(" ");
		if(null == date_time || date_time.length!=2){
			throw new JCSRuntimeException("Date Time format error!("+dateTime+")");
		}
		String[] ymd = date_time[0].split("-");
		if(null == ymd || ymd.length!=3){
			throw new JCSRuntimeException("Date Time format error!("+dateTime+")");
		}
		String year = ymd[0].trim();
		String month = ymd[1].trim();
		String date = ymd[2].trim();
		if(year.length()!=4 || month.length()!=2 || date.length()!=2){
			throw new JCSRuntimeException("Start Date Time format error!("+dateTime+")");
		}
		String[] hms = date_time[1].split(":");
		if(null == hms || hms.length!=3){
			throw new JCSRuntimeException("Date Time format error!("+dateTime+")");
		}
		String hour = hms[0].trim();
		String minute = hms[1].trim();
		String second = hms[2].trim();
		if(hour.length()!=2 || minute.length()!=2 || second.length()!=2){
			throw new JCSRuntimeException("Date Time format error!("+dateTime+")");
		}
		int dateInt;
		try {
			// Non-digit characters make Integer.valueOf throw, and that error is rethrown as
			// JCSRuntimeException with the joined digits.
			dateInt = Integer.valueOf(year+month+date);
		} catch (Exception e) {
			throw new JCSRuntimeException("Date parse error!("+(year+month+date)+")");
		}
		int timeInt;
		try {
			timeInt = Integer.valueOf(hour+minute+second);
		} catch (Exception e) {
			throw new JCSRuntimeException("Time parse error!("+(hour+minute+second)+")");
		}
		return new int[]{dateInt,timeInt};
	}
}
