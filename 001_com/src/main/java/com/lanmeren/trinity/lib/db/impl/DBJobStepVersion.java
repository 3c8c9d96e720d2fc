/*
 * Snapshots JobStep rows into JobStepVersion and reads them back. It can fetch one row by
 * JobStepVersionUID or all rows of a job version in StepSeq order. DBUtility supplies the
 * statement text and runs the SELECTs, writing results into the caller's map or vector.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobStepVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBJobStepVersion implements IDBJobStepVersion {
	@Override
	public void getRecord(Connection con, String jobstepversionuid, 
			Map<String,Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobStepVersion", COLUMN_NAMES);
		sqltext = sqltext + " WHERE JobStepVersionUID = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, 
					jobstepversionuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecords(Connection con, String jobversionuid, 
			Vector<Map<String,Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobStepVersion", COLUMN_NAMES);
		// Ordering by StepSeq returns the version's steps in sequence order.
		sqltext = sqltext + " WHERE JobVersionUID = ? ORDER BY StepSeq";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, 
					jobversionuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void insertMany(Connection con, Vector<Map<String,Object>> records, 
			int versionid, String jobuid, String jobversionuid)
	throws SQLException {
		// One INSERT runs per record, each with its own statement closed in finally. The first
		// failure stops the loop, and earlier inserts are left to the connection's transaction.
		for(Map<?,?> record: records) {
			String sqltext = DBUtility.getINSERTStatement("JobStepVersion", COLUMN_NAMES);
			PreparedStatement s = null;

			try {
				s = con.prepareStatement(sqltext);
				// Parameters follow COLUMN_NAMES by index, except the second. That one is set to
				// the jobversionuid argument, so every copied step joins the new version whatever
				// the record holds there.
				s.setString(1, (String)record.get(COLUMN_NAMES[0]));
				s.setString(2, jobversionuid);
				s.setString(3, (String)record.get(COLUMN_NAMES[2]));
				// Positions 4, 10 and 11 are bound with setInt, so those entries must be non-null
				// Integers. Unboxing null throws NullPointerException, and other types fail the
				// cast. The other positions take Strings or null.
				s.setInt(4, (Integer)record.get(COLUMN_NAMES[3]));
				s.setString(5, (String)record.get(COLUMN_NAMES[4]));
				s.setString(6, (String)record.get(COLUMN_NAMES[5]));
				s.setString(7, (String)record.get(COLUMN_NAMES[6]));
				s.setString(8, (String)record.get(COLUMN_NAMES[7]));
				s.setString(9, (String)record.get(COLUMN_NAMES[8]));
				s.setInt(10, (Integer)record.get(COLUMN_NAMES[9]));			
				s.setInt(11, (Integer)record.get(COLUMN_NAMES[10]));		
				s.setString(12, (String)record.get(COLUMN_NAMES[11]));		

				s.executeUpdate();
			} catch (SQLException e) {
				throw e;
			} finally {
				if(s != null) {
					try {
						s.close();
					} catch(SQLException ex) {
					}
				}
			}
		}
	}
}
