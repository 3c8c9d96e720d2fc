/*
 * Manages the JobExclude link table, which pairs a jobuid with an excludefrequencyuid. It has
 * methods to insert, delete and test a pair, and to list all jobs linked to one exclude frequency.
 * The class also inherits operations from a same-named supertype.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobExclude;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBJobExclude extends com.lanmeren.trinity.db.impl.DBJobExclude implements IDBJobExclude {

    
        /**
         * Inserts one link using the first two COLUMN_NAMES entries as keys into the record. Both
         * values must be Strings or null. Returns the JDBC update count.
         */
        @Override
        public int insert(Connection con, Map<String, Object> record) throws SQLException {
            String sqltext = DBUtility.getINSERTStatement("JobExclude", COLUMN_NAMES);
            PreparedStatement s = null;
            try {
            	s = con.prepareStatement(sqltext);
                s.setString(1, (String) record.get(COLUMN_NAMES[0]));
                s.setString(2, (String) record.get(COLUMN_NAMES[1]));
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
         * pk1 is the jobuid and pk2 the excludefrequencyuid. Returns the number of links removed.
         */
        @Override
        public int deleteByPKs(Connection con, String pk1, String pk2) throws SQLException {
            String sqltext = "DELETE FROM jobexclude WHERE jobuid = ? And excludefrequencyuid = ?";
            PreparedStatement s = null;
            try {
            	s = con.prepareStatement(sqltext);
            	s.setString(1, pk1);
            	s.setString(2, pk2);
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
         * Lists the jobs excluded under one exclude frequency, ordered by job name. The LEFT JOIN
         * to Job serves only that ordering, so a link whose job is missing is still returned.
         */
        @Override
        public void getRecordsByExcludeFreqUid(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
    		String sqltext = "SELECT A.* FROM JobExclude A "
    				+ " LEFT JOIN Job B ON A.jobuid = B.jobuid WHERE A.excludefrequencyuid = ? "
    				+ "ORDER BY B.jobname";
    		
    		PreparedStatement ps = null;
    		ResultSet r = null;
    		try {
                ps = con.prepareStatement(sqltext);
                ps.setString(1, uid);
                r = ps.executeQuery();
                while (r.next()) {
                	Map<String, Object> data = new HashMap<String, Object>();
                	// A.* is read by position, so this assumes JobExclude's first two columns are
                	// jobuid then excludefrequencyuid. The keys here are lowercase.
                	data.put("jobuid", r.getString(1));
                    data.put("excludefrequencyuid", r.getString(2));
                    records.add(data);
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
         * True only when the helper's result is non-null and ends in "1". pk1 and pk2 keep the
         * same jobuid and excludefrequencyuid order as deleteByPKs.
         */
        @Override
        public boolean isPKsExisting(Connection con, String pk1, String pk2) throws SQLException {
            boolean ret = false;
            String sqltext = "SELECT 1 FROM jobexclude WHERE jobuid = ? And excludefrequencyuid = ?";
            String result = DBUtility.executeSystemFunction(con, sqltext, pk1, pk2);
            if (result != null) {
            	if (result.endsWith("1")) ret = true;
            }
            
            return ret;
        }

}
