/*
 * Reads, inserts and deletes rows of streamjob.streamjobcheckoutstatus keyed by jobuid, returning
 * rows as column-to-value maps. Each method builds its SQL from
 * STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES and takes its own connection from getConnection(). That
 * connection is closed by try-with-resources, so nothing is shared between calls. Any failure,
 * including SQL errors, is rethrown as JCSRuntimeException, most with the stack trace text
 * appended to the message.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.api.streamjob.LogHelper;
import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBStreamJobCheckOutStatus;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.streamjob.StreamJobCheckOutStatusDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBStreamJobCheckOutStatus extends AbstractAPI<StreamJobCheckOutStatusDTO> implements IDBStreamJobCheckOutStatus {
	
	/**
	 * Helper that builds SELECT and DELETE text into a StringBuilder and runs parameterised
	 * SELECTs, returning each result row as a map.
	 */
	@Autowired
	private StreamDBUtil dbUtil;
	
	@Override
	public Map<String, Object> getRecord(String jobuid) throws JCSRuntimeException {
		
		StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.streamjobcheckoutstatus", STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? ");
	
		try (Connection con = getConnection()) {
			List<Map<String, Object>> recordList = dbUtil.executeSELECT(con, builder.toString(), jobuid);
			// No match yields a new empty map rather than null, so callers test isEmpty(); if
			// several rows share the jobuid only the first one returned is used.
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
		} catch (Exception e) {
			throw new JCSRuntimeException("Get streamJobCheckOutStatus failed! " + LogHelper.getInstance().getStackTrace(e));
		}
	}

	@Override
	public List<Map<String, Object>> getRecords(Set<String> jobuids) {
		// An empty set returns early because the loop below would add no placeholders, so trimming
		// the last character would cut the opening parenthesis and produce " in)", which is not
		// valid SQL.
		if (jobuids.isEmpty()) {
			return new ArrayList<Map<String, Object>>();
		}
		
		StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.streamjobcheckoutstatus", STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES);
		builder.append(" WHERE jobuid in (");
		// One placeholder per element: for three jobuids the text ends " in (?,?,?," before the
		// trailing comma is cut below, giving " in (?,?,?)".
		jobuids.forEach(jobuid -> {
			builder.append("?,");
		});
		builder.setLength(builder.length() - 1);
		builder.append(")");
		
		try (Connection con = getConnection()) {
			// Values are bound in the set's iteration order, and their count always equals the
			// placeholder count because both come from the same set.
			return dbUtil.executeSELECT(con, builder.toString(), jobuids.toArray());
		} catch (Exception e) {
			// Unlike the other methods, the caught exception is kept as the cause rather than
			// flattened into the message.
			throw new JCSRuntimeException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getAllRecords() throws JCSRuntimeException {
		
		String sqlText = DBUtility.getSELECTStatement("streamjob.streamjobcheckoutstatus", STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES);
		
		try (Connection con = getConnection()) {
			return dbUtil.executeSELECT(con, sqlText);
		} catch (Exception e) {
			throw new JCSRuntimeException("Get all streamJobCheckOutStatus failed! " + LogHelper.getInstance().getStackTrace(e));
		}
	}

	@Override
	public int insert(Map<String, Object> record) throws JCSRuntimeException {
		
		// checkoutdatetime is dropped from the column list, so the INSERT names only the remaining
		// columns and supplies no value for that one.
		List<String> list = new ArrayList<String>(Arrays.asList(STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES));
		list.remove("checkoutdatetime");
		String[] array = list.toArray(new String[list.size()]);
		
		String sqltext = DBUtility.getINSERTStatement("streamjob.streamjobcheckoutstatus", array);
		
		PreparedStatement ps = null;
		try (Connection con = getConnection()) {
			ps = con.prepareStatement(sqltext);
			// The four parameters are taken by position from the first four entries of
			// STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES, so they line up with the INSERT only while
			// checkoutdatetime is not among those four; each value is cast to String, so a value
			// of another type fails with ClassCastException and surfaces as JCSRuntimeException.
			ps.setString(1, (String) record.get(STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES[0]));
			ps.setString(2, (String) record.get(STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES[1]));
			ps.setString(3, (String) record.get(STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES[2]));
			ps.setString(4, (String) record.get(STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES[3]));
			return ps.executeUpdate();
		} catch (Exception e) {
			throw new JCSRuntimeException("Insert streamJobCheckOutStatus failed! " + LogHelper.getInstance().getStackTrace(e));
		} finally {
			// Close errors are ignored so they cannot replace the update count or the exception
			// already being thrown.
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e1) {}
			}
		}
	}
	
	@Override
	public int delete(String jobuid) throws JCSRuntimeException {

		StringBuilder builder = dbUtil.getDeleteSQLBuilder("streamjob.streamjobcheckoutstatus");
		builder.append(" WHERE jobuid = ? ");

		PreparedStatement ps = null;

		try (Connection con = getConnection()) {
			ps = con.prepareStatement(builder.toString());
			ps.setString(1, jobuid);
			// Returns the number of rows removed, which is zero when no row has this jobuid.
			return ps.executeUpdate();
		} catch (Exception e) {
			throw new JCSRuntimeException("Delete streamJobCheckOutStatus failed! " + LogHelper.getInstance().getStackTrace(e));
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e1) {}
			}
		}
	}
	
}
