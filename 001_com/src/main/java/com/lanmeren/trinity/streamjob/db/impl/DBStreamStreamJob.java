/*
 * Reads and writes job rows in streamjob.streamjob, identified by jobuid. Most reads go through
 * StreamDBUtil, which builds a SELECT over STREAMJOB_COLUMN_NAMES and returns rows as
 * column-to-value maps. Writes and counts prepare statements directly on the caller's Connection,
 * which is never closed here. Lookups filter by uid, category, activation flag, broker (through a
 * join with streamjob.publishjob) or text inside the jobxml column. The single shared instance
 * comes from getInstance, and most methods rethrow failures as SQLException.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DBStreamStreamJob implements IDBStreamStreamJob {
	// Initialization
	private static DBStreamStreamJob dbStreamStreamJob = null;
	
	// Construction
	private DBStreamStreamJob() {}
	
	// Singleton
	public static DBStreamStreamJob getInstance() {
		if (dbStreamStreamJob == null) {
			dbStreamStreamJob = new DBStreamStreamJob();
		}
		
		return dbStreamStreamJob;
	}

	@Override
	public int insert(Connection con, Map<String,Object> record) throws SQLException {
		// Parameter n takes STREAMJOB_COLUMN_NAMES[n-1], matching the column order the insert
		// builder uses.
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.streamjob", STREAMJOB_COLUMN_NAMES);
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, (String) record.get(STREAMJOB_COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(STREAMJOB_COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(STREAMJOB_COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(STREAMJOB_COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(STREAMJOB_COLUMN_NAMES[4]));
			s.setString(6, (String) record.get(STREAMJOB_COLUMN_NAMES[5]));
			// Indices 6, 7, 12 and 13 must hold Integer values; a missing key unboxes null and
			// fails with NullPointerException, wrapped as SQLException.
			s.setInt(7, (Integer) record.get(STREAMJOB_COLUMN_NAMES[6]));
			s.setInt(8, (Integer) record.get(STREAMJOB_COLUMN_NAMES[7]));
			s.setString(9, (String) record.get(STREAMJOB_COLUMN_NAMES[8]));
			s.setString(10, (String) record.get(STREAMJOB_COLUMN_NAMES[9]));
			s.setString(11, (String) record.get(STREAMJOB_COLUMN_NAMES[10]));
			s.setString(12, (String) record.get(STREAMJOB_COLUMN_NAMES[11]));
			s.setInt(13, (Integer) record.get(STREAMJOB_COLUMN_NAMES[12]));
			s.setInt(14, (Integer) record.get(STREAMJOB_COLUMN_NAMES[13]));
			s.setString(15, (String) record.get(STREAMJOB_COLUMN_NAMES[14]));
			s.setString(16, (String) record.get(STREAMJOB_COLUMN_NAMES[15]));
			
			return s.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException sqle) {
					; // ignore error
				}
			}
		}
	}

	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamjob",STREAMJOB_COLUMN_NAMES);
		
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsActivated(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamjob",STREAMJOB_COLUMN_NAMES);
		// The flag is compared as the text '1'; any other value, including null, counts as not
		// activated.
		builder.append(" WHERE activate = '1' ");
		
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Map<String,Object> getRecord(Connection con, String jobuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamjob",STREAMJOB_COLUMN_NAMES);
		builder.append("WHERE jobuid = ? ");
		
		try {
			List<Map<String,Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), jobuid);
			// First row only; an empty map, not null, when the uid is unknown.
			return (recordList.size() < 1) ? (new HashMap<String,Object>()) : recordList.get(0);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByUids(Connection con, Set<String> jobuids) throws SQLException {
		// An empty set returns at once, because an IN list with no placeholders would be invalid
		// SQL.
		if (jobuids.isEmpty()) {
			return new ArrayList<Map<String, Object>>();
		}
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamjob",STREAMJOB_COLUMN_NAMES);
		builder.append(" WHERE jobuid IN (");
		// One placeholder per uid, then the trailing comma is cut: three uids give IN (?,?,?).
		// toArray walks the same unchanged set in the same order, so each placeholder meets its
		// uid.
		jobuids.forEach(brokeruid->builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");
		
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), jobuids.toArray());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByCategory(Connection con, String categoryuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamjob",STREAMJOB_COLUMN_NAMES);
		builder.append(" WHERE categoryuid = ? ");

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), categoryuid);
		} catch (Exception e) {
			throw new SQLException(e);
		}		
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByConnectionuid(Connection con, String connectionuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamjob",STREAMJOB_COLUMN_NAMES);
		builder.append(" WHERE jobxml LIKE ? ");

		try {
			// Wrapping the uid in % turns this into a substring search over the job XML; any % or
			// _ inside the uid also acts as a wildcard.
			connectionuid = "%".concat(connectionuid).concat("%");
			return StreamDBUtil.executeSELECT(con, builder.toString(), connectionuid);
		} catch (Exception e) {
			throw new SQLException(e);
		}		
	}

	@Override
	public List<Map<String, Object>> getRecordsByConnectionuids(Connection con, Set<String> connectionuids) throws SQLException {
		if (connectionuids.isEmpty()) {
			return new ArrayList<Map<String, Object>>();
		}
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamjob",STREAMJOB_COLUMN_NAMES);
		// SIMILAR TO takes a regular-expression-like pattern, so one query can match any of the
		// uids.
		builder.append(" WHERE jobxml SIMILAR TO ? ");

		try {
			// Construct search pattern
			StringBuilder pattern = new StringBuilder("%[>\"](");
			connectionuids.forEach(uid -> pattern.append(uid + "|"));
			// Drops the trailing | left by the loop; the set is known to be non-empty here.
			pattern.setLength(pattern.length() - 1);
			pattern.append(")[<\"]%");
			
			return StreamDBUtil.executeSELECT(con, builder.toString(), pattern.toString());
		} catch (Exception e) {
			throw new SQLException(e);
		}		
	}
	
	@Override
	public int edit(Connection con, String jobuid, Map<String,Object> record) throws SQLException {
		// The 1 marks the first column as the only key: parameters 1 to 15 take columns 1 to 15,
		// and parameter 16 fills the WHERE clause.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.streamjob", STREAMJOB_COLUMN_NAMES, 1);
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, (String) record.get(STREAMJOB_COLUMN_NAMES[1]));
			s.setString(2, (String) record.get(STREAMJOB_COLUMN_NAMES[2]));
			s.setString(3, (String) record.get(STREAMJOB_COLUMN_NAMES[3]));
			s.setString(4, (String) record.get(STREAMJOB_COLUMN_NAMES[4]));
			s.setString(5, (String) record.get(STREAMJOB_COLUMN_NAMES[5]));
			s.setInt(6, (Integer) record.get(STREAMJOB_COLUMN_NAMES[6]));
			s.setInt(7, (Integer) record.get(STREAMJOB_COLUMN_NAMES[7]));
			s.setString(8, (String) record.get(STREAMJOB_COLUMN_NAMES[8]));
			s.setString(9, (String) record.get(STREAMJOB_COLUMN_NAMES[9]));
			s.setString(10, (String) record.get(STREAMJOB_COLUMN_NAMES[10]));
			s.setString(11, (String) record.get(STREAMJOB_COLUMN_NAMES[11]));
			s.setInt(12, (Integer) record.get(STREAMJOB_COLUMN_NAMES[12]));
			s.setInt(13, (Integer) record.get(STREAMJOB_COLUMN_NAMES[13]));
			s.setString(14, (String) record.get(STREAMJOB_COLUMN_NAMES[14]));
			s.setString(15, (String) record.get(STREAMJOB_COLUMN_NAMES[15]));
			
			// The key comes from the jobuid argument; the map entry at STREAMJOB_COLUMN_NAMES[0]
			// is never read.
			s.setString(16, jobuid);
			int ret = s.executeUpdate();
			s.clearParameters();
			
			return ret;			
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException sqle) {
					; // ignore error
				}
			}			
		}		
	}

	@Override
	public int delete(Connection con, String jobuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.streamjob");
		builder.append(" WHERE jobuid = ? ");
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, jobuid);
			// Returns rows deleted, 0 when the uid is unknown.
			return s.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException sqle) {
					; // ignore error
				}
			}
		}
	}

	@Override
	public int deleteByCategory(Connection con, String categoryuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.streamjob");
		builder.append(" WHERE categoryuid = ? ");
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, categoryuid);
			// Removes every job in the category at once.
			return s.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException sqle) {
					; // ignore error
				}
			}
		}
	}

	@Override
	public boolean isNameExisting(Connection con, String categoryuid, String jobname) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamjob", STREAMJOB_COLUMN_NAMES);
		// Full rows are selected, but the method only checks whether one exists; closing the
		// statement in finally also closes its ResultSet.
		builder.append(" WHERE categoryuid = ? AND jobname = ? ");
		PreparedStatement s = null;
		ResultSet r = null;
		
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, categoryuid);
			s.setString(2, jobname);
			r = s.executeQuery();
			
			// At least one row with that name in the category means the name is taken.
			if(!r.next()) return false;
			
			return true;
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException sqle) {
					; // ignore
				}
			}
		}
	}

	@Override
	public int getRecordsCount(Connection con) throws SQLException {
		String sqlText = "SELECT COUNT(*) FROM streamjob.streamjob";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = con.prepareStatement(sqlText);
			rs = ps.executeQuery();
			// COUNT(*) always returns exactly one row, so the result of next() is not checked.
			rs.next();

			return rs.getInt(1);
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException sqle) {
					; // ignore error
				}
			}
		}
	}

	@Override
	public int getActivatedRecordsCount(Connection con) throws SQLException {
		// Counts only rows whose flag is the text '1', the same rule getRecordsActivated uses.
		String sqlText = "SELECT COUNT(*) FROM streamjob.streamjob WHERE activate = '1' ";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = con.prepareStatement(sqlText);
			rs = ps.executeQuery();
			rs.next();

			return rs.getInt(1);
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException sqle) {
					; // ignore error
				}
			}
		}
	}
	
	@Override
	public Map<String,Object> getRecordByNameInCategory(Connection con, String categoryuid, String jobname) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamjob",STREAMJOB_COLUMN_NAMES);
		builder.append("WHERE categoryuid = ? AND jobname = ? ");
		
		try {
			List<Map<String,Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), categoryuid, jobname);
			// Returns the first match, or an empty map when the category has no job with that
			// name.
			return (recordList.size() < 1) ? (new HashMap<String,Object>()) : recordList.get(0);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public void updateStatus(Connection con, String status, String uid) throws SQLException {
		// Only checkoutstatus changes, and the affected-row count is discarded, so an unknown uid
		// passes without error.
		String sqltext = "UPDATE streamjob.streamjob SET checkoutstatus = ? WHERE jobuid = ?";
		PreparedStatement s = null;
		
		try{
			s = con.prepareStatement(sqltext);
			s.setString(1, status);
			s.setString(2, uid);
			s.executeUpdate();
		} catch (SQLException sqle){
			throw new SQLException(sqle);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException sqle) {
					; // ignore error
				}
			}
		}
	}

	@Override
	public List<Map<String,Object>> getRecordsByBroker(Connection con, String brokeruid)
			throws SQLException {
		// A job appears once for each matching publishjob row, and only streamjob columns are
		// returned.
		String sqltext = "SELECT sj.* from streamjob.streamjob sj " +
						"JOIN streamjob.publishjob pj ON sj.jobuid = pj.jobuid " + 
						"WHERE pj.brokeruid = ?";
		
		// try-with-resources closes the ResultSet and the statement; exceptions here propagate
		// unwrapped.
		try(PreparedStatement s = con.prepareStatement(sqltext)){
			s.setString(1, brokeruid);
			
			try(ResultSet rs = s.executeQuery()){
				return (StreamDBUtil.resultSetToStream(rs).parallel()).collect(Collectors.toList());
			}
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsForAccessRight(Connection con) throws SQLException {
		
		// Only these two columns are read, so each map holds just the job uid and its category
		// uid.
		String[] columns = {"JobUID", "CategoryUID"};
		
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamjob", columns);
		List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString());
		
		return recordList;
	}

	@Override
	public void getNameByUids(Connection con, List<String> uidList, Map<String, String> records)
			throws SQLException {
		
		// A null or empty list leaves records untouched.
		if(uidList == null || uidList.size() == 0){
			return;
		}
		
		String uids = "";
		// One placeholder per uid; two uids give "? ,? " once the last comma is removed.
		for(int i=0; i < uidList.size(); i++){
			uids += "? ,";
		}
		if(uids.length() > 0 && uids.lastIndexOf(",") != -1){
			uids = uids.substring(0, uids.length() - 1);
		}
		// Jobs with a category that has a row in both category tables get the category's full
		// path.
		String sqltext = "SELECT jobuid, jobname, categorypath FROM "
						+ "streamjob.streamjob j, "
						+ "streamjob.jobcategory jc, "
						+ "streamjob.view_categoryfullpath vc "
						+ "WHERE j.categoryuid = jc.categoryuid AND "
						+ "jc.categoryuid = vc.categoryuid AND "
						+ "jobuid IN (" + uids + ")";
		// Jobs whose category uid is the literal STREAMJOB are fetched separately, without any
		// category path.
		String sqltext2 = "SELECT jobuid, jobname FROM "
						+ "streamjob.streamjob"
						+ " where categoryuid = 'STREAMJOB' and jobuid IN (" + uids + ")";
		
		try {
			List<Map<String, Object>> result = StreamDBUtil.executeSELECT(con, sqltext, uidList.toArray());
			for(Map<String, Object> map: result){
				// Stores "path/name": path A/B and job name J give A/B/J.
				records.put((String)map.get("jobuid"), ((String)map.get("categorypath") + "/" + (String)map.get("jobname")));
			}
			List<Map<String, Object>> result2 = StreamDBUtil.executeSELECT(con, sqltext2, uidList.toArray());
			for(Map<String, Object> map: result2){
				// Runs second, so for the same uid this entry replaces the one from the first
				// query.
				records.put((String)map.get("jobuid"), "StreamJob/" + (String)map.get("jobname"));
			}
		} catch (SQLException e) {
			// Rethrown as is, unlike the wrapping used elsewhere.
			throw e;
		}
	}
}
