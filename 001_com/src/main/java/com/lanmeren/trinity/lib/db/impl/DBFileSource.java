/*
 * Reads and writes rows of the file source table over JDBC, using a Connection the caller supplies
 * and that no method here closes or commits. Records move as maps keyed by column name. insert
 * takes its values in COLUMN_NAMES order, update takes them by fixed lowercase keys, and the query
 * methods fill maps or vectors the caller passes in, either directly or through DBUtility. Each
 * existence check runs a one-value query and counts a result ending in "1" as a hit. Every
 * SQLException reaches the caller unchanged, and each statement opened here is closed in a finally
 * block.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBFileSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DBFileSource implements IDBFileSource {

	/**
	 * Binds 24 parameters by position, so placeholder n takes the value stored under
	 * COLUMN_NAMES[n-1]. The order of COLUMN_NAMES must therefore match the placeholders that
	 * getINSERTStatement builds. Returns the row count from executeUpdate.
	 */
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("FileSource",
				COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// Every value is cast before the statement runs. An entry of the wrong type throws
			// ClassCastException before executeUpdate is reached.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			s.setString(6, (String) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));
			s.setString(8, (String) record.get(COLUMN_NAMES[7]));
			s.setString(9, (String) record.get(COLUMN_NAMES[8]));
			s.setString(10, (String) record.get(COLUMN_NAMES[9]));
			s.setString(11, (String) record.get(COLUMN_NAMES[10]));
			s.setString(12, (String) record.get(COLUMN_NAMES[11]));
			// Positions 13, 14, 16, 17 and 18 unbox an Integer to int. A missing or null entry for
			// any of them throws NullPointerException here, so callers must always supply these
			// five.
			s.setInt(13, (Integer) record.get(COLUMN_NAMES[12]));
			s.setInt(14, (Integer) record.get(COLUMN_NAMES[13]));
			s.setString(15, (String) record.get(COLUMN_NAMES[14]));
			s.setInt(16, (Integer) record.get(COLUMN_NAMES[15]));
			s.setInt(17, (Integer) record.get(COLUMN_NAMES[16]));
			s.setInt(18, (Integer) record.get(COLUMN_NAMES[17]));
			s.setString(19, (String) record.get(COLUMN_NAMES[18]));
			s.setString(20, (String) record.get(COLUMN_NAMES[19]));
			s.setString(21, (String) record.get(COLUMN_NAMES[20]));
			s.setString(22, (String) record.get(COLUMN_NAMES[21]));
			s.setString(23, (String) record.get(COLUMN_NAMES[22]));
			s.setString(24, (String) record.get(COLUMN_NAMES[23]));
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			// A failure in close is swallowed so it cannot replace the return value or an
			// exception already thrown from executeUpdate.
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * Reads values by literal lowercase keys rather than through COLUMN_NAMES, so the record must
	 * use exactly these spellings. The uid fills the 24th placeholder. A uid that matches no row
	 * gives 0.
	 */
	public int update(Connection con, String uid, Map<String, Object> record)
			throws SQLException {
		String sqltext = "UPDATE filesource SET filesourcename = ? , description = ?,  filetrigger = ? , "
				+ "receivedir = ? , targetdir = ? , completedir = ? , corruptdir = ? , duplicatedir = ? , "
				+ "errordir = ? , filename = ? , pattern = ? , startposition = ? , endposition = ? , "
				+ "filetype = ? , minfile = ? , maxfile = ? , timeout = ? , checkduplicate = ? , "
				+ "filterduplicate = ? , checkrow = ? , bypasszero = ? , ftpget = ? , xmldata = ? WHERE filesourceuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get("filesourcename"));
			s.setString(2, (String) record.get("description"));
			s.setString(3, (String) record.get("filetrigger"));
			s.setString(4, (String) record.get("receivedir"));
			s.setString(5, (String) record.get("targetdir"));
			s.setString(6, (String) record.get("completedir"));
			s.setString(7, (String) record.get("corruptdir"));
			s.setString(8, (String) record.get("duplicatedir"));
			s.setString(9, (String) record.get("errordir"));
			s.setString(10, (String) record.get("filename"));
			s.setString(11, (String) record.get("pattern"));
			// Same unboxing rule as in insert: startposition, endposition, minfile, maxfile and
			// timeout must be non-null Integers.
			s.setInt(12, (Integer) record.get("startposition"));
			s.setInt(13, (Integer) record.get("endposition"));
			s.setString(14, (String) record.get("filetype"));
			s.setInt(15, (Integer) record.get("minfile"));
			s.setInt(16, (Integer) record.get("maxfile"));
			s.setInt(17, (Integer) record.get("timeout"));
			s.setString(18, (String) record.get("checkduplicate"));
			s.setString(19, (String) record.get("filterduplicate"));
			s.setString(20, (String) record.get("checkrow"));
			s.setString(21, (String) record.get("bypasszero"));
			s.setString(22, (String) record.get("ftpget"));
			s.setString(23, (String) record.get("xmldata"));
			s.setString(24, uid);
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
	 * Deletes only the filesource row. Relation rows and job rows holding the same uid are left as
	 * they are; isReferenceJob and the relation class can check for them or clean them up.
	 */
	public int delete(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM filesource WHERE filesourceuid = ?";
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

	public void getRecord(Connection con, String uid,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("FileSource",
				COLUMN_NAMES);
		// Adds a uid filter to the generated SELECT. What record holds when no row matches is
		// decided inside executeSELECT.
		sqltext += " WHERE FileSourceUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("FileSource",
				COLUMN_NAMES);
		sqltext += " ORDER BY FileSourceName";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	public void getRecordsByCategoryUid(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		// The join keeps only sources that have a relation row for the given category. A source
		// linked to that category by two relation rows appears twice.
		String sqltext = "select f.* from filesource f, filesourcerelation fr where f.filesourceuid = fr.filesourceuid "
				+ "and fr.fscategoryuid = ? ORDER BY f.filesourcename";
		PreparedStatement s = null;
		ResultSet r = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			// Closing the statement in the finally block also closes this ResultSet under JDBC
			// rules.
			r = s.executeQuery();
			if (r != null) {
				while (r.next()) {
					Map<String, Object> data = new HashMap<String, Object>(); // the filesource data
					data.put("filesourceuid", r.getString("filesourceuid"));
					data.put("filesourcename", r.getString("filesourcename"));
					data.put("description", r.getString("description"));
					data.put("filetrigger", r.getString("filetrigger"));
					data.put("receivedir", r.getString("receivedir"));
					data.put("targetdir", r.getString("targetdir"));
					data.put("completedir", r.getString("completedir"));
					data.put("corruptdir", r.getString("corruptdir"));
					data.put("duplicatedir", r.getString("duplicatedir"));
					data.put("errordir", r.getString("errordir"));
					data.put("filename", r.getString("filename"));
					data.put("pattern", r.getString("pattern"));
					// getInt returns 0 for SQL NULL, so these int entries are never null, unlike
					// the String entries.
					data.put("startposition", r.getInt("startposition"));
					data.put("endposition", r.getInt("endposition"));
					data.put("filetype", r.getString("filetype"));
					data.put("minfile", r.getInt("minfile"));
					data.put("maxfile", r.getInt("maxfile"));
					data.put("timeout", r.getInt("timeout"));
					data.put("checkduplicate", r.getString("checkduplicate"));
					data.put("filterduplicate", r.getString("filterduplicate"));
					data.put("checkrow", r.getString("checkrow"));
					data.put("bypasszero", r.getString("bypasszero"));
					data.put("ftpget", r.getString("ftpget"));
					data.put("xmldata", r.getString("xmldata"));
					records.add(data);
				}
			}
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

	public void getRecordByName(Connection con, String pattern,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("FileSource",
				COLUMN_NAMES);
		// Compares with = rather than LIKE, so the argument must equal the whole name. It is not
		// treated as a wildcard.
		sqltext += " WHERE FileSourceName = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, pattern);
		} catch (SQLException e) {
			throw e;
		}
	}

	public void getRecordsWithoutCategory(Connection con,
			Vector<Map<String, Object>> records) throws SQLException {
		// The NOT IN subquery keeps only sources that have no row in FileSourceRelation. Only
		// three columns are selected.
		String sqltext = "SELECT A.FileSourceUID, A.FileSourceName, A.Description "
				+ " FROM FileSource A "
				+ " WHERE A.FileSourceUID NOT IN (SELECT B.FileSourceUID FROM FileSourceRelation B)";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	public boolean isUidExisting(Connection con, String uid)
			throws SQLException {
		String sqltext = "SELECT 1 FROM filesource WHERE filesourceuid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		// Only the last character is tested. For example, a result of "1" gives true, and null or
		// "0" gives false.
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isNameExisting(Connection con, String name)
			throws SQLException {
		String sqltext = "SELECT 1 FROM filesource WHERE filesourcename = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, name);
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isReferenceJob(Connection con, String uid)
			throws SQLException {
		// Checks the job table instead of filesource. The answer is true while any job row still
		// carries this uid.
		String sqltext = "SELECT 1 FROM job WHERE filesourceuid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}

}
