/*
 * Declares the data-access contract for the task log: its table name, 23 column names, reads by
 * uid with an optional paged form, inserts that copy or add task entries, an elapsed-time read, a
 * delete and a flow-job lookup. Each method works on the caller's JDBC Connection and throws
 * SQLException, leaving commit and rollback to the caller.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBTaskLog
{
 public static final String TABLE_NAME = "TaskLog";
 /**
  * Twenty-three names, all also in the Task column list; the Task names not here are the
  * scheduling and stream fields such as Priority and UpstreamSync.
  */
 public static final String[] COLUMN_NAMES = new String[]{"TaskUID",
                                                          "RunningCount",
                                                          "TaskType",
                                                          "JobAndFlowUID",
                                                          "FrequencyUID",
                                                          "TaskDate",
                                                          "TaskTime",
                                                          "TaskStatus",
                                                          "StartDate",
                                                          "StartTime",
                                                          "EndDate",
                                                          "EndTime",
                                                          "TXDate",
                                                          "BypassError",
                                                          "Reason",
                                                          "UpstreamUID",
                                                          "FlowTaskUID",
                                                          "FlowUID",
                                                          "FlowLevel",
                                                          "ExternalID",
                                                          "WOID",
                                                          "RefJobUID",
                                                          "ConfirmJob"};
 public void getRecord(Connection connection, String uid, Map<String, Object> map) throws SQLException;
 public void getRecords(Connection connection, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordsByUuid(Connection connection, String uid, Vector<Map<String, Object>> vector) throws SQLException;
 /**
  * Paged overload taking a page size and a page index; how an index maps to rows, such as whether
  * the first page is 0 or 1, is decided by the implementation.
  */
 public void getRecordsByUuid(Connection connection, String uid, int pageSize, int pageIndex, Vector<Map<String, Object>> vector) throws SQLException;
 public void getExternalId(Connection connection, String uid, Map<String, Object> map) throws SQLException;

 /**
  * Returns void and takes both a uid and a Map of fields.
  */
 public void insertTaskLog(Connection connection, String uid, Map<String, Object> map) throws SQLException;
 /**
  * Takes only the Connection, while insertCancelTaskLogByUuid takes a uid.
  */
 public void insertCancelTaskLog(Connection connection) throws SQLException;
 public void insertCancelTaskLogByUuid(Connection connection, String uid) throws SQLException;
 /**
  * Takes a List of uids and returns void.
  */
 public void insertFromTask(Connection connection, List<String> uidList) throws SQLException;
 public void getJobElapseTime(Connection connection, Vector<Map<String, Object>> vector) throws SQLException;
 public int deleteRecord(Connection connection, String uid) throws SQLException;
 
 /**
  * Returns the uid as a String, looked up from a running id and a uuid.
  */
 public String getFlowJobTaskUid(Connection connection, String runningId, String uuid)  throws SQLException;
}
