/*
 * Declares reads of the PluginProperty table (PluginID, Property, Seq, DefaultValue, Options),
 * filling a caller-supplied Vector of Maps.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBPluginProperty {
  public static final String TABLE_NAME = "PluginProperty";
  
  public static final String[] COLUMN_NAMES = {"PluginID", "Property", "Seq",
    "DefaultValue", "Options"};
  
  public void getRecords(Connection conn,
      Vector<Map<String, Object>> recordList) throws SQLException;
  
  /**
   * Overload limited to one plugin id; the one above takes no key.
   */
  public void getRecords(Connection conn, String pluginId,
      Vector<Map<String, Object>> recordList) throws SQLException;
}
