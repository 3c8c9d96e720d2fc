package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Rows pair a MutexUID with a JobUID, each carrying its own Activate and MajorJob flags.
 */
public interface IDBMutexJob {
  public static final String TABLE_NAME = "MutexJob";
  
  public static final String[] COLUMN_NAMES = {"MutexUID", "JobUID", "Activate", "MajorJob"};
  
  /**
   * Returns void; jobs come back only through recordList.
   */
  public void getJobsByMutex(Connection conn, String uid,
      Vector<Map<String, Object>> recordList) throws SQLException;
  
  /**
   * @param recordList 
   * Key0 - JobUID
   * Key1 - JobName
   * Key2 - MajorJob
   * Key3 - JobType
   * Key4 - isSAPJob
   * @param uid
   */
  public void getJobDetailByJobUid(Connection conn, String uid,
      Vector<Map<String, Object>> recordList) throws SQLException;
  
  /**
   * Single-row insert from an Object-valued map; the overload below takes a mutexUid plus a list
   * of String-valued maps.
   */
  public void insert(Connection conn, Map<String, Object> record)
      throws SQLException;
  
  /**
   * @param conn
   * @param mutexUid
   * @param mutexJobUidList List<Map<String, String>>
   * @throws SQLException
   */
  public void insert(Connection conn, String mutexUid,
      List<Map<String, String>> mutexJobUidList) throws SQLException;
  
  
  /**
   * @param conn
   * @param mutexUid
   * @param mutexJobUidList List<Map<String, String>>
   * key0: jobuid, key1: majorjob, key2: activate
   * @throws SQLException
   */
  public void update(Connection conn, String mutexUid, List<Map<String, String>> mutexJobUidList) throws SQLException;
  
  public void deleteByMutex(Connection conn, String mutexUid)
      throws SQLException;
  
  /**
   * Takes both a mutexUid and a job list, while deleteByMutex and deleteByJobUid each take one
   * uid.
   */
  public void deleteByJobUidList(Connection conn, String mutexUid, List<String> jobUidList) throws SQLException ;
  
  public void deleteByJobUid(Connection conn, String uid)
      throws SQLException;
}
