/*
 * Implements IDBApi on the streamjob.api table by building SQL text with StreamDBUtil and binding
 * every value as a parameter. Single lookups return the first row as a map, or an empty map when
 * nothing matches; writes bind all columns except lastupdatetime, with apiuid first on insert and
 * last as the key on update. The IN-list methods generate one placeholder per uid and return early
 * on an empty set.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBApi;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data access for the streamjob.api table. lastupdatetime is left to the table.
 */
public class DBApi implements IDBApi {

	/**
	 * Created on the first getInstance call and shared afterwards.
	 */
	private static DBApi dbApi;

	private static final List<String> METHODS = Arrays.asList("get", "post", "put", "patch", "delete");

	/**
	 * All columns but the last, lastupdatetime: twelve names starting with apiuid, used for both
	 * insert and update.
	 */
	private static final String[] COLUMN_INSERT_OR_UPDATE = Arrays.copyOfRange(COLUMN_NAMES, 0, COLUMN_NAMES.length - 1);

	private DBApi() {}

	public static DBApi getInstance() {
		if (dbApi == null) {
			dbApi = new DBApi();
		}
		return dbApi;
	}

	@Override
	public Map<String, Object> get(Connection con, String apiuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder(TABLE_NAME, COLUMN_NAMES);
		builder.append(" WHERE apiuid = ? ");
		List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), apiuid);
		// Only the first row is used; a missing apiuid gives an empty map, not null.
		return recordList.size() > 0 ? recordList.get(0) : new HashMap<String, Object>();
	}

	@Override
	public List<Map<String, Object>> get(Connection con, Set<String> apiuids) throws SQLException {
		// An empty set returns at once, since no placeholders would leave "IN ()", which is not
		// valid SQL.
		if (apiuids.isEmpty()) {
			return new ArrayList<>();
		}
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder(TABLE_NAME, COLUMN_NAMES);
		builder.append(" WHERE apiuid IN (");
		apiuids.forEach(uid -> builder.append("?,"));
		// One "?," is added per uid, then the last comma is cut, so three uids give "IN (?,?,?) ".
		builder.setLength(builder.length() - 1);
		builder.append(") ");
		// toArray walks the same set as forEach above, so the values line up with the placeholders
		// as long as the set is not changed between the two.
		return StreamDBUtil.executeSELECT(con, builder.toString(), apiuids.toArray());
	}

	@Override
	public Map<String, Object> getByName(Connection con, String apiname) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder(TABLE_NAME, COLUMN_NAMES);
		builder.append(" WHERE apiname = ? ");
		List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), apiname);
		return recordList.size() > 0 ? recordList.get(0) : new HashMap<String, Object>();
	}

	@Override
	public List<Map<String, Object>> getAll(Connection con) throws SQLException {
		return StreamDBUtil.executeSELECT(con, StreamDBUtil.getSelectSQLBuilder(TABLE_NAME, COLUMN_NAMES).toString());
	}

	@Override
	public List<Map<String, Object>> getByCategory(Connection con, String categoryuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder(TABLE_NAME, COLUMN_NAMES);
		builder.append(" WHERE categoryuid = ? ");
		return StreamDBUtil.executeSELECT(con, builder.toString(), categoryuid);
	}

	@Override
	public List<Map<String, Object>> getByHttpMethod(Connection con, String httpmethod) throws SQLException {
		// the flag column is named after the method, so only the five known methods are accepted
		if (!METHODS.contains(httpmethod)) {
			return new ArrayList<>();
		}
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder(TABLE_NAME, COLUMN_NAMES);
		// "post" gives " WHERE mpost = '1' "; the check above is case-sensitive, so "POST" finds
		// nothing.
		builder.append(" WHERE m").append(httpmethod).append(" = '1' ");
		return StreamDBUtil.executeSELECT(con, builder.toString());
	}

	@Override
	public int insert(Connection con, Map<String, Object> row) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder(TABLE_NAME, COLUMN_INSERT_OR_UPDATE);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			for (int i = 0; i < COLUMN_INSERT_OR_UPDATE.length; i++) {
				// Parameter i + 1 gets column i of COLUMN_INSERT_OR_UPDATE, so the built statement
				// must list columns in that order; each value is cast to String, so a non-String
				// value throws ClassCastException and an absent key binds null.
				ps.setString(i + 1, (String) row.get(COLUMN_INSERT_OR_UPDATE[i]));
			}
			return ps.executeUpdate();
		}
	}

	@Override
	public int batchInsert(Connection con, List<Map<String, Object>> rows) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder(TABLE_NAME, COLUMN_INSERT_OR_UPDATE);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			for (Map<String, Object> row : rows) {
				for (int i = 0; i < COLUMN_INSERT_OR_UPDATE.length; i++) {
					ps.setString(i + 1, (String) row.get(COLUMN_INSERT_OR_UPDATE[i]));
				}
				ps.addBatch();
			}
			// Returns how many statements the batch ran, one per row, not the sum of affected-row
			// counts.
			return ps.executeBatch().length;
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> row) throws SQLException {
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder(TABLE_NAME, COLUMN_INSERT_OR_UPDATE, 1);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			bindUpdate(ps, row);
			return ps.executeUpdate();
		}
	}

	@Override
	public int batchUpdate(Connection con, List<Map<String, Object>> rows) throws SQLException {
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder(TABLE_NAME, COLUMN_INSERT_OR_UPDATE, 1);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			for (Map<String, Object> row : rows) {
				bindUpdate(ps, row);
				ps.addBatch();
			}
			return ps.executeBatch().length;
		}
	}

	// SET values first (columns 1..n), then the apiuid key.
	private void bindUpdate(PreparedStatement ps, Map<String, Object> row) throws SQLException {
		// Starting at 1 skips apiuid; column index and parameter index coincide, so apiname binds
		// as parameter 1 and xmldata as parameter 11.
		for (int i = 1; i < COLUMN_INSERT_OR_UPDATE.length; i++) {
			ps.setString(i, (String) row.get(COLUMN_INSERT_OR_UPDATE[i]));
		}
		// With twelve columns the key lands on parameter 12, right after the eleven SET values.
		ps.setString(COLUMN_INSERT_OR_UPDATE.length, (String) row.get(COLUMN_INSERT_OR_UPDATE[0]));
	}

	@Override
	public int delete(Connection con, String apiuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder(TABLE_NAME);
		builder.append(" WHERE apiuid = ? ");
		return StreamDBUtil.executeUPDATE(con, builder.toString(), apiuid);
	}

	@Override
	public int batchDelete(Connection con, Set<String> apiuids) throws SQLException {
		if (apiuids.isEmpty()) {
			// Nothing to delete: returns 0 without running a statement, which also avoids an empty
			// "IN ()".
			return 0;
		}
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder(TABLE_NAME);
		builder.append(" WHERE apiuid IN (");
		apiuids.forEach(uid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(") ");
		return StreamDBUtil.executeUPDATE(con, builder.toString(), apiuids.toArray());
	}

	@Override
	public int deleteByCategory(Connection con, String categoryuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder(TABLE_NAME);
		builder.append(" WHERE categoryuid = ? ");
		return StreamDBUtil.executeUPDATE(con, builder.toString(), categoryuid);
	}

	@Override
	public boolean isNameExisting(Connection con, String apiname) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder(TABLE_NAME, COLUMN_NAMES);
		builder.append(" WHERE apiname = ? ");
		// Any matching row counts; apiname is unique per the interface's contract, so at most one
		// row is expected.
		return StreamDBUtil.executeSELECT(con, builder.toString(), apiname).size() > 0;
	}
}
