/*
 * Looks up rows of the public.connection table by connectionuid through one lazily created shared
 * instance. The SQL comes from StreamDBUtil, and rows come back as column-name maps. Any exception
 * raised while querying, whatever its type, is rethrown wrapped in an SQLException.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBConnection;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class: DBConnection
 * Description: The class implements interface IDBConnection
 *
 */
public class DBConnection implements IDBConnection {
	
	/**
	 * To implement a singleton
	 */
	private static DBConnection dbConnection = null;
	
	/**
	 * private constructor
	 */
	private DBConnection() {
		
	}
	
	/**
	 * getInstance:To get a single instance of DBConnection
	 */
	public static DBConnection getInstance() {
		if (null == dbConnection) {
			dbConnection = new DBConnection();
		}
		return dbConnection;
	}

	/*
	 * (non-javadoc)
	 * @see IDBConnection#getRecord(Connection, String)
	 */
	@Override
	public Map<String, Object> getRecord(Connection con, String connectionuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("public.connection", COLUMNS_NAMES);
		builder.append("WHERE connectionuid = ? ");
		
		try {
			List<Map<String,Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), connectionuid);
			// Only the first row is returned; when nothing matches, the result is a new empty map
			// instead of null.
			return recordList.size() < 1 ? new HashMap<>() : recordList.get(0);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see IDBConnection#getRecords(Connection, Set)
	 */
	@Override
	public List<Map<String, Object>> getRecords(Connection con, Set<String> connectionuids) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("public.connection", COLUMNS_NAMES);
		builder.append(" WHERE connectionuid IN (");
		// This adds one '?,' per uid, and the next line cuts the trailing comma, so two uids give
		// 'IN (?,?)'. The set's toArray() then supplies exactly that many values.
		connectionuids.forEach(uids -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");
		
		try {
			// Checked and unchecked failures alike leave this method as SQLException.
			return StreamDBUtil.executeSELECT(con, builder.toString(), connectionuids.toArray());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

}
