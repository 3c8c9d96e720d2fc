/*
 * Reads, inserts and updates rows of the JobTxDate table through a connection the caller supplies;
 * no method here closes or commits it. Reads and the generic insert build their SQL from
 * COLUMN_NAMES through DBUtility. The update methods use fixed statements keyed on JobUID. Every
 * SQLException goes back to the caller unchanged.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobTxDate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Purpose: Provides database operations on table JobTxDate.
 **/

public class DBJobTxDate implements IDBJobTxDate{

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		// With no WHERE clause, every row of the table is read into records.
		String sqltext = DBUtility.getSELECTStatement("JobTxDate", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
	public void getRecordsByUuid(Connection con, String uuid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobTxDate", COLUMN_NAMES);
		// The uuid is bound as the only parameter, and the result is read into the single map
		// passed in rather than into a list.
		sqltext = sqltext + " WHERE JobUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uuid);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
	public int insertRecord(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobTxDate", COLUMN_NAMES);
		try {
			// Returns the affected-row count that DBUtility reports for the generated INSERT.
			return DBUtility.executeUpdate(con, sqltext, COLUMN_NAMES, record);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
	public int updateTxdate(Connection con, String uuid, String txdate) throws SQLException {
		// Changes only the transaction date and returns the number of rows matched by uuid, so 0
		// means the job has no row.
		final String sqltext = "Update JobTxDate set txdate = ? Where JobUID = ?";
		PreparedStatement s = null; 
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, txdate);
			s.setString(2, uuid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		}
		finally {
			// A failed close is reported through ErrorReport and not thrown, so a finished update
			// still returns its count and an earlier SQLException is not hidden.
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
	public int update(Connection con, String uuid, String txdate, int ltd, int ltt) throws SQLException {
        // Sets the transaction date, last task date and last task time in one statement, so all
        // three change together in a single row update.
        final String sqltext = "UPDATE JobTxDate SET TXDate = ?, LastTaskDate = ?, LastTaskTime = ? WHERE JobUID = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, txdate);
            s.setInt(2, ltd);
            s.setInt(3, ltt);
            s.setString(4, uuid);
            int ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        }
        finally {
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
	public int[] update(Connection con, List<String> uuid, List<String> txdate, List<Integer> ltd, List<Integer> ltt) throws SQLException {
        final String sqltext = "UPDATE JobTxDate SET TXDate = ?, LastTaskDate = ?, LastTaskTime = ? WHERE JobUID = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            // The statement is prepared once and then bound at index i from all four lists, so
            // txdate, ltd and ltt must each hold at least uuid.size() entries. A null Integer in
            // ltd or ltt throws NullPointerException on unboxing.
            for (int i = 0; i < uuid.size(); i++) {
                s.setString(1, txdate.get(i));
                s.setInt(2, ltd.get(i));
                s.setInt(3, ltt.get(i));
                s.setString(4, uuid.get(i));
                s.addBatch();
            }
            // Sends all queued rows in one batch. The returned array has one entry per queued row,
            // in the order of the uuid list.
            int[] ret = s.executeBatch();
            return ret;
        } catch (SQLException e) {
            throw e;
        }
        finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    ErrorReport.report(e, "close resource failed.");
                }
            }
        }
    }
}
