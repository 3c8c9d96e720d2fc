/*
 * Lists three kinds of job timing, each with a display name and a numeric string code. getType
 * returns the code, and toString returns the display name instead of the constant name.
 */
package com.lanmeren.trinity.lib.jobexecution;

public enum TimeRuleTypeEnum {

	OneTime("One Time Job", "1"), 
	MultipleTime("Multiple Time Job", "2"), 
	ContinuousJob("Continuous Job", "3");

	private String viewName;
	private String type;

	TimeRuleTypeEnum(String viewName, String type) {
		this.viewName = viewName;
		this.type = type;
	}

	public String getType() {
		return this.type;
	}

	public String toString() {
		return this.viewName;
	}
}
