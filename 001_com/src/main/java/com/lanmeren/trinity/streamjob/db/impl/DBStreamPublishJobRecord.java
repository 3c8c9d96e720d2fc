/*
 * Reads and writes rows of streamjob.publishjobrecord, each identified by a pair of key columns.
 * Reads go through StreamDBUtil, which builds a SELECT over COLUMN_NAMES and returns each row as a
 * column-to-value map. Writes prepare a statement from a StreamDBUtil builder and bind values from
 * the caller's map in COLUMN_NAMES order. Every method uses the caller's Connection and leaves it
 * open, so commit and rollback stay with the caller. Every failure is rethrown as an SQLException
 * that wraps the cause.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamPublishJobRecord;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBStreamPublishJobRecord implements IDBStreamPublishJobRecord {
	// Initialization
	private static IDBStreamPublishJobRecord dbStreamPublishJobRecord = null;
	
	// Construction
	private DBStreamPublishJobRecord() {}
	
	// Singleton
	public static IDBStreamPublishJobRecord getInstance() {
		// Created on first request; later calls get the same object, which is reusable because the
		// class keeps no instance fields.
		if (dbStreamPublishJobRecord == null) {
			dbStreamPublishJobRecord = new DBStreamPublishJobRecord();
		}
		
		return dbStreamPublishJobRecord;
	}

	@Override
	public Map<String,Object> getRecord(Connection con, String jobuid, String brokeruid) throws SQLException {
		// The builder yields a SELECT of every COLUMN_NAMES column from the table, and the filter
		// is appended to that text.
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.publishjobrecord",COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? AND brokeruid = ? ");

		
		try {
			List<Map<String,Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), jobuid, brokeruid);
			// Only the first matching row is returned; with no match the caller gets an empty map,
			// never null, so test isEmpty rather than null.
			return (recordList.size() < 1) ? (new HashMap<String,Object>()) : recordList.get(0);
		} catch (Exception e) {
			// Runtime failures from the utility are wrapped too, so callers deal with a single
			// exception type.
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.publishjobrecord",COLUMN_NAMES);
		
		try {
			// No filter: every row in the table is returned.
			return StreamDBUtil.executeSELECT(con, builder.toString());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByJob(Connection con, String jobuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.publishjobrecord",COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? ");

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), jobuid);
		} catch (Exception e) {
			throw new SQLException(e);
		}		
	}

	@Override
	public List<Map<String, Object>> getRecordsByBroker(Connection con, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.publishjobrecord",COLUMN_NAMES);
		builder.append(" WHERE brokeruid = ? ");
		
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), brokeruid);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public int insert(Connection con, Map<String,Object> record) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.publishjobrecord", COLUMN_NAMES);
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(builder.toString());
			// Parameter n takes COLUMN_NAMES[n-1], so the placeholders from getInsertSQLBuilder
			// and these bindings must follow the same array order.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			s.setString(6, (String) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));
			// Indices 7, 8, 13 and 14 must hold Integer values: a missing key unboxes null and
			// throws NullPointerException, and any other type throws ClassCastException, both
			// ending as SQLException.
			s.setInt(8, (Integer) record.get(COLUMN_NAMES[7]));
			s.setInt(9, (Integer) record.get(COLUMN_NAMES[8]));
			s.setString(10, (String) record.get(COLUMN_NAMES[9]));
			s.setString(11, (String) record.get(COLUMN_NAMES[10]));
			s.setString(12, (String) record.get(COLUMN_NAMES[11]));
			s.setString(13, (String) record.get(COLUMN_NAMES[12]));
			s.setInt(14, (Integer) record.get(COLUMN_NAMES[13]));
			s.setInt(15, (Integer) record.get(COLUMN_NAMES[14]));
			s.setString(16, (String) record.get(COLUMN_NAMES[15]));

			// Returns the driver's count of inserted rows.
			return s.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			// Close failures are swallowed so they cannot replace the row count or the exception
			// already leaving the method.
			if (s != null) {
				try {
					s.close();
				} catch (SQLException sqle) {
					; // ignore error
				}
			}
		}
	}

	@Override
	public int update(Connection con, Map<String,Object> record) throws SQLException {
		// The 2 marks the first two columns as keys; the bindings below expect the SET list to
		// cover COLUMN_NAMES[2] onward, followed by the WHERE clause on the first two columns.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.publishjobrecord", COLUMN_NAMES, 2);
		PreparedStatement s = null;
		
		try{
			s = con.prepareStatement(builder.toString());
			// SET parameters are shifted by two: parameter n takes COLUMN_NAMES[n+1], so parameter
			// 1 is index 2 and parameter 14 is index 15.
			s.setString(1, (String) record.get(COLUMN_NAMES[2]));
			s.setString(2, (String) record.get(COLUMN_NAMES[3]));
			s.setString(3, (String) record.get(COLUMN_NAMES[4]));
			s.setString(4, (String) record.get(COLUMN_NAMES[5]));
			s.setString(5, (String) record.get(COLUMN_NAMES[6]));
			s.setInt(6, (Integer) record.get(COLUMN_NAMES[7]));
			s.setInt(7, (Integer) record.get(COLUMN_NAMES[8]));
			s.setString(8, (String) record.get(COLUMN_NAMES[9]));
			s.setString(9, (String) record.get(COLUMN_NAMES[10]));
			s.setString(10, (String) record.get(COLUMN_NAMES[11]));
			s.setString(11, (String) record.get(COLUMN_NAMES[12]));
			s.setInt(12, (Integer) record.get(COLUMN_NAMES[13]));
			s.setInt(13, (Integer) record.get(COLUMN_NAMES[14]));
			s.setString(14, (String) record.get(COLUMN_NAMES[15]));
			
			// Key columns for the WHERE clause
			s.setString(15, (String) record.get(COLUMN_NAMES[0]));
			s.setString(16, (String) record.get(COLUMN_NAMES[1]));

			// Zero means no row has that key pair; an update never creates a row.
			int ret = s.executeUpdate();
			s.clearParameters();
			
			return ret;
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException sqle) {
					; // ignore error
				}
			}			
		}
	}

	@Override
	public int delete(Connection con, String jobuid, String brokeruid) throws SQLException {
		// Returns the number of rows deleted, 0 when the pair is absent.
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.publishjobrecord");
		builder.append(" WHERE jobuid = ? AND brokeruid = ? ");
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, jobuid);
			s.setString(2, brokeruid);
			
			return s.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException sqle) {
					; // ignore error
				}
			}
		}
	}

	@Override
	public int deleteByJob(Connection con, String jobuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.publishjobrecord");
		// Removes the records of this job for every broker.
		builder.append(" WHERE jobuid = ? ");
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, jobuid);
			
			return s.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException sqle) {
					; // ignore error
				}
			}
		}
	}

	@Override
	public int deleteByBroker(Connection con, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.publishjobrecord");
		// Removes the records of this broker for every job.
		builder.append(" WHERE brokeruid = ? ");
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, brokeruid);
			
			return s.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException sqle) {
					; // ignore error
				}
			}
		}
	}
}
