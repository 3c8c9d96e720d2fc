/*
 * Finds, for each month, the theDay-th day counting back from the month's last day that is listed
 * in sourceDateList (or any day when the list is null) and lies in a month allowed by inMonth.
 * That day is passed through plusDay with plus. getNextDate puts the inherited calendar on the
 * month end, one month further on for later calls, and getLastDay walks backward day by day
 * counting hits. When a month yields too few hits, the walk jumps to the end of the following
 * month and counts again. A null return means the isExceedLastDate or isExceedStartDate bounds
 * stopped the search.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.monthly;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Date;
import java.util.List;

/**
 * ﹖月　月末から﹖日目 関連クラス
 *
 */
public class MonthlyHandlerLastDay extends Handler {


    private Integer plus; // 加算日付

    // 対象の月のリストと日
    private List<Integer> inMonth; // 対象月リスト
    /**
     * Hit to pick counted from the month end; 1 is the last qualifying day. inMonth above lists
     * the allowed months, and null means all months.
     */
    private Integer theDay; // 日


    /**
     * コンストラクタ(デフォルトの(1日目)を設定する。
     * @param startDate
     * @param plus
     * @param inMonth
     */
    public MonthlyHandlerLastDay(Date startDate, Integer plus, List<Integer> inMonth) {
        super(startDate);
        this.plus = plus;
        this.inMonth = inMonth;
        this.theDay = 1; // デフォルトは1日目
    }

    /**
     * コンストラクタ(日の指定あり)
     * @param startDate
     * @param plus
     * @param inMonth
     * @param theDay
     */
    public MonthlyHandlerLastDay(Date startDate, Integer plus, List<Integer> inMonth, Integer theDay) {
        super(startDate);
        this.plus = plus;
        this.inMonth = inMonth;
        // The sign is dropped: -3 behaves like 3.
        this.theDay = Math.abs(theDay);
    }


    @Override
    public Date getNextDate() {
        if (isFirst) {
            isFirst = false;
            setLastDayOfMonth();
            return plusDay(getLastDay(), plus);
        } else {
            addMonth(1);
            setLastDayOfMonth(); // 月末日に設定
            // Later calls end the series when the new month end fails isExceedStartDate.
            if (isExceedStartDate(calendar.getTime())) {
                return null; // 終了
            } else {
                return plusDay(getLastDay(), plus); // 最終日を求める
            }
        }
    }

    /**
     * 当月の目的となる日にもっていく
     * @return 目的の日
     */
    private Date getLastDay() {
        // 開始日を求めておく
        Date firstDay = getFirstDayOfMonth(); // 月初めを求める

        // Computed once for each month scanned, from its last day, and reused by the exit test
        // below.
        boolean isExceedLastDate = isExceedLastDate(calendar.getTime());

        Date cDate;
        String strDate;
        int count = 1;
        while(true) {
            cDate = calendar.getTime();
            strDate = sdf.format(cDate);
            // 日付リストが存在しない or 同じ日付が存在し、対象月である場合
            if((sourceDateList == null || sourceDateList.contains(strDate)) && isInMonth(cDate)){
                // 運用日であった場合
                if (theDay == count) {
                    // With theDay 2, the month's last qualifying day raises count to 2 and the one
                    // before it is returned.
                    count = 1;
                    break;
                } else {
                    // 日付を合わせる
                    count++;
                }
            }
            // In a disallowed month no day counts, so the walk reaches the month's first day and
            // moves on.
            addDay(-1); // 戻す

            // 月初めまで戻っても見つからない場合は翌月の月末へ
            if (!isExceedLastDate && firstDay.getTime() == cDate.getTime()) {
                // The month's first day was just checked, so the cursor now sits on the previous
                // month's last day. Two months from there lands in the month after the one
                // scanned; after scanning March, for example, it moves into April.
                addMonth(2); // 前月末から翌月へ
                setLastDayOfMonth(); // 月末日に設定
                firstDay = getFirstDayOfMonth(); // 月初めを求める
                isExceedLastDate = isExceedLastDate(calendar.getTime());
                count = 1;
            }


            // 期限を超えた場合は終了
            if ((isExceedLastDate && isExceedStartDate(calendar.getTime()))
                    || (isExceedLastDate && firstDay.getTime() == cDate.getTime())) {
                // Ends when the month scanned is past the bound and either the cursor fails
                // isExceedStartDate or the month's first day has just been checked.
                return null;
            }
        }
        return cDate;
    }


    /**
     * 対象月かどうかのチェック
     * @param c 照合日
     * @return true 対象月内　false 対象月外
     */
    private boolean isInMonth(Date c) {
        // A null list turns the month filter off.
        if (inMonth == null) {
            return true;
        }
        return inMonth.contains(getMonth(c));
    }

}
