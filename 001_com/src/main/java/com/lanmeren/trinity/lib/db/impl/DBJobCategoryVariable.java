/*
 * Stores per-category variables in JobCategoryVariable, one row per category UID and variable
 * name. Lookups fill maps or vectors the caller supplies through DBUtility, while writes build
 * PreparedStatements directly and return the number of affected rows. A category's variables can
 * be read one at a time, as a list sorted by name, or for several categories at once joined with
 * their JobCategory row.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobCategory;
import com.lanmeren.trinity.lib.db.IDBJobCategoryVariable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBJobCategoryVariable implements IDBJobCategoryVariable {

	@Override
	public void getRecord(Connection con, String uid, String varName, Map<String, Object> data) throws SQLException {

		String sqltext = DBUtility.getSELECTStatement("JobCategoryVariable", COLUMN_NAMES);
		// The category UID and variable name together pick out one variable.
		sqltext += " WHERE CategoryUID = ? And VariableName = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, data, uid, varName);
		}
		catch(SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecordsByUID(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobCategoryVariable", COLUMN_NAMES);
		// Sorting by VariableName gives callers a stable order for a category's variables.
		sqltext += " WHERE CategoryUID = ? ORDER BY VariableName";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		}
		catch(SQLException e) {
			throw e;
		}
		
	}

	@Override
	public int delete(Connection con, String uid) throws SQLException {
		// Removes every variable of the category. The returned count is the number of variables
		// deleted, or 0 if the category had none.
		String sqltext = "DELETE FROM JobCategoryVariable WHERE CategoryUID = ? ";
		PreparedStatement s = null;

		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, uid);
			
			return s.executeUpdate();
		}
		catch(SQLException e) {
			throw e;
		}
		finally {
			if(s != null) {
				try {
					s.close();
				}
				catch(SQLException e) {
				}
			}
		}
	}

	@Override
	public void getRecoresByUidList(Connection con, List<String> uidList, Vector<Map<String, Object>> records)
			throws SQLException {
		
		String uids = "";
		
		// A null or empty list returns at once, leaving records unchanged and running no query.
		if(uidList == null || uidList.size() == 0)
			return;
		
		// Adds one placeholder per UID and then drops the trailing comma, so three UIDs give
		// "?,?,?".
		for(String uid : uidList) {
			uids += "?,";
		}
		
		if(uids.length() > 0 && uids.lastIndexOf(",") != -1)
			uids = uids.substring(0, uids.length()-1);
		
		String[] columns = new String[4];
		
		columns[0] = COLUMN_NAMES[0];
		columns[1] = COLUMN_NAMES[1];
		columns[2] = COLUMN_NAMES[2];
		// The fourth column is taken from JobCategory's column names, so each result row carries
		// that category field alongside the variable data.
		columns[3] = IDBJobCategory.COLUMN_NAMES[1];
		
		// The join equates column 0 of both tables, so COLUMN_NAMES[0] must name a column that
		// JobCategory also has. The UID list is bound to the IN placeholders in list order.
		String sql = "SELECT v." + columns[0] + ", v." + columns[1] + ", v." + columns[2] + ", b." +  columns[3] + 
				" FROM JobCategoryVariable v, JobCategory b " + 
				" WHERE v." + columns[0] + "= b." + columns[0] + " AND " + 
				"   v." + columns[0] + " IN (" + uids + ") " +
				"ORDER BY " + columns[0];
		
		try {
			DBUtility.executeSELECT(con, sql, columns, records, uidList);
		}
		catch(SQLException e) {
			throw e;
		}
		
	}

	@Override
	public int delete(Connection con, String uid, String varName) throws SQLException {
		
		// Deletes a single named variable and returns the number of rows matched, which is 0 when
		// there was none.
		String sqltext = "DELETE FROM JobCategoryVariable WHERE CategoryUID = ? AND VariableName = ?";
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, uid);
			s.setString(2, varName);
			
			return s.executeUpdate();
		}
		catch(SQLException e) {
			throw e;
		}
		finally {
			if(s != null) {
				try {
					s.close();
				}
				catch(SQLException e) {
				}
			}
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {

		String sqltext = DBUtility.getINSERTStatement("JobCategoryVariable", COLUMN_NAMES);
		
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(sqltext);
			
			// Only the first three columns are bound, in COLUMN_NAMES order, and each value is
			// cast to String.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			
			return s.executeUpdate();
		}
		catch(SQLException e) {
			throw e;
		}
		finally {
			if(s != null) {
				try {
					s.close();
				}
				catch(SQLException e) {
				}
			}
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {

		// Only VariableValue changes; the category UID and variable name locate the row. A missing
		// row yields a count of 0 and is not inserted.
		String sqltext = "UPDATE JobCategoryVariable SET VariableValue = ? WHERE CategoryUID = ? AND VariableName = ?";
		
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, (String)record.get("VariableValue"));
			s.setString(2, (String)record.get("CategoryUID"));
			s.setString(3, (String)record.get("VariableName"));
			
			return s.executeUpdate();
		}
		catch(SQLException e) {
			throw e;
		}
		finally {
			if(s != null) {
				try {
					s.close();
				}
				catch(SQLException e) {
				}
			}
		}
	}
}
