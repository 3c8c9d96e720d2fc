/*
 * Turns a serialized date-rule string into the set of dates it selects, doing all of the work
 * during construction. The constructor stores the schedule window, the holiday data and the date
 * sources, then parse has XMLDataUtility split the rule into one string map per rule. For each
 * map, the "type" value selects a handler builder that parses and range-checks the numeric fields.
 * processHandler combines that handler with a new Recurrence, an end-date handler bounded by
 * startWCal and endWCal, and a holiday handler, then merges the resulting dates into dateSet,
 * which getParseDate returns.
 */
package com.lanmeren.trinity.lib.jobexecution.preview.pattern;

import com.lanmeren.trinity.lib.jobexecution.preview.pattern.endhandler.EndDateHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.endhandler.IRecurrenceEndDateHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.AllDayHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.IRecurrenceHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.calendar.CalendarMonthHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.calendar.CalendarWeekHandler;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.handler.calendar.CalendarYearHandler;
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
import com.lanmeren.trinity.lib.util.XMLDataUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DateRuleHandler {

	/**
	 * Chooses the date source for each Recurrence: the range computed by getDateRange or null when
	 * true, and sourceDateList when false.
	 */
	private boolean isSystemDay;
	private List<String> sourceDateList;
	private List<String> holidayList;
	/**
	 * lastCheckCal and scheCa are read only to build the day range for an allday rule when
	 * isSystemDay is true.
	 */
	private Calendar lastCheckCal;

	private Calendar scheCa;
	private Date startWCal;
	private Date endWCal;
	private String dateRule;
	private int holidayAction;
	
	private XMLDataUtility xmlUtil = new XMLDataUtility();

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * A LinkedHashSet keeps dates in the order the rules produced them and drops a date that a
	 * later rule yields again.
	 */
	private Set<Date> dateSet = new LinkedHashSet<>();

	public DateRuleHandler(
			boolean isSystemDay, 
			List<String> sourceDateList, 
			List<String> holidayList,
			int holidayAction,
			Date startWCal, 
			Date endWCal,
			Calendar lastCheckCal, 
			Calendar scheCa, 
			String dateRule) {
		super();
		this.isSystemDay = isSystemDay;
		this.sourceDateList = sourceDateList;
		this.holidayList = holidayList;
		this.holidayAction = holidayAction;
		this.startWCal = startWCal;
		this.endWCal = endWCal;
		this.lastCheckCal = lastCheckCal;
		this.scheCa = scheCa;
		this.dateRule = dateRule;

		// parse reads the fields assigned above, so it must run after them, and the dates are
		// ready as soon as construction ends.
		parse();
	}

	private void parse() {
		// Each map in the list describes one rule, and the rules are handled in list order, each
		// adding to the same dateSet.
		List<Map<String, String>> dateRuleList = xmlUtil.parseApplyDateRule(this.dateRule);
		for (Map<String, String> map : dateRuleList) {
			String dateType = map.get("type");

			processHandler(map, "allday".equals(dateType));

		}
	}

	private void processHandler(Map<String, String> map, boolean isAllDay) {

		Recurrence rec = null;
		// The computed day range is used only for an allday rule on system days. Other system-day
		// rules pass null, and non-system-day rules pass sourceDateList.
		if (isAllDay && this.isSystemDay) {
			rec = new Recurrence(getDateRange(lastCheckCal, scheCa));
		} else {
			rec = this.isSystemDay ? new Recurrence(null) : new Recurrence(this.sourceDateList);
		}

		IRecurrenceHandler handler = getHandler(map);
		IRecurrenceEndDateHandler endHandler = new EndDateHandler(startWCal, endWCal);

		IHolidayHandler holidayHandler = new HolidayHandler(sourceDateList, holidayList, holidayAction);

		// When no handler is built, because the type is unknown or a day number is out of range,
		// the Recurrence is discarded and this rule adds no dates.
		if (handler != null) {
			rec.setHandler(handler);
			rec.setEndDateHandler(endHandler);
			rec.setHolidayHandler(holidayHandler);

			this.dateSet.addAll(rec.getDate());
		}

	}

	/**
	 * Dispatches on the rule's type string. Any other value, including halfyear, returns null.
	 */
	private IRecurrenceHandler getHandler(Map<String, String> map) {

		String dateType = map.get("type");

		if ("allday".equals(dateType)) {
			return initAllDayHandler(map);
		} else if ("year".equals(dateType)) {
			return initYearHandler(map);
		} else if ("month".equals(dateType)) {
			return initMonthHandler(map);
		} else if ("week".equals(dateType)) {
			return initWeekHandler(map);
		} else if ("quarter".equals(dateType)) {
			return initQuarterHandler(map);
		} else if ("calweek".equals(dateType)) {
			return initCalendarWeekHandler(map);
		} else if ("calmonth".equals(dateType)) {
			return initCalendarMonthHandler(map);
		} else if ("calyear".equals(dateType)) {
			return initCalendarYearHandler(map);
		}

		return null;
	}

	private IRecurrenceHandler initYearHandler(Map<String, String> map) {

		// Integer.parseInt throws NumberFormatException when day, plus or interval is missing or
		// not numeric, which aborts parsing in the constructor.
		boolean isFirst = "true".equals(map.get("isfirst"));
		boolean isLast = "true".equals(map.get("islast"));
		int theDay = Integer.parseInt(map.get("day"));
		int plus = Integer.parseInt(map.get("plus"));
		int interval = Integer.parseInt(map.get("interval"));

		IRecurrenceHandler handler = null;

		// Only the first flag alone selects the first-day handler and only the last flag alone
		// selects the last-day handler. When both flags are set or neither is, the day number
		// decides.
		if (isFirst && !isLast) {
			handler = new YearlyHandlerFirstDay(startWCal, interval, plus);
		} else if (!isFirst && isLast) {
			handler = new YearlyHandlerLastDay(startWCal, Integer.valueOf(plus));
		} else {
			// Day numbers must be nonzero and at most 365. A negative number goes to the last-day
			// handler as an extra argument, and the interval is not passed to either last-day
			// handler.
			if (theDay == 0 || theDay > 365) {
				return null;
			}

			if (theDay < 0) {
				handler = new YearlyHandlerLastDay(startWCal, Integer.valueOf(plus), Integer.valueOf(theDay));
			} else {
				handler = new YearlyHandlerTheDay(startWCal, theDay, interval, plus);
			}
		}

		return handler;
	}

	private IRecurrenceHandler initMonthHandler(Map<String, String> map) {

		boolean isFirst = "true".equals(map.get("isfirst"));
		boolean isLast = "true".equals(map.get("islast"));
		int theDay = Integer.parseInt(map.get("day"));
		int plus = Integer.parseInt(map.get("plus"));
		int interval = Integer.parseInt(map.get("interval"));
		
		// inmonth is a comma-separated month list, so "1,4,7" gives [1, 4, 7]. Integer.valueOf
		// does not trim, so in "1, 4" the " 4" entry is skipped. With no inmonth value, the list
		// stays null.
		String inMonthStr = map.get("inmonth");
		List<Integer> inMonthList = null;
		
		if (inMonthStr != null && !inMonthStr.trim().isEmpty()) {
			inMonthList = new ArrayList<>();
			String[] temp = inMonthStr.split(",");
			
			for (String month : temp) {
				try {
					inMonthList.add(Integer.valueOf(month));
				} catch (NumberFormatException nfe) {
					// non-numeric entries are skipped
				}
			}
		}
		

		IRecurrenceHandler handler = null;

		if (isFirst && !isLast) {
			handler = new MonthlyHandlerFirstDay(startWCal, interval, plus, inMonthList);
		} else if (!isFirst && isLast) {
			handler = new MonthlyHandlerLastDay(startWCal, Integer.valueOf(plus), inMonthList);
		} else {
			// The same rule as for years, with an upper bound of 31 days.
			if (theDay == 0 || theDay > 31) {
				return null;
			}

			if (theDay < 0) {
				handler = new MonthlyHandlerLastDay(startWCal, Integer.valueOf(plus), inMonthList, Integer.valueOf(theDay));
			} else {
				handler = new MonthlyHandlerTheDay(startWCal, theDay, interval, plus, inMonthList);
			}
		}

		return handler;
	}

	private IRecurrenceHandler initWeekHandler(Map<String, String> map) {

		boolean isFirst = "true".equals(map.get("isfirst"));
		boolean isLast = "true".equals(map.get("islast"));
		int theDay = Integer.parseInt(map.get("day"));
		int plus = Integer.parseInt(map.get("plus"));
		int interval = Integer.parseInt(map.get("interval"));

		IRecurrenceHandler handler = null;

		if (isFirst && !isLast) {
			handler = new WeeklyHandlerFirstDay(startWCal, interval, plus);
		} else if (!isFirst && isLast) {
			handler = new WeeklyHandlerLastDay(startWCal, Integer.valueOf(plus));
		} else {
			// The same rule as for years, with an upper bound of 7 days.
			if (theDay == 0 || theDay > 7) {
				return null;
			}

			if (theDay < 0) {
				handler = new WeeklyHandlerLastDay(startWCal, Integer.valueOf(plus), Integer.valueOf(theDay));
			} else {
				handler = new WeeklyHandlerTheDay(startWCal, theDay, interval, plus);
			}
		}

		return handler;
	}

	private IRecurrenceHandler initQuarterHandler(Map<String, String> map) {

		boolean isFirst = "true".equals(map.get("isfirst"));
		boolean isLast = "true".equals(map.get("islast"));
		int theDay = Integer.parseInt(map.get("day"));
		int plus = Integer.parseInt(map.get("plus"));
		int interval = Integer.parseInt(map.get("interval"));

		IRecurrenceHandler handler = null;

		if (isFirst && !isLast) {
			handler = new QuarterHandlerFirstDay(startWCal, interval, plus);
		} else if (!isFirst && isLast) {
			handler = new QuarterHandlerLastDay(startWCal, Integer.valueOf(plus));
		} else {
			// The same rule as for years, with an upper bound of 92 days.
			if (theDay == 0 || theDay > 92) {
				return null;
			}

			if (theDay < 0) {
				handler = new QuarterHandlerLastDay(startWCal, Integer.valueOf(plus), Integer.valueOf(theDay));
			} else {
				handler = new QuarterHandlerTheDay(startWCal, theDay, interval, plus);
			}
		}

		return handler;
	}

	private IRecurrenceHandler initCalendarWeekHandler(Map<String, String> map) {
		String days = map.get("days");
		// The days string is passed through unparsed, and action is parsed to an int. DateRule
		// names the codes 0, 1 and 2 Skip, Forward and Backward.
		int action = Integer.parseInt(map.get("action"));
		return new CalendarWeekHandler(startWCal, days, action);
	}

	private IRecurrenceHandler initCalendarMonthHandler(Map<String, String> map) {
		String days = map.get("days");
		int action = Integer.parseInt(map.get("action"));
		return new CalendarMonthHandler(startWCal, days, action);
	}

	private IRecurrenceHandler initCalendarYearHandler(Map<String, String> map) {
		String days = map.get("days");
		int action = Integer.parseInt(map.get("action"));
		return new CalendarYearHandler(startWCal, days, action);
	}

	/**
	 * Needs only the window start, so the map's other entries are ignored.
	 */
	private IRecurrenceHandler initAllDayHandler(Map<String, String> map) {

		return new AllDayHandler(startWCal);
	}

	/**
	 * Lists yyyyMMdd strings for every calendar day from cal1's day through cal2's day. For
	 * example, cal1 on day D at 15:00 and cal2 on D+2 at 08:00: D is added, the counter moves from
	 * D 00:00 to D+1 and D+1 is added, then it reaches D+2, which matches cal2's day, so cal2 is
	 * formatted and the loop stops.
	 */
	private List<String> getDateRange(Calendar cal1, Calendar cal2) {

		List<String> myList = new ArrayList<String>();

		myList.add(sdf.format(((Calendar) cal1.clone()).getTime()));

		// Both calendars are cloned, so the set and add calls below leave the caller's cal1 and
		// cal2 unchanged.
		Calendar calCounter = (Calendar) cal1.clone();
		Calendar calCounter2 = (Calendar) cal2.clone();

		calCounter.set(Calendar.HOUR_OF_DAY, 0);
		calCounter.set(Calendar.MINUTE, 0);
		calCounter.set(Calendar.SECOND, 0);
		calCounter.set(Calendar.MILLISECOND, 0);

		calCounter2.set(Calendar.HOUR_OF_DAY, 23);
		calCounter2.set(Calendar.MINUTE, 59);
		calCounter2.set(Calendar.SECOND, 59);
		calCounter2.set(Calendar.MILLISECOND, 0);

		while (calCounter.getTimeInMillis() < cal2.getTimeInMillis()) {
			calCounter.add(Calendar.DATE, 1);

			if (calCounter.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
					&& calCounter.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
				myList.add(sdf.format(((Calendar) cal2.clone()).getTime()));
				break;
			}

			// calCounter2 marks the end of cal2's day. When both inputs fall on the same day D,
			// the counter's first step to D+1 passes this bound, so the list holds only D, and
			// cal1's day is always the first entry.
			if (calCounter.after(calCounter2)) {
				break;
			}

			myList.add(sdf.format(((Calendar) calCounter.clone()).getTime()));
		}

		return myList;
	}
	
	/**
	 * Returns the internal set itself, so changes made by the caller alter this handler's result.
	 */
	public Set<Date> getParseDate() {
		return this.dateSet;
	}

}
