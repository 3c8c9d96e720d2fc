/*
 * Reads, inserts and deletes rows of the Metarelation table through the caller's connection,
 * without committing or closing it. COLUMN_NAMES and INSERT_COLUMN_NAMES are not declared in the
 * class, so they come from IDBMetarelation. The select and insert statements are built by
 * DBUtility from COLUMN_NAMES. Deleting by step needs care with ordering: DBMetarelationmapping
 * finds a step's mappings through a subquery on this table. Its mapping delete therefore has to
 * run before deleteMetarelationByStepUid.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBMetarelation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBMetarelation implements IDBMetarelation {

	@Override
	public void getRecordsByStepUid(Connection con, String stepuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Metarelation", COLUMN_NAMES);
		sqltext += " WHERE jobstepuid = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, stepuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecordsByStepUidAndTypes(Connection con, String stepuid, String sourcetype, String targettype, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Metarelation", COLUMN_NAMES);
		// The step must match, plus either sourcetype on the source column or targettype on the
		// target column. For example, step S with types A and B finds rows of S whose sourcetype
		// is A or whose targettype is B.
		sqltext += " WHERE jobstepuid = ? and (sourcetype = ? or targettype = ?)";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, stepuid, sourcetype, targettype);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecordsBySourceUid(Connection con, String sourceUid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Metarelation", COLUMN_NAMES);
		sqltext += " WHERE sourceuid = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, sourceUid);
		} catch (SQLException e) {
			throw e;
		}		
	}

	@Override
	public void deleteByRelationUids(Connection con, List<String> relationUids)
			throws SQLException {
		// Each uid gets its own prepared statement and delete. An empty list does nothing. A
		// failure stops the loop, leaving earlier deletes on the connection for the caller to
		// commit or roll back.
		for(String uid : relationUids) {
			String sqltext = "DELETE FROM " + "metarelation"
			+ " WHERE metarelationuid = ?";
			// Declared inside the loop so each iteration closes its own statement in finally.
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
		// The statement built from COLUMN_NAMES must hold exactly the eleven placeholders bound
		// below, in the order of INSERT_COLUMN_NAMES.
		String sqltext = DBUtility.getINSERTStatement("Metarelation", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// A key missing from the map makes record.get return null, and that null is what gets
			// bound.
			s.setString(1, record.get(INSERT_COLUMN_NAMES[0]));
			s.setString(2, record.get(INSERT_COLUMN_NAMES[1]));
			s.setString(3, record.get(INSERT_COLUMN_NAMES[2]));
			s.setString(4, record.get(INSERT_COLUMN_NAMES[3]));
			s.setString(5, record.get(INSERT_COLUMN_NAMES[4]));
			s.setString(6, record.get(INSERT_COLUMN_NAMES[5]));
			s.setString(7, record.get(INSERT_COLUMN_NAMES[6]));
			s.setString(8, record.get(INSERT_COLUMN_NAMES[7]));
			s.setString(9, record.get(INSERT_COLUMN_NAMES[8]));
			s.setString(10, record.get(INSERT_COLUMN_NAMES[9]));
			s.setString(11, record.get(INSERT_COLUMN_NAMES[10]));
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
		String sqltext = DBUtility.getINSERTStatement("Metarelation", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// Each value is cast to String, so a value of any other type throws ClassCastException
			// before the insert runs.
			s.setString(1, (String)record.get(INSERT_COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(INSERT_COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(INSERT_COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(INSERT_COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(INSERT_COLUMN_NAMES[4]));
			s.setString(6, (String)record.get(INSERT_COLUMN_NAMES[5]));
			s.setString(7, (String)record.get(INSERT_COLUMN_NAMES[6]));
			s.setString(8, (String)record.get(INSERT_COLUMN_NAMES[7]));
			s.setString(9, (String)record.get(INSERT_COLUMN_NAMES[8]));
			s.setString(10, (String)record.get(INSERT_COLUMN_NAMES[9]));
			s.setString(11, (String)record.get(INSERT_COLUMN_NAMES[10]));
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
	public int deleteMetarelationByStepUid(Connection con, String stepUid) throws SQLException {
		// Removes every relation of the step. Mapping rows of the step must be deleted first,
		// since that delete locates them by selecting from this table.
		String sqltext = "DELETE FROM " + "Metarelation"
		+ " WHERE jobstepuid = ?";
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


}
