/*
 * Reads plugin runtime variable rows from streamjob.pluginruntimevariable through StreamDBUtil,
 * selecting the columns listed in PLUGINPROPERTY_COLUMN_NAMES. Rows can be fetched for one plugin
 * id, for a set of ids, or for the whole table. The set and full-table queries sort by pluginid
 * and then by Seq. Any failure is rethrown wrapped in a new SQLException.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobPluginRuntimeVariable;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBStreamJobPluginRuntimeVariable implements IDBStreamJobPluginRuntimeVariable {
	private static DBStreamJobPluginRuntimeVariable dbStreamJobPluginRuntimeVariable;
	
	private DBStreamJobPluginRuntimeVariable() {}
	
	/**
	 * Lazily creates the shared instance on the first call and returns it.
	 */
	public static DBStreamJobPluginRuntimeVariable getInstance() {
		if (dbStreamJobPluginRuntimeVariable == null)
			dbStreamJobPluginRuntimeVariable = new DBStreamJobPluginRuntimeVariable();
		
		return dbStreamJobPluginRuntimeVariable;
	}
	
	@Override
	public List<Map<String, Object>> getRecordsById(Connection con, String pluginid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.pluginruntimevariable", 
				PLUGINPROPERTY_COLUMN_NAMES);
		// Binds one plugin id. There is no ORDER BY here, unlike the other two queries.
		builder.append(" WHERE pluginid = ? ");
		
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), pluginid);
		} catch(Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByIds(Connection con, Set<String> pluginids) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.pluginruntimevariable",
				PLUGINPROPERTY_COLUMN_NAMES);
		
		builder.append(" WHERE pluginid IN (");
		
		// Adds one placeholder per id. For example, a set of two ids yields " WHERE pluginid IN
		// (?,?," before the trailing comma is cut.
		pluginids.forEach(pluginid -> builder.append("?,"));
		
		//remove last comma
		builder.setLength(builder.length() - 1);
		//close WHERE IN clause
		builder.append(") ORDER BY pluginid, Seq");
		
		try {
			// forEach and toArray both walk the same set, so the number of bind values equals the
			// number of placeholders.
			return StreamDBUtil.executeSELECT(con, builder.toString(), pluginids.toArray());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.pluginruntimevariable", 
				PLUGINPROPERTY_COLUMN_NAMES);
		// Uses the same ordering as getRecordsByIds: rows are grouped by plugin and then sorted by
		// Seq.
		builder.append(" ORDER BY pluginid, Seq ");
		
		try {
			return StreamDBUtil.executeSELECT(con,  builder.toString());
		} catch(Exception e) {
			throw new SQLException(e);
		}		
	}

}
