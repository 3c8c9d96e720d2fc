/*
 * Declares the data-access contract for links between pluginlet categories and pluginlets, stored
 * as pairs of the two uids named in COLUMN_NAMES, with read, insert, delete and move operations on
 * the caller's Connection.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBPluginletRelation
{
 public static final String TABLE_NAME = "PluginletRelation";
 public static final String[] COLUMN_NAMES = new String[]{"PluginletCategoryUID",
                                                          "PluginletUID"};
 public void getRecords(Connection connection, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordByPluginlet(Connection connection, String uid, Map<String, Object> map) throws SQLException;
 public int insert(Connection connection, Map<String, Object> map) throws SQLException;
 public int delete(Connection connection, String uid) throws SQLException;
 /**
  * Needs both the old and the new category uid besides the pluginlet uid, so the caller must know
  * the current category before calling.
  */
 public int move(Connection connection, String uid, String oldCategoryUid, String newCategoryUid) throws SQLException;
 
}
