/*
 * Replaces one ${...} placeholder with a date value taken from a fixed base calendar.
 * resolveVariables takes the text between the first "${" and the first "}" and tests it against
 * patterns in a set order. It sends the first match to a helper that works on a clone of the base
 * calendar, so the base never moves. The helpers shift that clone by days, months, weeks or years
 * using the two-digit count after NEXT or LAST. formatTxTokens and fillDate then turn the
 * remaining token text into digits, and an unmatched name comes back unchanged.
 */
package com.lanmeren.jcs.server.utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

@Deprecated
public class SystemVariableDrawer {
	
	private final Calendar baseCalendar;

	public SystemVariableDrawer(Calendar baseCalendar) {
		this.baseCalendar = baseCalendar;
	}
	
	public String resolveVariables(final String name) {

		String retVal = name;
		
		// Only the text between the first "${" and the first "}" is examined, and anything around
		// it is not part of a resolved result.
		String txdVariable = name.substring(name.indexOf("${") + 2, name.indexOf("}"));
		
		// Patterns are tried in order and the first match wins, so LAST..TXMD comes before
		// LAST..TXM, and the fixed TXM forms come before the looser ...M forms: LAST02TXM is
		// handled by lastTxMonth, not lastMonths.
		if (matches2("^TXD$", txdVariable)) {

			return formatTxTokens((Calendar) baseCalendar.clone(), "dd");

		} else if (matches2("^TXM$", txdVariable)) {

			return formatTxTokens((Calendar) baseCalendar.clone(), "M");

		} else if (matches2("^LAST[0-9][0-9]TXD$", txdVariable)) {

			return lastTxDay((Calendar) baseCalendar.clone(), txdVariable);

		} else if (matches2("^NEXT[0-9][0-9]TXD$", txdVariable)) {

			return nextTxDay((Calendar) baseCalendar.clone(), txdVariable);

		} else if (matches2("^LAST[0-9][0-9]TXMD$", txdVariable)) {

			return lastTxMonthDay((Calendar) baseCalendar.clone(), txdVariable);

		} else if (matches2("^LAST[0-9][0-9]TXM$", txdVariable)) {

			return lastTxMonth((Calendar) baseCalendar.clone(), txdVariable);

		} else if (matches2("^NEXT[0-9][0-9]TXM$", txdVariable)) {

			return nextTxMonth((Calendar) baseCalendar.clone(), txdVariable);

		} else if (matches2("^LAST[0-9][0-9]TXDATE\\S*$", txdVariable)) {

			return lastTxDate((Calendar) baseCalendar.clone(), txdVariable);

		} else if (matches2("^NEXT[0-9][0-9]TXDATE\\S*$", txdVariable)) {

			return nextTxDate((Calendar) baseCalendar.clone(), txdVariable);

		} else if (matches2("^TX[2,4]Y\\S*$", txdVariable)) {

			return formatTxTokens((Calendar) baseCalendar.clone(), txdVariable);

		}else if (matches2("^NEXT[0-9][0-9]\\S*[B,E]$", txdVariable)) {
			
			// shiftByCount is called with byMonth false, so the count is in weeks. NEXT01TX4YWB on
			// Thursday 2024-03-07 moves to 2024-03-14, then formatTxTokens walks back to Sunday
			// and yields 20240310.
			return nextMonthBoundary((Calendar) baseCalendar.clone(), txdVariable);

		} else if (matches2("^LAST[0-9][0-9]\\S*[B,E]$", txdVariable)) {
			
			return lastMonthBoundary((Calendar) baseCalendar.clone(), txdVariable);

		} else if (matches2("^LAST[0-9][0-9]\\S*[M]$", txdVariable)) {
			
			// A trailing M shifts by whole months: LAST02TX4YM from 2024-03-07 gives 202401.
			return lastMonths((Calendar) baseCalendar.clone(), txdVariable);

		} else if (matches2("^NEXT[0-9][0-9]\\S*[M]$", txdVariable)) {
			
			return nextMonths((Calendar) baseCalendar.clone(), txdVariable);

		} 
		else if (matches2("^LASTTX[2,4]Y$", txdVariable)) {

			// Reached only when no earlier pattern matched. LASTTX4Y moves back one year and
			// formats the remaining TX4Y token, giving 2023 for a 2024 base.
			return lastTxYear((Calendar) baseCalendar.clone(), txdVariable);

		} else if (matches2("^NEXTTX[2,4]Y$", txdVariable)) {

			return nextTxYear((Calendar) baseCalendar.clone(), txdVariable);

		} 

		return retVal;
	}
	
	private boolean matches2(String pattern, String value){
		// Compiles the pattern on every call and requires the whole value to match.
		return Pattern.compile(pattern).matcher(value).matches();
	}
	
	private String nextTxDay(Calendar tempCal, String value){
		return shiftAndFormat(tempCal, value, "dd", Calendar.DAY_OF_MONTH, true);
	}
	
	private String lastTxDay(Calendar tempCal, String value){
		return shiftAndFormat(tempCal, value, "dd", Calendar.DAY_OF_MONTH, false);
	}
	
	private String lastTxMonthDay(Calendar tempCal, String value){
		return shiftAndFormat(tempCal, value, "Mdd", Calendar.DAY_OF_MONTH, false);
	}
	
	private String nextTxMonth(Calendar tempCal, String value){
		return shiftAndFormat(tempCal, value, "M", Calendar.MONTH, true);
	}
	
	private String lastTxMonth(Calendar tempCal, String value){
		return shiftAndFormat(tempCal, value, "M", Calendar.MONTH, false);
	}
	
	private String nextTxDate(Calendar tempCal, String value){
		return shiftAndFormat(tempCal, value, "", Calendar.DATE, true);
	}
	
	private String lastTxDate(Calendar tempCal, String value){
		return shiftAndFormat(tempCal, value, "", Calendar.DATE, false);
	}
	
	private String nextTxYear(Calendar tempCal, String value){
		
		tempCal.add(Calendar.YEAR, 1);		
		
		return formatTxTokens(tempCal, value.substring(value.indexOf("NEXT") + "NEXT".length(), value.length()));
		
	}
	
	private String lastTxYear(Calendar tempCal, String value){
		
		tempCal.add(Calendar.YEAR, -1);
		
		return formatTxTokens(tempCal, value.substring(value.indexOf("LAST") + "LAST".length(), value.length()));
		
	}
	
	/*
	* Week based variables: shifts forward (NEXT) or backward (LAST) by a number of weeks
	*/
	private String nextMonthBoundary(Calendar tempCal, String value){
		
		return shiftByCount(tempCal, value, 1, false);
	}
	
	
	private String lastMonthBoundary(Calendar tempCal, String value){
				
		return shiftByCount(tempCal, value, -1, false);
	}
	
	
	private String nextMonths(Calendar tempCal, String value){
		
		return shiftByCount(tempCal, value, 1, true);
	}
	
	
	private String lastMonths(Calendar tempCal, String value){
		
		return shiftByCount(tempCal, value, -1, true);
	}
	
	/*
	* Shifts a formatted day using a count
	*/
	private String shiftAndFormat(Calendar tempCal, String var, String format, int calField, boolean nextVar){
		
		// NEXT and LAST have the same length, so one offset locates the two-digit count for
		// either: in LAST05TXD the count is 05.
		int findIndex = var.indexOf("NEXT") >= 0 ? var.indexOf("NEXT") : var.indexOf("LAST");
		
		Integer count = Integer.valueOf(var.substring(
				findIndex + "NEXT".length(), findIndex + "NEXT".length() + 2));
		
		// An empty format means the token text after the count becomes the format, which is how
		// the TXDATE variants pass through: NEXT01TXDATE1 yields the next day as yyyyMMdd.
		if(format.length() < 1)
			format = var.substring(findIndex + "NEXT".length() + 2, var.length());
		
		if(nextVar){
			tempCal.add(calField, count);
		}else{			
			// count - count*2 equals -count, so LAST moves the field backward.
			tempCal.add(calField, count - (count * 2));
		}
		
		return formatTxTokens(tempCal, format);
	}

	/*
	* uses a count to iterate forward or backward in terms of month or week
	*/
	private String shiftByCount(Calendar tempCal, String var, int increment, boolean byMonth){		
		
		int findIndex = var.indexOf("NEXT") >= 0 ? var.indexOf("NEXT") : var.indexOf("LAST");
		Integer count = Integer.valueOf(var.substring(findIndex + "NEXT".length(), findIndex + "NEXT".length() + 2));
		String format = var.substring(findIndex + "NEXT".length() + 2, var.length());
		Calendar cal = (Calendar)tempCal.clone();
		
		// Steps one unit at a time, count times, on a second clone, so a count of 00 leaves the
		// date as it is.
		for(int i = 0; i < count; i++){
			if(byMonth){
				cal.add(Calendar.MONTH, increment);
			}else{
				cal.add(Calendar.WEEK_OF_YEAR, increment);
			}
		}
		
		return formatTxTokens(cal, format);
	}
	
	/*
	* replaces the TX tokens of the given format with values taken from the calendar
	*/
	private String formatTxTokens(Calendar tempCal, String formatable){
		
		String formattedDay = fillDate(formatable, tempCal);
		
		// When the format has an M, a B becomes 01 and an E becomes the month's last day, such as
		// 29 for February 2024, so TX4YMB gives 20240301.
		if(formatable.indexOf("M") >= 0){
			Calendar currCal = (Calendar) tempCal.clone();
			currCal.set(Calendar.MONTH, tempCal.get(Calendar.MONTH));
			formattedDay = formattedDay.replaceAll("B", "01")
					.replaceAll("E", currCal.getActualMaximum(Calendar.DATE) + "");
		}
		
		// With W, the date is walked back to Sunday for B or forward to Saturday for E. The tokens
		// are then refilled from that day, and the B or E becomes its two-digit day.
		if(formatable.indexOf("W") >= 0 && 
					(formattedDay.indexOf("B") >= 0 || formattedDay.indexOf("E") >= 0)){
			
			int dayBoundary = formattedDay.indexOf("B") >= 0 ? Calendar.SUNDAY : Calendar.SATURDAY;
			int dayIncrement = formattedDay.indexOf("B") >= 0 ? -1 : 1;
			String dayToken = formattedDay.indexOf("B") >= 0 ? "B" : "E";
			
			Calendar tfMonthCal = (Calendar)tempCal.clone();
			
			while(tfMonthCal.get(Calendar.DAY_OF_WEEK) != dayBoundary){
				tfMonthCal.add(Calendar.DATE, dayIncrement);
			}
			
			formattedDay = fillDate(formatable, tfMonthCal);
			
			return formattedDay.replaceAll(dayToken, new SimpleDateFormat("dd").format(tfMonthCal.getTime()));
		}
		
		return formattedDay;
	}

	/**
	 * Fills the year, month, TXDATE and day tokens of formatable from cal. The order of these
	 * replacements matters. TX2Y and TX4Y go before the [M,W] pass, and TXDATE1 before TXDATE, so
	 * the longer token wins. Every M, W and comma becomes the two-digit month.
	 */
	private static String fillDate(String formatable, Calendar cal) {
		return formatable
				.replaceAll("TX2Y", new SimpleDateFormat("yy").format(cal.getTime()))
				.replaceAll("TX4Y", new SimpleDateFormat("yyyy").format(cal.getTime()))
				.replaceAll("[M,W]", new SimpleDateFormat("MM").format(cal.getTime()))
				.replaceAll("TXDATE1", new SimpleDateFormat("yyyyMMdd").format(cal.getTime()))
				.replaceAll("TXDATE", new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()))
				.replaceAll("dd", new SimpleDateFormat("dd").format(cal.getTime()));
	}

	
	
}
