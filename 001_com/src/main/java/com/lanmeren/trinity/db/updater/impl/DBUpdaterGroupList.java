/*
 * Maintains updateman.updatergrouplist, whose rows pair a GroupUID with an UpdaterUID and carry an
 * Activate value. Single pairs are inserted, updated or removed by both keys, while
 * deleteByGroupUid and getRecordsByGroupUid act on every row of one group. Each write prepares its
 * own statement, binds from the arguments or the record map, returns the affected-row count and
 * closes the statement; the connection stays open for the caller.
 */
package com.lanmeren.trinity.db.updater.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.updater.IDBUpdaterGroupList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBUpdaterGroupList implements IDBUpdaterGroupList {
	@Override
	public int delete(Connection con, String groupUid, String updaterUid) throws SQLException {
		// Both keys must match, so one group-updater pair is removed, whereas deleteByGroupUid
		// below clears the whole group.
		String sqltext = "DELETE FROM updateman.updatergrouplist WHERE GroupUID = ? and UpdaterUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, groupUid);
			s.setString(2, updaterUid);
			
			int ret = s.executeUpdate();
			return ret;
		}catch(SQLException e) {
			throw e;
		}finally{
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	@Override
	public int deleteByGroupUid(Connection con, String groupUid) throws SQLException {
		// All memberships of the group go in one statement; a group that lists three updaters
		// returns 3.
		String sqltext = "DELETE FROM updateman.updatergrouplist WHERE GroupUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, groupUid);
			
			int ret = s.executeUpdate();
			return ret;
		}catch(SQLException e) {
			throw e;
		}finally{
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	@Override
	public void getRecordsByGroupUid(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(
				"updateman.updatergrouplist", COLUMN_NAMES);
		// uid is bound to GroupUID, and the group's rows are requested into the caller's records
		// vector.
		sqltext += " WHERE GroupUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		}catch(SQLException e) {
			throw e;
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("updateman.updatergrouplist", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// The three values are bound in COLUMN_NAMES order and must line up with the INSERT
			// column list generated from that same array.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			
			int ret = s.executeUpdate();
			return ret;
		}catch(SQLException e) {
			throw e;
		}finally{
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// Only Activate is changed; GroupUID and UpdaterUID pick the row, so a pair that is not in
		// the table updates nothing and returns 0.
		String sqltext = "UPDATE updateman.updatergrouplist" +
				" SET Activate = ? WHERE GroupUID = ? and UpdaterUID = ?";
		
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// Keys are read by literal name, so a missing key gives null from the map rather than
			// an error.
			s.setString(1, (String)record.get("Activate"));
			s.setString(2, (String)record.get("GroupUID"));
			s.setString(3, (String)record.get("UpdaterUID"));
			
			int ret = s.executeUpdate();
			return ret;
		}catch(SQLException e) {
			throw e;
		}finally{
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

}
