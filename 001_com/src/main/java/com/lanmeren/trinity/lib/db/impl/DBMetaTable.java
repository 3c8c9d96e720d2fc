/*
 * Reads and writes rows of the MetaTable table over a caller-supplied JDBC connection, adjusting
 * to whether that table has an updatetime column. insert and update first call
 * checkUpdateTimeExisting, which runs a throwaway query against the column. Only when the column
 * is found do they add it to the statement, filled with the string from selectNow: the database
 * clock cut to 19 characters. The read methods build SELECT text with DBUtility and let
 * DBUtility.executeSELECT bind the parameters and fill the caller's map or vector. The connection
 * belongs to the caller; the methods here close only the statements they create themselves.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBMetaTable;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBMetaTable extends com.lanmeren.trinity.db.impl.DBMetaTable implements IDBMetaTable {

    @Override
    public int insert(java.sql.Connection con, Map<String, Object> record) throws SQLException {
        // The check runs on every insert, so each insert costs one extra query, plus a second one
        // for selectNow when the column exists.
        boolean flag = checkUpdateTimeExisting(con);
        // Both statement shapes share the first seven placeholders, so the bindings below work for
        // either; only the eighth, the update time, depends on flag.
        String sqltext = DBUtility.getINSERTStatement("MetaTable", COLUMN_NAMES_WITHOUT_UPDATE_TIME);
        if (flag) {
            sqltext = DBUtility.getINSERTStatement("MetaTable", COLUMN_NAMES);
        }

        java.sql.PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, (String) record.get(COLUMN_NAMES_WITHOUT_UPDATE_TIME[0]));
            s.setString(2, (String) record.get(COLUMN_NAMES_WITHOUT_UPDATE_TIME[1]));
            s.setString(3, (String) record.get(COLUMN_NAMES_WITHOUT_UPDATE_TIME[2]));
            s.setString(4, (String) record.get(COLUMN_NAMES_WITHOUT_UPDATE_TIME[3]));
            s.setString(5, (String) record.get(COLUMN_NAMES_WITHOUT_UPDATE_TIME[4]));
            // A missing VersionNumber entry fails here with a NullPointerException from unboxing,
            // and a non-Integer value with a ClassCastException, before anything is sent.
            s.setInt(6, (Integer) record.get(COLUMN_NAMES_WITHOUT_UPDATE_TIME[5]));
            s.setString(7, (String) record.get(COLUMN_NAMES_WITHOUT_UPDATE_TIME[6]));

            if (flag) {
                // The time comes from the database server rather than the JVM, so updatetime
                // follows the server clock.
                String time = selectNow(con);
                s.setString(8, time);
            }

            int ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException ignored) {
                }
            }
        }
    }

    @Override
    public void update(java.sql.Connection con, String uid, Map<String, Object> record) throws SQLException {

        boolean flag = checkUpdateTimeExisting(con);
        // Columns are written by position; updatetime, when present, sits between XMLData and the
        // WHERE clause, which is why the uid moves from placeholder 6 to 7 below.
        String sqltext = "UPDATE MetaTable SET MetaTableName = ?, Description = ?, TableType = ?, VersionNumber = ?, XMLData = ?";
        if (flag) {
            sqltext += ", updatetime = ?";
        }

        sqltext += " WHERE MetaTableUID = ?";

        java.sql.PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, (String) record.get("MetaTableName")); // MetaTableName
            s.setString(2, (String) record.get("Description")); // Description
            s.setString(3, (String) record.get("TableType")); // TableType
            s.setInt(4, (Integer) record.get("VersionNumber")); // VersionNumber
            s.setString(5, (String) record.get("XMLData")); // XMLData

            // With updatetime the placeholders are 1 to 5 for data, 6 for the time and 7 for the
            // uid; without it, 1 to 5 for data and 6 for the uid.
            if (flag) {
                String time = selectNow(con);
                s.setString(6, time);
                s.setString(7, uid);
            } else {
                s.setString(6, uid);
            }

            int rowsAffected = s.executeUpdate();
            // A zero count means no row has that MetaTableUID; this is reported as the unchecked
            // JCSRuntimeException, not as SQLException, so a caller catching only SQLException
            // will not see it.
            if (rowsAffected == 0)
                throw new JCSRuntimeException("Entity does not exist!");
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException ignored) {
                }
            }
        }
    }

    @Override
    public void getRecordsByUpdateTime(java.sql.Connection con, String sDateTime, String eDateTime, Vector<Map<String, Object>> records) throws SQLException {
        // The WHERE clause names UpdateTime directly, so this query needs that column to exist.
        String sqltext = DBUtility.getSELECTStatement("MetaTable", COLUMN_NAMES);
        sqltext = sqltext + " WHERE UpdateTime >= ?";

        // The literal end value "Infinity", after trimming, means no upper bound and leaves out
        // the second condition; for example, eDateTime " Infinity " produces only "UpdateTime >=
        // ?".
        if (!eDateTime.trim().equals("Infinity"))
        {
            sqltext = sqltext + " And UpdateTime <= ?";
        }

        sqltext += " ORDER BY MetaTableName";

        try
        {
            // The same test picks the parameter list, so the number of bound values matches the
            // placeholders written above: one for an open end, two for a closed range, with both
            // bounds inclusive.
            if (eDateTime.trim().equals("Infinity"))
                DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, sDateTime);
            else
                DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, sDateTime, eDateTime);
        }
        catch (SQLException e)
        {
            throw e;
        }

    }

    @Override
    public void getRecordByDBAndTable(java.sql.Connection con, String dbuid, String tablename, Map<String, Object> record) throws SQLException {
        // Reads only the columns without update time, so the lookup works whether or not MetaTable
        // has updatetime; the database uid together with the table name selects the row copied
        // into the caller's map.
        String sqltext = DBUtility.getSELECTStatement("MetaTable", COLUMN_NAMES_WITHOUT_UPDATE_TIME);
        sqltext += " WHERE MetaDatabaseUID = ? And MetaTableName = ?";

        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES_WITHOUT_UPDATE_TIME, record, dbuid, tablename);
        }
        catch (SQLException e)
        {
            throw e;
        }

    }

    @Override
    public void getRecordsByTableName(java.sql.Connection con, String tablename, Vector<Map<String, Object>> records) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("MetaTable", COLUMN_NAMES_WITHOUT_UPDATE_TIME);
        // The filter is on the name alone, so rows from several databases can match; since they
        // all share that name, the ORDER BY leaves their relative order to the database.
        sqltext = sqltext + " WHERE MetaTableName = ? ORDER BY MetaTableName";

        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES_WITHOUT_UPDATE_TIME, records, tablename);
        }
        catch (SQLException e)
        {
            throw e;
        }

    }

    @Override
    public boolean isUidExisting(java.sql.Connection con, String uid) throws SQLException {
        // Existence is judged only by the returned string: non-null and ending in "1" counts as
        // found, and anything else, including null, counts as not found.
        String sqltext = "SELECT 1 FROM metatable WHERE metatableuid = ?";
        String result = DBUtility.executeSystemFunction(con, sqltext, uid);
        if (result != null && result.endsWith("1"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean isNameExisting(java.sql.Connection con, String name, String dbUid) throws SQLException {
        // Names are checked within one database uid, so the same table name under another database
        // is not reported.
        String sqltext = "SELECT 1 FROM metatable WHERE metatablename = ? And metadatabaseuid = ?";
        String result = DBUtility.executeSystemFunction(con, sqltext, name, dbUid);
        if (result != null && result.endsWith("1"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean checkUpdateTimeExisting(java.sql.Connection con) throws SQLException {
        // The result is never read; the statement succeeding is taken as proof that the column
        // exists, and limit 1 keeps the query small.
        String sqltext = "SELECT updatetime from metatable limit 1";
        boolean	flag = false;

        java.sql.Statement s = null;
        try
        {
            s = con.createStatement();
            s.executeQuery(sqltext);
            flag = true;
        } catch (SQLException e) {
            // Any SQLException, not only an unknown column, yields false, so a failing connection
            // also makes insert and update use the shorter statement form.
            return false;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException ignored) {
                }
            }
        }

        return flag;
    }

    @Override
    public String selectNow(java.sql.Connection con) throws SQLException {
        String sqltext = "SELECT now()";
        String now = null;

        java.sql.Statement s = null;
        java.sql.ResultSet r = null;
        try
        {
            s = con.createStatement();
            r = s.executeQuery(sqltext);
            if (r.next())
            {
                now = r.getString(1);

                // Keeps the first 19 characters; for a value shaped like yyyy-MM-dd
                // HH:mm:ss.SSSSSS, that drops the 7-character fraction. Shorter values pass
                // unchanged, and null stays null.
                if (now != null && now.length() >= 19)
                {
                    now = now.substring(0, 19);
                }
            }

            s.close();
            // Returns null when the query yields no row.
            return now;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException ignored) {
                }
            }
        }

    }
}
