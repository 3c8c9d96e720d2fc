/*
 * Reads, copies, inserts, updates and deletes rows of the JobNote table, one row per job keyed by
 * JobUID, over a JDBC Connection that the caller supplies. Every statement is parameterised and
 * closed in a finally block. Close failures go to ErrorReport instead of being thrown, so they
 * never replace the method's result or its SQLException. duplicate chains getRecord and insert: it
 * loads the old job's row into a map, swaps in the new JobUID and writes the row back. The
 * connection is neither committed nor closed here, so the caller owns transaction boundaries.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobNote;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DBJobNote implements IDBJobNote
{
	@Override
	public int delete(Connection con, String jobuid) throws SQLException {
		
		String sqltext = "DELETE FROM JobNote" + " WHERE JobUID = ?";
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

	@Override
	public void getRecord(Connection con, String uid, Map<String,Object> record) throws SQLException {
		
		// The SELECT built from COLUMN_NAMES gets a JobUID filter, and uid is bound as its one
		// parameter when record is handed to DBUtility.executeSELECT to be filled.
		String sqltext = DBUtility.getSELECTStatement("JobNote", COLUMN_NAMES);
		sqltext += " WHERE JobUID = ?"; 
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		}
		catch(SQLException e) {			
			throw e;
		}
	}
	
	@Override
	public void duplicate(Connection con, String oldjobuid, String newjobuid) throws SQLException {
		Map<String,Object> rec = new HashMap<String, Object>();
		getRecord(con, oldjobuid, rec);

		// An empty map means the lookup found no note for the old job, so nothing is copied and no
		// row is inserted.
		if(rec.size() != 0) {
			rec.put("JobUID", newjobuid);
			insert(con, rec);
		} 
	}

	@Override
	public int insert(Connection con, Map<String,Object> record) throws SQLException {
	
		String sqltext = DBUtility.getINSERTStatement("JobNote", COLUMN_NAMES);
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(sqltext);
			// Parameters follow the order of COLUMN_NAMES, so the map must be keyed by those exact
			// column names, as getRecord produces it.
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
	public int update(Connection con, Map<String,Object> record) throws SQLException {
		
		String sqltext = "UPDATE JobNote SET JobNote = ? WHERE JobUID = ?";
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get("JobNote"));
			s.setString(2, (String)record.get("JobUID"));			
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
