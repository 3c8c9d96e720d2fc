/*
 * Manages the JobOwner table, where one job can have several owner rows keyed by JobUID and
 * OwnerId, over a JDBC Connection that the caller supplies. The single-owner delete, deleteAll,
 * insert and the multi-row getRecord each run one parameterised statement. Each closes that
 * statement in finally and reports close failures to ErrorReport rather than throwing them.
 * duplicate reads every owner row of the old job, rewrites each map's JobUID and inserts it, so
 * the new job ends up with the same owners. Commit and rollback are left to the caller.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobOwner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBJobOwner implements IDBJobOwner
{
	@Override
	public int delete(Connection con, String jobuid, String ownerUid) throws SQLException {
		
		String sqltext = "DELETE FROM JobOwner WHERE JobUID = ? AND OwnerId = ?";
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobuid);
			s.setString(2, ownerUid);
			int ret = s.executeUpdate();
			return ret;			
		}
		catch(SQLException e) {
			throw e;
		}
		finally {
			if(s!=null) {
				try {s.close();} catch(SQLException e) {ErrorReport.report(e,"close resource failed.");}
			}
		}
	}

	@Override
	public void getRecord(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {

		String sqltext = DBUtility.getSELECTStatement("JobOwner", COLUMN_NAMES);
		// Collects every owner row of the job into records, one map per row, so a job with three
		// owners yields three maps.
		sqltext += " WHERE JobUID = ?"; 
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		}
		catch(SQLException e) {			
			throw e;
		}
	}
	
	@Override
	public void duplicate(Connection con, String oldjobuid, String newjobuid) throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		getRecord(con, oldjobuid, records);
		
		// Each row is inserted by its own statement, and an empty map is skipped. If one insert
		// throws, the loop stops and rows already inserted are not undone here.
		for(Map<String,Object> rec : records) {
			if(rec.size() != 0) {
				rec.put("JobUID", newjobuid);
				insert(con, rec);
			} 
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		
		String sqltext = DBUtility.getINSERTStatement("JobOwner", COLUMN_NAMES);
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(sqltext);
			// The two parameters bind in COLUMN_NAMES order, matching the keys that getRecord puts
			// into each map.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			int ret = s.executeUpdate();
			return ret;
		}
		catch(SQLException e) {			
			throw e;
		}
		finally {
			if(s!=null) {
				try {s.close();} catch(SQLException e) {ErrorReport.report(e,"close resource failed.");}
			}
		}
	}
	
	@Override
	public int deleteAll(Connection con, String jobuid) throws SQLException {
		
		String sqltext = "DELETE FROM JobOwner WHERE JobUID = ?";
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobuid);
			int ret = s.executeUpdate();
			return ret;			
		}
		catch(SQLException e) {
			throw e;
		}
		finally {
			if(s!=null) {
				try {s.close();} catch(SQLException e) {ErrorReport.report(e,"close resource failed.");}
			}
		}
	}
}
