/*
 * Reads and inserts job version header rows in the JobVersion table, by version UID, by job UID
 * plus version number, or as a job's full history. Most reads use SELECT text built from
 * COLUMN_NAMES and run through DBUtility helpers into containers the caller supplies. The
 * remaining methods use their own SQL: one finds a job's highest version number, and one lists job
 * UIDs that have versions but no live job.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public class DBJobVersion implements IDBJobVersion {
	
	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException { 
		String sqltext = DBUtility.getSELECTStatement("JobVersion", COLUMN_NAMES);
		sqltext += " WHERE JobVersionUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		}
		catch (SQLException e) {			
			throw e;
		}
	}	
	
	@Override
	public void getRecordForVC(Connection con, String jobuid, String versionid, Map<String, Object> record) throws SQLException{
		String sqltext = DBUtility.getSELECTStatement("JobVersion", COLUMN_NAMES);
		sqltext += " WHERE JobUID = ? AND VersionID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobuid, versionid);
		}
		catch (SQLException e) {			
			throw e;
		}
	}
	
	@Override
	public void getRecords(Connection con, String jobuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobVersion", COLUMN_NAMES);
		sqltext += " WHERE JobUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
		}
		catch (SQLException e) {			
			throw e;
		}
	}	
	
	@Override
	public void getRecordsByOrder(Connection con, String jobuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobVersion", COLUMN_NAMES);
		// Newest version first, since version numbers are ordered descending.
		sqltext += " WHERE JobUID = ? ORDER BY  versionid DESC";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
		}
		catch (SQLException e) {			
			throw e;
		}
	}	
	
	@Override
	public int getRecordsByFindMaxVersionID(Connection con, String jobuid) throws SQLException {	
		// Descending order puts the highest version first, so reading only one row gives the
		// maximum.
		String sqltext = "SELECT versionid FROM jobversion WHERE JobUID = ? ORDER BY versionid DESC";
		PreparedStatement s = null;
		ResultSet r = null;	
		// Stays -1 when the job has no versions, letting callers tell that apart from a real
		// version number.
		Integer versionMax = -1;
		try {
			s = con.prepareStatement(sqltext);			
			s.setString(1, jobuid);
			r = s.executeQuery();	
			if(r.next())
			     versionMax = (Integer) r.getObject("versionid");
		} catch (SQLException e) {			
			throw e;
		}		
		finally {
			if (s!=null)
				try {
					s.close();
				} catch (SQLException e) {
				}								
		}
		return versionMax;
	}	
	
	@Override
	public void getRecordsByDeleteJobUID(Connection con,  ArrayList<String> record) throws SQLException {
		// EXCEPT yields the distinct job UIDs present in jobversion but absent from job, that is
		// versions left behind by deleted jobs.
		String sqltext = "SELECT jobuid FROM jobversion EXCEPT  SELECT jobuid FROM job";
		try {
			DBUtility.executeSelectByDeletedJob(con, sqltext, record, "JobUID");
		}
		catch (SQLException e1) {			
			throw e1;
		}		
	}	
	
	@Override
	public int insert(Connection con, Map<String, Object> record, int versionid, String jobversionuid) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobVersion", COLUMN_NAMES);
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
	
			// Parameters 1 to 29 are bound one by one, parameter i taking COLUMN_NAMES[i-1], so
			// COLUMN_NAMES must hold at least 29 names.
			for(int i=1; i < 30;i++) {
				switch(i) {
				 case 2: 
					 // The version number comes from the argument, not the record.
					 s.setInt(2, versionid);
					 break;
				 case 13: 
				 case 14: 
				 case 17: 
				 case 18: 
				 case 19: 
				 case 21:
					 // These positions are integer columns; their record values must be non-null
					 // Integers because they are cast and unboxed for setInt.
					 s.setInt(i, (Integer)record.get(COLUMN_NAMES[i - 1]));
					 break;
				 case 26:
					 // The new version's UID comes from the argument at position 26, overriding
					 // whatever the record holds.
					 s.setString(26, jobversionuid);
					 break;	
				 default:
					 // Every other position is taken from the record as a String, or null.
					 s.setString(i, (String)record.get(COLUMN_NAMES[i - 1]));
					 break;
				}
			}
			ret = s.executeUpdate();
		} catch (SQLException e) {			
			throw e;
		}		
		finally {
			if (s!=null)
				try {
					s.close();
				} catch (SQLException e) {
				}								
		}		
		return ret;
	}

}
