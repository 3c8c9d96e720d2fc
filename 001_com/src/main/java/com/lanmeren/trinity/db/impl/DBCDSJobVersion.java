/*
 * Reads and writes rows of the CDSJobVersion table, where a job identified by JobUID has numbered
 * versions identified by VersionID and a JobVersionUID. Lookups build SQL from
 * DBUtility.getSELECTStatement over COLUMN_NAMES and let DBUtility.executeSELECT fill the caller's
 * map or vector. The maximum-version query and the insert run their own PreparedStatement, closed
 * in a finally block. The caller supplies the version number and uid to insert, and
 * getRecordsByFindMaxVersionID reports the highest existing number, or -1 for a job with none.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBCDSJobVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public class DBCDSJobVersion implements IDBCDSJobVersion {

	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("CDSJobVersion", COLUMN_NAMES);
		sqltext += " WHERE JobVersionUID = ?";
		try{
			DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,record,uid);
		}catch(SQLException e){
			throw e;
		}
	}

	@Override
	public void getRecordByVC(Connection con, String jobuid, String versionid, 
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("CDSJobVersion", COLUMN_NAMES);
		// Locates one version by the job uid and version number pair rather than by the version's
		// own uid.
		sqltext += " WHERE JobUID = ? AND VersionID = ? ";
		
			try{
				DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,record,jobuid,versionid);
			}catch(SQLException e){
				throw e;
			}
	}

	@Override
	public void getRecords(Connection con, String jobuid, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("CDSJobVersion", COLUMN_NAMES);
		sqltext += " WHERE JobUID = ? ";
		
			try{
				DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,records,jobuid);
			}catch(SQLException e){
				throw e;
			}
	}

	@Override
	public void getRecordsByOrder(Connection con, String jobuid, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("CDSJobVersion", COLUMN_NAMES);
		// Descending VersionID puts the newest version first in the vector.
		sqltext += " WHERE JobUID = ? ORDER BY versionid DESC";
		
			try{
				DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,records,jobuid);
			}catch(SQLException e){
				throw e;
			}
	
	}

	@Override
	public int getRecordsByFindMaxVersionID(Connection con, String jobuid)
			throws SQLException {
		
		String sqltext = "SELECT versionid FROM cdsjobversion WHERE JobUID = ? ORDER BY versionid DESC";
		
		PreparedStatement ps = null;
		ResultSet r = null;
		// Stays -1 when the query returns no rows, which is what callers get for a job without
		// versions.
		Integer versionMax = -1;
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, jobuid);			
			r = ps.executeQuery();
			
			// rows are ordered descending, so the first one holds the highest version
			if (r.next()) {
				// The value is cast to Integer, so the driver must return versionid as an Integer
				// for the cast to succeed.
				versionMax = (Integer) r.getObject("versionid");
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			// A close failure is only reported, so the version number already read is still
			// returned.
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		return versionMax;
	
	}

	@Override
	public int insert(Connection con, Map<String, Object> record, int versionid,
			String jobversionuid) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("CDSJobVersion", COLUMN_NAMES);
		
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			// VersionID and JobVersionUID come from the parameters, not the map, so whatever the
			// map holds at COLUMN_NAMES[1] and COLUMN_NAMES[10] is ignored.
			s.setInt(2, versionid); //VersionID
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(COLUMN_NAMES[4]));
			s.setString(6, (String)record.get(COLUMN_NAMES[5]));
			s.setString(7, (String)record.get(COLUMN_NAMES[6]));
			s.setString(8, (String)record.get(COLUMN_NAMES[7]));
			s.setString(9, (String)record.get(COLUMN_NAMES[8]));
			s.setString(10, (String)record.get(COLUMN_NAMES[9]));
			s.setString(11, jobversionuid); //JobVersionUID
		
			int ret = s.executeUpdate();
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
	public void getRecordsByDeleteJobUID(Connection con,
			ArrayList<String> record) throws SQLException {
		// EXCEPT yields the distinct job uids that still have versions but no longer appear in
		// cdsjob; DBUtility.executeSelectByDeletedJob reads their JobUID column into the list.
		String sqltext = "SELECT jobuid FROM cdsjobversion EXCEPT SELECT jobuid FROM cdsjob";	
		
		try{
			DBUtility.executeSelectByDeletedJob(con,sqltext,record,"JobUID");
		}catch(SQLException e1){
			throw e1;
		}
	}

	

}
