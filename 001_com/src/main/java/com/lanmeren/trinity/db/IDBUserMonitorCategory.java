/*
 * Declares the link between users and categories: read by user, insert, and delete all links for
 * one user.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBUserMonitorCategory {
    public static final String TABLE_NAME = "UserMonitorCategory";
    public static final String[] COLUMN_NAMES = {"UserUID", "CategoryUID"};
    
    public void getRecordsByUserUID(Connection sqlcon, String userUid, Vector<Map<String,Object>> v) throws SQLException;
    /**
     * Overloaded with the Map form below. Passing a Vector selects this batch variant at compile
     * time, and both variants return an int.
     */
    public int insert(Connection sqlcon, Vector<Map<String,Object>> v) throws SQLException;
    public int insert(Connection sqlcon, Map<String,Object> v) throws SQLException;
    public int deleteByUserUID(Connection sqlcon, String userUid) throws SQLException; 
}
