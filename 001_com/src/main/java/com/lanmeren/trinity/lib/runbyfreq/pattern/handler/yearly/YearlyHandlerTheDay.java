/*
 * Yields, one per call, the theDay-th allowed date of each year, optionally followed by every
 * interval-th allowed date after it within that year, each shifted by plus days. getFirstDay
 * counts forward from the cursor to the year's theDay-th match and records its year in oldYear.
 * getNextIntervalDate counts on from the previous hit and falls back to getFirstDay once the
 * cursor reaches a new year. Calls must be sequential because the shared cursor only moves
 * forward.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.yearly;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * @Description : 每年中的第x个有效日期
 * @Parameter : startDate 起始日
 * @Parameter : theDay 每年中的第theDay个有效日期
 * @Parameter : interval 同年内每隔n个有效日期
 * @Parameter : plus 偏移量
 */
public class YearlyHandlerTheDay extends Handler {

	private Integer theDay;
	private Integer interval;
	private Integer plus;
	private int oldYear = 0;
	private int newYear = 0;

	public YearlyHandlerTheDay(Date startDate, Integer theDay, Integer interval, Integer plus) {
		super(startDate);
		this.theDay = theDay;
		this.interval = interval;
		this.plus = plus;
	}

	public Date getNextDate() {
		if (isFirst) {
			isFirst = false;
			return plusDay(getFirstDay(), plus); // 计算偏移量
		} else {
			if (interval > 0) {
				return plusDay(getNextIntervalDate(), plus); // 计算偏移量
			} else {
				// 如果间隔没有，下次则在下年的第一天
				addYear(1);
				setTheDayOfYear(1);
				if (isExceedLastDate(calendar.getTime())) {
					return null;
				}
				return plusDay(getFirstDay(), plus); // 计算偏移量
			}
		}
	}

	private Date getFirstDay() {
		// End of the cursor's current year, used to detect that the year ran out before theDay
		// matches were found.
		Date lastDay = getLastDayOfYear();
		int count = 1;
		while (true) {
			Date cDate = calendar.getTime();
			String strDate = sdf.format(cDate);
			if (lastDay.getTime() < cDate.getTime()) {
				// Restart the count in the year the cursor has entered. In the main example
				// (theDay 10, start 20140101), 2014 holds one listed day, so the search moves into
				// 2015 and returns its tenth entry, 20150404.
				setTheDayOfYear(1);
				return getFirstDay();
			}
			if (sourceDateList == null || sourceDateList.contains(strDate)) {
				if (count == theDay) {
					count = 1;
					oldYear = getYear(cDate);
					return cDate;
				}
				count++;
			}
			addDay(1);
			if (isExceedLastDate(calendar.getTime())) {
				return null;
			}
		}
	}

	private Date getNextIntervalDate() {
		// Start after the previous hit so it is not counted toward the next interval.
		addDay(1);
		int count = 1;
		while (true) {
			Date cDate = calendar.getTime();
			newYear = getYear(cDate);
			// A year change means the interval ran out in the old year; the new year starts again
			// from its theDay-th match rather than continuing the count.
			if (oldYear != newYear) {
				return getFirstDay();
			}
			String strDate = sdf.format(cDate);
			if (sourceDateList == null || sourceDateList.contains(strDate)) {
				if (count == interval) {
					count = 1;
					oldYear = getYear(cDate);
					return cDate;
				}
				count++;
			}
			addDay(1);
			if (isExceedLastDate(calendar.getTime())) {
				return null;
			}
		}
	}

	public static void main(String[] args) {
		List<String> sd = new ArrayList<>();
		sd.add("20140103");
		sd.add("20150101");
		sd.add("20150102");
		sd.add("20150103");
		sd.add("20150104");

		sd.add("20150223");
		sd.add("20150323");
		sd.add("20150401");
		sd.add("20150402");
		sd.add("20150403");
		sd.add("20150404");

		sd.add("20150523");
		sd.add("20150523");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			YearlyHandlerTheDay d = new YearlyHandlerTheDay(sdf.parse("20140101"), 10, 10, 0);
			d.setSourceDate(sd);
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());

			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());

			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
			printDateInfo(d.getNextDate());
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
