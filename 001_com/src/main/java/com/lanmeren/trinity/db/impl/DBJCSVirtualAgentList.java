/*
 * Reads and deletes the member rows of one virtual agent in JCSVirtualAgentList, using the
 * caller's Connection and binding the virtual agent uid as a parameter. Reads fill a Vector owned
 * by the caller, and SQLExceptions pass through unchanged.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJCSVirtualAgentList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBJCSVirtualAgentList implements IDBJCSVirtualAgentList {

    /**
     * @see IDBJCSVirtualAgentList#getRecordsByVAUid
     */
    public void getRecordsByVAUid(Connection con, String vAgentUid, Vector<Map<String, Object>> records)
            throws SQLException {
        // Create select statement
        String sqltext = DBUtility.getSELECTStatement("JCSVirtualAgentList", COLUMN_NAMES);
        // Ordering by Seq returns one virtual agent's members in their stored sequence.
        sqltext = sqltext + " WHERE VirtualAgentUID = ? ORDER BY Seq";

        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, vAgentUid);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBJCSVirtualAgentList#deleteByVAgentUid
     */
    public int deleteByVAgentUid(Connection con, String vAgentUid) throws SQLException {
        String sqltext = "DELETE FROM JCSVirtualAgentList WHERE VirtualAgentUID = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, vAgentUid);
            int ret = s.executeUpdate();
            // Removes every member row of the virtual agent in one statement. The returned count
            // is the number of rows removed, or 0 if there were none.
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
}
