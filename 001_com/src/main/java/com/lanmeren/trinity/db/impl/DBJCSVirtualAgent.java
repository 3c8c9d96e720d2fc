/*
 * Reads and deletes rows of the JCSVirtualAgent table over a JDBC Connection supplied by the
 * caller. SQL is built from DBUtility helpers and the interface's COLUMN_NAMES, and every key is
 * bound as a PreparedStatement parameter. Query methods fill collections owned by the caller
 * rather than returning them. Each catch block rethrows the SQLException unchanged, so failures
 * reach the caller as they were raised. getNameByUids expands one placeholder per uid and turns
 * the two-column rows into a map from uid to name.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJCSVirtualAgent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBJCSVirtualAgent implements IDBJCSVirtualAgent {

    /**
     * @see IDBJCSVirtualAgent#getRecords
     */
    public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
        // Create select statement
        String sqltext = DBUtility.getSELECTStatement("JCSVirtualAgent", COLUMN_NAMES);
        // Sorting by VirtualAgentName returns every agent row in name order.
        sqltext = sqltext + " ORDER BY VirtualAgentName";

        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * 根据jobuid 对应的虚拟机uid是否存在，返回计数
     * @param con
     * @param jobuid
     * @return 0 表示对应的虚拟机uid不存在，1表示存在
     * @throws SQLException
     * @see IDBJCSVirtualAgent#getVirtualCountByJobUid
     */
    public int getVirtualCountByJobUid(Connection con, String jobuid) throws SQLException {
        String sqltext = "select virtualagentuid";
        // The left join keeps the job row even when no virtual agent matches its agentuid; in that
        // case virtualagentuid comes back null.
        sqltext += " from job as j left join jcsvirtualagent as a on j.agentuid=a.virtualagentuid where j.jobuid= ?";
        sqltext = sqltext + " ORDER BY VirtualAgentName";
        String vagentuid = "";
        try {
            vagentuid = DBUtility.executeSystemFunction(con, sqltext, jobuid);
        } catch (SQLException e) {
            throw e;
        }

        int counts = 0;
        // Only a non-null, non-empty value counts as an existing virtual agent. A job whose agent
        // has no JCSVirtualAgent row therefore yields 0.
        if (vagentuid != null && !vagentuid.equals("")) {
            counts = 1;
        }

        return counts;
    }

    /**
     * @see IDBJCSVirtualAgent#getRecord
     */
    public void getRecord(Connection con, String agentUid, Map<String, Object> records) throws SQLException {
        // Create select statement
        String sqltext = DBUtility.getSELECTStatement("JCSVirtualAgent", COLUMN_NAMES);
        // Filters on VirtualAgentUID and fills the caller's single map rather than a list of rows.
        sqltext = sqltext + " WHERE VirtualAgentUID = ?";

        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, agentUid);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Same lookup as getRecord, but it filters on VirtualAgentName and binds the name as the
     * parameter.
     */
    public void getRecordByName(Connection con, String name, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("JCSVirtualAgent", COLUMN_NAMES);
        sqltext += " WHERE VirtualAgentName = ?";

        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, name);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBJCSVirtualAgent#delete
     */
    public int delete(Connection con, String agentUid) throws SQLException {
        String sqltext = "DELETE FROM JCSVirtualAgent WHERE VirtualAgentUID = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, agentUid);
            // Returns the JDBC update count, which is 0 when no row had this uid. The finally
            // block closes the statement on every path. A failure to close is only reported, so it
            // cannot replace the delete's result or exception.
            int ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null)
                try {
                    s.close();
                } catch (SQLException e) {
                    ErrorReport.report(e, "close resource failed.");
                }
        }
    }

    private static final List<String> uidList = null;

    /**
     * Description:拿到特定虚拟机集的名字
     * 
     * @param con
     * @param uidList
     * @param records
     * @throws SQLException
     */
    @Override
    public void getNameByUids(Connection con, List<String> uidList, Map<String, String> records) throws SQLException {
        // Create select statement
        if (uidList == null || uidList.size() == 0)
            return;
        // Builds one "?" placeholder per uid. For example, three uids give "? ,? ,? ," before the
        // trailing comma is dropped.
        String uids = "";
        for (String uid : uidList) {
            uids += "? ,";
        }

        // For a non-empty list the loop always ends with a comma, so this removes the last
        // character and leaves "? ,? ,? " for the IN clause.
        if (uids.length() > 0 && uids.toString().lastIndexOf(',') != -1) {
            uids = uids.substring(0, uids.length() - 1);
        }

        String sqltext = "SELECT virtualagentuid, virtualagentname ";
        sqltext += " FROM JCSVirtualAgent WHERE virtualagentuid IN ( " + uids + " )";

        try {
            String[] columns = new String[2];
            columns[0] = "virtualagentuid";
            columns[1] = "virtualagentname";

            Vector<Map<String, Object>> result = new Vector<Map<String, Object>>();
            // The uid list supplies the values for the placeholders built above, one per element.
            DBUtility.executeSELECT(con, sqltext, columns, result, uidList);

            for (Map<String, Object> map : result) {
                // Rows are keyed by uid with the agent name as the value. Uids with no matching
                // row are absent from the map, and a repeated uid ends up as a single entry.
                records.put((String) map.get(columns[0]), (String) map.get(columns[1]));
            }
        } catch (SQLException e) {
            throw e;
        }
    }
}
