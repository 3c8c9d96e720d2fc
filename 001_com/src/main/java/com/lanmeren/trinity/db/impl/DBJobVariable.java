/*
 * Maps the JobVariable table onto lists and maps of column values, using the caller's connection;
 * each row holds a named variable value for a job uid. The select methods reuse DBUtility's
 * generated SELECT and add different WHERE and ORDER BY tails. The uid-list lookup instead joins
 * Job to add each job's name. Writes use fixed prepared statements. duplicate combines getRecords
 * and insert to copy one job's variables to another job uid. No method commits, so multi-step
 * calls such as duplicate run inside whatever transaction the caller holds.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobVariable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Purpose: Provides database operations on table JobVariable.
 **/

public class DBJobVariable implements IDBJobVariable {
	
	
	@Override
	public void getRecord(Connection con, String uid, String varName, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobVariable", COLUMN_NAMES);
		// Filters on both the job uid and the variable name, binding them in that order, and reads
		// into the single record map.
		sqltext = sqltext + " WHERE JobUID = ? And VariableName = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid, varName);
		}
		catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecords(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobVariable", COLUMN_NAMES);
		// Uses the same filter as getRecordsByUID but has no ORDER BY, so the rows come back in
		// whatever order the database returns.
		sqltext = sqltext + " WHERE JobUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		}
		catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecordsByUID(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobVariable", COLUMN_NAMES);
		// Sorting by VariableName gives callers a job's variables in a stable name order.
		sqltext = sqltext + " WHERE JobUID = ? ORDER BY VariableName";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		}
		catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getAllRecords(Connection con,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobVariable", COLUMN_NAMES);
		try {
			// Has no filter, so it reads every variable of every job.
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		}
		catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void delete(Connection con, String uid) throws SQLException {
		final String sqltext = "DELETE FROM JobVariable WHERE JobUID = ? ";
		PreparedStatement s = null; 
		try { 
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		}
		finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}					
	}
	
	@Override
	public void delete(Connection con, String uid, String varName) throws SQLException {
		final String sqltext = "DELETE FROM JobVariable WHERE JobUID = ? AND VariableName = ?";
		PreparedStatement s = null; 
		try { 
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			s.setString(2, varName);
			s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		}
		finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}					
	}

	@Override
	public void getRecoresByUidList(Connection con, List<String> uidList,
			Vector<Map<String, Object>> records) throws SQLException {
		String uids = "";
		// Returning early on a null or empty list leaves records untouched and avoids building "IN
		// ()", which is not valid SQL.
		if (uidList == null || uidList.size() == 0)
			return;
		// Adds one placeholder per uid. For example, three uids give "?,?,?," before the trailing
		// comma is cut off to leave "?,?,?".
		for (String uid : uidList) {
			uids += "?,";
		}
		if (uids.length() > 0 //长度大于0
			&& 
			uids.lastIndexOf(",") != -1 //存在逗号
			) {
			uids = uids.substring(0, uids.length()-1);
		}
		
		// Row values are read by these four names. The first three come from this table's column
		// list and the fourth from IDBJob's, in the same order as the select list built below.
		String[] columns = new String[] {
				DBJobVariable.COLUMN_NAMES[0],
				DBJobVariable.COLUMN_NAMES[1],
				DBJobVariable.COLUMN_NAMES[2],
				IDBJob.COLUMN_NAMES[1]
		};
		
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ");
		builder.append("v."); builder.append(columns[0]); //JobUID
		builder.append(", ");
		builder.append("v."); builder.append(columns[1]); //VariableName
		builder.append(", ");
		builder.append("v."); builder.append(columns[2]); //VariableValue
		builder.append(", ");
		builder.append("b."); builder.append(columns[3]); //JobName
		builder.append(" FROM "); builder.append("JobVariable"); builder.append(" v");
		builder.append(", ");
		builder.append("Job"); builder.append(" b");
		builder.append(" ");
		builder.append(" WHERE ");
		// The join keeps only variables whose job uid also appears in Job; a variable row with no
		// matching job is left out of the result.
		builder.append("v."); builder.append(columns[0]); builder.append("= ");
		builder.append("b."); builder.append(columns[0]); // b.JobUID = v.JobUID
		builder.append(" AND   ");
		builder.append(" ");
		builder.append("v."); builder.append(columns[0]); builder.append(" IN (");
		builder.append(uids);// v.JobUID IN (s1,s2)
		builder.append(")");
		builder.append(" ");
		builder.append("ORDER BY "); builder.append(columns[0]); // ORDER BY JobUID
		String sql = builder.toString();
		
		try {
			// The whole uidList is passed as the parameter values, one per placeholder, in list
			// order.
			DBUtility.executeSELECT(con, sql, columns, records, uidList);
		}
		catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int insert(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		// Inserts the rows one at a time through the single-record insert and adds up their
		// counts. If one insert fails, the exception ends the loop and the earlier rows stay
		// inserted unless the caller rolls back.
		int i = 0;
		for (Map<String, Object> record: records) {
			i += insert(con, record);
		}
		return i;
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobVariable", COLUMN_NAMES);
		PreparedStatement s = null; 
		try { 
			s = con.prepareStatement(sqltext);
			// Binds the first three COLUMN_NAMES entries to parameters 1 to 3, so the generated
			// INSERT must list its placeholders in that order. A map value that is not a String
			// throws ClassCastException.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));	
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		}
		finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}					
	}

	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// Only the value changes. The map must hold JobUID and VariableName to find the row; a
		// missing key binds NULL, nothing matches, and 0 is returned.
		final String sqltext = "UPDATE JobVariable SET VariableValue = ? WHERE JobUID = ? AND VariableName = ?";
		PreparedStatement s = null; 
		try { 
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get("VariableValue"));
			s.setString(2, (String)record.get("JobUID"));
			s.setString(3, (String)record.get("VariableName"));
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		}
		finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}					
	}

	@Override
	public void duplicate(Connection con, String oldjobuid, String newjobuid) throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		// Reads the rows under the old uid first; an empty result means there is nothing to copy.
		getRecords(con, oldjobuid, records);
		if (records.size() == 0)
			return;
		for (Map<String, Object> record : records) {
			// Each fetched map is reused: its JobUID is overwritten with the new uid and the map
			// is inserted as it is, keeping the variable name and value.
			record.put("JobUID",newjobuid);
			insert(con, record);
		}
	}
}
