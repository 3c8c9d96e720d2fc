/*
 * Enumerates the period kinds a DateRule can target; each constant carries a lowercase key that
 * getName returns.
 */
package com.lanmeren.trinity.lib.runbyfreq;

public enum DateRuleTypeEnum {
	
	AllDay("allday"), 
	HalfYear("halfyear"), 
	Year("year"), 
	Month("month"), 
	Week("week"),
	Quarter("quarter"),
	Calendar_Week("calweek"),
	Calendar_Month("calmonth"),
	Calendar_Year("calyear");
	
	
	private String name;
	
	private DateRuleTypeEnum (String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
}
