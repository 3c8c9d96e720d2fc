/*
 * Writes and searches the updateman.updaterlog table. insert binds eight values from a record map
 * in COLUMN_NAMES order, two of them Timestamps, and returns the affected-row count. getRecords
 * maps a display field name onto a column and runs a LIKE search through DBUtility, newest entries
 * first.
 */
package com.lanmeren.trinity.db.updater.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.updater.IDBUpdaterLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;

public class DBUpdaterLog implements IDBUpdaterLog {

	@Override
	public int insert(Connection con,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("updateman.updaterlog", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// Positions 2 and 3 take Timestamps and the other six take Strings, in COLUMN_NAMES
			// order, so the map must hold those types under those keys.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setTimestamp(2, (Timestamp)record.get(COLUMN_NAMES[1]));
			s.setTimestamp(3, (Timestamp)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(COLUMN_NAMES[4]));
			s.setString(6, (String)record.get(COLUMN_NAMES[5]));
			s.setString(7, (String)record.get(COLUMN_NAMES[6]));
			s.setString(8, (String)record.get(COLUMN_NAMES[7]));
			
			int ret = s.executeUpdate();
			return ret;
		}catch(SQLException e) {
			throw e;
		}finally{
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	// Searches the log by the selected field with a LIKE pattern, newest first;
	// an unknown field leaves records untouched.
	@Override
	public void getRecords(Connection conn, String field, String text,
			Vector<Map<String, Object>> records) throws SQLException {
		// The base SELECT is built before the field is checked, and each branch appends its own
		// WHERE and ORDER BY.
		String sqltext = DBUtility.getSELECTStatement(
				"updateman.updaterlog", COLUMN_NAMES);
		
		try {
			// Each test calls equals on the constant, so a null field matches no branch instead of
			// throwing.
			if("Log Src".equals(field)) {
				// text reaches LIKE unchanged, so the caller supplies any % or _ wildcards: "abc"
				// matches only "abc", while "%abc%" matches it anywhere.
				sqltext += " Where logsrc like ? order by logdate desc";
				DBUtility.executeSELECT(conn, sqltext, COLUMN_NAMES, records, text);
			}else if("Logger Id".equals(field)) {
				sqltext += " Where loggeruid like ? order by logdate desc";
				DBUtility.executeSELECT(conn, sqltext, COLUMN_NAMES, records, text);
			}else if("Log Level".equals(field)) {
				sqltext += " Where loglevel like ? order by logdate desc";
				// The level text is upper-cased before binding, so "warn%" is searched as "WARN%";
				// a null text throws NullPointerException here.
				DBUtility.executeSELECT(conn, sqltext, COLUMN_NAMES, records, text.toUpperCase());
			}else if("Log Message".equals(field)) {
				sqltext += " Where logmsg like ? order by logdate desc";
				DBUtility.executeSELECT(conn, sqltext, COLUMN_NAMES, records, text);
			}else if("Log Detail".equals(field)) {
				sqltext += " Where details like ? order by logdate desc";
				DBUtility.executeSELECT(conn, sqltext, COLUMN_NAMES, records, text);
			}
		}catch(SQLException e) {
			throw e;
		}
	}

}
