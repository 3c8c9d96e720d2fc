/*
 * Reads and changes rows of streamjob.action, one row per actionuid, which can also be selected or
 * deleted by jobuid, brokeruid or both. Reads go through StreamDBUtil.executeSELECT. Writes
 * prepare and bind their own statement and close it in a finally block that ignores close errors.
 * The statement work in each database method sits inside a catch of any Exception, including cast
 * and unboxing failures during binding, and is rethrown wrapped in SQLException. Selects return
 * the ACTION_COLUMN_NAMES columns, while insert and edit write the ACTION_COLUMN_NAMES_INSERT
 * list.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamAction;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database access for records in table streamjob.action.
 */
public class DBStreamAction implements IDBStreamAction {
	
	
	/**
	 * The shared instance, which getInstance creates on demand; it holds no per-call state.
	 */
	private static DBStreamAction dbStreamAction;
	
	private DBStreamAction() {
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static DBStreamAction getInstance() {
		if (dbStreamAction == null)
			dbStreamAction = new DBStreamAction();
		return dbStreamAction;
	}
	
	@Override
	public Map<String, Object> getRecord(Connection con, String actionuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.action", ACTION_COLUMN_NAMES);
		builder.append(" WHERE actionuid = ? ");
		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), actionuid);
			// Returns an empty map rather than null when nothing matches; if several rows match,
			// only the first is returned.
			return recordList.size()<1 ? new HashMap<String, Object>() : recordList.get(0);
		}	
		catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.action", ACTION_COLUMN_NAMES);
		try {
			// Has no WHERE clause, so the returned list holds every action row.
			return StreamDBUtil.executeSELECT(con, builder.toString());
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByJob(Connection con, String jobuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.action", ACTION_COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? ");
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), jobuid);
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByBroker(Connection con, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.action", ACTION_COLUMN_NAMES);
		builder.append(" WHERE brokeruid = ? ");
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), brokeruid);
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByJobAndBroker(Connection con, String jobuid, String brokeruid) 
			throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.action", ACTION_COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? AND brokeruid = ? ");
		try {
			// A row matches only when both jobuid and brokeruid equal the arguments.
			return StreamDBUtil.executeSELECT(con, builder.toString(), jobuid, brokeruid);
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public String insert(Connection con, Map<String, Object> record) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.action", ACTION_COLUMN_NAMES_INSERT);
		PreparedStatement s = null;
		// The uid is read from the caller's map and returned unchanged after the insert, so the
		// key comes from the caller, not from the database.
		String uid = (String)record.get(ACTION_COLUMN_NAMES[0]);
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, uid);
			// Values are read from ACTION_COLUMN_NAMES by index while the SQL lists
			// ACTION_COLUMN_NAMES_INSERT, so the first eight entries of both arrays must name the
			// same columns in the same order.
			s.setString(2, (String)record.get(ACTION_COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(ACTION_COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(ACTION_COLUMN_NAMES[3]));
			// The (int) cast unboxes an Integer: a missing value throws NullPointerException and
			// another type throws ClassCastException, and both reach the caller wrapped in
			// SQLException.
			s.setInt(5, (int)record.get(ACTION_COLUMN_NAMES[4]));
			s.setInt(6, (int)record.get(ACTION_COLUMN_NAMES[5]));
			s.setInt(7, (int)record.get(ACTION_COLUMN_NAMES[6]));
			s.setInt(8, (int)record.get(ACTION_COLUMN_NAMES[7]));
			s.executeUpdate();
			return uid;
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
		finally {
			// A failed close is ignored so that it cannot replace the result or an exception
			// already thrown.
			if (s!=null) try {s.close();}catch(SQLException e) {}
		}
	}

	@Override
	public int edit(Connection con, Map<String, Object> record) throws SQLException {
		// The binding below puts columns 1 to 7 on placeholders 1 to 7 and actionuid on 8. This
		// assumes that the builder, given 1, sets the later columns and matches on the first
		// column in a trailing WHERE clause.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.action", ACTION_COLUMN_NAMES_INSERT, 1);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, (String) record.get(ACTION_COLUMN_NAMES[1]));
			s.setString(2, (String) record.get(ACTION_COLUMN_NAMES[2]));
			s.setString(3, (String) record.get(ACTION_COLUMN_NAMES[3]));
			s.setInt(4, (int) record.get(ACTION_COLUMN_NAMES[4]));
			s.setInt(5, (int) record.get(ACTION_COLUMN_NAMES[5]));
			s.setInt(6, (int) record.get(ACTION_COLUMN_NAMES[6]));
			s.setInt(7, (int) record.get(ACTION_COLUMN_NAMES[7]));
			s.setString(8, (String) record.get(ACTION_COLUMN_NAMES[0]));
			// Returns the number of rows updated, which is 0 when no action has that actionuid.
			return s.executeUpdate();
		} catch (Exception e) {
		    throw new SQLException(e);
		} finally {
		    if (s != null)
		        try {
		            s.close();
		        } catch (SQLException e) {
		        }
		}
	}

	@Override
	public int editRetryCount(Connection con, String actionuid, int retryCount) throws SQLException {
		// The one-argument builder supplies only the statement prefix, and the assignment is
		// appended straight after it, so that prefix must end where a column assignment can start.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.action");
		// Only retrycount changes; all other columns keep their stored values.
		builder.append("retrycount = ? WHERE actionuid = ?");
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setInt(1, retryCount);
			s.setString(2, actionuid);
			return s.executeUpdate();
		} catch (Exception e) {
		    throw new SQLException(e);
		} finally {
		    if (s != null)
		        try {
		            s.close();
		        } catch (SQLException e) {
		        }
		}
	}
	
	@Override
	public int delete(Connection con, String actionuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.action");
		builder.append(" WHERE actionuid = ?");
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, actionuid);
			// Returns the number of rows deleted, which is 0 when the uid is absent.
			return s.executeUpdate();
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
		finally {
			if (s!=null) try {s.close();}catch(SQLException e) {}
		}
	}

	@Override
	public int deleteByJob(Connection con, String jobuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.action");
		// Removes every action of the job for all brokers, while deleteByJobAndBroker limits the
		// delete to one broker.
		builder.append(" WHERE jobuid = ? ");
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, jobuid);
			return s.executeUpdate();
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
		finally {
			if (s!=null) try {s.close();}catch(SQLException e) {}
		}
	}

	@Override
	public int deleteByBroker(Connection con, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.action");
		builder.append(" WHERE brokeruid = ? ");
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, brokeruid);
			return s.executeUpdate();
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
		finally {
			if (s!=null) try {s.close();}catch(SQLException e) {}
		}
	}

	@Override
	public int deleteByJobAndBroker(Connection con, String jobuid, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.action");
		builder.append(" WHERE jobuid = ? AND brokeruid = ? ");
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, jobuid);
			s.setString(2, brokeruid);
			return s.executeUpdate();
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
		finally {
			if (s!=null) try {s.close();}catch(SQLException e) {}
		}
	}
}
