/*
 * Writes, reads and deletes rows of the Metarelationmapping table on the caller's connection,
 * without committing or closing it. Parameters 2, 4 and 7 are bound as integers and the rest as
 * strings. The String-map insert parses those three values, while the Object-map and batch inserts
 * cast them to Integer. Rows are linked to Metarelation by metarelationuid. The step-wide delete
 * therefore reaches mappings through that table and must run before its relations are removed.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBMetarelationmapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBMetarelationmapping implements IDBMetarelationmapping {

	@Override
	public void deleteByRelationUids(Connection con, List<String> relationUids)
			throws SQLException {
		// One prepared delete per uid. An empty list does nothing, and the first failure aborts
		// the remaining uids.
		for(String uid : relationUids) {
			String sqltext = "DELETE FROM " + "metarelationmapping"
			+ " WHERE metarelationuid = ?";
			PreparedStatement s = null;
			try {
				s = con.prepareStatement(sqltext);
				s.setString(1, uid);
				s.executeUpdate();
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
	}

	@Override
	public int insertForString(Connection con, Map<String, String> record)
			throws SQLException {
		// The generated statement must expose eight placeholders in the order of
		// INSERT_COLUMN_NAMES.
		String sqltext = DBUtility.getINSERTStatement("Metarelationmapping", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, record.get(INSERT_COLUMN_NAMES[0]));
			// Integer.valueOf parses the text, so "12" binds 12. A missing or non-numeric value
			// throws NumberFormatException.
			s.setInt(2, Integer.valueOf(record.get(INSERT_COLUMN_NAMES[1])));
			s.setString(3, record.get(INSERT_COLUMN_NAMES[2]));
			s.setInt(4, Integer.valueOf(record.get(INSERT_COLUMN_NAMES[3])));
			s.setString(5, record.get(INSERT_COLUMN_NAMES[4]));
			s.setString(6, record.get(INSERT_COLUMN_NAMES[5]));
			s.setInt(7, Integer.valueOf(record.get(INSERT_COLUMN_NAMES[6])));
			s.setString(8, record.get(INSERT_COLUMN_NAMES[7]));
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
	public int insertForObject(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("Metarelationmapping", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(INSERT_COLUMN_NAMES[0]));
			// Casting to Integer then unboxing for setInt means a null value throws
			// NullPointerException and a String value throws ClassCastException.
			s.setInt(2, (Integer)record.get(INSERT_COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(INSERT_COLUMN_NAMES[2]));
			s.setInt(4, (Integer)record.get(INSERT_COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(INSERT_COLUMN_NAMES[4]));
			s.setString(6, (String)record.get(INSERT_COLUMN_NAMES[5]));
			s.setInt(7, (Integer)record.get(INSERT_COLUMN_NAMES[6]));
			s.setString(8, (String)record.get(INSERT_COLUMN_NAMES[7]));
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
	public int[] insertBatch(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		// One statement is prepared once and reused for every record.
		String sqltext = DBUtility.getINSERTStatement("Metarelationmapping", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// Each pass overwrites all eight parameters before addBatch, so no value carries over
			// from the previous record.
			for (Map<String, Object> record : records) {
				s.setString(1, (String)record.get(INSERT_COLUMN_NAMES[0]));
				s.setInt(2, (Integer)record.get(INSERT_COLUMN_NAMES[1]));
				s.setString(3, (String)record.get(INSERT_COLUMN_NAMES[2]));
				s.setInt(4, (Integer)record.get(INSERT_COLUMN_NAMES[3]));
				s.setString(5, (String)record.get(INSERT_COLUMN_NAMES[4]));
				s.setString(6, (String)record.get(INSERT_COLUMN_NAMES[5]));
				s.setInt(7, (Integer)record.get(INSERT_COLUMN_NAMES[6]));
				s.setString(8, (String)record.get(INSERT_COLUMN_NAMES[7]));
				s.addBatch();
			}
			// Returns one update count per record, in the vector's order.
			int[] ret = s.executeBatch();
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
	public int deleteMetarelationMappingByStepUid(Connection con, String stepUid)
			throws SQLException {
		// The subquery picks the step's relation uids from Metarelation, so those relation rows
		// must still exist when this runs.
		String sqltext = "DELETE FROM " + "Metarelationmapping" + " WHERE metarelationuid in (SELECT metarelationuid FROM Metarelation WHERE jobstepuid = ?)";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, stepUid);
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
	public void getRecordsByRelationUid(Connection con, String relationUid,
			Vector<Map<String, Object>> records) throws SQLException {
		// Rows for one relation; the vector holds its mappings.
		String sqltext = DBUtility.getSELECTStatement("Metarelationmapping", COLUMN_NAMES);
		sqltext += " WHERE metarelationuid = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, relationUid);
		} catch (SQLException e) {
			throw e;
		}		
	}

}
