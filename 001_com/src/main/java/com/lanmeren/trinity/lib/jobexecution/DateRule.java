/*
 * Holds the settings of one date rule as a mutable bean and turns them into a readable sentence in
 * toString. Period types such as year, month, week or quarter are described by a first-day flag, a
 * last-day flag or a day number, plus an optional day shift and interval. Calendar types are
 * described only by their action code and their day list.
 */
package com.lanmeren.trinity.lib.jobexecution;

import java.util.List;

public class DateRule {

	/**
	 * The type decides which fields toString reads: the three calendar types use action and days,
	 * and every other type uses the day flags, the day number, the shift and the interval.
	 */
	private DateRuleTypeEnum type;
	private boolean isFirstDay = false;
	private boolean isLastDay = false;
	private int theNumberDay = 0;
	/**
	 * Signed shift in days. A positive value is shown as plus, a negative one as minus with its
	 * absolute value, and zero adds nothing to the text.
	 */
	private int plusOrMinusDay = 0;
	/**
	 * Only values above zero appear in toString, so a zero or negative interval is left out of the
	 * text.
	 */
	private int interval = 0;
	private int seq = 0;
	private List<Integer> inMonthList;

	private String days = "";

	/**
	 * Action code for calendar types, "0" by default. getActionName maps "0", "1" and "2" to Skip,
	 * Forward and Backward, and any other code to an empty name.
	 */
	private String action = "0";

	public DateRule(DateRuleTypeEnum type) {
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

	@Override
	public String toString() {

		String pmDay = "";
		String iDay = "";
		String typeStr = "";
		if (this.plusOrMinusDay == 0) {
			pmDay = "";
		} else if (this.plusOrMinusDay > 0) {
			pmDay = ", and plus [" + this.plusOrMinusDay + "] day(s)";
		} else {
			pmDay = ", and minus [" + Math.abs(this.plusOrMinusDay) + "] day(s)";
		}
		
		if (this.interval > 0) {
			iDay = ", and interval [" + this.interval + "] day(s)";
		}
		

		// AllDay matches none of these branches, so typeStr stays empty and the type falls through
		// to the sentences below.
		if (this.type == DateRuleTypeEnum.Year) {
			typeStr = "year";
		} else if (this.type == DateRuleTypeEnum.HalfYear) {
			typeStr = "halfyear";
		} else if (this.type == DateRuleTypeEnum.Month) {
			typeStr = "month";
		} else if (this.type == DateRuleTypeEnum.Week) {
			typeStr = "week";
		} else if (this.type == DateRuleTypeEnum.Quarter) {
			typeStr = "quarter";
		} else if (this.type == DateRuleTypeEnum.Calendar_Year || this.type == DateRuleTypeEnum.Calendar_Month || this.type == DateRuleTypeEnum.Calendar_Week) {
			// A null or empty days string drops the Days part and leaves only the action.
			if (this.days != null && !this.days.isEmpty()) {
				return "Action [" + getActionName(this.action) + "] Days [" + this.days + "]";
			} else {
				return "Action [" + getActionName(this.action) + "]";
			}
		}

		// isFirstDay is checked before isLastDay, so with both set the sentence reads First day.
		// With neither set, the day number is used.
		if (this.isFirstDay) {
			return "First day of " + typeStr + pmDay + iDay + ".";
		} else if (this.isLastDay) {
			return "Last day of " + typeStr + pmDay + iDay + ".";
		}

		return "Day [" + this.theNumberDay + "] of " + typeStr + pmDay + iDay + ".";
	}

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

		// A Year rule with day 10, no shift and interval 2 prints: Day [10] of year, and interval
		// [2] day(s).
		DateRule yearDR = new DateRule(DateRuleTypeEnum.Year);
		yearDR.setPlusOrMinusDay(0);
		yearDR.setInterval(2);
		yearDR.setTheNumberDay(10);

		System.out.println(yearDR);

	}
}
