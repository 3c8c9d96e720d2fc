/*
 * String helpers that format packed integer dates and times, accept ids that parse as UUIDs or
 * carry known prefixes, match IPv4 text and test for null or empty strings.
 */
package com.lanmeren.trinity.streamjob.util;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class StrUtil {
	
	public static final String IP_REGEX = "^((25[0-5]|(2[0-4]|1\\d|[1-9]|)\\d)\\.?\\b){4}$";

	/**
	 * d packs the date as yyyyMMdd and t the time as HHmmss; t = 90507 splits into 9, 5 and 7 and
	 * prints "09:05:07". The year is printed without padding.
	 */
	public static String getDateTime(int d, int t) {
		StringBuffer sbuf = new StringBuffer();
		
		int Y, M, D, h, m, s;
		Y = d / 10000;
		M = (d % 10000) / 100;
		D = d % 100;
		h = t / 10000;
		m = (t % 10000) / 100;
		s = t % 100;
		
		sbuf.append(Y).append("-");
		if(M < 10) {
			sbuf.append("0");
		}
		sbuf.append(M).append("-");
		if(D < 10) {
			sbuf.append("0");
		}
		sbuf.append(D).append(" ");

		if(h < 10) {
			sbuf.append("0");
		}
		sbuf.append(h).append(":");		
		if(m < 10) {
			sbuf.append("0");
		}
		sbuf.append(m).append(":");		
		if(s < 10) {
			sbuf.append("0");
		}
		sbuf.append(s);

		return sbuf.toString();
	}


	/**
	 * The prefix checks run before UUID parsing and ignore case, so values such as "global-x" or
	 * "$var" pass without being UUIDs.
	 */
	public static boolean checkUUID(final String uuid){
		if(uuid == null){
			return false;
		}else if(uuid.startsWith("$")){
			return true;
		}else if(uuid.toUpperCase(Locale.ENGLISH).startsWith("GLOBAL")){
			return true;
		}else if(uuid.toUpperCase(Locale.ENGLISH).startsWith("DEFAULT")){
			return true;
		}else if(uuid.toUpperCase(Locale.ENGLISH).startsWith("TRINITY")){
			return true;
		}else if(uuid.toUpperCase(Locale.ENGLISH).startsWith("PLUGINLET")){
			return true;
		}else if(uuid.toUpperCase(Locale.ENGLISH).startsWith("STREAMJOB")){
			return true;
		}else if(uuid.toUpperCase(Locale.ENGLISH).startsWith("STREAMAPI")){
			return true;
		}
		try{
			UUID.fromString(uuid);
			return true;
		}catch(IllegalArgumentException e){
			return false;
		}
	}
	
    public static boolean checkIP(String input){
        return Pattern.matches(IP_REGEX, input);
    }

    /**
     * Whitespace counts as content, so "  " is not blank.
     */
    public static boolean isBlank(String input){
        return input == null || input.length() == 0;
    }
}
