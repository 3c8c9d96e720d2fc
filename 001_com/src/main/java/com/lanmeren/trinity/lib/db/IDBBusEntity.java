/*
 * Declares the BusEntity table name and columns, with lookups by UID or name, insert, update,
 * delete, and checks for a UID, a name or a linked category or job group, each run on the caller's
 * Connection. Lookups fill a caller-supplied Map or Vector instead of returning one.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBBusEntity
{
  public static final String TABLE_NAME = "BusEntity";
  
  /**
   * Column names in table order; a String array like this is the form DBUtility's statement
   * builders and select helpers take as their columns argument.
   */
  public static final String[] COLUMN_NAMES = new String[] {"BusEntityUID", "BusEntityName", "Description", "XMLData"};
  
  public void getRecord(Connection connection, String busEntityUID, Map<String, Object> record) throws SQLException;
  
  public void getRecords(Connection connection, Vector<Map<String, Object>> records) throws SQLException;
  
  public int insert(Connection connection, Map<String, Object> record) throws SQLException;
  
  /**
   * Takes only the record, so the UID must be carried inside the map.
   */
  public int update(Connection connection, Map<String, Object> record) throws SQLException;
  
  public int delete(Connection connection, String busEntityUID) throws SQLException;
  
  public void getRecordsByName(Connection connection, String busEntityName, Vector<Map<String, Object>> records) throws SQLException;
  
  public void getRecordByName(Connection connection, String busEntityName, Map<String, Object> record) throws SQLException;
  
  public boolean isContainCategory(Connection connection, String categoryUID) throws SQLException;  
  
  public boolean isContainJobGroup(Connection connection, String jobGroupUID) throws SQLException;
  
  public boolean isUidExisting(Connection connection, String busEntityUID) throws SQLException;
  
  public boolean isNameExisting(Connection connection, String busEntityName) throws SQLException;
  
  /**
   * This overload takes a UID in addition to the name.
   */
  public boolean isNameExisting(Connection connection, String busEntityName, String busEntityUID) throws SQLException;
}
