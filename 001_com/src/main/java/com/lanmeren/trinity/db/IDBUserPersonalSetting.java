/*
 * Declares per-user named settings stored as UserUID, ConfigName and Value. They can be read or
 * removed either for a whole user or by a user and config name pair. Every method takes the
 * Connection as con and throws SQLException.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBUserPersonalSetting {
    public static final String TABLE_NAME = "UserPersonalSetting";
    public static final String[] COLUMN_NAMES = {"UserUID", "ConfigName", "Value"};
    
    public void getRecordsByUserUid(Connection con, String userUid, Vector<Map<String,Object>> v) throws SQLException;
    public void getRecordsByPK(Connection con, String userUid, String configName, Map<String,Object> m) throws SQLException;
    /**
     * Both insert overloads and both deletes return void, so, unlike the int-returning writes in
     * the other interfaces, callers get no affected-row count.
     */
    public void insert(Connection con, Map<String,Object> m) throws SQLException;
    public void insert(Connection con, Vector<Map<String,Object>> v) throws SQLException;
    public void deleteByUserUid(Connection con, String userUid) throws SQLException;
    public void deleteByPK(Connection con, String userUid, String configName) throws SQLException;
 

}
