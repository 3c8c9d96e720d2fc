package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobCheckOutStatus;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data access for streamjob.streamjobcheckoutstatus, keyed by jobuid and shared through one lazily
 * created instance.
 */
public class DBStreamJobCheckOutStatus implements IDBStreamJobCheckOutStatus {
	private static DBStreamJobCheckOutStatus dbStreamJobCheckOutStatus;
	
	private DBStreamJobCheckOutStatus() {}
	
	public static DBStreamJobCheckOutStatus getInstance() {
		if (dbStreamJobCheckOutStatus == null)
			dbStreamJobCheckOutStatus = new DBStreamJobCheckOutStatus();
		
		return dbStreamJobCheckOutStatus;
	}

	/**
	 * Get the Trinity Job checkout status record for the give job uid
	 * 
	 * @param con JDBC connection
	 * @param jobuid Trinity Job uid information
	 * @return checkout status for the Trinity Job or empty record if no record is found
	 * @throws SQLException return SQLException for any DB errors
	 */
  @Override
  public Map<String, Object> getRecord(Connection con, String jobuid) throws SQLException {
  	StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamjobcheckoutstatus", 
  			STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES);
  	builder.append(" WHERE jobuid = ? ");
  	
  	try {
  		List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), jobuid);
  		// Only the first row is returned, and a miss gives a new empty map rather than null.
  		return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
  	} catch(Exception e) {
  		throw new SQLException(e);
  	}
  }

	/**
	 * Get all Trinity Job checkout status records from DB
	 * 
	 * @param con JDBC connection 
	 * @return all checkout records or empty list if no record is found
	 * @throws SQLException return SQLException for any DB errors
	 */
	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.streamjobcheckoutstatus",
				STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES);
		
		try {
			return StreamDBUtil.executeSELECT(con,  builder.toString());
		} catch(Exception e) {
			throw new SQLException(e);
		}
	}

  /**
   * Insert new Trinity Job checkout status record 
   * 
   * @param con JDBC connection
   * @param record Trinity Job checkout status record
   * @return insert result code which indicate success of failure
   * @throws SQLException return SQLException for any DB errors
   */
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		// checkoutdatetime is left out of the INSERT column list, so this method never supplies
		// that value. The copy into an ArrayList is needed because the list from Arrays.asList
		// cannot remove elements.
		List<String> list = new ArrayList<String>(Arrays.asList(STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES));
		list.remove("checkoutdatetime");
		String [] array = list.toArray(new String[list.size()]);
		
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.streamjobcheckoutstatus", array);
		PreparedStatement ps = null;
		
		try {
			ps = con.prepareStatement(builder.toString());
			// The binds read the unfiltered constant by index, so they match the filtered column
			// list only while checkoutdatetime is not among its first four names.
			ps.setString(1, (String)record.get(STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES[0]));
			ps.setString(2, (String)record.get(STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES[1]));
			ps.setString(3, (String)record.get(STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES[2]));
			ps.setString(4, (String)record.get(STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES[3]));
			
			return ps.executeUpdate();
		} catch (Exception e) {	
			// All failures, including SQLException, are rethrown wrapped, with the original
			// exception as the cause.
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try { ps.close(); } catch(SQLException e) {};
			}
		}
	}

	/** 
	 * Delete the checkout status record for the give jobuid
	 * 
	 * @param con JDBC connection
	 * @param jobuid Trinity Job uid
	 * @return sql return code which indicate the success or failure of the delete operation
	 * @throws SQLException return SQLException for any DB errors
	 */
	@Override
	public int delete(Connection con, String jobuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.streamjobcheckoutstatus");
		builder.append(" WHERE jobuid = ? ");
		PreparedStatement ps = null;
		
		try {
			ps = con.prepareStatement(builder.toString());
			ps.setString(1,  jobuid);
			// Returns the number of rows removed, which is 0 when the job has no checkout record.
			return ps.executeUpdate();
		} catch(Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try { ps.close(); } catch(SQLException e) {};
			}
		}
	}
}
