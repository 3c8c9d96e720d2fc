/*
 * Keeps a log in streamjob.jobstatushistory. Each insert adds a row without supplying logid or
 * logtime and returns the key the database generates. Rows can be listed in full, by job, by
 * broker or by both. Rows can be deleted by logid, by job, by broker, or when older than a cutoff
 * time. Queries go through StreamDBUtil builders on the caller's Connection, and every failure is
 * rethrown as SQLException wrapping the cause. One instance is shared through getInstance.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobStatusHistory;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DBStreamJobStatusHistory implements IDBStreamJobStatusHistory {

	private static DBStreamJobStatusHistory dbStreamJobStatusHistory = null;

	private DBStreamJobStatusHistory() {
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static DBStreamJobStatusHistory getInstance() {
		if (dbStreamJobStatusHistory == null) {
			dbStreamJobStatusHistory = new DBStreamJobStatusHistory();
		}
		return dbStreamJobStatusHistory;
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {

		// The names are copied into an ArrayList because the fixed-size list from Arrays.asList
		// throws on remove.
		List<String> list = new ArrayList<String>(Arrays.asList(JOBSTATUSHISTORY_COLUMN_NAMES));
		// Dropping logid and logtime makes the insert name only the remaining columns, leaving
		// those two for the database to fill.
		list.remove("logid");
		list.remove("logtime");
		String[] array = list.toArray(new String[list.size()]);

		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.jobstatushistory", array);
		PreparedStatement ps = null;
		ResultSet rs = null;

		int logid = -1;

		try {
			ps = con.prepareStatement(builder.toString(), Statement.RETURN_GENERATED_KEYS);
			// The four bindings read columns 1, 2, 3 and 5. They line up with the reduced column
			// list only while the two removed names sit at positions 0 and 4 of
			// JOBSTATUSHISTORY_COLUMN_NAMES.
			ps.setString(1, (String) record.get(JOBSTATUSHISTORY_COLUMN_NAMES[1]));
			ps.setString(2, (String) record.get(JOBSTATUSHISTORY_COLUMN_NAMES[2]));
			ps.setString(3, (String) record.get(JOBSTATUSHISTORY_COLUMN_NAMES[3]));
			ps.setString(4, (String) record.get(JOBSTATUSHISTORY_COLUMN_NAMES[5]));

			ps.executeUpdate();
			rs = ps.getGeneratedKeys();

			// The first generated key is taken as the new logid; if the driver reports no key, -1
			// is returned.
			if (rs.next()) {
				logid = rs.getInt(1);
			}

			return logid;

		} catch (Exception e) {
			throw new SQLException(e);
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
	public List<Map<String, Object>> getAll(Connection con) throws SQLException {

		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobstatushistory",
				JOBSTATUSHISTORY_COLUMN_NAMES);

		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString());
			return recordList;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecords(Connection con, String jobuid, String brokeruid) throws SQLException {

		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobstatushistory",
				JOBSTATUSHISTORY_COLUMN_NAMES);
		// Returns every history row for this job and broker pair, in the database's order, since
		// no ORDER BY is added.
		builder.append(" WHERE jobuid = ? AND brokeruid = ?");

		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), jobuid,
					brokeruid);
			return recordList;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByBroker(Connection con, String brokeruid) throws SQLException {

		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobstatushistory",
				JOBSTATUSHISTORY_COLUMN_NAMES);
		builder.append(" WHERE brokeruid = ? ");

		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), brokeruid);
			return recordList;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByJob(Connection con, String jobuid) throws SQLException {

		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.jobstatushistory",
				JOBSTATUSHISTORY_COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? ");

		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), jobuid);
			return recordList;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public int delete(Connection con, Integer logid) throws SQLException {

		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.jobstatushistory");
		// A null logid fails when setInt unboxes it, and that failure is rethrown as SQLException.
		builder.append(" WHERE logid = ? ");

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setInt(1, logid);

			return s.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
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
	public int deleteByStreamJob(Connection con, String jobuid) throws SQLException {

		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.jobstatushistory");
		// Clears the whole history of a job across all of its brokers.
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
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int deleteByBroker(Connection con, String brokeruid) throws SQLException {

		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.jobstatushistory");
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
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int deleteByTime(Connection con, Date logtime) throws SQLException {

		// The literal has a four-digit year and uses the JVM default time zone.
		String formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(logtime);

		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.jobstatushistory");
		// The comparison is strict, and the formatted cutoff drops milliseconds. A cutoff of
		// 10:00:00.700 therefore becomes 10:00:00, which keeps a row logged at 10:00:00.300.
		builder.append(" WHERE logtime < '" + formatTime + "' ");

		Statement s = null;
		try {
			s = con.createStatement();

			// The cutoff text is part of the SQL string itself, so a plain Statement runs it and
			// returns the number of rows removed.
			return s.executeUpdate(builder.toString());
		} catch (Exception e) {
			throw new SQLException(e);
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
