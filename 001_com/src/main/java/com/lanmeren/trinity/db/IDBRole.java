/*
 * Declares the data-access contract for roles: the table name, four column names including
 * HomeDir, reads by uid, name or uid list, and delete. Each method uses the caller's JDBC
 * Connection and throws SQLException.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBRole
{
 public static final String TABLE_NAME = "Role";
 public static final String[] COLUMN_NAMES = new String[]{"RoleUID",
                                                          "RoleName",
                                                          "Description",
                                                          "HomeDir"};
 public void getRecord(Connection connection, String uid, Map<String, Object> map) throws SQLException;
 public void getRecords(Connection connection, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordByName(Connection connection, String name, Map<String, Object> map) throws SQLException;
 public int delete(Connection connection, String uid) throws SQLException;
 /**
  * Takes a List of uids instead of one uid and fills the caller's Vector.
  */
 public void getRecordsByUidList(Connection connection ,
         List<String> uids,
         Vector<Map<String,Object>> vector) throws SQLException;
 
}
