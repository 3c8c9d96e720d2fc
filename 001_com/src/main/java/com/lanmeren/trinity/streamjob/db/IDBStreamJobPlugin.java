package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Read-only access to plugin definitions. There is no insert, update or delete here.
 */
public interface IDBStreamJobPlugin 
{
	public static final String PLUGIN_TABLE_NAME = "streamjob.plugin";
	public static final String[] PLUGIN_COLUMN_NAMES = {"pluginid", "plugintype", "pluginname", "classname", "jarname", "options", "licensegroup", "plugincategoryname", "seq"};
		
	/**
	 * Get a special record whose plugin Id is equal to the parameter's plugin Id
	 * @param connection
	 * @param pluginId
	 * @return a record map
	 * @throws SQLException
	 */
	public Map<String, Object> getRecordById(Connection connection, String pluginId) throws SQLException;
	
	/**
	 * Looks a plugin up by pluginname instead of pluginid, and returns a single record map.
	 */
	public Map<String, Object> getRecordByPluginName(Connection connection, String pluginName) throws SQLException;
	
	/**
	 * Get all record from Db table
	 * @param connection
	 * @return an records' array list 
	 * @throws SQLException
	 */
	public List<Map<String, Object>> getAllRecords(Connection connection) throws SQLException;
	
	
	/**
	 * Get Records by Plugin Type
	 * @param connection
	 * @param pluginType
	 * @return an record array list
	 * @throws SQLException
	 */	
	public List<Map<String, Object>> getRecordsByType(Connection connection, String pluginType) throws SQLException;
}
