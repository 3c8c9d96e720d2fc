/*
 * Declares the Connection table, with five columns that include ConnectionType and XMLData, and
 * offers insert, update, delete, lookups by UID, name, type or category UID, single-field getters
 * and existence checks. Every method takes the caller's java.sql.Connection, while the table named
 * Connection is only SQL text that happens to share the type's spelling.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBConnection {
	  public static final String TABLE_NAME = "Connection";
	  
	  public static final String[] COLUMN_NAMES = new String[] {"ConnectionUID", "ConnectionName", "Description", "ConnectionType", "XMLData"};
	  
	  public int insert(Connection connection, Map<String, Object> record) throws SQLException;
	  
	  /**
	   * Unlike IDBBusEntity.update, the UID is passed separately from the record.
	   */
	  public int update(Connection connection, String connectionUID, Map<String, Object> record) throws SQLException;
	  
	  public int delete(Connection connection, String connectionUID) throws SQLException;
	  
	  public void getRecord(Connection connection, String connectionUID, Map<String, Object> record) throws SQLException;
	  
	  public void getRecordByName(Connection connection, String connectionName, Map<String, Object> record) throws SQLException;
	  
	  /**
	   * Looked up by connection name, as getRecordByName is, and fills a caller-supplied Map.
	   */
	  public void getJDBCRecord(Connection connection, String connectionName, Map<String, Object> record) throws SQLException;
	  
	  public void getRecordsByType(Connection connection, String connectionType, Vector<Map<String, Object>> records) throws SQLException;
	  
	  public void getRecordsByCategoryUid(Connection connection, String categoryUid, Vector<Map<String, Object>> records) throws SQLException;
		  
	  public void getRecords(Connection connection, Vector<Map<String, Object>> records) throws SQLException;
	  
	  /**
	   * This getter and the two after it each return one field as a String for a given
	   * connectionUID.
	   */
	  public String getType(Connection connection, String connectionUID) throws SQLException;
	  
	  public String getName(Connection connection, String connectionUID) throws SQLException;
	  
	  public String getXmldata(Connection connection, String connectionUID) throws SQLException;
	  
	  public boolean isUidExisting(Connection connection, String connectionUID) throws SQLException;
	  
	  public boolean isNameExisting(Connection connection, String connectionName) throws SQLException;
	  
	  /**
	   * Checks a UID and a connection type together.
	   */
	  public boolean isUidAndTypeExisting(Connection connection, String connectionUID, String connectionType) throws SQLException;
	  
}
