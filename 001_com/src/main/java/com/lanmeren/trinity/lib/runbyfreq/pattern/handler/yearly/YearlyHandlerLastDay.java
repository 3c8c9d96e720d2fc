/*
 * Yields, one per call, the theDay-th allowed date counted backward from each year's end, shifted
 * by plus days. getNextDate puts the cursor on the year's last day and getLastDay walks it
 * backward. The first call covers the start date's year and each later call moves one year on.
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
 * @Description : 每年倒数第x个有效日期
 * @Parameter : startDate 起始日期
 * @Parameter : plus 偏移量
 * @Parameter : theDay 每年倒数第x个有效日期
 */
public class YearlyHandlerLastDay extends Handler {

	private Integer plus;
	private Integer theDay;

	/**
	 * @Description : 每年的最后一个有效日期
	 * @Parameter : startDate 起始日期
	 * @Parameter : plus 偏移量
	 */
	public YearlyHandlerLastDay(Date startDate, Integer plus) {
		super(startDate);
		this.plus = plus;
		theDay = 1;
	}

	/**
	 * @Description : 每年倒数第x个有效日期
	 * @Parameter : startDate 起始日期
	 * @Parameter : plus 偏移量
	 * @Parameter : theDay 每年倒数第theDay个有效日期
	 */
	public YearlyHandlerLastDay(Date startDate, Integer plus, Integer theDay) {
		super(startDate);
		this.plus = plus;
		// The count is taken as a magnitude, so -3 and 3 both mean the third from last.
		this.theDay = Math.abs(theDay);
	}

	@Override
	public Date getNextDate() {
		if (isFirst) {
			isFirst = false;
			setLastDayOfYear(); // 设置最后天
			return plusDay(getLastDay(), plus); // 计算偏移量
		} else {
			addYear(1);
			setLastDayOfYear(); // 设置最后天
			if (isExceedStartDate(calendar.getTime())) {
				return null;
			}
			return plusDay(getLastDay(), plus); // 计算偏移量
		}
	}

	private Date getLastDay() {
		Date firstDay = getFirstDayOfYear();
		// Fixed for each scanned year; when that year's end is already past the last date, a miss
		// ends the search instead of moving on.
		boolean isExceedLastDate = isExceedLastDate(calendar.getTime());
		int count = 1;
		while (true) {
			Date cDate = calendar.getTime();
			String strDate = sdf.format(cDate);
			if (sourceDateList == null || sourceDateList.contains(strDate)) {
				if (theDay == count) {
					count = 1;
					return cDate;
				}
				count++;
			}
			addDay(-1);
			// After stepping back from the year's first day, the cursor sits on the previous
			// year's last day, so adding two years lands on the following year's end. With the
			// list holding only 20191231 and start 20140101, the scan skips 2014 through 2018 this
			// way and returns 20191231.
			if (!isExceedLastDate && firstDay.getTime() == cDate.getTime()) {
				addYear(2);
				setLastDayOfYear(); // 设置最后天
				firstDay = getFirstDayOfYear();
				isExceedLastDate = isExceedLastDate(calendar.getTime());
				// The count restarts because matches from a year that yielded too few do not carry
				// over.
				count = 1;
			}
			if ((isExceedLastDate && isExceedStartDate(calendar.getTime()))
					|| (isExceedLastDate && firstDay.getTime() == cDate.getTime())) {
				return null;
			}
		}
	}

	public static void main(String[] args) {
		List<String> sd = new ArrayList<>();
		sd.add("20191231");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			YearlyHandlerLastDay d = new YearlyHandlerLastDay(sdf.parse("20140101"), 0);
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
