/*
 * Reads and writes the JobTargetMetaTable rows that link a job (JobUID) to a meta table
 * (MetaTableUID). Reads build their SQL from COLUMN_NAMES and hand the caller's map or Vector to
 * DBUtility.executeSELECT. Inserts bind parameters by COLUMN_NAMES position and fall back to "D"
 * for the sixth column. Deletes and the update use hand-written SQL and return the affected row
 * count. Each statement prepared here is closed in finally, where a close failure is reported
 * through ErrorReport instead of thrown.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobTargetMetaTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * JobTargetMetaTable的資料存取方法
 */
public class DBJobTargetMetaTable implements IDBJobTargetMetaTable {

	/**
	 * Selects the row for the job and meta table pair into record.
	 */
	@Override
	public void getRecord(Connection con, String jobuid, String metatableuid, Map<String, Object> record)
			throws SQLException {
		// get sql
		String sqltext = DBUtility.getSELECTStatement("JobTargetMetaTable", COLUMN_NAMES);
		sqltext += " WHERE JobUID = ? AND MetaTableUID = ?";
		// get data
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobuid, metatableuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecords(Connection con, String jobuid, Vector<Map<String, Object>> records) throws SQLException {
		// get sql
		String sqltext = DBUtility.getSELECTStatement("JobTargetMetaTable", COLUMN_NAMES);
		sqltext += " WHERE JobUID = ?";
		// get data
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Runs the same query as getRecord but returns 1 whenever executeSELECT does not throw. The
	 * return value does not show whether a row matched, so callers must inspect record.
	 */
	@Override
	public int getRecordEx(Connection con, String jobuid, String metatableuid, Map<String, Object> record)
			throws SQLException {
		// get sql
		String sqltext = DBUtility.getSELECTStatement("JobTargetMetaTable", COLUMN_NAMES);
		sqltext += " WHERE JobUID = ? AND MetaTableUID = ?";
		// get data
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobuid, metatableuid);
			return 1;
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Selects every link in the table, ordered by JobUID.
	 */
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		// get sql
		String sqltext = DBUtility.getSELECTStatement("JobTargetMetaTable", COLUMN_NAMES);
		sqltext += " ORDER BY JobUID";
		// get data
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Runs the same JobUID-filtered query as getRecords(con, jobuid, records).
	 */
	@Override
	public void getRecordsByJob(Connection con, String jobuid, Vector<Map<String, Object>> records) throws SQLException {
		// get sql
		String sqltext = DBUtility.getSELECTStatement("JobTargetMetaTable", COLUMN_NAMES);
		sqltext += " WHERE JobUID = ?";
		// get data
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Binds parameter i+1 from COLUMN_NAMES[i], passing the first five as given. The sixth falls
	 * back to the literal "D" when the map holds null or lacks the key, so a caller may omit it.
	 * Returns the update count.
	 */
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		// get sql
		String sqltext = DBUtility.getINSERTStatement("JobTargetMetaTable", COLUMN_NAMES);
		// insert
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			String type = (String) record.get(COLUMN_NAMES[5]);
			if (null == type) {
				s.setString(6, "D");
			} else {
				s.setString(6, type);
			}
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

	/**
	 * Inserts each map with its own statement, using the same "D" fallback for the sixth column as
	 * insert. The first SQLException ends the loop, and earlier rows have already been executed.
	 */
	@Override
	public void insertMany(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		for (Map<?, ?> record : records) {
			// get SQL
			String sqltext = DBUtility.getINSERTStatement("JobTargetMetaTable", COLUMN_NAMES);
			// insert
			PreparedStatement s = null;
			try {
				s = con.prepareStatement(sqltext);
				s.setString(1, (String) record.get(COLUMN_NAMES[0]));
				s.setString(2, (String) record.get(COLUMN_NAMES[1]));
				s.setString(3, (String) record.get(COLUMN_NAMES[2]));
				s.setString(4, (String) record.get(COLUMN_NAMES[3]));
				s.setString(5, (String) record.get(COLUMN_NAMES[4]));
				String type = (String) record.get(COLUMN_NAMES[5]);
				if (null == type) {
					s.setString(6, "D");
				} else {
					s.setString(6, type);
				}
				s.executeUpdate();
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

	/**
	 * Deletes one link and returns the number of rows removed, 0 when the pair is absent.
	 */
	@Override
	public int delete(Connection con, String jobuid, String metatableuid) throws SQLException {
		// get SQL
		String sqltext = "DELETE FROM JobTargetMetaTable WHERE JobUID = ? AND MetaTableUID = ?";
		// delete
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobuid);
			s.setString(2, metatableuid);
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

	/**
	 * Deletes every link of jobuid, matching only JobUID, and returns how many rows went.
	 */
	@Override
	public int deleteByJob(Connection con, String jobuid) throws SQLException {
		// get SQL
		String sqltext = "DELETE FROM JobTargetMetaTable WHERE JobUID = ? ";
		// delete
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobuid);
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

	/**
	 * Changes Activate, Description and UpdateTxDateFlag of one link, found by the JobUID and
	 * MetaTableUID entries of record. Each value must be a String or the cast throws
	 * ClassCastException. Returns 0 when no row matched.
	 */
	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// get SQL
		String sqltext = "UPDATE JobTargetMetaTable"
				+ " SET Activate = ?, Description = ?, UpdateTxDateFlag = ? WHERE JobUID = ? AND MetaTableUID = ?";
		// update
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get("Activate"));
			s.setString(2, (String) record.get("Description"));
			s.setString(3, (String) record.get("UpdateTxDateFlag"));
			s.setString(4, (String) record.get("JobUID"));
			s.setString(5, (String) record.get("MetaTableUID"));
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
