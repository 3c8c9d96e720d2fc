/*
 * Reads and writes rows of the streamjob.cluster table over a JDBC Connection that the caller
 * supplies. No method here opens, commits or closes that connection. Reads go through the
 * StreamDBUtil or DBUtility helpers, which build SELECT text from COLUMN_NAMES. Insert, update and
 * delete bind parameters on a PreparedStatement and close it in a finally block. A SQLException
 * from a statement reaches the caller, while a failure to close a statement is only passed to
 * ErrorReport.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.lib.db.IDBStreamCluster;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBStreamCluster implements IDBStreamCluster {

    @Autowired
    private StreamDBUtil dbUtil;

    @Override
    public List<Map<String, Object>> getRecords(Connection connection) throws SQLException {
    	// No WHERE clause is appended, so the method returns every row that the builder's query
    	// selects.
    	StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.cluster", COLUMN_NAMES);
    	return dbUtil.executeSELECT(connection, builder.toString());
    }

    @Override
    public void getRecordByUid(Connection con, String uid, Map<String, Object> records) throws SQLException {
        // The uid is bound as the single parameter and is not spliced into the SQL text. The
        // method returns nothing, so results arrive only through the records map passed in.
        String sqltext = DBUtility.getSELECTStatement("streamjob.cluster", COLUMN_NAMES) + " WHERE ClusterUid = ?";

        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, new Object[]{uid});
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public int insert(Connection con, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getINSERTStatement("streamjob.cluster", COLUMN_NAMES);
        PreparedStatement s = null;

        try {
            s = con.prepareStatement(sqltext);

            // Parameter positions 1 to 5 follow COLUMN_NAMES order, which must match the column
            // order of the INSERT text built from the same array.
            s.setString(1, (String) record.get(COLUMN_NAMES[0]));
            s.setString(2, (String) record.get(COLUMN_NAMES[1]));
            s.setString(3, (String) record.get(COLUMN_NAMES[2]));
            // The fourth value must be an Integer. A missing value fails on unboxing with a
            // NullPointerException and another type fails the cast, both before any SQL runs.
            s.setInt(4, (Integer) record.get(COLUMN_NAMES[3]));
            s.setString(5, (String) record.get(COLUMN_NAMES[4]));

            // The row count from executeUpdate is returned to the caller.
            int ret = s.executeUpdate();

            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            // Close errors are reported rather than thrown, so they cannot replace the return
            // value or the exception already propagating.
            if(s != null) {
                try {
                    s.close();
                } catch (SQLException e1) {
                    ErrorReport.report(e1, "close resource failed.");
                }
            }
        }
    }

    @Override
    public void update(Connection con, Map<String, Object> record) throws SQLException {
        // The map keys must be exactly these literal column names. ClusterUID is used only in the
        // WHERE clause, so this update never changes a cluster's uid.
        String sqltext = "UPDATE StreamJob.Cluster SET ClusterName = ?, Description = ?, MaxBrokerInstance = ?, XmlData = ?" +
                " WHERE ClusterUID = ?";
        PreparedStatement s = null;

        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, (String) record.get("ClusterName"));
            s.setString(2, (String) record.get("Description"));
            s.setInt(3, (Integer) record.get("MaxBrokerInstance"));
            s.setString(4, (String) record.get("XmlData"));
            s.setString(5, (String) record.get("ClusterUID"));

            // The affected-row count is discarded, so an update for an unknown uid finishes
            // without any signal.
            s.executeUpdate();
        } catch (SQLException e) {
            throw e;
        } finally {
            if(s != null) {
                try {
                    s.close();
                } catch (SQLException e1) {
                    ErrorReport.report(e1, "close resource failed.");
                }
            }
        }
    }

    @Override
    public int delete(Connection con, String clusterUid) throws SQLException {
        String sqltext = "DELETE FROM StreamJob.Cluster WHERE ClusterUID = ?";
        PreparedStatement s = null;

        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, clusterUid);

            // Returns 0 when no cluster has the given uid.
            int ret = s.executeUpdate();

            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if(s != null) {
                try {
                    s.close();
                } catch (SQLException e1) {
                    ErrorReport.report(e1, "close resource failed.");
                }
            }
        }
    }

    @Override
    public boolean isNameExisting(Connection con, String clusterName) throws SQLException {
        String sqltext = "SELECT 1 FROM StreamJob.Cluster WHERE ClusterName = ?";
        String result = DBUtility.executeSystemFunction(con, sqltext, new Object[]{clusterName});
        // The match test depends only on the returned string ending in "1". A null result, or any
        // string ending otherwise, counts as no match.
        if (result != null && result.endsWith("1")) {
            return true;
        } else {
            return false;
        }
    }

}
