package com.lanmeren.jcs.server.schedule.jobexecution.pattern;

import com.lanmeren.jcs.server.schedule.jobexecution.pattern.endhandler.IRecurrenceEndDateHandler;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.IRecurrenceHandler;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.holidayhandler.IHolidayHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Filter and generate a list of dates for a rule.
 */
public class Recurrence {

	private IRecurrenceEndDateHandler endDateHandler;
	private IRecurrenceHandler recurrenceHandler;
	private IHolidayHandler holidayHandler;

	private List dates;
	private List dateStrings;

	public Recurrence(List dateStrings) {
		this.dates = new ArrayList();
		this.dateStrings = dateStrings;
	}

	/**
	 * Without an end-date handler nothing is added, and generation stops at the first date.
	 */
	private boolean tryAdd(Date date) {
		if (null == endDateHandler) {
			return false;
		}

		if (endDateHandler.addIfInRange(dates, date)) {
			return true;
		}

		return false;
	}

	/**
	 * @return The list of generated dates
	 */
	public List getDates() {
		// Each call runs generation again and appends whatever the handler still yields to the
		// same list.
		generate();
		return this.dates;
	}

	/**
	 * Generate dates and populate the list with them as long as there is no
	 * reason to stop.
	 */
	private void generate() {
		if (null == recurrenceHandler)
			return;
		while (true) {
			Date date = recurrenceHandler.nextDate();

			if (null == date) {
				break; // finished
			}

			if (null != holidayHandler && holidayHandler.isHoliday(date)) {
				// A null adjusted date drops this occurrence, and generation carries on with the
				// next one.
				date = holidayHandler.getAdjustedDate(date);

				if (date == null) {
					// The date is removed
					continue;
				}
			}

			// The end handler may return true without adding a date, for example for dates before
			// the start. Only false stops the loop.
			if (!tryAdd(date)) {
				break; // finished
			}
		}
	}

	public void setEndDateHandler(IRecurrenceEndDateHandler endDateHandler) {
		this.endDateHandler = endDateHandler;
	}

	public void setRecurrenceHandler(
			IRecurrenceHandler recurrenceHandler) {
		this.recurrenceHandler = recurrenceHandler;

		// The handler must receive the day list before nextDate() runs, because its end date and
		// filtering depend on it.
		this.dates.clear(); // clear the list
		// pass the list of dates contained in the rule to the filter
		recurrenceHandler.setDates(dateStrings);
	}

	public void setHolidayHandler(IHolidayHandler holidayHandler) {
		this.holidayHandler = holidayHandler;
	}

	// The date rule handler hands the three handlers in through one name.
	public void addHandler(IRecurrenceHandler recurrenceHandler) {
		setRecurrenceHandler(recurrenceHandler);
	}

	public void addHandler(IRecurrenceEndDateHandler endDateHandler) {
		setEndDateHandler(endDateHandler);
	}

	public void addHandler(IHolidayHandler holidayHandler) {
		setHolidayHandler(holidayHandler);
	}

	public List getOccurrences() {
		return getDates();
	}
}
