/*
 * Stores, queries and deletes entries of the streamjob.filereceivelog table, which are keyed by a
 * numeric logid and filtered by file name, receive path and receive time. One lazily created
 * shared instance builds its SQL from the StreamDBUtil select, insert and delete builders. Reads
 * and deleteByConditions run through StreamDBUtil, while insert and the other deletes prepare and
 * close their own statements. Time bounds arrive as strings and become Timestamps through
 * Timestamp.valueOf, so they must use the form yyyy-mm-dd hh:mm:ss with optional fractional
 * seconds. Failures inside each query's try block are rethrown as SQLException.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBFileReceiveLog;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class: DBFileReceiveLog
 * Description: The class implements IDBFileReceiveLog.
 */
public class DBFileReceiveLog implements IDBFileReceiveLog {
	
	/**
	 * To implement a singleton.
	 */
	private static DBFileReceiveLog dbFileReceiveLog = null;
	
	/**
	 * private constructor
	 */
	private DBFileReceiveLog() {
		
	}
	
	/**
	 * getInstance:To get a singleton instance of DBFileReceiveLog.
	 */
	public static DBFileReceiveLog getInstance(){
		if(dbFileReceiveLog == null) {
			dbFileReceiveLog = new DBFileReceiveLog();
		}
		return dbFileReceiveLog;
	}
	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBFileReceiveLog#getRecord(java.sql.Connection, java.lang.Integer)
	 */
	@Override
	public Map<String, Object> getRecord(Connection con, Integer logid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.filereceivelog", COLUMNS_NAME);
		builder.append(" WHERE logid = ? ");
		
		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), logid);
			// Only the first row is returned; when no log has this id, the result is a new empty
			// map rather than null.
			return recordList.size() < 1 ? new HashMap<>() : recordList.get(0);
		} catch (Exception e) {
			throw new SQLException(e);
		}		
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBFileReceiveLog#getAllRecords(java.sql.Connection)
	 */
	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.filereceivelog", COLUMNS_NAME);
		try {
			// There is no WHERE clause, so every log row is returned.
			return StreamDBUtil.executeSELECT(con, builder.toString());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBFileReceiveLog#getRecordsByFileName(java.sql.Connection, java.lang.String)
	 */
	@Override
	public List<Map<String, Object>> getRecordsByFileName(Connection con, String filename) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.filereceivelog", COLUMNS_NAME);
		builder.append(" WHERE filename = ? ");
		
		try {
			// The file name must match exactly; use getRecordsLikeFileName for patterns.
			return StreamDBUtil.executeSELECT(con, builder.toString(), filename);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBFileReceiveLog#getRecordsLikeFileName(java.sql.Connection, java.lang.String)
	 */
	@Override
	public List<Map<String, Object>> getRecordsLikeFileName(Connection con, String filename) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.filereceivelog", COLUMNS_NAME);
		// The file name goes straight into LIKE, so the caller supplies any % or _ wildcards.
		// Without wildcards this behaves as an exact match.
		builder.append(" WHERE filename LIKE ? ");
		
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), filename);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBFileReceiveLog#getRecordsByPath(java.sql.Connection, java.lang.String)
	 */
	@Override
	public List<Map<String, Object>> getRecordsByPath(Connection con, String receivepath) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.filereceivelog", COLUMNS_NAME);
		builder.append(" WHERE receivepath = ? ");
		
		try {
			// The receive path must match exactly, and every file received there is returned.
			return StreamDBUtil.executeSELECT(con, builder.toString(), receivepath);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBFileReceiveLog#getRecordsByTime(java.sql.Connection, java.lang.String, java.lang.String)
	 */
	@Override
	public List<Map<String, Object>> getRecordsByTime(Connection con, String start, String end) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.filereceivelog", COLUMNS_NAME);
		// BETWEEN includes both end points. A string that is not in Timestamp format raises
		// IllegalArgumentException inside the try block, and it is wrapped as SQLException.
		builder.append(" WHERE receivetime BETWEEN ? AND ? ");
		
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), Timestamp.valueOf(start), Timestamp.valueOf(end));
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBFileReceiveLog#getRecordsByConditions(java.sql.Connection, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public List<Map<String, Object>> getRecordsByConditions(
			Connection con, String filename, String receivepath,
			String start, String end) throws SQLException {
		
		// Bound values are collected in the same order their clauses are appended, so the Nth
		// value fills the Nth '?'. A null or empty argument adds neither a clause nor a value.
		List<Object> validConditions = new ArrayList<>();
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.filereceivelog", COLUMNS_NAME);
		builder.append(" WHERE ");
		if (filename != null && filename.length() > 0) {
			validConditions.add(filename);
			// The file name is matched with LIKE here, unlike the '=' used in
			// getRecordsByFileName.
			builder.append("filename like ?");
			builder.append(" AND ");
		}
		if (receivepath != null && receivepath.length() > 0) {
			validConditions.add(receivepath);
			builder.append("receivepath = ?");
			builder.append(" AND ");
		}
		if (start != null && start.length() > 0) {
			// This parse runs before the try block, so a badly formatted time leaves as
			// IllegalArgumentException rather than SQLException.
			validConditions.add(Timestamp.valueOf(start));
			// Unlike getRecordsByTime, both bounds here are exclusive, and either one may be given
			// alone.
			builder.append("receivetime > ?");
			builder.append(" AND ");
		}
		if (end != null && end.length() > 0) {
			validConditions.add(Timestamp.valueOf(end));
			builder.append("receivetime < ?");
			builder.append(" AND ");
		}
		
		// Without any condition, the five-character trim below would cut into ' WHERE ' itself, so
		// the call is refused before that point.
		if (validConditions.size() < 1) {
			throw new SQLException("There should be at least one conditon.");
		}
		
		// This drops the final ' AND ' (five characters). For example, a filename plus a start
		// time gives ' WHERE filename like ? AND receivetime > ?'.
		builder.setLength(builder.length() - 5);

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), validConditions.toArray());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBFileReceiveLog#insert(java.sql.Connection, java.util.Map)
	 */
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		
		// The column list is copied and logid removed, so the insert writes no logid value.
		// Positions 1 to 5 below read COLUMNS_NAME[1] to [5], and these line up with the reduced
		// list only when logid is COLUMNS_NAME[0].
		List<String> list = new ArrayList<>(Arrays.asList(COLUMNS_NAME));
		list.remove("logid");
		String[] array = list.toArray(new String[list.size()]);
		
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.filereceivelog", array);
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(builder.toString());
			ps.setString(1, (String)record.get(COLUMNS_NAME[1]));
			// Column 2 must be held as a Long and column 5 as a timestamp string. A wrong type, a
			// null, or a badly formatted time throws here, and the catch block rethrows it as
			// SQLException.
			ps.setLong(2, (Long)record.get(COLUMNS_NAME[2]));
			ps.setString(3, (String)record.get(COLUMNS_NAME[3]));
			ps.setString(4, (String)record.get(COLUMNS_NAME[4]));
			ps.setTimestamp(5, Timestamp.valueOf((String)record.get(COLUMNS_NAME[5])));
			return ps.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			// Errors from close are swallowed so they cannot replace the returned count or an
			// exception already being thrown.
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBFileReceiveLog#delete(java.sql.Connection, java.lang.Integer)
	 */
	@Override
	public int delete(Connection con, Integer logid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.filereceivelog");
		builder.append(" WHERE logid = ? ");
		
		PreparedStatement ps = null;
		
		try {
			ps = con.prepareStatement(builder.toString());
			// The logid is unboxed here, so a null logid throws NullPointerException, which is
			// rethrown as SQLException.
			ps.setInt(1, logid);
			return ps.executeUpdate();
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

	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBFileReceiveLog#deleteByFileName(java.sql.Connection, java.lang.String)
	 */
	@Override
	public int deleteByFileName(Connection con, String filename) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.filereceivelog");
		builder.append(" WHERE filename = ? ");
		
		PreparedStatement ps = null;
		
		try {
			ps = con.prepareStatement(builder.toString());
			// This is an exact match, unlike deleteByConditions, which applies LIKE to the file
			// name.
			ps.setString(1, filename);
			return ps.executeUpdate();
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
	
	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBFileReceiveLog#deleteByPath(java.sql.Connection, java.lang.String)
	 */
	@Override
	public int deleteByPath(Connection con, String reveivepath) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.filereceivelog");
		builder.append(" WHERE receivepath = ? ");
		
		PreparedStatement ps = null;
		
		try {
			ps = con.prepareStatement(builder.toString());
			// Every row with this exact receive path is deleted, and the driver's update count is
			// returned.
			ps.setString(1, reveivepath);
			return ps.executeUpdate();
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
	
	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBFileReceiveLog#deleteByTime(java.sql.Connection, java.lang.String, java.lang.String)
	 */
	@Override
	public int deleteByTime(Connection con, String start, String end) throws SQLException {
		// The clause building follows getRecordsByConditions but is limited to two exclusive time
		// bounds. Values keep clause order, so the loop below binds them to positions 1 and 2, or
		// to position 1 alone when only one bound is given.
		List<Timestamp> validConditions = new ArrayList<>();
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.filereceivelog");
		PreparedStatement ps = null;
		builder.append(" WHERE ");
		if (start != null && start.length() > 0) {
			// The parse happens outside the try block, so bad input escapes as
			// IllegalArgumentException instead of SQLException.
			validConditions.add(Timestamp.valueOf(start));
			builder.append("receivetime > ?");
			builder.append(" AND ");
		}
		if (end != null && end.length() > 0) {
			validConditions.add(Timestamp.valueOf(end));
			builder.append("receivetime < ?");
			builder.append(" AND ");
		}
		
		// With neither bound given, the trim would damage ' WHERE ', so the call is rejected and
		// no DELETE is sent.
		if (validConditions.size() < 1) {
			throw new SQLException("There should be at least one conditon.");
		}
		
		builder.setLength(builder.length() - 5);
		
		try {
			ps = con.prepareStatement(builder.toString());
			// JDBC parameter indexes start at 1, hence i + 1.
			for(int i = 0; i < validConditions.size(); i ++) {
				ps.setTimestamp(i + 1, validConditions.get(i));
			}
			return ps.executeUpdate();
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

	/*
	 * (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBFileReceiveLog#deleteByConditions(java.sql.Connection, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public int deleteByConditions(
			Connection con, String filename, String receivepath,
			String start, String end) throws SQLException {
		
		// This builds the same WHERE clause as getRecordsByConditions but runs a DELETE through
		// StreamDBUtil. When a filename is given, it is matched with LIKE, so a pattern such as
		// 'a%' removes every log whose file name starts with 'a'.
		List<Object> validConditions = new ArrayList<>();
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.filereceivelog");
		builder.append(" WHERE ");
		if (filename != null && filename.length() > 0) {
			validConditions.add(filename);
			builder.append("filename like ?");
			builder.append(" AND ");
		}
		if (receivepath != null && receivepath.length() > 0) {
			validConditions.add(receivepath);
			builder.append("receivepath = ?");
			builder.append(" AND ");
		}
		if (start != null && start.length() > 0) {
			validConditions.add(Timestamp.valueOf(start));
			builder.append("receivetime > ?");
			builder.append(" AND ");
		}
		if (end != null && end.length() > 0) {
			validConditions.add(Timestamp.valueOf(end));
			builder.append("receivetime < ?");
			builder.append(" AND ");
		}
		
		// A call with every condition empty is refused, so no DELETE goes out with a broken
		// filter.
		if (validConditions.size() < 1) {
			throw new SQLException("There should be at least one conditon.");
		}
		
		// This removes the trailing five-character ' AND ' left by the last appended clause.
		builder.setLength(builder.length() - 5);

		try {
			return StreamDBUtil.executeUPDATE(con, builder.toString(), validConditions.toArray());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

}
