/*
 * Declares the data-access contract for pluginlet version history records, whose seven column
 * names share PluginletVersionUID, VersionID and PluginletUID with the version table, offering an
 * insert and reads by uid or by pluginlet and version.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBPluginletVersionHistory
{
 public static final String TABLE_NAME = "PluginletVersionHistory";
 public static final String[] COLUMN_NAMES = new String[]{"PluginletVersionUID",
                                                          "VersionID",
                                                          "PluginletUID",
                                                          "CheckInUserUID",
                                                          "FromIP",
                                                          "CheckInTime",
                                                          "Comment"};
 /**
  * Returns void, unlike the int-returning inserts of the other interfaces here.
  */
 public void insert(Connection connection, Map<String, Object> map) throws SQLException;
 public void getRecords(Connection connection, String uid, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordsEx(Connection connection, String pluginletUID, Vector<Map<String, Object>> vector) throws SQLException;
 /**
  * Takes both the pluginlet uid and the version id and fills one caller-supplied Map.
  */
 public void getRecordForVC(Connection connection, String pluginletUID,
		 String versionID, Map<String, Object> map) throws SQLException;
}
