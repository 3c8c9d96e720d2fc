/*
 * Reads the FunctionSetting table and answers whether the alias-only option is set. It first
 * probes that the table can be queried, so a database without the table gives false instead of an
 * error.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBFunctionSetting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DBFunctionSettingImpl implements IDBFunctionSetting{

	@Override
	public void getRecord(Connection conn, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("FunctionSetting", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(conn, sqltext, COLUMN_NAMES, record);
		} catch (SQLException e) {
			throw e;
		}		
	}

	@Override
	public boolean isAliasOnly(Connection conn) {
		
		if(tableExist(conn)){
			Map<String, Object> record = new HashMap<String, Object>();
			try {
				getRecord(conn, record);
			} catch (SQLException e) {
				//should not throw exception.
				ErrorReport.report(e, "query alias failed.");
			}		
			
			// True only when OptionUseAliasOnly holds the String "1". After a failed query the map
			// is empty, the lookup gives null, and the result is false.
			return "1".equals(record.get("OptionUseAliasOnly"));
		}else{
			return false;
		}	
	}

	@Override
	public boolean tableExist(Connection conn) {
		String sql = "SELECT 1 FROM FunctionSetting";
		
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.execute();
		} catch (SQLException e) {
			// Any SQLException from prepare or execute gives false, not only a missing table, and
			// the finally block still closes the statement.
			return false;
		}finally{
			if(ps != null){
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report( e, "close resource failed.");
				}			
			}
		}
		return true;
	}
}
