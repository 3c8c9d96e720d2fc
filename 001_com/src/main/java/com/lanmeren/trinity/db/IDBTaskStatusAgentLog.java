/*
 * Declares read access to per-agent task status samples: a table name, five column names including
 * running and waiting counts and a Timestamp, and reads by uid, agent or time range.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBTaskStatusAgentLog
{
 public static final String TABLE_NAME = "TaskStatusAgentLog";
 public static final String[] COLUMN_NAMES = new String[]{"UUID",
                                                          "AgentUID",
                                                          "TaskRunning",
                                                          "TaskWaiting",
                                                          "Timestamp"};
 public void getRecordByUID(Connection connection, String uid, Map<String, Object> map) throws SQLException;
 public void getRecords(Connection connection, Vector<Map<String, Object>> vector) throws SQLException;
 /**
  * Start and end are passed as longs; the interface does not fix their unit.
  */
 public void getRecordsByTime(Connection connection, long startTime, long endTime, Vector<Map<String, Object>> vector) throws SQLException;
 /**
  * Adds an agent uid to the time-range read, and the name marks these results as sorted.
  */
 public void getSortedRecordsByTimeAndAgentUID(Connection connection, long startTime, long endTime, String agentUid, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordsByAgentUID(Connection connection, String uid, Vector<Map<String, Object>> vector) throws SQLException;
}
