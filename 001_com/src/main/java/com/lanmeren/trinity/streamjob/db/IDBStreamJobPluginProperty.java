package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Read-only property rows for plugins. One pluginid returns a list, and each row carries a seq
 * beside its property.
 */
public interface IDBStreamJobPluginProperty 
{
	public static final String PLUGINPROPERTY_TABLE_NAME = "streamjob.pluginproperty";
	public static final String[] PLUGINPROPERTY_COLUMN_NAMES = {"pluginid", "property", "seq", "defaultvalue", "options"};
		
	/**
	 * Get Records by plugin ID
	 * @param connection
	 * @param pluginId
	 * @return records array list
	 * @throws SQLException
	 */	
	public List<Map<String, Object>> getRecordsById(Connection connection, String pluginId) throws SQLException;
	
	/**
	 * Get All properties records
	 * @param connection
	 * @return records array list
	 * @throws SQLException
	 */	
	public List<Map<String, Object>> getAllRecords(Connection connection) throws SQLException;
}
