/*
 * Keeps versioned copies of job alert settings in JobAlertVersion, keyed by JobVersionUID, through
 * the caller's Connection. Reads fill a map owned by the caller, and inserts bind the record by
 * COLUMN_NAMES position. The delete removes every alert row for one job version. Statements are
 * closed in finally blocks, and close failures are only reported.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobAlertVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

public class DBJobAlertVersion implements IDBJobAlertVersion {
    /**
     * @see IDBJobAlertVersion#getRecord
     */
    public void getRecord(Connection con, String jobversionuid, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("JobAlertVersion", COLUMN_NAMES);
        sqltext = sqltext + " WHERE jobversionuid = ?";

        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobversionuid);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBJobAlertVersion#insert
     */
    public int insert(Connection con, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getINSERTStatement("JobAlertVersion", COLUMN_NAMES);
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, (String) record.get(COLUMN_NAMES[0]));
            s.setString(2, (String) record.get(COLUMN_NAMES[1]));
            s.setString(3, (String) record.get(COLUMN_NAMES[2]));
            s.setString(4, (String) record.get(COLUMN_NAMES[3]));
            s.setString(5, (String) record.get(COLUMN_NAMES[4]));
            // Six parameters are bound in COLUMN_NAMES order: the first five as strings and the
            // sixth converted from its string form to an int. A null or non-numeric sixth value
            // throws NumberFormatException before the update runs.
            s.setInt(6, Integer.valueOf(record.get(COLUMN_NAMES[5]) + ""));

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

    @Override
    public void deleteByJobVersionUid(Connection con, String jobVerUid) throws SQLException {
        String sqltext = "DELETE FROM JobAlertVersion WHERE JobVersionUID = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, jobVerUid);
            // The update count is discarded, so the caller cannot tell whether any row existed for
            // this version.
            s.executeUpdate();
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
