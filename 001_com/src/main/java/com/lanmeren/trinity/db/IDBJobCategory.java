/*
 * Declares the data access calls for job categories. Lookups fill a map or vector that the caller
 * passes in. Writes return an int. Boolean checks test for name clashes and for jobs, flows or job
 * DAGs inside a category. Every call takes the caller's Connection and declares SQLException.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Interface between IDBJobCategory and specific DBMS
 */
public interface IDBJobCategory
{
  //table name.
  public static final String TABLE_NAME = "JobCategory";

  // basic sql operation
  public static final String[] COLUMN_NAMES =
  {
    "CategoryUID", "CategoryName", "Description", "Activate", "XMLData"
  };

  /**
   * Fills record with the category whose CategoryUID matches; the void return means the map is the
   * only output.
   */
  public void getRecord(Connection connection, String categoryUID,
                        Map<String, Object> record) throws SQLException;

  public void getRecords(Connection connection, Vector<Map<String, Object>> records) throws SQLException;

  /**
   * entityUID is not one of COLUMN_NAMES, so this filter looks beyond the listed columns.
   */
  public void getRecordsByEntity(Connection connection, String entityUID,
                                 Vector<Map<String, Object>> records) throws SQLException;

  public void getRecordsByName(Connection connection, String categoryName,
                               Vector<Map<String, Object>> records) throws SQLException;

  /**
   * Vector form of the name-in-entity lookup; getRecordByNameInEntity fills a single map instead.
   */
  public void getRecordsByNameInEntity(Connection connection,
                                       String categoryName, String entityUID,
                                       Vector<Map<String, Object>> records) throws SQLException;
  
  public void getRecordsByBusentity(Connection connection,
                                         Vector<Map<String, Object>> records, Map<String, Object> record) throws SQLException;
  
  /**
   * Takes a list of category UIDs and writes into categoryNameMap, whose keys and values are both
   * Strings.
   */
  public void getNameByUidList(Connection connection, List<String> categoryUidList,
    	 Map<String,String> categoryNameMap) throws SQLException;
  
  public int insert(Connection connection, Map<String, Object> record) throws SQLException;

  public int update(Connection connection, Map<String, Object> record) throws SQLException;

  public int delete(Connection connection, String categoryUID) throws SQLException;

  /**
   * Takes the entity UID and a destination category UID alongside the category being moved, and
   * returns an int.
   */
  public int moveCategory(Connection connection, String categoryUID, String entityUID, String dstCategoryUID) throws SQLException;

  /**
   * Each of the three isContain checks takes only a category UID: one for jobs, one for flows and
   * one for job DAGs.
   */
  public boolean isContainJob(Connection connection, String categoryUID) throws SQLException;

  public boolean isContainFlow(Connection connection, String categoryUID) throws SQLException;
  
  public boolean isContainJobDAG(Connection connection, String categoryUID) throws SQLException;

  public boolean isNameExisting(Connection connection, String categoryName,
                                String entityUID) throws SQLException;
  /**
   * Adds excludeCategoryUID between the name and the entity UID. All four arguments after the
   * Connection are Strings, so swapping them still compiles.
   */
  public boolean isNameExisting(Connection con, String name, String excludeCategoryUID, String entityUID) throws SQLException;

  /**
   * Single-record counterpart of getRecordsByNameInEntity, with the output map as the last
   * argument.
   */
  public void getRecordByNameInEntity(Connection connection, String categoryName, String entityUID, Map<String, Object> record) throws SQLException;
}
