/*
 * Resolves a date to a replacement according to action: 0 gives none, 1 the nearest earlier
 * non-holiday entry, 2 the nearest later one. Holidays are merged into a copy of the source date
 * list, which is sorted and indexed in dateMap so each entry knows its earlier and later
 * neighbours. getActionDate then walks those links past consecutive holidays. With no source list,
 * the replacement is simply one calendar day before or after.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.holidayhandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HolidayHandler implements IHolidayHandler {
	private int action;
	private List<String> holidayList;
	private List<String> sourceDateList;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Keyed by yyyyMMdd string and built once in the constructor, while isHoliday reads
	 * holidayList directly.
	 */
	private Map<String, DateVO> dateMap = new HashMap<>();

	public HolidayHandler(List<String> sourceDateList, List<String> holidayList, int action) {
		if (sourceDateList != null) {
			// Copied because holidays are appended to it below, which must not alter the caller's
			// list.
			this.sourceDateList = new ArrayList<>(sourceDateList);
		}
		this.holidayList = holidayList;
		this.action = action;
		initDateMap();
	}

	private void initDateMap() {
		// With an empty or absent list, dateMap stays empty, so actions 1 and 2 in getActionDate
		// return null for a non-null empty list.
		if (sourceDateList == null || sourceDateList.size() == 0) {
			return;
		}
		if (holidayList != null && holidayList.size() != 0) {
			for (String holiday : holidayList) {
				if (!sourceDateList.contains(holiday)) {
					sourceDateList.add(holiday);
				}
			}
		}
		// yyyyMMdd strings sort in calendar order, so neighbours in the list are neighbours in
		// time.
		Collections.sort(sourceDateList);
		try {
			for (int i = 0; i < sourceDateList.size(); i++) {
				String key = sourceDateList.get(i);
				// Each entry stores its predecessor as forwardDate and its successor as
				// backwardDate, null at either end; for sorted entries A, B, C, B maps to (A, C).
				if (i == 0) {
					if (sourceDateList.size() == 1) {
						dateMap.put(key, new DateVO(null, null));
					} else {
						DateVO datevo = new DateVO(null, sdf.parse(sourceDateList.get(i + 1)));
						dateMap.put(key, datevo);
					}
				} else if (i == sourceDateList.size() - 1) {
					DateVO datevo = new DateVO(sdf.parse(sourceDateList.get(i - 1)), null);
					dateMap.put(key, datevo);
				} else {
					DateVO datevo = new DateVO(sdf.parse(sourceDateList.get(i - 1)), sdf.parse(sourceDateList.get(i + 1)));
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
		// A missing list means every day counts, so no neighbour table is consulted.
		if (sourceDateList == null) {
			// SourceDate 为空
			return processAllDay(date);
		}
		if (0 == action) {
			/* 无效日期 直接返回null */
			return null;
		} else if (1 == action) {
			/* 前方非假日的第一天 */
			DateVO dateVO = dateMap.get(sdf.format(date));
			// Dates absent from the merged list have no neighbours to fall back on.
			if (dateVO == null) {
				return null;
			}
			return getForwardNotHoliday(dateVO.getForwardDate());
		} else if (2 == action) {
			/* 后方非假日的第一天 */
			DateVO dateVO = dateMap.get(sdf.format(date));
			if (dateVO == null) {
				return null;
			}
			return getBackwardNotHoliday(dateVO.getBackwardDate());
		}
		return null;
	}

	private Date getForwardNotHoliday(Date d) {
		if (d == null) {
			return null;
		}
		Date tempDate = d;
		// Follows predecessor links while they are holidays; for sorted entries A, H1, H2 with H1
		// a holiday, action 1 from H2 starts at H1 and moves on to A. It gives null if the chain
		// runs off the list's start.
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
		// Same walk over successor links, giving null past the list's last entry.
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

	private Date processAllDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if (0 == action) {
			/* 无效日期 直接返回null */
			return null;
		} else if (1 == action) {
			/* 前方非假日的第一天 */
			cal.add(Calendar.DAY_OF_YEAR, -1);
		} else if (2 == action) {
			/* 后方非假日的第一天 */
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		// An action other than 0, 1 or 2 leaves the date unchanged.
		return cal.getTime();
	}

	class DateVO {
		private Date forwardDate;
		private Date backwardDate;

		public DateVO(Date forwardDate, Date backwardDate) {
			super();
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
