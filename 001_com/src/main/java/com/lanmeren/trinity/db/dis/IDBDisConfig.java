/*
 * Declares read-only access to configuration values keyed by Module and ConfigName.
 */
package com.lanmeren.trinity.db.dis;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBDisConfig {
	public static final String TABLE_NAME = "DisConfig";
	public static final String[] COLUMN_NAMES = {"Module", "ConfigName", "Value"};
	
	public void getRecords(Connection con, Vector<Map<String,Object>> v) throws SQLException;  
	/**
	 * Fills a single Map for one module and configName pair, whereas getRecordsByPrefix returns
	 * through a Vector because several names can share a prefix.
	 */
	public void getRecordsByPK(Connection con, String module, String configName, Map<String,Object> m) throws SQLException; 
	public void getRecordsByPrefix(Connection con, String module, String configNamePrefix, Vector<Map<String,Object>> v) throws SQLException; 

}
