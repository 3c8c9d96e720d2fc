/*
 * Reads the ConnectionCategory table, either all categories sorted by ConnCategoryName or one
 * category by uid or by name, each through DBUtility.getSELECTStatement plus an appended clause
 * and DBUtility.executeSELECT filling the caller's map or vector.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBConnectionCategory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBConnectionCategory implements IDBConnectionCategory {

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {	
		String sqltext = DBUtility.getSELECTStatement("ConnectionCategory", COLUMN_NAMES);
		sqltext += " ORDER BY ConnCategoryName";
		try{
			DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,records);
		}catch(SQLException e){
			throw e;
		}
	}

	@Override
	public void getRecord(Connection con, String conncUid,
			Map<String, Object> record) throws SQLException {
		// Only the placeholder is concatenated into the SQL; executeSELECT binds the uid itself.
		String sqltext = DBUtility.getSELECTStatement("ConnectionCategory", COLUMN_NAMES) + " WHERE ConnCategoryUID = ?" ;
		try{
			DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,record,conncUid);
		}catch(SQLException e){
			throw e;
		}		
	}

	@Override
	public void getRecordByName(Connection con, String conncName,
			Map<String, Object> record) throws SQLException {
		// Same path as getRecord, keyed on the category name column instead of the uid.
		String sqltext = DBUtility.getSELECTStatement("ConnectionCategory", COLUMN_NAMES) + " WHERE ConnCategoryName = ?" ;
		try{
			DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,record,conncName);
		}catch(SQLException e){
			throw e;
		}		
	}


}
