/*
 * Reads and writes rows of the streamjob.apiaction table through one lazily created shared
 * instance. Reads and deletes build SQL with StreamDBUtil builders, append a WHERE clause with
 * placeholders and hand the values to StreamDBUtil's execute helpers. Insert, batchInsert, update
 * and updateRetryCount instead bind values into their own PreparedStatement. Every write uses
 * COLUMN_INSERT_OR_UPDATE, which leaves off the last inherited column name, and no method here
 * commits or closes the caller's Connection.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBApiAction;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBApiAction implements IDBApiAction {
	
	/**
	 * Holds the shared instance once getInstance has first run; it is null before that.
	 */
	private static DBApiAction dbApiAction;
	/**
	 * All of COLUMN_NAMES except its last entry; insert binds indexes up to [6], so COLUMN_NAMES
	 * needs at least eight entries or that index throws.
	 */
	private static final String[] COLUMN_INSERT_OR_UPDATE = Arrays.copyOfRange(COLUMN_NAMES, 0, COLUMN_NAMES.length - 1);
	
	private DBApiAction() {}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static DBApiAction getInstance() {
		if (dbApiAction == null) {
			dbApiAction = new DBApiAction();
		}
		return dbApiAction;
	}
	
	@Override
	public Map<String, Object> get(Connection connection, String actionUID) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiaction", COLUMN_NAMES);
		builder.append(" WHERE actionuid = ? ");
		List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(connection, builder.toString(), actionUID);
		// An absent row yields an empty map rather than null; if several rows share the uid, only
		// the first one returned is kept.
		return (recordList.size() > 0) ? recordList.get(0) : new HashMap<String, Object>();
	}

	@Override
	public List<Map<String, Object>> getAll(Connection connection) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiaction", COLUMN_NAMES);
		return StreamDBUtil.executeSELECT(connection, builder.toString());
	}

	@Override
	public List<Map<String, Object>> getByApi(Connection connection, String apiUID) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiaction", COLUMN_NAMES);
		builder.append(" WHERE apiuid = ? ");
		return StreamDBUtil.executeSELECT(connection, builder.toString(), apiUID);
	}

	@Override
	public List<Map<String, Object>> getByBroker(Connection connection, String brokerUID) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiaction", COLUMN_NAMES);
		builder.append(" WHERE brokeruid = ? ");
		return StreamDBUtil.executeSELECT(connection, builder.toString(), brokerUID);
	}

	@Override
	public List<Map<String, Object>> getByApiAndBroker(Connection connection, String apiUID, String brokerUID) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiaction", COLUMN_NAMES);
		builder.append(" WHERE apiuid = ? AND brokeruid = ? ");
		return StreamDBUtil.executeSELECT(connection, builder.toString(), apiUID, brokerUID);
	}

	@Override
	public int insert(Connection connection, Map<String, Object> record) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.apiaction", COLUMN_INSERT_OR_UPDATE);
		try (PreparedStatement statement = connection.prepareStatement(builder.toString())) {
			// Parameters follow array order: entries 0 to 3 are bound as strings and entries 4 to
			// 6 as ints. A missing int value unboxes null and throws NullPointerException, and a
			// value of another type throws ClassCastException.
			statement.setString(1, (String) record.get(COLUMN_INSERT_OR_UPDATE[0]));
			statement.setString(2, (String) record.get(COLUMN_INSERT_OR_UPDATE[1]));
			statement.setString(3, (String) record.get(COLUMN_INSERT_OR_UPDATE[2]));
			statement.setString(4, (String) record.get(COLUMN_INSERT_OR_UPDATE[3]));
			statement.setInt(5, (int) record.get(COLUMN_INSERT_OR_UPDATE[4]));
			statement.setInt(6, (int) record.get(COLUMN_INSERT_OR_UPDATE[5]));
			statement.setInt(7, (int) record.get(COLUMN_INSERT_OR_UPDATE[6]));
			// Returns the affected row count; try-with-resources closes the statement, but the
			// connection stays open for the caller.
			return statement.executeUpdate();
		}
	}

	@Override
	public int batchInsert(Connection connection, List<Map<String, Object>> records) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.apiaction", COLUMN_INSERT_OR_UPDATE);
		try (PreparedStatement statement = connection.prepareStatement(builder.toString())) {
			// All records share one prepared statement; each pass overwrites the seven parameters
			// and queues them with addBatch, so a failed cast partway through throws before any
			// queued insert runs.
			for (Map<String, Object> record : records) {
				statement.setString(1, (String) record.get(COLUMN_INSERT_OR_UPDATE[0]));
				statement.setString(2, (String) record.get(COLUMN_INSERT_OR_UPDATE[1]));
				statement.setString(3, (String) record.get(COLUMN_INSERT_OR_UPDATE[2]));
				statement.setString(4, (String) record.get(COLUMN_INSERT_OR_UPDATE[3]));
				statement.setInt(5, (int) record.get(COLUMN_INSERT_OR_UPDATE[4]));
				statement.setInt(6, (int) record.get(COLUMN_INSERT_OR_UPDATE[5]));
				statement.setInt(7, (int) record.get(COLUMN_INSERT_OR_UPDATE[6]));
				statement.addBatch();
			}
			// Returns the length of the update-count array, one entry per added record, not a sum
			// of rows: three records give 3, and an empty list gives 0.
			return statement.executeBatch().length;
		}
	}

	@Override
	public int update(Connection connection, Map<String, Object> record) throws SQLException {
		// Binding order must match the SQL built here: entries 1 to 6 fill placeholders 1 to 6,
		// and entry 0 fills placeholder 7.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.apiaction", COLUMN_INSERT_OR_UPDATE, 1);
		try (PreparedStatement statement = connection.prepareStatement(builder.toString())) {
			statement.setString(1, (String) record.get(COLUMN_INSERT_OR_UPDATE[1]));
			statement.setString(2, (String) record.get(COLUMN_INSERT_OR_UPDATE[2]));
			statement.setString(3, (String) record.get(COLUMN_INSERT_OR_UPDATE[3]));
			statement.setInt(4, (int) record.get(COLUMN_INSERT_OR_UPDATE[4]));
			statement.setInt(5, (int) record.get(COLUMN_INSERT_OR_UPDATE[5]));
			statement.setInt(6, (int) record.get(COLUMN_INSERT_OR_UPDATE[6]));
			statement.setString(7, (String) record.get(COLUMN_INSERT_OR_UPDATE[0]));
			return statement.executeUpdate();
		}
	}
	
	@Override
	public int updateRetryCount(Connection connection, String actionuid, int retryCount) throws SQLException {
		// Changes only retrycount for one actionuid and leaves the other columns as they are;
		// returns 0 when no row has that uid.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.apiaction");
		builder.append("retrycount = ? WHERE actionuid = ?");
		try (PreparedStatement statement = connection.prepareStatement(builder.toString())) {
			statement.setInt(1, retryCount);
			statement.setString(2, actionuid);
			return statement.executeUpdate();
		}
	}

	@Override
	public int delete(Connection connection, String actionUID) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apiaction");
		builder.append(" WHERE actionuid = ? ");
		// Returns whatever count StreamDBUtil.executeUPDATE reports for the deleted rows.
		return StreamDBUtil.executeUPDATE(connection, builder.toString(), actionUID);
	}

	@Override
	public int deleteByApi(Connection connection, String apiUID) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apiaction");
		builder.append(" WHERE apiuid = ? ");
		return StreamDBUtil.executeUPDATE(connection, builder.toString(), apiUID);
	}

	@Override
	public int deleteByBroker(Connection connection, String brokerUID) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apiaction");
		builder.append(" WHERE brokeruid = ? ");
		return StreamDBUtil.executeUPDATE(connection, builder.toString(), brokerUID);
	}

	@Override
	public int deleteByApiAndBroker(Connection connection, String apiUID, String brokerUID) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apiaction");
		// Both conditions must hold, so only rows for that api on that broker are removed.
		builder.append(" WHERE apiuid = ? AND brokeruid = ? ");
		return StreamDBUtil.executeUPDATE(connection, builder.toString(), apiUID, brokerUID);
	}

}
