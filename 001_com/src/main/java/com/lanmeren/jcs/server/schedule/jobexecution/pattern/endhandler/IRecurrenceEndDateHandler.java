/*
 * Adds a date to the list when it is in range; the result says whether generation continues.
 */
package com.lanmeren.jcs.server.schedule.jobexecution.pattern.endhandler;

import java.util.Date;
import java.util.List;

public interface IRecurrenceEndDateHandler {
	
	//常规日期
	boolean addIfInRange(List dates,Date date);

}
