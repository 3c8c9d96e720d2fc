/*
 * Inserts, updates, deletes and reads MetatableSchedule rows keyed by metatableuid, using the
 * caller's connection without committing or closing it. The insert takes its parameter names from
 * COLUMN_NAMES, which comes from IDBMetatableSchedule, and binds every value as a string. The
 * update touches only description, activate, cronexpression and xmldata.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBMetatableSchedule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

public class DBMetatableSchedule implements IDBMetatableSchedule{

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		// The eight parameters are read from the map under the COLUMN_NAMES keys themselves, so
		// the map must use the exact column names.
		String sqltext = DBUtility.getINSERTStatement("MetatableSchedule", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(COLUMN_NAMES[4]));
			s.setString(6, (String)record.get(COLUMN_NAMES[5]));
			s.setString(7, (String)record.get(COLUMN_NAMES[6]));
			s.setString(8, (String)record.get(COLUMN_NAMES[7]));
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// Only these four columns change, and the key stays as it is. Update returns 0 when no row
		// has the given metatableuid.
		String sqltext = "UPDATE " + "MetatableSchedule"
				+ " SET description = ?, activate = ?, cronexpression = ?, xmldata = ? WHERE metatableuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);

			s.setString(1, (String)record.get("description"));
			s.setString(2, (String)record.get("activate"));
			s.setString(3, (String)record.get("cronexpression"));
			s.setString(4, (String)record.get("xmldata"));
			// The row key is bound last to match the WHERE placeholder, which follows the four SET
			// placeholders.
			s.setString(5, (String)record.get("metatableuid"));
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int delete(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM " + "MetatableSchedule" + " WHERE metatableuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("MetatableSchedule", COLUMN_NAMES);
		sqltext += " WHERE metatableuid = ?";
		try {
			// A single Map is passed instead of a vector, so this relies on the executeSELECT
			// overload that fills one record for the uid.
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
	public boolean isUidExisting(Connection con, String uid) throws SQLException{
		String sqltext = "SELECT 1 FROM " + "MetatableSchedule" + " WHERE metatableuid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		// As with diagrams, a null result means false, and otherwise the result must end in "1"
		// for the uid to count as existing.
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}

}
