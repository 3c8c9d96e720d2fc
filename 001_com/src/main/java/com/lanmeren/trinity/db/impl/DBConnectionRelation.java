/*
 * Reads the ConnectionRelation table, which links connections to categories, either all rows into
 * a vector or the row for one connection into a map.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBConnectionRelation;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBConnectionRelation implements IDBConnectionRelation {

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("ConnectionRelation", COLUMN_NAMES);
		try{
			DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,records);
		}catch(SQLException e){
			throw e;
		}		
	}

	@Override
	public void getRecordsByConnUid(Connection con, String connUid,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("ConnectionRelation", COLUMN_NAMES);
		// Despite the plural name, the Map overload of DBUtility.executeSELECT is used, so the
		// caller gets one record for the connection rather than a list.
		sqltext+=" WHERE ConnectionUID = ?";
		try{
			DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,record,connUid);
		}catch(SQLException e){
			throw e;
		}	
		
	}

}
