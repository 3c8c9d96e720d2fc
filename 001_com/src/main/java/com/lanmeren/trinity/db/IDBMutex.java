/*
 * Declares the data-access contract for the Mutex table and its ties to mutex categories and jobs.
 * Reads by uid, name, category or job fill caller-supplied Maps or Vectors. Writes take a record
 * Map or a uid. The isNameExisting overloads and isContainJob answer yes-or-no checks. Every call
 * uses a caller-owned Connection and surfaces failures as SQLException.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBMutex {
  public static final String TABLE_NAME = "Mutex";
  
  public static final String[] COLUMN_NAMES = new String[] {"MutexUID", "MutexName",
    "Description", "Activate"};
  
  public void getRecords(Connection conn, Vector<Map<String, Object>> recordList)
      throws SQLException;
  
  public void getRecordByUid(Connection conn, String uid,
      Map<String, Object> record) throws SQLException;
  
  /**
   * Takes the category uid as a String, whereas getRecordsByMutexCategory below takes its criteria
   * as a Map, so the two are not interchangeable despite the similar names.
   */
  public void getRecordByMutexCategory(Connection conn, String mutexCategoryUid,
      Vector<Map<String, Object>> recordList) throws SQLException;
  
  public void getRecordsByMutexCategory(Connection conn,
      Vector<Map<String, Object>> recordList, Map<String, Object> record)
      throws SQLException;
  
  public void getRecordByName(Connection conn, String name,
      Map<String, Object> record) throws SQLException;
  
  /**
   * Batch lookup: one call fills the caller's String-to-String map for the whole uid list.
   */
  public void getNameByUidList(Connection conn, List<String> uidList,
      Map<String, String> list) throws SQLException;
  
  public int insert(Connection conn, Map<String, Object> record)
      throws SQLException;
  
  /**
   * Returns nothing, while insert and delete both return an int.
   */
  public void update(Connection conn, Map<String, Object> record)
      throws SQLException;
  
  public int delete(Connection conn, String uid) throws SQLException;
  
  public boolean isContainJob(Connection conn, String jobUid) throws SQLException;
  
  public boolean isNameExisting(Connection conn, String mutexShortName)
      throws SQLException;

  /**
   * The overloads add arguments: this one adds a mutexUid and the next also adds a
   * mutexCategoryUid, so a name check can be scoped. They lack the public modifier, but interface
   * methods are public regardless.
   */
  boolean isNameExisting(Connection conn, String mutexShortName, String mutexUid)
      throws SQLException;

  boolean isNameExisting(Connection conn, String mutexShortName,
      String mutexUid, String mutexCategoryUid) throws SQLException;

  public void getRecordsByJobUid(Connection conn, String uid,
      Vector<Map<String, Object>> recordList) throws SQLException;
}
