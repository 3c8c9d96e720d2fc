/*
 * Reads metaman.MetaInstance rows in three ways: all instances, the instances of one
 * CollectionUuid, or one instance by InstanceUuid. The two list methods sort by InstanceName and
 * append maps to the caller's Vector. The single-row method fills the caller's Map. Each method
 * appends its own clause to the shared DBUtility base SELECT.
 */
package com.lanmeren.trinity.db.metaman.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.metaman.IDBMetaInstance;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBMetaInstance implements IDBMetaInstance {
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("metaman.MetaInstance", COLUMN_NAMES);
		sqltext += " ORDER BY InstanceName";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
		
		return;
	}
	
	@Override
	public void getRecordsByMCUid(Connection con, String mcUid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("metaman.MetaInstance", COLUMN_NAMES);
		// The filter has to come before ORDER BY for the SQL to be valid. mcUid fills the one
		// placeholder.
		sqltext += " Where CollectionUuid = ? ORDER BY InstanceName";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, mcUid);
		} catch (SQLException e) {
			throw e;
		}
		
		return;
	}
	
	@Override
	public void getRecord(Connection con, String miUid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("metaman.MetaInstance", COLUMN_NAMES);
		sqltext += " Where InstanceUuid = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, miUid);
		} catch (SQLException e) {
			throw e;
		}
		
		return;
	}
}
