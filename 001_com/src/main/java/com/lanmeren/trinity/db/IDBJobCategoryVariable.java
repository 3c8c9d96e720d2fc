/*
 * Declares access to category variables, stored as CategoryUID, VariableName and VariableValue
 * rows. One category can own several variables, each told apart by name.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBJobCategoryVariable {
  //table name.
  public static final String TABLE_NAME = "JobCategoryVariable";

  // basic sql operation.
  public static final String[] COLUMN_NAMES = {
    "CategoryUID", "VariableName", "VariableValue"};

  /**
   * A single variable is addressed by the pair of category UID and variable name.
   */
  public void getRecord(Connection connection, String categoryUID,
                               String variableName, Map<String, Object> record) throws SQLException;

  public void getRecordsByUID(Connection connection,
                                     String categoryUID, Vector<Map<String, Object>> record) throws SQLException;

  /**
   * List form of getRecordsByUID: many category UIDs, one output vector.
   */
  public void getRecoresByUidList(Connection connection,
                                     List<String> categoryUIDList, Vector<Map<String, Object>> record) throws SQLException;
  
  /**
   * This overload takes only a category UID. The next one also takes a variable name.
   */
  public void delete(Connection connection, String categoryUID) throws SQLException;

  public void delete(Connection connection, String categoryUID,
                            String variableName) throws SQLException;

  public int insert(Connection connection, Map<String, Object> record) throws SQLException;

  public int update(Connection connection, Map<String, Object> record) throws SQLException;
}
