/*
 * Yields recurrence dates one per call, optionally limited by source date strings.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler;

import java.util.Date;
import java.util.List;

public interface IRecurrenceHandler {
	public Date getNextDate();
	public void setSourceDate(List<String> sDateList);
}
