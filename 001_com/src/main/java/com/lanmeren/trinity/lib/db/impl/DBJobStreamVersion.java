/*
 * Reads and copies the stream rows kept for one job version in the JobStreamVersion table. Both
 * SQL statements are built from COLUMN_NAMES by DBUtility, and rows are matched or linked by job
 * version UID.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobStreamVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class DBJobStreamVersion implements IDBJobStreamVersion {
	
	@Override
	public void getRecords(Connection con, String jobuid, 
			String versionid, Vector<Map<String, Object>> records, String jobversionuid) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobStreamVersion", COLUMN_NAMES);
		sqltext += " WHERE JobVersionUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobversionuid);
		}
		catch (SQLException e) {			
			throw e;
		}
	}
	
	@Override
	public void insertMany(Connection con, Vector<Map<String, Object>> records, int versionid, 
			String jobuid, String jobversionuid) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobStreamVersion", COLUMN_NAMES);
		PreparedStatement s = null;
		// A fresh statement is prepared and closed for each record, and any rows inserted before a
		// failure are not undone here.
		for(Map<?, ?> record : records) {
			// Every copied row gets a new random UUID as its own key, so the source row's key is
			// not reused.
			String jobstreamversionuid = UUID.randomUUID().toString();
			try {
				s = con.prepareStatement(sqltext);
				s.setString(1,  jobstreamversionuid);	
				// Parameters 2 and 4 to 8 take the record's values by column name, while 1 and 3
				// are the new key and the target version UID; values must be Strings or null, or
				// the cast fails.
				s.setString(2, (String) record.get(COLUMN_NAMES[1]));	
				s.setString(3, jobversionuid);	
				s.setString(4, (String) record.get(COLUMN_NAMES[3]));
				s.setString(5, (String) record.get(COLUMN_NAMES[4]));
				s.setString(6, (String) record.get(COLUMN_NAMES[5]));
				s.setString(7, (String) record.get(COLUMN_NAMES[6]));
				s.setString(8, (String) record.get(COLUMN_NAMES[7]));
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
}
