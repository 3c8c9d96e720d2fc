/*
 * Produces run dates month by month. Each result is the first day from the cursor that is listed
 * in sourceDateList, or any day when the list is null, and that also lies in a month allowed by
 * inMonth; it is passed through plusDay with plus. The first getNextDate call searches from the
 * inherited calendar position. Later calls either move interval qualifying days onward within the
 * same month, or, with interval 0 or less, step one month ahead, set day 1 and search again. The
 * year-month string of each hit goes into oldYearMonth, which getNextIntervalDate compares to spot
 * a month change and fall back to getFirstDay. A null return ends the series once isExceedLastDate
 * reports the bound passed.
 */
package com.lanmeren.trinity.lib.runbyfreq.pattern.handler.monthly;

import com.lanmeren.trinity.lib.runbyfreq.pattern.Handler;

import java.util.Date;
import java.util.List;

/**
 * ﹖月　1日 関連クラス
 *
 */
public class MonthlyHandlerFirstDay extends Handler {

    // 対象の月のリスト

    private List<Integer> inMonth;
    /**
     * Qualifying days to step per later call within one month; 0 or less gives one result per
     * month. inMonth above holds the allowed months, compared with getMonth, and null allows every
     * month.
     */
    private Integer interval;
    private Integer plus;

    /**
     * Year-month string of the last hit. getFirstDay sets it, and it must be set before
     * getNextIntervalDate runs because that method calls equals on it.
     */
    private String oldYearMonth;
    private String newYearMonth;

    /**
     * コンストラクタ(間隔あり)
     * @param startDate
     * @param interval
     * @param plus
     * @param inMonth
     */
    public MonthlyHandlerFirstDay(Date startDate, Integer interval, Integer plus, List<Integer> inMonth) {
        super(startDate);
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
            if((sourceDateList == null || sourceDateList.contains(strDate)) && isInMonth(cDate)){
                break;
            }
            // Days in a disallowed month are walked through one by one, so a single search can run
            // on into later months.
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
     * 次の日付を返す
     * @return　次の日付
     */
    private Date getNextIntervalDate() {
        // Move off the previous result so it is not counted again.
        addDay(1);
        Date cDate;
        String strDate;
        int count = 1;
        while(true) {
            cDate = calendar.getTime();
            newYearMonth = getYearMonthString(cDate);
            // 年月が変わった場合
            if(!oldYearMonth.equals(newYearMonth)) {
                // For example, after a March hit, reaching any April day hands the search to
                // getFirstDay, which returns April's first qualifying day.
                return getFirstDay();
            }
            strDate = sdf.format(cDate);
            // 対象の月にあるかチェック
            // 日付リストが存在しない or 同じ日付が存在する
            if((sourceDateList == null || sourceDateList.contains(strDate)) && isInMonth(cDate)){
                // With interval 2, the first qualifying day after the last hit raises count to 2
                // and the second one is returned.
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
        // With no month list there is no month filter.
        if (inMonth == null) {
            return true;
        }
        return inMonth.contains(getMonth(c));
    }
}
