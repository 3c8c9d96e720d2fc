/*
 * Reads rows of the streamjob.primarycenterqueue table: all of them, those with one optype or
 * optable, those matching one to four object id columns, or those stamped after a given time. Each
 * method builds a select over COLUMNS_NAME with a StreamDBUtil builder, appends its WHERE clause,
 * and runs it on the caller's connection. Failures inside the try are rethrown wrapped in
 * SQLException. No method here writes to the table.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBPrimaryCenterQueue;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DBPrimaryCenterQueue implements IDBPrimaryCenterQueue {

	private static DBPrimaryCenterQueue dbPrimaryCenterQueue;

	private DBPrimaryCenterQueue() { }

	public static DBPrimaryCenterQueue getInstance() {
		if (dbPrimaryCenterQueue == null) {
			dbPrimaryCenterQueue = new DBPrimaryCenterQueue();
		}

		return dbPrimaryCenterQueue;
	}

	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.primarycenterqueue", COLUMNS_NAME);

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByOptype(Connection con, String optype) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.primarycenterqueue", COLUMNS_NAME);
		builder.append(" WHERE optype = ? ");

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), optype);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByOptable(Connection con, String optable) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.primarycenterqueue", COLUMNS_NAME);
		builder.append(" WHERE optable = ? ");

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), optable);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByObjid(Connection con, String objid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.primarycenterqueue", COLUMNS_NAME);
		builder.append(" WHERE objid = ? ");

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), objid);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByObjid(Connection con, String objid, String objid2) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.primarycenterqueue", COLUMNS_NAME);
		builder.append(" WHERE objid = ? AND objid2 = ? ");

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), objid, objid2);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByObjid(Connection con, String objid, String objid2, String objid3) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.primarycenterqueue", COLUMNS_NAME);
		builder.append(" WHERE objid = ? AND objid2 = ? AND objid3 = ? ");

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), objid, objid2, objid3);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByObjid(Connection con, String objid, String objid2, String objid3, String objid4) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.primarycenterqueue", COLUMNS_NAME);
		builder.append(" WHERE objid = ? AND objid2 = ? AND objid3 = ? AND objid4 = ? ");

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), objid, objid2, objid3, objid4);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByTime(Connection con, Date stamp) throws SQLException {
		// A null stamp throws NullPointerException here, before the try, so it reaches the caller
		// unwrapped. The pattern drops milliseconds, so with a Date half a second past a whole
		// second, a row stamped a tenth of a second past that whole second still matches although
		// it is earlier. Formatting uses the JVM's default time zone.
		String formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(stamp);

		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.primarycenterqueue", COLUMNS_NAME);
		// The time goes into the SQL text as a quoted literal rather than a placeholder, so the
		// strict comparison relies on the database converting that string to the stamp column's
		// type.
		builder.append(" WHERE stamp > '" + formatTime + "' ");

		try {
			// Runs with no bind arguments, because this statement has no placeholders.
			return StreamDBUtil.executeSELECT(con, builder.toString());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

}
