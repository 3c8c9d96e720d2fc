/*
 * Manages rows of streamjob.jobstatus, which are identified by the pair jobuid and brokeruid and
 * can be read or deleted by either key alone or by both. Reads build a SELECT with StreamDBUtil
 * and return the rows as column-name maps. Writes prepare a statement on the caller's Connection,
 * bind values by position from JOBSTATUS_COLUMN_NAMES, and close the statement in a finally block.
 * Any failure while building, binding or executing is rethrown as SQLException wrapping the cause.
 * A single lazily created instance is shared through getInstance.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobStatus;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBStreamJobStatus implements IDBStreamJobStatus {
	
	private static DBStreamJobStatus dbStreamJobStatus = null;
	
	private DBStreamJobStatus(){}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static DBStreamJobStatus getInstance(){
		if(dbStreamJobStatus == null){
			dbStreamJobStatus = new DBStreamJobStatus();
		}
		return dbStreamJobStatus;
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.jobstatus", JOBSTATUS_COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			// Six values are bound in JOBSTATUS_COLUMN_NAMES order. The fourth must be an Integer,
			// and the fifth a String in the yyyy-[m]m-[d]d hh:mm:ss[.f...] form that
			// Timestamp.valueOf accepts; otherwise the cast or the parse fails and the failure
			// comes back as SQLException.
			s.setString(1, (String)record.get(JOBSTATUS_COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(JOBSTATUS_COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(JOBSTATUS_COLUMN_NAMES[2]));
			s.setInt(4, (int)record.get(JOBSTATUS_COLUMN_NAMES[3]));
			
			s.setTimestamp(5, Timestamp.valueOf((String)record.get(JOBSTATUS_COLUMN_NAMES[4])));
			s.setString(6, (String)record.get(JOBSTATUS_COLUMN_NAMES[5]));

			int ret = s.executeUpdate();
			
			return ret;
		} catch (Exception e) {
			throw new SQLException(e);
		}finally {
			// Errors from close are ignored, so they cannot replace the returned count or the
			// exception already being thrown.
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobstatus", JOBSTATUS_COLUMN_NAMES);
		
		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString());

			return recordList;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Map<String, Object> getRecord(Connection con, String jobuid, String brokeruid) throws SQLException {

		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobstatus", JOBSTATUS_COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? AND brokeruid = ? ");
		
		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(),jobuid,brokeruid);
			// An absent jobuid and brokeruid pair yields an empty map rather than null, and only
			// the first of any matching rows is returned.
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByJob(Connection con, String jobuid) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobstatus",JOBSTATUS_COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? ");
		
		try {
			// Returns the status rows of the job across all of its brokers.
			return StreamDBUtil.executeSELECT(con, builder.toString(),jobuid);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByBroker(Connection con, String brokeruid) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobstatus",JOBSTATUS_COLUMN_NAMES);
		builder.append(" WHERE brokeruid = ? ");
		
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(),brokeruid);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public int edit(Connection con, String jobuid, String brokeruid, Map<String, Object> record) throws SQLException {
		
		// The builder is given two key columns. The bindings below set the four value columns from
		// the record and then the two keys from the arguments, so entries 0 and 1 of the record
		// are never read.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.jobstatus",JOBSTATUS_COLUMN_NAMES, 2);

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());

			s.setString(1, (String)record.get(JOBSTATUS_COLUMN_NAMES[2]));
			s.setInt(2, (int)record.get(JOBSTATUS_COLUMN_NAMES[3]));
			s.setTimestamp(3, Timestamp.valueOf((String)record.get(JOBSTATUS_COLUMN_NAMES[4])));
			s.setString(4, (String)record.get(JOBSTATUS_COLUMN_NAMES[5]));
			s.setString(5, jobuid); // jobuid
			s.setString(6, brokeruid); // brokeruid

			int ret = s.executeUpdate();
			s.clearParameters();
			return ret;
		} catch (Exception e) {
			throw new SQLException(e);
		}finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int delete(Connection con, String jobuid, String brokeruid) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.jobstatus");
		builder.append(" WHERE jobuid = ? AND brokeruid = ? ");

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, jobuid);
			s.setString(2, brokeruid);

			// Returns the number of rows removed, which is 0 when the pair has no status row.
			return s.executeUpdate();

		} catch (Exception e) {
			throw new SQLException(e);
		}finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int deleteByJob(Connection con, String jobuid) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.jobstatus");
		// Removes the job's status rows for every broker in one statement.
		builder.append(" WHERE jobuid = ? ");

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, jobuid);

			return s.executeUpdate();

		} catch (Exception e) {
			throw new SQLException(e);
		}finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int deleteByBroker(Connection con, String brokeruid) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.jobstatus");
		// Removes the status rows of every job attached to this broker.
		builder.append(" WHERE brokeruid = ? ");

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, brokeruid);

			return s.executeUpdate();

		} catch (Exception e) {
			throw new SQLException(e);
		}finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}
}
