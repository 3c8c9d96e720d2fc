/*
 * Maintains updateman.updaterapplist, which pairs an updater uid with an update-app uid, over a
 * caller-supplied JDBC Connection. Lookups, inserts and most deletes come in mirrored public pairs
 * that pass a COLUMN_NAMES entry or a placeholder position to one private helper. This ties
 * COLUMN_NAMES[0] and position 1 to the updater uid, and COLUMN_NAMES[1] and position 2 to the
 * update-app uid. Multi-target inserts and deletes run as one JDBC batch on a single prepared
 * statement, which is closed in finally, with close errors reported to ErrorReport.
 */
package com.lanmeren.trinity.db.updater.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.updater.IDBUpdaterAppList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBUpdaterAppList implements IDBUpdaterAppList {

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("updateman.updaterapplist", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch(SQLException e) {
			throw e;
		}
	}
	
	private void getRecordsByUid(Connection con, String parameterName, String uid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("updateman.updaterapplist", COLUMN_NAMES);
		// parameterName is spliced into the SQL text instead of being bound, so it must be a
		// column name; the callers shown pass only COLUMN_NAMES entries.
		sqltext += " WHERE " + parameterName + " = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		} catch(SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecordsByUpdateAppUid(Connection con, String uid, Vector<Map<String, Object>> records)
			throws SQLException {
		// COLUMN_NAMES[1] is the update-app uid column, the same one insertByUpdateAppUid fills at
		// position 2.
		getRecordsByUid(con, COLUMN_NAMES[1], uid, records);
	}
	
	@Override
	public void getRecordsByUpdaterUid(Connection con, String uid, Vector<Map<String, Object>> records)
			throws SQLException {
		// COLUMN_NAMES[0] is the updater uid column, filled at position 1 on insert.
		getRecordsByUid(con, COLUMN_NAMES[0], uid, records);
	}

	private int insertByUid(Connection con, int fixedIndex, String fixeduid, int targetIndex, String... targets) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("updateman.updaterapplist", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			// Each target adds one row to the batch, pairing the same fixed uid with that target;
			// both parameters are set on every pass so each batch entry carries the full row.
			for(String target : targets) {
				s.setString(fixedIndex, fixeduid);
				s.setString(targetIndex, target);
				s.addBatch();
			}
			
			int[] ret = s.executeBatch();
			
			// Returns the number of batch commands, not a sum of their update counts: three
			// targets give 3.
			return ret == null ? 0 : ret.length;
		} catch(SQLException e) {
			throw e;
		} finally {
			if(s != null) {
				try {
					s.close();
				} catch(SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}
	
	@Override
	public int insertByUpdaterUid(Connection con, String updateruid, String... updateappuid) throws SQLException {
		// Position 1 gets the updater uid and position 2 each app uid, which relies on
		// getINSERTStatement writing placeholders in COLUMN_NAMES order.
		return insertByUid(con, 1, updateruid, 2, updateappuid);
	}

	@Override
	public int insertByUpdateAppUid(Connection con, String updateappuid, String... updateruid) throws SQLException {
		// The positions are swapped: the app uid is fixed at 2 and each updater uid fills 1.
		return insertByUid(con, 2, updateappuid, 1, updateruid);
	}

	@Override
	public int delete(Connection con, String updateruid, String updateappuid) throws SQLException {
		// Removes the single pair and returns 0 if that pair was not linked.
		String sqltext = "DELETE FROM updateman.updaterapplist WHERE " + COLUMN_NAMES[0] + " = ? AND " + COLUMN_NAMES[1] + " = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, updateruid);
			s.setString(2, updateappuid);
			
			int ret = s.executeUpdate();
			
			return ret;
		} catch(SQLException e) {
			throw e;
		} finally {
			if(s != null) {
				try {
					s.close();
				} catch(SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	private int deleteAllByUid(Connection con, String parameterName, String uid) throws SQLException {
		// Removes every link for one uid on the given side and returns how many links were
		// removed.
		String sqltext = "DELETE FROM updateman.updaterapplist WHERE " + parameterName + " = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, uid);
			
			int ret = s.executeUpdate();
			
			return ret;
		} catch(SQLException e) {
			throw e;
		} finally {
			if(s != null) {
				try {
					s.close();
				} catch(SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}
	
	@Override
	public int deleteAllByUpdateAppUid(Connection con, String uid) throws SQLException {
		return deleteAllByUid(con, COLUMN_NAMES[1], uid);
	}
	
	@Override
	public int deleteAllByUpdaterUid(Connection con, String uid) throws SQLException {
		return deleteAllByUid(con, COLUMN_NAMES[0], uid);
	}

	private int deleteByUid(Connection con, String parameterName, String uid, String targetParameterName, String... targetUids) throws SQLException {
		String sqltext = "DELETE FROM updateman.updaterapplist WHERE " + parameterName + " = ? AND " 
				+ targetParameterName + " = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, uid);
			// Each target queues one delete of the pair (uid, target), so all pairs are removed by
			// a single executeBatch call.
			for(String target : targetUids) {
				s.setString(1, uid);
				s.setString(2, target);
				s.addBatch();
			}
			
			int[] ret = s.executeBatch();
			
			// As in insertByUid, the result is the number of queued deletes, which can exceed the
			// rows actually removed when a pair did not exist.
			return ret == null ? 0 : ret.length;
		} catch(SQLException e) {
			throw e;
		} finally {
			if(s != null) {
				try {
					s.close();
				} catch(SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	@Override
	public int deleteByUpdateAppUid(Connection con, String uid, String... targetUids) throws SQLException {
		// The update-app uid is fixed in COLUMN_NAMES[1], and the targets are updater uids.
		return deleteByUid(con, COLUMN_NAMES[1], uid, COLUMN_NAMES[0], targetUids);
	}

	@Override
	public int deleteByUpdaterUid(Connection con, String uid, String... targetUids) throws SQLException {
		// The updater uid is fixed in COLUMN_NAMES[0], and the targets are update-app uids.
		return deleteByUid(con, COLUMN_NAMES[0], uid, COLUMN_NAMES[1], targetUids);
	}

}
