/*
 * Holds one date rule: the period kind it applies to, whether it picks the first, last or Nth day
 * of that period, a day offset, an interval and, for calendar kinds, an action code and a days
 * string. toString is the only method with logic; it turns these fields into one readable
 * sentence, and the rest are plain getters and setters.
 */
package com.lanmeren.trinity.lib.runbyfreq;

import java.util.List;

public class DateRule {
	//true, 該週期的第一天，false, 該週期中的第幾天	
	private boolean isFirstDay = false;
	
	//true, 該週期的最後一天，false, 該週期中的第幾天	
	private boolean isLastDay = false;
	
	/**
	 *該週期中的第幾天	
	 */
	private int theNumberDay = 0;
	
	/**
	 *加或者減天數
	 */
	private int plusOrMinusDay = 0;
	
	/**
	 *每幾個月，每幾天，每幾周，每幾年
	 */
	private int interval = 0;
	
	private int seq = 0;
	
	/**
	 *DateRuleTypeEnum 
	 */
	private DateRuleTypeEnum type;
	
	private List<Integer> inMonthList;
	
	/**
	 * Empty by default; toString appends it only for calendar types, and only when it is neither
	 * null nor empty.
	 */
	private String days = "";
	
	/**
	 0: skip, 1: move forward, 2: move backward
	 */
	private String action ="0";

	/**
	 * The type is the only constructor argument; every other field keeps its default: not first or
	 * last day, day 0, no offset, interval 0, seq 0, action "0", days empty and inMonthList null.
	 */
	public DateRule(DateRuleTypeEnum type){
		this.type = type;
	}
	
	public boolean isFirstDay() {
		return isFirstDay;
	}
	public void setFirstDay(boolean isFirstDay) {
		this.isFirstDay = isFirstDay;
	}
	public boolean isLastDay() {
		return isLastDay;
	}
	public void setLastDay(boolean isLastDay) {
		this.isLastDay = isLastDay;
	}
	public int getTheNumberDay() {
		return theNumberDay;
	}
	public void setTheNumberDay(int theNumberDay) {
		this.theNumberDay = theNumberDay;
	}
	public int getPlusOrMinusDay() {
		return plusOrMinusDay;
	}
	public void setPlusOrMinusDay(int plusOrMinusDay) {
		this.plusOrMinusDay = plusOrMinusDay;
	}
	public int getInterval() {
		return interval;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	public DateRuleTypeEnum getType() {
		return type;
	}

	public void setType(DateRuleTypeEnum type) {
		this.type = type;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public List<Integer> getInMonthList() {
		return inMonthList;
	}

	public void setInMonthList(List<Integer> inMonthList) {
		this.inMonthList = inMonthList;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getDays() {
		return days;
	}

	public void setDays(String days) {
		this.days = days;
	}

	/**
	 * Calendar types return early with only the action name and days. Every other type builds
	 * "First day", "Last day" or "Day [n]" text, with isFirstDay checked before isLastDay. AllDay
	 * and a null type leave typeStr empty.
	 */
	@Override
	public String toString() {
		String pmDay = "";
		String iDay = "";
		String typeStr = "";
		
		if (plusOrMinusDay == 0) {
			pmDay = "";
		} else if (plusOrMinusDay > 0) {
			pmDay = ", and plus [" + plusOrMinusDay + "] day(s)";
		} else {
			// Negative offsets print their magnitude, so -3 reads ", and minus [3] day(s)".
			pmDay = ", and minus [" + Math.abs(plusOrMinusDay) + "] day(s)";
		}		
		
		if (interval > 0) {
			iDay = ", and interval [" + interval + "] day(s)";
		}
		if (type == DateRuleTypeEnum.Year) {
			typeStr = "year";
		} else if (type == DateRuleTypeEnum.HalfYear) {
			typeStr = "halfyear";
		} else if (type == DateRuleTypeEnum.Month) {
			typeStr = "month";
		} else if (type == DateRuleTypeEnum.Week) {
			typeStr = "week";
		} else if (type == DateRuleTypeEnum.Quarter) {
			typeStr = "quarter";
		} else if (type == DateRuleTypeEnum.Calendar_Year 
				|| type == DateRuleTypeEnum.Calendar_Month 
				|| type == DateRuleTypeEnum.Calendar_Week) {
			if (days != null && !days.isEmpty()) {
				return "Action [" + getActionName(action) + "] Days [" + days + "]";
			} else {
				return "Action [" + getActionName(action) + "]";
			}
		}
		// Trace of main: type Year, offset 0, interval 2 and day 10 give "Day [10] of year, and
		// interval [2] day(s)."
		if (isFirstDay) {
			return "First day of " + typeStr + pmDay + iDay + ".";
		} else if (isLastDay) {
			return "Last day of " + typeStr + pmDay + iDay + ".";
		} else {
			return "Day [" + theNumberDay + "] of " + typeStr + pmDay + iDay + "." ;
		}
	}
	
	/**
	 * Maps the stored action code to its label; any code other than "0", "1" or "2", including
	 * null, yields an empty string.
	 */
	private String getActionName(String action) {
		if ("0".equals(action)) {
			return "Skip";
		} else if ("1".equals(action)) {
			return "Forward";
		} else if ("2".equals(action)) {
			return "Backward";
		}
		return "";
	}
	
	public static void main(String[] args) {
		DateRule yearDR = new DateRule(DateRuleTypeEnum.Year);
		yearDR.setPlusOrMinusDay(0);
		yearDR.setInterval(2);		
		yearDR.setTheNumberDay(10);
		System.out.println(yearDR);
	}
}
