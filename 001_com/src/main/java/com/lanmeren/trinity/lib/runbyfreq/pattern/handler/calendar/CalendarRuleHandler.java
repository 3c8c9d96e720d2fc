/*
 * Walks the inherited calendar day by day, and on each day that the subclass's isMatchDay accepts,
 * returns a date chosen by action from a sliding window of working days. nowDate is the current
 * source entry, forwardDate the one before it and backwardDate the one after. Every working day
 * shifts the window by one, and a result equal to the previous one is dropped so a redirected day
 * is not returned twice.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.calendar;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Calendar;
import java.util.Date;

public abstract class CalendarRuleHandler extends Handler {

	protected abstract boolean isMatchDay(Date cDate);

	private Integer action;

	private Date forwardDate, nowDate, backwardDate;

	private int dateIndex = 0;

	private Date lastReturnDate = null;

	public CalendarRuleHandler(Date startDate, Integer action) {
		super(startDate);
		this.action = action;
	}

	@Override
	public Date getNextDate() {

		if (isFirst) {
			nextSourceDate();
			isFirst = false;
		}
		// nowDate stays null when the first shift found no source entry on or after the start, so
		// nothing is ever produced.
		if (nowDate == null) {
			return null;
		}
		Date retDate = null;
		while (retDate == null) {
			if (this.isExceedLastDate(calendar.getTime())) {
				return null;
			}
			retDate = getDate();
			addDay(1);
		}
		lastReturnDate=retDate;
		return retDate;
	}

	private Date getDate() {
		Date cDate = calendar.getTime();
		boolean matchWeek = isMatchDay(cDate);
		boolean isWorkingDay = todayIsWorkingDay(cDate);
		Date retDate = checkAction(matchWeek, isWorkingDay);
		if (isWorkingDay) {
			nextSourceDate();
		}
		// Date.toString forms carry no milliseconds, so dates equal to the second count as a
		// repeat and the scan moves on.
		if(retDate!=null && lastReturnDate!=null && (""+retDate).equals(""+lastReturnDate)){
			return null;
		}
		return retDate;
	}

	private Date checkAction(boolean matchWeek, boolean isWorkingDay) {
		if (action == ACTION_SKIP) {
			if (matchWeek) {

				return isWorkingDay ? nowDate : null;

			}
		} else if (action == ACTION_FORWARD) {
			if (matchWeek) {

				if (calendar.getTime().getTime() > nowDate.getTime()) {
					return nowDate;
				}
				// On a matching non-working day between working days A and B, nowDate is B and
				// forwardDate is A, so the day is moved to A.
				return isWorkingDay ? nowDate : forwardDate;

			}

		} else if (action == ACTION_BACKWARD) {
			if (matchWeek) {

				// A matching non-working day lies before nowDate, so it moves on to that next
				// working day.
				if (calendar.getTime().getTime() < nowDate.getTime()) {// quá khứ
					return nowDate;
				}

				return isWorkingDay ? nowDate : backwardDate;

			}

		}

		return null;
	}

	private boolean todayIsWorkingDay(Date cDate) {
		return (sourceDateList == null || sourceDateList
				.contains(formatDateToString(cDate)));// ngày làm việc

	}

	private void nextSourceDate() {
		if (sourceDateList == null) {
			initNextSourceDateByNullSource();
			return;
		}

		if (isFirst) {

			// The first shift skips entries before the calendar day and moves the calendar onto
			// the first later entry; e.g. entries Jan 5 and Jan 10 with start Jan 7 set the
			// calendar to Jan 10.
			while (dateIndex < sourceDateList.size()) {
				Date d = formatDate(sourceDateList.get(dateIndex));
				if (d.getTime() >= calendar.getTime().getTime()) {
					calendar.setTime(d);
					break;
				}
				dateIndex++;
			}

		}

		// Once dateIndex reaches the list end the window is kept, leaving nowDate on the last
		// entry.
		if (sourceDateList.size() < dateIndex + 1) {
			return;
		}

		if (dateIndex == 0) {

			forwardDate = null;

			nowDate = formatDate(sourceDateList.get(dateIndex));

			if (sourceDateList.size() < dateIndex + 2) {
				backwardDate = null;
			} else {
				backwardDate = formatDate(sourceDateList.get(dateIndex + 1));
			}

		} else if (dateIndex == sourceDateList.size()) {

			forwardDate = formatDate(sourceDateList.get(dateIndex - 1));

			nowDate = formatDate(sourceDateList.get(dateIndex));

			backwardDate = null;

		} else {
			forwardDate = formatDate(sourceDateList.get(dateIndex - 1));

			nowDate = formatDate(sourceDateList.get(dateIndex));

			if (sourceDateList.size() < dateIndex + 2) {
				backwardDate = null;
			} else {
				backwardDate = formatDate(sourceDateList.get(dateIndex + 1));
			}
		}
		dateIndex++;
	}

	private void initNextSourceDateByNullSource() {
		Calendar tempCal = null;
		if (nowDate == null) {

			tempCal = (Calendar) calendar.clone();
		} else {
			tempCal = Calendar.getInstance();
			tempCal.setTime(backwardDate);
		}
		addDay(tempCal, -1);
		forwardDate = tempCal.getTime();
		addDay(tempCal, 1);
		nowDate = tempCal.getTime();
		addDay(tempCal, 1);
		backwardDate = tempCal.getTime();

	}

}
