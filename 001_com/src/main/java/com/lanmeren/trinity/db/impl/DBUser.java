/*
 * Reads and deletes TrinityUser rows through JDBC. Lookups build a SELECT over COLUMN_NAMES with
 * DBUtility and append a WHERE or ORDER BY clause with ? placeholders. DBUtility.executeSELECT
 * then binds the arguments and fills either a caller's Vector of row maps or a single record map.
 * The uid-list lookups first build one placeholder per uid and pass the list itself as the bind
 * values, so list order and placeholder order line up. delete prepares its own statement and
 * closes it in finally.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBUser implements IDBUser {
    @Override
    public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("TrinityUser", COLUMN_NAMES);
        sqltext += " order by UserID";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public void getRecords(Connection con, String userid, Vector<Map<String, Object>> records)
            throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("TrinityUser", COLUMN_NAMES);
        // Matches on UserID rather than UserUID, and every matching row is added to records.
        sqltext += " WHERE UserID = ?";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records,
                    new Object[] { userid });
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public String getUserIDbyUID(Connection con, String useruid) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("TrinityUser", COLUMN_NAMES);
        sqltext += " WHERE UserUID = ?";
        // record starts empty, so UserID comes back null unless executeSELECT stored a value for
        // it.
        Map<String, Object> record = new HashMap<String, Object>();
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record,
                    new Object[] { useruid });
            String userid = (String) record.get("UserID");
            return userid;
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public String getUserNamebyUID(Connection con, String useruid) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("TrinityUser", COLUMN_NAMES);
        sqltext += " WHERE UserUID = ?";
        Map<String, Object> record = new HashMap<String, Object>();
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record,
                    new Object[] { useruid });
            // The result is null if no UserName was put into record.
            String username = (String) record.get("UserName");
            return username;
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public void getRecordsByUidList(Connection con, List<String> uidList,
            Vector<Map<String, Object>> records) throws SQLException {
        // A null or empty list returns at once, leaving records untouched and never building an
        // empty IN () list.
        if (uidList == null || uidList.size() == 0)
            return;
        // one placeholder per uid
        String uids = "";
        // For three uids the loop builds "?,?,?," and the trailing comma is cut below, giving
        // "?,?,?".
        for (String uid : uidList) {
            uids += "?,";
        }
        if (uids.length() > 0 && uids.lastIndexOf(",") != -1) {
            uids = uids.substring(0, uids.length() - 1);
        }

        String sqltext = DBUtility.getSELECTStatement("TrinityUser", COLUMN_NAMES);
        sqltext += " WHERE UserUID in (" + uids + ")";
        try {
            // uidList supplies the bind values in list order, one per placeholder.
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records,
                    uidList);
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public void getUserIdByUidList(Connection con, List<String> uidList,
            Map<String, String> records) throws SQLException {
        // Same guard as above; entries already in the caller's map stay as they were.
        if (uidList == null || uidList.size() == 0)
            return;
        // one placeholder per uid
        String uids = "";
        for (String uid : uidList) {
            uids += "?,";
        }
        if (uids.length() > 0 && uids.lastIndexOf(",") != -1) {
            uids = uids.substring(0, uids.length() - 1);
        }
        // Only the two columns needed for the map are selected, under lowercase names that are
        // read back below with the same strings.
        String sqltext = "SELECT useruid, userid  FROM TrinityUser WHERE useruid IN ("
                + uids + ")";
        try {
            String[] columns = { "useruid", "userid" };
            Vector<Map<String, Object>> result = new Vector<Map<String, Object>>();
            DBUtility.executeSELECT(con, sqltext, columns, result, uidList);
            for (Map<String, Object> map : result) {
                String key = (String) map.get(columns[0]);
                String value = (String) map.get(columns[1]);
                // Keys and values are stored trimmed, so callers must look up trimmed uids. Both
                // columns need non-null values for trim, and a repeated key keeps the last row's
                // value.
                records.put(key.trim(), value.trim());
            }
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public void getRecord(Connection con, String uid, Map<String, Object> record)
            throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("TrinityUser", COLUMN_NAMES);
        sqltext += " WHERE UserUID = ?";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record,
                    new Object[] { uid });
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public void getRecordByUserID(Connection con, String userID,
            Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("TrinityUser", COLUMN_NAMES);
        sqltext += " WHERE UserID = ?";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record,
                    new Object[] { userID });
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public int delete(Connection con, String useruid) throws SQLException {
        String sqltext = "DELETE FROM TrinityUser WHERE UserUID = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, useruid);
            // The count from executeUpdate is 0 when no user had that uid.
            int ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    // A close failure is reported, not thrown, so it cannot replace the returned
                    // count or an exception already in flight.
                    ErrorReport.report(e, "close resource failed.");
                }
            }
        }
    }
}
