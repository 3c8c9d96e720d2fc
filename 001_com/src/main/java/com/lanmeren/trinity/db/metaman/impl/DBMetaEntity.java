/*
 * Reads metaman.MetaEntity rows in three ways: all entities of one instance sorted by EntityName,
 * or one entity by EntityUuid, either into the caller's map or reduced to its InstanceUuid alone.
 * getMetaInstanceUidByME and getRecord run identical query text. The former fills a HashMap it
 * creates itself and hands back one value from it.
 */
package com.lanmeren.trinity.db.metaman.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.metaman.IDBMetaEntity;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DBMetaEntity implements IDBMetaEntity {
	@Override
	public void getRecordsByMI(Connection con, String miUid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("metaman.MetaEntity", COLUMN_NAMES);
		sqltext += " WHERE InstanceUuid = ? ORDER BY EntityName";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, miUid);
		} catch (SQLException e) {
			throw e;
		}
		
		return;
	}
	
	@Override
	public String getMetaInstanceUidByME(Connection con, String meUid) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("metaman.MetaEntity", COLUMN_NAMES);
		sqltext += " WHERE EntityUuid = ?";
		
		// The map is local and owned here, so the caller sees only the extracted uid and never the
		// full row.
		Map<String, Object> record = new HashMap<String, Object>();
		
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, meUid);
		
		// The lookup uses the exact key InstanceUuid. HashMap.get returns null when the map holds
		// no such key, so the method then returns null. A stored value that is not a String makes
		// the cast throw ClassCastException.
		String instanceUid = (String)record.get("InstanceUuid");
		
		return instanceUid;
	}
	
	@Override
	public void getRecord(Connection con, String meUid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("metaman.MetaEntity", COLUMN_NAMES);
		sqltext += " WHERE EntityUuid = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, meUid);
		} catch (SQLException e) {
			throw e;
		}
		
		return;
	}
}
