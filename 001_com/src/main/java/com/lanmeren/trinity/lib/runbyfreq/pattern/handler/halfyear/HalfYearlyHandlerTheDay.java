/*
 * Picks, in each half-year, the theDay-th day counted forward that is in sourceDateList, or any
 * day when that list is null, and passes it through plusDay with plus. The first getNextDate call
 * searches from the inherited calendar position. Later calls either step interval listed days
 * onward within the same half-year, or, with interval 0 or less, jump six months to the
 * half-year's first day and pick the theDay-th listed day again. getFirstDay bounds each search
 * with the half-year's last day and restarts when it passes it. Both search methods store the
 * hit's half-year start month in oldYearMonth so getNextIntervalDate can notice a period change. A
 * null return ends the series.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.halfyear;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 半年フレーム　決算期の ﹖日
 *
 */
public class HalfYearlyHandlerTheDay extends Handler {

	/**
	 * Position of the wanted listed day from the half-year's start; 1 is the first listed day.
	 */
	private Integer theDay; // 日
	/**
	 * Listed days to move on per later call within one half-year; 0 or less means one result per
	 * half-year.
	 */
	private Integer interval; // 間隔
	private Integer plus; // 加算日付

	// 半期の開始月
	private int oldYearMonth = 0;
	/**
	 * Half-year start month of the day being examined, compared with oldYearMonth, which holds the
	 * month of the last hit.
	 */
	private int newYearMonth = 0;

	public HalfYearlyHandlerTheDay(Date startDate, Integer theDay, Integer interval, Integer plus) {
		super(startDate);
		this.theDay = theDay;
		this.interval = interval;
		this.plus = plus;
	}

	/**
	 * 次の半年期の日付を取得する。
	 * 
	 */
	@Override
	public Date getNextDate() {
		if (isFirst) {
			isFirst = false;
			return plusDay(getFirstDay(), plus);
		} else {
			if (interval > 0) {
				return plusDay(getNextIntervalDate(), plus);
			} else {
				addMonth(6);
				setTheDayOfHalfYear(1); // 半期の1日目に設定
				if (isExceedLastDate(calendar.getTime())) {
					return null; // 終了
				} else {
					return plusDay(getFirstDay(), plus);
				}
			}
		}

	}

	/**
	 * 半期内の対象の日を決める。
	 * 
	 * @return 対象の日
	 */
	private Date getFirstDay() {
		// Upper bound for this search, fixed from the cursor's half-year before the walk begins.
		Date lastDay = getLastDayOfHalfYear();
		Date cDate;
		String strDate;
		int count = 1;
		while(true) {
			cDate = calendar.getTime();
			strDate = sdf.format(cDate);
			// 半期の最終日を超えた場合は半期の1日目から探し直す
			if (lastDay.getTime() < cDate.getTime()) {
				// Passing the bound means fewer than theDay listed days were left. The recursive
				// call starts over with count 1 and a new lastDay taken from wherever
				// setTheDayOfHalfYear(1) puts the cursor.
				setTheDayOfHalfYear(1);
				return getFirstDay();
			}
			// 日付リストが存在しない or 同じ日付が存在する
			if(sourceDateList == null || sourceDateList.contains(strDate)) {
				// 運用日が見つかった
				if (theDay == count) {
					// For example, theDay 3 with listed days on 1, 2 and 3 January uses up counts
					// 1 and 2 and returns 3 January.
					break;
				} else {
					count++;
				}
				
			}
			addDay(1); // 1日だけ加算
			if (isExceedLastDate(calendar.getTime())) {
				return null;
			}
		}
		// オリジナルの年月を保持
		oldYearMonth = getHalfYearStartMonth(cDate);
		return cDate;
	}

	/**
	 * 
	 * 次の日付を返す。
	 * 
	 * @return 次の日付
	 */
	private Date getNextIntervalDate() {
		// Step past the last returned date so it is not counted again.
		addDay(1);
		Date cDate;
		String strDate;
		int count = 1;
		while(true) {
			cDate = calendar.getTime();
			newYearMonth = getHalfYearStartMonth(cDate);
			// 半期が変わった場合
			if(oldYearMonth != newYearMonth) {
				// The period changed before interval hits were found, so return the theDay-th
				// listed day of the new half-year instead.
				return getFirstDay();
			}
			strDate = sdf.format(cDate);
			// 日付リストが存在しない or 同じ日付が存在する
			if(sourceDateList == null || sourceDateList.contains(strDate)){
				// An interval of 1 returns the very next listed day.
				if (count == interval) {
					count = 1;
					break;
				} else {
					count++;
				}
			}
			addDay(1); // 1日だけ加算
			if (isExceedLastDate(calendar.getTime())) {
				return null;
			}
		}
		// オリジナルの年月を保持
		oldYearMonth = getHalfYearStartMonth(cDate);
		return cDate;
	}

	/**
	 * シミュレートのmain
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Sample: the listed days fall only in 2015 and are searched from 1 Jan 2014 with theDay
		// 1, no interval and no shift; thirteen calls print the results.
		List<String> sd = new ArrayList<String>();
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
		sd.add("20150723");
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			HalfYearlyHandlerTheDay d = new HalfYearlyHandlerTheDay(sdf.parse("20140101"),1, 0, 0);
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
