/*
 * Gives access to streamjob.ftpuser. It holds each account's password, home directory, enable and
 * write flags, idle time, rate and login limits, and sftp key with its type. Rows are fetched by
 * useruid, by account or all at once, then inserted, edited or deleted by uid. isUserExist checks
 * an account.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBFtpUser {
    public static final String TABLE_NAME = "streamjob.ftpuser";
    public static final String[] COLUMN_NAME = new String[]{
            "useruid", "useraccount", "userpassword", "homedirectory", "enableflag", "writepermission", "idletime",
            "uploadrate", "downloadrate", "maxloginnumber", "maxloginperip", "sftpkey", "sftpkeytype"
    };

    public Map<String,Object> getRecord(Connection con, String userUid) throws SQLException;

    /**
     * The lookup key is the account string, not the uid.
     */
    public Map<String,Object> getRecordByUserInfo(Connection con, String userAccount) throws SQLException;

    public List<Map<String,Object>> getAllRecords(Connection con) throws SQLException;

    public int insert(Connection con, Map<String,Object> map) throws SQLException;

    public int edit(Connection con, Map<String,Object> map) throws SQLException;

    public int delete(Connection con, String userUid) throws SQLException;

    /**
     * It has no public modifier, but interface methods are public anyway, so it is called like the
     * rest.
     */
    boolean isUserExist(Connection con, String userAccount) throws SQLException;

}
