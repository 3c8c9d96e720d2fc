/*
 * Builds the set of yyyyMMdd occurrence dates for a job schedule from an XML list of rules. The
 * constructor stores its inputs and then processes every rule at once. Each rule seeds a
 * Recurrence with an initial date set: every day of the start-to-end calendar range for all-day
 * rules in calendar mode, nothing for other calendar-mode rules, and the base dates on or after
 * the start date outside calendar mode. It then attaches a type-specific handler, an end-date
 * handler and a holiday handler, and merges the result into one insertion-ordered set. The
 * baseDates field is replaced by its filtered copy the first time a rule reaches the filtering
 * step, so later rules and holiday handlers see only the filtered list.
 */
package com.lanmeren.jcs.server.schedule.jobexecution.pattern;

import com.lanmeren.jcs.server.schedule.jobexecution.pattern.endhandler.EndDateHandler;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.AllDayHandler;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.IRecurrenceHandler;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.calendar.CalendarMonthHandler;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.calendar.CalendarWeekHandler;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.calendar.CalendarYearHandler;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.halfyear.HalfYearlyHandlerFirstDay;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.halfyear.HalfYearlyHandlerLastDay;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.halfyear.HalfYearlyHandlerTheDay;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.monthly.MonthlyHandlerFirstDay;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.monthly.MonthlyHandlerLastDay;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.monthly.MonthlyHandlerTheDay;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.quarter.QuarterHandlerFirstDay;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.quarter.QuarterHandlerLastDay;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.quarter.QuarterHandlerTheDay;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.weekly.WeeklyHandlerFirstDay;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.weekly.WeeklyHandlerLastDay;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.weekly.WeeklyHandlerTheDay;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.yearly.YearlyHandlerFirstDay;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.yearly.YearlyHandlerLastDay;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.handler.yearly.YearlyHandlerTheDay;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.holidayhandler.HolidayHandler;
import com.lanmeren.jcs.server.utility.XMLDataUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Process the pattern of Recurrence and calculate scheduled executed point.
 * @see Recurrence
 */
public class DateRuleHandler {

	/**
	 * Turns the rule XML into a list of attribute maps; the "type" key selects the handler.
	 */
	private XMLDataUtility xmlUtility = new XMLDataUtility();
	private boolean calendarMode;
	/**
	 * Elements must be yyyyMMdd Strings, because filterFromDate casts each one to String and
	 * compares it as text.
	 */
	private List baseDates;
	private List holidays;
	private Calendar startCalendar;
	private Calendar endCalendar;
	private Date startDate;
	private Date endDate;
	private String ruleXml;
	/**
	 * Passed unchanged to every HolidayHandler created here.
	 */
	private int holidayMode;
	/**
	 * Shared by formatDaysBetween and filterFromDate; with a fixed eight-digit pattern, text order
	 * matches date order.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	
	/* occurrences collected from all rules */
	private Set occurrences = new LinkedHashSet();
	
	/**
	 * @param baseDates  yyyyMMdd dates used as the initial date set when not in calendar mode
	 * @param holidays holiday dates passed to the holiday handler
	 * @param startDate start date; earlier base dates are dropped
	 * @param endDate end date passed to the end date handler
	 * @param startCalendar start of the all-day range
	 * @param endCalendar end of the all-day range
	 */
	public DateRuleHandler(boolean calendarMode, List baseDates, List holidays,
			int holidayMode, Date startDate, Date endDate, Calendar startCalendar, Calendar endCalendar, String ruleXml) {
		super();
		this.calendarMode = calendarMode;
		this.baseDates = baseDates;
		this.holidays = holidays;
		this.holidayMode = holidayMode;
		this.startDate = startDate;
		this.endDate = endDate;
		this.startCalendar = startCalendar;
		this.endCalendar = endCalendar;
		this.ruleXml = ruleXml;
		
		// Field initialisers such as xmlUtility, dateFormat and occurrences have already run when
		// the constructor body starts, so processRules can use them here. All work happens in the
		// constructor; getOccurrences only reads the result.
		processRules();
	}
	
	private void processRules() {
		
		// Each list element is cast to Map and must carry a "type" entry; rules are handled in
		// list order.
		List rulesMap = xmlUtility.parseRules(ruleXml);

		String type;
		Iterator iterator = rulesMap.iterator();
		while (iterator.hasNext()) {
			Map ruleMap = (Map) iterator.next();
			type = (String) ruleMap.get("type");
			// Only rules typed "allday" get the calendar-range seeding, and only in calendar mode.
			addOccurrences(ruleMap, "allday".equals(type));
		}
	}
	
	/**
	 * Add occurrences for the given rule.
	 * @param ruleMap the attributes of rule in map format
	 * @param allday AllDay checkbox checked
	 */
	private void addOccurrences(Map ruleMap, boolean allday) {
        IRecurrenceHandler baseOccurHandler = null;
        EndDateHandler endDateHandler = null;
        HolidayHandler holidayHandler = null;
        Recurrence recurrence;

        // Outside calendar mode an all-day rule takes the else branch, seeded from the base dates
        // like any other rule.
        if (allday && calendarMode) {
        	/* initial the occurrences for a process start time to process end time*/
			recurrence = new Recurrence(formatDaysBetween(startCalendar, endCalendar));
		} else {
			// The field itself is reassigned. Filtering again with the same startDate gives the
			// same list, so later rules repeat the filter with no change.
			if (baseDates != null)
				baseDates = filterFromDate(baseDates, startDate);

			// In calendar mode base dates are never the seed; the handler must produce the dates
			// itself.
			if (calendarMode)
				recurrence = new Recurrence((List) null); //initialize empty recurrence
			else
				recurrence = new Recurrence(baseDates); //put the base dates as the initial date set
		}

		// Calendar mode always goes on, and so does a null base list, with the Recurrence seeded
		// from null.
		if (calendarMode || baseDates == null || !baseDates.isEmpty()) {
			/* outside calendar mode, an empty base date list yields no occurrences */
			baseOccurHandler = createHandler(ruleMap);

			endDateHandler = new EndDateHandler(startDate, endDate);
			// Gets the current baseDates field, which is the filtered copy unless no rule has
			// reached the filtering step yet.
			holidayHandler = new HolidayHandler(baseDates, holidays, holidayMode);

			// An unknown type gives a null handler; then the end-date and holiday handlers are not
			// attached either, and the rule adds nothing.
			if (baseOccurHandler != null) {
				recurrence.addHandler(baseOccurHandler);
				recurrence.addHandler(endDateHandler);
				recurrence.addHandler(holidayHandler);

				// A date produced by several rules is kept once, at the position where it first
				// appeared.
				occurrences.addAll(recurrence.getOccurrences());
			}
		}
	}
	
	/* create handler according to the handler type */
	private IRecurrenceHandler createHandler(Map ruleMap) {
		
		// Each comparison calls equals on the constant, so a missing type reaches the final return
		// null instead of throwing.
		String type = (String) ruleMap.get("type");
		
		if ("allday".equals(type))
			return createAllDayHandler(ruleMap);
		
		if ("year".equals(type))
			return createYearlyHandler(ruleMap);

		if ("halfyear".equals(type))
			return createHalfYearlyHandler(ruleMap);
		
		if ("month".equals(type))
			return createMonthlyHandler(ruleMap);
		
		if ("week".equals(type))
			return createWeeklyHandler(ruleMap);
		
		if ("quarter".equals(type))
			return createQuarterlyHandler(ruleMap);

		if ("calweek".equals(type))
			return createCalendarWeekHandler(ruleMap);
		
		if ("calmonth".equals(type))
			return createCalendarMonthHandler(ruleMap);
		
		if ("calyear".equals(type))
			return createCalendarYearHandler(ruleMap);
		
		return null;
	}

	/**
	 * Missing or non-numeric day, plus or interval values make Integer.parseInt throw
	 * NumberFormatException, which ends the constructor. Example: isfirst "true" and islast absent
	 * choose YearlyHandlerFirstDay; day "-2" with neither flag chooses YearlyHandlerLastDay with
	 * offset -2; day "400" returns null.
	 */
	private IRecurrenceHandler createYearlyHandler(Map ruleMap) {
		IRecurrenceHandler handler = null;

        boolean isFirst = "true".equals(ruleMap.get("isfirst"));
        boolean isLast = "true".equals(ruleMap.get("islast"));
        int day = Integer.parseInt((String) ruleMap.get("day"));
        int plus = Integer.parseInt((String) ruleMap.get("plus"));
        int interval = Integer.parseInt((String) ruleMap.get("interval"));

        if (isFirst && !isLast) {
            handler = new YearlyHandlerFirstDay(startDate, interval, plus);
        } else if (!isFirst && isLast) {
            handler = new YearlyHandlerLastDay(startDate, Integer.valueOf(plus));
        } else if (day != 0 && day <= 365) {
            if (day < 0) {
            	handler = new YearlyHandlerLastDay(startDate, Integer.valueOf(plus) , Integer.valueOf(day));
            } else {
            	handler = new YearlyHandlerTheDay(startDate, day, interval, plus);
            }
        }

		return handler;
	}

	private IRecurrenceHandler createHalfYearlyHandler(Map ruleMap) {
		IRecurrenceHandler handler = null;

        boolean isFirst = "true".equals(ruleMap.get("isfirst"));
        boolean isLast = "true".equals(ruleMap.get("islast"));
        int day = Integer.parseInt((String) ruleMap.get("day"));
        int plus = Integer.parseInt((String) ruleMap.get("plus"));
        int interval = Integer.parseInt((String) ruleMap.get("interval"));

        if (isFirst && !isLast) {
            handler = new HalfYearlyHandlerFirstDay(startDate, interval, plus);
        } else if (!isFirst && isLast) {
            // Unlike the first-day variant, the last-day handler gets no interval.
            handler = new HalfYearlyHandlerLastDay(startDate, Integer.valueOf(plus));
        } else if (day != 0 && day <= 183) {
            if (day < 0) {
            	handler = new HalfYearlyHandlerLastDay(startDate, Integer.valueOf(plus), Integer.valueOf(day));
            } else {
            	handler = new HalfYearlyHandlerTheDay(startDate, day, interval, plus);
            }
        }

		return handler;
	}

	private IRecurrenceHandler createMonthlyHandler(Map ruleMap) {
		IRecurrenceHandler handler = null;

        boolean isFirst = "true".equals(ruleMap.get("isfirst"));
        boolean isLast = "true".equals(ruleMap.get("islast"));
        int day = Integer.parseInt((String) ruleMap.get("day"));
        int plus = Integer.parseInt((String) ruleMap.get("plus"));
        int interval = Integer.parseInt((String) ruleMap.get("interval"));
        
        // Restricts the monthly rule to listed months; null means no restriction.
        String inMonth = (String) ruleMap.get("inmonth");
        List monthList = null;
        // Example: "1,3,x" gives [1, 3]. "1, 3" gives only [1], because split keeps the space and
        // Integer.valueOf(" 3") fails. A blank string leaves monthList null.
        if (inMonth != null && !inMonth.trim().isEmpty()) {
        	monthList = new ArrayList();
        	String[] months = inMonth.split(",");
        	for (String month : months) {
        		try {
        			monthList.add(Integer.valueOf(month));
        		} catch (NumberFormatException e) {
					// non-numeric entries are skipped
				}
        	}
        }

        if (isFirst && !isLast) {
            handler = new MonthlyHandlerFirstDay(startDate, interval, plus, monthList);
        } else if (!isFirst && isLast) {
            handler = new MonthlyHandlerLastDay(startDate, Integer.valueOf(plus), monthList);
        } else if (day != 0 && day <= 31) {
            if (day < 0) {
            	handler = new MonthlyHandlerLastDay(startDate, Integer.valueOf(plus), monthList , Integer.valueOf(day));
            } else {
            	handler = new MonthlyHandlerTheDay(startDate, day, interval, plus, monthList);
            }
        }

		return handler;
	}

	private IRecurrenceHandler createWeeklyHandler(Map ruleMap) {
		IRecurrenceHandler handler = null;

        boolean isFirst = "true".equals(ruleMap.get("isfirst"));
        boolean isLast = "true".equals(ruleMap.get("islast"));
        int day = Integer.parseInt((String) ruleMap.get("day"));
        int plus = Integer.parseInt((String) ruleMap.get("plus"));
        int interval = Integer.parseInt((String) ruleMap.get("interval"));

        if (isFirst && !isLast) {
            handler = new WeeklyHandlerFirstDay(startDate, interval, plus);
        } else if (!isFirst && isLast) {
            handler = new WeeklyHandlerLastDay(startDate, Integer.valueOf(plus));
        } else if (day != 0 && day <= 7) {
            if (day < 0) {
            	handler = new WeeklyHandlerLastDay(startDate, Integer.valueOf(plus), Integer.valueOf(day));
            } else {
            	handler = new WeeklyHandlerTheDay(startDate, day, interval, plus);
            }
        }

		return handler;
	}

	private IRecurrenceHandler createQuarterlyHandler(Map ruleMap) {
		IRecurrenceHandler handler = null;

        boolean isFirst = "true".equals(ruleMap.get("isfirst"));
        boolean isLast = "true".equals(ruleMap.get("islast"));
        int day = Integer.parseInt((String) ruleMap.get("day"));
        int plus = Integer.parseInt((String) ruleMap.get("plus"));
        int interval = Integer.parseInt((String) ruleMap.get("interval"));

        if (isFirst && !isLast) {
            handler = new QuarterHandlerFirstDay(startDate, interval, plus);
        } else if (!isFirst && isLast) {
            handler = new QuarterHandlerLastDay(startDate, Integer.valueOf(plus));
        } else if (day != 0 && day <= 92) {
            if (day < 0) {
            	handler = new QuarterHandlerLastDay(startDate, Integer.valueOf(plus), Integer.valueOf(day));
            } else {
            	handler = new QuarterHandlerTheDay(startDate, day, interval, plus);
            }
        }

		return handler;
	}

	private IRecurrenceHandler createCalendarWeekHandler(Map ruleMap) {
		IRecurrenceHandler handler = null;

		// The days string is passed on as is; a missing action throws NumberFormatException.
		String days = (String) ruleMap.get("days");
		int action = Integer.parseInt((String) ruleMap.get("action"));

		handler = new CalendarWeekHandler(startDate, days, action);

		return handler;
	}

	private IRecurrenceHandler createCalendarMonthHandler(Map ruleMap) {
		IRecurrenceHandler handler = null;
		
		String days = (String) ruleMap.get("days");
		int action = Integer.parseInt((String) ruleMap.get("action"));
		
		handler = new CalendarMonthHandler(startDate, days, action);
		
		return handler;
	}

	private IRecurrenceHandler createCalendarYearHandler(Map ruleMap) {
		IRecurrenceHandler handler = null;
		
		String days = (String) ruleMap.get("days");
		int action = Integer.parseInt((String) ruleMap.get("action"));
		
		handler = new CalendarYearHandler(startDate, days, action);
		
		return handler;
	}

	/**
	 * The rule attributes are not read; only startDate configures the all-day handler.
	 */
	private IRecurrenceHandler createAllDayHandler(Map ruleMap) {
		IRecurrenceHandler handler = null;
		
		handler = new AllDayHandler(startDate);
		
		return handler;
	}
	
	/* format dates between start Calendar and end Calendar in yyyyMMdd format */
	private List formatDaysBetween(Calendar start, Calendar end) {
		List list = new ArrayList();

		// The start day is always the first entry, even when start is after end; then the loop
		// never runs and the list holds one date.
		list.add(dateFormat.format(((Calendar) start.clone()).getTime()));

		Calendar cur = (Calendar) start.clone();
		Calendar curtime = (Calendar) end.clone();
		// Starting from midnight makes each step land on day boundaries, whatever time start
		// carries.
		cur.set(Calendar.HOUR_OF_DAY, 0);
		cur.set(Calendar.MINUTE, 0);
		cur.set(Calendar.SECOND, 0);
		cur.set(Calendar.MILLISECOND, 0);
		// curtime is the last moment of end's day, used as a hard stop. The loop test itself still
		// uses end's real time.
		curtime.set(Calendar.HOUR_OF_DAY, 23);
		curtime.set(Calendar.MINUTE, 59);
		curtime.set(Calendar.SECOND, 59);
		curtime.set(Calendar.MILLISECOND, 0);
		
		// Example: start at 09:00 and end at 17:00 on the same day. Midnight is before end, so one
		// step gives the next day. That day is not end's day but is after curtime, so the loop
		// stops with just one date.
		while (cur.getTimeInMillis() < end.getTimeInMillis()) {
			
			cur.add(Calendar.DATE, 1);
			
			// The year and day of year are compared, and the end's own date is added before stopping.
			// Example: start on the 10th at 15:00 and end on the 12th at 08:00 give the 10th, 11th
			// and 12th.
			if (cur.get(Calendar.YEAR) == end.get(Calendar.YEAR)
					&& cur.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR)) {
				list.add(dateFormat.format(((Calendar) end.clone()).getTime()));
				break;
			}
			
			if (cur.after(curtime))//stop once past the end day, in order to avoid occurrences out of bound
				break;
			
			list.add(dateFormat.format(((Calendar) cur.clone()).getTime()));
		}

		return list;
	}
	
	/* filter date, except dates before startDate */
	private List filterFromDate(List list, Date startDate) {
		// Example: start 15 Jan 2024 gives "20240115"; "20240114" is dropped and "20240115" is
		// kept. A new list is returned.
		String start = dateFormat.format(startDate);
		return (List) list.stream().filter(s -> ((String) s).compareTo(start) >= 0).collect(Collectors.toList());
	}

	/**
	 * Returns the field itself, so changes made by a caller show in this object.
	 */
	public Set getOccurrences() {
		return occurrences;
	}
	
}
