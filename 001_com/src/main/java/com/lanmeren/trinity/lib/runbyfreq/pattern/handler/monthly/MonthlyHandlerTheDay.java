/*
 * Picks, in each month, the theDay-th day counted forward that is listed in sourceDateList (or any
 * day when the list is null) and lies in an allowed month, then passes it through plusDay with
 * plus. The first getNextDate call searches from the inherited calendar position. Later calls
 * either move interval qualifying days onward within the same month, or, with interval 0 or less,
 * step one month ahead, set day 1 and pick the theDay-th hit again. getFirstDay bounds its search
 * by the month's last day and restarts when it passes it. Both searches store the hit's year-month
 * string in oldYearMonth so getNextIntervalDate can detect a month change. A null return ends the
 * series.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.monthly;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Date;
import java.util.List;

/**
 * ﹖月　﹖日関連クラス
 *
 */
public class MonthlyHandlerTheDay extends Handler {

    // 対象の月のリストと日
    private List<Integer> inMonth;
    /**
     * Position of the wanted hit from the month's start; 1 is the first qualifying day. inMonth
     * above lists the allowed months, and null allows all.
     */
    private Integer theDay;
    /**
     * Hits to step per later call inside one month; 0 or less means one result per month.
     */
    private Integer interval;
    private Integer plus;

    /**
     * Year-month string of the last hit. getNextIntervalDate calls equals on it, so getFirstDay
     * must have found a hit first.
     */
    private String oldYearMonth;
    private String newYearMonth;

    public MonthlyHandlerTheDay(Date startDate, Integer theDay, Integer interval, Integer plus, List<Integer> inMonth) {
        super(startDate);
        this.theDay = theDay;
        this.interval = interval;
        this.plus = plus;
        this.inMonth = inMonth;
    }

    @Override
    public Date getNextDate() {
        if (isFirst) {
            isFirst = false;
            return plusDay(getFirstDay(), plus);

        } else {
            if (interval > 0) {
                return plusDay(getNextIntervalDate(), plus);
            } else {
                addMonth(1);
                setTheDayOfMonth(1); // 日を1に設定
                if (isExceedLastDate(calendar.getTime())) {
                    return null; // 終了
                } else {
                    return plusDay(getFirstDay(), plus);
                }
            }
        }
    }

    /**
     * 月内の対象の日を決める。
     * @return 対象の日
     */
    private Date getFirstDay() {
        // Bound taken from the cursor's month before the walk, so it stays fixed while the cursor
        // moves.
        Date lastDay = getLastDayOfMonth(); // 月末日を求める
        Date cDate;
        String strDate;
        int count = 1;
        
        while(true) {
            cDate = calendar.getTime();
            strDate = sdf.format(cDate);

            // 月末日を超えた場合
            if (lastDay.getTime() < cDate.getTime()) {
                // Fewer than theDay hits were left in the month. The recursive call starts over
                // with count 1 and a new month-end bound from wherever setTheDayOfMonth(1) puts
                // the cursor.
                setTheDayOfMonth(1); // 対象日を再設定
                return getFirstDay();
            }

            // 日付リストが存在しない or 同じ日付が存在し、対象月である場合
            if((sourceDateList == null || sourceDateList.contains(strDate)) && isInMonth(cDate)){
                // 運用日が見つかった
                if (theDay == count) {
                    // With theDay 2 and hits on the 5th and 9th, the 5th raises count to 2 and the
                    // 9th is returned.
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
        oldYearMonth = getYearMonthString(cDate);
        return cDate;
    }


    /**
     * 次の運用日を返す。
     * @return 次の日付
     */
    private Date getNextIntervalDate() {
        // Skip the previous result, and stop at once if that single step already passes the bound.
        addDay(1);
        if (isExceedLastDate(calendar.getTime())) {
            return null;
        }
        Date cDate;
        String strDate;
        int count = 1;
        while(true) {
            cDate = calendar.getTime();
            newYearMonth = getYearMonthString(cDate);
            // 次の年月の日付
            if(!oldYearMonth.equals(newYearMonth)) {
                // The month changed before interval hits were found, so the new month's theDay-th
                // hit is returned instead.
                return getFirstDay();
            }
            strDate = sdf.format(cDate);
            // 対象の月にあるかチェック
            // 日付リストが存在しない or 同じ日付が存在する場合
            if((sourceDateList == null || sourceDateList.contains(strDate)) && isInMonth(cDate)){
                // An interval of 1 returns the very next qualifying day.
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
        oldYearMonth = getYearMonthString(cDate);
        return cDate;
    }

    /**
     * 対象月かどうかのチェック
     * @param c 日付
     * @return 処理結果：true 対象内　false 対象外
     */
    private boolean isInMonth(Date c) {
        // A null list means every month is allowed.
        if (inMonth == null) {
            return true;
        }
        return inMonth.contains(getMonth(c));
    }
}
