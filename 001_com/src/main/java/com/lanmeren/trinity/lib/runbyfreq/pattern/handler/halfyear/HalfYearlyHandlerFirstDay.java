/*
 * Produces run dates by half-year. Each result is the first day from the inherited calendar cursor
 * whose sdf-formatted string appears in sourceDateList, or any day when that list is null, passed
 * through plusDay with plus. The first getNextDate call searches from wherever the cursor starts.
 * Later calls either count interval listed days onward inside the same half-year, or, when
 * interval is 0 or less, jump six months to the half-year's first day and search again. The
 * half-year start month of each hit is kept in oldYearMonth so the next interval search can tell
 * when the period has changed. A null result ends the series once isExceedLastDate reports the
 * bound passed.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.halfyear;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HalfYearlyHandlerFirstDay extends Handler {
	/**
	 * Listed days to step forward on each call after the first, within one half-year; 0 or less
	 * switches to one result per half-year.
	 */
	private Integer interval; // 間隔
	/**
	 * Days handed to plusDay for every found date just before it is returned.
	 */
	private Integer plus; // 加算日付
	
	// 半期の開始月
	private int oldYearMonth = 0;
	/**
	 * Half-year start month of the date being examined, compared with oldYearMonth (0 until the
	 * first hit) to detect a period change.
	 */
	private int newYearMonth = 0;
	
	/**
	 * コンストラクタ
	 * @param startDate 運用判定開始日
	 * @param interval 間隔
	 * @param plus	加算日数
	 */
	public HalfYearlyHandlerFirstDay(Date startDate, Integer interval, Integer plus) {
		super(startDate);
		this.interval = interval;
		this.plus = plus;
	}
	
	
	/**
	 * 次の運用判定日を取得する。
	 * 間隔が指定されている場合は同じ半期内で間隔分先の運用日、
	 * それ以外は次の半期の最初の運用日を返す。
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
				// Interval mode is off, so move half a year ahead and back to day 1 of that
				// half-year before searching again.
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
	 * 1日を決める
	 * @return 1日
	 */
	private Date getFirstDay() {
		Date cDate;
		String strDate;
		while(true) {
			cDate = calendar.getTime();
			strDate = sdf.format(cDate);

			// 日付リストが存在しない or 同じ日付が存在する
			if(sourceDateList == null || sourceDateList.contains(strDate)){
				break;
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
	 * 次の日付を返す
	 * @return 次の日付
	 */
	private Date getNextIntervalDate() {
		// Step past the date returned last time so it is not counted a second time.
		addDay(1);
		Date cDate;
		String strDate;
		int count = 1;
		while(true) {
			cDate = calendar.getTime();
			newYearMonth = getHalfYearStartMonth(cDate);
			// 半期が変わった場合
			if(oldYearMonth != newYearMonth) {
				// Reached the next half-year before interval listed days were found, so drop the
				// count and return that period's first listed day instead.
				return getFirstDay();
			}
			strDate = sdf.format(cDate);
			// 日付リストが存在しない or 同じ日付が存在する
			if(sourceDateList == null || sourceDateList.contains(strDate)){
				// Only listed days count: with interval 2 and listed days on the 3rd and 5th after
				// the last hit, the 3rd raises count to 2 and the 5th is returned.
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
	 * for サンプル
	 * @param args
	 */
	public static void main(String[] args) {
		// Sample: only these four dates count as run days, searched from 1 Jan 2014 with no
		// interval and no shift; seven calls print the results.
		List<String> sd = new ArrayList<String>();
		sd.add("20140623");
		sd.add("20140701");
		sd.add("20140823");
		sd.add("20140923");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			HalfYearlyHandlerFirstDay d = new HalfYearlyHandlerFirstDay(sdf.parse("20140101"), 0,0);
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
