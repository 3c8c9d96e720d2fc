/*
 * Looks up plugin property rows in streamjob.pluginproperty through StreamDBUtil, selecting the
 * shared PLUGINPROPERTY_COLUMN_NAMES and returning one column-name map per row. One method filters
 * by plugin id and the other returns the whole table. Any failure is rethrown wrapped in a new
 * SQLException.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobPluginProperty;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class DBStreamJobPluginProperty implements IDBStreamJobPluginProperty {
	private static DBStreamJobPluginProperty dbStreamJobPluginProperty;
	
	private DBStreamJobPluginProperty() {}
	
	/**
	 * Returns the one shared instance, creating it on the first call.
	 */
	public static DBStreamJobPluginProperty getInstance() {
		if (dbStreamJobPluginProperty == null)
			dbStreamJobPluginProperty = new DBStreamJobPluginProperty();
		
		return dbStreamJobPluginProperty;
	}
	
	@Override
	public List<Map<String, Object>> getRecordsById(Connection con, String pluginid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.pluginproperty", PLUGINPROPERTY_COLUMN_NAMES);
		// There is a single bound parameter and no ORDER BY, so rows come back in whatever order
		// the database returns.
		builder.append(" WHERE pluginid = ? ");
		
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), pluginid);
		} catch(Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.pluginproperty", PLUGINPROPERTY_COLUMN_NAMES);
		// Groups rows by plugin and keeps each plugin's properties in Seq order.
		builder.append(" ORDER BY pluginid, Seq ");
		
		try {
			return StreamDBUtil.executeSELECT(con,  builder.toString());
		} catch(Exception e) {
			throw new SQLException(e);
		}		
	}

}
