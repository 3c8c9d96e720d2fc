/*
 * Keeps one transaction-date row per job flow in JobFlowTxDate, keyed by JobFlowUID. It offers
 * reads, an insert whose parameter binding is left to DBUtility, and two updates. Both updates
 * return the number of rows changed, so 0 means the flow has no row yet.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobFlowTxDate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBJobFlowTxDate implements IDBJobFlowTxDate
{

	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("JobFlowTxDate", COLUMN_NAMES);		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {	
			
			throw e;
		}		
		
	}

	/**
	 * Fills a single map with the row whose JobFlowUID equals uuid.
	 */
	public void getRecordsByUuid(Connection con, String uuid, Map<String, Object> record) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("JobFlowTxDate", COLUMN_NAMES);		
		sqltext +=" WHERE JobFlowUID = ?";	
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uuid);
		} catch (SQLException e) {	
			
			throw e;
		}				
	}

	/**
	 * Inserts a new row built from record under COLUMN_NAMES; the inserted-row count comes back
	 * from DBUtility.executeUpdate.
	 */
	public int insertRecord(Connection con, Map<String, Object> record) throws SQLException
	{
		String sqltext = DBUtility.getINSERTStatement("JobFlowTxDate", COLUMN_NAMES);

		try {

			return DBUtility.executeUpdate(con, sqltext, COLUMN_NAMES, record);
			
		} catch (SQLException e) {
			
			throw e;
		}		
	}

	
	/**
	 * Changes only TxDate for the flow and leaves LastTaskDate and LastTaskTime as they were.
	 */
	public int updateTxdate(Connection con, String uuid, String txdate) throws SQLException
	{
		String sqltext = "UPDATE JobFlowTxDate SET TxDate = ? Where JobFlowUID = ?";
		PreparedStatement s = null;
		try {

			s = con.prepareStatement(sqltext);
			s.setString(1, txdate);
			s.setString(2, uuid);

			int ret = s.executeUpdate();
			return ret;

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

	/**
	 * Sets TXDate together with LastTaskDate and LastTaskTime, which are bound as ints rather than
	 * strings.
	 */
	public int update(Connection con, String uuid, String txdate,
			int ltd, int ltt) throws SQLException {
		String sqltext = "UPDATE JobFlowTxDate SET TXDate = ?, LastTaskDate = ?, LastTaskTime = ? WHERE JobFlowUID = ?";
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

}
