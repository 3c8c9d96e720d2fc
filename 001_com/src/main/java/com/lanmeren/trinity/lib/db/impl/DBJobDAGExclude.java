/*
 * Maintains JobDAGExclude links between a job DAG and an exclude frequency. The two columns form
 * the pair used for existence checks and for targeted deletes. Writes use PreparedStatements
 * directly and return the number of affected rows, while the lookup appends maps to a vector the
 * caller supplies.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobDAGExclude;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DBJobDAGExclude implements IDBJobDAGExclude {

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobDAGExclude", COLUMN_NAMES);

		PreparedStatement s = null;

		try {
			s = con.prepareStatement(sqltext);

			// Binds the first two COLUMN_NAMES entries in order, each cast to String.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			return s.executeUpdate();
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
		// Removes every DAG link for one exclude frequency, not a single pair; deleteByPKs removes
		// one pair.
		String sqltext = "DELETE FROM jobdagexclude WHERE excludefrequencyuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);

			s.setString(1, uid);

			return s.executeUpdate();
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
	public int deleteByPKs(Connection con, String pk1, String pk2) throws SQLException {
		String sqltext = "DELETE FROM jobdagexclude"
				+ " WHERE jobdaguid = ? And excludefrequencyuid = ?";
		PreparedStatement s = null;

		try {
			s = con.prepareStatement(sqltext);

			// pk1 is the job DAG UID and pk2 is the exclude frequency UID, matching the order in
			// the WHERE clause.
			s.setString(1, pk1);
			s.setString(2, pk2);

			return s.executeUpdate();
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
	public void getRecordsByExcludeFreqUid(Connection con, String excludeFreqUid, Vector<Map<String, Object>> records)
			throws SQLException {
		// The LEFT JOIN to JobDAG serves only the ORDER BY on DAG name; only the two link columns
		// are read back.
		String sqltext = "SELECT A.jobdaguid, A.excludefrequencyuid FROM "
				+ "JobDAGExclude A " + " LEFT JOIN JobDAG"
				+ " B " + "ON A.jobdaguid = B.jobdaguid" + " WHERE A.excludefrequencyuid = ?" + " ORDER BY B.dagname";

		PreparedStatement ps = null;
		ResultSet r = null;

		try {
			ps = con.prepareStatement(sqltext);

			ps.setString(1, excludeFreqUid);
			r = ps.executeQuery();

			// Each row becomes a new map with lowercase keys that is appended to records; entries
			// already in the vector stay.
			while (r.next()) {
				Map<String, Object> data = new HashMap<String, Object>();

				data.put("jobdaguid", r.getString(1));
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

	@Override
	public boolean isPKsExisting(Connection con, String pk1, String pk2) throws SQLException {
		String sqltext = "SELECT 1 FROM jobdagexclude"
				+ " WHERE jobdaguid = ? And excludefrequencyuid = ?";

		// Arguments follow the same order as in deleteByPKs, and only a non-null result ending in
		// "1" counts as existing.
		String result = DBUtility.executeSystemFunction(con, sqltext, pk1, pk2);

		if (result != null && result.endsWith("1"))
			return true;

		return false;
	}

}
