/*
 * Reads rows of the public.objectalias table through StreamDBUtil, either one row by parent uid
 * and alias name or every row of one alias type. No method here writes to the table, and the
 * connection comes from the caller.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBObjectAlias;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBObjectAlias implements IDBObjectAlias {

	private static DBObjectAlias dbObjectAlias;
	private DBObjectAlias() {}
	/**
	 * Returns the singleton instance of DBObjectAlias
	 * 
	 * @return dbObjectAlias
	 */
	public static DBObjectAlias getInstance() {
		if (null == dbObjectAlias) {
			dbObjectAlias = new DBObjectAlias();
		}
		return dbObjectAlias;
	}
	
	@Override
	public Map<String, Object> getRecord(Connection con, String parentuid, String aliasname) throws SQLException {

		StringBuilder sb = StreamDBUtil.getSelectSQLBuilder("public.objectalias", COLUMNS_NAMES);
		sb.append(" WHERE parentuid = ? AND aliasname = ? ");

		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, sb.toString(),parentuid,aliasname);

			// Returns an empty map when no alias matches. If several rows share the parent and
			// name, only the first is returned.
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);

		} catch (Exception e) {
			// The message names the lookup that failed, and the original exception is kept as the
			// cause.
			throw new SQLException("Get objectAlias failed: ", e);
		}

	}
	
	@Override
	public List<Map<String, Object>> getRecordsByType(Connection con, String aliastype) throws SQLException {

		StringBuilder sb = StreamDBUtil.getSelectSQLBuilder("public.objectalias", COLUMNS_NAMES);
		sb.append(" WHERE aliastype = ? ");

		try {

			// Returns every row of the given type in whatever order the database yields them,
			// since no ORDER BY is appended.
			return StreamDBUtil.executeSELECT(con, sb.toString(),aliastype);

		} catch (Exception e) {
			throw new SQLException("Get objectAlias by aliasType failed: ", e);
		}

	}
}
