/*
 * Reads and writes rows of streamjob.publishjob. Each row links a job to a broker through the pair
 * jobuid and brokeruid and holds the version, runstate and stopexecution for that pair. One shared
 * instance comes from getInstance, and each method uses the Connection passed in without closing
 * it. Inserts and updates bind the first five columns of PUBLISHJOB_COLUMN_NAMES by position,
 * while reads select every listed column and return each row as a column-name map. The batch
 * methods queue one statement per record map and send them in a single executeBatch call, and
 * every failure is rethrown as an SQLException wrapping the cause.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamPublishJob;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBStreamPublishJob implements IDBStreamPublishJob {
	
	private DBStreamPublishJob() {}

	private static DBStreamPublishJob dbStreampublishJob;

	/**
	 * Holds the first five column names, in the order jobuid, brokeruid, version, runstate and
	 * stopexecution, as the binding comments show. Insert names only these, so any further column
	 * in PUBLISHJOB_COLUMN_NAMES is not set by insert.
	 */
	private static final String[] COLUMNS_INSERT_OR_UPDATE = 
			Arrays.copyOfRange(PUBLISHJOB_COLUMN_NAMES, 0, 5);
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static DBStreamPublishJob getInstance() {
		if ( dbStreampublishJob == null )
			dbStreampublishJob = new DBStreamPublishJob();
		return dbStreampublishJob;
	}
	
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.publishjob", COLUMNS_INSERT_OR_UPDATE);
		PreparedStatement s = null;
		try {
			// Version is cast to Integer and unboxed. A missing or null version therefore throws
			// NullPointerException, which the catch rethrows as SQLException.
			s = con.prepareStatement(builder.toString());
			//0. jobuid
			s.setString(1, (String)record.get(COLUMNS_INSERT_OR_UPDATE[0]));
			//1. brokeruid
			s.setString(2, (String)record.get(COLUMNS_INSERT_OR_UPDATE[1]));
			//2. version
			s.setInt(3, (Integer)record.get(COLUMNS_INSERT_OR_UPDATE[2]));
			//3. runstate
			s.setString(4, (String)record.get(COLUMNS_INSERT_OR_UPDATE[3]));
			//4. stopexecution
			s.setString(5, (String)record.get(COLUMNS_INSERT_OR_UPDATE[4]));
			// Returns the number of rows inserted, as reported by the driver.
			return s.executeUpdate();
		} catch ( Exception e ) {
			throw new SQLException(e);
		} finally {
			if ( s != null )
				try {s.close();} catch (SQLException e) {}
		}
	}
	
	//get publish job by job UID and broker UID
	public Map<String, Object> getRecord(Connection con, String jobuid, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.publishjob", PUBLISHJOB_COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? AND brokeruid = ? ");
		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), jobuid, brokeruid);
			// Returns a new empty map rather than null when the job and broker pair has no row.
			return (recordList.size() < 1) ? new HashMap<String, Object>() : recordList.get(0);		
		} catch ( Exception e ) {
			throw new SQLException(e);
		}
	}

	//get all stream publish (job/broker relationship) jobs
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.publishjob", PUBLISHJOB_COLUMN_NAMES);
		try {
			// Has no WHERE clause, so every job and broker pairing is returned.
			return StreamDBUtil.executeSELECT(con, builder.toString());
		} catch ( Exception e ) {
			throw new SQLException(e);
		}
	}
	
	//get publish jobs by job UID
	public List<Map<String, Object>> getRecordsByJob(Connection con, String jobuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.publishjob", PUBLISHJOB_COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? ");
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), jobuid);
		} catch ( Exception e ) {
			throw new SQLException(e);
		}
	}

	//get publish jobs by broker UID
	public List<Map<String, Object>> getRecordsByBroker(Connection con, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.publishjob", PUBLISHJOB_COLUMN_NAMES);
		builder.append(" WHERE brokeruid = ? ");
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), brokeruid);
		} catch ( Exception e ) {
			throw new SQLException(e);
		}
	}
	
	//Update publish job version by updating record
	//@param 	record contains publish job version, runstate and stopexecution
	public int editVersion(Connection con, String jobuid, String brokeruid, Map<String, Object> record) throws SQLException {
		// SET takes version, runstate and stopexecution in parameters 1 to 3, and the keys jobuid
		// and brokeruid come from the arguments in parameters 4 and 5. Any jobuid or brokeruid
		// entry in the record is ignored.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.publishjob", COLUMNS_INSERT_OR_UPDATE, 2);		
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			//2. version
			s.setInt(1, (Integer)record.get(COLUMNS_INSERT_OR_UPDATE[2]));
			//3. runstate
			s.setString(2, (String)record.get(COLUMNS_INSERT_OR_UPDATE[3]));
			//4. stopexecution
			s.setString(3, (String)record.get(COLUMNS_INSERT_OR_UPDATE[4]));
			//0. jobuid
			s.setString(4, jobuid);
			//1. brokeruid
			s.setString(5, brokeruid);
			// Returns the number of rows changed, which is 0 when no row has this jobuid and
			// brokeruid.
			int ret = s.executeUpdate();
			s.clearParameters();
			return ret;
		} catch ( Exception e ) {
			throw new SQLException(e);
		} finally {
			if ( s != null )
				try {s.close();} catch (SQLException e) {}
		}
	}
	
	public int editStopExecution(Connection con, String jobuid, String brokeruid, String stopexecution) throws SQLException {
		// Changes only stopexecution and leaves version and runstate as they are.
		String sqlText = "UPDATE streamjob.publishjob SET stopexecution = ? WHERE jobuid = ? AND brokeruid = ?";
		// Try-with-resources closes the statement on both normal return and exception.
		try
		(
			PreparedStatement ps = con.prepareStatement(sqlText);
		)
		{
			//stopexecution
			ps.setString(1, stopexecution);
			//jobuid
			ps.setString(2, jobuid);
			//brokeruid
			ps.setString(3, brokeruid);
			int ret = ps.executeUpdate();
			ps.clearParameters();
			return ret;
		} catch ( Exception e ) {
			throw new SQLException(e);
		}
	}

	//Update job versions of multiple publish jobs by updating list of records.
	//@param 	records list of records contain publish job version and run state
	public int editVersions(Connection con, List <Map<String, Object>> records) throws SQLException {
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.publishjob", COLUMNS_INSERT_OR_UPDATE, 2);		
		try
		(
			PreparedStatement ps = con.prepareStatement(builder.toString());
		)
		{
			// Unlike editVersion, each record supplies its own keys from its jobuid and brokeruid
			// entries. All five parameters are overwritten on each pass before addBatch, so no
			// value carries over between records.
			for ( Map<String, Object> record : records ) {
				//2. version
				ps.setInt(1, (Integer)record.get(COLUMNS_INSERT_OR_UPDATE[2]));
				//3. runstate
				ps.setString(2, (String)record.get(COLUMNS_INSERT_OR_UPDATE[3]));
				//4. stopexecution
				ps.setString(3, (String)record.get(COLUMNS_INSERT_OR_UPDATE[4]));
				//0. jobuid
				ps.setString(4, (String)record.get(COLUMNS_INSERT_OR_UPDATE[0]));
				//1. brokeruid
				ps.setString(5, (String)record.get(COLUMNS_INSERT_OR_UPDATE[1]));
				ps.addBatch();
			}
			// Returns the number of statements in the batch, not the number of rows changed. For
			// three records it returns 3, even if one pair matches no row.
			return ps.executeBatch().length;
		} catch ( Exception e ) {
			throw new SQLException(e);
		}
	}
	
	public int editStopExecutions(Connection con, List <Map<String, Object>> records) throws SQLException {
		String sqlText = "UPDATE streamjob.publishjob SET stopexecution = ? WHERE jobuid = ? AND brokeruid = ?";
		try
		(
			PreparedStatement ps = con.prepareStatement(sqlText);
		)
		{
			// Indices 4, 0 and 1 of PUBLISHJOB_COLUMN_NAMES are stopexecution, jobuid and
			// brokeruid, the same names COLUMNS_INSERT_OR_UPDATE holds because it is copied from
			// the start of that array.
			for ( Map<String, Object> record : records ) {
				//stopexecution
				ps.setString(1, (String)record.get(PUBLISHJOB_COLUMN_NAMES[4]));
				//jobuid
				ps.setString(2, (String)record.get(PUBLISHJOB_COLUMN_NAMES[0]));
				//brokeruid
				ps.setString(3, (String)record.get(PUBLISHJOB_COLUMN_NAMES[1]));
				ps.addBatch();
			}
			// As in editVersions, the count is the number of batched statements, one per record.
			return ps.executeBatch().length;
		} catch ( Exception e ) {
			throw new SQLException(e);
		}
	}
	
	public int delete(Connection con, String jobuid, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.publishjob");
		builder.append(" WHERE jobuid = ? AND brokeruid = ? ");
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, jobuid);
			s.setString(2, brokeruid);
			// Returns the number of rows deleted, or 0 when no row has this jobuid and brokeruid.
			return s.executeUpdate();
		} catch ( Exception e ) {
			throw new SQLException(e);
		} finally {
			if ( s != null )
				try {s.close();} catch (SQLException e) {}
		}
	}

	//delete publish jobs' record for a given job UID 
	public int deleteByJob(Connection con, String jobuid) throws SQLException {
		// Removes the job's pairing with every broker.
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.publishjob");
		builder.append(" WHERE jobuid = ? ");
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, jobuid);
			return s.executeUpdate();
		} catch ( Exception e ) {
			throw new SQLException(e);
		} finally {
			if ( s != null )
				try {s.close();} catch (SQLException e) {}
		}
	}

	//delete publish jobs' record for a given broker UID
	public int deleteByBroker(Connection con, String brokeruid) throws SQLException {
		// Removes the broker's pairing with every job.
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.publishjob");
		builder.append(" WHERE brokeruid = ? ");
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, brokeruid);
			return s.executeUpdate();
		} catch ( Exception e ) {
			throw new SQLException(e);
		} finally {
			if ( s != null )
				try {s.close();} catch (SQLException e) {}
		}
	}
}
