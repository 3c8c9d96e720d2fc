/*
 * Declares read-only access to job dependency lists, one JobUID and DependList per row. Both
 * methods fill a caller-supplied vector.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Interface between IDBJobDepList and specific DBMS
 */
public interface IDBJobDepList
{
  //table name.
  public static final String TABLE_NAME = "JobDepList";

  // basic sql operation
  public static final String[] COLUMN_NAMES =
  {
    "JobUID", "DependList"
  };

  public void getRecords(Connection connection, Vector<Map<String, Object>> records) throws SQLException;

  /**
   * jobName is not one of COLUMN_NAMES, so the filter uses data beyond these two columns.
   */
  public void getRecordsByName(Connection connection, String jobName,
                               Vector<Map<String, Object>> records) throws SQLException;
}
