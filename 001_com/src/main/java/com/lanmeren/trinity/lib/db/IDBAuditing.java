/*
 * Declares the Auditing table name and column list, along with query, count, insert and
 * module-listing operations, each run on the caller's Connection.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBAuditing
{
  public static final String TABLE_NAME = "Auditing";
  
  /**
   * DBUtility.parseQueries reads index 1 as the Module column, so reordering this array changes
   * its LIKE matching.
   */
  public static final String[] COLUMN_NAMES = new String[] {"Auditingid", "Module", "UserId", "Action", "TargetType", "ParameterUid", "ParameterDescription", "Level", "Ip", "Timestamp"};
  
  public void getRecordsByQuery(Connection connection, Map<String, Object> queries, Vector<Map<String, Object>> records) throws SQLException;
  
  public int countRecordsByQuery(Connection connection, Map<String, Object> queries) throws SQLException;
  
  public int insert(Connection connection, Map<String, Object> record) throws SQLException;
  
  public void getAllModule(Connection connection, Vector<String> modules) throws SQLException;
}
