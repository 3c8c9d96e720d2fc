/*
 * Stores the TxDate and the last task date and time for each job DAG in JobDAGTxDate, keyed by
 * JobDAGUID. Reads and the insert are built from COLUMN_NAMES and run through DBUtility helpers.
 * The two hand-written updates differ in scope: one changes only TxDate, the other also changes
 * the last task date and time. Neither update creates a missing row, so a DAG needs insertRecord
 * before either update has any effect.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobDAGTxDate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBJobDAGTxDate implements IDBJobDAGTxDate
{
    public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException
	{
		String sqltext = 
			DBUtility.getSELECTStatement("JobDAGTxDate", COLUMN_NAMES);
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Fills one map, not a vector, with the row whose JobDAGUID matches uuid.
	 */
	public void getRecordsByUuid(Connection con, String uuid,  Map<String, Object> record) throws SQLException
    {
     String sqltext = 
            DBUtility.getSELECTStatement("JobDAGTxDate", COLUMN_NAMES);
        
        sqltext += " WHERE JobDAGUID = ?";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uuid);
        } catch (SQLException e) {
            throw e;
        }
    }

	/**
	 * DBUtility.executeUpdate binds the record's values by COLUMN_NAMES, so the map keys must
	 * match those names. There is no fallback to update here; any SQLException reaches the caller.
	 */
	public int insertRecord(Connection con, Map<String, Object>  record) throws SQLException
	{
		String sqltext = 
			DBUtility.getINSERTStatement("JobDAGTxDate", COLUMN_NAMES);
		
		try {
			return DBUtility.executeUpdate(con, sqltext, COLUMN_NAMES, record);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Changes only TxDate and returns 0 when the DAG has no row.
	 */
	public int updateTxdate(Connection con, String tdUUID, String txDate) throws SQLException
	{
		String sqltext = "UPDATE JobDAGTxDate SET TxDate = ? Where JobDAGUID = ?";
		
		PreparedStatement statement = null;
		
		try {
			statement = con.prepareStatement(sqltext);
			statement.setString(1, txDate);
			statement.setString(2, tdUUID);
			int ret = statement.executeUpdate();
			return ret;
			
		} catch (SQLException e) {
			throw e;
		}finally{
			if(statement!=null){
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e,"close resource failed.");
				}
			}
		}
	}

	/**
	 * LastTaskDate and LastTaskTime are bound as integers and TXDate as a string. The return value
	 * is the number of rows updated, 0 when the DAG has no row.
	 */
	public int update(Connection con, String dagUID, String txdate, int lastTaskDate, int lastTaskTime) throws SQLException
	{
		String sqltext = "UPDATE JobDAGTxDate SET TXDate = ?, LastTaskDate = ?, LastTaskTime = ? WHERE JobDAGUID = ?";
		
		PreparedStatement statement = null;
		
		try {
			statement = con.prepareStatement(sqltext);
			statement.setString(1, txdate);
			statement.setInt(2, lastTaskDate);
			statement.setInt(3, lastTaskTime);
			statement.setString(4, dagUID);
			int ret = statement.executeUpdate();
			return ret;
			
		} catch (SQLException e) {
			throw e;
		}finally{
			if(statement!=null){
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e,"close resource failed.");
				}
			}
		}
	}
}
