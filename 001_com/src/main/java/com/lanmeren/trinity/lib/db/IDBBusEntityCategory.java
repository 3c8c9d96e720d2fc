/*
 * Declares the BusEntityCategory table, which pairs a BusEntityUID with a CategoryUID, with reads
 * by entity, by category or by both, an insert, two deletes and a move between categories.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBBusEntityCategory
{
  public static final String TABLE_NAME = "BusEntityCategory";
  
  public static final String[] COLUMN_NAMES = new String[] {"BusEntityUID", "CategoryUID"};
  
  public void getRecords(Connection connection, Vector<Map<String, Object>> records) throws SQLException;
  
  public void getRecordsByEntity(Connection connection, String busEntityUID, Vector<Map<String, Object>> records) throws SQLException;
  
  public void getRecordByCategory(Connection connection, String categoryUID, Map<String, Object> record) throws SQLException;
  
  public void getRecordsBySEntityCategory(Connection connection, String busEntityUID, Map<String, Object> record, String categoryUID) throws SQLException;
  
  public int insert(Connection connection, Map<String, Object> record) throws SQLException;
  
  /**
   * This overload takes only the entity UID, while the next one also takes a category UID.
   */
  public int delete(Connection connection, String busEntityUID) throws SQLException;
  
  public int delete(Connection connection, String busEntityUID, String categoryUID) throws SQLException;
  
  /**
   * Takes the entity UID together with both the old and the new category UIDs.
   */
  public int move(Connection connection, String busEntityUID, String oldCategoryUID, String newCategoryUID) throws SQLException;
}
