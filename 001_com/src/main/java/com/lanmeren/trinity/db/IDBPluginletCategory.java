/*
 * Declares the data-access contract for pluginlet categories: the table name, its three column
 * names, and operations to read, insert, update and delete category records and to check names.
 * Every method takes a caller-supplied JDBC Connection and reports failures as SQLException, so
 * opening, committing and closing the connection stay with the caller.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBPluginletCategory
{
 public static final String TABLE_NAME = "PluginletCategory";
 public static final String[] COLUMN_NAMES = new String[]{"PluginletCategoryUID",
                                                         "PluginletCategoryName",
                                                         "Description"};
 /**
  * Reads return void and write into the Map or Vector the caller passes in, so the caller must
  * allocate it first and read it after the call.
  */
 public void getRecord(Connection connection, String uid, Map<String, Object> map) throws SQLException;
 public void getRecords(Connection connection, Vector<Map<String, Object>> vector) throws SQLException;
 public int insert(Connection connection, Map<String, Object> map) throws SQLException;
 public int update(Connection connection, Map<String, Object> map) throws SQLException;
 public int delete(Connection connection, String uid) throws SQLException;
 
 public void getRecordsByName(Connection connection, String name, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordByName(Connection connection, String name, Map<String, Object> map) throws SQLException;
 public boolean isContainCategory(Connection connection, String name) throws SQLException;
 public boolean isNameExisting(Connection connection, String name) throws SQLException;
 public boolean isNameExisting(Connection connection, String name, String uid) throws SQLException;
 /**
  * Takes a list of uids and writes into a caller-supplied String-to-String map instead of
  * returning one.
  */
 public void getNameByUids(Connection connection, List<String> uids, Map<String,String> map) throws SQLException;
    
}
