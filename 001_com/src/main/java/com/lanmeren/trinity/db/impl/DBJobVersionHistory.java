/*
 * Stores and reads version-history rows of jobs in the JobVersionHistory table through a
 * connection the caller owns. Rows move as maps keyed by column name: insert reads its values from
 * one, and the select methods fill them. Plain lookups go through DBUtility, while the join
 * queries prepare their own statements and copy each column into a HashMap. Statements prepared
 * here are closed in finally blocks, where a close failure is only reported through ErrorReport.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobVersionHistory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBJobVersionHistory implements IDBJobVersionHistory {

	/**
	 * Entry 1 of the record must be an Integer: a null fails on unboxing and any other type fails
	 * on the cast.
	 */
	public void insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobVersionHistory", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setInt(2, (Integer)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(COLUMN_NAMES[4]));
			s.setString(6, (String)record.get(COLUMN_NAMES[5]));
			s.setString(7,  (String)record.get(COLUMN_NAMES[6]));
			s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (s != null) s.close();
			} catch (SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
		return;
	}

	public void getRecords(Connection con, String jobuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobVersionHistory", COLUMN_NAMES);
		sqltext += " WHERE JobUID = ? ORDER BY VersionID";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
		} catch (SQLException e) {
			throw e;
		}
		return;
	}
	
	public void getRecordsEx(Connection con, String jobuid, Vector<Map<String, Object>> records) throws SQLException {
		String[] cols = {"VersionID", "CheckInUserName", "FromIP", "CheckInTime", "Comment", "JobVersionUID"};
		// The inner join replaces the user uid with the user's name and drops rows with no
		// matching TrinityUser; ORDER BY 1 sorts by VersionID.
		String sqltext = "SELECT A.VersionID, B.UserName AS CheckInUserName, A.FromIP, A.CheckInTime, A.Comment, A.JobVersionUID FROM JobVersionHistory A  JOIN TrinityUser B ON A.CheckInUserUID = B.UserUID WHERE A.JobUID = ? ORDER BY 1";
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, jobuid);
			r = ps.executeQuery();
			while(r.next()){
				Map<String, Object> data = new HashMap<String, Object>();
				for(int i=0; i<cols.length; i++){
					// Reads by column label, so the names in cols must match the SELECT aliases.
					Object col = r.getObject(cols[i]);
					data.put(cols[i], col);
				}
				records.add(data);
			}
		} catch(SQLException e){
			throw e;
		} finally{
			try {
				if(ps != null) ps.close();
			} catch(SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
		return;
	}

	public void getRecordForVC(Connection con, String jobuid, String versionid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobVersionHistory", COLUMN_NAMES);
		sqltext += " WHERE JobUID = ? AND VersionID = ?";
		try {
			// A non-numeric versionid throws NumberFormatException before any query runs.
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobuid, Integer.valueOf(versionid));
		} catch (SQLException e) {
			throw e;
		}
		return;
	}
	
	// builds a "?,?,...,?" placeholder list with one entry per list element
	private String appendParm(List<String> list){
		StringBuffer parm = new StringBuffer();
		for(@SuppressWarnings("unused") String value : list){
			parm.append("?,");
		}
		// Cuts the trailing comma, so three elements give "?,?,?"; an empty list would make
		// substring(0, -1) throw, which the caller's size check prevents.
		int len = parm.length();
		String rs = parm.substring(0, len -1);
		return rs;
	}
	
	public void getRecordsByUidVer(Connection con, List<String> uidList, List<String> verList, Vector<Map<String, Object>> records) throws SQLException {
		// Empty lists return early and leave records untouched.
		if (uidList.size() == 0 || verList.size() == 0) return;
		// The two IN lists match independently, so uids A,B with versions 1,2 can return A-1, A-2,
		// B-1 and B-2 wherever those rows exist.
		String sql = "SELECT h.VersionID, h.FromIP, h.CheckInTime, h.Comment, u.username AS CheckInUserName, h.jobuid, j.jobname FROM jobversionhistory h JOIN trinityuser u ON u.useruid = h.checkinuseruid JOIN job j ON h.jobuid = j.jobuid WHERE h.jobuid in ( " + appendParm(uidList)+") AND h.versionid in ("+appendParm(verList)+")";
		PreparedStatement ps = null;
		ResultSet rs = null;
		int n = 1;
		try{
			ps = con.prepareStatement(sql);
			// One counter numbers both loops in SQL order: with two uids and three versions, the
			// uids bind to 1-2 and the versions to 3-5.
			for(String s : uidList){
				ps.setString(n++, s);
			}
			for(String s : verList){
				ps.setInt(n++, Integer.valueOf(s));
			}
			rs = ps.executeQuery();
			// JDBC column labels are case-insensitive, so JobUid finds h.jobuid; the map keys keep
			// the spelling given here.
			String[] cols = {"VersionID", "CheckInUserName", "FromIP", "CheckInTime", "Comment", "JobUid", "JobName"};
			while(rs.next()){
				Map<String, Object> data = new HashMap<String, Object>();
				for(int i=0; i<cols.length; i++){
					Object col = rs.getObject(cols[i]);
					data.put(cols[i], col);
				}
				records.add(data);
			}
		}catch(SQLException e){
			throw e;
		}finally{
			try {
				if (ps != null) ps.close();
			} catch(SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
	}
	
	public void deleteByJobUid(Connection con, String jobUid) throws SQLException {
		// Removes every history row of the job; no matching row is not an error.
		String sqltext = "DELETE FROM JobVersionHistory WHERE JobUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobUid);
			s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (s != null) s.close();
			} catch (SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
		return;
	}
	
}
