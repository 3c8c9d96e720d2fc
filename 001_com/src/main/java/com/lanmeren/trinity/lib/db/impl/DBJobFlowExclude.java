/*
 * Manages the JobFlowExclude link table, which pairs a jobflowuid with an excludefrequencyuid. It
 * inserts a pair, deletes one pair or every pair for an exclude frequency, lists the flows linked
 * to a frequency, and tests whether a pair exists. It only uses plain JDBC and the static
 * DBUtility, and carries no Spring annotation or injected field.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobFlowExclude;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DBJobFlowExclude implements IDBJobFlowExclude {



        /**
         * Binds the record values under the first two COLUMN_NAMES keys, which must be Strings or
         * null, and returns the update count.
         */
        @Override
        public int insert(Connection con, Map<String, Object> record) throws SQLException {
            String sqltext = DBUtility.getINSERTStatement("JobFlowExclude", COLUMN_NAMES);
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
         * Removes every flow link for one exclude frequency, not a single pair, and returns how
         * many rows went.
         */
        @Override
        public int delete(Connection con, String uid) throws SQLException {
            String sqltext = "DELETE FROM jobflowexclude WHERE excludefrequencyuid = ?";
            PreparedStatement s = null;
            try {
            	s = con.prepareStatement(sqltext);
            	s.setString(1, uid);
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
         * pk1 is the jobflowuid and pk2 the excludefrequencyuid. Returns 0 when no such pair
         * exists.
         */
        @Override
        public int deleteByPKs(Connection con, String pk1, String pk2) throws SQLException {
            String sqltext = "DELETE FROM jobflowexclude WHERE jobflowuid = ? And excludefrequencyuid = ?";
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
         * Lists the flows excluded under one frequency, ordered by flow name. The LEFT JOIN keeps
         * links whose flow row is missing.
         */
        @Override
        public void getRecordsByExcludeFreqUid(Connection con, String excludeFreqUid, Vector<Map<String, Object>> records) throws SQLException {
    		String sqltext = "SELECT A.jobflowuid, A.excludefrequencyuid FROM JobFlowExclude A "
    				+ " LEFT JOIN JobFlow B ON A.jobflowuid = B.jobflowuid WHERE A.excludefrequencyuid = ? "
    				+ "ORDER BY B.flowname";
    		
    		PreparedStatement ps = null;
    		ResultSet r = null;
    		try {
                ps = con.prepareStatement(sqltext);
                ps.setString(1, excludeFreqUid);
                r = ps.executeQuery();
                while (r.next()) {
                	Map<String, Object> data = new HashMap<String, Object>();
                	// Unlike the job variant, the two columns are named in the SELECT, so reading
                	// by position cannot drift with the table layout.
                	data.put("jobflowuid", r.getString(1));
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
         * True only when the helper's result is non-null and ends in "1".
         */
        @Override
        public boolean isPKsExisting(Connection con, String pk1, String pk2) throws SQLException {
            boolean ret = false;
            String sqltext = "SELECT 1 FROM jobflowexclude WHERE jobflowuid = ? And excludefrequencyuid = ?";
            String result = DBUtility.executeSystemFunction(con, sqltext, pk1, pk2);
            if (result != null) {
            	if (result.endsWith("1")) ret = true;
            }
            
            return ret;
        }

}
