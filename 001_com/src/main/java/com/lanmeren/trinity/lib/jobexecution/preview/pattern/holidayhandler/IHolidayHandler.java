package com.lanmeren.trinity.lib.jobexecution.preview.pattern.holidayhandler;

import java.util.Date;

public interface IHolidayHandler {

	/**
	 * judge isHoliday
	 * 
	 * @param date
	 * @return boolean
	 */
	public boolean isHoliday(Date date);

	/**
	 * Returns the date to use instead of the given date, or null to skip it.
	 */
	public Date getActionDate(Date date);
	
}
