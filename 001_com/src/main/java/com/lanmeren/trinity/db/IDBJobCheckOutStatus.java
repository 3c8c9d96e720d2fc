package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Check-out state of jobs, looked up by JobUID. Unlike the flow and DAG check-out interfaces, this
 * one has no getCheckOutUserUID, duplicate, moveJob or name checks, so the holder is read from the
 * CheckOutUserUID column returned by getRecord.
 */
public interface IDBJobCheckOutStatus
{
  //table name.
  public static final String TABLE_NAME = "Jobcheckoutstatus";

  /*table coloumn name*/
  public static final String[] COLUMN_NAMES =
  {
    "JobUID", "FromIp", "CheckOutTime", "Comment", "CheckOutUserUID"
  };

  /**
   * Get specified job CheckOut information.
   * @param connection the connection of DB
   * @param jobUID the job uid
   * @param record the data record to store the record
   * @throws SQLException
   */
  public void getRecord(Connection connection, String jobUID,
                        Map<String, Object> record) throws SQLException;

  /**
   * Insert job CheckOut information record into database.
   * @param connection the connection of DB
   * @param record the data record to be insert
   * @return the inserted  number of records
   * @throws SQLException
   */
  public int insert(Connection connection, Map<String, Object> record) throws SQLException;

  /**
   * Update job CheckOut information record.
   * @param connection the connection of DB
   * @param record the data record to be updated
   * @return the updated  number of records
   * @throws SQLException
   */
  public int update(Connection connection, Map<String, Object> record) throws SQLException;

  /**
   * delete specified job CheckOut information from database.
   * @param connection  the connection of DB
   * @param jobUID the job uid
   * @return the number of deleted records from database
   * @throws SQLException
   */
  public int delete(Connection connection, String jobUID) throws SQLException;
}
