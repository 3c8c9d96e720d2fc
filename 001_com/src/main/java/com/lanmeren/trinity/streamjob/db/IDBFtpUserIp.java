/*
 * Gives access to streamjob.ftpuserip, a two-column table that pairs a useruid with an accessip.
 * One row is picked out by both values, and lists come by user or by ip. Inserts and deletes take
 * one pair or a list of record maps. deleteByUser and deleteByIp remove every row of one side, and
 * no update is declared.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBFtpUserIp {
    public static final String TABLE_NAME = "streamjob.ftpuserip";
    public static final String[] COLUMN_NAME = new String[]{
            "useruid", "accessip"
    };

    public Map<String,Object> getRecord(Connection con, String userUid, String accessIp) throws SQLException;

    public List<Map<String,Object>> getAllRecords(Connection con) throws SQLException;

    public List<Map<String,Object>> getRecordsByUser(Connection con, String userUid) throws SQLException;

    public List<Map<String,Object>> getRecordsByIp(Connection con, String accessIp) throws SQLException;

    public int insert(Connection con, Map<String,Object> map) throws SQLException;

    public int batchInsert(Connection con, List<Map<String,Object>> list) throws SQLException;

    public int delete(Connection con, String userUid, String accessIp) throws SQLException;

    /**
     * Takes record maps rather than the uid and ip pair that the single delete uses.
     */
    public int batchDelete(Connection con, List<Map<String,Object>> list) throws SQLException;

    public int deleteByUser(Connection con, String userUid) throws SQLException;

    public int deleteByIp(Connection con, String accessIp) throws SQLException;

}
