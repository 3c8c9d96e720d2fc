/*
 * Maintains connection categories in the ConnectionCategory table and reports whether
 * connectionrelation still references a category. Writes bind String parameters to a prepared
 * statement on the caller's Connection and return the executeUpdate count. Reads pass the
 * COLUMN_NAMES list to DBUtility.executeSELECT. The three existence checks run SELECT 1 through
 * DBUtility.executeSystemFunction and test the result for a trailing "1".
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBConnectionCategory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Class DBConnectionCategory.
 * Implementation of {@link IDBConnectionCategory}.
 */
public class DBConnectionCategory implements IDBConnectionCategory {

    /**
     * @see IDBConnectionCategory#insert(Connection, Map)
     */
    @Override
    public int insert(Connection con, Map<String, Object> record)
            throws SQLException {
        // Three values are bound by position from COLUMN_NAMES[0] through COLUMN_NAMES[2], so the
        // array order must match the column order of the generated INSERT.
        String sqltext = DBUtility.getINSERTStatement("ConnectionCategory",
                COLUMN_NAMES);
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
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
                    // A failure while closing is ignored so that the row count or the original
                    // SQLException still reaches the caller.
                    s.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * @see IDBConnectionCategory#update(Connection, String, Map)
     */
    @Override
    public int update(Connection con, String uid, Map<String, Object> record)
            throws SQLException {
        // Only the name and description change. The UID for the WHERE clause is passed separately
        // and bound last. Record keys must be spelled ConncategoryName and Description to be
        // picked up.
        String sqltext = "UPDATE connectioncategory SET ConncategoryName = ?, Description = ? WHERE ConncategoryUid = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, (String) record.get("ConncategoryName"));
            s.setString(2, (String) record.get("Description"));
            s.setString(3, uid);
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
     * @see IDBConnectionCategory#delete(Connection, String)
     */
    @Override
    public int delete(Connection con, String uid) throws SQLException {
        // Deletes only the category row. Any connectionrelation rows keyed by this category stay
        // in place, and isReferenceConnection can report whether such rows exist before deleting.
        String sqltext = "DELETE FROM connectioncategory WHERE conncategoryuid = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, uid);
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
     * @see IDBConnectionCategory#getRecord(Connection, String, Map)
     */
    @Override
    public void getRecord(Connection con, String uid, Map<String, Object> record)
            throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("ConnectionCategory",
                COLUMN_NAMES);
        // Narrows the standard column list to the row with a single category UID.
        sqltext += " WHERE ConncategoryUid = ?";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBConnectionCategory#getRecords(Connection, Vector)
     */
    @Override
    public void getRecords(Connection con, Vector<Map<String, Object>> records)
            throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("ConnectionCategory",
                COLUMN_NAMES);
        // Returns all categories, sorted by name.
        sqltext += " ORDER BY ConncategoryName";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBConnectionCategory#isUidExisting(Connection, String)
     */
    @Override
    public boolean isUidExisting(Connection con, String uid)
            throws SQLException {
        String sqltext = "SELECT 1 FROM connectioncategory WHERE conncategoryuid = ?";
        // A result ending in "1" means a matching category row exists. A null result or any other
        // text means none does.
        String result = DBUtility.executeSystemFunction(con, sqltext, uid);
        if (result != null && result.endsWith("1")) {
            return true;
        }
        return false;
    }

    /**
     * @see IDBConnectionCategory#isNameExisting(Connection, String)
     */
    @Override
    public boolean isNameExisting(Connection con, String name)
            throws SQLException {
        String sqltext = "SELECT 1 FROM connectioncategory WHERE conncategoryname = ?";
        // Applies the same check to the category name.
        String result = DBUtility.executeSystemFunction(con, sqltext, name);
        if (result != null && result.endsWith("1")) {
            return true;
        }
        return false;
    }

    /**
     * @see IDBConnectionCategory#isReferenceConnection(Connection, String)
     */
    @Override
    public boolean isReferenceConnection(Connection con, String uid)
            throws SQLException {
        // Returns true when at least one connection is filed under this category, that is, when
        // connectionrelation holds a row with the given conncategoryuid.
        String sqltext = "SELECT 1 FROM connectionrelation WHERE conncategoryuid = ?";
        String result = DBUtility.executeSystemFunction(con, sqltext, uid);
        if (result != null && result.endsWith("1")) {
            return true;
        }
        return false;
    }

}
