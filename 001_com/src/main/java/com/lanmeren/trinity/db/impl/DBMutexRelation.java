/*
 * Maintains MutexRelation rows that assign a mutex to a mutex category. Reads go mostly through
 * the View_MutexRelation view, while writes go to the table directly. Readers pass a column-name
 * array together with the caller's Map or Vector to DBUtility.executeSELECT, so the array names
 * the keys the caller will find. Writes bind values by position over a caller-supplied Connection
 * and close their statements in finally blocks, where a failed close is reported rather than
 * thrown. Most of them return the executeUpdate count.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBMutexRelation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBMutexRelation implements IDBMutexRelation {
	@Override
	public void getRecords(final Connection con,final Vector<Map<String, Object>> records) throws SQLException {
		String sqltext="SELECT MutexCategoryUID, MutexCategoryName, MutexUID, MutexName FROM View_MutexRelation";
		try{
			String[] colname={"MutexCategoryUID", "MutexCategoryName", "MutexUID", "MutexName"};
			DBUtility.executeSELECT(con, sqltext,colname,records);
		}catch(SQLException e){
			throw e;
		}	
	}

	@Override
	public void getRecordByMutex(final Connection con,final String uid,final Map<String, Object> record) throws SQLException {
		// Although the query selects every column, only the four named columns are passed on, and
		// the one matching row for the mutex uid fills the single record map.
		String sqltext="SELECT * FROM View_MutexRelation WHERE mutexuid = ?;";
		try{
			String[] colname={"MutexCategoryUID", "MutexCategoryName", "MutexUID", "MutexName"};
			DBUtility.executeSELECT(con, sqltext,colname,record,uid);
		}catch(SQLException e){
			throw e;
		}		
	}

	@Override
	public void getRecordsByMutexRelation(final Connection con,final String uid,final Map<String, Object> record,final String objectType) throws SQLException{
		// The subquery finds the mutex uids that the Job table lists for the given job uid, and
		// the outer query returns the relation rows for those mutexes.
		String sqltext = "SELECT * FROM mutexrelation WHERE mutexuid IN (SELECT mutexuid FROM job WHERE jobuid= ?)";
		try
		{			
			DBUtility.executeSELECT(con, sqltext,COLUMN_NAMES,record,uid);
		}catch(SQLException e){
			throw e;
		}	
	}
	
	@Override
	public void getRecordsByMutexCategory(final Connection con,final String uid,final Vector<Map<String, Object>> records) throws SQLException{
		// Lists the mutexes in one category, returning only their uid and name.
		String sqltext="SELECT MutexUID, MutexName FROM View_MutexRelation WHERE MutexCategoryUID = ?";
		try{
			String[] colname={"MutexUID", "MutexName"};
			DBUtility.executeSELECT(con, sqltext,colname,records,uid);
		}catch(SQLException e){
			throw e;
		}			
	}
	@Override
	public int insert(final Connection con,final Map<String, Object> record) throws SQLException {
		String sqltext=DBUtility.getINSERTStatement("MutexRelation", COLUMN_NAMES);
		PreparedStatement statement=null;
		try {
			statement=con.prepareStatement(sqltext);
			// The record must hold Strings under the first two COLUMN_NAMES entries, and they are
			// bound in that order.
			statement.setString(1, (String)record.get(COLUMN_NAMES[0]));
			statement.setString(2, (String)record.get(COLUMN_NAMES[1]));			
			int ret=statement.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		}finally{
			if(statement!=null){
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}					
	}

	@Override
	public int delete(final Connection con,final String cateuid) throws SQLException {
		// Removes every relation row for the given mutex uid, whatever its category, and returns
		// how many rows were removed.
		String sqltext="DELETE FROM MutexRelation WHERE MutexUID = ?";
		PreparedStatement statement=null;
		try {
			statement=con.prepareStatement(sqltext);
			statement.setString(1, cateuid);
			int ret=statement.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		}finally{
			if(statement!=null){
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}				
	}
	
	@Override
	public void delete(final Connection con,final String entityuid,final String cateuid) throws SQLException {
		String sqltext="DELETE FROM MutexRelation WHERE MutexCategoryUID = ? AND MutexUID = ?";
		PreparedStatement statement=null;
		try {
			statement=con.prepareStatement(sqltext);
			// The first argument is bound to MutexCategoryUID and the second to MutexUID, so only
			// the row for that exact pair is removed.
			statement.setString(1, entityuid);
			statement.setString(2, cateuid);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw e;
		}finally{
			if(statement!=null){
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}				
	}

	@Override
	public int move(final Connection con,final String oldentityuid,final String newentityuid,final String cateuid) throws SQLException {
		// Moves a mutex from the old category to the new one by rewriting MutexCategoryUID. It
		// returns 0, and changes nothing, when the mutex is not in the old category.
		String sqltext="UPDATE MutexRelation SET MutexCategoryUID = ? WHERE MutexCategoryUID = ? AND MutexUID = ?";
		PreparedStatement statement=null;
		try {
			statement=con.prepareStatement(sqltext);
			statement.setString(1, newentityuid);
			statement.setString(2, oldentityuid);
			statement.setString(3, cateuid);
			int ret=statement.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		}finally{
			if(statement!=null){
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}		
	}
}
