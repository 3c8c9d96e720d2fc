/*
 * Stores and reads versioned copies of job dependency rules, grouped under a JobVersionUID.
 * getRecords reads back one version's rows, and insertMany writes a set of rule maps under a
 * version with new row uids. Both use only the static DBUtility helpers.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobDependencyRuleVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class DBJobDependencyRuleVersion implements IDBJobDependencyRuleVersion {
    


        @Override
        public void getRecords(Connection con, String jobuid, String versionid, Vector<Map<String, Object>> records, String jobversionuid) throws SQLException {
        	String sqltext =  DBUtility.getSELECTStatement("JobDependencyRuleVersion", COLUMN_NAMES);
        	sqltext += " WHERE JobVersionUID = ?";
    		// Only jobversionuid reaches the query; the jobuid and versionid arguments play no
    		// part in the filter.
    		try {
    			// The jobversionuid argument fills the JobVersionUID placeholder. Rows are appended to
    			// the caller's vector.
    			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobversionuid);
    		}
    		catch (SQLException e) {
    			throw e;
    		}
        }
        
        @Override
    	public void insertMany(Connection con, Vector<Map<String, Object>> records, int versionid, String jobuid, String jobversionuid) throws SQLException {
    		String sqltext = DBUtility.getINSERTStatement("JobDependencyRuleVersion", COLUMN_NAMES);
    		PreparedStatement s = null;
    		for (Map<?, ?> record : records) {
    			// Each inserted row gets its own random UUID as its first column, so any uid
    			// already in the record map is ignored.
    			String jobdepruleversionuid = UUID.randomUUID().toString();
    			try {
    				// A statement is prepared for each record and closed in the finally block
    				// before the next one. If one insert fails, the loop stops, and the rows
    				// already inserted stay on the connection.
    				s = con.prepareStatement(sqltext);
    				s.setString(1, jobdepruleversionuid);
    				// Every value read from the record is cast to String, so each must be a String
    				// or null.
    				s.setString(2, (String) record.get(COLUMN_NAMES[1]));
    				// The third column always takes the jobversionuid argument rather than the
    				// record's own value.
    				s.setString(3, jobversionuid);
    				s.setString(4, (String) record.get(COLUMN_NAMES[3]));
    				s.setString(5, (String) record.get(COLUMN_NAMES[4]));
    				s.setString(6, (String) record.get(COLUMN_NAMES[5]));
    				s.setString(7, (String) record.get(COLUMN_NAMES[6]));
    				s.setString(8, (String) record.get(COLUMN_NAMES[7]));
 					s.executeUpdate();
    			} catch (SQLException e) {
    				throw e;
    			} finally {
   		            if (s != null) {
   		                try {
   		                	s.close();
   		                } catch (SQLException e) {
   		                    // do nothing
   		                }
   				    }
    			}
    		}
        }

}
