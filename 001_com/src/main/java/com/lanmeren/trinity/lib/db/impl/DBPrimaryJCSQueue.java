/*
 * Manages the PrimaryJCSQueue table. Callers read all queued entries in seq order and then remove
 * them, either one at a time by seq or all at once for a given optable and objid pair. Delete
 * statements are prepared and closed here. Reads go through DBUtility into a Vector supplied by
 * the caller.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBPrimaryJCSQueue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBPrimaryJCSQueue implements IDBPrimaryJCSQueue {
	
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
    	String sqltext= DBUtility.getSELECTStatement("PrimaryJCSQueue", COLUMN_NAMES);     
    	// Sorting by seq returns entries in ascending seq order, which is the order the
    	// single-entry delete identifies them by.
    	sqltext += " ORDER BY seq";

        try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
        } catch (SQLException e) {
            throw e;
        }		
	}

	@Override
	public int delete(Connection con, Integer uid) throws SQLException {
        final String sqltext = "DELETE FROM primaryjcsqueue WHERE seq = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setInt(1, uid);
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

	@Override
	public int deleteByOpTableAndObjID(Connection con, String table, String uid) throws SQLException {
        // Removes every queued entry for one object of one table, so the returned count can be
        // greater than 1, or 0 when nothing is queued.
        final String sqltext = "DELETE FROM primaryjcsqueue" 
        		+ " WHERE optable = ? AND objid = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, table);
            s.setString(2, uid);
            int ret = s.executeUpdate();            
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            // A failure while closing is ignored, so the delete count or the original SQLException
            // reaches the caller.
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                }
            }
        }
	}

}
