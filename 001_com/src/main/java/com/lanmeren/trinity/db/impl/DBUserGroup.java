/*
 * Reads and writes UserGroup rows. Reads go through DBUtility, which builds a SELECT over
 * COLUMN_NAMES and fills either one record map, found by GroupUID or GroupName, or a vector sorted
 * by GroupName. Writes prepare their own statements and bind String values taken from the caller's
 * map. They return executeUpdate's affected-row count and close the statement in finally,
 * reporting a close failure through ErrorReport.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBUserGroup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBUserGroup implements IDBUserGroup {
    @Override
    public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("UserGroup", COLUMN_NAMES);
        sqltext += " WHERE GroupUID = ?";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, new Object[] { uid });
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("UserGroup", COLUMN_NAMES);
        // Sorting by name gives callers groups in alphabetical order rather than in storage order.
        sqltext += " ORDER BY GroupName";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public int insert(Connection con, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getINSERTStatement("UserGroup", COLUMN_NAMES);
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            // Positions 1 to 3 take COLUMN_NAMES[0] to [2], so the INSERT text must list those
            // columns in that same order.
            s.setString(1, (String) record.get(COLUMN_NAMES[0]));
            s.setString(2, (String) record.get(COLUMN_NAMES[1]));
            s.setString(3, (String) record.get(COLUMN_NAMES[2]));
            int ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    ErrorReport.report(e, "close resource failed.");
                }
            }
        }
    }

    @Override
    public int update(Connection con, Map<String, Object> record) throws SQLException {
        // GroupUID only selects the row and is never changed; GroupName and Description are both
        // overwritten from record.
        String sqltext = "UPDATE UserGroup SET GroupName = ?, Description = ? WHERE GroupUID = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, (String) record.get("GroupName"));
            s.setString(2, (String) record.get("Description"));
            s.setString(3, (String) record.get("GroupUID"));
            // The count is the number of rows changed, 0 when no group has that GroupUID.
            int ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    ErrorReport.report(e, "close resource failed.");
                }
            }
        }
    }

    @Override
    public int delete(Connection con, String groupuid) throws SQLException {
        String sqltext = "DELETE FROM UserGroup WHERE GroupUID = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, groupuid);
            // The count is 0 when no group had that GroupUID.
            int ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    ErrorReport.report(e, "close resource failed.");
                }
            }
        }
    }

    @Override
    public void getRecordByName(Connection con, String name, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("UserGroup", COLUMN_NAMES);
        // Same single-record fill as getRecord, but matched on GroupName instead of GroupUID.
        sqltext += " WHERE GroupName = ?";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, new Object[] { name });
        } catch (SQLException e) {
            throw e;
        }
    }

}
