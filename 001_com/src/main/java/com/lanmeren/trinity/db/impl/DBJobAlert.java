/*
 * Stores one alert configuration per job in the JobAlert table, keyed by JobUID, through a
 * Connection supplied by the caller. Inserts bind values by COLUMN_NAMES position, while updates
 * name their columns directly. duplicate chains getRecord and insert to copy one job's alert under
 * another job uid. Each statement is closed in a finally block, and close failures are reported
 * through ErrorReport rather than thrown.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobAlert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DBJobAlert implements IDBJobAlert {
    /**
     * @see IDBJobAlert#delete
     */
    public int delete(Connection con, String jobuid) throws SQLException {
        String sqltext = "DELETE FROM JobAlert WHERE JobUID = ? ";

        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, jobuid);

            // Returns the number of alert rows removed for the job, or 0 when it had none.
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

    /**
     * @see IDBJobAlert#getRecord
     */
    public void getRecord(Connection con, String jobuid, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("JobAlert", COLUMN_NAMES);
        sqltext = sqltext + " WHERE jobuid = ?";

        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobuid);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBJobAlert#getRecords
     */
    public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("JobAlert", COLUMN_NAMES);

        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBJobAlert#insert
     */
    public int insert(Connection con, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getINSERTStatement("JobAlert", COLUMN_NAMES);
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            // Parameters are bound in COLUMN_NAMES order, the same array getINSERTStatement used
            // to list the columns. The first four entries are bound as strings and the fifth as an
            // integer.
            s.setString(1, (String) record.get(COLUMN_NAMES[0]));
            s.setString(2, (String) record.get(COLUMN_NAMES[1]));
            s.setString(3, (String) record.get(COLUMN_NAMES[2]));
            s.setString(4, (String) record.get(COLUMN_NAMES[3]));
            // Converting through a string accepts the value whether the map holds an Integer or a
            // numeric String. A missing value becomes "null", and Integer.valueOf then throws
            // NumberFormatException.
            s.setInt(5, Integer.valueOf(record.get(COLUMN_NAMES[4]) + ""));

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

    /**
     * @see IDBJobAlert#update
     */
    public int update(Connection con, Map<String, Object> record) throws SQLException {
        String sqltext = "UPDATE JobAlert";
        sqltext += " SET CheckMode = ?, StartinTime = ?, FinishinTime = ?, AvgTime = ? ";
        sqltext += " WHERE JobUID = ? ";

        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            // Values are read by literal column name here, not through COLUMN_NAMES. AvgTime gets
            // the same string-to-int conversion as in insert, and JobUID only selects the row.
            s.setString(1, (String) record.get("CheckMode"));
            s.setString(2, (String) record.get("StartinTime"));
            s.setString(3, (String) record.get("FinishinTime"));
            s.setInt(4, Integer.valueOf(record.get("AvgTime") + ""));
            s.setString(5, (String) record.get("JobUID"));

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

    /**
     * @see IDBJobAlert#duplicate
     */
    public void duplicate(Connection con, String oldjobuid, String newjobuid) throws SQLException {
        Map<String, Object> record = new HashMap<String, Object>();
        // The old job's alert is read into a fresh map. An empty map afterwards is taken to mean
        // the old job has no alert, and nothing is inserted.
        getRecord(con, oldjobuid, record);
        if (record.size() != 0) {
            // modify job uid
            record.put("JobUID", newjobuid);
            // Every other value is copied as it was read from the old row, so only the job uid
            // differs in the new row.
            insert(con, record);
        }
    }
}
