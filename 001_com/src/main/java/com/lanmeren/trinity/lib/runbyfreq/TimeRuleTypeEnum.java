/*
 * Lists the job timing kinds; each has a display name returned by toString and a numeric string
 * code returned by getType.
 */
package com.lanmeren.trinity.lib.runbyfreq;

public enum TimeRuleTypeEnum {
	
	OneTime("One Time Job", "1"), 
	MultipleTime("Multiple Time Job", "2"), 
	ContinuousJob("Continuous Job", "3")
	;
	
	private String viewName;
	private String type;
	
	private TimeRuleTypeEnum(String viewName, String type){
		this.viewName = viewName;
		this.type = type;
	}
	
	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return viewName;
	}
	
	
}
