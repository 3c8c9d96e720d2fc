/*
 * Declares reads of the Plugin table (id, type, name, class name, jar name, options): by type into
 * a Vector of Maps, or by plugin id into one Map. getPluginLicense returns a String directly for
 * one plugin id instead of filling an out-parameter.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBPlugin {
  public static final String TABLE_NAME = "Plugin";
  
  public static final String[] COLUMN_NAMES = {"PluginID", "PluginType",
    "PluginName", "ClassName", "JarName", "Options"};
  
  public void getRecords(Connection conn, String type,
      Vector<Map<String, Object>> recordList) throws SQLException;
  
  /**
   * Same parameters as getRecords, so the two are told apart only by name.
   */
  public void getRecordsJoinLicense(Connection conn, String type,
         Vector<Map<String, Object>> recordList) throws SQLException;

  public void getRecordJoinLicense(Connection conn, String pluginId,
      Map<String, Object> record) throws SQLException;
  
  public String getPluginLicense(Connection conn, String pluginId)
	      throws SQLException;
}
