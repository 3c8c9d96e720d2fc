/*
 * Lists the kinds of date rule, each with a lowercase code returned by getName, spelled the way
 * rule types are written in the rule data.
 */
package com.lanmeren.trinity.lib.jobexecution;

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
	
	DateRuleTypeEnum(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}

}
