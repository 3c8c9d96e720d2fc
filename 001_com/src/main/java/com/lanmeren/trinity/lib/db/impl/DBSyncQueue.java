/*
 * Reads and removes rows of the sync queue table on a connection that the caller supplies and
 * keeps ownership of. Nothing here opens, commits or closes that connection, so each call joins
 * whatever transaction the caller has running. getRecords hands rows out in seq order, and the
 * delete methods remove entries either by seq or by target table and uid.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBSyncQueue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBSyncQueue implements IDBSyncQueue {

    @Override
    public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {

        String sqltext = DBUtility.getSELECTStatement("SyncQueue", COLUMN_NAMES);

        // Appending ORDER BY seq hands entries out in ascending seq.
        sqltext += " ORDER BY seq";

        try {
            // The caller's vector is passed in to receive the rows read with COLUMN_NAMES.
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
        }
        catch (SQLException e) {
            throw e;
        }

    }

    @Override
    public int delete(Connection con, Integer uid) throws SQLException {
        // The uid argument is matched against the seq column, so callers pass the seq values read
        // from getRecords.
        String sqltext = "DELETE FROM syncqueue WHERE seq = ?";
        PreparedStatement s = null;

        try {
            s = con.prepareStatement(sqltext);
            s.setInt(1, uid);

            // Returns how many queue rows were removed, which is 0 if that seq is already gone.
            int ret = s.executeUpdate();

            return ret;
        }
        catch (SQLException e) {
            throw e;
        }
        finally {
            if (s != null) {
                try {
                    s.close();
                }
                catch (SQLException e) {
                }
            }
        }

    }

    @Override
    public int deleteByTargetTableAndTargetUID(Connection con, String table, String uid) throws SQLException {
        // Removes every queued entry for one table and uid pair, however many there are, and
        // returns the count.
        String sqltext = "DELETE FROM syncqueue WHERE targettable = ? AND targetuid = ?";
        PreparedStatement s = null;

        try {
            s = con.prepareStatement(sqltext);

            s.setString(1, table);
            s.setString(2, uid);

            int ret = s.executeUpdate();
            return ret;
        }
        catch (SQLException e) {
            throw e;
        }
        finally {
            if (s != null) {
                try {
                    s.close();
                }
                catch (SQLException e) {
                }
            }
        }

    }

}
