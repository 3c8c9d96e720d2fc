/*
 * Maintains the streamjob.clusterlist table, which links a cluster uid to broker uids. It also
 * reads broker details for one cluster by joining that table with the Broker and Cluster tables.
 * Every method works on the caller's Connection and leaves transactions to the caller. If a
 * list-based insert or delete fails partway, whether the earlier rows stay depends on the caller's
 * commit settings. The class is marked @Deprecated.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.lib.db.IDBStreamClusterList;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@Deprecated
public class DBStreamClusterList implements IDBStreamClusterList {
	
    @Autowired
    private StreamDBUtil dbUtil;

    @Override
    public List<Map<String, Object>> getRecords(Connection connection) throws SQLException {
    	StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.clusterlist", COLUMN_NAMES);
    	return dbUtil.executeSELECT(connection, builder.toString());
    }

    @Override
    public List<Map<String, Object>> getBrokersByCluster(Connection connection, String clusterUid) throws SQLException {
    	
    	// LEFT JOINs keep each link row even when its broker or cluster row is missing, and the
    	// absent side's columns then come back as SQL NULL. ClusterUID is read from C, not A, so
    	// it is null when the cluster row is gone even though A matched. Rows are sorted by broker
    	// name.
    	String sqltext = "SELECT " +
                "A.BrokerUID, B.BrokerName, B.Description, B.Activate, B.Protocol, B.BrokerIP, B.BrokerPort, B.ExtendAttr, " +
                "C.ClusterUID " +
                "FROM StreamJob.ClusterList A LEFT JOIN StreamJob.Broker B ON A.BrokerUID = B.BrokerUID LEFT JOIN StreamJob.Cluster C ON A.ClusterUID = C.ClusterUID " +
                "WHERE A.ClusterUID = ? ORDER BY B.BrokerName";
    	
        PreparedStatement s = null;
        ResultSet r = null;
        
        try {
            s = connection.prepareStatement(sqltext);
            s.setString(1, clusterUid);

            r = s.executeQuery();

            Map<String, Object> data;
            List<Map<String, Object>> records = new ArrayList<>();

            while (r.next()) {
                data = new HashMap<>();

                // Columns are read by position 1 to 9 in the order of the SELECT list, so any
                // change to that list needs matching index changes here.
                data.put("BrokerUID", r.getString(1));
                data.put("BrokerName", r.getString(2));
                data.put("Description", r.getString(3));
                data.put("Activate", r.getString(4));
                data.put("Protocol", r.getString(5));
                data.put("BrokerIP", r.getString(6));
                // getInt yields 0 for SQL NULL, so a link whose broker row is missing gets
                // BrokerPort 0 rather than null.
                data.put("BrokerPort", r.getInt(7));
                data.put("ExtendAttr", r.getString(8));
                data.put("ClusterUID", r.getString(9));

                records.add(data);
            }

            // A cluster with no link rows gives an empty list, not null.
            return records;
        } catch (SQLException e) {
            throw e;
        } finally {
            // Under JDBC rules, closing the statement also closes its ResultSet.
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
    public void insert(Connection con, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getINSERTStatement("streamjob.clusterlist", COLUMN_NAMES);
        PreparedStatement s = null;

        try {
            s = con.prepareStatement(sqltext);

            // The two values are bound in COLUMN_NAMES order, so the map must hold entries under
            // both of those column names.
            s.setString(1, (String) record.get(COLUMN_NAMES[0]));
            s.setString(2, (String) record.get(COLUMN_NAMES[1]));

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
    public void insertByBrokerUidList(Connection con, String clusterUid, List<String> brokerUidList) throws SQLException {
        String sqltext = DBUtility.getINSERTStatement("streamjob.clusterlist", COLUMN_NAMES);
        PreparedStatement s = null;

        try {
            for (String brokeruid: brokerUidList) {
                // The statement is prepared lazily on the first element, so an empty list runs no
                // SQL. One statement is reused and rebound on each pass: three broker uids give
                // three executeUpdate calls that all carry the same clusterUid.
                if (s == null) s = con.prepareStatement(sqltext);
                // This binding assumes COLUMN_NAMES[0] is the cluster uid column and
                // COLUMN_NAMES[1] the broker uid column, the same order used by insert. A broker
                // uid repeated in the list is inserted twice, and the outcome then depends on the
                // table's keys.
                s.setString(1, clusterUid);
                s.setString(2, brokeruid);
                s.executeUpdate();
            }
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
    public void deleteByCluster(Connection con, String clusterUid) throws SQLException {
        // Removes every broker link of the cluster in one statement, and a cluster with no links
        // is not an error.
        String sqltext = "DELETE FROM StreamJob.ClusterList WHERE ClusterUID = ?";
        PreparedStatement s = null;

        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, clusterUid);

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
    public void deleteByBrokerUidList(Connection con, String clusterUid, List<String> brokerUidList) throws SQLException {
        String sqltext = "DELETE FROM StreamJob.ClusterList WHERE ClusterUID = ? AND BrokerUid = ?";
        PreparedStatement s = null;

        try {
            for (String brokeruid: brokerUidList) {
                // Uses the same lazy, reused statement as insertByBrokerUidList. A pair with no
                // matching row deletes nothing and raises no error.
                if (s == null) s = con.prepareStatement(sqltext);

                s.setString(1, clusterUid);
                s.setString(2, brokeruid);

                s.executeUpdate();
            }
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
}
