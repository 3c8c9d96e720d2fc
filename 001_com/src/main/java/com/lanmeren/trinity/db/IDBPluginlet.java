/*
 * Declares the data-access contract for the Pluginlet table, whose eleven columns run from
 * PluginletUID to MD5. Reads return a name String or fill a caller-supplied Map or Vector. Writes
 * cover insert, a second insert entry point, update, a status-only update and delete. Boolean
 * checks cover containment and name clashes, and hasJobUse and hasJobUseDetail report job usage of
 * a pluginlet.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBPluginlet {
  public static final String TABLE_NAME = "Pluginlet";

  public static final String[] COLUMN_NAMES = {"PluginletUID", "PluginletName",
    "Activate", "Type", "InCount", "OutCount", "Description", "Status",
    "Attribute", "PluginletXML", "MD5"};
  
  /**
   * Returns the name directly, not through an out-parameter.
   */
  public String getPluginletName(Connection conn, String uid)
      throws SQLException;
    
  public void getRecords(Connection conn,
      Vector<Map<String, Object>> recordList) throws SQLException;
  
  public void getRecordByUid(Connection conn, String uid,
      Map<String, Object> record) throws SQLException;
  
  public void getRecordByName(Connection conn, String name,
      Map<String, Object> record) throws SQLException;
  
  public void getRecordByCategory(Connection conn, String category,
      Vector<Map<String, Object>> recordList) throws SQLException;

  public int insert(Connection conn, Map<String, Object> record)
      throws SQLException;
  
  /**
   * Same signature as insert, so the two are told apart only by name.
   */
  public int insertFromVC(Connection conn, Map<String, Object> record)
      throws SQLException;
  
  public void update(Connection conn, Map<String, Object> record)
      throws SQLException;
  
  /**
   * Takes status before uid; both are Strings, so swapping them still compiles.
   */
  public void updateStatus(Connection conn,
      String status, String uid) throws SQLException;
  
  public int delete(Connection conn, String uid)
      throws SQLException;
  
  public boolean isContainPluginlet(Connection conn, String uid) throws SQLException;
  
  public boolean isNameExisting(Connection conn, String pluginShortName)
      throws SQLException;
  
  /**
   * The overload with a uid scopes the name check beyond the name alone.
   */
  public boolean isNameExisting(Connection conn, String pluginShortName,
      String uid) throws SQLException;
  
  public void getRecordsByType(Connection conn, String type, Vector<Map<String, Object>> recordList) throws SQLException;
  
  /**
   * Returns a List of Strings rather than a boolean; hasJobUseDetail below fills a Vector of Maps
   * for the same uid.
   */
  public List<String> hasJobUse(Connection conn, String pluginUid) throws SQLException;
  
  public void hasJobUseDetail(Connection conn, String pluginUid, Vector<Map<String, Object>> recordList) throws SQLException;

  /**
   * Batch form: fills the caller's String-to-String map for the whole uid list in one call.
   */
  public void getNameByUids(Connection conn, List<String> uidList, 
      Map<String, String> list) throws SQLException;
}
