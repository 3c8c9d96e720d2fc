/*
 * Copies job source meta table records into a version snapshot and reads them back by job version
 * uid. DBUtility supplies the statement text and runs the SELECT.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobSourceMetaTableVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class DBJobSourceMetaTableVersion implements IDBJobSourceMetaTableVersion {
	public DBJobSourceMetaTableVersion() {
	}

	@Override
	public void insertMany(Connection con, Vector<Map<String,Object>> records, 
			int versionid, String jobuid, String jobversionuid)
	throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobSourceMetaTableVersion", COLUMN_NAMES);
		PreparedStatement s = null;
		String jobsrcmetatableversionuid = null;
		
		// Each record gets its own statement and a fresh random UUID as its version row key, while
		// all rows share the given job version uid. Record keys COLUMN_NAMES[0], [3] and [4] fill
		// the other columns, and their values must be Strings or null for the casts to pass.
		for(Map<?,?> record: records) {		
			jobsrcmetatableversionuid = UUID.randomUUID().toString();
			
			try {
				s = con.prepareStatement(sqltext);
				s.setString(1, (String)record.get(COLUMN_NAMES[0]));
				s.setString(2, jobsrcmetatableversionuid);
				s.setString(3, jobversionuid);
				s.setString(4, (String)record.get(COLUMN_NAMES[3]));
				s.setString(5, (String)record.get(COLUMN_NAMES[4]));
				
				s.executeUpdate();
			} catch (SQLException e) {
				throw e;
			} finally {
				// A close failure is swallowed so it never replaces an insert's SQLException. The
				// first failing record stops the loop, and rows already inserted are left to the
				// connection's transaction.
				if(s != null) {
					try {
						s.close();
					} catch(SQLException ex) {
					}
				}
			}
		}
	}

	@Override
	public void getRecords(Connection con, String jobuid, String versionid, 
			Vector<Map<String,Object>> records, String jobversionuid)
	throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobSourceMetaTableVersion", 
				COLUMN_NAMES);
		// Only the job version uid filters the rows, and DBUtility adds the matches into the
		// caller's records vector.
		sqltext = sqltext + " WHERE JobVersionUID = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, 
					jobversionuid);
		} catch (SQLException e) {
			throw e;
		}
	}
}
