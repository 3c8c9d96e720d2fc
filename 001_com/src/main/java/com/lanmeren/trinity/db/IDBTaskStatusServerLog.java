/*
 * Declares read access to server-wide task status samples: the table name, five column names with
 * running, waiting and total counts and a Timestamp, and reads by uid, all records or a time
 * range.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBTaskStatusServerLog
{
 public static final String TABLE_NAME = "TaskStatusServerLog";
 public static final String[] COLUMN_NAMES = new String[]{"UUID",
                                                          "TaskRunning",
                                                          "TaskWaiting",
                                                          "TaskTotal",
                                                          "Timestamp"};
 public void getRecordByUID(Connection connection, String uid, Map<String, Object> map) throws SQLException;
 public void getRecords(Connection connection, Vector<Map<String, Object>> vector) throws SQLException;
 /**
  * Takes long start and end values like the agent log's time reads, but has no agent filter.
  */
 public void getSortedRecordsByTime(Connection connection, long startTime, long endTime, Vector<Map<String, Object>> vector) throws SQLException;
}
