/*
 * Builds a month-by-month calendar of task run dates and times. It works either from numbered date
 * rules (initData) or from frequency rows with YearNum, MonthNum, DayNum, WeekdayNum, Hour and
 * Minute values (initDataForFrequency). Both entry points cut the online and offline times to
 * midnight, call initDateMap to rebuild empty day slots for every month touched, and collect
 * matching dates as yyyyMMdd strings from a Recurrence driven by a chosen IRecurrenceHandler. They
 * then call addDateInDateMap to attach time-of-day lists to those days. Callers read the result
 * through getMonthData and getRuleForTooltip, and free it with clear or destory.
 */
package com.lanmeren.trinity.lib.runbyfreq;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Recurrence;
import com.lanmeren.trinity.lib.runbyfreq.pattern.endhandler.EndDateHandler;
import com.lanmeren.trinity.lib.runbyfreq.pattern.endhandler.IRecurrenceEndDateHandler;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.AllDayHandler;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.IRecurrenceHandler;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.calendar.CalendarMonthHandler;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.calendar.CalendarWeekHandler;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.calendar.CalendarYearHandler;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.frequency.DailyHandler;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.frequency.ManuallyEditHandler;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.frequency.MonthlyHandler;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.frequency.WeeklyHandler;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.halfyear.HalfYearlyHandlerFirstDay;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.halfyear.HalfYearlyHandlerLastDay;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.halfyear.HalfYearlyHandlerTheDay;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.monthly.MonthlyHandlerFirstDay;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.monthly.MonthlyHandlerLastDay;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.monthly.MonthlyHandlerTheDay;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.quarter.QuarterHandlerFirstDay;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.quarter.QuarterHandlerLastDay;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.quarter.QuarterHandlerTheDay;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.weekly.WeeklyHandlerFirstDay;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.weekly.WeeklyHandlerLastDay;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.weekly.WeeklyHandlerTheDay;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.yearly.YearlyHandlerFirstDay;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.yearly.YearlyHandlerLastDay;
import com.lanmeren.trinity.lib.runbyfreq.pattern.handler.yearly.YearlyHandlerTheDay;
import com.lanmeren.trinity.lib.runbyfreq.pattern.holidayhandler.HolidayHandler;
import com.lanmeren.trinity.lib.runbyfreq.pattern.holidayhandler.IHolidayHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Each init call replaces dateMap and tooltipMap, so an instance only ever holds the result of its
 * most recent initialisation.
 */
public class DateSchemeUtil {

	/*
	 * key: yyyyMM
	 * value: map key:day of number e.g. 1,2,3 and so on. value:DateTaskBean
	 */
	private Map<String, Map<Integer, DateTaskBean>> dateMap;
	/**
	 * Maps a yyyyMMdd date string to the date rules that produced it. Only initData's rule path
	 * fills it, and each rule appears once per date.
	 */
	private Map<String, List<DateRule>> tooltipMap;
	/**
	 * Working list of candidate yyyyMMdd dates for initData. It is cleared at the start of each
	 * call and handed to every Recurrence and HolidayHandler built there.
	 */
	List<String> sourceDateList = new ArrayList<String>();
	/**
	 * Shared by every parse and format in the class. SimpleDateFormat is not synchronized, so one
	 * instance should be used by one thread at a time.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Computes the dates of the given date rules and time rules.
	 * 
	 * @param sourceData
	 *            in, dates with keys YearNum, MonthNum and DayNum
	 * @param isSelected
	 *            in, true: use the dates of sourceData, false: use every date
	 *            in range except the dates of sourceData
	 * @param isAllDay
	 *            in, date rule for showing all day
	 * @param dateRuleList
	 *            in, date rules
	 * @param timeRuleType
	 *            in, time rule type: No Time, One Time , Multiple Times ,
	 *            Continuous Job
	 * @param timeRuleList
	 *            in, time rules relative with timeRuleType
	 * @param onlineTime
	 *            in, start of the date range
	 * @param offlineTime
	 *            in, end of the date range
	 * @param holidayList
	 *            in, holidays
	 * @param holidayAction
	 *            in, action taken on holidays
	 * @param isRunByFreq
	 *            in, if true: the start of year, half year, month, week and
	 *            quarter rules is moved to the first day of the period
	 */
	public void initData(Vector<Map<String, Object>> sourceData, boolean isSelected, boolean isAllDay, List<DateRule> dateRuleList, TimeRuleTypeEnum timeRuleType, List<String> timeRuleList, Date onlineTime, Date offlineTime, List<String> holidayList,
			int holidayAction, boolean isRunByFreq) {
		// generate all dates by online and offline time
		sourceDateList.clear();

		// Formatting with the yyyyMMdd pattern and parsing back drops the time of day. The window
		// bounds therefore become local midnights, and the millisecond comparisons below work on
		// whole days.
		Date startTime = null;
		Date endTime = null;

		try {
			startTime = sdf.parse(sdf.format(onlineTime));
		} catch (ParseException e1) {
		}
		try {
			endTime = sdf.parse(sdf.format(offlineTime));
		} catch (ParseException e1) {
		}

		// Must run before tooltipMap is touched below, because initDateMap creates a fresh
		// tooltipMap along with dateMap.
		initDateMap(startTime, endTime);

		// set sourceDateList
		if (isSelected) { // given dates
			// Each row becomes a zero-padded key. For example, YearNum 2024, MonthNum 3 and DayNum
			// 5 give "20240305", which matches the sdf format used for comparisons elsewhere.
			for (Map<String, Object> map : sourceData) {
				String year = "" + (Integer) map.get("YearNum");
				String month = "" + (Integer) map.get("MonthNum");
				String day = "" + (Integer) map.get("DayNum");
				if (month.length() == 1) {
					month = "0" + month;
				}
				if (day.length() == 1) {
					day = "0" + day;
				}
				String d = year + month + day;
				sourceDateList.add(d);
			}
		} else { // all dates in range except the given ones

			// The given rows are keyed the same way as in the selected branch. Here they act as an
			// exclusion list.
			List<String> tempList = new ArrayList<String>();
			for (Map<String, Object> map : sourceData) {
				String year = "" + (Integer) map.get("YearNum");
				String month = "" + (Integer) map.get("MonthNum");
				String day = "" + (Integer) map.get("DayNum");
				if (month.length() == 1) {
					month = "0" + month;
				}
				if (day.length() == 1) {
					day = "0" + day;
				}
				String d = year + month + day;
				tempList.add(d);
			}

			// collect every date in range that is not given
			Calendar c = Calendar.getInstance();
			// Walks one day at a time from startTime to endTime inclusive. Every day not in
			// tempList becomes a candidate, so an empty sourceData yields every day in the window.
			c.setTime(startTime);
			while (c.getTime().getTime() <= endTime.getTime()) {
				String strDate = sdf.format(c.getTime());
				if (!tempList.contains(strDate)) {
					sourceDateList.add(strDate);
				}

				c.add(Calendar.DATE, 1);
			}

		}

		// A set, so a date produced by several rules is stored once when times are attached.
		Set<String> dateSet = new HashSet<String>();

		// In the all-day case, dateRuleList is ignored and no tooltip entries are recorded. The
		// whole window [startTime, endTime] is passed to the end-date handler.
		if (isAllDay) {
			Recurrence rec = new Recurrence(sourceDateList);
			IRecurrenceHandler handler = new AllDayHandler(startTime);
			IRecurrenceEndDateHandler endHandler = new EndDateHandler(startTime, endTime);
			IHolidayHandler holidayHandler = new HolidayHandler(sourceDateList, holidayList, holidayAction);
			rec.setHandler(handler);
			rec.setEndDateHandler(endHandler);
			rec.setHolidayHandler(holidayHandler);

			List<Date> dl = rec.getDate();

			for (Date d : dl) {
				String strD = sdf.format(d);

				dateSet.add(strD);
			}
		} else {
			// map < date string, List<Date rule> >

			Calendar c = Calendar.getInstance();

			// Rules are numbered from 1 in list order. setSeq writes that number into the caller's
			// DateRule objects, and getRuleForTooltip later prints it.
			int seq = 1;

			for (DateRule dr : dateRuleList) {
				dr.setSeq(seq++);

				// The signed day offset widens the end-date window on one side only. For example,
				// with plus = -3 and a start of Jan 10, the window starts Jan 7. With plus = 2 and
				// an end of Mar 31, it ends Apr 2. A zero offset leaves the window unchanged.
				Integer plus = dr.getPlusOrMinusDay();

				// compute range start and end date of date rule
				Date rangeStartDate = null;
				Date rangeEndDate = null;

				if (plus < 0) {
					c.setTime(startTime);
					c.add(Calendar.DATE, plus);
					rangeStartDate = c.getTime();
				} else {
					rangeStartDate = startTime;
				}

				if (plus > 0) {
					c.setTime(endTime);
					c.add(Calendar.DATE, plus);
					rangeEndDate = c.getTime();

				} else {
					rangeEndDate = endTime;
				}
				// Each rule gets its own Recurrence and HolidayHandler over the same candidate
				// list, so rules do not affect one another's results.
				Recurrence rec = new Recurrence(sourceDateList);
				// getHandler receives the unshifted startTime, so the pattern is anchored to the
				// selection start while only the end-date window moves by plus.
				IRecurrenceHandler handler = getHandler(dr, startTime, isRunByFreq);
				IRecurrenceEndDateHandler endHandler = new EndDateHandler(rangeStartDate, rangeEndDate);
				IHolidayHandler holidayHandler = new HolidayHandler(sourceDateList, holidayList, holidayAction);
				rec.setHandler(handler);
				rec.setEndDateHandler(endHandler);
				rec.setHolidayHandler(holidayHandler);

				List<Date> dl = rec.getDate();

				for (Date d : dl) {
					String strD = sdf.format(d);
					dateSet.add(strD);

					// Records which rules hit each date. contains relies on DateRule.equals, so a
					// rule is listed once even if a date is produced twice.
					List<DateRule> drList = tooltipMap.get(strD);
					if (drList == null) {
						drList = new ArrayList<DateRule>();
						tooltipMap.put(strD, drList);
					}
					if (!drList.contains(dr)) {
						drList.add(dr);
					}
				}

			}
		}

		// The same time list is attached to every date from every rule. Time rules are not per
		// date rule.
		List<TimeIntervalBean> timeList = getInitTime(timeRuleType, timeRuleList);

		// Dates outside the months set up by initDateMap are skipped here. Dates inside those
		// months are kept, even when a positive plus pushed them past endTime.
		addDateInDateMap(dateSet, timeList);
	}

	/**
	 * for task by frequency, set tips data
	 * 
	 * @param byWCalendar
	 *            null and "0": default
	 */
	public void initDataForFrequency(Vector<Map<String, Object>> sourceData, String manuallyEdit, String byWCalendar, Date onlineTime, Date offlineTime) {
		// generate all dates by online and offline time
		if (sourceData.size() == 0) {
			// With no rows, the method returns before initDateMap, so dateMap and tooltipMap keep
			// whatever an earlier call left in them.
			return;
		}
		// This local list shadows the sourceDateList field, so initDataForFrequency leaves the
		// field untouched.
		List<String> sourceDateList = new ArrayList<String>();
		Date startTime = null;
		Date endTime = null;

		// Without an online time, the window starts on the first day of the current month, at
		// midnight.
		if (onlineTime == null) {
			Calendar c = Calendar.getInstance();
			// set first day at this month to startTime
			try {
				// Round-tripping through sdf strips the current time of day before the day of
				// month is set to 1.
				c.setTime(sdf.parse(sdf.format(new Date())));
				c.set(Calendar.DAY_OF_MONTH, 1);
				startTime = c.getTime();
			} catch (ParseException e1) {
			}

		} else {
			try {
				startTime = sdf.parse(sdf.format(onlineTime));
			} catch (ParseException e1) {
			}
		}
		// Without an offline time, the window ends on the last day of the same month one year
		// later. For example, start 2024-03-01 becomes 2025-03-01, then 2025-04-01, and stepping
		// back one day gives 2025-03-31.
		if (offlineTime == null) {
			Calendar c = Calendar.getInstance();
			// set end day at next year last day of this month to endTime
			c.setTime(startTime);
			c.add(Calendar.YEAR, 1);
			c.add(Calendar.MONTH, 1);
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.add(Calendar.DAY_OF_MONTH, -1);
			endTime = c.getTime();
		} else {
			try {
				endTime = sdf.parse(sdf.format(offlineTime));
			} catch (ParseException e1) {
			}
		}

		// In this method, only the explicit-date branch and the handler results add to dateSet.
		// The manual-edit branch builds its own set for each row.
		Set<String> dateSet = new HashSet<String>();

		// set sourceDateList
		Calendar c = Calendar.getInstance();
		// Builds every day in the window as a zero-padded yyyyMMdd candidate. No rows are excluded
		// and no holiday handler is used here.
		c.setTime(startTime);
		while (c.getTime().getTime() <= endTime.getTime()) {
			String year = "" + c.get(Calendar.YEAR);
			String month = "" + (c.get(Calendar.MONTH) + 1);
			String day = "" + c.get(Calendar.DAY_OF_MONTH);
			if (month.length() == 1) {
				month = "0" + month;
			}
			if (day.length() == 1) {
				day = "0" + day;
			}
			String d = year + month + day;
			sourceDateList.add(d);

			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		// The first row alone decides which pattern applies. A value of -1 in YearNum, MonthNum,
		// DayNum or WeekdayNum means that field is not fixed.
		Map<String, Object> checkData = sourceData.get(0);
		Integer yearNum = (Integer) checkData.get("YearNum");
		Integer monthNum = (Integer) checkData.get("MonthNum");
		Integer dayNum = (Integer) checkData.get("DayNum");
		Integer weekdayNum = (Integer) checkData.get("WeekdayNum");
		Integer hour = 0;
		Integer minute = 0;

		// One Recurrence and one end-date handler are shared by every handler set below. Only the
		// handler is swapped between rows.
		Recurrence rec = new Recurrence(sourceDateList);
		IRecurrenceHandler handler = null;
		IRecurrenceEndDateHandler endHandler = new EndDateHandler(startTime, endTime);

		// Rebuilds dateMap and tooltipMap from scratch. tooltipMap stays empty on this path
		// because no date rules are involved.
		initDateMap(startTime, endTime);
		// Manual edit "1" treats each row as its own pattern. Each row's dates receive only that
		// row's times, and a date hit by several rows gets addTimeList called once per row on the
		// same bean.
		if ("1".equals(manuallyEdit)) {
			for (Map<String, Object> dataMap : sourceData) {

				List<TimeIntervalBean> timeList = new ArrayList<TimeIntervalBean>();

				yearNum = (Integer) dataMap.get("YearNum");
				monthNum = (Integer) dataMap.get("MonthNum");
				dayNum = (Integer) dataMap.get("DayNum");
				weekdayNum = (Integer) dataMap.get("WeekdayNum");
				hour = (Integer) dataMap.get("Hour"); // -1 means every hour
				minute = (Integer) dataMap.get("Minute");
				handler = new ManuallyEditHandler(startTime, yearNum, monthNum, dayNum, weekdayNum);
				rec.setHandler(handler);
				rec.setEndDateHandler(endHandler);
				List<Date> dl = rec.getDate();

				// Hour -1 expands to 24 entries, one per hour from 0 to 23, each at the given
				// minute.
				if (hour == -1) {
					timeList.addAll(get24HourTIB(minute));
				} else {
					timeList.add(getTIB(hour, minute));
				}

				dateSet = new HashSet<String>();
				for (Date d : dl) {
					dateSet.add(sdf.format(d));
				}
				addDateInDateMap(dateSet, timeList);
			}
		} else {
			// manuallyEdit is not "1" here
			List<TimeIntervalBean> timeList = new ArrayList<TimeIntervalBean>();
			// Holds "hour,minute" strings so that the same time listed on several rows is only
			// added once. For example, two rows with Hour 9 and Minute 30 produce a single "9,30"
			// entry.
			List<String> timeKey = new ArrayList<String>();

			// Explicit dates are used when manuallyEdit is "2", when byWCalendar is "1", or when
			// the first row has a full date and no weekday. In that case, no Recurrence handler is
			// set.
			if ("2".equals(manuallyEdit) || "1".equals(byWCalendar)
					|| (yearNum != -1 && monthNum != -1 && dayNum != -1 && weekdayNum == -1)) {
				// manuallyEdit is "2", byWCalendar is "1" or a full date is
				// given: use the listed dates
				boolean isFirst = true;
				for (Map<String, Object> dataMap : sourceData) {
					if (isFirst) {
						yearNum = (Integer) dataMap.get("YearNum");
						monthNum = (Integer) dataMap.get("MonthNum");
						dayNum = (Integer) dataMap.get("DayNum");
						isFirst = false;
					} else {
						yearNum = (Integer) dataMap.get("YearNum");
						monthNum = (Integer) dataMap.get("MonthNum");
						dayNum = (Integer) dataMap.get("DayNum");
					}
					// Rows lacking any of the three date fields are skipped. Dates that fail to
					// parse or fall outside [startTime, endTime] are silently dropped.
					if (yearNum != null && monthNum != null && dayNum != null) {
						String st = "";
						st += yearNum;
						st += (monthNum < 10 ? "0" : "");
						st += monthNum;
						st += (dayNum < 10 ? "0" : "");
						st += dayNum;
						try {
							Date d = sdf.parse(st);
							if (startTime.getTime() <= d.getTime() && d.getTime() <= endTime.getTime()) {
								dateSet.add(st);
							}
						} catch (ParseException e) {
						}
					}
				}
			} else {
				// All four fields set to -1 on the first row means every day in the window.
				if (yearNum == -1 && monthNum == -1 && dayNum == -1 && weekdayNum == -1) {
					handler = new DailyHandler(startTime);
				} else if (yearNum == -1 && monthNum == -1 && dayNum == -1 && weekdayNum != -1) {
					// day_of_week : 1 = SUNDAY, 2 = MONDAY, 3 = TUESDAY... 7 =
					// Saturday
					List<Integer> daysList = new ArrayList<Integer>();
					// WeekdayNum is shifted by one to Calendar's numbering (1 = Sunday), so a
					// stored 0 becomes Sunday. Duplicates are ignored.
					for (Map<String, Object> dataMap : sourceData) {
						weekdayNum = (Integer) dataMap.get("WeekdayNum");
						if (!daysList.contains(weekdayNum + 1)) {
							daysList.add(weekdayNum + 1);
						}
					}
					handler = new WeeklyHandler(startTime, daysList);
				} else if (yearNum == -1 && monthNum == -1 && dayNum != -1 && weekdayNum == -1) {
					// Only DayNum is fixed, so the distinct day numbers across all rows form a
					// monthly pattern.
					List<Integer> daysList = new ArrayList<Integer>();
					for (Map<String, Object> dataMap : sourceData) {
						dayNum = (Integer) dataMap.get("DayNum");
						if (!daysList.contains(dayNum)) {
							daysList.add(dayNum);
						}
					}
					// Any other combination of -1 fields leaves handler null. In that case, no
					// dates are produced and addDateInDateMap below has nothing to mark.
					handler = new MonthlyHandler(startTime, daysList);
				}
			}

			// Times are gathered from all rows, not just the first. Rows missing Hour or Minute
			// add no time.
			for (Map<String, Object> dataMap : sourceData) {
				hour = (Integer) dataMap.get("Hour"); // -1 means every hour
				minute = (Integer) dataMap.get("Minute");
				if (hour != null && minute != null && !timeKey.contains(hour + "," + minute)) {
					timeKey.add(hour + "," + minute);
					if (hour == -1) {
						timeList.addAll(get24HourTIB(minute));
					} else {
						timeList.add(getTIB(hour, minute));
					}

				}
			}
			// Unlike initData, this path sets no holiday handler on the Recurrence.
			if (handler != null) {
				rec.setHandler(handler);
				rec.setEndDateHandler(endHandler);
				List<Date> dl = rec.getDate();

				for (Date d : dl) {
					dateSet.add(sdf.format(d));
				}
			}
			// Every date in the set, whether listed or produced by the handler, gets the full
			// combined time list.
			addDateInDateMap(dateSet, timeList);

		}

	}

	@SuppressWarnings("unused")
	private int getMaxYear(Vector<Map<String, Object>> sourceData) {
		int ret = 0;
		for (Map<String, Object> data : sourceData) {
			Integer year = (Integer) data.get("YearNum");
			if (year > ret) {
				ret = year;
			}
		}
		return ret;
	}

	/**
	 * key yyyyMM
	 * 
	 * @param yearMonth
	 *            in, specified date ym
	 * @return month data key day of number, e.g. 1,2,3...31 value
	 *         DateTaskBean contains date & time list
	 */
	public Map<Integer, DateTaskBean> getMonthData(String yearMonth) {
		// Null until an init method has run, and again after destory. After clear, any key returns
		// null.
		if (dateMap == null) {
			return null;
		}

		return dateMap.get(yearMonth);
	}

	/**
	 * Fills each month from the first of startTime's month to the last of endTime's month with day
	 * keys 1..n mapped to null. For example, 2024-01-15 to 2024-02-10 gives "202401" with 1..31
	 * and "202402" with 1..29.
	 */
	private void initDateMap(Date startTime, Date endTime) {
		dateMap = new HashMap<String, Map<Integer, DateTaskBean>>();
		tooltipMap = new HashMap<String, List<DateRule>>();
		Calendar sc = Calendar.getInstance();
		sc.setTime(startTime);
		// Starting on day 1 makes count match the day of month. count restarts at 1 whenever a new
		// yyyyMM key appears.
		sc.set(Calendar.DAY_OF_MONTH, 1);

		Calendar ec = Calendar.getInstance();
		ec.setTime(endTime);
		// Moving forward a month, setting day 1 and stepping back one day lands on the last day of
		// endTime's month. This works whatever the month's length.
		ec.add(Calendar.MONTH, 1);
		ec.set(Calendar.DAY_OF_MONTH, 1);
		ec.add(Calendar.DATE, -1);

		int count = 1;
		while (sc.getTime().getTime() <= ec.getTime().getTime()) {
			String strDate = sdf.format(sc.getTime());
			String ym = strDate.substring(0, 6);
			Map<Integer, DateTaskBean> dMap = dateMap.get(ym);
			if (dMap == null) {
				dMap = new LinkedHashMap<Integer, DateTaskBean>();
				// LinkedHashMap keeps the days in insertion order, so iterating a month yields
				// days 1..n in sequence.
				count = 1;
				dateMap.put(ym, dMap);
			}
			// Null values mark days that exist in the calendar but have no task yet.
			// addDateInDateMap replaces them with beans.
			dMap.put(count, null);

			count++;
			sc.add(Calendar.DATE, 1);
		}

	}

	/**
	 * Splits each yyyyMMdd string into the month key and day number, creates the DateTaskBean on
	 * first use, and appends the time list.
	 */
	private void addDateInDateMap(Set<String> dateSet, List<TimeIntervalBean> timeList) {
		for (String strDate : dateSet) {

			String ym = strDate.substring(0, 6);
			String strDay = strDate.substring(6, 8);
			Integer day = Integer.valueOf(strDay);

			Map<Integer, DateTaskBean> dMap = dateMap.get(ym);
			// Dates whose month was not created by initDateMap are dropped rather than creating
			// new months.
			if (dMap == null) {
				continue;
			}

			// Reuses an existing bean, so repeated calls for the same day add more times to one
			// bean instead of replacing it.
			DateTaskBean dtb = dMap.get(day);
			if (dtb == null) {
				dtb = new DateTaskBean();
				dMap.put(day, dtb);
			}

			try {
				Date d = sdf.parse(strDate);
				dtb.setDate(d);
				dtb.addTimeList(timeList);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * clear not necessary objects
	 */
	public void clear() {
		// Empties both maps but keeps them and sdf, so the object can be initialised again.
		if (dateMap != null) {
			dateMap.clear();
		}
		if (tooltipMap != null) {
			tooltipMap.clear();
		}
	}

	/**
	 * Time rules are minutes since midnight. For example, "615" gives 615 / 60 = 10 and 615 % 60 =
	 * 15, which is 10:15. Types other than one-time, multiple-time and continuous give an empty
	 * list.
	 */
	private List<TimeIntervalBean> getInitTime(TimeRuleTypeEnum timeRuleType, List<String> timeRuleList) {
		List<TimeIntervalBean> timeList = new ArrayList<TimeIntervalBean>();

		// One-time and multiple-time entries become zero-length intervals, with start and end set
		// to the same hour and minute.
		if (TimeRuleTypeEnum.OneTime.equals(timeRuleType) || TimeRuleTypeEnum.MultipleTime.equals(timeRuleType)) {
			for (String sTime : timeRuleList) {
				Integer intTime = Integer.valueOf(sTime);
				int hour = intTime / 60;
				int min = intTime % 60;

				TimeIntervalBean tib = new TimeIntervalBean();
				tib.setStartHour(hour);
				tib.setStartMin(min);
				tib.setEndHour(hour);
				tib.setEndMin(min);

				timeList.add(tib);
			}

		} else if (TimeRuleTypeEnum.ContinuousJob.equals(timeRuleType)) {
			// Each entry is "start,end,interval" in minutes. For example, "480,1020,30" gives 8:00
			// to 17:00 with interval 30. A non-numeric part throws NumberFormatException.
			for (String temp : timeRuleList) {
				String[] ary = temp.split(",");
				String ssTime = ary[0];
				String seTime = ary[1];
				String interval = ary[2];

				Integer isTime = Integer.valueOf(ssTime);
				Integer ieTime = Integer.valueOf(seTime);
				Integer iInterval = Integer.valueOf(interval);

				int shour = isTime / 60;
				int smin = isTime % 60;

				int ehour = ieTime / 60;
				int emin = ieTime % 60;

				TimeIntervalBean tib = new TimeIntervalBean();
				tib.setStartHour(shour);
				tib.setStartMin(smin);
				tib.setEndHour(ehour);
				tib.setEndMin(emin);
				tib.setInterval(iInterval);

				timeList.add(tib);
			}
		}

		return timeList;
	}

	/**
	 * Builds a zero-length interval at one hour and minute, matching the one-time form used in
	 * getInitTime.
	 */
	private TimeIntervalBean getTIB(Integer hour, Integer minute) {
		TimeIntervalBean tib = new TimeIntervalBean();
		tib.setStartHour(hour);
		tib.setStartMin(minute);
		tib.setEndHour(hour);
		tib.setEndMin(minute);

		return tib;
	}

	/**
	 * Builds one zero-length interval for each hour 0..23 at the same minute. This is how an Hour
	 * value of -1 is expanded.
	 */
	private List<TimeIntervalBean> get24HourTIB(int minute) {
		List<TimeIntervalBean> retList = new ArrayList<TimeIntervalBean>();
		for (int i = 0; i < 24; i++) {
			TimeIntervalBean tib = new TimeIntervalBean();
			tib.setStartHour(i);
			tib.setStartMin(minute);
			tib.setEndHour(i);
			tib.setEndMin(minute);

			retList.add(tib);
		}
		return retList;
	}

	/**
	 * Takes a yyyyMMdd key. It returns "" for dates no rule produced, and otherwise one "Date Rule
	 * n (rule text)" line per rule, joined by newlines.
	 */
	public String getRuleForTooltip(String date) {
		// tooltipMap is only created by initDateMap, so this needs an init call first.
		List<DateRule> drList = tooltipMap.get(date);
		if (drList == null) {
			return "";
		}

		String s = "";
		boolean isFirst = true;

		for (DateRule dr : drList) {
			if (isFirst) {
				s += ("Date Rule " + dr.getSeq() + " (" + dr + ")");
				isFirst = false;
			} else {
				s += ("\nDate Rule " + dr.getSeq() + " (" + dr + ")");
			}
		}

		return s;
	}

	/**
	 * Also nulls sdf. After this, the init methods cannot run again on this instance.
	 */
	public void destory() {
		if (dateMap != null) {
			dateMap.clear();
			dateMap = null;
		}
		if (tooltipMap != null) {
			tooltipMap.clear();
			tooltipMap = null;
		}
		sdf = null;
	}

	/**
	 * Chooses the handler from the rule type. When isRunByFreq is set, the anchor date moves back
	 * to the start of the period for year, half-year, month, week and quarter rules.
	 * Calendar-based and all-day rules keep the given date, and an unknown type gives null.
	 */
	private IRecurrenceHandler getHandler(DateRule dr, Date rangeStartDate, boolean isRunByFreq) {
		if (DateRuleTypeEnum.AllDay.equals(dr.getType())) {
			return initAllDayHandler(dr, rangeStartDate);
		} else if (DateRuleTypeEnum.Year.equals(dr.getType())) {
			// move start to the first day of the year
			if (isRunByFreq) {
				Calendar c = Calendar.getInstance();
				c.setTime(rangeStartDate);
				// Both the year and half-year rules are anchored to January 1 of the start year.
				// For example, 2024-08-20 becomes 2024-01-01.
				c.set(Calendar.MONTH, 0);
				c.set(Calendar.DAY_OF_MONTH, 1);
				return initYearHandler(dr, c.getTime());
			} else {
				return initYearHandler(dr, rangeStartDate);
			}
		} else if (DateRuleTypeEnum.HalfYear.equals(dr.getType())) {
			// move start to the first day of the year
			if (isRunByFreq) {
				Calendar c = Calendar.getInstance();
				c.setTime(rangeStartDate);
				// The anchor is January 1 even when the start date falls in the second half of the
				// year.
				c.set(Calendar.MONTH, 0);
				c.set(Calendar.DAY_OF_MONTH, 1);
				return initHalfYearHandler(dr, c.getTime());
			} else {
				return initHalfYearHandler(dr, rangeStartDate);
			}
		} else if (DateRuleTypeEnum.Month.equals(dr.getType())) {
			// move start to the first day of the month
			if (isRunByFreq) {
				Calendar c = Calendar.getInstance();
				c.setTime(rangeStartDate);
				c.set(Calendar.DAY_OF_MONTH, 1);
				return initMonthHandler(dr, c.getTime());
			} else {
				return initMonthHandler(dr, rangeStartDate);
			}
		} else if (DateRuleTypeEnum.Week.equals(dr.getType())) {
			// move start to the first day of the week
			if (isRunByFreq) {
				Calendar c = Calendar.getInstance();
				c.setTime(rangeStartDate);
				// Sets the day of week to 1 (Calendar.SUNDAY) within the week of the start date.
				// Which date that resolves to depends on the Calendar's first day of week.
				c.set(Calendar.DAY_OF_WEEK, 1);
				return initWeekHandler(dr, c.getTime());
			} else {
				return initWeekHandler(dr, rangeStartDate);
			}
		} else if (DateRuleTypeEnum.Quarter.equals(dr.getType())) {
			// move start to the first day of the quarter
			if (isRunByFreq) {
				Calendar c = Calendar.getInstance();
				c.setTime(rangeStartDate);
				// Integer division snaps the zero-based month to the start of its quarter. For
				// example, May (4) gives 4 / 3 * 3 = 3, which is April 1.
				c.set(Calendar.MONTH, (c.get(Calendar.MONTH) / 3) * 3);
				c.set(Calendar.DAY_OF_MONTH, 1);
				return initQuarterHandler(dr, c.getTime());
			} else {
				return initQuarterHandler(dr, rangeStartDate);
			}
		} else if (DateRuleTypeEnum.Calendar_Week.equals(dr.getType())) {
			// Calendar-type rules carry their days as a string and an action code. They never use
			// the isRunByFreq shift.
			return initCalendarWeekHandler(dr, rangeStartDate);
		} else if (DateRuleTypeEnum.Calendar_Month.equals(dr.getType())) {
			return initCalendarMonthHandler(dr, rangeStartDate);
		} else if (DateRuleTypeEnum.Calendar_Year.equals(dr.getType())) {
			return initCalendarYearHandler(dr, rangeStartDate);
		}

		// Reached when the rule type matches none of the branches above.
		return null;
	}

	// ex. 14th day
	private IRecurrenceHandler initYearHandler(DateRule dr, Date rangeStartDate) {
		// Exactly one of first or last picks that handler. Both set or both clear fall through to
		// the numbered-day case.
		boolean isFirst = dr.isFirstDay();
		boolean isLast = dr.isLastDay();
		int theDay = dr.getTheNumberDay();
		int plus = dr.getPlusOrMinusDay();
		int interval = dr.getInterval();
		IRecurrenceHandler handler = null;

		if (isFirst && !isLast) { // First Day(+/- Actual Days)
			handler = new YearlyHandlerFirstDay(rangeStartDate, interval, plus);
		} else if (!isFirst && isLast) { // Last Day(+/- Actual Days)
			handler = new YearlyHandlerLastDay(rangeStartDate, plus);
		} else {// ex. 14th day
			// Day numbers are checked against the longest period, 365 here. Zero or anything
			// larger gives no handler. A negative value counts back from the end of the year.
			if (theDay == 0 || theDay > 365) {
				return null;
			}

			if (theDay < 0) { // negative day counts back from the last day
				handler = new YearlyHandlerLastDay(rangeStartDate, plus, theDay);
			} else {
				handler = new YearlyHandlerTheDay(rangeStartDate, theDay, interval, plus);
			}
		}

		return handler;
	}

	// ex. 14th day
	private IRecurrenceHandler initHalfYearHandler(DateRule dr, Date rangeStartDate) {
		boolean isFirst = dr.isFirstDay();
		boolean isLast = dr.isLastDay();
		int theDay = dr.getTheNumberDay();
		int plus = dr.getPlusOrMinusDay();
		int interval = dr.getInterval();
		IRecurrenceHandler handler = null;

		if (isFirst && !isLast) { // First Day(+/- Actual Days)
			handler = new HalfYearlyHandlerFirstDay(rangeStartDate, interval, plus);
		} else if (!isFirst && isLast) { // Last Day(+/- Actual Days)
			handler = new HalfYearlyHandlerLastDay(rangeStartDate, plus);
		} else {// ex. 14th day

			// Unlike the other period types, no bounds check on theDay is made here.
			if (theDay < 0) { // negative day counts back from the last day
				handler = new HalfYearlyHandlerLastDay(rangeStartDate, plus, theDay);
			} else {
				handler = new HalfYearlyHandlerTheDay(rangeStartDate, theDay, interval, plus);
			}
		}

		return handler;
	}

	// ex. 14th day
	private IRecurrenceHandler initMonthHandler(DateRule dr, Date rangeStartDate) {
		boolean isFirst = dr.isFirstDay();
		boolean isLast = dr.isLastDay();
		int theDay = dr.getTheNumberDay();
		int plus = dr.getPlusOrMinusDay();
		int interval = dr.getInterval();
		// The month handlers also take the rule's month list.
		List<Integer> inMonthList = dr.getInMonthList();
		IRecurrenceHandler handler = null;

		if (isFirst && !isLast) { // First Day(+/- Actual Days)
			handler = new MonthlyHandlerFirstDay(rangeStartDate, interval, plus, inMonthList);
		} else if (!isFirst && isLast) { // Last Day(+/- Actual Days)
			handler = new MonthlyHandlerLastDay(rangeStartDate, plus, inMonthList);
		} else {// ex. 14th day
			// Days must be within -31..31, excluding zero. For example, -1 gives a LastDay handler
			// with offset -1.
			if (theDay == 0 || theDay > 31) {
				return null;
			}

			if (theDay < 0) { // negative day counts back from the last day
				handler = new MonthlyHandlerLastDay(rangeStartDate, plus, inMonthList, theDay);
			} else {
				handler = new MonthlyHandlerTheDay(rangeStartDate, theDay, interval, plus, inMonthList);
			}
		}

		return handler;
	}

	// ex. 14th day
	private IRecurrenceHandler initWeekHandler(DateRule dr, Date rangeStartDate) {
		boolean isFirst = dr.isFirstDay();
		boolean isLast = dr.isLastDay();
		int theDay = dr.getTheNumberDay();
		int plus = dr.getPlusOrMinusDay();
		int interval = dr.getInterval();
		IRecurrenceHandler handler = null;

		if (isFirst && !isLast) { // First Day(+/- Actual Days)
			handler = new WeeklyHandlerFirstDay(rangeStartDate, interval, plus);
		} else if (!isFirst && isLast) { // Last Day(+/- Actual Days)
			handler = new WeeklyHandlerLastDay(rangeStartDate, plus);
		} else {// ex. 14th day
			// Week day numbers must be within -7..7, excluding zero.
			if (theDay == 0 || theDay > 7) {
				return null;
			}

			if (theDay < 0) { // negative day counts back from the last day
				handler = new WeeklyHandlerLastDay(rangeStartDate, plus, theDay);
			} else {
				handler = new WeeklyHandlerTheDay(rangeStartDate, theDay, interval, plus);
			}
		}

		return handler;
	}

	// ex. 14th day
	private IRecurrenceHandler initQuarterHandler(DateRule dr, Date rangeStartDate) {
		boolean isFirst = dr.isFirstDay();
		boolean isLast = dr.isLastDay();
		int theDay = dr.getTheNumberDay();
		int plus = dr.getPlusOrMinusDay();
		int interval = dr.getInterval();
		IRecurrenceHandler handler = null;

		if (isFirst && !isLast) { // First Day(+/- Actual Days)
			handler = new QuarterHandlerFirstDay(rangeStartDate, interval, plus);
		} else if (!isFirst && isLast) { // Last Day(+/- Actual Days)
			handler = new QuarterHandlerLastDay(rangeStartDate, plus);
		} else {// ex. 14th day
			// 92 is the longest quarter in days. For example, July, August and September give 31 +
			// 31 + 30.
			if (theDay == 0 || theDay > 92) {
				return null;
			}

			if (theDay < 0) { // negative day counts back from the last day
				handler = new QuarterHandlerLastDay(rangeStartDate, plus, theDay);
			} else {
				handler = new QuarterHandlerTheDay(rangeStartDate, theDay, interval, plus);
			}
		}

		return handler;
	}

	/**
	 * The action string is parsed with Integer.parseInt, so a missing or non-numeric action throws
	 * NumberFormatException.
	 */
	private IRecurrenceHandler initCalendarWeekHandler(DateRule dr, Date rangeStartDate) {
		String days = dr.getDays();
		int action = Integer.parseInt(dr.getAction());

		return new CalendarWeekHandler(rangeStartDate, days, action);
	}

	private IRecurrenceHandler initCalendarMonthHandler(DateRule dr, Date rangeStartDate) {
		String days = dr.getDays();
		int action = Integer.parseInt(dr.getAction());

		return new CalendarMonthHandler(rangeStartDate, days, action);
	}

	private IRecurrenceHandler initCalendarYearHandler(DateRule dr, Date rangeStartDate) {
		String days = dr.getDays();
		int action = Integer.parseInt(dr.getAction());

		return new CalendarYearHandler(rangeStartDate, days, action);
	}

	/**
	 * The rule itself is not consulted. Only the anchor date is passed on.
	 */
	private IRecurrenceHandler initAllDayHandler(DateRule dr, Date rangeStartDate) {
		return new AllDayHandler(rangeStartDate);
	}

}
