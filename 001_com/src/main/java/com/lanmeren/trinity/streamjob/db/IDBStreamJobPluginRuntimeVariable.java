package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read-only runtime-variable rows for plugins. One pluginid returns a list, and getRecordsByIds
 * takes a set of them.
 */
public interface IDBStreamJobPluginRuntimeVariable 
{
	/**
	 * These constants have the same names as those in IDBStreamJobPluginProperty. A class
	 * implementing both sees two fields of each name and must qualify them with the interface
	 * name.
	 */
	public static final String PLUGINPROPERTY_TABLE_NAME = "streamjob.pluginruntimevariable";
	public static final String[] PLUGINPROPERTY_COLUMN_NAMES = {"pluginid", "runtimevariable", "seq", "options"};
		
	/**
	 * Get Records by plugin ID
	 * @param connection
	 * @param pluginId
	 * @return records array list
	 * @throws SQLException
	 */	
	public List<Map<String, Object>> getRecordsById(Connection connection, String pluginId) throws SQLException;
	
	/**
	 * Get Records by plugin IDS
	 * @param connection
	 * @param pluginIds
	 * @return records array list
	 * @throws SQLException
	 */	
	public List<Map<String, Object>> getRecordsByIds(Connection connection, Set<String> pluginIds) throws SQLException;
	
	/**
	 * Get All runtime variable records
	 * @param connection
	 * @return records array list
	 * @throws SQLException
	 */	
	public List<Map<String, Object>> getAllRecords(Connection connection) throws SQLException;
}
