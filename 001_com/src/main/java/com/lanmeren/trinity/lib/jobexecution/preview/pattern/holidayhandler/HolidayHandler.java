package com.lanmeren.trinity.lib.jobexecution.preview.pattern.holidayhandler;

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
 * Maps a date to a neighbouring non-holiday date, or to null, according to action. Neighbours come
 * from the merged, sorted list of source dates and holidays.
 */
public class HolidayHandler implements IHolidayHandler {

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	private List<String> sourceDateList;
	private List<String> holidayList;
	private int action; // 0: skip, 1: move to the previous date, 2: move to the next date
	private Map<String, DateVO> dateMap = new HashMap<String, HolidayHandler.DateVO>();

	public HolidayHandler(List<String> sourceDateList, List<String> holidayList, int action) {
		if (sourceDateList != null)
			this.sourceDateList = new ArrayList<String>(sourceDateList);
		this.holidayList = holidayList;
		this.action = action;
		initDateMap();
	}

	// links each date to its neighbouring dates in the sorted list of source dates and holidays
	private void initDateMap() {
		if (sourceDateList == null || sourceDateList.size() == 0) {
			return;
		}
		dateMap = new HashMap<String, HolidayHandler.DateVO>();
		if (!(holidayList == null || holidayList.size() == 0)) {
			for (String holiday : holidayList) {
				if (!sourceDateList.contains(holiday))
					sourceDateList.add(holiday);
			}
		}
		// yyyyMMdd strings all have the same width, so string order equals date order.
		Collections.sort(sourceDateList);
		try {
			for (int i = 0; i < sourceDateList.size(); i++) {
				String key = sourceDateList.get(i);
				if (i == 0) {
					if (sourceDateList.size() == 1) { // single date
						dateMap.put(key, new DateVO(null, null));
					} else {
						DateVO datevo = new DateVO(null, sdf.parse(sourceDateList.get(i + 1)));
						dateMap.put(key, datevo);
					}
				} else if (i == sourceDateList.size() - 1) { // last date
					DateVO datevo = new DateVO(sdf.parse(sourceDateList.get(i - 1)), null);
					dateMap.put(key, datevo);
				} else {
					DateVO datevo = new DateVO(sdf.parse(sourceDateList.get(i - 1)),
							sdf.parse(sourceDateList.get(i + 1)));
					dateMap.put(key, datevo);
				}

			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isHoliday(Date date) {
		if (holidayList == null) {
			return false;
		}
		return holidayList.contains(sdf.format(date));
	}

	@Override
	public Date getActionDate(Date date) {
		// In this case the action moves by exactly one calendar day and does not check holidays.
		if (sourceDateList == null) { // without source dates every day is used
			return processAllDay(date);
		}
		if (0 == action) { // skip
			return null;
		} else if (1 == action) { // previous date
			// A date that is neither a source date nor a holiday has no entry and yields null.
			DateVO dateVO = dateMap.get(sdf.format(date));
			if (dateVO == null) {
				return null;
			}
			// Forward means earlier. The walk keeps stepping back past holidays and returns null
			// at the start of the list.
			return getForwardNotHoliday(dateVO.getForwardDate());
		} else if (2 == action) { // next date
			DateVO dateVO = dateMap.get(sdf.format(date));
			if (dateVO == null) {
				return null;
			}
			return getBackwardNotHoliday(dateVO.getBackwardDate());
		}
		// Unknown action values yield null here, while processAllDay returns the date unchanged.
		return null;
	}

	private Date getForwardNotHoliday(Date d) {
		if (d == null) {
			return null;
		}
		Date tempDate = d;
		while (isHoliday(tempDate)) {
			DateVO dateVO = dateMap.get(sdf.format(tempDate));
			if (dateVO == null) {
				return null;
			}
			tempDate = dateVO.getForwardDate();
			if (tempDate == null) {
				return null;
			}
		}
		return tempDate;
	}

	private Date getBackwardNotHoliday(Date d) {
		if (d == null) {
			return null;
		}
		Date tempDate = d;
		while (isHoliday(tempDate)) {
			DateVO dateVO = dateMap.get(sdf.format(tempDate));
			if (dateVO == null) {
				return null;
			}
			tempDate = dateVO.getBackwardDate();
			if (tempDate == null) {
				return null;
			}
		}
		return tempDate;
	}

	// used when sourceDateList is null
	private Date processAllDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if (0 == action) { // skip
			return null;
		} else if (1 == action) { // previous day
			cal.add(Calendar.DAY_OF_YEAR, -1);
		} else if (2 == action) { // next day
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return cal.getTime();
	}

	/**
	 * forwardDate is the previous date and backwardDate the next one in sorted order. Both are
	 * null at the ends.
	 */
	class DateVO {

		private Date forwardDate;
		private Date backwardDate;

		public DateVO(Date forwardDate, Date backwardDate) {
			this.forwardDate = forwardDate;
			this.backwardDate = backwardDate;
		}

		public Date getForwardDate() {
			return forwardDate;
		}

		public Date getBackwardDate() {
			return backwardDate;
		}

	}

}
