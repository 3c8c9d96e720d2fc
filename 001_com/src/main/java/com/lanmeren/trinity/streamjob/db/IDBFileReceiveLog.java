/*
 * Gives access to streamjob.filereceivelog, one row per received file with its name, size,
 * receiving ip, path and time, keyed by an Integer logid. Reads and deletes share the same
 * filters: exact file name, path, a time range and a combined set of conditions.
 * getRecordsLikeFileName adds one more filter for reads. Insert takes one record map, and no
 * update is declared.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBFileReceiveLog {
    public static final String TABLE_NAME = "streamjob.filereceivelog";
    public static final String[] COLUMNS_NAME = new String[]{
           "logid", "filename", "filesize", "receiveip", "receivepath", "receivetime"
    };

    /**
     * The key is a boxed Integer, unlike the String uids the other tables in this package use.
     */
    public Map<String, Object> getRecord(Connection con, Integer logId) throws SQLException;

    public List<Map<String,Object>> getAllRecords(Connection con) throws SQLException;

    public List<Map<String,Object>> getRecordsByFileName(Connection con, String fileName) throws SQLException;

    public List<Map<String,Object>> getRecordsLikeFileName(Connection con, String fileName) throws SQLException;

    public List<Map<String,Object>> getRecordsByPath(Connection con, String path) throws SQLException;

    /**
     * Both bounds are Strings, so their format is set by the implementation, not by this
     * signature.
     */
    public List<Map<String,Object>> getRecordsByTime(Connection con, String fromTime, String toTime) throws SQLException;

    /**
     * fileSize comes as a String like the other filters, not as a number.
     */
    public List<Map<String,Object>> getRecordsByConditions(Connection con, String fileName, String fileSize,
                                                              String receiveIp, String receivePath) throws SQLException;

    public int insert(Connection con, Map<String,Object> map) throws SQLException;

    public int delete(Connection con, Integer logId) throws SQLException;

    public int deleteByFileName(Connection con, String fileName) throws SQLException;

    public int deleteByPath(Connection con, String path) throws SQLException;

    public int deleteByTime(Connection con, String fromTime, String toTime) throws SQLException;

    public int deleteByConditions(Connection con, String fileName, String fileSize, String receiveIp,
                                   String receivePath) throws SQLException;

}
