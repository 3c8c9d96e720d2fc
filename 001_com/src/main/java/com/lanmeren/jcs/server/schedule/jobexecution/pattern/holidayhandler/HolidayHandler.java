package com.lanmeren.jcs.server.schedule.jobexecution.pattern.holidayhandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adjusts a date by mode. 0 gives null, 1 the previous neighbour and 2 the next neighbour in the
 * sorted list of dates and holidays, skipping holidays.
 */
public class HolidayHandler implements IHolidayHandler {
	private List dates;
	private List holidays;
	private int mode;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	private Map dateVoMap = new HashMap();

	public HolidayHandler(List dates, List holidays, int mode) {
		// Copied so that adding holidays and sorting leave the caller's list unchanged.
		if (dates != null)
			this.dates = new ArrayList(dates);
		this.holidays = holidays;
		this.mode = mode;

		buildDateVoMap();
	}

	private void buildDateVoMap() {
		// With no dates, dateVoMap stays empty.
		if ((dates == null) || (dates.size() == 0))
			return;

		// Holidays are merged in so each entry's neighbours include holidays. The workday search
		// then walks past them.
		if ((holidays != null) && (holidays.size() != 0))
			for (Object holiday : holidays)
				if (!dates.contains(holiday))
					dates.add(holiday);

		// String order equals date order for yyyyMMdd text, e.g. "20140109" < "20140213".
		Collections.sort(dates);
		try {
			for (int i = 0; i < dates.size(); ++i) {
				String day = (String) dates.get(i);
				// The first entry has no previous, the last no next, and a single entry has
				// neither.
				if (i == 0) {
					if (dates.size() == 1) {
						dateVoMap.put(day, new DateVO(null, null));
					} else {
						DateVO dateVO = new DateVO(null, this.dateFormat
								.parse((String) dates.get(i + 1)));
						dateVoMap.put(day, dateVO);
					}

				} else if (i == dates.size() - 1) {
					DateVO dateVO = new DateVO(this.dateFormat.parse((String) dates
							.get(i - 1)), null);
					dateVoMap.put(day, dateVO);
				} else {
					DateVO dateVO = new DateVO(this.dateFormat.parse((String) dates
							.get(i - 1)), this.dateFormat
							.parse((String) dates.get(i + 1)));
					dateVoMap.put(day, dateVO);
				}
			}
		} catch (ParseException e) {
			// A parse failure ends the loop. Only entries before the failing index are mapped.
			e.printStackTrace();
		}
	}

	@Override
	public boolean isHoliday(Date date) {
		if (holidays == null)
			return false;

		// Compared as yyyyMMdd text, so the time of day is ignored.
		return holidays.contains(dateFormat.format(date));
	}

	@Override
	public Date getAdjustedDate(Date date) {
		// Without a dates list the shift is one calendar day.
		if (dates == null) {
			Date adjustedDate = shiftByDays(date);
			return adjustedDate;
		}

		if (0 == mode) {
			return null;
		}

		Date theDate;
		if (1 == mode) {
			DateVO dateVO = (DateVO) dateVoMap.get(dateFormat.format(date));
			// A date that is in neither list cannot be adjusted.
			if (dateVO == null)
				return null;

			Date previous = dateVO.getPrevious();
			// Take the neighbour, then keep stepping while it is a holiday. Null when the list
			// runs out.
			theDate = findPreviousWorkday(previous);

			return theDate;
		}

		if (2 == mode) {
			DateVO dateVO = (DateVO) dateVoMap.get(dateFormat.format(date));
			if (dateVO == null)
				return null;

			Date next = dateVO.getNext();
			theDate = findNextWorkday(next);
			return theDate;
		}
		return null;
	}

	private Date findPreviousWorkday(Date from) {
		if (from == null)
			return null;

		Date previous = from;

		while (isHoliday(previous)) {
			DateVO dateVO = (DateVO) dateVoMap.get(dateFormat.format(previous));
			if (dateVO == null)
				return null;
			previous = dateVO.getPrevious();
			if (previous == null)
				return null;
		}

		return previous;
	}

	private Date findNextWorkday(Date from) {
		if (from == null)
			return null;

		Date next = from;

		while (isHoliday(next)) {
			DateVO dateVO = (DateVO) dateVoMap.get(dateFormat.format(next));
			if (dateVO == null)
				return null;
			next = dateVO.getNext();
			if (next == null)
				return null;
		}

		return next;
	}

	/**
	 * Mode 1 goes one day back, mode 2 one day forward, mode 0 gives null. Any other mode keeps
	 * the same instant.
	 */
	private Date shiftByDays(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		if (0 == mode) {
			return null;
		}

		if (1 == mode)
			calendar.add(Calendar.DAY_OF_YEAR, -1);
		else if (2 == mode) {
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		return calendar.getTime();
	}
}
