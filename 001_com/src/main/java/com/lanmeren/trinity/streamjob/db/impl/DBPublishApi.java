/*
 * Reads and writes rows of streamjob.publishapi, each identified by the pair apiuid and brokeruid
 * and passed to and from callers as maps of column name to value. Reads and deletes take a
 * StreamDBUtil SQL prefix, append a WHERE clause, and run it through StreamDBUtil.executeSELECT or
 * executeUPDATE. Inserts and updates prepare and bind their own statement, reading values from the
 * row map by COLUMN_NAMES index. Every method runs on the Connection the caller passes in.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBPublishApi;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBPublishApi implements IDBPublishApi {

	/**
	 * Holds the lazily created instance, which keeps no state between calls, so callers can share
	 * it.
	 */
	private static DBPublishApi dbPublishApi;
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private DBPublishApi() {
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static DBPublishApi getInstance() {
		if (dbPublishApi == null)
			dbPublishApi = new DBPublishApi();
		return dbPublishApi;
	}
	@Override
	public Map<String, Object> get(Connection con, String apiuid, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.publishapi", COLUMN_NAMES);
		builder.append(" WHERE apiuid = ? AND brokeruid = ? ");
		List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), apiuid, brokeruid);
		// Returns the first matching row, or an empty map when nothing matches, so callers test
		// isEmpty() rather than null.
		return recordList.size()>0 ? recordList.get(0) : new HashMap<String, Object>();
	}

	@Override
	public List<Map<String, Object>> getAll(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.publishapi", COLUMN_NAMES);
		return StreamDBUtil.executeSELECT(con, builder.toString());
	}

	@Override
	public List<Map<String, Object>> getByApi(Connection con, String apiuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.publishapi", COLUMN_NAMES);
		builder.append(" WHERE apiuid = ? ");
		return StreamDBUtil.executeSELECT(con, builder.toString(), apiuid);
	}

	@Override
	public List<Map<String, Object>> getByBroker(Connection con, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.publishapi", COLUMN_NAMES);
		builder.append(" WHERE brokeruid = ? ");
		return StreamDBUtil.executeSELECT(con, builder.toString(), brokeruid);
	}

	@Override
	public List<Map<String, Object>> getByBroker(Connection con, Set<String> brokeruids) throws SQLException {
		// Returns at once for an empty set, because otherwise the trim below would cut " (" from
		// the clause itself and leave invalid SQL.
		if (brokeruids.isEmpty())
			return new ArrayList<Map<String, Object>>();
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.publishapi", COLUMN_NAMES);
		builder.append(" WHERE brokeruid in (");
		// Appends one placeholder per uid: with {"a","b","c"} this gives "?, ?, ?, ", which the
		// trim turns into "?, ?, ?" before the closing parenthesis.
		brokeruids.forEach(uid -> builder.append("?, "));
		// drop the trailing ", " separator
		builder.setLength(builder.length()-2);
		builder.append(") ");
		// toArray walks the set in the same order as forEach did, so the values line up one to one
		// with the placeholders.
		return StreamDBUtil.executeSELECT(con, builder.toString(), brokeruids.toArray());
	}

	@Override
	public int insert(Connection con, Map<String, Object> row) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.publishapi", COLUMN_NAMES);
		// Try-with-resources closes the statement even when binding or execution throws.
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			
			// Each value is cast to String, so a map holding another type fails with
			// ClassCastException before anything reaches the database.
			ps.setString(1, (String)row.get(COLUMN_NAMES[0]));
			ps.setString(2, (String)row.get(COLUMN_NAMES[1]));
			ps.setString(3, (String)row.get(COLUMN_NAMES[2]));
			ps.setString(4, (String)row.get(COLUMN_NAMES[3]));
			ps.setString(5, (String)row.get(COLUMN_NAMES[4]));
			// Timestamp.valueOf needs text of the form yyyy-[m]m-[d]d hh:mm:ss[.f...]; other text
			// or a missing value throws IllegalArgumentException, which is not wrapped in
			// SQLException here.
			ps.setTimestamp(6, Timestamp.valueOf((String) row.get(COLUMN_NAMES[5])));
			return ps.executeUpdate();
		}
	}

	@Override
	public int batchInsert(Connection con, List<Map<String, Object>> rows) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.publishapi", COLUMN_NAMES);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			for (var row: rows) {
				ps.setString(1, (String)row.get(COLUMN_NAMES[0]));
				ps.setString(2, (String)row.get(COLUMN_NAMES[1]));
				ps.setString(3, (String)row.get(COLUMN_NAMES[2]));
				ps.setString(4, (String)row.get(COLUMN_NAMES[3]));
				ps.setString(5, (String)row.get(COLUMN_NAMES[4]));
				ps.setTimestamp(6, Timestamp.valueOf((String) row.get(COLUMN_NAMES[5])));
				ps.addBatch();
			}
			// Returns the number of batched statements, one per row, not the total number of rows
			// those statements changed.
			return ps.executeBatch().length;
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> row) throws SQLException {
		// The binding below puts columns 2 to 5 on placeholders 1 to 4 and columns 0 and 1 on 5
		// and 6. This assumes that the builder, given 2, sets the remaining columns and matches on
		// the first two columns in a trailing WHERE clause.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.publishapi", COLUMN_NAMES, 2);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			ps.setString(1, (String)row.get(COLUMN_NAMES[2]));
			ps.setString(2, (String)row.get(COLUMN_NAMES[3]));
			ps.setString(3, (String)row.get(COLUMN_NAMES[4]));
			ps.setTimestamp(4, Timestamp.valueOf((String) row.get(COLUMN_NAMES[5])));
			ps.setString(5, (String)row.get(COLUMN_NAMES[0]));
			ps.setString(6, (String)row.get(COLUMN_NAMES[1]));
			return ps.executeUpdate();
		}
	}

	@Override
	public int batchUpdate(Connection con, List<Map<String, Object>> rows) throws SQLException {
		// Binds each row exactly as update does; the returned length counts batched statements,
		// not matched rows.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.publishapi", COLUMN_NAMES, 2);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			for (var row : rows) {
				ps.setString(1, (String)row.get(COLUMN_NAMES[2]));
				ps.setString(2, (String)row.get(COLUMN_NAMES[3]));
				ps.setString(3, (String)row.get(COLUMN_NAMES[4]));
				ps.setTimestamp(4,  Timestamp.valueOf((String) row.get(COLUMN_NAMES[5])));
				ps.setString(5, (String)row.get(COLUMN_NAMES[0]));
				ps.setString(6, (String)row.get(COLUMN_NAMES[1]));
				ps.addBatch();
			}
			return ps.executeBatch().length;
		}
	}

	@Override
	public int delete(Connection con, String apiuid, String brokeruid) throws SQLException {
		// Each delete appends a WHERE clause to the StreamDBUtil prefix and returns whatever
		// executeUPDATE reports.
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.publishapi");
		builder.append(" WHERE apiuid = ? AND brokeruid = ? ");
		return StreamDBUtil.executeUPDATE(con, builder.toString(), apiuid, brokeruid);
	}

	@Override
	public int deleteByApi(Connection con, String apiuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.publishapi");
		builder.append(" WHERE apiuid = ? ");
		return StreamDBUtil.executeUPDATE(con, builder.toString(), apiuid);
	}

	@Override
	public int deleteByBroker(Connection con, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.publishapi");
		builder.append(" WHERE brokeruid = ? ");
		return StreamDBUtil.executeUPDATE(con, builder.toString(), brokeruid);
	}
	
}
