/*
 * Reads and deletes job dependency rules, where each row links a job (JobUID) to a job it depends
 * on (DepJobUID). The class inherits its other operations and COLUMN_NAMES from a supertype.
 * getRecordsByJobUids builds its query through the injected StreamDBUtil. The two "Ex" readers
 * join job, jobcategory and view_busentitycategory so that each rule carries a category, job and
 * business entity name. The remaining methods check for or delete rows by key. Every method works
 * on the caller's Connection and leaves it open, so transaction control stays with the caller.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobDependencyRule;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBJobDependencyRule extends com.lanmeren.trinity.db.impl.DBJobDependencyRule implements IDBJobDependencyRule{

    
		/**
		 * Spring injects this field, so getRecordsByJobUids only works on an instance the
		 * container created; the other methods use plain JDBC or the static DBUtility.
		 */
		@Autowired
  	private StreamDBUtil dbUtil;

        
		/**
		 * Fetches the plain rule rows whose JobUID is in the given list, using one IN clause with
		 * one placeholder per uid.
		 */
		@Override
	    public List<Map<String, Object>> getRecordsByJobUids(Connection connection, List<String> jobUids) throws SQLException {
	        StringBuilder builder = dbUtil.getSelectSQLBuilder("JobDependencyRule", COLUMN_NAMES);
	        builder.append(" WHERE JobUID IN (");
	        // For three uids the builder ends in "IN (?,?,?," at this point. All placeholders are
	        // identical, so only the count has to match the values passed below.
	        jobUids.forEach(jobUid -> builder.append("?,"));
	        // Drops the trailing comma, so three uids give "IN (?,?,?);".
	        builder.setLength(builder.length() - 1);
	        builder.append(");");
	        return dbUtil.executeSELECT(connection, builder.toString(), jobUids.toArray());
	    }
        /**
         * Lists the jobs that jobuid depends on. The join is on a.depjobuid, so the category, job
         * name and business entity columns describe the dependency job. The LEFT JOINs keep rules
         * whose dependency job has no match, with those name columns null.
         */
        @Override
        public void getRecordsExByJobUid(Connection con, String jobuid, Vector<Map<String, Object>> records) throws SQLException {
        	String sqltext =  "SELECT a.jobuid, a.depjobuid, a.rule, a.activate, a.description, c.categoryname, b.jobname, d.busentityname, a.synchronized, a.major "
        			+ "FROM jobdependencyrule a "
        			+ "LEFT JOIN job b ON a.depjobuid = b.jobuid "
        			+ "LEFT JOIN jobcategory c ON b.categoryuid = c.categoryuid "
        			+ "LEFT JOIN view_busentitycategory d ON c.categoryuid = d.categoryuid "
        			+ "WHERE a.JobUID = ? "
        			+ "ORDER BY a.jobuid, c.categoryname, b.jobname";
    		PreparedStatement ps = null;
    		ResultSet r = null;
    		try {
                ps = con.prepareStatement(sqltext);
                ps.setString(1, jobuid);
                r = ps.executeQuery();
                while (r.next()) {
    				Map<String, Object> record = new HashMap<String, Object>();
    				// Map keys are assigned by column position in the SELECT, and every column is
    				// read as a String. Reordering the SELECT list therefore changes which value
    				// lands under which key.
    				String col1 = r.getString(1);
    				record.put("JobUID", col1);
    				String col2 = r.getString(2);
    				record.put("DepJobUID", col2);
    				String col3 = r.getString(3);
    				record.put("Rule", col3);
    				String col4 = r.getString(4);
    				record.put("Activate", col4);
    				String col5 = r.getString(5);
    				record.put("Description", col5);
    				String col6 = r.getString(6);
    				record.put("CategoryName", col6);
    				String col7 = r.getString(7);
    				record.put("JobName", col7);
    				String col8 = r.getString(8);
    				record.put("BusEntityName", col8);
    				String col9 = r.getString(9);
    				record.put("Synchronized", col9);
    				String col10 = r.getString(10);
    				record.put("Major", col10);

    				// Rows are appended to the caller's vector, and any entries it already holds
    				// are kept.
    				records.add(record);
                }

            } catch (SQLException e) {
                throw e;
            } finally {
	              if (ps != null) {
	                  try {
	                      ps.close();
	                  } catch (SQLException e) {
	                      // do nothing
	                  }
			      }
            }
        }

        /**
         * Mirror of getRecordsExByJobUid: it lists the rules in which depJobuid is the dependency.
         * The join is on a.jobuid, so the names describe the dependent job. The tenth column is
         * that job's description instead of Major.
         */
        @Override
        public void getRecordsExByDepJobUid(Connection con, String depJobuid, Vector<Map<String, Object>> records) throws SQLException {
        	String sqltext =  "SELECT a.jobuid, a.depjobuid, a.rule, a.activate, a.description, c.categoryname, b.jobname, d.busentityname, a.synchronized, b.description as jobdescritpion "
        			+ "FROM jobdependencyrule a "
        			+ "LEFT JOIN job b ON a.jobuid = b.jobuid "
        			+ "LEFT JOIN jobcategory c ON b.categoryuid = c.categoryuid "
        			+ "LEFT JOIN view_busentitycategory d ON c.categoryuid = d.categoryuid "
        			+ "WHERE a.depjobuid = ? "
        			+ "ORDER BY a.jobuid, c.categoryname, b.jobname";
    		PreparedStatement ps = null;
    		ResultSet r = null;
    		try {
                ps = con.prepareStatement(sqltext);
                ps.setString(1, depJobuid);
                r = ps.executeQuery();
                while (r.next()) {
    				Map<String, Object> record = new HashMap<String, Object>();
    				String col1 = r.getString(1);
    				record.put("JobUID", col1);
    				String col2 = r.getString(2);
    				record.put("DepJobUID", col2);
    				String col3 = r.getString(3);
    				record.put("Rule", col3);
    				String col4 = r.getString(4);
    				record.put("Activate", col4);
    				String col5 = r.getString(5);
    				record.put("Description", col5);
    				String col6 = r.getString(6);
    				record.put("CategoryName", col6);
    				String col7 = r.getString(7);
    				record.put("JobName", col7);
    				String col8 = r.getString(8);
    				record.put("BusEntityName", col8);
    				String col9 = r.getString(9);
    				record.put("Synchronized", col9);
    				String col10 = r.getString(10);
    				// The value comes from column 10 by position, whatever alias the SELECT gives
    				// it.
    				record.put("JobDescription", col10);
 
    				records.add(record);
                }

            } catch (SQLException e) {
                throw e;
            } finally {
	              if (ps != null) {
	                  try {
	                      ps.close();
	                  } catch (SQLException e) {
	                      // do nothing
	                  }
			      }
            }
        }
        
        /**
         * Removes every rule in which the job takes part on either side, as dependent or as
         * dependency, and returns the number of rows deleted.
         */
        @Override
        public int deleteByJob(Connection con, String jobuid) throws SQLException {
            String sqltext = "DELETE FROM JobDependencyRule WHERE JobUID = ? OR DepJobUID = ?";
            PreparedStatement s = null;
            try {
            	s = con.prepareStatement(sqltext);
            	s.setString(1, jobuid);
            	// The same uid fills both placeholders, which matches JobUID = x OR DepJobUID = x.
            	s.setString(2, jobuid);
                int ret = s.executeUpdate();
                
            	return ret;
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
        
        /**
         * Reports whether a rule exists for the exact jobuid and depjobuid pair.
         */
        @Override
        public boolean isPKsExisting(Connection con, String jobuid, String depjobuid) throws SQLException {
            boolean ret = false;
            String sqltext = "SELECT 1 FROM jobdependencyrule WHERE jobuid = ? And depjobuid = ?";
            String result = DBUtility.executeSystemFunction(con, sqltext, jobuid, depjobuid);
            if (result != null) {
            	// True only when the returned string is non-null and ends in "1"; a null result
            	// counts as no row.
            	if (result.endsWith("1")) ret = true;
            }
            
            return ret;
        }     
        
        /**
         * Deletes the single rule for the pair and returns the affected row count, 0 if there was
         * none.
         */
        @Override
        public int deleteByPKs(Connection con, String jobuid, String depjobuid) throws SQLException {
            String sqltext = "DELETE FROM jobdependencyrule WHERE jobuid = ? AND depjobuid = ?";
            PreparedStatement s = null;
            try {
            	s = con.prepareStatement(sqltext);
            	s.setString(1, jobuid);
            	s.setString(2, depjobuid);
                int ret = s.executeUpdate();
                
            	return ret;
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
