package com.lanmeren.trinity.lib.jobexecution.preview.pattern.endhandler;

import java.util.Date;
import java.util.List;

/**
 * Decides for each candidate date whether to record it and whether iteration goes on.
 */
public interface IRecurrenceEndDateHandler {

	/** is can add the date to list
	 * 
	 * @param dateList is null, not add
	 * @param date
	 * @return	true - continue
	 * 			false - stop loop
	 */
	public abstract boolean canAdd(List<Date> dateList, Date date);
}
