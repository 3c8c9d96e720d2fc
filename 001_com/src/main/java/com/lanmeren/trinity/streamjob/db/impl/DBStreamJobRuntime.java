/*
 * Reads and writes rows of the streamjob.jobruntime table, exposing each row as a map from column
 * name to value. Every method builds its SQL from StreamDBUtil builders over COLUMN_NAMES and runs
 * it on the Connection the caller passes in, so the connection's lifetime and any transaction stay
 * with the caller. Reads go through StreamDBUtil.executeSELECT. Writes bind values on a
 * PreparedStatement that try-with-resources closes. One shared instance is handed out by
 * getInstance.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobRuntime;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBStreamJobRuntime implements IDBStreamJobRuntime {
	
	private static DBStreamJobRuntime dbStreamJobRuntime = null;
	
	private DBStreamJobRuntime(){
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static DBStreamJobRuntime getInstance(){
		if(dbStreamJobRuntime == null){
			dbStreamJobRuntime = new DBStreamJobRuntime();
		}
		return dbStreamJobRuntime;
	}

	@Override
	public Map<String, Object> getRecord(Connection con, String jobuid) throws SQLException {

		// The returned builder already holds the SELECT over all COLUMN_NAMES, so a filter can be
		// appended to it directly.
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobruntime", COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? ");

		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(),jobuid);

			// A missing job yields an empty map rather than null, and if several rows match, only
			// the first is returned.
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobruntime", COLUMN_NAMES);

		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString());
			return recordList;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByIds(Connection con, Set<String> jobuids) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobruntime", COLUMN_NAMES);
		
		// For three ids this appends "?,?,?,", and the trim below drops the last comma, giving "IN
		// (?,?,?)".
		builder.append(" WHERE jobuid IN (");
		jobuids.forEach(jobuid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(")");
		
		try {
			// forEach and toArray walk the same set, so the number of values always equals the
			// number of placeholders.
			return StreamDBUtil.executeSELECT(con, builder.toString(), jobuids.toArray());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.jobruntime", COLUMN_NAMES);
		
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			// Values are bound in COLUMN_NAMES order. The second entry must hold an Integer,
			// because a null or another type fails the cast and is rethrown as SQLException.
			ps.setString(1, (String)record.get(COLUMN_NAMES[0]));
			ps.setInt(2, (int)record.get(COLUMN_NAMES[1]));
			ps.setString(3, (String)record.get(COLUMN_NAMES[2]));

			return ps.executeUpdate();
		} catch (Exception e) {
			throw new SQLException();
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.jobruntime", COLUMN_NAMES, 1);
		
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			// The value columns are bound first and COLUMN_NAMES[0] last, to line up with an
			// update built with one key column for its WHERE clause.
			ps.setInt(1, (int)record.get(COLUMN_NAMES[1]));
			ps.setString(2, (String)record.get(COLUMN_NAMES[2]));
			ps.setString(3, (String)record.get(COLUMN_NAMES[0]));

			return ps.executeUpdate();
		} catch (Exception e) {
			throw new SQLException();
		}
	}

	@Override
	public int delete(Connection con, String jobuid) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.jobruntime");
		builder.append(" WHERE jobuid = ? ");
		
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			ps.setString(1, jobuid);

			// Returns the number of rows removed, which is 0 when no row has that jobuid.
			return ps.executeUpdate();
		} catch (Exception e) {
			throw new SQLException();
		}
	}

}
