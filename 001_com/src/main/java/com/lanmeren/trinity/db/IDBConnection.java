/*
 * Declares access to the Connection table of named connection entries, each with a type, a
 * description and XML data. Reads return one row by UID or by name, all rows or the rows of one
 * category, and single fields such as type, name or XML data as strings. getNameByUids fills a
 * caller map from a UID list, and delete declares an int result.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBConnection {
	
	public static final String TABLE_NAME = "Connection";
	
	public static final String[] COLUMN_NAMES = {
		"ConnectionUID",
		"ConnectionName",
		"Description",
		"ConnectionType",
		"XMLData"
	};
	
	public void getRecord(Connection con, String connectionUid, 
			Map<String, Object> record) throws SQLException;
	
	public void getRecordByName(Connection con, String name, 
			Map<String, Object> record) throws SQLException;
	
	public void getRecords(Connection con, String categoryUid, 
			Vector<Map<String, Object>> records) throws SQLException;
	
	public void getRecords(Connection con, 
			Vector<Map<String, Object>> records) throws SQLException;
	
	public void getRecordWithCategory(Connection con, String name, 
			Vector<Map<String, Object>> records) throws SQLException;
	
	public void getRecordWithOutCategory(Connection con,
			Vector<Map<String, Object>> records) throws SQLException;
	
	public String getType(Connection con, String connectionUid) throws SQLException;
	
	public String getName(Connection con, String connectionUid) throws SQLException;
	
	public void getNameByUids(Connection con, List<String> connctionUids,
			Map<String, String> connectionNames) throws SQLException;
	
	public String getXmldata(Connection con, String connectionUid) throws SQLException;
	
	public int delete(Connection con, String connectionUid) throws SQLException;
	
}
