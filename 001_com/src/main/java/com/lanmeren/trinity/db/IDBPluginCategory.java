/*
 * Declares reads of the PluginCategory table (PluginName, Activate, Type): all rows or rows by
 * type into a caller-supplied Vector, or one row by name into a Map.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBPluginCategory {
  public static final String TABLE_NAME = "PluginCategory";
  
  public static final String[] COLUMN_NAMES = { "PluginName", "Activate",
    "Type"};
  
  public void getRecords(Connection conn,
      Vector<Map<String, Object>> recordList) throws SQLException;
      
  public void getRecord(Connection conn, String name, Map<String, Object> record)
      throws SQLException;
 
  /**
   * type is varargs, so a caller may pass several types at once, or none, which hands the
   * implementation an empty array.
   */
  public void getRecordsByType(Connection conn,
      Vector<Map<String, Object>> recordList, String... type)
      throws SQLException;
}
