/*
 * Returns every row of streamjob.streamjobtransformrule as column-name maps. The query runs on the
 * caller's Connection, failures are rethrown as SQLException, and the single instance comes from
 * getInstance.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobTransformRule;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class DBStreamJobTransformRule implements IDBStreamJobTransformRule {

	private static DBStreamJobTransformRule dbStreamJobTransformRule = null;

	private DBStreamJobTransformRule() {
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static DBStreamJobTransformRule getInstance() {
		if (dbStreamJobTransformRule == null) {
			dbStreamJobTransformRule = new DBStreamJobTransformRule();
		}
		return dbStreamJobTransformRule;
	}

	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {

		// No WHERE or ORDER BY is appended, so the whole table comes back in the database's order.
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamjobtransformrule", COLUMN_NAMES);

		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString());

			return recordList;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
}
