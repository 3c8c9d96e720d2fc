/*
 * Declares the data-access contract for system alerts: the table name, ten column names covering
 * the alert and its dismissal, reads, update, clear and insert, all on the caller's JDBC
 * Connection.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBSystemAlert
{
 public static final String TABLE_NAME = "SystemAlert";
 public static final String[] COLUMN_NAMES = new String[]{"AlertUID",
                                                          "Module",
                                                          "IP",
                                                          "Content",
                                                          "LogTime",
                                                          "DismissTime",
                                                          "Dismiss",
                                                          "DismissUser",
                                                          "DismissIP",
                                                          "Comment"};
 /**
  * Takes no key, only the Connection and a Map the caller supplies for the result.
  */
 public void getTopRecord(Connection connection, Map<String, Object> map) throws SQLException;
 public void getRecords(Connection connection, Vector<Map<String, Object>> vector) throws SQLException;
 public int update(Connection connection, Map<String, Object> map) throws SQLException;
 /**
  * Takes no key or filter beyond the Connection and returns an int.
  */
 public int clearRecord(Connection connection) throws SQLException;
 /**
  * Named insertAlert rather than insert and returns an int; the record comes in a Map.
  */
 public int insertAlert(Connection connection, Map<String, Object> map) throws SQLException;
}
