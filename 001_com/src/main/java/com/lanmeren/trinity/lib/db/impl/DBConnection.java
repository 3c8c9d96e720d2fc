/*
 * Stores and queries connection definitions in the Connection table; each has a UID, name,
 * description, type code and XML payload. Insert, update and delete bind String parameters to a
 * prepared statement and return the executeUpdate count. Single-value reads go through
 * DBUtility.executeSystemFunction, and row reads go through DBUtility.executeSELECT, which fills a
 * Map or Vector supplied by the caller. getRecordsByCategoryUid alone walks its own ResultSet,
 * joining through connectionrelation to find the connections filed under a category. The caller's
 * Connection is never closed here.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Class DBConnection.
 * Implementation of {@link IDBConnection}.
 */
public class DBConnection implements IDBConnection {

    /**
     * @see IDBConnection#insert(Connection, Map)
     */
    @Override
    public int insert(Connection con, Map<String, Object> record)
            throws SQLException {
        // Five values are bound by position from COLUMN_NAMES[0] through COLUMN_NAMES[4], so that
        // array's order must match the column order of the generated INSERT.
        String sqltext = DBUtility.getINSERTStatement("Connection",
                COLUMN_NAMES);
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, (String) record.get(COLUMN_NAMES[0]));
            s.setString(2, (String) record.get(COLUMN_NAMES[1]));
            s.setString(3, (String) record.get(COLUMN_NAMES[2]));
            s.setString(4, (String) record.get(COLUMN_NAMES[3]));
            s.setString(5, (String) record.get(COLUMN_NAMES[4]));
            int ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    // A failure while closing is swallowed so it cannot mask the row count or the
                    // original SQLException.
                    s.close();
                } catch (SQLException e) {
                }
            }
        }
    }
    
    /**
     * @see IDBConnection#update(Connection, String, Map)
     */
    @Override
    public int update(Connection con, String conuid, Map<String, Object> record)
            throws SQLException {
        // Rewrites name, description, type and XML together. Record keys are read with these exact
        // capitalised names; a missing key yields null, which setString sends as SQL NULL. The UID
        // is bound last because it fills the WHERE placeholder.
        String sqltext = "UPDATE connection SET connectionname = ? , description = ?,  connectiontype = ? , xmldata = ? WHERE connectionuid = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, (String) record.get("ConnectionName"));
            s.setString(2, (String) record.get("Description"));
            s.setString(3, (String) record.get("ConnectionType"));
            s.setString(4, (String) record.get("XMLData"));
            s.setString(5, conuid);
            int ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * @see IDBConnection#delete(Connection, String)
     */
    @Override
    public int delete(Connection con, String conuid) throws SQLException {
        // Only the Connection row is removed here. Rows in connectionrelation that point to this
        // UID are left in place; DBConnectionRelation.deleteByConnectionUid removes those.
        String sqltext = "DELETE FROM connection WHERE connectionuid = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, conuid);
            int ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * @see IDBConnection#getRecord(Connection, String, Map)
     */
    @Override
    public void getRecord(Connection con, String uid, Map<String, Object> record)
            throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("Connection",
                COLUMN_NAMES);
        // Narrows the standard column list to the row with a single UID.
        sqltext += " WHERE ConnectionUID = ?";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBConnection#getJDBCRecord(Connection, String, Map)
     */
    @Override
    public void getJDBCRecord(Connection con, String uid,
            Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("Connection",
                COLUMN_NAMES);
        // A row matches only when the UID also carries the type code "J", so a UID stored under
        // any other type matches nothing.
        sqltext += " WHERE ConnectionUID = ? and ConnectionType = ?";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid,
                    "J");
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBConnection#getRecordByName(Connection, String, Map)
     */
    @Override
    public void getRecordByName(Connection con, String name,
            Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("Connection",
                COLUMN_NAMES);
        // Filters on ConnectionName instead of the UID; isNameExisting applies the same filter as
        // a yes/no check.
        sqltext += " WHERE ConnectionName = ?";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, name);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBConnection#getRecordsByType(Connection, String, Vector)
     */
    @Override
    public void getRecordsByType(Connection con, String type,
            Vector<Map<String, Object>> records) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("Connection",
                COLUMN_NAMES);
        // Returns all connections of one type, sorted by name, so the Vector fills in alphabetical
        // order.
        sqltext += " WHERE ConnectionType = ? ORDER BY ConnectionName";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, type);
        } catch (SQLException e) {
            throw e;
        }
    }
    
    /**
     * @see IDBConnection#getRecordsByCategoryUid(Connection, String, Vector)
     */
    @Override
    public void getRecordsByCategoryUid(Connection con, String categoryUid,
            Vector<Map<String, Object>> records) throws SQLException {
        // Joins connection to connectionrelation and keeps the connections filed under
        // categoryUid, sorted by name. The order of the SELECT list fixes the column indexes read
        // below, from 1 for ConnectionUID to 5 for XMLData.
        String sqltext = "select c.ConnectionUID, c.ConnectionName, c.Description, c.ConnectionType, c.XMLData "
                + " from connection c, connectionrelation cr where c.connectionuid = cr.connectionuid and cr.conncategoryuid = ? "
                + "ORDER BY c.connectionname";
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, categoryUid);
            r = s.executeQuery();
            if (r != null) {
                while (r.next()) {
                    // Creates a new Map for each row, keyed with the same names the other read
                    // methods use. Each Map is appended, so entries already in records stay ahead
                    // of the new ones.
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("ConnectionUID", r.getString(1));
                    data.put("ConnectionName", r.getString(2));
                    data.put("Description", r.getString(3));
                    data.put("ConnectionType", r.getString(4));
                    data.put("XMLData", r.getString(5));
                    records.add(data);
                }
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    // Under JDBC, closing the statement also closes ResultSet r, so r needs no
                    // separate close.
                    s.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * @see IDBConnection#getRecords(Connection, Vector)
     */
    @Override
    public void getRecords(Connection con, Vector<Map<String, Object>> records)
            throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("Connection",
                COLUMN_NAMES);
        // Returns every connection, ordered by name.
        sqltext += " ORDER BY ConnectionName";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBConnection#getType(Connection, String)
     */
    @Override
    public String getType(Connection con, String uid) throws SQLException {
        String sqltext = "SELECT connectiontype FROM Connection WHERE ConnectionUID = ?";
        try {
            // Returns the single selected value as a String. getName and getXmldata follow the
            // same pattern for their own columns.
            return DBUtility.executeSystemFunction(con, sqltext, uid);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBConnection#getName(Connection, String)
     */
    @Override
    public String getName(Connection con, String uid) throws SQLException {
        String sqltext = "SELECT ConnectionName FROM Connection WHERE ConnectionUID = ?";
        try {
            return DBUtility.executeSystemFunction(con, sqltext, uid);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBConnection#getXmldata(Connection, String)
     */
    @Override
    public String getXmldata(Connection con, String uid) throws SQLException {
        String sqltext = "SELECT xmldata FROM Connection WHERE ConnectionUID = ?";
        try {
            return DBUtility.executeSystemFunction(con, sqltext, uid);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBConnection#isUidExisting(Connection, String)
     */
    @Override
    public boolean isUidExisting(Connection con, String uid)
            throws SQLException {
        String sqltext = "SELECT 1 FROM connection WHERE connectionuid = ?";
        // SELECT 1 yields text ending in "1" when the UID exists. A null result or any other text
        // means it does not.
        String result = DBUtility.executeSystemFunction(con, sqltext, uid);
        if (result != null && result.endsWith("1")) {
            return true;
        }
        return false;
    }

    /**
     * @see IDBConnection#isNameExisting(Connection, String)
     */
    @Override
    public boolean isNameExisting(Connection con, String name)
            throws SQLException {
        String sqltext = "SELECT 1 FROM connection WHERE connectionname = ?";
        // Applies the same existence test to connectionname.
        String result = DBUtility.executeSystemFunction(con, sqltext, name);
        if (result != null && result.endsWith("1")) {
            return true;
        }
        return false;
    }

    /**
     * @see IDBConnection#isUidAndTypeExisting(Connection, String, String)
     */
    @Override
    public boolean isUidAndTypeExisting(Connection con, String uid, String type)
            throws SQLException {
        String sqltext = "SELECT 1 FROM connection WHERE ConnectionUID = ? And ConnectionType = ?";
        // Both the UID and the given type code must hold on the same row for this to return true.
        String result = DBUtility.executeSystemFunction(con, sqltext, uid, type);
        if (result != null && result.endsWith("1")) {
            return true;
        }
        return false;
    }

}
