/*
 * Provides create, read, update and delete access to streamjob.jobcategory rows. Each method gets
 * its own Connection from the inherited getConnection and closes it with try-with-resources. Any
 * exception, including cast errors on map values, is rethrown as a JCSRuntimeException whose
 * message carries the stack trace text from LogHelper. Column order comes from
 * JOBCATEGORY_COLUMN_NAMES for inserts, selects and edits alike.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.api.streamjob.LogHelper;
import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBStreamJobCategory;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.streamjob.StreamJobCategoryDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBStreamJobCategory extends AbstractAPI<StreamJobCategoryDTO>
		implements IDBStreamJobCategory {
	
	@Autowired
    private StreamDBUtil dbUtil;

	@Override
	public int insert(Map<String, Object> record) throws JCSRuntimeException {
		String sqltext = DBUtility.getINSERTStatement("streamjob.jobcategory", JOBCATEGORY_COLUMN_NAMES);
		PreparedStatement s = null;
		// The connection is closed as the try block ends, before the finally block closes the
		// statement.
		try (Connection con = getConnection()) {
			s = con.prepareStatement(sqltext);
			// All six columns are bound as strings in JOBCATEGORY_COLUMN_NAMES order, so a
			// non-String value fails the cast and is wrapped like an SQL error.
			s.setString(1, (String) record.get(JOBCATEGORY_COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(JOBCATEGORY_COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(JOBCATEGORY_COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(JOBCATEGORY_COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(JOBCATEGORY_COLUMN_NAMES[4]));
			s.setString(6, (String) record.get(JOBCATEGORY_COLUMN_NAMES[5]));
			int ret = s.executeUpdate();
			return ret;
		} catch (Exception e) {
			throw new JCSRuntimeException("Insert streamJobCategory failed! " + LogHelper.getInstance().getStackTrace(e));
		} finally {
			// Close errors are ignored so they cannot replace the returned count or the wrapped
			// exception.
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public List<Map<String, Object>> getAllRecords() throws JCSRuntimeException {
		String sqltext = DBUtility.getSELECTStatement("streamjob.jobcategory", JOBCATEGORY_COLUMN_NAMES);
		try(Connection con = getConnection()) {
			return dbUtil.executeSELECT(con, sqltext);
		} catch (Exception e) {
			throw new JCSRuntimeException("Get all streamJobCategorys failed! " + LogHelper.getInstance().getStackTrace(e));
		}
	}

	@Override
	public Map<String, Object> getRecord(String categoryuid) throws JCSRuntimeException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.jobcategory", JOBCATEGORY_COLUMN_NAMES);
		builder.append(" WHERE categoryuid = ? ");
		try (Connection con = getConnection()) {
			List<Map<String, Object>> recordList = dbUtil.executeSELECT(con, builder.toString(), categoryuid);
	    	// An empty map, never null, means no match. If several rows share the uid, only the
	    	// first is returned.
	    	return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
		} catch (Exception e) {
			throw new JCSRuntimeException("Get streamJobCategory failed! " + LogHelper.getInstance().getStackTrace(e));
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByUids(Set<String> categoryuids) throws JCSRuntimeException {
		// This check is needed because with an empty set the steps below would cut off the "(" and
		// send "... IN );", so no SQL runs in that case.
		if (categoryuids.isEmpty()) {
			return new ArrayList<Map<String, Object>>();
		}
		StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.jobcategory", JOBCATEGORY_COLUMN_NAMES);
		builder.append(" WHERE categoryuid IN (");
		// Adds one "?," per uid and ignores the lambda's value. Three uids give "IN (?,?,?,".
		categoryuids.forEach(brokeruid -> {
			builder.append("?,");
		});
		// Drops the trailing comma, so "IN (?,?,?," becomes "IN (?,?,?" before it is closed.
		builder.setLength(builder.length() - 1);
		builder.append(");");
		try (Connection con = getConnection()) {
			// Only the count of values has to match the placeholders. Inside IN, the set's
			// iteration order does not change which rows are selected.
			return dbUtil.executeSELECT(con, builder.toString(), categoryuids.toArray());
		} catch (Exception e) {
			throw new JCSRuntimeException("Get streamJobCategorys failed! " + LogHelper.getInstance().getStackTrace(e));
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByParent(String parentuid) throws JCSRuntimeException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.jobcategory", JOBCATEGORY_COLUMN_NAMES);
		builder.append(" WHERE parentuid = ? ");
		try (Connection con = getConnection()) {
			return dbUtil.executeSELECT(con, builder.toString(), parentuid);
		} catch (Exception e) {
			throw new JCSRuntimeException("Get streamJobCategory by parent failed! " + LogHelper.getInstance().getStackTrace(e));
		}
	}

	@Override
	public int edit(String categoryuid, Map<String, Object> record) throws JCSRuntimeException {
		// This binding skips index 0 and binds entries 1 to 5 and then categoryuid. The statement
		// built here must therefore list those five columns, in that order, before its single
		// WHERE parameter.
		String sqlText = DBUtility.getUPDATEStatement("streamjob.jobcategory", JOBCATEGORY_COLUMN_NAMES, 1);
		PreparedStatement s = null;
		try (Connection con = getConnection()) {
			s = con.prepareStatement(sqlText);
			s.setString(1, (String) record.get(JOBCATEGORY_COLUMN_NAMES[1]));
			s.setString(2, (String) record.get(JOBCATEGORY_COLUMN_NAMES[2]));
			s.setString(3, (String) record.get(JOBCATEGORY_COLUMN_NAMES[3]));
			s.setString(4, (String) record.get(JOBCATEGORY_COLUMN_NAMES[4]));
			s.setString(5, (String) record.get(JOBCATEGORY_COLUMN_NAMES[5]));
			s.setString(6, categoryuid);
			// Returns 0 when no category has that uid.
			int ret = s.executeUpdate();
			s.clearParameters();
			return ret;
		} catch (Exception e) {
			throw new JCSRuntimeException("Edit streamJobCategory failed! " + LogHelper.getInstance().getStackTrace(e));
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
	public int delete(String categoryuid) throws JCSRuntimeException {
		StringBuilder builder = dbUtil.getDeleteSQLBuilder("streamjob.jobcategory");
		builder.append(" WHERE categoryuid = ? ");
		PreparedStatement s = null;
		try (Connection con = getConnection()) {
			s = con.prepareStatement(builder.toString());
			s.setString(1, categoryuid);
			// Returns the number of rows removed, which is 0 for an unknown uid.
			return s.executeUpdate();
		} catch (Exception e) {
			throw new JCSRuntimeException("Remove streamJobCategory failed! " + LogHelper.getInstance().getStackTrace(e));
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
	public boolean isNameExisting(String categoryname) throws JCSRuntimeException {
		// Every column is selected, but only the existence of a first row decides the answer.
		StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.jobcategory", JOBCATEGORY_COLUMN_NAMES);
		builder.append(" WHERE categoryname = ? ");
		PreparedStatement s = null;
		ResultSet r = null;
		try(Connection con = getConnection()) {
			s = con.prepareStatement(builder.toString());
	        s.setString(1, categoryname);
	        r = s.executeQuery();
	        if(r.next()){
	        	return true;
	        } else {
	        	return false;
	        }
		} catch (Exception e) {
			throw new JCSRuntimeException("Check name existing failed! " + LogHelper.getInstance().getStackTrace(e));
		} finally {
			// The result set is closed before its statement, innermost first, with close errors
			// ignored.
			if (r != null) {
				try {
					r.close();
				} catch (SQLException e) {
				}
			}
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}

}
