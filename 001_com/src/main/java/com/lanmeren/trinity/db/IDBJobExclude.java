package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Link table between a job and an exclude frequency. The DAG and flow exclude interfaces share
 * this shape: deleteByExcludeFreq for when a frequency is removed, and a per-owner delete for when
 * the job goes.
 */
public interface IDBJobExclude
{
  //Table name
  public static final String TABLE_NAME = "JobExclude";
  public static final String[] COLUMN_NAMES =
  {"JobUID", "ExcludeFrequencyUID"};

  /**
   * get all records.
   * @param connection
   * @param records data records
   * @throws SQLException
   */
  public void getRecords(Connection connection,
                         Vector<Map<String, Object>> records) throws SQLException;
  
  /**
   * delete JobExclude records by assigned ExcludeFrequencyUID.
   * @param connection
   * @param excludeFreqUid the exclude frequency UID.
   * @return the number of deleted records
   * @throws SQLException
   */
  public int deleteByExcludeFreq(Connection connection,
                                 String excludeFreqUid) throws SQLException;
  
  

  /**
   * Delete records by assigned job uid.
   * @param connection
   * @param jobUid the job uid .
   * @return the number of deleted records
   * @throws SQLException
   */
  public int deleteByJob(Connection connection, String jobUid) throws SQLException;
}
