/*
 * Produces, one per call, dates from the allowed-date list, or every calendar day when the list is
 * null. The first is the first allowed day of each year, optionally followed by every interval-th
 * allowed day within the same year, each shifted by plus days. getNextDate drives the inherited
 * calendar cursor through getFirstDay and getNextIntervalDate. oldYear holds the year of the last
 * hit, so crossing into a new year restarts at that year's first allowed day. Calls must be
 * sequential because the cursor is never reset.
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
 * @Description : 每年的第一个有效日期
 * @Parameter : startDate 起始日期
 * @Parameter : interval 同年内每隔n个有效日期
 * @Parameter : plus 偏移量
 */
public class YearlyHandlerFirstDay extends Handler {

	private Integer interval;
	private Integer plus;
	private int oldYear = 0;
	private int newYear = 0;

	public YearlyHandlerFirstDay(Date startDate, Integer interval, Integer plus) {
		super(startDate);
		this.interval = interval;
		this.plus = plus;
	}

	public Date getNextDate() {
		// The first call searches forward from the start date itself rather than stepping past it.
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
		Date cDate = null;
		while (true) {
			cDate = calendar.getTime();
			String strDate = sdf.format(cDate);
			if (sourceDateList == null || sourceDateList.contains(strDate)) {
				break;
			} else {
				addDay(1);
				if (isExceedLastDate(calendar.getTime())) {
					return null;
				}
			}
		}
		oldYear = getYear(cDate);
		return cDate;
	}

	private Date getNextIntervalDate() {
		// Step past the previous hit so it is not counted again; in the main example (start
		// 20140101, interval 2) the first call returns 20140103, and this call counts 20140109 as
		// 1 and returns 20140213 as 2.
		addDay(1);
		int count = 1;
		while (true) {
			Date cDate = calendar.getTime();
			newYear = getYear(cDate);
			// Reaching a new year before the count is met drops the count and returns that year's
			// first allowed day.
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
		sd.add("20140109");
		sd.add("20140213");
		sd.add("20140309");
		sd.add("20140423");
		sd.add("20140523");
		sd.add("20140623");
		sd.add("20150101");
		sd.add("20150223");
		sd.add("20150323");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			YearlyHandlerFirstDay d = new YearlyHandlerFirstDay(sdf.parse("20140101"), 2, 0);
			d.setSourceDate(sd);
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
