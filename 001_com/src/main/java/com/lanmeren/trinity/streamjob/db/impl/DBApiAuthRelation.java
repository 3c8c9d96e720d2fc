/*
 * Maintains the streamjob.apiauthrelation table, whose rows link an auth uid to an api uid and are
 * addressed by that pair. Lookups return column-name-to-value maps built from COLUMN_NAMES via
 * StreamDBUtil. Writes use COLUMN_INSERT_OR_UPDATE, reading three string columns followed by one
 * int column, with authuid and apiuid in the first two places. Single and batch variants share the
 * same SQL and binding order, and the caller supplies and manages the Connection.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBApiAuthRelation;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reached through getInstance only; it holds no per-call state.
 */
public class DBApiAuthRelation implements IDBApiAuthRelation{

	/**
	 * Created lazily on the first getInstance call.
	 */
	private static DBApiAuthRelation dbApiAuthRelation;
	/**
	 * COLUMN_NAMES without its last entry; the writers read indexes 0 to 3, so at least four
	 * entries must remain.
	 */
	private static final String[] COLUMN_INSERT_OR_UPDATE = Arrays.copyOfRange(COLUMN_NAMES, 0, COLUMN_NAMES.length - 1);
	
	private DBApiAuthRelation() {}
	
	public static DBApiAuthRelation getInstance() {
		if (dbApiAuthRelation == null) {
			dbApiAuthRelation = new DBApiAuthRelation();
		}
		return dbApiAuthRelation;
	}

	@Override
	public Map<String, Object> get(Connection con, String authuid, String apiuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiauthrelation", COLUMN_NAMES);
		
		builder.append(" WHERE authuid = ? AND apiuid = ? ");
		
		List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), authuid, apiuid);
		
		// Returns an empty map rather than null when the pair has no row.
		return recordList.size() > 0? recordList.get(0): new HashMap<String, Object>();
	}

	@Override
	public List<Map<String, Object>> getAll(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiauthrelation", COLUMN_NAMES);
		return StreamDBUtil.executeSELECT(con, builder.toString());
	}
	
	@Override
	public List<Map<String, Object>> getByApi(Connection con, String apiuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiauthrelation", COLUMN_NAMES);
		
		builder.append(" WHERE apiuid = ? ");
		
		return StreamDBUtil.executeSELECT(con, builder.toString(), apiuid);
	}

	@Override
	public List<Map<String, Object>> getByApis(Connection con, Set<String> apiuids) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiauthrelation", COLUMN_NAMES);
		
		builder.append(" WHERE apiuid in (");
		
		// One ? per api uid; the set must not be empty, because the trim that follows removes the
		// last character as if it were the trailing comma.
		apiuids.forEach(uid -> builder.append("?,"));
		
		builder.setLength(builder.length() - 1);
		builder.append(") ");
		
		// The array comes from the same set iteration as the placeholders, so the counts match.
		return StreamDBUtil.executeSELECT(con, builder.toString(), apiuids.toArray());
	}

	@Override
	public List<Map<String, Object>> getByAuth(Connection con, String authuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.apiauthrelation", COLUMN_NAMES);
		
		builder.append(" WHERE authuid = ? ");
		
		return StreamDBUtil.executeSELECT(con, builder.toString(), authuid);
	}

	@Override
	public int insert(Connection con, Map<String, Object> row) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.apiauthrelation", COLUMN_INSERT_OR_UPDATE);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			ps.setString(1, (String) row.get(COLUMN_INSERT_OR_UPDATE[0]));
			ps.setString(2, (String) row.get(COLUMN_INSERT_OR_UPDATE[1]));
			ps.setString(3, (String) row.get(COLUMN_INSERT_OR_UPDATE[2]));
			// The map must hold an Integer under this key: a null value throws
			// NullPointerException on unboxing, and another type throws ClassCastException.
			ps.setInt(4, (int) row.get(COLUMN_INSERT_OR_UPDATE[3]));
			
			return ps.executeUpdate();
		}
	}
	
	@Override
	public int batchInsert(Connection con, List<Map<String, Object>> rows) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.apiauthrelation", COLUMN_INSERT_OR_UPDATE);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			for (Map<String, Object> row: rows) {
				ps.setString(1, (String) row.get(COLUMN_INSERT_OR_UPDATE[0]));
				ps.setString(2, (String) row.get(COLUMN_INSERT_OR_UPDATE[1]));
				ps.setString(3, (String) row.get(COLUMN_INSERT_OR_UPDATE[2]));
				// Same bindings as insert, queued once per map.
				ps.setInt(4, (int) row.get(COLUMN_INSERT_OR_UPDATE[3]));
				ps.addBatch();
			}
			
			// The result counts submitted maps, not affected rows.
			return ps.executeBatch().length;
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> row) throws SQLException {
		// A key count of 2 places the first two columns in WHERE, so the other two are bound first
		// (a string, then an int) and the pair is bound last.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.apiauthrelation", COLUMN_INSERT_OR_UPDATE, 2);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			ps.setString(1, (String) row.get(COLUMN_INSERT_OR_UPDATE[2]));
			ps.setInt(2, (int) row.get(COLUMN_INSERT_OR_UPDATE[3]));
			// The key pair is bound in list order, entry 0 before entry 1, matching delete's
			// authuid-then-apiuid order.
			ps.setString(3, (String) row.get(COLUMN_INSERT_OR_UPDATE[0]));
			ps.setString(4, (String) row.get(COLUMN_INSERT_OR_UPDATE[1]));
	
			return ps.executeUpdate();
		}
	}

	@Override
	public int batchUpdate(Connection con, List<Map<String, Object>> rows) throws SQLException {
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.apiauthrelation", COLUMN_INSERT_OR_UPDATE, 2);
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			for (Map<String, Object> row: rows) {
				ps.setString(1, (String) row.get(COLUMN_INSERT_OR_UPDATE[2]));
				ps.setInt(2, (int) row.get(COLUMN_INSERT_OR_UPDATE[3]));
				ps.setString(3, (String) row.get(COLUMN_INSERT_OR_UPDATE[0]));
				ps.setString(4, (String) row.get(COLUMN_INSERT_OR_UPDATE[1]));
				ps.addBatch();
			}
			
			return ps.executeBatch().length;
		}
	}

	@Override
	public int delete(Connection con, String authuid, String apiuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apiauthrelation");
		
		builder.append(" WHERE authuid = ? AND apiuid = ? ");
		
		// Removes only the single link for this exact pair.
		return StreamDBUtil.executeUPDATE(con, builder.toString(), authuid, apiuid);
	}

	@Override
	public int batchDelete(Connection con, List<Map<String, Object>> rows) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apiauthrelation");
		
		// Each map needs only entries 0 and 1 of the column list, bound as authuid then apiuid;
		// any other keys in the map are ignored.
		builder.append(" WHERE authuid = ? AND apiuid = ? ");
		
		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			for (Map<String, Object> row: rows) {
				ps.setString(1, (String) row.get(COLUMN_INSERT_OR_UPDATE[0]));
				ps.setString(2, (String) row.get(COLUMN_INSERT_OR_UPDATE[1]));
				ps.addBatch();
			}
			
			// Counts queued maps, e.g. two maps give 2 even if one pair was absent.
			return ps.executeBatch().length;
		}
	}

	@Override
	public int deleteByApi(Connection con, String apiuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apiauthrelation");
		
		builder.append(" WHERE apiuid = ? ");
		
		// Removes every link for this api, whatever auth uid it points to.
		return StreamDBUtil.executeUPDATE(con, builder.toString(), apiuid);
	}

	@Override
	public int deleteByAuth(Connection con, String authuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.apiauthrelation");
		
		builder.append(" WHERE authuid = ? ");
		
		// Removes every link for this auth, whatever api uid it points to.
		return StreamDBUtil.executeUPDATE(con, builder.toString(), authuid);
	}
}
