/*
 * Declares data access for working calendar headers, keyed by a calendar uid and also reachable by
 * name. Besides the usual reads and writes on a caller-supplied Connection, it can report whether
 * a frequency refers to a calendar.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Working calendar DB interface
 */
public interface IDBWorkingCalendar {
    public static final String TABLE_NAME = "WorkingCalendar";
    public static final String[] COLUMN_NAMES =
            {"wcalendaruid", "wcalendarname", "description", "activate"};

    public int insert(Connection connection, Map<String, Object> record) throws SQLException;

    public int update(Connection connection, String wCalendarUid, Map<String, Object> record) throws SQLException;

    public int delete(Connection connection, String wCalendarUid) throws SQLException;

    /**
     * Returns nothing, so the caller passes the map that is to receive the calendar's columns.
     */
    public void getRecord(Connection connection, String wCalendarUid, Map<String, Object> record) throws SQLException;

    public void getRecords(Connection connection, Vector<Map<String, Object>> records) throws SQLException;

    public void getRecordByName(Connection connection, String wCalendarName, Map<String, Object> record) throws SQLException;

    public boolean isUidExisting(Connection connection, String wCalendarUid) throws SQLException;

    public boolean isNameExisting(Connection connection, String wCalendarName) throws SQLException;

    /**
     * Answers whether a frequency refers to this calendar, a check a caller can run before
     * deleting it.
     */
    public boolean isReferenceFrequency(Connection connection, String wCalendarUid) throws SQLException;
}
