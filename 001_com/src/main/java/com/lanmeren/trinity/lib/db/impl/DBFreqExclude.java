/*
 * Stores pairs of frequency uids in the FreqExclude table over JDBC, with a Connection the caller
 * owns. A pair is identified by frequencyuid together with excludefrequencyuid, which deleteByPKs
 * and isPKsExisting take as pk1 and pk2. The read method returns the pairs for one exclude uid,
 * ordered by the name of the paired frequency.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBFreqExclude;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DBFreqExclude implements IDBFreqExclude {
	/**
	 * Binds two parameters by position from COLUMN_NAMES[0] and COLUMN_NAMES[1].
	 */
	public int insert(Connection con, Map<String, Object> record)throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("FreqExclude",
				COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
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
				}
			}
		}
	}

	/**
	 * Filters only on excludefrequencyuid, so it removes every pair with that value, not a single
	 * pair.
	 */
	public int delete(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM freqexclude WHERE excludefrequencyuid = ?";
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

	/**
	 * pk1 matches frequencyuid and pk2 matches excludefrequencyuid. Swapping them targets a
	 * different pair.
	 */
	public int deleteByPKs(Connection con, String pk1, String pk2) throws SQLException {
		String sqltext = "DELETE FROM freqexclude WHERE frequencyuid = ? And excludefrequencyuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, pk1);
			s.setString(2, pk2);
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
	

	public void getRecordsByExcludeFreqUid(Connection con,
			String excludeFreqUid, Vector<Map<String, Object>> records)
			throws SQLException {
		// The LEFT JOIN still returns pairs whose frequencyuid has no Frequency row. Their sort
		// key is null, and where nulls sort depends on the database.
		String sqltext = "SELECT A.frequencyuid, A.excludefrequencyuid FROM FreqExclude A "
				+ " LEFT JOIN Frequency B ON A.frequencyuid = B.frequencyuid WHERE A.excludefrequencyuid = ? ORDER BY B.frequencyname";
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, excludeFreqUid);
			r = ps.executeQuery();
			while (r.next()) {
				Map<String, Object> data = new HashMap<String, Object>();
				// Reads by position, 1 and 2, which depends on the column order of the SELECT
				// above.
				data.put("frequencyuid", r.getString(1));
				data.put("excludefrequencyuid", r.getString(2));
				records.add(data);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}
	/**
	 * Uses the same rule as the other checks: true only when the returned value is non-null and
	 * ends in "1".
	 */
	public boolean isPKsExisting(Connection con, String pk1, String pk2)
			throws SQLException {
		String sqltext = "SELECT 1 FROM freqexclude WHERE frequencyuid = ? And excludefrequencyuid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, pk1, pk2);
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}
}
