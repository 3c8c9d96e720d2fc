/*
 * Reads, inserts and deletes the variable rows stored for a job version in JobVariableVersion. The
 * bulk insert stamps each record with the version UID and reuses the single-row insert.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobVariableVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBJobVariableVersion implements IDBJobVariableVersion {
	@Override
	public void getRecord(Connection con, String jobversionuid, Vector<Map<String, Object>> records) throws SQLException {
		// The SELECT column list comes from COLUMN_NAMES, and results are added to the caller's
		// Vector.
		String sqltext = DBUtility.getSELECTStatement("JobVariableVersion",  COLUMN_NAMES);
		sqltext += " WHERE jobversionuid = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobversionuid);
		}
		catch (SQLException e) {			
			throw e;
		}		
	}	
	
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobVariableVersion", COLUMN_NAMES);
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
	
			// The four parameters are bound from the record in COLUMN_NAMES order, each value cast
			// to String, so every one must be a String or null.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));	
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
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
	
	@Override
	public int insert(Connection con, String jobVersionUID, Vector<Map<String, Object>> records) throws SQLException {
		int i=0; 
		for(Map<String, Object> record : records) {		
			// The caller's maps are modified in place: each gains or overwrites its JobVersionUID
			// before being inserted.
			record.put("JobVersionUID", jobVersionUID);		
			// Update counts are summed, so the result is the total number of rows written.
			i += insert(con, record);
		}
		return i;
	}
	
	@Override
	public void deleteByJobVersionUid(Connection con, String jobVerUid)throws SQLException {
		// Deletes every variable row of the given job version in one statement.
		String sqltext = "DELETE FROM JobVariableVersion WHERE JobVersionUID = ?";
		PreparedStatement s = null;			
		try {
			s = con.prepareStatement(sqltext);			
			s.setString(1, jobVerUid);						
			s.executeUpdate();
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
	}
}
