/*
 * Stores and reads DisSchedule rows, keyed by scheduleuuid, over a JDBC Connection that the caller
 * supplies. Writes copy String values from a column-name-to-value map onto prepared statements.
 * Reads and existence checks go through the static DBUtility helpers. No method commits or closes
 * the connection, so the caller owns the transaction.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBDisSchedule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

public class DBDisSchedule implements IDBDisSchedule {
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("DisSchedule",
				COLUMN_NAMES);

		PreparedStatement s = null;
		try {
			// Placeholder i takes the map value under COLUMN_NAMES[i-1], so the generated INSERT
			// must list the columns in that order. A value that is not a String makes the cast
			// throw ClassCastException.
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			s.setString(6, (String) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));
			s.setString(8, (String) record.get(COLUMN_NAMES[7]));

			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			// Errors from close are swallowed, so they cannot replace the SQLException or the row
			// count already leaving the method.
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e1) {
				}
			}
		}
	}

	public int update(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = "UPDATE DisSchedule SET description = ?, activate = ?, cronexpression = ?, xmldata = ? WHERE scheduleuuid = ?";

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get("description"));
			s.setString(2, (String) record.get("activate"));
			s.setString(3, (String) record.get("cronexpression"));
			s.setString(4, (String) record.get("xmldata"));
			// The row key is read from the map, not passed as a separate argument. A result of 0
			// means no row had that scheduleuuid.
			s.setString(5, (String) record.get("scheduleuuid"));

			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e1) {
				}
			}
		}
	}

	public int delete(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM DisSchedule WHERE scheduleuuid = ?";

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
				} catch (SQLException e1) {
				}
			}
		}
	}

	public void getRecord(Connection con, String uid,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("DisSchedule",
				ALL_COLUMN_NAMES);
		sqltext += " WHERE scheduleuuid = ?";

		try {
			// This reads ALL_COLUMN_NAMES, not the COLUMN_NAMES used by insert. The method returns
			// nothing, so results come back only through the caller's map.
			DBUtility.executeSELECT(con, sqltext, ALL_COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	public boolean isUidExisting(Connection con, String uid)
			throws SQLException {
		String sqltext = "SELECT 1 FROM DisSchedule WHERE scheduleuuid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		// A null result counts as absent. A result ending in "1", for example "1", counts as
		// present.
		if (result != null && result.endsWith("1")) {
			return true;
		}
		return false;
	}
}
