/*
 * Declares the data-access contract for pluginlet check-out status records: the table name, its
 * five column names, and operations to read, insert, update and delete them, plus name checks.
 * Each method works on the caller's JDBC Connection and throws SQLException on failure.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBPluginletCheckOutStatus
{
 public static final String TABLE_NAME = "Pluginletcheckoutstatus";
 public static final String[] COLUMN_NAMES = new String[]{"PluginletUID",
                                                          "FromIp",
                                                          "CheckOutTime",
                                                          "CheckOutUserUID",
                                                          "Comment"};
 /**
  * Returns the check-out user uid directly as a String, while the other reads fill a
  * caller-supplied Map or Vector.
  */
 public String getCheckOutUserUID(Connection connection, String uid) throws SQLException;
 public void getRecord(Connection connection, String uid, Map<String, Object> map) throws SQLException;
 public void getRecords(Connection connection, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordsByCategory(Connection connection, String name, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordsByName(Connection connection, String name, Vector<Map<String, Object>> vector) throws SQLException;
 public int insert(Connection connection, Map<String, Object> map) throws SQLException;
 public int update(Connection connection, Map<String, Object> map) throws SQLException;
 public int delete(Connection connection, String uid) throws SQLException;
 
 public boolean isNameExisting(Connection connection, String name, String uid) throws SQLException;
 /**
  * Same check as the three-argument form with an added pluginlet category uid; callers without a
  * category uid must use the shorter overload.
  */
 public boolean isNameExisting(Connection connection, String name, String uid, String pluginletCategoryUid) throws SQLException;

}
