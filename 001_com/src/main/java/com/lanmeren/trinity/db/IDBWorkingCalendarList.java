/*
 * Declares the day entries of a working calendar, each row holding WCalendarUID with YearNum,
 * MonthNum and DayNum.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBWorkingCalendarList {
    public static final String TABLE_NAME = "WorkingCalendarList";
    public static final String[] COLUMN_NAMES = {"WCalendarUID", "YearNum", "MonthNum", "DayNum"};
    
    public void getRecords(Connection sqlcon, String wCalendarUID, Vector<Map<String,Object>> v) throws SQLException;
    /**
     * insert takes a whole Vector of rows at once, while delete takes only wCalendarUID, so this
     * contract offers no way to remove a single day.
     */
    public int insert(Connection sqlconn, Vector<Map<String,Object>> v) throws SQLException;
    public int delete(Connection sqlconn, String wCalendarUID) throws SQLException;
}
