/*
 * Reads and writes the JobStream table, whose rows link a job (JobUID) to a stream job
 * (StreamJobUID), and reads the View_JobStream and View_JobUpStream views for fuller listings.
 * Table reads and inserts get their SQL from COLUMN_NAMES through DBUtility. The view queries, the
 * deletes and the update write their SQL by hand and copy result columns into maps by position.
 * Each method runs on the caller's Connection, passes rows back through a caller-supplied map or
 * Vector, and closes any statement it prepares in a finally block.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobStream;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * jobstream的資料庫存取方法
 */
public class DBJobStream implements IDBJobStream {

	/**
	 * The first argument is matched against the table's JobUID column and the second against
	 * StreamJobUID; record goes to DBUtility.executeSELECT for the single pair.
	 */
	@Override
	public void getRecord(Connection con, String parentuid, String streamjobuid, Map<String, Object> record)
			throws SQLException {
		// get sql
		String sqltext = DBUtility.getSELECTStatement("JobStream", COLUMN_NAMES);
		sqltext += " WHERE JobUID = ? AND StreamJobUID = ?";
		// get data
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, parentuid, streamjobuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Selects the JobStream rows whose JobUID equals jobuid, the links owned by that job, into
	 * records through DBUtility.executeSELECT.
	 */
	@Override
	public void getRecords(Connection con, String jobuid, Vector<Map<String, Object>> records) throws SQLException {
		// get sql
		String sqltext = DBUtility.getSELECTStatement("JobStream", COLUMN_NAMES);
		sqltext += " WHERE JobUID = ?";
		// get data
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Reads from View_JobStream rather than the table, which adds CategoryName, StreamJobName and
	 * BusEntityName. Returns 1 and fills record when a row matches; otherwise it returns 0 and
	 * leaves record untouched. Only the first row is copied, so if the view yields several rows
	 * for the pair, the ORDER BY decides which one.
	 */
	@Override
	public int getRecordEx(Connection con, String parentuid, String streamjobuid, Map<String, Object> record)
			throws SQLException {
		// SQL 語句
		String sqltext = "SELECT ParentJobUID, StreamJobUID, " + "Activate, Description, Synchronized, "
				+ "CategoryName, StreamJobName, " + "BusEntityName " + "FROM View_JobStream "
				+ "WHERE ParentJobUID = ? AND StreamJobUID = ? "
				+ "ORDER BY BusEntityName, CategoryName, StreamJobName";
		// 取得資料
		PreparedStatement s = null;
		ResultSet r = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, parentuid);
			s.setString(2, streamjobuid);
			r = s.executeQuery();
			// Columns are read by position, so the put order must follow the SELECT list above.
			// Position 5 is Synchronized here, while getRecordsByJob has no Synchronized and puts
			// CategoryName at position 5.
			if (r.next()) {
				String col1 = r.getString(1);
				record.put("ParentJobUID", col1);
				String col2 = r.getString(2);
				record.put("StreamJobUID", col2);
				String col3 = r.getString(3);
				record.put("Activate", col3);
				String col4 = r.getString(4);
				record.put("Description", col4);
				String col5 = r.getString(5);
				record.put("Synchronized", col5);
				String col6 = r.getString(6);
				record.put("CategoryName", col6);
				String col7 = r.getString(7);
				record.put("StreamJobName", col7);
				String col8 = r.getString(8);
				record.put("BusEntityName", col8);
				return 1;
			} else {
				return 0;
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			// Closing the statement also closes r, the ResultSet it produced. A SQLException from
			// close is only reported, so it cannot replace the return value or an exception
			// already thrown.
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
	 * Selects the whole JobStream table, ordered by JobUID, into records.
	 */
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		// get sql
		String sqltext = DBUtility.getSELECTStatement("JobStream", COLUMN_NAMES);
		sqltext += " ORDER BY JobUID";
		// get data
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Lists every stream job of parentuid from View_JobStream, sorted by business entity, category
	 * and stream job name. Each row becomes a new HashMap appended to records, and entries already
	 * in records are kept. Unlike getRecordEx it returns TxDate and StreamType but not
	 * Synchronized.
	 */
	@Override
	public void getRecordsByJob(Connection con, String parentuid, Vector<Map<String, Object>> records)
			throws SQLException {
		// SQL 語句
		String sqltext = "SELECT ParentJobUID, StreamJobUID, "
				+ "Activate, Description, CategoryName, StreamJobName, BusEntityName, TxDate, StreamType  "
				+ "FROM View_JobStream";
		sqltext += " WHERE ParentJobUID = ? ORDER BY BusEntityName, CategoryName, StreamJobName";
		// 取得資料
		PreparedStatement s = null;
		ResultSet r = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, parentuid);
			r = s.executeQuery();
			while (r.next()) {
				Map<String, Object> data = new HashMap<String, Object>();
				String col1 = r.getString(1);
				data.put("ParentJobUID", col1);
				String col2 = r.getString(2);
				data.put("StreamJobUID", col2);
				String col3 = r.getString(3);
				data.put("Activate", col3);
				String col4 = r.getString(4);
				data.put("Description", col4);
				String col5 = r.getString(5);
				data.put("CategoryName", col5);
				String col6 = r.getString(6);
				data.put("StreamJobName", col6);
				String col7 = r.getString(7);
				data.put("BusEntityName", col7);
				String col8 = r.getString(8);
				data.put("TxDate", col8);
				String col9 = r.getString(9);
				data.put("StreamType", col9);
				records.add(data);
			}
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
	 * Finds the upstream jobs of downstreamuid by matching it against StreamJobUID in
	 * View_JobUpStream. Each map uses the keys UpStreamJobName and UpStreamType in place of
	 * StreamJobName and StreamType, so callers must read those keys.
	 */
	@Override
	public void getUpStreamJob(Connection con, String downstreamuid, Vector<Map<String, Object>> records)
			throws SQLException {
		// SQL 敘述
		String sqltext = "SELECT ParentJobUID, StreamJobUID, Activate, Description, CategoryName,"
				+ "UpStreamJobName, BusEntityName, TxDate, UpStreamType FROM View_JobUpStream A";
		sqltext += " WHERE A.StreamJobUID = ? ORDER BY BusEntityName, CategoryName, UpStreamJobName";
		// 取得資料
		PreparedStatement s = null;
		ResultSet r = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, downstreamuid);
			r = s.executeQuery();
			while (r.next()) {
				Map<String, Object> data = new HashMap<String, Object>();
				String col1 = r.getString(1);
				data.put("ParentJobUID", col1);
				String col2 = r.getString(2);
				data.put("StreamJobUID", col2);
				String col3 = r.getString(3);
				data.put("Activate", col3);
				String col4 = r.getString(4);
				data.put("Description", col4);
				String col5 = r.getString(5);
				data.put("CategoryName", col5);
				String col6 = r.getString(6);
				data.put("UpStreamJobName", col6);
				String col7 = r.getString(7);
				data.put("BusEntityName", col7);
				String col8 = r.getString(8);
				data.put("TxDate", col8);
				String col9 = r.getString(9);
				data.put("UpStreamType", col9);
				records.add(data);
			}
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
	 * Inserts one JobStream row, binding parameter i+1 from record under COLUMN_NAMES[i] for the
	 * first seven names. The placeholders must therefore follow COLUMN_NAMES order as
	 * getINSERTStatement lays them out. A value that is not a String fails the cast with
	 * ClassCastException before executeUpdate runs. Returns the update count.
	 */
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobStream", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			s.setString(6, (String) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));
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
	 * Inserts each map with its own freshly prepared statement, one executeUpdate per row. The
	 * first SQLException ends the loop, and the rows before it have already been executed on the
	 * connection.
	 */
	@Override
	public void insertMany(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		for (Map<?, ?> record : records) {
			String sqltext = DBUtility.getINSERTStatement("JobStream", COLUMN_NAMES);
			PreparedStatement s = null;
			try {
				s = con.prepareStatement(sqltext);
				s.setString(1, (String) record.get(COLUMN_NAMES[0]));
				s.setString(2, (String) record.get(COLUMN_NAMES[1]));
				s.setString(3, (String) record.get(COLUMN_NAMES[2]));
				s.setString(4, (String) record.get(COLUMN_NAMES[3]));
				s.setString(5, (String) record.get(COLUMN_NAMES[4]));
				s.setString(6, (String) record.get(COLUMN_NAMES[5]));
				s.setString(7, (String) record.get(COLUMN_NAMES[6]));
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
	 * Deletes the single link for the pair and returns the number of rows removed, 0 when none
	 * matched.
	 */
	@Override
	public int delete(Connection con, String parentuid, String streamjobuid) throws SQLException {
		String sqltext = "DELETE FROM JobStream WHERE JobUID = ? AND StreamJobUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, parentuid);
			s.setString(2, streamjobuid);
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
	 * With isRollBack false, the job is removed both as owner and as stream target: for jobuid A,
	 * rows (A, X) and (Y, A) both go. With isRollBack true, only (A, X) goes. The second
	 * placeholder exists only in the non-rollback SQL, so the bind of parameter 2 must stay under
	 * the same condition.
	 */
	@Override
	public int deleteByJob(Connection con, String jobuid, boolean isRollBack) throws SQLException {
		String sqltext = "DELETE FROM JobStream WHERE JobUID = ?";
		if (!isRollBack) {
			sqltext += " OR StreamJobUID = ?";
		}
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobuid);
			if (!isRollBack) {
				s.setString(2, jobuid);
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
	 * Updates Activate, Description and Synchronized of one link. The row is found by the JobUID
	 * key in record, not the ParentJobUID key that getRecordEx and getRecordsByJob write, so a map
	 * from those methods needs JobUID set first. Returns 0 when no row matched.
	 */
	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = "UPDATE JobStream"
				+ " SET Activate = ?, Description = ?, Synchronized = ? " + "WHERE JobUID = ? AND StreamJobUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get("Activate"));
			s.setString(2, (String) record.get("Description"));
			s.setString(3, (String) record.get("Synchronized"));
			s.setString(4, (String) record.get("JobUID"));
			s.setString(5, (String) record.get("StreamJobUID"));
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
