/*
 * Manages job groups, which are named sets of jobs tied to a business entity. Groups are stored in
 * JobGroup and their members in JobGroupList. Lookups by entity, UID or name, and the UID-to-name
 * map, go through DBUtility; insert, update and delete prepare their own statements. delete also
 * clears the group's members through DBJobGroupList on the same connection. The two isNameExisting
 * overloads check for a duplicate name within one entity, one for a new group and one that
 * excludes an existing group.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobGroup;
import com.lanmeren.trinity.db.IDBJobGroupList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * DB Class for JobGroup
 */
public class DBJobGroup implements IDBJobGroup {

	@Override
	public void getRecordsByEntity(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobGroup", COLUMN_NAMES);
		// Groups of the entity are returned sorted by name.
		sqltext += " WHERE BusEntityUID = ? ORDER BY JobGroupName";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecordByUid(Connection con, String uid,
			Map<String, Object> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobGroup", COLUMN_NAMES);
		sqltext += " WHERE JobGroupUid = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobGroup", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// The four values are bound in COLUMN_NAMES order and must all be Strings.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			int ret = s.executeUpdate(); // return affect row number
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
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
	public boolean isNameExisting(Connection con, String entityuid, String jobgroupname) throws SQLException {
		String sqltext = "SELECT 1 FROM jobgroup WHERE BusEntityUID = ? AND jobgroupname = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, entityuid, jobgroupname);
		// A non-null result ending in "1" counts as a match; a null result means no row was found.
		if(result != null && result.endsWith("1"))
			return true;
		return false;
	}

	@Override
	public void update(Connection con, Map<String, Object> record) throws SQLException {
		
		// Only the name and description change; the group's entity and UID stay as they are.
		String sqltext = "UPDATE JobGroup "
				+ "SET JobGroupName = ?, Description = ? "
				+ "WHERE JobGroupUid = ?";
		
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			//set value
			s.setString(1, (String)record.get("JobGroupName"));
			s.setString(2, (String)record.get("Description"));

			// where
			s.setString(3, (String)record.get("JobGroupUID"));
			
			s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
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
	public boolean isNameExisting(Connection con, String entityuid, String jgUid, String jobgroupname) throws SQLException {
		// Excludes the group itself, so a group that keeps its own name is not reported as a
		// clash.
		String sqltext = "SELECT 1 FROM JobGroup WHERE BusEntityUID = ? AND JobGroupUID <> ? AND JobGroupName = ?";

		String result = DBUtility.executeSystemFunction(con, sqltext, entityuid, jgUid, jobgroupname);
		if(result != null && result.endsWith("1"))
			return true;
		return false;
	}

	@Override
	public int delete(Connection con, String jobGroupUid) throws SQLException {
		IDBJobGroupList jgList = new DBJobGroupList();
		String sqltext = "DELETE FROM JobGroup WHERE JobGroupUID = ?";

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobGroupUid);
			// The group row is deleted before its members, and ret counts only JobGroup rows: it
			// is 1 even if five members are removed. If deleteByGroup throws, the group delete has
			// already executed, and whether it persists depends on the connection's commit mode.
			int ret = s.executeUpdate(); // return affect row number
			jgList.deleteByGroup(con, jobGroupUid);
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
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
	public void getNameByUidList(Connection con, List<String> uidList, Map<String, String> records) throws SQLException {

		// A null or empty list returns without running a query and leaves records unchanged.
		if (uidList == null || uidList.size() == 0) {
			return;
		}
		String uids = "";
		// Builds one placeholder per UID, so three UIDs give "?,?,?" inside IN ( ).
		for (int i = 0; i < uidList.size(); i++) {
			if (i > 0) {
				uids += ",";
			}
			uids += "?";
		}
		String sqltext = "SELECT ";
		sqltext += COLUMN_NAMES[0] + ", " + COLUMN_NAMES[1];
		sqltext += " FROM " + "JobGroup";
		sqltext += " WHERE " + COLUMN_NAMES[0] + " IN (" + uids + ")";

		try {
			String[] columns = { COLUMN_NAMES[0], COLUMN_NAMES[1] };
			Vector<Map<String, Object>> result = new Vector<Map<String, Object>>();
			// The whole list is passed as the bind values, in the same order as the placeholders.
			DBUtility.executeSELECT(con, sqltext, columns, result,uidList);
			for (Map<String, Object> map : result) {
				String key = (String) map.get(columns[0]);
				String value = (String) map.get(columns[1]);
				// Keys and values are trimmed, so callers must look names up with trimmed UIDs.
				records.put(key.trim(), value.trim());
			}
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecordByName(Connection con, String jgName, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobGroup", COLUMN_NAMES);
		// Matches the name across all entities, unlike isNameExisting, which checks within one
		// entity.
		sqltext += " WHERE JobGroupName = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jgName);
		} catch (SQLException e) {
			throw e;
		}
	}
}
