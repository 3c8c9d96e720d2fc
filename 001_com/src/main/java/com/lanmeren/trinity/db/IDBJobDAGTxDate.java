package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Transaction-date state per job DAG. updateTxdate sets the tx date alone, while update also
 * writes LastTaskDate and LastTaskTime. Those two are ints, but TXDate is passed as a String.
 */
public interface IDBJobDAGTxDate
{
  public static final String TABLE_NAME = "JobDAGTxDate";
  public static final String[] COLUMN_NAMES =
  {
    "JobDAGUID", "TXDate", "LastTaskDate", "LastTaskTime"
  };

  void getRecords(Connection connection, Vector<Map<String, Object>> records) throws SQLException;

  /**
   * get tx date record of specified job dag uid.
   * @param connection DB connection
   * @param dagUID job dag uid.
   * @param record data record contains information of tx date.
   * @exception SQLException
   */
  void getRecordsByUuid(Connection connection, String dagUID,
                        Map<String, Object> record) throws SQLException;

  /**
   * update tx date of specified job dag uid.
   * @param connection
   * @param dagUID job dag uid.
   * @param txDate matched tx date rule.
   * @return the number of updated record.
   * @throws SQLException
   */
  int updateTxdate(Connection connection, String dagUID,String txDate) throws SQLException;

  /**
   * update tx date record of specified job dag uid.
   * @param connection DB connection.
   * @param dagUID job dag uid
   * @param txDate tx Date
   * @param lastTaskDate last task execution date
   * @param lastTaskTime last task execution time
   * @return the number of updated record.
   * @throws SQLException
   */
  int update(Connection connection, String dagUID, String txDate, int lastTaskDate, int lastTaskTime) throws SQLException;
  /**
   * Creates the row that the two update methods change; they report how many rows they updated.
   */
  int insertRecord(Connection connection, Map<String, Object> record)throws SQLException;
}
