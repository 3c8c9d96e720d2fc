/*
 * Declares the data-access contract for the MutexCategory table (uid, name, description).
 * Single-row reads fill a caller-supplied Map, and list reads fill a Vector of Maps. Insert and
 * update take a record Map, delete takes a uid, and the boolean checks cover name clashes and
 * category containment, all over a caller-owned Connection.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBMutexCategory {
  public static final String TABLE_NAME = "MutexCategory";
  
  public static final String[] COLUMN_NAMES = new String[] {"MutexCategoryUID", "MutexCategoryName",
    "Description"};
  
  public void getRecord(Connection conn, String uid,
      Map<String, Object> record) throws SQLException;
  
  public void getRecords(Connection conn, Vector<Map<String, Object>> recordList)
      throws SQLException;
  
  public int insert(Connection conn, Map<String, Object> record)
      throws SQLException;
  
  public int update(Connection conn, Map<String, Object> record)
      throws SQLException;
  
  public int delete(Connection conn, String uid) throws SQLException;
  
  /**
   * Fills a Vector for a name, whereas getRecordByName below fills a single Map for the same kind
   * of argument.
   */
  public void getRecordsByName(Connection conn, String name,
      Vector<Map<String, Object>> recordList) throws SQLException;
  
  public boolean isContainCategory(Connection conn, String uid) throws SQLException;
  
  public boolean isNameExisting(Connection conn, String name)
      throws SQLException;
  
  /**
   * The overload with a uid scopes the name check beyond the name alone.
   */
  public boolean isNameExisting(Connection conn, String name, String uid)
      throws SQLException;
  
  public void getRecordByName(Connection conn, String name,
      Map<String, Object> record) throws SQLException;
  
  /**
   * Batch form: fills the caller's String-to-String map for the whole uid list in one call.
   */
  public void getNameByUidList(Connection conn, List<String> uidList,
      Map<String, String> list) throws SQLException;
}
