/*
 * Reads and writes rows of streamjob.streamsysteminfo, looked up by uid or by type, over a JDBC
 * Connection supplied by the caller. Statement text comes from StreamDBUtil builders with a WHERE
 * on uid or type appended. Records travel as column-name maps indexed through COLUMN_NAMES, and
 * each failure is rethrown as SQLException. One instance is shared through getInstance.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamSystemInfo;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBStreamSystemInfo implements IDBStreamSystemInfo {

	private static DBStreamSystemInfo dbStreamSystemInfo;

	private DBStreamSystemInfo() {

	}

	public static DBStreamSystemInfo getInstance() {
		if (dbStreamSystemInfo == null) {
			dbStreamSystemInfo = new DBStreamSystemInfo();
		}

		return dbStreamSystemInfo;
	}

	@Override
	public Map<String, Object> getRecord(java.sql.Connection con, String uid) throws SQLException {
		// Returns the first row with this uid, or a new empty map when none matches.
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamsysteminfo", COLUMN_NAMES);
		builder.append(" WHERE uid = ? ");
		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), uid);
            return recordList.size() < 1 ? new HashMap<>() : recordList.get(0);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamsysteminfo", COLUMN_NAMES);
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByType(Connection con, String type) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamsysteminfo", COLUMN_NAMES);
		builder.append(" WHERE type = ? ");
		try {
			// Every row whose type equals the argument comes back, possibly several.
			return StreamDBUtil.executeSELECT(con, builder.toString(), type);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.streamsysteminfo", COLUMN_NAMES);

		// All five columns are inserted in COLUMN_NAMES order. Index 4 must hold an Integer, and a
		// null there fails unboxing; the try-with-resources closes the statement either way.
		try (PreparedStatement s = con.prepareStatement(builder.toString())) {
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			s.setInt(5, (Integer)record.get(COLUMN_NAMES[4]));

			return s.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// Indices 1 to 4 are the new values and index 0 is bound last as parameter 5, so the SQL
		// from getUpdateSQLBuilder with argument 1 must end with that key placeholder.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.streamsysteminfo", COLUMN_NAMES, 1);

		try (PreparedStatement s = con.prepareStatement(builder.toString())) {
			s.setString(1, (String)record.get(COLUMN_NAMES[1]));
			s.setString(2, (String)record.get(COLUMN_NAMES[2]));
			s.setString(3, (String)record.get(COLUMN_NAMES[3]));
			s.setInt(4, (Integer)record.get(COLUMN_NAMES[4]));
			s.setString(5, (String)record.get(COLUMN_NAMES[0]));

			return s.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public int delete(Connection con, String uid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.streamsysteminfo");
		builder.append(" WHERE uid = ? ");

		try (PreparedStatement s = con.prepareStatement(builder.toString())) {
			s.setString(1, uid);

			return s.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public int deleteByType(Connection con, String type) throws SQLException {
		// Removes every row of the given type in one statement and returns how many rows went.
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.streamsysteminfo");
		builder.append(" WHERE type = ? ");

		try (PreparedStatement s = con.prepareStatement(builder.toString())) {
			s.setString(1, type);

			return s.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

}
