/*
 * Reads and writes rows of the JobCategoryVariable table, where each row ties a variable name and
 * its value to a category UID. Lookups build a SELECT from COLUMN_NAMES through DBUtility, append
 * a WHERE clause, and let DBUtility.executeSELECT bind the trailing arguments and fill the
 * caller's map or vector. Writes prepare their own statements and close them in finally blocks; a
 * failure while closing is reported through ErrorReport instead of being thrown. Every method uses
 * a Connection supplied by the caller and neither commits nor closes it, so the caller keeps
 * control of the transaction.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobCategoryVariable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * JobCategoryVariable table data manager.
 */
public class DBJobCategoryVariable implements IDBJobCategoryVariable {

	/* (non-Javadoc)
	 * @see com.lanmeren.trinity.db.IDBJobCategoryVariable#getRecord(java.sql.Connection, java.lang.String, java.lang.String, java.util.Map)
	 */
	public void getRecord(Connection con, String uid, String varName,
			Map<String, Object> record) throws SQLException {
		
		String sqltext = DBUtility.getSELECTStatement("JobCategoryVariable", COLUMN_NAMES);
		
		// The two placeholders are bound in order from uid and varName, the trailing arguments
		// passed to executeSELECT below.
		sqltext = sqltext + " WHERE CategoryUID = ? And VariableName = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid, varName);
		} catch (SQLException e) {
			throw e;
		}

	}

	/* (non-Javadoc)
	 * @see com.lanmeren.trinity.db.IDBJobCategoryVariable#getRecordsByUID(java.sql.Connection, java.lang.String, java.util.Vector)
	 */
	public void getRecordsByUID(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		
		String sqltext = DBUtility.getSELECTStatement("JobCategoryVariable", COLUMN_NAMES);
		
		// Sorting by VariableName returns the variables of one category in a stable, name-ordered
		// sequence.
		sqltext = sqltext + " WHERE CategoryUID = ? ORDER BY VariableName";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		} catch (SQLException e) {
			throw e;
		}

	}
	
	@Override
	public void delete(Connection con, String uid) throws SQLException {
		// Removes every variable of the category in one statement, whereas the three-argument
		// overload below removes a single named variable.
		String sqltext = "DELETE FROM JobCategoryVariable WHERE CategoryUID = ? ";

		PreparedStatement statement = null;
		try {
			statement = con.prepareStatement(sqltext);
			statement.setString(1, uid);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}
	
	/**
	 * Returns early on a null or empty list and leaves records untouched, because an IN clause
	 * with no placeholders would not be valid SQL. Otherwise it joins each variable row to its
	 * JobCategory row on the first column and selects the first three variable columns plus the
	 * second JobCategory column. The whole uidList goes to executeSELECT to fill the placeholders.
	 */
	public void getRecoresByUidList(Connection con,List<String> uidList,Vector<Map<String, Object>> records) throws SQLException
	{
		String uids="";
		if(uidList==null||uidList.size()==0)
			return;
		// one placeholder per uid for the IN clause
		for(int i=0;i<uidList.size();i++)
		{
			uids+="? ,";
		}
		// Drops the trailing comma, so three uids turn "? ,? ,? ," into "? ,? ,?"; the loop has
		// run at least once, so a comma is always there to strip.
		if(uids.length()>0 && uids.lastIndexOf(",")!=-1)
			uids=uids.substring(0,uids.length()-1);
		// The fourth name is taken from JobCategory's column list, keeping this array in the same
		// order as the v./b. select list that executeSELECT reads back.
		String[] columns={COLUMN_NAMES[0],COLUMN_NAMES[1],COLUMN_NAMES[2],IDBJobCategory.COLUMN_NAMES[1]};
		String sql = "SELECT v." + columns[0] + ", v." +
				columns[1] + ", v." +
				columns[2] + ", b." +
				columns[3] + 
				" FROM JobCategoryVariable v, JobCategory b  WHERE v."
				+columns[0] + "= b." + columns[0] + " AND    v."
				+columns[0] + " IN (" + uids + ") ORDER BY " + columns[0];
	
	try {
		DBUtility.executeSELECT(con, sql, columns, records,uidList);
	} catch (SQLException e) {
		throw e;
	}
		
	}


	/* (non-Javadoc)
	 * @see com.lanmeren.trinity.db.IDBJobCategoryVariable#insert(java.sql.Connection, java.util.Map)
	 */
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException {
		
		// Values are bound by position in COLUMN_NAMES order, which must match the column order
		// getINSERTStatement emits. A key missing from the map yields null, and a value that is
		// not a String fails the cast.
		String sqltext = DBUtility.getINSERTStatement("JobCategoryVariable", COLUMN_NAMES);
		
		PreparedStatement statement = null;
		
		try {
			statement = con.prepareStatement(sqltext);
			statement.setString(1, (String)record.get(COLUMN_NAMES[0]));
			statement.setString(2, (String)record.get(COLUMN_NAMES[1]));
			statement.setString(3, (String)record.get(COLUMN_NAMES[2]));
			
			int ret = statement.executeUpdate();
			// Returns the driver's affected-row count for the single inserted row.
			return ret;
			
		} catch (SQLException e) {
			throw e;
		}finally{
			if(statement!=null){
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e,"close resource failed.");
				}
			}
		}

	}

	/* (non-Javadoc)
	 * @see com.lanmeren.trinity.db.IDBJobCategoryVariable#delete(java.sql.Connection, java.lang.String, java.lang.String)
	 */
	@Override
	public void delete(Connection con, String uid, String varName)
			throws SQLException {
		
		// Both key columns are bound, so only the named variable of that category is removed.
		String sqltext = "DELETE FROM JobCategoryVariable WHERE CategoryUID = ? AND VariableName = ?";
		PreparedStatement statement = null;
		
		try {
			statement = con.prepareStatement(sqltext);
			statement.setString(1, uid);
			statement.setString(2,varName);
			statement.executeUpdate();
			
		} catch (SQLException e) {
			throw e;
		}finally{
			if(statement!=null){
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e,"close resource failed.");
				}
			}
		}

	}

	/* (non-Javadoc)
	 * @see com.lanmeren.trinity.db.IDBJobCategoryVariable#update(java.sql.Connection, java.util.Map)
	 */
	@Override
	public int update(Connection con, Map<String, Object> record)
			throws SQLException {
		// Only VariableValue changes. The key values are read from the map under literal column
		// names rather than COLUMN_NAMES, so the map must use exactly those keys. If no row
		// matches, the update returns 0 and inserts nothing.
		String sqltext = "UPDATE JobCategoryVariable SET VariableValue = ? WHERE CategoryUID = ? AND VariableName = ?";
		PreparedStatement statement = null;
		
		try {
			statement = con.prepareStatement(sqltext);
			statement.setString(1, (String)record.get("VariableValue"));
			statement.setString(2, (String)record.get("CategoryUID"));
			statement.setString(3, (String)record.get("VariableName"));
			
			int ret = statement.executeUpdate();
			return ret;
			
		} catch (SQLException e) {
			throw e;
		}finally{
			if(statement!=null){
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e,"close resource failed.");
				}
			}
		}
	}
}
