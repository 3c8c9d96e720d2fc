/*
 * Manages UserMonitorCategory rows by user. It can delete all rows for a UserUID, read them into a
 * vector, or insert one record or a vector of records. Each inserted row takes two String values
 * from COLUMN_NAMES[0] and [1]. Statements are closed in finally, and close failures are reported
 * rather than thrown.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBUserMonitorCategory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBUserMonitorCategory implements IDBUserMonitorCategory {
	@Override
	public int deleteByUserUID(Connection con, String userUID) throws SQLException {
		String sqltext = "DELETE FROM UserMonitorCategory WHERE UserUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, userUID);
			// The count is the number of rows deleted, 0 when the user had none.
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

	@Override
	public void getRecordsByUserUID(Connection con, String userUID, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("UserMonitorCategory", COLUMN_NAMES);
		sqltext += " WHERE UserUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, new Object[] { userUID });
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int insert(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		// Each record is inserted with its own statement; an exception stops the loop and leaves
		// earlier rows written unless the caller rolls back.
		for (Map<String, Object> record : records) {
			insert(con, record);
		}
		// Always returns 0 whatever the number of rows inserted; an empty vector inserts nothing.
		return 0;
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("UserMonitorCategory", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// Bind positions must follow the column order of the INSERT text built from
			// COLUMN_NAMES.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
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
