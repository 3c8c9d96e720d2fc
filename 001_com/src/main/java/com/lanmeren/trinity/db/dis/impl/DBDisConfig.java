package com.lanmeren.trinity.db.dis.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.dis.IDBDisConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Implementation of IDBDisConfig
 * @see com.lanmeren.trinity.db.dis.IDBDisConfig
 */
public class DBDisConfig implements IDBDisConfig {
	/**
     * Get all records
     * @param con database connection
     * @param records record collection
     * @see com.lanmeren.trinity.db.dis.IDBDisConfig
     */
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("DisConfig", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			// Rethrown unchanged so the caller decides how to handle the failure.
			throw e;
		}
	}
	
	/**
     * Get record by configuration name
     * @param con database connection
     * @param module module group
     * @param configName configuration name
     * @param record record collection
     * @see com.lanmeren.trinity.db.dis.IDBDisConfig
     */
	@Override
	public void getRecordsByPK(Connection con, String module, String configName, Map<String, Object> record) throws SQLException{
		String sqltext = DBUtility.getSELECTStatement("DisConfig", COLUMN_NAMES);
		// The appended filter binds module first and configName second, in the order passed to
		// executeSELECT.
		sqltext += " WHERE Module = ? And ConfigName = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, module, configName);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
     * Get records by module group and part of configuration name
     * @param con database connection
     * @param module module group
     * @param configPrefix prefix of configuration name
     * @param records record collection
     * @see com.lanmeren.trinity.db.dis.IDBDisConfig
     */
	@Override
	 public void getRecordsByPrefix(Connection con, String module, String configPrefix, Vector<Map<String, Object>> records) throws SQLException{
		 
		String sqltext = DBUtility.getSELECTStatement("DisConfig", COLUMN_NAMES);
		sqltext += " WHERE Module = ? And ConfigName Like ?";
		// A prefix that already holds a % is used as given; otherwise a trailing % makes it a
		// prefix match, so "mail" becomes "mail%". A null prefix throws NullPointerException here.
		if(configPrefix.indexOf("%") == -1)
			configPrefix += "%";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, module, configPrefix);
		} catch (SQLException e) {
			throw e;
		}
	}
}
