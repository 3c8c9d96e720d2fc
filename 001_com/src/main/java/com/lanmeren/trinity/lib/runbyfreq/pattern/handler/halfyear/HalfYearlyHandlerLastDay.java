/*
 * Finds, per half-year, the theDay-th listed day counting back from the half-year's last day, then
 * passes it through plusDay with plus. getNextDate puts the inherited calendar on the half-year's
 * last day, six months further on for later calls, and hands over to getLastDay, which walks
 * backward one day at a time. A day counts only when sourceDateList is null or holds its
 * sdf-formatted string. If the walk checks the half-year's first day without reaching theDay hits,
 * it moves one year ahead to the same half-year and counts again. A null return means the
 * isExceedLastDate or isExceedStartDate bounds stopped the search.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.halfyear;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 半年サイクル決算期の﹖日　関連クラス
 *
 */
public class HalfYearlyHandlerLastDay extends Handler {
	// 間隔は存在しない
	private Integer plus; // 加算日付
	/**
	 * Which listed day to pick, counted from the end; 1 is the last listed day of the half-year.
	 */
	private Integer theDay; // 日

	/**
	 * コンストラクタ(デフォルトの(1日目)を設定する。
	 * @param startDate
	 * @param plus
	 */
	public HalfYearlyHandlerLastDay(Date startDate, Integer plus) {
		super(startDate);
		this.plus = plus;
		this.theDay = 1; // デフォルトは1日目
	}

	/**
	 * コンストラクタ(日の指定あり)
	 * @param startDate
	 * @param plus
	 * @param theDay
	 */
	public HalfYearlyHandlerLastDay(Date startDate, Integer plus, Integer theDay) {
		super(startDate);
		this.plus = plus;
		// The sign is dropped, so -2 picks the same day as 2.
		this.theDay = Math.abs(theDay);
	}


	@Override
	public Date getNextDate() {
		if (isFirst) {
			isFirst = false;
			setLastDayOfHalfYear();
			return plusDay(getLastDay(), plus);
		} else {
			// Later calls stop the series when isExceedStartDate reports the new half-year's last
			// day out of range.
			addMonth(6);
			setLastDayOfHalfYear(); // 半期の最終日に設定
			if (isExceedStartDate(calendar.getTime())) {
				return null; // 終了
			} else {
				return plusDay(getLastDay(), plus); // 最終日を求める
			}

		}
	}

	/**
	 * 当半期の目的となる日にもっていく
	 * @return 目的の日
	 */
	private Date getLastDay() {
		// 開始日を求めておく
		Date firstDay = getFirstDayOfHalfYear(); // 半期初めを求める
		// Whether the half-year being scanned is already past the bound; it is decided once per
		// half-year and reused by both exit checks below.
		boolean isExceedLastDate = isExceedLastDate(calendar.getTime());
		Date cDate;
		String strDate;
		int count = 1;
		while(true) {
			cDate = calendar.getTime();
			strDate = sdf.format(cDate);
			// 日付リストが存在しない or 同じ日付が存在する
			if(sourceDateList == null || sourceDateList.contains(strDate)) {
				// 運用日であった場合
				if (theDay == count) {
					// Hit number theDay reached: with theDay 2, the first listed day met going
					// back sets count to 2 and the second one is returned.
					count = 1;
					break;
				} else {
					// 日付を合わせる
					count++;
				}
			}
			addDay(-1); // 戻す

			// 半期初めまで戻っても見つからない場合は翌年の同じ半期へ
			if (!isExceedLastDate && firstDay.getTime() == cDate.getTime()) {
				// cDate is the day just examined, so the test above means the half-year's first
				// day has been checked without success. The search moves to the same half-year one
				// year later, recomputes the bound flag and restarts the count at 1.
				addYear(1); // 年を上げ
				setLastDayOfHalfYear(); // 半期の最終日に設定
				firstDay = getFirstDayOfHalfYear(); // 半期初めを求める
				isExceedLastDate = isExceedLastDate(calendar.getTime());
				count = 1;
			}
			// 期限を超えた場合は終了
			if ((isExceedLastDate && isExceedStartDate(calendar.getTime()))
					|| (isExceedLastDate && firstDay.getTime() == cDate.getTime())) {
				// Ends when the scanned half-year is past the bound and either the cursor fails
				// isExceedStartDate or the half-year's first day has just been checked.
				return null;
			}
		}
		return cDate;
	}
	
	/**
	 * for サンプル
	 * @param args
	 */
	public static void main(String[] args) {
		// Sample with seven listed dates in the first half of 2014 and three later; seven calls
		// print the default (theDay 1) result for successive half-years.
		List<String> sd = new ArrayList<String>();
		sd.add("20140103");
		sd.add("20140109");
		sd.add("20140213");
		sd.add("20140309");
		sd.add("20140423");
		sd.add("20140523");
		sd.add("20140623");
		sd.add("20140701");
		sd.add("20140823");
		sd.add("20140923");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			HalfYearlyHandlerLastDay d = new HalfYearlyHandlerLastDay(sdf.parse("20140101"), 0);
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
