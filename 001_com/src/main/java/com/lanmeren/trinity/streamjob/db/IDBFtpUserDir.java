/*
 * Gives access to streamjob.ftpuserdir, a two-column table that pairs a useruid with an accessdir.
 * One row is picked out by both values, and lists come by user or by directory. Inserts and
 * deletes take one pair or a list of record maps. deleteByUser and deleteByDir remove every row of
 * one side, and no update is declared.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBFtpUserDir {
    public static final String TABLE_NAME = "streamjob.ftpuserdir";
    public static final String[] COLUMN_NAME = new String[]{
            "useruid", "accessdir"
    };

    public Map<String,Object> getRecord(Connection con, String userUid, String accessDir) throws SQLException;

    public List<Map<String,Object>> getAllRecords(Connection con) throws SQLException;

    public List<Map<String,Object>> getRecordsByUser(Connection con, String userUid) throws SQLException;

    public List<Map<String,Object>> getRecordsByDir(Connection con, String accessDir) throws SQLException;

    public int insert(Connection con, Map<String,Object> map) throws SQLException;

    public int batchInsert(Connection con, List<Map<String,Object>> list) throws SQLException;

    public int delete(Connection con, String userUid, String accessDir) throws SQLException;

    /**
     * Takes record maps rather than the uid and dir pair that the single delete uses.
     */
    public int batchDelete(Connection con, List<Map<String,Object>> list) throws SQLException;

    public int deleteByUser(Connection con, String userUid) throws SQLException;

    public int deleteByDir(Connection con, String accessDir) throws SQLException;

}
