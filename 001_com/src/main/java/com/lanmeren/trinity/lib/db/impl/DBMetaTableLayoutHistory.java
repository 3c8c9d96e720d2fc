/*
 * Stores and reads the history copies of table layout rows in MetaTableLayoutHistory, keyed by
 * MetaTableUID and ordered by LayoutSeq. It follows the same scheme as DBMetaTableLayout. insert
 * and the read methods first check for the scale and fixedlength columns with throwaway queries.
 * They use COLUMN_NAMES_EX only when both exist and COLUMN_NAMES otherwise, making the same choice
 * for the SQL text and for the list handed to DBUtility. The bound positions differ from that
 * class: twelve base values instead of eleven, with Integer casts at other positions.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayoutHistory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBMetaTableLayoutHistory implements IDBMetaTableLayoutHistory {

    @Override
    public int insert(Connection con, Map<String, Object> record) throws SQLException {
        // Each insert runs these two check queries before the insert itself.
        boolean scaleFlag = checkScaleExisting(con);
        boolean fixedlengthFlag = checkFixedLengthExisting(con);

        String sqltext = "";

        if (scaleFlag && fixedlengthFlag)
        {
            sqltext = DBUtility.getINSERTStatement("MetaTableLayoutHistory", COLUMN_NAMES_EX);
        }
        else
        {
            sqltext = DBUtility.getINSERTStatement("MetaTableLayoutHistory", COLUMN_NAMES);
        }

        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            // Twelve base values are bound in COLUMN_NAMES order; positions 1, 4, 8 and 9 of that
            // array are cast to Integer, so those entries must be non-null Integers.
            s.setString(1, (String) record.get(COLUMN_NAMES[0]));
            s.setInt(2, (Integer) record.get(COLUMN_NAMES[1]));
            s.setString(3, (String) record.get(COLUMN_NAMES[2]));
            s.setString(4, (String) record.get(COLUMN_NAMES[3]));
            s.setInt(5, (Integer) record.get(COLUMN_NAMES[4]));
            s.setString(6, (String) record.get(COLUMN_NAMES[5]));
            s.setString(7, (String) record.get(COLUMN_NAMES[6]));
            s.setString(8, (String) record.get(COLUMN_NAMES[7]));
            s.setInt(9, (Integer) record.get(COLUMN_NAMES[8]));
            s.setInt(10, (Integer) record.get(COLUMN_NAMES[9]));
            s.setString(11, (String) record.get(COLUMN_NAMES[10]));
            s.setString(12, (String) record.get(COLUMN_NAMES[11]));

            if (scaleFlag && fixedlengthFlag)
            {
                // Parameters 13 and 14 come from COLUMN_NAMES_EX positions 12 and 13 and are bound
                // only in the extended form.
                s.setInt(13, (Integer) record.get(COLUMN_NAMES_EX[12]));
                s.setString(14, (String) record.get(COLUMN_NAMES_EX[13]));
            }

            // Returns the affected-row count from executeUpdate.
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
    public int deleteByTableUid(Connection con, String tableUid) throws SQLException {
        // Deletes all history rows for one table uid and returns the number removed, zero if none.
        String sqltext = "DELETE FROM metatablelayouthistory WHERE metatableuid = ?";
        PreparedStatement s = null;
        try
        {

            s = con.prepareStatement(sqltext);
            s.setString(1, tableUid);

            int ret = s.executeUpdate();
            return ret;
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
            if (s != null)
            {
                try
                {
                    s.close();
                }
                catch (SQLException ignored)
                {
                }
            }
        }
    }

    @Override
    public void getRecords(Connection con, String metatableuid, Vector<Map<String, Object>> records) throws SQLException {
        boolean scaleFlag = checkScaleExisting(con);
        boolean fixedlengthFlag = checkFixedLengthExisting(con);

        String sqltext = "";

        if (scaleFlag && fixedlengthFlag)
        {
            sqltext = DBUtility.getSELECTStatement("MetaTableLayoutHistory", COLUMN_NAMES_EX);
        }
        else
        {
            sqltext = DBUtility.getSELECTStatement("MetaTableLayoutHistory", COLUMN_NAMES);
        }

        // Ordering by LayoutSeq returns history rows in column sequence, as for the layout table.
        sqltext = sqltext + " WHERE MetaTableUID = ? ORDER BY LayoutSeq";

        try
        {
            if (scaleFlag && fixedlengthFlag)
            {
                DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES_EX, records, metatableuid);
            }
            else
            {
                DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, metatableuid);
            }
        }
        catch (SQLException e)
        {
            throw e;
        }
    }

    @Override
    public void getRecordsByNames(Connection con, String metatableuid, List<String> columnNames, Vector<Map<String, Object>> records) throws SQLException {
        Map<String, Object> record;

        boolean scaleFlag = checkScaleExisting(con);
        boolean fixedlengthFlag = checkFixedLengthExisting(con);

        // One query per name, each filling a fresh map, so entries never share values.
        for (String name : columnNames) {
            String sqltext = "";

            if (scaleFlag && fixedlengthFlag) {
                sqltext = DBUtility.getSELECTStatement("MetaTableLayoutHistory", COLUMN_NAMES_EX);
            } else {
                sqltext = DBUtility.getSELECTStatement("MetaTableLayoutHistory", COLUMN_NAMES);
            }

            sqltext += " WHERE MetaTableUID = ? AND LayoutName = ?";
            try {
                record = new HashMap<>();
                if (scaleFlag && fixedlengthFlag) {
                    DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES_EX, record, metatableuid, name);
                } else {
                    DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, metatableuid, name);
                }

                // Unlike DBMetaTableLayout.getRecordsByNames, the map is added even when the query
                // put nothing in it, so records gains exactly one entry per name in columnNames
                // order, and an empty map stands for a name with no history row.
                records.add(record);
            } catch (SQLException e) {
                throw e;
            }
        }
    }

    @Override
    public boolean checkScaleExisting(Connection con) throws SQLException {
        // Only success matters; the rows are not read. Any failure, including a lost connection,
        // reads as the column being absent.
        String sqltext = "SELECT scale from MetaTableLayoutHistory limit 1";
        boolean flag = false;

        Statement s = null;

        try
        {
            s = con.createStatement();
            s.executeQuery(sqltext);
            flag = true;
            return flag;
        }
        catch (SQLException e)
        {  // two conditions for getting the SQLException: 1. scale doesn't exist,  2. io or other exception
            return false;
        }
        finally
        {
            if (s != null)
            {
                try
                {
                    s.close();
                }
                catch (SQLException ignored)
                {
                }
            }
        }
    }

    @Override
    public boolean checkFixedLengthExisting(Connection con) throws SQLException {
        // Insert and the reads use the extended columns only if this and checkScaleExisting both
        // return true.
        String sqltext = "SELECT fixedlength from MetaTableLayoutHistory limit 1";
        boolean flag = false;

        Statement s = null;

        try
        {
            s = con.createStatement();
            s.executeQuery(sqltext);
            flag = true;
            return flag;
        }
        catch (SQLException e)
        {  // two conditions for getting the SQLException: 1. fixedlength doesn't exist,  2. io or other exception
            return false;
        }
        finally
        {
            if (s != null)
            {
                try
                {
                    s.close();
                }
                catch (SQLException ignored)
                {
                }
            }
        }
    }
}
