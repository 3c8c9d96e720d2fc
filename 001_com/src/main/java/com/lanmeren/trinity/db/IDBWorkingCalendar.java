/*
 * Declares working calendar access: lookup by UID or by name, a full listing, insert, update and
 * delete, plus four boolean queries. Reads return through the caller's Map or Vector, and writes
 * return an int.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBWorkingCalendar {
    public static final String TABLE_NAME = "WorkingCalendar";
    public static final String[] COLUMN_NAMES = {"WCalendarUID", "WCalendarName", "Description", "Activate"};
    
    public void getRecord(Connection sqlcon, String wCalendarUID, Map<String,Object> m) throws SQLException;
    public void getRecordByName(Connection sqlcon, String wCalendarName, Map<String,Object> m) throws SQLException;
    public void getRecords(Connection sqlcon, Vector<Map<String,Object>> v) throws SQLException;
    public boolean isNameExisting(Connection sqlcon, String wCalendarName) throws SQLException;   
    /**
     * The extra workingCalendarUID argument is all that separates this overload from the one
     * above, because the first two parameter types match.
     */
    public boolean isNameExisting(Connection sqlcon, String wCalendarName, String workingCalendarUID) throws SQLException;   
    public int insert(Connection sqlconn, Map<String,Object> m) throws SQLException;
    public int delete(Connection sqlconn, String wCalendarUID) throws SQLException;    
    public int update(Connection sqlconn, Map<String,Object> m) throws SQLException;
    /**
     * isInFrequency and isInJobExecution both take only the calendar UID and answer with a boolean
     * rather than filling a collection.
     */
    public boolean isInFrequency(Connection sqlcon, String wCalendarUID) throws SQLException;
    public boolean isInJobExecution(Connection sqlcon, String wCalendarUID) throws SQLException;
    
    
}
