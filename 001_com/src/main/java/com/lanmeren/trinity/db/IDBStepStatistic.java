/*
 * Declares the data-access contract for per-step timing statistics: the table name, six column
 * names, read, insert and delete by uid, a delete by job and a read of last update times by job.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBStepStatistic
{
 public static final String TABLE_NAME = "StepStatistic";
 /**
  * Six names: StepUID, the MinTime, MaxTime and AvgTime figures, Count and LastUpdateTime.
  */
 public static final String[] COLUMN_NAMES = new String[]{"StepUID",
                                                          "MinTime", 
                                                          "MaxTime",
                                                          "AvgTime",
                                                          "Count",
                                                          "LastUpdateTime"};
 public void getRecord(Connection connection, String uid, Map<String, Object> map) throws SQLException;
 public int insert(Connection connection, Map<String, Object> map) throws SQLException;
 public int delete(Connection connection, String uid) throws SQLException;
 /**
  * Deletes by a job uid instead of a step uid.
  */
 public int deleteByJob(Connection connection, String uid) throws SQLException;

 /**
  * Fills the caller's Vector, keyed by a job uid like deleteByJob.
  */
 public void getLastUpdateTimeByJob(Connection connection, String uid, Vector<Map<String, Object>> vector) throws SQLException;
}
