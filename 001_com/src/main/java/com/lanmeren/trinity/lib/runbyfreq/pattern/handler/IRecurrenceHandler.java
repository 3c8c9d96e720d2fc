/*
 * Yields recurrence dates one per call, optionally limited to given date strings.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler;

import java.util.Date;
import java.util.List;

public interface IRecurrenceHandler {

	public Date getNextDate();

	public void setSourceDate(List<String> sourceDateList) ;
}
