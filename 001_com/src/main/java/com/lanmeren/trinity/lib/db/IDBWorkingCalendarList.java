/*
 * Declares data access for the dates of a working calendar, stored as one row per year, month and
 * day under a calendar uid. Callers use their own Connection to add dates, read them, and delete
 * either one date or a whole calendar.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Working calendar list DB interface
 */
public interface IDBWorkingCalendarList {
    public static final String TABLE_NAME = "WorkingCalendarList";
    /**
     * Each row holds a single day, so a calendar has as many rows as it has dates.
     */
    public static final String[] COLUMN_NAMES =
            {"wcalendaruid", "yearnum", "monthnum", "daynum"};

    public int insert(Connection connection, Map<String, Object> record) throws SQLException;

    /**
     * This overload removes every date for a calendar uid.
     */
    public int delete(Connection connection, String wCalendarUid) throws SQLException;

    public void getRecordsByCalUid(Connection connection, String wCalendarUid, Vector<Map<String, Object>> records) throws SQLException;

    public void getRecords(Connection connection, Vector<Map<String, Object>> records) throws SQLException;

    /**
     * This overload takes a whole record, so it can remove a single date row.
     */
    public int delete(Connection connection, Map<String, Object> record) throws SQLException;
}
