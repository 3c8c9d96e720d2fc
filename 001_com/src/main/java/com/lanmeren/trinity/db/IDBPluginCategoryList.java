/*
 * Declares one read of the PluginCategoryList table (PluginName, PluginId, Seq) that fills a
 * caller-supplied Vector for a plugin name.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBPluginCategoryList {
  public static final String TABLE_NAME = "PluginCategoryList";
  
  public static final String[] COLUMN_NAMES = { "PluginName", "PluginId", "Seq"};
  
  /**
   * Here the out-parameter Vector comes before the name, the reverse of most lookups in this
   * package.
   */
  public void getRecordsByPluginName(Connection conn,
    Vector<Map<String, Object>> recordList, String name) throws SQLException ;
}
