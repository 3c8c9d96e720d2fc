/*
 * Declares access to the check-in history of job DAG versions. Each row holds who checked in which
 * VersionID, from which IP and when. Each row links to its version row through JobDAGVersionUID.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobDAGVersionHistory {

  public static final String TABLE_NAME = "JobDAGVersionHistory";
  public static final String COLUMN_NAMES[] = {"JobDAGUID", "VersionID",
      "CheckInUserUID", "FromIP", "CheckInTime", "Comment","JobDAGVersionUID"};

  public void insert(Connection connection, Map<String, Object> data)
      throws SQLException;

  /**
   * getRecords and getRecordsEx take identical arguments and both fill a vector for one DAG UID.
   */
  public void getRecords(Connection connection, String jobDAGUID,
      Vector<Map<String, Object>> records) throws SQLException;
  
  public void getRecordsEx(Connection connection, String jobDAGUID,
          Vector<Map<String, Object>> records) throws SQLException;
  
  /**
   * Addresses one history entry by DAG UID and version id, the same key pair used by the version
   * table's getRecordForVC.
   */
  public void getRecordForVC(Connection connection, String jobDAGUID, String versionId,
          Map<String, Object> record) throws SQLException;

  public void deleteByJobDAGUid(Connection conn, String jodbDagUid)
      throws SQLException;
}
