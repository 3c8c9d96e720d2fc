/*
 * Builds a preview calendar of the days and times a job would run. initData and
 * initDataForFrequency first fix a start/end window truncated to midnight. They call initDateMap
 * to lay out an empty slot for every day of every month the window touches, then let a Recurrence
 * with a pattern handler, an end-date handler and sometimes a holiday handler produce the run
 * dates. addDateInDateMap then attaches time intervals to those days. getMonthData and
 * getRuleForTooltip read the results, and every init call replaces both maps; destory nulls the
 * formatter, so it must be the last call on an instance.
 */
package com.lanmeren.trinity.lib.jobexecution.preview;

import com.lanmeren.trinity.lib.jobexecution.DateRule;
import com.lanmeren.trinity.lib.jobexecution.DateRuleTypeEnum;
import com.lanmeren.trinity.lib.jobexecution.TimeRuleTypeEnum;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.Recurrence;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.endhandler.EndDateHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.endhandler.IRecurrenceEndDateHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.AllDayHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.IRecurrenceHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.calendar.CalendarMonthHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.calendar.CalendarWeekHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.calendar.CalendarYearHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.frequency.DailyHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.frequency.ManuallyEditHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.frequency.MonthlyHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.frequency.WeeklyHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.halfyear.HalfYearlyHandlerFirstDay;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.halfyear.HalfYearlyHandlerLastDay;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.halfyear.HalfYearlyHandlerTheDay;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.monthly.MonthlyHandlerFirstDay;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.monthly.MonthlyHandlerLastDay;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.monthly.MonthlyHandlerTheDay;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.quarter.QuarterHandlerFirstDay;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.quarter.QuarterHandlerLastDay;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.quarter.QuarterHandlerTheDay;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.weekly.WeeklyHandlerFirstDay;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.weekly.WeeklyHandlerLastDay;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.weekly.WeeklyHandlerTheDay;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.yearly.YearlyHandlerFirstDay;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.yearly.YearlyHandlerLastDay;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.yearly.YearlyHandlerTheDay;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.holidayhandler.HolidayHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.holidayhandler.IHolidayHandler;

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

public class DateSchemeUtil {
	
	/**
	 * Keyed by six-character year-month; each inner LinkedHashMap holds day-of-month keys from 1
	 * in order, with a null value for days on which nothing runs.
	 */
	private Map<String, Map<Integer, DateTaskBean>> dateMap;
	/**
	 * Keyed by yyyyMMdd; lists the date rules that produced that date, each rule at most once per
	 * list. Only the rule-based branch of initData fills it.
	 */
	private Map<String, List<DateRule>> tooltipMap;
	/**
	 * Formatting and then parsing with this pattern drops the time of day, giving midnight of the
	 * same date. SimpleDateFormat is not thread-safe, so one instance must not be shared between
	 * threads at once.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	/**
	 * When isSelected is true, sourceData lists the allowed days; otherwise it lists excluded
	 * days. With isAllDay one AllDayHandler pass runs; otherwise one Recurrence runs per DateRule
	 * and the results are merged. Every resulting date then gets the same time list built from
	 * timeRuleType.
	 */
	public void initData(Vector<Map<String, Object>> sourceData, Vector<Map<String, Object>> holidayData, int holidayAction,
				boolean isSelected, boolean isAllDay, List<DateRule> dateRuleList, TimeRuleTypeEnum timeRuleType,
				List<String> timeRuleList, Date onlineTime, Date offlineTime){
		List<String> sourceDateList = new ArrayList<String>();
		Date startTime = null, endTime = null;
		// With no online time, the window starts at midnight one year before today, so a call on
		// 15 March starts at 15 March of the previous year.
		if (onlineTime == null){
			Calendar c = Calendar.getInstance();
			try {
				c.setTime(sdf.parse(sdf.format(new Date())));
				c.add(Calendar.YEAR, -1);
				startTime = c.getTime();
			} catch (ParseException e) {}
		}else{
			try {
				startTime = sdf.parse(sdf.format(onlineTime));
			} catch (ParseException e) {}
		}
		// With no offline time, the window ends on 31 December of the largest YearNum in
		// sourceData. With empty sourceData getMaxYear gives 0, so the end lies before the start
		// and no day slots are created.
		if (offlineTime == null){
			int maxYear = getMaxYear(sourceData);
			Calendar c = Calendar.getInstance();
			try {
				c.setTime(sdf.parse(sdf.format(new Date())));
				c.set(Calendar.YEAR, maxYear);
				// The actual maximum of DAY_OF_YEAR is 365 or 366, which moves the calendar to the
				// last day of that year.
				c.set(Calendar.DAY_OF_YEAR, c.getActualMaximum(Calendar.DAY_OF_YEAR));
				endTime = c.getTime();
			} catch (ParseException e) {}			
		}else{
			try {
				endTime = sdf.parse(sdf.format(offlineTime));
			} catch (ParseException e) {}
		}
		// Must run before the rule loop, because it also creates the tooltipMap used there.
		initDateMap(startTime, endTime);
		if (isSelected){
			for (Map<String, Object> date : sourceData) {
				String year = ""+ (Integer) date.get("YearNum");
				String month = ""+ (Integer) date.get("MonthNum");
				String day = "" + (Integer) date.get("DayNum");
				// Zero-padding makes the key match the sdf pattern: year 2020, month 3, day 7
				// gives "20200307".
				if (month.length() == 1) month = "0" + month;
				if (day.length() == 1) day = "0" + day;
				String d = year + month + day;
				sourceDateList.add(d);
			}
		}else{
			// Builds the complement: every day in the window whose key is not in the excluded
			// list. contains is a linear scan, so the cost grows with days times rows.
			List<String> tempList = new ArrayList<String>();
			for (Map<String, Object> date : sourceData) {
				String year = ""+ (Integer) date.get("YearNum");
				String month = ""+ (Integer) date.get("MonthNum");
				String day = "" + (Integer) date.get("DayNum");
				if (month.length() == 1) month = "0" + month;
				if (day.length() == 1) day = "0" + day;
				String d = year + month + day;
				tempList.add(d);
			}
			Calendar c = Calendar.getInstance();
			c.setTime(startTime);
			while (c.getTime().getTime() <= endTime.getTime()) {
				String strDate = sdf.format(c.getTime());
				if (!tempList.contains(strDate)) {
					sourceDateList.add(strDate);
				}
				c.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		// Stays null when no holiday data is given, and is passed to HolidayHandler as null.
		List<String> holidayList = null;
		if (holidayData != null){
			holidayList = new ArrayList<String>();				
			for (Map<String, Object> date : holidayData) {
				String year = ""+ (Integer) date.get("YearNum");
				String month = ""+ (Integer) date.get("MonthNum");
				String day = "" + (Integer) date.get("DayNum");
				if (month.length() == 1) month = "0" + month;
				if (day.length() == 1) day = "0" + day;
				String d = year + month + day;
				holidayList.add(d);
			}
		}
		// A set, so a day produced by several rules receives the time list only once in
		// addDateInDateMap.
		Set<String> dateSet = new HashSet<String>();
		if (isAllDay){
			// The end handler uses the exact window and the tooltip map is not filled, so
			// getRuleForTooltip returns an empty string for these dates.
			Recurrence rec = new Recurrence(sourceDateList);
			IRecurrenceHandler handler = new AllDayHandler(startTime);
			IRecurrenceEndDateHandler endHandler = new EndDateHandler(startTime, endTime);
			IHolidayHandler holidayHandler = new HolidayHandler(sourceDateList, holidayList, holidayAction);
			rec.setHandler(handler);
			rec.setEndDateHandler(endHandler);
			rec.setHolidayHandler(holidayHandler);
			List<java.util.Date> dl = rec.getDate();
			for (Date d : dl) {
				String strD = sdf.format(d);
				dateSet.add(strD);
			}
		}else{
			Calendar c = Calendar.getInstance();
			int seq = 1;
			//Date Rule
			for (DateRule dr : dateRuleList) {
				// Numbers the caller's rules from 1 in list order; the number appears in tooltip
				// text as "Date Rule 2 (...)".
				dr.setSeq(seq++);
				DateRuleTypeEnum dateType = dr.getType();
				Integer interval = dr.getInterval();
				Integer plus = dr.getPlusOrMinusDay();
				Integer theDay = dr.getTheNumberDay();
				boolean isFirst = dr.isFirstDay();
				boolean isLast = dr.isLastDay();
				String days = dr.getDays();
				Integer action = Integer.valueOf(dr.getAction());
				List<Integer> inMonthList = dr.getInMonthList();
				Date rangeStartDate = null, rangeEndDate = null;
				// The shift widens only the end-handler bounds, toward the side of the shift: plus
				// = -3 with a start of 10 January gives a range start of 7 January, while handlers
				// still receive startTime. plusOrMinusDay must be non-null for the unboxing here.
				if (plus < 0) {
					c.setTime(startTime);
					c.add(Calendar.DAY_OF_YEAR, plus);
					rangeStartDate = c.getTime();
				} else {
					rangeStartDate = startTime;
				}
				if (plus > 0) {
					c.setTime(endTime);
					c.add(Calendar.DAY_OF_YEAR, plus);
					rangeEndDate = c.getTime();
				} else {
					rangeEndDate = endTime;
				}
				
				Recurrence rec = new Recurrence(sourceDateList);
				IRecurrenceHandler handler = null;
				IRecurrenceEndDateHandler endHandler = new EndDateHandler(rangeStartDate, rangeEndDate);
				IHolidayHandler holidayHandler = new HolidayHandler(sourceDateList, holidayList, holidayAction);
				// One flag alone picks the first-day or last-day handler. If both flags or neither
				// are set, a negative theDay goes to the last-day variant with theDay passed on,
				// and anything else goes to the the-day handler. For example, no flags and theDay
				// = -2 builds YearlyHandlerLastDay(startTime, plus, -2); theDay must be non-null
				// in that case.
				if (DateRuleTypeEnum.Year.equals(dateType)) {
					if (isFirst && !isLast) {
						handler = new YearlyHandlerFirstDay(startTime, interval, plus);
					} else if (!isFirst && isLast) {
						handler = new YearlyHandlerLastDay(startTime, plus);
					} else if (theDay.intValue() < 0) {
						handler = new YearlyHandlerLastDay(startTime, plus, theDay);
					} else {
						handler = new YearlyHandlerTheDay(startTime, theDay, interval, plus);
					}
				}else if (DateRuleTypeEnum.HalfYear.equals(dateType)){
					if (isFirst && !isLast) {
						handler = new HalfYearlyHandlerFirstDay(startTime, interval, plus);
					} else if (!isFirst && isLast) {
						handler = new HalfYearlyHandlerLastDay(startTime, plus);
					} else if (theDay.intValue() < 0) {
						handler = new HalfYearlyHandlerLastDay(startTime, plus, theDay);
					} else {
						handler = new HalfYearlyHandlerTheDay(startTime, theDay, interval, plus);
					}
				}else if (DateRuleTypeEnum.Month.equals(dateType)) {
					if (isFirst && !isLast) {
						handler = new MonthlyHandlerFirstDay(startTime, interval, plus, inMonthList);
					} else if (!isFirst && isLast) {
						handler = new MonthlyHandlerLastDay(startTime, plus, inMonthList);
					} else if (theDay < 0) {
						handler = new MonthlyHandlerLastDay(startTime, plus, inMonthList, theDay);
					} else {
						handler = new MonthlyHandlerTheDay(startTime, theDay, interval, plus, inMonthList);
					}
				}else if (DateRuleTypeEnum.Week.equals(dateType)) {
					if (isFirst && !isLast) {
						handler = new WeeklyHandlerFirstDay(startTime, interval, plus);
					} else if (!isFirst && isLast) {
						handler = new WeeklyHandlerLastDay(startTime, plus);
					} else if (theDay < 0) {
						handler = new WeeklyHandlerLastDay(startTime, plus, theDay);
					} else {
						handler = new WeeklyHandlerTheDay(startTime, theDay, interval, plus);
					}
				}else if (DateRuleTypeEnum.Quarter.equals(dateType)){
					if (isFirst && !isLast) {
						handler = new QuarterHandlerFirstDay(startTime, interval, plus);
					} else if (!isFirst && isLast) {
						handler = new QuarterHandlerLastDay(startTime, plus);
					} else if (theDay < 0) {
						handler = new QuarterHandlerLastDay(startTime, plus, theDay);
					} else {
						handler = new QuarterHandlerTheDay(startTime, theDay, interval, plus);
					}
				}else if (DateRuleTypeEnum.Calendar_Week.equals(dateType)){
					handler = new CalendarWeekHandler(startTime, days, action);
				}else if (DateRuleTypeEnum.Calendar_Month.equals(dateType)){
					handler = new CalendarMonthHandler(startTime, days, action);
				}else if (DateRuleTypeEnum.Calendar_Year.equals(dateType)){
					handler = new CalendarYearHandler(startTime, days, action);
				}
				// If dateType matches none of the branches above, handler is still null when it is
				// set here.
				rec.setHandler(handler);
				rec.setEndDateHandler(endHandler);
				rec.setHolidayHandler(holidayHandler);
				List<java.util.Date> dl = rec.getDate();
				for (Date d : dl) {
					String strD = sdf.format(d);
					dateSet.add(strD);
					// Generated dates can fall outside the display window; addDateInDateMap skips
					// those only when their month has no entry.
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
		// The same time list goes to every date in dateSet, whichever rule produced it.
		List<TimeIntervalBean> timeList = getInitTime(timeRuleType, timeRuleList);
		addDateInDateMap(dateSet, timeList);
	}

	/**
	 * Empty sourceData returns at once and leaves the maps from any earlier init unchanged. The
	 * first row decides the pattern, and the manuallyEdit and byWCalendar flags override it.
	 */
	public void initDataForFrequency(Vector<Map<String, Object>> sourceData, String manuallyEdit, String byWCalendar, Date onlineTime, Date offlineTime) {
		if (sourceData.size() == 0) return;
		List<String> sourceDateList = new ArrayList<String>();
		Date startTime = null, endTime = null;
		// With no online time, the window starts on the first day of the current month.
		if (onlineTime == null) {
			Calendar c = Calendar.getInstance();
			try {
				c.setTime(sdf.parse(sdf.format(new Date())));
				c.set(Calendar.DAY_OF_MONTH, 1);
				startTime = c.getTime();
			} catch (ParseException e) {}
		}else{
			try {
				startTime = sdf.parse(sdf.format(onlineTime));
			} catch (ParseException e) {}
		}
		// Default end: one year later, then the first of the next month, minus one day. A start of
		// 1 March gives 31 March of the next year, thirteen whole months.
		if (offlineTime == null) {
			Calendar c = Calendar.getInstance();
			c.setTime(startTime);
			c.add(Calendar.YEAR, 1);
			c.add(Calendar.MONTH, 1);
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.add(Calendar.DAY_OF_MONTH, -1);
			endTime = c.getTime();
		}else{
			try {
				endTime = sdf.parse(sdf.format(offlineTime));
			} catch (ParseException e) {}
		}
		Set<String> dateSet = new HashSet<String>();
		Calendar c = Calendar.getInstance();
		c.setTime(startTime);
		// The source list is every day in the window, in order, built in the same yyyyMMdd form as
		// sdf.
		while (c.getTime().getTime() <= endTime.getTime()) {
			String year = "" + c.get(Calendar.YEAR);
			String month = "" + (c.get(Calendar.MONTH) + 1);
			String day = "" + c.get(Calendar.DAY_OF_MONTH);
			if (month.length() == 1) month = "0" + month;
			if (day.length() == 1) day = "0" + day;
			String d = year + month + day;
			sourceDateList.add(d);
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		// Only the first row decides which pattern branch runs below, except in the manual-edit
		// branch, which reads each row.
		Map<String, Object> checkData = sourceData.get(0);
		Integer yearNum = (Integer) checkData.get("YearNum");//Every year:-1
		Integer monthNum = (Integer) checkData.get("MonthNum");//Every month:-1
		Integer dayNum = (Integer) checkData.get("DayNum");//Every day of month:-1
		Integer weekdayNum = (Integer) checkData.get("WeekdayNum");//Every weekday(0=sun):-1
		Integer hour = 0, minute = 0;
		Recurrence rec = new Recurrence(sourceDateList);
		IRecurrenceHandler handler = null;
		IRecurrenceEndDateHandler endHandler = new EndDateHandler(startTime, endTime);
		// Also resets tooltipMap, which this method never fills.
		initDateMap(startTime, endTime);
		if ("1".equals(manuallyEdit)) {
			// Each row is its own pattern with its own time. rec is reused with its handler
			// replaced, and dateSet is rebuilt per row, so a row's times go only to that row's
			// dates. No holiday handler is set on this path.
			for (Map<String, Object> data : sourceData) {
				List<TimeIntervalBean> timeList = new ArrayList<TimeIntervalBean>();
				yearNum = (Integer) data.get("YearNum");
				monthNum = (Integer) data.get("MonthNum");
				dayNum = (Integer) data.get("DayNum");
				weekdayNum = (Integer) data.get("WeekdayNum");
				hour = (Integer) data.get("Hour");
				minute = (Integer) data.get("Minute");
				handler = new ManuallyEditHandler(startTime, yearNum, monthNum, dayNum, weekdayNum);
				rec.setHandler(handler);
				rec.setEndDateHandler(endHandler);
				List<java.util.Date> dl = rec.getDate();
				// Hour -1 means every hour at the given minute, which gives 24 intervals.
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
			List<TimeIntervalBean> timeList = new ArrayList<TimeIntervalBean>();
			List<String> timeKey = new ArrayList<String>();
			// The rows are taken as explicit dates and handler stays null. Dates outside the
			// window are dropped; the range test uses the parsed date, but the raw string is what
			// gets stored.
			if ("2".equals(manuallyEdit) || "1".equals(byWCalendar) || (yearNum != -1 && monthNum != -1 && dayNum != -1 && weekdayNum == -1)) { // By Calendar Table
				for (Map<String, Object> data : sourceData) {
					yearNum = (Integer) data.get("YearNum");
					monthNum = (Integer) data.get("MonthNum");
					dayNum = (Integer) data.get("DayNum");
					String st = "";
					st += yearNum;
					// Pads month and day below 10, so month 3 and day 7 become "0307".
					st += monthNum < 10 ? "0" : "";
					st += monthNum;
					st += dayNum < 10 ? "0" : "";
					st += dayNum;
					try {
						java.util.Date d = sdf.parse(st);
						if (startTime.getTime() <= d.getTime() && d.getTime() <= endTime.getTime()) {
							dateSet.add(st);
						}
					} catch (ParseException e) {}
				}
			} else if (yearNum == -1 && monthNum == -1 && dayNum == -1	&& weekdayNum == -1) { // Daily
				// All four fields being -1 means every day.
				handler = new DailyHandler(startTime);
			} else if (yearNum == -1 && monthNum == -1 && dayNum == -1 && weekdayNum != -1) { // Weekly
				// WeekdayNum counts from 0 = Sunday; adding one turns Sunday into 1, the value of
				// Calendar.SUNDAY. Duplicates are dropped.
				List<Integer> daysList = new ArrayList<Integer>();
				for (Map<String, Object> data : sourceData) {
					weekdayNum = (Integer) data.get("WeekdayNum");
					if (!daysList.contains(weekdayNum + 1)) {
						daysList.add(weekdayNum + 1);
					}
				}
				handler = new WeeklyHandler(startTime, daysList);
			} else if (yearNum == -1 && monthNum == -1 && dayNum != -1 && weekdayNum == -1) { // Monthly
				// Collects the distinct DayNum values across rows. A combination matching no
				// branch leaves handler null, and dateSet stays empty.
				List<Integer> daysList = new ArrayList<Integer>();
				for (Map<String, Object> data : sourceData) {
					dayNum = (Integer) data.get("DayNum");
					if (!daysList.contains(dayNum)) {
						daysList.add(dayNum);
					}
				}
				handler = new MonthlyHandler(startTime, daysList);
			}
			// Times are collected from every row, deduplicated by an "hour,minute" key, and
			// applied to every date. Rows with a null Hour or Minute add no time.
			for (Map<String, Object> data : sourceData) {
				hour = (Integer) data.get("Hour");
				minute = (Integer) data.get("Minute");
				if (hour != null && minute != null && !timeKey.contains(hour + "," + minute)) {
					timeKey.add(hour + "," + minute);
					if (hour == -1) {
						timeList.addAll(get24HourTIB(minute));
					} else {
						timeList.add(getTIB(hour, minute));
					}
				}
			}
			// handler is null in the calendar-table case and when no pattern matched; then only
			// dates already in dateSet are used.
			if (handler != null) {
				rec.setHandler(handler);
				rec.setEndDateHandler(endHandler);
				List<java.util.Date> dl = rec.getDate();
				for (Date d : dl) {
					dateSet.add(sdf.format(d));
				}
			}
			addDateInDateMap(dateSet, timeList);
		}
	}

	/**
	 * Returns 0 for empty input, and rows with YearNum -1 never raise it. YearNum must be non-null
	 * for the comparison.
	 */
	private int getMaxYear(Vector<Map<String, Object>> sourceData){
		int ret = 0;
		for (Map<String, Object> date : sourceData) {
			Integer year = (Integer) date.get("YearNum");
			if (year > ret){
				ret = year;
			}
		}		
		return ret;
	}
	
	/**
	 * Returns null before any init or for a month outside the window. Days with nothing scheduled
	 * map to null.
	 */
	public Map<Integer, DateTaskBean> getMonthData(String yearMonth){
		if (dateMap == null) return null;
		return dateMap.get(yearMonth);
	}
	
	/**
	 * Covers whole months, from the first of the start month to the last of the end month. A start
	 * of 20 January and an end of 5 March give slots 1 to 31 for January, all of February, and 1
	 * to 31 for March.
	 */
	private void initDateMap(Date startTime, Date endTime){
		dateMap = new HashMap<String, Map<Integer, DateTaskBean>>();
		tooltipMap = new HashMap<String, List<DateRule>>();
		Calendar sc = Calendar.getInstance();
		sc.setTime(startTime);
		sc.set(Calendar.DAY_OF_MONTH, 1);
		Calendar ec = Calendar.getInstance();
		ec.setTime(endTime);
		ec.add(Calendar.MONTH, 1);
		ec.set(Calendar.DAY_OF_MONTH, 1);
		// Plus one month, set to day 1, minus one day: an end of 5 March gives 5 April, then 1
		// April, then 31 March.
		ec.add(Calendar.DAY_OF_YEAR, -1);
		
		int count = 1;
		while(sc.getTime().getTime() <= ec.getTime().getTime()){
			String strDate = sdf.format(sc.getTime());
			String ym = strDate.substring(0, 6);
			Map<Integer, DateTaskBean> dMap = dateMap.get(ym);
			if (dMap == null){
				dMap = new LinkedHashMap<Integer, DateTaskBean>();
				// count restarts at 1 for each new month, so keys equal the day of the month.
				count = 1;
				dateMap.put(ym, dMap);
			}
			dMap.put(count, null);		
			count++;
			sc.add(Calendar.DAY_OF_YEAR, 1);
		}
	}

	/**
	 * Characters 6 to 8 give the day, so "05" becomes key 5. A date whose month is missing is
	 * skipped. The bean is created on first hit, and each later call for the same date adds more
	 * times to it.
	 */
	private void addDateInDateMap(Set<String> dateSet, List<TimeIntervalBean> timeList){
		for (String strDate : dateSet) {
			String ym = strDate.substring(0, 6);
			String strDay = strDate.substring(6, 8);
			Integer day = Integer.valueOf(strDay);
			Map<Integer, DateTaskBean> dMap = dateMap.get(ym);
			if (dMap == null) continue;
			DateTaskBean dtb = dMap.get(day);
			if (dtb == null){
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
	
	public void clear(){
		if (dateMap != null) dateMap.clear();
		if (tooltipMap != null) tooltipMap.clear();
	}
	
	/**
	 * Times are minutes since midnight, so "570" gives 9:30 as both start and end. A continuous
	 * rule is "start,end,interval", so "480,1020,30" gives 8:00 to 17:00 with interval 30, and
	 * fewer than three parts throws. Any other type returns an empty list.
	 */
	private List<TimeIntervalBean> getInitTime(TimeRuleTypeEnum timeRuleType, List<String> timeRuleList){
		List<TimeIntervalBean> timeList = new ArrayList<TimeIntervalBean>();
		if (TimeRuleTypeEnum.OneTime.equals(timeRuleType) || TimeRuleTypeEnum.MultipleTime.equals(timeRuleType)){
			for (String sTime : timeRuleList) {
				Integer intTime = Integer.valueOf(sTime);
				int hour = intTime.intValue() / 60;
				int min = intTime.intValue() % 60;
				TimeIntervalBean tib = new TimeIntervalBean();
				tib.setStartHour(hour);
				tib.setStartMin(min);
				tib.setEndHour(hour);
				tib.setEndMin(min);
				timeList.add(tib);
			}
			
		}else if (TimeRuleTypeEnum.ContinuousJob.equals(timeRuleType)){
			for (String temp : timeRuleList) {
				String[] ary = temp.split(",");
				String ssTime = ary[0];
				String seTime = ary[1];
				String interval= ary[2];
				Integer isTime = Integer.valueOf(ssTime);
				Integer ieTime = Integer.valueOf(seTime);
				Integer iInterval = Integer.valueOf(interval);
				int shour = isTime.intValue() / 60;
				int smin = isTime.intValue() % 60;
				int ehour = ieTime.intValue() / 60;
				int emin = ieTime.intValue() % 60;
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
	 * Start equals end, marking a single run time rather than a span.
	 */
	private TimeIntervalBean getTIB(Integer hour, Integer minute){
		TimeIntervalBean tib = new TimeIntervalBean();
		tib.setStartHour(hour);
		tib.setStartMin(minute);
		tib.setEndHour(hour);
		tib.setEndMin(minute);
		return tib;
	}
	
	/**
	 * Builds 24 single-time intervals, 0:mm through 23:mm, all with the same minute.
	 */
	private List<TimeIntervalBean> get24HourTIB(int minute){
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
	 * Takes a yyyyMMdd key and returns "" when no rule matched. Each rule's sequence and toString
	 * are joined with a <BR> after each entry. Needs a prior init, because tooltipMap is created
	 * there.
	 */
	public String getRuleForTooltip(String date){
		List<DateRule> drList = tooltipMap.get(date);
		if (drList == null) return "";
		String s = "";
		for (DateRule dr : drList) {
			s += "Date Rule " + dr.getSeq() + " (" + dr + ")<BR>";
		}
		return s;
	}
	
	/**
	 * Unlike clear, also nulls both maps and the formatter, so getMonthData then returns null.
	 */
	public void destory(){
		if (dateMap != null){
			dateMap.clear();
			dateMap = null;
		}
		if (tooltipMap != null){
			tooltipMap.clear();
			tooltipMap = null;
		}
		sdf = null;
	}
}
