/*
 * Stores which meta tables a job uses as sources, one JobSourceMetaTable row per JobUID and
 * MetaTableUID pair, over a JDBC Connection that the caller supplies. Reads go through DBUtility:
 * a SELECT built from COLUMN_NAMES gets a WHERE or ORDER BY suffix and fills the caller's map or
 * vector. Writes prepare their own statements and close them in finally, sending close failures to
 * ErrorReport. Inserts bind five values in COLUMN_NAMES order and fall back to "D" for the fifth
 * when it is absent. update changes only Activate and Description, so the key pair itself is never
 * altered here.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobSourceMetaTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBJobSourceMetaTable implements IDBJobSourceMetaTable
{
	@Override
	public void getRecord(Connection con, String jobuid, String metatableuid,
			Map<String, Object> record) throws SQLException {
		
		String sqltext = DBUtility.getSELECTStatement("JobSourceMetaTable", COLUMN_NAMES);
		// Looks up the single row for the job and meta table pair; jobuid and metatableuid bind in
		// the order the WHERE clause names them.
		sqltext += " WHERE JobUID = ? AND MetaTableUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobuid, metatableuid);
		}
		catch(SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecords(Connection con, String jobuid,
			Vector<Map<String, Object>> records) throws SQLException {

		String sqltext = DBUtility.getSELECTStatement("JobSourceMetaTable", COLUMN_NAMES);
		// Same query as getRecordsByJob: every row of one job, with no ORDER BY.
		sqltext += " WHERE JobUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
		}	
		catch(SQLException e) {			
			throw e;
		}
	}
	
	@Override
	public int getRecordEx(Connection con, String jobuid, String metatableuid,
			Map<String, Object> record) throws SQLException {

		String sqltext = DBUtility.getSELECTStatement("JobSourceMetaTable", COLUMN_NAMES);
		sqltext += " WHERE JobUID = ? AND MetaTableUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobuid, metatableuid);
			// The result is 1 whenever the query runs without an SQLException, whether or not a
			// row matched, so callers must inspect record to learn if anything was found.
			return 1;
		}
		catch(SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {

		String sqltext = DBUtility.getSELECTStatement("JobSourceMetaTable", COLUMN_NAMES);
		// With no filter this reads the whole table, and sorting by JobUID keeps each job's rows
		// next to each other.
		sqltext += " ORDER BY JobUID";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		}
		catch(SQLException e) {
			throw e;
		}
	}
	
	@Override
	public void getRecordsByJob(Connection con, String jobuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobSourceMetaTable", COLUMN_NAMES);
		sqltext += " WHERE JobUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
		}
		catch(SQLException e) {
			throw e;
		}	
	}
	
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {		
		
		String sqltext = DBUtility.getINSERTStatement("JobSourceMetaTable", COLUMN_NAMES);
		PreparedStatement s = null;		
		
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			// A null fifth value falls back to "D", so a map lacking that key is stored with "D",
			// while any non-null string is stored as given.
			String type = (String)record.get(COLUMN_NAMES[4]);
			if(null == type) {
				s.setString(5,"D");
			}
			else {
				s.setString(5, type);
			}			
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
	public void insertMany(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		
		// Each record gets its own prepared statement and is executed at once. The first
		// SQLException stops the loop, leaving later records unwritten and earlier ones not undone
		// here. An empty vector writes nothing.
		for(Map<String,Object> rec : records) {
	    
			String sqltext = DBUtility.getINSERTStatement("JobSourceMetaTable", COLUMN_NAMES);
			PreparedStatement s = null;		
	 
			try {
				s = con.prepareStatement(sqltext);
				s.setString(1, (String)rec.get(COLUMN_NAMES[0]));
				s.setString(2, (String)rec.get(COLUMN_NAMES[1]));
				s.setString(3, (String)rec.get(COLUMN_NAMES[2]));
				s.setString(4, (String)rec.get(COLUMN_NAMES[3]));
				String type = (String)rec.get(COLUMN_NAMES[4]);
				if(null == type) {
					s.setString(5,"D");
				}
				else {
					s.setString(5, type);
				}
 
				s.executeUpdate();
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

	@Override
	public int delete(Connection con, String jobuid, String metatableuid) throws SQLException {

		// Deletes one job and meta table link; a count of 0 means the pair was not present.
		String sqltext = "DELETE FROM JobSourceMetaTable WHERE JobUID = ? AND MetaTableUID = ?";
		PreparedStatement s = null;

		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobuid);
			s.setString(2, metatableuid);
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
	public int deleteByJob(Connection con, String jobuid) throws SQLException {
		// Removes every source link of the job and returns how many rows were deleted.
		String sqltext = "DELETE FROM JobSourceMetaTable WHERE JobUID = ? ";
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
	public int update(Connection con, Map<String, Object> record) throws SQLException {

		// Only Activate and Description change, while JobUID and MetaTableUID locate the row. The
		// map must therefore carry all four keys, and a count of 0 means no such pair exists.
		String sqltext = "UPDATE JobSourceMetaTable SET Activate = ?, Description = ? WHERE JobUID = ? AND MetaTableUID = ?";
		PreparedStatement s = null;

		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get("Activate"));
			s.setString(2, (String)record.get("Description"));
			s.setString(3, (String)record.get("JobUID"));
			s.setString(4,(String)record.get("MetaTableUID"));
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
