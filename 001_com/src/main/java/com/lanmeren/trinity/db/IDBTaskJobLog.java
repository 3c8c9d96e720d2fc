/*
 * Declares read access to per-job task log entries: the table name, fourteen column names, reads
 * by task, by agent and task, or by flow, job and end date-time, and agent lookups for a task and
 * job pair.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBTaskJobLog
{
 public static final String TABLE_NAME = "TaskJobLog";
 /**
  * Fourteen names; TaskUID, RunningCount and RerunStep also appear in the Task columns.
  */
 public static final String[] COLUMN_NAMES = new String[]{"TaskJobLogUID",
                                                          "TaskUID",
                                                          "RunningCount",
                                                          "JobUID",
                                                          "FlowUID",
                                                          "StartDate",
                                                          "StartTime",
                                                          "EndDate",
                                                          "EndTime",
                                                          "ElapsedTime",
                                                          "ReturnCode",
                                                          "JobStatus",
                                                          "RerunStep",
                                                          "AgentUID"};
 public void getRecordsByTaskUID(Connection connection, String taskUid, Vector<Map<String, Object>> vector) throws SQLException;
 /**
  * Returns a String array directly for the task and job pair instead of filling a collection.
  */
 public String[] getAgent(Connection connection, String taskUid, String jobUid) throws SQLException;
 /**
  * Returns a single String for the same task and job pair that getAgent takes.
  */
 public String getAgentNameByTaskUIDJobUID(Connection connection, String taskUid, String jobUid) throws SQLException;
 public void getRecordsByAgentTask(Connection connection, String agentUid, String taskUid, Vector<Map<String, Object>> vector) throws SQLException;
 /**
  * Takes the date and time as boxed Integers alongside the flow and job uids.
  */
 public void getRecordsByJFUIDEndDateTime(Connection connection, String flowUid, String jobUid, Integer date, Integer time, Vector<Map<String, Object>> vector) throws SQLException;
}
