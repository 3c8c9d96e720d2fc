/*
 * Declares data access for user groups, keyed by a group uid and also reachable by group name.
 * Reads fill caller-supplied maps or a Vector, and all calls use the caller's Connection.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * User group DB interface
 */
public interface IDBUserGroup {
    public static final String TABLE_NAME = "UserGroup";
    public static final String[] COLUMN_NAMES =
            {"GroupUid", "GroupName", "Description"};

    public int insert(Connection connection, Map<String, Object> record) throws SQLException;

    public int update(Connection connection, String groupUid, Map<String, Object> record) throws SQLException;

    public int delete(Connection connection, String groudUid) throws SQLException;

    /**
     * Returns nothing, so the caller passes the map that is to receive the group's columns.
     */
    public void getRecord(Connection connection, String groupUid, Map<String, Object> record) throws SQLException;

    public void getRecordByName(Connection connection, String groupName, Map<String, Object> record) throws SQLException;

    public void getRecords(Connection connection, Vector<Map<String, Object>> records) throws SQLException;

    public boolean isUidExisting(Connection connection, String groupUid) throws SQLException;

    /**
     * Goes by name, not uid, so a caller can test a name before creating a group.
     */
    public boolean isNameExisting(Connection connection, String groupName) throws SQLException;
}
