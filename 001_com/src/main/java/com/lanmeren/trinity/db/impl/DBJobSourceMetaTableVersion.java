/*
 * Snapshots a job's source meta table rows into JobSourceMetaTableVersion under one job version
 * UID, and reads or removes such a snapshot by that UID. insertMany writes one row per source
 * record with a freshly generated UUID in the second column. getRecords and deleteByJobVersionUid
 * both select rows by JobVersionUID alone. Statements are closed in finally, with close failures
 * sent to ErrorReport.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobSourceMetaTableVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class DBJobSourceMetaTableVersion implements IDBJobSourceMetaTableVersion
{
	@Override
	public void insertMany(Connection con, Vector<Map<String, Object>> records, int versionid, String jobuid, String jobversionuid) throws SQLException {	
		String sqltext = DBUtility.getINSERTStatement("JobSourceMetaTableVersion", COLUMN_NAMES);
		PreparedStatement s = null;		

		for(Map<String,Object> rec : records) {
			// A new random UUID for each record gives every versioned row its own identifier, so
			// the same source records can be snapshotted again under another version.
			String jobsrcmetatableversionuid = UUID.randomUUID().toString();
			
			try {
				s = con.prepareStatement(sqltext);
				// Columns 1, 4 and 5 are copied from the source map by COLUMN_NAMES index 0, 3 and
				// 4, while columns 2 and 3 come from the generated UUID and jobversionuid.
				s.setString(1, (String)rec.get(COLUMN_NAMES[0]));
				s.setString(2, jobsrcmetatableversionuid);
				s.setString(3, jobversionuid);
				s.setString(4, (String)rec.get(COLUMN_NAMES[3]));
				s.setString(5, (String)rec.get(COLUMN_NAMES[4]));
				s.executeUpdate();
			}
			catch(SQLException e) {			
				// The first failure ends the loop, so later records are not written and earlier
				// ones are not undone here.
				throw e;
			}
			finally{
				if(s != null){
					try {s.close();} catch(SQLException e) {ErrorReport.report(e,"close resource failed.");}
				}
			}
		}
	}

	@Override
	public void getRecords(Connection con, String jobuid, String versionid, Vector<Map<String, Object>> records, String jobversionuid) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobSourceMetaTableVersion", COLUMN_NAMES);
		sqltext += " WHERE JobVersionUID = ?"; 
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobversionuid);
		}
		catch(SQLException e) {				
			throw e;
		}			
	}

	@Override
	public void deleteByJobVersionUid(Connection con, String jobVerUid) throws SQLException {
		String sqltext = "DELETE FROM JobSourceMetaTableVersion WHERE JobVersionUID = ?";  
		PreparedStatement s = null;			

		try {
			s = con.prepareStatement(sqltext);  
			s.setString(1, jobVerUid);
			// The deleted row count is discarded, so deleting an unknown version completes without
			// any signal.
			s.executeUpdate();
		}
		catch(SQLException e) {			
			throw e;
		}
		finally{
			if(s != null){
				try {s.close();} catch(SQLException e) {ErrorReport.report(e,"close resource failed.");}
			}
		}		
	}	
}
