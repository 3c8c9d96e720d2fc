/*
 * Declares read, insert, update and delete for user group rows on a caller-supplied Connection.
 * Reads hand data back through the given Map or Vector, and writes return an int.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBUserGroup {
    public static final String TABLE_NAME = "UserGroup";
    public static final String[] COLUMN_NAMES = {"GroupUID", "GroupName", "Description"};

    public void getRecord(Connection sqlcon, String groupUID, Map<String,Object> m) throws SQLException;
    public void getRecords(Connection sqlcon, Vector<Map<String,Object>> v) throws SQLException;
    public int insert(Connection sqlconn, Map<String,Object> m) throws SQLException;
    public int update(Connection sqlconn, Map<String,Object> m) throws SQLException;
    public int delete(Connection sqlconn, String groupUID) throws SQLException;
    /**
     * This is the only lookup keyed by groupName rather than groupUID, and it returns its result
     * through m, as getRecord does.
     */
    public void getRecordByName(Connection con,String groupName, Map<String,Object> m) throws SQLException;
}
