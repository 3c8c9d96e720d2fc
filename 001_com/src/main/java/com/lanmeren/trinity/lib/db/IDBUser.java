/*
 * Declares data access for user accounts, keyed by a user uid but also reachable through the
 * separate login user id. Writes return an int, and reads fill a map or Vector that the caller
 * passes in. Every call runs on the caller's Connection and throws SQLException.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * User DB interface
 */
public interface IDBUser {
    public static final String TABLE_NAME = "TrinityUser";
    /**
     * The record maps use these column names, including Password and XmlData.
     */
    public static final String[] COLUMN_NAMES =
            {"UserUID", "UserID", "UserName", "Description", "UserType",
                    "Password", "Activate", "Email", "Mobile", "DefaultLang",
                    "CreatedUseruid", "SSOID", "LocalAccount", "OnlyForExecution",
                    "HomeDir", "PwdChangeTime", "XmlData"};

    public int insert(Connection connection, Map<String, Object> record) throws SQLException;

    public int update(Connection connection, String userUid, Map<String, Object> record) throws SQLException;

    public int delete(Connection connection, String userUid) throws SQLException;

    public void getRecords(Connection connection, Vector<Map<String, Object>> records) throws SQLException;

    /**
     * Looks up a user by the login id rather than the uid, and the result goes into the map the
     * caller supplies.
     */
    public void getRecordByUserId(Connection connection, String userId, Map<String, Object> record) throws SQLException;

    public void getRecordByUserUid(Connection connection, String userUid, Map<String, Object> record) throws SQLException;

    /**
     * Takes a set of uids, so each user is looked up at most once.
     */
    public void getRecordByUserUids(Connection connection, Set<String> userUids, Vector<Map<String, Object>> records) throws SQLException;

    /**
     * Returns only the login id for a uid, so callers do not need to read the full record.
     */
    public String getUserIDbyUID(Connection connection, String userUid) throws SQLException;

    public String getUserNamebyUID(Connection connection, String userUid) throws SQLException;

    public boolean isUidExisting(Connection connection, String userUid) throws SQLException;

    public boolean isIdExisting(Connection connection, String userId) throws SQLException;
}
