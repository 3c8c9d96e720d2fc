/*
 * Declares the data-access contract for the metatableschedule table, whose eight column names are
 * held in COLUMN_NAMES. Every method takes a caller-owned JDBC Connection and reports database
 * failures as SQLException, and each is keyed by a meta table uid or a record Map.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface IDBMetaTableSchedule {
  public static final String TABLE_NAME = "metatableschedule";
  
  public static final String[] COLUMN_NAMES = new String[] {"MetaTableUid", "JobName", 
    "Description", "Activate", "JobGroup", "CronExpression", "JobType", "XMLData"};
  
  /**
   * The record Map is an out-parameter: the caller allocates it and reads it once the call
   * returns.
   */
  public void getRecord(Connection conn, String metaTableUid,
      Map<String, Object> record) throws SQLException;
  
  public int insert(Connection conn, Map<String, Object> record)
      throws SQLException;
  
  public int update(Connection conn, Map<String, Object> record)
      throws SQLException;
  
  public int delete(Connection conn, String metaTableUid)
      throws SQLException;
}
