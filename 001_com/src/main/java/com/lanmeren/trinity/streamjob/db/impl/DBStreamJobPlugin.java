package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobPlugin;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only access to streamjob.plugin; no method here writes to the table. Shared through one
 * lazily created instance.
 */
public class DBStreamJobPlugin implements IDBStreamJobPlugin {
	private static DBStreamJobPlugin dbStreamJobPlugin;
	
	private DBStreamJobPlugin() {}
	
	public static DBStreamJobPlugin getInstance() {
		if (dbStreamJobPlugin == null)
			dbStreamJobPlugin = new DBStreamJobPlugin();
		
		return dbStreamJobPlugin;
	}

	/**
	 * Get record from DB from given plugin id
	 * 
	 * @param pluginid trinity job plugin id
	 * @return plugin record
	 */
	@Override
	public Map<String, Object> getRecordById(Connection con, String pluginid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.plugin", PLUGIN_COLUMN_NAMES);
		builder.append(" WHERE pluginid = ? ");
		
		try {
			List<Map<String, Object>> recordList = 
				StreamDBUtil.executeSELECT(con,  builder.toString(),  pluginid);
			// Only the first matching row is returned, and a miss gives a new empty map rather
			// than null.
			return recordList.size() < 1 ? new HashMap<String,Object>() : recordList.get(0);
		} catch(Exception e) {
			// Any failure is wrapped in a new SQLException with the original exception as the
			// cause.
			throw new SQLException(e);
		}		
	}
	
	/**
	 * Get record from DB from give plugin name
	 * 
	 * @param pluginname trinity job plugin name
	 * @return plugin record for the given pluginname
	 */
	@Override
	public Map<String, Object> getRecordByPluginName(Connection con, String pluginname) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.plugin", PLUGIN_COLUMN_NAMES);
		builder.append(" WHERE pluginname = ? ");
		
		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con,  
					builder.toString(),  pluginname);
			// The same empty-map rule applies. If several plugins share the name, the database
			// decides which row comes first, since no order is given.
			return recordList.size() < 1 ? new HashMap<String,Object>() : recordList.get(0);
		} catch(Exception e) {
			throw new SQLException(e);
		}		
	}

	/**
	 * Get all records from the plugin table
	 * 
	 * @return list of plugin records
	 */
	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.plugin", PLUGIN_COLUMN_NAMES);
		
		try {
			return StreamDBUtil.executeSELECT(con,  builder.toString());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Get the records for the given job plugin type
	 * 
	 * @param plugintype job plugin type
	 * @return list of plugin details for the give plugin type
	 */
	@Override
	public List<Map<String, Object>> getRecordsByType(Connection con, String plugintype) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.plugin", PLUGIN_COLUMN_NAMES);
		builder.append(" WHERE plugintype = ? ");
		
		try {
			return StreamDBUtil.executeSELECT(con,  builder.toString(), plugintype);
		} catch(Exception e) {
			throw new SQLException(e);
		}
	}
	
}
