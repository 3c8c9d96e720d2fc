package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Link table between a job flow and an exclude frequency. Rows are removed from either side:
 * deleteByExcludeFreq when a frequency goes, deleteByFlow when a flow goes.
 */
public interface IDBJobFlowExclude
{
  //Table name
  public static final String TABLE_NAME = "JobFlowExclude";
  public static final String[] COLUMN_NAMES =
  {"JobFlowUID", "ExcludeFrequencyUID"};

  /**
   * get all records.
   * @param connection
   * @param records data records
   * @throws SQLException
   */
  public void getRecords(Connection connection,
                         Vector<Map<String, Object>> records) throws
      SQLException;
  /**
   * delete JobFlowExclude records by assigned ExcludeFrequencyUID.
   * @param connection
   * @param excludeFreqUID the exclude frequency UID.
   * @return the number of deleted records
   * @throws SQLException
   */
  public int deleteByExcludeFreq(Connection connection,
                                 String excludeFreqUID) throws SQLException;

  /**
   * Delete records by assigned flow uid.
   * @param connection
   * @param flowUID the flow uid .
   * @return the number of deleted records
   * @throws SQLException
   */
  public int deleteByFlow(Connection connection, String flowUID) throws
      SQLException;
}
