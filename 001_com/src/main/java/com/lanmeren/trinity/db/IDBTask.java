/*
 * Declares the data-access contract for tasks, the widest in this package: a 32-name column list
 * and operations that read tasks by uid, flow, DAG, status or stream links, insert them, change
 * state, priority, time window, transaction date and task date-time, delete them and move them to
 * log tables. Every method takes the caller's JDBC Connection and throws SQLException, so
 * transaction boundaries belong to the caller. Reads write into caller-supplied Maps or Vectors;
 * single-uid writes return an int, while their List overloads return an int array.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public interface IDBTask
{
 public static final String TABLE_NAME = "Task";
 /**
  * Thirty-two names; TaskLog's list holds 23 of these and leaves out JCSStatus, RerunStep,
  * DownStream, UpstreamStatus, FlowDependency, Priority, TimeWindowBegin, TimeWindowEnd and
  * UpstreamSync.
  */
 public static final String[] COLUMN_NAMES = new String[]{"TaskUID",
                                                          "RunningCount",
                                                          "TaskType",
                                                          "JobAndFlowUID",
                                                          "FrequencyUID",
                                                          "TaskDate",
                                                          "TaskTime",
                                                          "JCSStatus",
                                                          "TaskStatus",
                                                          "StartDate",
                                                          "StartTime",
                                                          "EndDate",
                                                          "EndTime",
                                                          "TXDate",
                                                          "BypassError",
                                                          "RerunStep",
                                                          "DownStream",
                                                          "Reason",
                                                          "UpstreamUID",
                                                          "UpstreamStatus",
                                                          "FlowTaskUID",
                                                          "FlowUID",
                                                          "FlowLevel",
                                                          "FlowDependency",
                                                          "Priority",
                                                          "TimeWindowBegin",
                                                          "TimeWindowEnd",
                                                          "ExternalID",
                                                          "WOID",
                                                          "UpstreamSync",
                                                          "RefJobUID",
                                                          "ConfirmJob"};
 public void getRecord(Connection connection, String uid, Map<String, Object> map) throws SQLException;
 /**
  * Extended single-record read that also takes a List of uid strings besides the target uid.
  */
 public void getRecordEx(Connection connection, String uid, Map<String, Object> map, List<String> uidList) throws SQLException;
 /**
  * Flow-job variant of getRecordEx that takes a flow job uid and a main job uid instead of one
  * task uid.
  */
 public void getRecordExFlowJob(Connection connection, String flowJobUid, String mainJobUID, Map<String, Object> map, List<String> uidList) throws SQLException;
 public void getRecordXMLData(Connection connection, String uid, Map<String, Object> map) throws SQLException;
 /**
  * Downstream reads fill a Vector, since one uid can yield several rows; the upstream read below
  * fills a single Map.
  */
 public void getRecordDownStream(Connection connection, String uid, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordDownStreamTask(Connection connection, String uid, Vector<Map<String, Object>> vector) throws SQLException;
 /**
  * Needs a flow uid besides the task uid and writes into one Map.
  */
 public void getRecordUpStream(Connection connection, String uid, String flowUid, Map<String, Object> map) throws SQLException;
 public void getRecords(Connection connection, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordsDistinct(Connection connection, Vector<Map<String, Object>> vector) throws SQLException;
 /**
  * Writes into a Map of Maps instead of a Vector, so the caller receives the rows keyed by a
  * String.
  */
 public void getRecordsMapDistinct(Connection connection, Map<String, Map<String, Object>> map) throws SQLException;
 public void getRecordsRunningError(Connection connection, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordsRunningErrorRetry(Connection connection, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordsRunning(Connection connection, Vector<Map<String, Object>> vector) throws SQLException;
 /**
  * The boolean isAutoRetry selects between two read modes; callers must pass it explicitly.
  */
 public void getRecordsErrorRetry(Connection connection, Vector<Map<String, Object>> vector, boolean isAutoRetry) throws SQLException;
 public void getRecordsExcludSuccess(Connection connection, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordsByUuid(Connection connection, String uid, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordsByTaskUID(Connection connection, String taskUid, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordsByUuidEx(Connection connection, String uid, Vector<Map<String, Object>> vector, List<String> uidList) throws SQLException;
 public void getRecordsInFlow(Connection connection, String uid, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordsInDAG(Connection connection, String uid, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordsFlowJob(Connection connection, String uid, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordsFlowJobEx(Connection connection, String uid, String flowJobUid, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordsDAGJob(Connection connection, String uid, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordsDAGJobEx(Connection connection, String uid, String dagJobUid, Vector<Map<String, Object>> vector) throws SQLException;
 /**
  * Same Map-of-Maps output as getRecordsMapDistinct, limited to the uids in the given Set.
  */
 public void getRecordsMapDistinctByUuids(Connection connection, Set<String> uidSet, Map<String, Map<String, Object>> map) throws SQLException;
 public void getExternalId(Connection connection, String uid, Map<String, Object> map) throws SQLException;
 public int insertRecord(Connection connection, Map<String, Object> map) throws SQLException;
 /**
  * Overload with a StringBuffer, a mutable buffer the implementation can append to.
  */
 public int insertRecord(Connection connection, Map<String, Object> map, StringBuffer sb) throws SQLException;
 public int cancelTask(Connection connection, String uid, String reason) throws SQLException;
 /**
  * List overload returning an int array, while the single-uid form returns one int; both take a
  * reason string.
  */
 public int[] cancelTask(Connection connection, List<String> uidList, String reason) throws SQLException;
 /**
  * Separate from cancelTask and takes a reason, but only for one uid.
  */
 public int cancelTaskToError(Connection connection, String uid, String reason) throws SQLException;
 /**
  * Applies one priority value to every uid in the list.
  */
 public int[] changePriority(Connection connection, List<String> uidList, int priority) throws SQLException;
 /**
  * Takes the begin and end of the window as two ints, matching the TimeWindowBegin and
  * TimeWindowEnd columns.
  */
 public int[] changeTimeWindow(Connection connection, List<String> uidList, int begin, int end) throws SQLException;
 /**
  * Takes the transaction date as a String, while task dates elsewhere in this interface are ints.
  */
 public int[] changeTXDate(Connection connection, List<String> uidList, String txDate) throws SQLException;
 /**
  * List-only form with a reason; there is no single-uid overload.
  */
 public int[] changeToSuccess(Connection connection, List<String> uidList, String reason) throws SQLException;
 /**
  * Takes a Map instead of a uid, so the caller supplies the task fields in the map.
  */
 public int rerunTask(Connection connection, Map<String, Object> map) throws SQLException;
 public int resumeTask(Connection connection, String uid) throws SQLException;
 public int[] resumeTask(Connection connection, List<String> uidList) throws SQLException;
 /**
  * Single-uid and List forms mirror the other state changes; the next method keys by upstream task
  * uid instead.
  */
 public int signalStreamJob(Connection connection, String uid) throws SQLException;
 public int[] signalStreamJob(Connection connection, List<String> uidList) throws SQLException;
 /**
  * Keys by the upstream task uid, matching the UpstreamUID column, rather than by the task's own
  * uid.
  */
 public int signalStreamJobByUpstreamTaskUID(Connection connection, String upstreamTaskUid) throws SQLException;
 public int[] syncStream(Connection connection, List<String> uidList) throws SQLException;
 public int[] nonSyncStream(Connection connection, List<String> uidList) throws SQLException;
 /**
  * Returns void, so unlike the other stream methods it gives no count back.
  */
 public void truncateStream(Connection connection, String uid) throws SQLException;
 public int stopTask(Connection connection, String uid) throws SQLException;
 public int suspendTask(Connection connection, String uid, String reason) throws SQLException;
 public int[] suspendTask(Connection connection, List<String> uidList, String reason) throws SQLException;
 /**
  * Takes only the Connection and returns a String.
  */
 public String selectNow(Connection connection) throws SQLException;
 public int deleteRecord(Connection connection, String uid) throws SQLException;
 public int[] deleteRecord(Connection connection, List<String> uidList) throws SQLException;
 /**
  * Takes no uid, only the Connection.
  */
 public int deleteCancelTask(Connection connection) throws SQLException;
 public int deleteNonExistingTaskDepRule(Connection connection) throws SQLException;
 public int moveRecord(Connection connection, String uid) throws SQLException;
 public int moveFlowRecord(Connection connection, String uid) throws SQLException;
 
 public int moveRecordEx(Connection connection, String uid) throws SQLException;
 /**
  * Returns a boolean, unlike moveRecord and moveFlowRecord, which return ints.
  */
 public boolean moveTaskToTaskLog(Connection connection, String uid) throws SQLException;
 /**
  * Compares against an int date and an int time for the given uid and returns a boolean.
  */
 public boolean hasSameDateTime(Connection connection, String uid, int taskDate, int taskTime) throws SQLException;
 public void getJobElapseTime(Connection connection, Vector<Map<String, Object>> vector) throws SQLException;
 public void cancelStreamTask(Connection connection, List<String> uidList, String reason) throws SQLException;
 public int getWaitingTaskCount(Connection connection) throws SQLException;
 /**
  * Uses boxed Integer date and time, while hasSameDateTime and hasLessThenDateTime take primitive
  * ints.
  */
 public int[] changeTaskDateTime(Connection connection, List<String> uidList, Integer taskDate, Integer taskTime) throws SQLException;
 public boolean hasLessThenDateTime(Connection connection, String uid, int taskDate, int taskTime) throws SQLException;
 /**
  * Returns a boolean and takes no filter beyond the Connection.
  */
 public boolean getErrorTaskExit(Connection connection) throws SQLException;
	
 /**
  * Single-uid state change returning an int, like stopTask.
  */
 public int changeTaskToWaiting(Connection connection, String uid) throws SQLException;
}
