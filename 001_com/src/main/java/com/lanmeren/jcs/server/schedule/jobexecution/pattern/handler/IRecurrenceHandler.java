package com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler;

import java.util.Date;
import java.util.List;

/**
 * Interface for generating recurrence dates.
 */
public interface IRecurrenceHandler {

	/**
	 * This methods returns the next date (i.e., the next occurrence date).
	 *
	 * @return The next date or null if there is no next date.
	 */
	public Date nextDate();

	/**
	 * Sets the list of day strings that constrains the generated dates.
	 * @param days list of days
	 */
	public void setDates(List days);

}
