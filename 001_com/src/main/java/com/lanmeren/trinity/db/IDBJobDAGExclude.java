package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Link table between a job DAG and an exclude frequency. Rows are removed from either side:
 * deleteByExcludeFreq when a frequency goes, deleteByDAG when a DAG goes. The parameter named
 * jobUID in deleteByDAG takes the DAG UID.
 */
public interface IDBJobDAGExclude
{
  //Table name
  public static final String TABLE_NAME = "JobDAGExclude";
  public static final String[] COLUMN_NAMES =
  {"JobDAGUID", "ExcludeFrequencyUID"};

  /**
   * get all records.
   * @param connection
   * @param records data records
   * @throws SQLException
   */
  public void getRecords(Connection connection,
                         Vector<Map<String, Object>> records) throws SQLException;
  
  
  /**
   * delete JobDAGExclude records by assigned ExcludeFrequencyUID.
   * @param connection
   * @param excludeFrequencyUID the exclude frequency UID.
   * @return the number of deleted records
   * @throws SQLException
   */
  public int deleteByExcludeFreq(Connection connection,
                                 String excludeFrequencyUID) throws SQLException;



  /**
   * Delete records by assigned job dag uid.
   * @param connection
   * @param jobUID the job dag uid .
   * @return the number of deleted records
   * @throws SQLException
   */
  public int deleteByDAG(Connection connection, String jobUID) throws SQLException;
}
