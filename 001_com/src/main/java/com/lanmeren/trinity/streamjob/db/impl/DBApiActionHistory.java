/*
 * Reads, inserts and deletes rows of the streamjob.apiactionhistory table through one lazily
 * created shared instance, and offers no update method. Reads and most deletes build SQL with
 * StreamDBUtil builders, append a WHERE clause and pass the values to StreamDBUtil's execute
 * helpers. Insert and deleteByDate instead bind values into their own PreparedStatement. Insert
 * writes COLUMN_INSERT_OR_UPDATE, which leaves off the last inherited column name.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBApiActionHistory;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBApiActionHistory implements IDBApiActionHistory {
	
	private static DBApiActionHistory dbApiActionHistory;
	/**
	 * All of COLUMN_NAMES except its last entry; insert reads index [8], so COLUMN_NAMES needs at
	 * least ten entries.
	 */
	private static final String[] COLUMN_INSERT_OR_UPDATE = Arrays.copyOfRange(COLUMN_NAMES, 0, COLUMN_NAMES.length - 1);
	
	private DBApiActionHistory() {}
	
	/**
	 * The first call creates the instance, and every later call returns that same object.
	 */
	public static DBApiActionHistory getInstance() {
		if (dbApiActionHistory == null) {
			dbApiActionHistory = new DBApiActionHistory();
		}
		return dbApiActionHistory;
	}
	
	@Override
	public Map<String, Object> get(Connection connection, String actionUID) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiactionhistory", COLUMN_NAMES);
		builder.append(" WHERE actionuid = ? ");
		List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(connection, builder.toString(), actionUID);
		// An empty map, never null, means no row matched; when several rows share the uid, the
		// first one returned wins.
		return (recordList.size() > 0) ? recordList.get(0) : new HashMap<String, Object>();
	}
	
	@Override
	public List<Map<String, Object>> getAll(Connection connection) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiactionhistory", COLUMN_NAMES);
		return StreamDBUtil.executeSELECT(connection, builder.toString());
	}

	@Override
	public List<Map<String, Object>> getByApi(Connection connection, String apiUID) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiactionhistory", COLUMN_NAMES);
		builder.append(" WHERE apiuid = ? ");
		return StreamDBUtil.executeSELECT(connection, builder.toString(), apiUID);
	}

	@Override
	public List<Map<String, Object>> getByBroker(Connection connection, String brokerUID) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiactionhistory", COLUMN_NAMES);
		builder.append(" WHERE brokeruid = ? ");
		return StreamDBUtil.executeSELECT(connection, builder.toString(), brokerUID);
	}

	@Override
	public List<Map<String, Object>> getByApiAndBroker(Connection connection, String apiUID, String brokerUID) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiactionhistory", COLUMN_NAMES);
		builder.append(" WHERE apiuid = ? AND brokeruid = ? ");
		return StreamDBUtil.executeSELECT(connection, builder.toString(), apiUID, brokerUID);
	}
	
	@Override
	public int insert(Connection connection, Map<String, Object> record) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.apiactionhistory", COLUMN_INSERT_OR_UPDATE);
		try (PreparedStatement statement = connection.prepareStatement(builder.toString())) {
			// Entries 0 to 5 are bound as strings and entries 6 to 8 as ints, in array order. A
			// missing int value makes the unboxing cast throw NullPointerException, and a value of
			// another type throws ClassCastException.
			statement.setString(1, (String) record.get(COLUMN_INSERT_OR_UPDATE[0]));
			statement.setString(2, (String) record.get(COLUMN_INSERT_OR_UPDATE[1]));
			statement.setString(3, (String) record.get(COLUMN_INSERT_OR_UPDATE[2]));
			statement.setString(4, (String) record.get(COLUMN_INSERT_OR_UPDATE[3]));
			statement.setString(5, (String) record.get(COLUMN_INSERT_OR_UPDATE[4]));
			statement.setString(6, (String) record.get(COLUMN_INSERT_OR_UPDATE[5]));
			statement.setInt(7, (int) record.get(COLUMN_INSERT_OR_UPDATE[6]));
			statement.setInt(8, (int) record.get(COLUMN_INSERT_OR_UPDATE[7]));
			statement.setInt(9, (int) record.get(COLUMN_INSERT_OR_UPDATE[8]));
			// Returns the affected row count; only the statement is closed, the caller's
			// connection stays open, and this method makes no commit call.
			return statement.executeUpdate();
		}
	}

	@Override
	public int delete(Connection connection, String actionUID) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apiactionhistory");
		builder.append(" WHERE actionuid = ? ");
		// Returns the count that StreamDBUtil.executeUPDATE reports.
		return StreamDBUtil.executeUPDATE(connection, builder.toString(), actionUID);
	}

	@Override
	public int deleteByApi(Connection connection, String apiUID) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apiactionhistory");
		builder.append(" WHERE apiuid = ? ");
		return StreamDBUtil.executeUPDATE(connection, builder.toString(), apiUID);
	}

	@Override
	public int deleteByBroker(Connection connection, String brokerUID) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apiactionhistory");
		builder.append(" WHERE brokeruid = ? ");
		return StreamDBUtil.executeUPDATE(connection, builder.toString(), brokerUID);
	}

	@Override
	public int deleteByApiAndBroker(Connection connection, String apiUID, String brokerUID) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apiactionhistory");
		builder.append(" WHERE apiuid = ? AND brokeruid = ? ");
		// Rows must match both uids, so a row for the same api on another broker stays.
		return StreamDBUtil.executeUPDATE(connection, builder.toString(), apiUID, brokerUID);
	}

	@Override
	public int deleteByDate(Connection connection, Date date) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apiactionhistory");
		builder.append("WHERE lastupdatetime <= ? ");
		try (PreparedStatement statement = connection.prepareStatement(builder.toString())) {
			// Converting through getTime keeps the full millisecond value of the Date, so a Date
			// holding midnight of some day removes rows up to that midnight instant and keeps
			// later rows from the same day.
			statement.setTimestamp(1, new Timestamp(date.getTime()));
			return statement.executeUpdate();
		}
	}
	
}
