package com.lanmeren.trinity.lib.runbyfreq.pattern;

import com.lanmeren.trinity.lib.runbyfreq.pattern.endhandler.IRecurrenceEndDateHandler;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.IRecurrenceHandler;
import com.lanmeren.trinity.lib.runbyfreq.pattern.holidayhandler.IHolidayHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Collects the dates a recurrence handler yields, moved by the holiday handler and bounded by the
 * end-date handler.
 */
public class Recurrence {

	private IRecurrenceEndDateHandler endDateHandler;
	private IRecurrenceHandler handler;
	private IHolidayHandler holidayHandler;

	private List<Date> dates = new ArrayList<Date>();
	private List<String> sourceDateList;

	public Recurrence(List<String> sourceDateList) {
		this.sourceDateList = sourceDateList;
	}

	public List<Date> getDate() {
		dates.clear();
		if (handler == null || endDateHandler == null) {
			return dates;
		}
		while (true) {
			Date date = handler.getNextDate();
			if (date == null) {
				break;
			}
			if (holidayHandler != null && holidayHandler.isHoliday(date)) {
				// The holiday action moves the date to a working day, or drops it (null).
				date = holidayHandler.getActionDate(date);
				if (date == null) {
					continue;
				}
			}
			// The end handler also answers true, without adding, for dates before the start.
			if (!endDateHandler.canAdd(dates, date)) {
				break;
			}
		}
		return dates;
	}

	public void setEndDateHandler(IRecurrenceEndDateHandler endDateHandler) {
		this.endDateHandler = endDateHandler;
	}

	public void setHandler(IRecurrenceHandler handler) {
		this.handler = handler;
		handler.setSourceDate(sourceDateList);
	}

	public void setHolidayHandler(IHolidayHandler holidayHandler) {
		this.holidayHandler = holidayHandler;
	}
}
