/*
 * Reads and writes rows of the streamjob.apiauth table through JDBC, returning each row as a map
 * from column name to value. Most queries are built by StreamDBUtil from the shared COLUMN_NAMES
 * list, with a WHERE clause appended. Values are passed as ? parameters rather than spliced into
 * the SQL. Writes go through COLUMN_INSERT_OR_UPDATE, whose first six entries are bound as
 * strings, the first one serving as the row key. The caller supplies the Connection and owns its
 * transaction, while every PreparedStatement opened here is closed by try-with-resources.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBApiAuth;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * One shared instance is reached through getInstance; it keeps no per-call state, so each method's
 * result depends only on its arguments and the database.
 */
public class DBApiAuth implements IDBApiAuth{

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static DBApiAuth dbApiAuth;
	/**
	 * COLUMN_NAMES without its last entry; insert and update read indexes 0 to 5, so at least six
	 * entries must remain, e.g. seven names in COLUMN_NAMES leave six here.
	 */
	private static final String[] COLUMN_INSERT_OR_UPDATE = Arrays.copyOfRange(COLUMN_NAMES, 0, COLUMN_NAMES.length - 1);
	
	private DBApiAuth() {}
	
	public static DBApiAuth getInstance() {
		if (dbApiAuth == null) {
			dbApiAuth = new DBApiAuth();
		}
		return dbApiAuth;
	}

	@Override
	public List<String> getAllType(Connection con) throws SQLException {
		// Only one column is selected, so each result map holds a single value, and flattening the
		// values yields one string per distinct type; a null authtype would fail in toString.
		String query = "SELECT DISTINCT authtype FROM streamjob.apiauth";
		return StreamDBUtil.executeSELECT(con, query).stream()
				.flatMap(map -> map.values().stream())
				.map(Object::toString)
				.collect(Collectors.toList());
	}
	
	@Override
	public Map<String, Object> get(Connection con, String authuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiauth", COLUMN_NAMES);
		
		builder.append(" WHERE authuid = ? ");
		
		List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), authuid);
		
		// Returns an empty map rather than null when nothing matches, so callers should test
		// isEmpty; if several rows match, the first one returned is kept.
		return recordList.size() > 0? recordList.get(0): new HashMap<String, Object>();
	}

	@Override
	public Map<String, Object> getByName(Connection con, String authname) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiauth", COLUMN_NAMES);
		
		builder.append(" WHERE authname = ? ");
		
		List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), authname);
		
		// Same empty-map rule as get; if more than one row has this name, only the first returned
		// row is used.
		return recordList.size() > 0? recordList.get(0): new HashMap<String, Object>();
	}
	
	@Override
	public List<Map<String, Object>> getAll(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiauth", COLUMN_NAMES);
		return StreamDBUtil.executeSELECT(con, builder.toString());
	}

	@Override
	public List<Map<String, Object>> get(Connection con, Set<String> authuids) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiauth", COLUMN_NAMES);
		
		builder.append(" WHERE authuid in (");
		
		// Appends one placeholder per uid, e.g. three uids give "?,?,?,". The set must not be
		// empty, because the next step cuts one character on the assumption that it is the
		// trailing comma.
		authuids.forEach(uid -> builder.append("?,"));
		
		builder.setLength(builder.length() -1);
		builder.append(") ");
		
		// toArray walks the set in the same order as the forEach above, so each ? lines up with
		// its uid.
		return StreamDBUtil.executeSELECT(con, builder.toString(), authuids.toArray());
	}

	@Override
	public List<Map<String, Object>> getByType(Connection con, String authtype) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiauth", COLUMN_NAMES);
		
		builder.append(" WHERE authtype = ? ");
		
		return StreamDBUtil.executeSELECT(con, builder.toString(), authtype);
	}

	@Override
	public List<Map<String, Object>> getByTypes(Connection con, Set<String> authtypes) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiauth", COLUMN_NAMES);
		
		builder.append(" WHERE authtype in (");
		
		// One ? per type; as with the uid lookup, the set must hold at least one entry for the
		// comma trim to be correct.
		authtypes.forEach(type -> builder.append("?,"));
		
		builder.setLength(builder.length() - 1);
		builder.append(") ");
		
		return StreamDBUtil.executeSELECT(con, builder.toString(), authtypes.toArray());
	}

	@Override
	public List<Map<String, Object>> getByAuthValue(Connection con, String authvalue) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiauth", COLUMN_NAMES);
		
		builder.append(" WHERE authvalue = ? ");
		
		return StreamDBUtil.executeSELECT(con, builder.toString(), authvalue);
	}

	@Override
	public int insert(Connection con, Map<String, Object> row) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.apiauth", COLUMN_INSERT_OR_UPDATE);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			// Binds the six columns in list order, so the generated INSERT must list them in that
			// same order; each value is cast to String, and any other type throws
			// ClassCastException.
			ps.setString(1, (String) row.get(COLUMN_INSERT_OR_UPDATE[0]));
			ps.setString(2, (String) row.get(COLUMN_INSERT_OR_UPDATE[1]));
			ps.setString(3, (String) row.get(COLUMN_INSERT_OR_UPDATE[2]));
			ps.setString(4, (String) row.get(COLUMN_INSERT_OR_UPDATE[3]));
			ps.setString(5, (String) row.get(COLUMN_INSERT_OR_UPDATE[4]));
			ps.setString(6, (String) row.get(COLUMN_INSERT_OR_UPDATE[5]));
			
			return ps.executeUpdate();
		}
	}

	@Override
	public int batchInsert(Connection con, List<Map<String, Object>> rows) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.apiauth", COLUMN_INSERT_OR_UPDATE);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			for (Map<String, Object> row: rows) {			
				ps.setString(1, (String) row.get(COLUMN_INSERT_OR_UPDATE[0]));
				ps.setString(2, (String) row.get(COLUMN_INSERT_OR_UPDATE[1]));
				ps.setString(3, (String) row.get(COLUMN_INSERT_OR_UPDATE[2]));
				ps.setString(4, (String) row.get(COLUMN_INSERT_OR_UPDATE[3]));
				ps.setString(5, (String) row.get(COLUMN_INSERT_OR_UPDATE[4]));
				ps.setString(6, (String) row.get(COLUMN_INSERT_OR_UPDATE[5]));
				ps.addBatch();
			}
			
			// executeBatch returns one count per queued statement, so this is the number of maps
			// submitted, e.g. three maps give 3, not the number of rows changed.
			return ps.executeBatch().length;
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> row) throws SQLException {
		// The binding order below assumes that a key count of 1 puts entries 1 to 5 in the SET
		// part and entry 0 in the WHERE part.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.apiauth", COLUMN_INSERT_OR_UPDATE, 1);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			ps.setString(1, (String) row.get(COLUMN_INSERT_OR_UPDATE[1]));
			ps.setString(2, (String) row.get(COLUMN_INSERT_OR_UPDATE[2]));
			ps.setString(3, (String) row.get(COLUMN_INSERT_OR_UPDATE[3]));
			ps.setString(4, (String) row.get(COLUMN_INSERT_OR_UPDATE[4]));
			ps.setString(5, (String) row.get(COLUMN_INSERT_OR_UPDATE[5]));
			// The key value is bound last, to the WHERE parameter.
			ps.setString(6, (String) row.get(COLUMN_INSERT_OR_UPDATE[0]));
			
			return ps.executeUpdate();
		}
	}

	@Override
	public int batchUpdate(Connection con, List<Map<String, Object>> rows) throws SQLException {
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.apiauth", COLUMN_INSERT_OR_UPDATE, 1);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			// Each map is bound with the same order as update and queued; the result counts queued
			// maps.
			for (Map<String, Object> row: rows) {
				ps.setString(1, (String) row.get(COLUMN_INSERT_OR_UPDATE[1]));
				ps.setString(2, (String) row.get(COLUMN_INSERT_OR_UPDATE[2]));
				ps.setString(3, (String) row.get(COLUMN_INSERT_OR_UPDATE[3]));
				ps.setString(4, (String) row.get(COLUMN_INSERT_OR_UPDATE[4]));
				ps.setString(5, (String) row.get(COLUMN_INSERT_OR_UPDATE[5]));
				ps.setString(6, (String) row.get(COLUMN_INSERT_OR_UPDATE[0]));
				ps.addBatch();
			}
			
			return ps.executeBatch().length;
		}
	}

	@Override
	public int delete(Connection con, String authuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apiauth");
		
		builder.append(" WHERE authuid = ? ");
		
		return StreamDBUtil.executeUPDATE(con, builder.toString(), authuid);
	}

	@Override
	public int batchDelete(Connection con, Set<String> authuids) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apiauth");
		
		builder.append(" WHERE authuid in (");
		
		// Same placeholder scheme as the set lookups; an empty set breaks the comma trim here as
		// well.
		authuids.forEach(uid -> builder.append("?,"));
		
		builder.setLength(builder.length() -1);
		builder.append(") ");
		
		return StreamDBUtil.executeUPDATE(con, builder.toString(), authuids.toArray());
	}

	@Override
	public boolean isNameExisting(Connection con, String authname) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiauth", COLUMN_NAMES);
		
		builder.append(" WHERE authname = ? ");
		
		// Fetches whole rows only to test whether at least one row has this name.
		return StreamDBUtil.executeSELECT(con, builder.toString(), authname).size() > 0;
	}
}
