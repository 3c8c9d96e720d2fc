/*
 * Declares the read-only data-access contract for task step log rows, exposed through TABLE_NAME
 * and an 18-entry COLUMN_NAMES list. Every method takes a caller-supplied JDBC Connection and
 * reports failures as SQLException. The list queries and getRecord return void, so their rows come
 * back through the Vector or Map the caller passes in.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBTaskStepLog {
    public static final String TABLE_NAME = "View_TaskStepLog";
    public static final String[] COLUMN_NAMES = {"TaskStepLogUID", "TaskUID", "RunningCount", "JobUID",
                                                        "StepUID", "StepSeq", "StartDate", "StartTime",
                                                        "EndDate", "EndTime", "ElapsedTime", "ReturnCode",
                                                        "StepStatus", "XMLData", "JobName", "StepName",
                                                        "CategoryName", "BusEntityName"};
    public void getRecords(Connection sqlcon, String userUid, Vector<Map<String,Object>> v) throws SQLException;
    public void getRecordsCurrentFlowJob(Connection sqlcon, String taskUID, String userUid, Vector<Map<String,Object>> v) throws SQLException;  
    /**
     * runningCount is an Integer rather than an int, so callers may pass null here, unlike the
     * primitive errorCount of getRecordsError.
     */
    public void getRecordsHistoricalFlowJob(Connection sqlcon,String jobUID, String taskUid, Integer runningCount, Vector<Map<String,Object>> v) throws SQLException;              
    public void getRecordsRunning(Connection sqlcon, String taskUID, String userUid, Vector<Map<String,Object>> v) throws SQLException;
    public void getRecordsError(Connection sqlcon, String jobUID, String userUid, int errorCount, Vector<Map<String,Object>> v) throws SQLException;                                                 

    public void getRecord(Connection sqlcon, String taskStepLogUID, Map<String,Object> m) throws SQLException;

    /**
     * Callers compiling against this method get a deprecation warning; the next method returns one
     * String per call instead of a Map.
     */
    @Deprecated
    public Map<String,String> getHistoryStepName(Connection sqlcon, String taskUID) throws SQLException;
    public String getHistoryStepNameByStepUid(Connection sqlcon, String stepUID) throws SQLException;
}
