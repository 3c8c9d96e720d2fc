/*
 * Stores the entries that belong to an exclude frequency, grouped by excludefrequencyuid. Insert
 * binds typed values (a String, an Integer and two Longs) from a map in COLUMN_NAMES order. Delete
 * and the grouped read work on every entry sharing one excludefrequencyuid. Reads return rows
 * through a caller-supplied vector.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBExcludeFrequencyList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBExcludeFrequencyList implements IDBExcludeFrequencyList {
	@Override
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("ExcludeFrequencyList",
				COLUMN_NAMES);

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			// Unboxing a null Integer or Long throws NullPointerException, not SQLException, so
			// the catch below skips it. The finally block still closes the statement.
			s.setInt(2, (Integer) record.get(COLUMN_NAMES[1]));
			s.setLong(3, (Long) record.get(COLUMN_NAMES[2]));
			s.setLong(4, (Long) record.get(COLUMN_NAMES[3]));

			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			// Only insert prints the stack trace before rethrowing, so a failed insert is logged
			// twice if the caller also logs it.
			e.printStackTrace();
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

	@Override
	public int delete(Connection con, String uid) throws SQLException {
		// This removes every entry for the given frequency and returns how many went. For example,
		// a frequency with three entries returns 3.
		String sqltext = "DELETE FROM excludefrequencylist WHERE excludefrequencyuid = ?";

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

	@Override
	public void getRecords(Connection con,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("ExcludeFrequencyList",
				COLUMN_NAMES);
		// The list is ordered by seq, across all frequencies mixed together.
		sqltext += " ORDER BY seq";

		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecordsByExcludeFreqUid(Connection con,
			String excludeFreqUid, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("ExcludeFrequencyList",
				COLUMN_NAMES);
		// There is no ORDER BY here, so entry order within one frequency is whatever the database
		// returns.
		sqltext += " WHERE excludefrequencyuid = ?";

		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records,
					excludeFreqUid);
		} catch (SQLException e) {
			throw e;
		}
	}
}
