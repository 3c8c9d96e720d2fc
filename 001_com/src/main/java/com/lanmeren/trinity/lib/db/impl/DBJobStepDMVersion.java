/*
 * Stores and reads versioned JobStepDM rows keyed by JobStepVersionUID through DBUtility.
 * insertMany writes the records as given, one statement each. getRecords queries once per step
 * version, then stamps each version's step uid onto the rows it returned, so callers can tell
 * which step a row belongs to.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobStepDMVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBJobStepDMVersion implements IDBJobStepDMVersion {
	@Override
	public void getRecord(Connection con, String jobstepversionid, 
			Map<String,Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobStepDMVersion", COLUMN_NAMES);
		// A single-key lookup; the matching row is placed into the caller's map.
		sqltext = sqltext + " WHERE JobStepVersionUID = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobstepversionid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void insertMany(Connection con, Vector<Map<String,Object>> records, 
			int versionid, String jobuid)
	throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobStepDMVersion", COLUMN_NAMES);
		PreparedStatement s = null;
		
		// Each record gets its own prepared statement, closed in finally with close errors
		// ignored. The three values come straight from the record under COLUMN_NAMES[0] to [2] and
		// must be Strings or null. The first failure stops the loop and propagates.
		for(Map<?,?> record: records) {		
			
			try {
				s = con.prepareStatement(sqltext);
				s.setString(1, (String)record.get(COLUMN_NAMES[0]));
				s.setString(2, (String)record.get(COLUMN_NAMES[1]));
				s.setString(3, (String)record.get(COLUMN_NAMES[2]));

				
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

	@Override
	public void getRecords(Connection con, Vector<Map<String,Object>> records, Vector<Map<String,Object>> recordsStepID, String versionid)
	throws SQLException {
		
		// Each entry of recordsStepID must carry JobStepVersionUID and StepUID. Rows for every
		// entry pile up in the same records vector.
		for(Map<?,?> recordSingleStepID: recordsStepID) {

			String sqltext = DBUtility.getSELECTStatement("JobStepDMVersion", COLUMN_NAMES);

			sqltext = sqltext + " WHERE JobStepVersionUID = ?";


			try {
				DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, (String)recordSingleStepID.get("JobStepVersionUID"));

			}  catch (SQLException e) {
				throw e;
			}
			
			//add the step uid back to the returned records
			for(Iterator<Map<String, Object>> i = records.iterator(); i.hasNext(); )
			{  
				Map<String, Object> tempMap = i.next();  
				if(tempMap.get("JobStepVersionUID").equals((String)recordSingleStepID.get("JobStepVersionUID"))) 
				{
					tempMap.put("StepUID", (String)recordSingleStepID.get("StepUID"));
				}
			}



		}
	}
}
