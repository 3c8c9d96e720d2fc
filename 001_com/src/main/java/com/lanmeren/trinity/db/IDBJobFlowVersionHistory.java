/*
 * Declares access to the check-in history of job flow versions. Each row holds who checked in
 * which VersionID, from which IP and when. Each row links to its version row through
 * JobFlowVersionUID.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobFlowVersionHistory {

  public static final String TABLE_NAME = "JobFlowVersionHistory";
  public static final String COLUMN_NAMES[] = {"JobFlowUID", "VersionID",
      "CheckInUserUID", "FromIP", "CheckInTime", "Comment","JobFlowVersionUID"};

  public void insert(Connection connection, Map<String, Object> data)
      throws SQLException;

  /**
   * getRecords and getRecordsEx take identical arguments and both fill a vector for one flow UID.
   */
  public void getRecords(Connection connection, String jobFlowUID,
      Vector<Map<String, Object>> records) throws SQLException;
  
  public void getRecordsEx(Connection connection, String jobFlowUID,
          Vector<Map<String, Object>> records) throws SQLException;
  
  /**
   * Addresses one history entry by flow UID and version id, the same key pair used by the version
   * table's getRecordForVC.
   */
  public void getRecordForVC(Connection connection, String jobFlowUID, String versionId,
          Map<String, Object> record) throws SQLException;

  public void deleteByJobFlowUid(Connection conn, String jodbFlowUid)
      throws SQLException;
  
}
