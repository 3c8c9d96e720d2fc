/*
 * Keeps UserPersonalSetting rows, which are found and deleted by the pair UserUID and ConfigName
 * or by UserUID alone. Reads go through DBUtility, into one record map for a pair or into a vector
 * for all of a user's settings. Inserts bind three String values from COLUMN_NAMES[0] to [2], and
 * the vector insert repeats the single insert for each record. None of the write methods return a
 * row count, and each closes its statement in finally.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBUserPersonalSetting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBUserPersonalSetting implements IDBUserPersonalSetting {
    @Override
    public void deleteByUserUid(Connection con, String useruid) throws SQLException {
        String sqltext = "DELETE FROM UserPersonalSetting WHERE UserUID = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, useruid);
            // The update count is discarded, so callers cannot tell whether any row was removed.
            s.executeUpdate();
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
    public void getRecordsByPK(Connection con, String useruid, String configName, Map<String, Object> record)
            throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("UserPersonalSetting", COLUMN_NAMES);
        sqltext += " WHERE UserUID = ? AND ConfigName = ?";
        try {
            // Bind values follow placeholder order: useruid first, then configName.
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, new Object[] { useruid, configName });
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public void getRecordsByUserUid(Connection con, String useruid, Vector<Map<String, Object>> records) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("UserPersonalSetting", COLUMN_NAMES);
        sqltext += " WHERE UserUID = ?";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, new Object[] { useruid });
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public void insert(Connection con, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getINSERTStatement("UserPersonalSetting", COLUMN_NAMES);
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            // Bind positions must match the column order of the INSERT text built from
            // COLUMN_NAMES.
            s.setString(1, (String) record.get(COLUMN_NAMES[0]));
            s.setString(2, (String) record.get(COLUMN_NAMES[1]));
            s.setString(3, (String) record.get(COLUMN_NAMES[2]));
            s.executeUpdate();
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
    public void insert(Connection con, Vector<Map<String, Object>> records) throws SQLException {
        // Each record runs as its own statement; a failure stops the loop and leaves rows inserted
        // before it unless the caller rolls back, and an empty vector does nothing.
        for (Map<String, Object> record : records) {
            insert(con, record);
        }
    }

    @Override
    public void deleteByPK(Connection con, String useruid, String configname) throws SQLException {
        // Removes only the one setting named by configname, while deleteByUserUid clears all of
        // that user's settings.
        String sqltext = "DELETE FROM UserPersonalSetting WHERE UserUID = ? AND ConfigName = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, useruid);
            s.setString(2, configname);
            s.executeUpdate();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    // The close failure is reported, not thrown, so an exception from
                    // executeUpdate still reaches the caller.
                    ErrorReport.report(e, "close resource failed.");
                }
            }
        }
    }
}
