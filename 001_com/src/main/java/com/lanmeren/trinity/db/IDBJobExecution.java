package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Two column lists exist because a JobExecution table may lack HolidayUID and ConflictRule.
 * checkHolidayColumnExist tells which list fits the connected database.
 */
public interface IDBJobExecution
{
  //table name.
  public static final String TABLE_NAME = "JobExecution";
  // basic sql operation
    
  public static final String[] COLUMN_NAMES =
  {
    "JobUID", "WCalendarUID", "Activate", "ApplyDateRule",
    "ExecutionType", "ApplyTimeRule", "LastCheckDatetime" 
  };
  // columns including HolidayUID and ConflictRule
  public static final String[] NEW_COLUMN_NAMES =
  {
    "JobUID", "WCalendarUID", "Activate", "ApplyDateRule",
    "ExecutionType", "ApplyTimeRule", "LastCheckDatetime", "HolidayUID", "ConflictRule" 
  };

  public int insert(Connection connection,Map<String, Object> record) throws SQLException;

  public int update(Connection connection,Map<String, Object> record) throws SQLException;

  public int delete(Connection connection,String jobUID) throws SQLException;

  public void getRecord(Connection connection,String jobUID, Map<String, Object> record) throws
      SQLException;

  /**
   * The source comes first, then the target; both are Strings, so swapped arguments compile and
   * copy the wrong way.
   */
  public void duplicate(Connection connection,String srcJobUID, String targetJobUID) throws
      SQLException;

  public void getRecords(Connection connection,Vector<Map<String, Object>> records) throws SQLException;

  /**
   * Check whether the HolidayUID column exist in JobExecution table.
   * @param connection JDBC connection.
   * @return true, if column exist. false, others.
   * @exception SQLException Error is thrown when database operation error occurs.
   */
  public boolean checkHolidayColumnExist(Connection connection) throws SQLException;

  public void getRecordByJobForVersion(Connection connection ,Map<String, Object> record, String versionID) throws SQLException;
}
