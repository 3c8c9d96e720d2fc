/*
 * Reads and writes rows of the streamjob.streamjobversion table, where a row is keyed by the pair
 * jobuid and version and is passed around as a map from column name to value. A single shared
 * instance comes from getInstance. Reads build their SELECT text from
 * STREAMJOBVERSION_COLUMN_NAMES through StreamDBUtil and then add a WHERE clause. Writes bind
 * values by position on a PreparedStatement. Every method uses the caller's Connection without
 * closing it, and every failure comes out as an SQLException that wraps the original cause.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobVersion;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBStreamJobVersion implements IDBStreamJobVersion {

	private DBStreamJobVersion() {
		
	}
	
	/**
	 * Holds the one instance that getInstance creates; it stays null until the first call.
	 */
	private static DBStreamJobVersion dbStreamJobVersion;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static DBStreamJobVersion getInstance() {
		if ( dbStreamJobVersion == null )
			dbStreamJobVersion = new DBStreamJobVersion();
		return dbStreamJobVersion;
	}
	
	//get job version by job UID and job version number 
	public Map<String, Object> getRecord(Connection con, String jobuid, Integer version) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamjobversion", STREAMJOBVERSION_COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? AND version = ? ");
		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), jobuid, version);
			// Returns a new empty map rather than null when no row matches, so callers should test
			// isEmpty(). If several rows matched, only the first in result order is returned.
			return (recordList.size() < 1) ? new HashMap<String, Object>() : recordList.get(0);	
		} catch ( Exception e ) {
			// Any failure is wrapped in a new SQLException with the original as its cause,
			// including one that was already an SQLException.
			throw new SQLException(e);
		}
	}
	
	//get all stream job versions
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamjobversion", STREAMJOBVERSION_COLUMN_NAMES);
		try {
			// Has no WHERE clause, so every version of every job is returned.
			return StreamDBUtil.executeSELECT(con, builder.toString());
		} catch ( Exception e ) {
			throw new SQLException(e);
		}
	}

	//get job versions by job UID
	public List<Map<String, Object>> getRecordsByJob(Connection con, String jobuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamjobversion", STREAMJOBVERSION_COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? ");
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), jobuid);
		} catch ( Exception e ) {
			throw new SQLException(e);
		}
	}

	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		List<String> list = 
				new ArrayList<String>(Arrays.asList(STREAMJOBVERSION_COLUMN_NAMES));
		// Drops checkindatetime from the column list, so the INSERT neither names nor binds it.
		// The remaining 19 columns are bound by position below.
		list.remove("checkindatetime");
		// The indices below assume the remaining names keep the order shown in the comments, from
		// jobuid first to lastrunlog last. Reordering STREAMJOBVERSION_COLUMN_NAMES would put
		// values into the wrong columns.
		String[] columnArray = list.toArray(new String[list.size()]);
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.streamjobversion", columnArray);
		PreparedStatement ps = null;
		try {
			// The (Integer) casts unbox before setInt. A missing or null version, runatload,
			// userange, svnversion or deploystatus therefore throws NullPointerException, and a
			// value of another type throws ClassCastException. The catch rethrows both as
			// SQLException.
			ps = con.prepareStatement(builder.toString());
			//0. jobuid
			ps.setString(1, (String)record.get(columnArray[0]));
			//1. version
			ps.setInt(2, (Integer)record.get(columnArray[1]));
			//2. name
			ps.setString(3, (String)record.get(columnArray[2]));
			//3. description
			ps.setString(4, (String)record.get(columnArray[3]));
			//4. ownerid
			ps.setString(5, (String)record.get(columnArray[4]));
			//5. projectname
			ps.setString(6, (String)record.get(columnArray[5]));
			//6. businesspurpose
			ps.setString(7, (String)record.get(columnArray[6]));
			//7. runatload
			ps.setInt(8, (Integer)record.get(columnArray[7]));
			//8. userange
			ps.setInt(9, (Integer)record.get(columnArray[8]));
			//9. startvalue
			ps.setString(10, (String)record.get(columnArray[9]));
			//10. endvalue
			ps.setString(11, (String)record.get(columnArray[10]));
			//11. rangecolumn
			ps.setString(12, (String)record.get(columnArray[11]));
			//12. xmldata
			ps.setString(13, (String)record.get(columnArray[12]));
			//13. svnversion
			ps.setInt(14, (Integer)record.get(columnArray[13]));
			//14. deploystatus
			ps.setInt(15, (Integer)record.get(columnArray[14]));
			//15. lastdeployservers
			ps.setString(16, (String)record.get(columnArray[15]));
			//16. lastrunservers
			ps.setString(17, (String)record.get(columnArray[16]));
			//17. lastdeploylog
			ps.setString(18, (String)record.get(columnArray[17]));
			//18. lastrunlog
			ps.setString(19, (String)record.get(columnArray[18]));
			// Returns the number of rows inserted, as reported by the driver.
			return ps.executeUpdate();
		} catch ( Exception e ) {
			throw new SQLException(e);
		} finally {
			if ( ps != null )
				try {ps.close();} catch (SQLException e) {}
		}
	}
	
	//Update job version information by updating record
	//@param 	record contains columns of streamjobversion except checkindatetime
	public int edit(Connection con, String jobuid, Integer version, Map<String, Object> record) throws SQLException {
		List<String> list = 
				new ArrayList<String>(Arrays.asList(STREAMJOBVERSION_COLUMN_NAMES));
		list.remove("checkindatetime");
		String[] columnArray = list.toArray(new String[list.size()]);
		// The binding below puts name through lastrunlog in parameters 1 to 17 and the two key
		// columns, jobuid and version, in 18 and 19. This matches the builder being told that the
		// first 2 columns form the condition.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.streamjobversion", columnArray, 2);
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(builder.toString());
			//2. name
			ps.setString(1, (String)record.get(columnArray[2]));
			//3. description
			ps.setString(2, (String)record.get(columnArray[3]));
			//4. ownerid
			ps.setString(3, (String)record.get(columnArray[4]));
			//5. projectname
			ps.setString(4, (String)record.get(columnArray[5]));
			//6. businesspurpose
			ps.setString(5, (String)record.get(columnArray[6]));
			//7. runatload
			ps.setInt(6, (Integer)record.get(columnArray[7]));
			//8. userange
			ps.setInt(7, (Integer)record.get(columnArray[8]));
			//9. startvalue
			ps.setString(8, (String)record.get(columnArray[9]));
			//10. endvalue
			ps.setString(9, (String)record.get(columnArray[10]));
			//11. rangecolumn
			ps.setString(10, (String)record.get(columnArray[11]));
			//12. xmldata
			ps.setString(11, (String)record.get(columnArray[12]));
			//13. svnversion
			ps.setInt(12, (Integer)record.get(columnArray[13]));
			//14. deploystatus
			ps.setInt(13, (Integer)record.get(columnArray[14]));
			//15. lastdeployservers
			ps.setString(14, (String)record.get(columnArray[15]));
			//16. lastrunservers
			ps.setString(15, (String)record.get(columnArray[16]));
			//17. lastdeploylog
			ps.setString(16, (String)record.get(columnArray[17]));
			//18. lastrunlog
			ps.setString(17, (String)record.get(columnArray[18]));
			//0. jobuid
			ps.setString(18, jobuid);
			//1. version
			ps.setInt(19, version);
			// The keys come only from the arguments, so any jobuid or version entry in the record
			// is ignored. The result is the number of rows changed, which is 0 when no row has
			// this pair.
			int ret = ps.executeUpdate();
			ps.clearParameters();
			return ret;
		} catch ( Exception e ) {
			throw new SQLException(e);
		} finally {
			if ( ps != null )
				try {ps.close();} catch (SQLException e) {}
		}
	}

	public int delete(Connection con, String jobuid, Integer version) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.streamjobversion");
		builder.append(" WHERE jobuid = ? AND version = ? ");
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(builder.toString());
			ps.setString(1, jobuid);
			ps.setInt(2, version);
			// Returns the number of rows deleted, or 0 when no row has this jobuid and version.
			return ps.executeUpdate();
		} catch ( Exception e ) {
			throw new SQLException(e);
		} finally {
			if ( ps != null )
				try {ps.close();} catch (SQLException e) {}
		}
	}

	/**
	 * Removes every version row of the given job at once.
	 */
	public int deleteByJob(Connection con, String jobuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.streamjobversion");
		builder.append(" WHERE jobuid = ? ");
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(builder.toString());
			ps.setString(1, jobuid);
			return ps.executeUpdate();
		} catch ( Exception e ) {
			throw new SQLException(e);
		} finally {
			if ( ps != null )
				try {ps.close();} catch (SQLException e) {}
		}
	}

	public int getMaxVersionByJob(Connection con, String jobuid) throws SQLException {
		// Sorting by version in descending order makes the first row the highest version. For
		// stored versions 1, 3 and 2, the first row read is 3.
		String sqltext = "SELECT version FROM streamjob.streamjobversion WHERE jobuid = ? ORDER BY version DESC";
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Stays -1 when the query returns no row, meaning the job has no version rows.
		int maxVersion = -1;
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, jobuid);
			rs = ps.executeQuery();
			if ( rs.next() )
				maxVersion = rs.getInt("version");
		} catch ( Exception e ) {
			throw new SQLException(e);
		} finally {
			// Both resources are closed even if one close fails, and errors from close are
			// ignored.
			if ( ps != null )
				try {ps.close();} catch (SQLException e) {}
			if ( rs != null )
				try {rs.close();} catch (SQLException e) {}
		}
		return maxVersion;
	}
}
