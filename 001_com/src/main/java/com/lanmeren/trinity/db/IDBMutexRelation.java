/*
 * Declares access to the MutexRelation table, which has only two columns, MutexCategoryUID and
 * MutexUID, pairing mutexes with categories. Reads by category fill a Vector of Maps, and reads by
 * mutex fill one Map.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBMutexRelation {
  public static final String TABLE_NAME = "MutexRelation";
  
  public static final String[] COLUMN_NAMES = new String[] {"MutexCategoryUID", "MutexUID"};
  
  public void getRecords(Connection conn,
      Vector<Map<String, Object>> recordList) throws SQLException;
  
  public void getRecordsByMutexCategory(Connection conn,
      String mutexCategoryUid, Vector<Map<String, Object>> recordList)
      throws SQLException;

  public void getRecordByMutex(Connection conn, String mutexUid,
      Map<String, Object> record) throws SQLException;

  
  /**
   * Takes a target uid and a mutex uid and fills the valuesHash Map the caller supplies.
   */
  public void getRecordsByMutexRelation(Connection conn, String targetUid,
      Map<String, Object> valuesHash, String mutexUid) throws SQLException;

  public int insert(Connection conn, Map<String, Object> record)
      throws SQLException;
  
  public int delete(Connection conn, String uid) throws SQLException;
  
  /**
   * Unlike the one-argument delete, which returns an int, this overload also takes a category id
   * and returns nothing.
   */
  public void delete(Connection conn, String categoryId, String uid) throws SQLException;
  
  public int move(Connection conn, String relationUid, String newRelationUid, String oldRelationUid) throws SQLException;

}
