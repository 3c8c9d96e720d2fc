/*
 * Declares insert, read and delete on FrequencyList rows. Each row is tied to a FrequencyUID and
 * carries a Seq value plus year, month, day, weekday, hour and minute columns.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBFrequencyList {
    String TABLE_NAME = "FrequencyList";
    String[] COLUMN_NAMES = {"FrequencyUID", "Seq", "YearNum", "MonthNum", "DayNum", "WeekdayNum", "Hour", "Minute"};

    int insert(Connection conn, Map<String, Object> rec) throws SQLException;

    /**
     * The parameter is a frequency uid; no Seq value is passed.
     */
    int delete(Connection conn, String frequencyUid) throws SQLException;

    void getRecords(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;

    void getRecordsByFreqUid(Connection conn, String frequencyUid, Vector<Map<String, Object>> recs)
        throws SQLException;
}
