/*
 * Maintains JobGroupList, the table that links a job group UID to job UIDs, and reads details of
 * the jobs in a group. Reads prepare their own joins and copy each row into a new map appended to
 * the caller's vector. Writes add or remove one member per executeUpdate; the list methods reuse a
 * single prepared statement. DBJobGroup.delete calls deleteByGroup after removing a group, and
 * deleteByJob removes one job from every group.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobGroupList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * DB Class for JobGroupList
 */
public class DBJobGroupList implements IDBJobGroupList {

	@Override
	public void getJobsByGroup(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		// The LEFT JOINs keep every member row even when the job, category or entity row is
		// missing, and those columns then come back null. Rows are sorted by entity, category and
		// job name.
		String sqltext = "SELECT ";sqltext += "A.JobUID, E.BusEntityName, C.CategoryName, B.JobName, B.Priority, B.TimeWindowBegin, B.TimeWindowEnd, B.Description ";sqltext += "FROM JobGroupList A ";sqltext += "LEFT JOIN Job B ON A.JobUID = B.JobUID ";sqltext += "LEFT JOIN JobCategory C ON B.CategoryUID = C.CategoryUID ";sqltext += "LEFT JOIN BusEntityCategory D ON B.CategoryUID = D.Categoryuid ";sqltext += "LEFT JOIN BusEntity E ON E.BusEntityUID = D.BusEntityUID ";sqltext += "WHERE A.JobGroupUID = ? ";sqltext += "ORDER BY E.BusEntityName, C.CategoryName, B.JobName";

		PreparedStatement s = null;
		ResultSet r = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			r = s.executeQuery();
			while (r.next()) {
				Map<String, Object> data = new HashMap<String, Object>();
				// Values are read by position, so the index order must match the SELECT list.
				data.put("JobUID", r.getString(1));
				data.put("BusEntityName", r.getString(2));
				data.put("CategoryName", r.getString(3));
				data.put("JobName", r.getString(4));
				// getInt returns 0 for SQL NULL, so a member with no matching job gets 0 for
				// priority and both window bounds rather than null.
				data.put("Priority", r.getInt(5));
				data.put("TimeWindowBegin", r.getInt(6));
				data.put("TimeWindowEnd", r.getInt(7));
				records.add(data);
			}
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
	public void getJobDetailByJobUid(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
		// Uses inner joins, so a job whose category has no entity link returns no row, and a
		// category linked to two entities returns two rows.
		String sqltext = "SELECT B.BusEntityName, C.CategoryName, J.JobName " +
					"FROM job as J, jobcategory as C, busentity as B, busentitycategory as BC " +
					"WHERE B.busentityuid = BC.busentityuid AND C.categoryuid = BC.categoryuid AND J.categoryuid = C.categoryuid AND J.jobuid = ?";
			PreparedStatement s = null;
			ResultSet r = null;
			try {
				s = con.prepareStatement(sqltext);
				s.setString(1, uid);
				r = s.executeQuery();
				while (r.next()) {
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("BusEntityName", r.getString(1));
					data.put("CategoryName", r.getString(2));
					data.put("JobName", r.getString(3));
					// The job UID is copied from the argument under the key JobUid, not read from
					// the result.
					data.put("JobUid", uid);
					records.add(data);
				}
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
	public void insert(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobGroupList", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// The group UID and job UID are bound in COLUMN_NAMES order.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.executeUpdate(); // return affect row number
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
	public void insertByList(Connection con, String groupUid, List<String> jobUidList) throws SQLException {

		String sqltext = DBUtility.getINSERTStatement("JobGroupList", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// One statement is reused and its parameters are rebound on each pass, and an empty
			// list inserts nothing. If one insert fails, the earlier inserts have already
			// executed; whether they persist depends on the commit mode.
			for(String jobuid : jobUidList)
			{
				s.setString(1, groupUid);
				s.setString(2, jobuid);
				s.executeUpdate(); // return affect row number
			}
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
	public void deleteByGroup(Connection con, String uid) throws SQLException {
		// Removes every member of the group; DBJobGroup.delete calls this after deleting the group
		// row.
		String sqltext = "DELETE FROM JobGroupList WHERE JobGroupUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			s.executeUpdate(); // return affect row number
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
	public void deleteByJobUidList(Connection con, String groupUid, List<String> jobUidList) throws SQLException {
		// Deletes only the listed jobs within this group. A job that is not in the group affects
		// zero rows and raises no error.
		String sqltext = "DELETE FROM JobGroupList WHERE JobGroupUID = ? AND JobUid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			for(String jobuid : jobUidList)
			{
				s.setString(1, groupUid);
				s.setString(2, jobuid);
				s.executeUpdate(); // return affect row number
			}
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
	public void deleteByJob(Connection con, String uid) throws SQLException {
		// Removes the job from every group it belongs to.
		String sqltext = "DELETE FROM JobGroupList WHERE jobuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			s.executeUpdate(); // return affect row number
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
}
