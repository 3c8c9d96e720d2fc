/*
 * Reads the connectionlibref table through DBUtility.executeSELECT, either every row or the rows
 * for one library name in a fixed catalog.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBConnectionLibRef;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBConnectionLibRef implements IDBConnectionLibRef{

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {	
		String sqltext = DBUtility.getSELECTStatement("connectionlibref", COLUMN_NAMES);
		try{
			DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,records);
		}catch(SQLException e){
			throw e;
		}
	}

	@Override
	public void getRecordsByObject(Connection con, String libName,Vector<Map<String, Object>> records)
			throws SQLException {
		// The catalog is fixed to 'BIGDATA' in the SQL text while the library name is bound; the
		// SELECT * result is read back by COLUMN_NAMES, so those names must exist in the table.
		String s1 = "SELECT * FROM connectionlibref WHERE catalog = 'BIGDATA'"
				+	" AND libname = ? ;" ;
		try{
			DBUtility.executeSELECT(con,s1,COLUMN_NAMES,records,libName);
		}catch(SQLException sqlexception){
			throw sqlexception;
		}
		
	}



}
