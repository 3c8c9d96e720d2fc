package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Read-only help text per plugin. The table sits in the help schema, not streamjob.
 */
public interface IDBStreamJobPluginHelp 
{
	public static final String PLUGINHELP_TABLE_NAME = "help.streamjobpluginhelp";
	public static final String[] PLUGINHELP_COLUMN_NAMES = {"pluginid", "pluginname", "description"};
		
	/**
	 * Get a special record whose plugin Id is equal to the parameter's plugin Id
	 * @param connection
	 * @param pluginId
	 * @return a record map
	 * @throws SQLException
	 */
	public Map<String, Object> getRecord(Connection connection, String pluginId) throws SQLException;
}
