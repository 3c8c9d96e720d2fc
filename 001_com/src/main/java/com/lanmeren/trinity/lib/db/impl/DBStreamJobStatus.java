/*
 * Manages rows of streamjob.jobstatus addressed by the pair jobuid and brokeruid. It inserts rows,
 * updates them by that pair, reads by pair, job, broker or whole table, and deletes by pair, job
 * or broker. SQL comes from JOBSTATUS_COLUMN_NAMES through either the static DBUtility builders or
 * dbUtil, and each call opens its own connection closed by try-with-resources. Writes bind every
 * value with setString, so record values must be Strings, and lastupdatetime is left out of both
 * the INSERT and UPDATE column lists. Failures surface as JCSRuntimeException with the stack trace
 * in the message.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.api.streamjob.LogHelper;
import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBStreamJobStatus;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.streamjob.db.model.StreamJobStatusDTO;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBStreamJobStatus extends AbstractAPI<StreamJobStatusDTO> implements IDBStreamJobStatus {


	@Autowired
	private StreamDBUtil dbUtil;


	@Override
	public int insert(Map<String, Object> record) throws JCSRuntimeException {
		
		List<String> list = new ArrayList<String>(Arrays.asList(JOBSTATUS_COLUMN_NAMES));
		// Removing lastupdatetime means the INSERT supplies no value for that column.
		list.remove("lastupdatetime");
		String[] array = list.toArray(new String[list.size()]);
		
		String sqltext = DBUtility.getINSERTStatement("streamjob.jobstatus", array);
		
		PreparedStatement s = null;
		try (Connection con = getConnection()) {
			s = con.prepareStatement(sqltext);
			// Values come from entries 0, 1, 2 and 4 of JOBSTATUS_COLUMN_NAMES, with entry 3
			// skipped, so this mapping must be kept in step with the column list once
			// lastupdatetime is removed.
			s.setString(1, (String) record.get(JOBSTATUS_COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(JOBSTATUS_COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(JOBSTATUS_COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(JOBSTATUS_COLUMN_NAMES[4]));
			// Returns the update count reported by the driver for the insert.
			int ret = s.executeUpdate();
			return ret;
		} catch (Exception e) {
			throw new JCSRuntimeException("Insert jobStatus failed! " + LogHelper.getInstance().getStackTrace(e));
		} finally {
			// Close errors are swallowed so they do not replace the result or the exception being
			// thrown.
			if (s != null) {
				try {
					s.close();
				} catch (SQLException ex) {
				}
			}
		}
	}
	
	
	
	@Override
	public List<Map<String, Object>> getAllRecords() throws JCSRuntimeException {
		
		String sqltext = DBUtility.getSELECTStatement("streamjob.jobstatus", JOBSTATUS_COLUMN_NAMES);
		
		try (Connection con = getConnection()) {
			return dbUtil.executeSELECT(con, sqltext);
		} catch (Exception e) {
			throw new JCSRuntimeException("Get all jobStatus failed! " + LogHelper.getInstance().getStackTrace(e));
		}
	}



	@Override
	public Map<String, Object> getRecord(String jobuid, String brokeruid) throws JCSRuntimeException {
		
		StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.jobstatus", JOBSTATUS_COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? AND brokeruid = ? ");
		
		try (Connection con = getConnection()) {
			List<Map<String, Object>> recordList = dbUtil.executeSELECT(con, builder.toString(), jobuid, brokeruid);
			// Returns the first matching row or a new empty map, never null.
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
		} catch (Exception e) {
			throw new JCSRuntimeException("Get jobStatus failed! " + LogHelper.getInstance().getStackTrace(e));
		}		
	}



	@Override
	public List<Map<String, Object>> getRecordsByJob(String jobuid) throws JCSRuntimeException  {
		
		StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.jobstatus", JOBSTATUS_COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? ");
		
		try (Connection con = getConnection()) {
			// Every status row for the job, across all brokers.
			return dbUtil.executeSELECT(con, builder.toString(), jobuid);
		} catch (Exception e) {
			throw new JCSRuntimeException("Get jobStatus by job failed! " + LogHelper.getInstance().getStackTrace(e));
		}	
	}



	@Override
	public List<Map<String, Object>> getRecordsByBroker(String brokeruid) throws JCSRuntimeException {
		
		StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.jobstatus", JOBSTATUS_COLUMN_NAMES);
		builder.append(" WHERE brokeruid = ? ");
		
		try (Connection con = getConnection()) {
			// Every status row for the broker, across all jobs.
			return dbUtil.executeSELECT(con, builder.toString(), brokeruid);
		} catch (Exception e) {
			throw new JCSRuntimeException("Get jobStatus by broker failed! " + LogHelper.getInstance().getStackTrace(e));
		}
	}



	@Override
	public int edit(String jobuid, String brokeruid, Map<String, Object> record) throws JCSRuntimeException {
		
		List<String> list = new ArrayList<String>(Arrays.asList(JOBSTATUS_COLUMN_NAMES));
		list.remove("lastupdatetime");
		String[] columnAry = list.toArray(new String[list.size()]);
		
		// The binding below assumes the generated UPDATE takes two SET values followed by jobuid
		// and brokeruid in its WHERE clause, so any change to the column list or the argument 2
		// must keep that layout.
		String sqlText = DBUtility.getUPDATEStatement("streamjob.jobstatus", columnAry, 2);
		
		PreparedStatement s = null;
		
		try (Connection con = getConnection()) {
			
			s = con.prepareStatement(sqlText);
			// Only entries 2 and 4 of the record are written; the key values come from the method
			// arguments, not from the record.
			s.setString(1, (String) record.get(JOBSTATUS_COLUMN_NAMES[2]));
			s.setString(2, (String) record.get(JOBSTATUS_COLUMN_NAMES[4]));
			s.setString(3, jobuid);
			s.setString(4, brokeruid);
			int ret = s.executeUpdate();
			// Parameters are cleared only after the count has been read, so the returned value is
			// unaffected.
			s.clearParameters();
			return ret;
		} catch (Exception e) {
			throw new JCSRuntimeException("Edit jobStatus failed! " + LogHelper.getInstance().getStackTrace(e));
		} finally {
			
			if (s != null) {
				try {
					s.close();
				} catch (SQLException ex) {
				}
			}
		}
	}



	@Override
	public int delete(String jobuid, String brokeruid) throws JCSRuntimeException {
		
		StringBuilder builder = dbUtil.getDeleteSQLBuilder("streamjob.jobstatus");
		builder.append(" WHERE jobuid = ? AND brokeruid = ? ");
		
		PreparedStatement s = null;
		
		try (Connection con = getConnection()) {
			s = con.prepareStatement(builder.toString());
			s.setString(1, jobuid);
			s.setString(2, brokeruid);
			// Returns the number of rows removed, which is zero when the pair does not exist.
			return s.executeUpdate();
		} catch (Exception e) {
			throw new JCSRuntimeException("Remove jobStatus failed! " + LogHelper.getInstance().getStackTrace(e));
		} finally {

			if (s != null) {
				try {
					s.close();
				} catch (SQLException ex) {
				}
			}
		}
		
	}



	@Override
	public int deleteByJob(String jobuid) throws JCSRuntimeException {
		
		StringBuilder builder = dbUtil.getDeleteSQLBuilder("streamjob.jobstatus");
		builder.append(" WHERE jobuid = ? ");
		
		PreparedStatement s = null;
		
		try (Connection con = getConnection()) {
			s = con.prepareStatement(builder.toString());
			s.setString(1, jobuid);
			// Removes the job's status rows for every broker and returns how many were deleted.
			return s.executeUpdate();
		} catch (Exception e) {
			throw new JCSRuntimeException("Remove jobStatus by job failed! " + LogHelper.getInstance().getStackTrace(e));
		} finally {

			if (s != null) {
				try {
					s.close();
				} catch (SQLException ex) {
				}
			}
		}
	}



	@Override
	public int deleteByBroker(String brokeruid) throws JCSRuntimeException {
		
		StringBuilder builder = dbUtil.getDeleteSQLBuilder("streamjob.jobstatus");
		builder.append(" WHERE brokeruid = ? ");
		
		PreparedStatement s = null;
		
		try (Connection con = getConnection()) {
			s = con.prepareStatement(builder.toString());
			s.setString(1, brokeruid);
			// Removes every job's status row for this broker and returns the count.
			return s.executeUpdate();
		} catch (Exception e) {
			throw new JCSRuntimeException("Remove jobStatus by broker failed! " + LogHelper.getInstance().getStackTrace(e));
		} finally {

			if (s != null) {
				try {
					s.close();
				} catch (SQLException ex) {
				}
			}
		}
	}

	
	
}
