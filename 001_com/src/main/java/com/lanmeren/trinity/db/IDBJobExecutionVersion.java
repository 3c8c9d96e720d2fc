/*
 * Declares access to versioned job execution settings, found by JobVersionUID. The columns are
 * JobExecution's NEW_COLUMN_NAMES without LastCheckDatetime, with JobVersionUID placed first.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface IDBJobExecutionVersion{
  //table name.
  public static final String TABLE_NAME = "JobExecutionVersion";
  // basic sql operation
  public static final String[] COLUMN_NAMES =
  {
    "JobVersionUID","JobUID", "WCalendarUID", "Activate", "ApplyDateRule",
    "ExecutionType", "ApplyTimeRule", "HolidayUID", "ConflictRule" 
  };

  public int insert(Connection connection,Map<String, Object> record) throws SQLException;

  public int deleteByJobVersionUid(Connection connection,String jobVersionUID) throws SQLException;

  /**
   * Fills record with the settings of one version, chosen by its JobVersionUID.
   */
  public void getRecordByVersion(Connection connection,String jobVersionUID, Map<String, Object> record) throws SQLException;
}
