/*
 * Reads and writes rows of the MutexCategory table over a JDBC Connection supplied by the caller,
 * which no method here closes or commits. Lookups build their SELECT from COLUMN_NAMES through
 * DBUtility and fill the Map or Vector the caller passes in. Writes bind values by position into
 * prepared statements that are closed in finally blocks. The name checks run a SELECT 1 through
 * DBUtility.executeSystemFunction and count a result ending in "1" as a hit. isContainCategory
 * runs the same kind of check against MutexRelation, which tells whether any relation row still
 * refers to a category.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBMutexCategory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBMutexCategory implements IDBMutexCategory {
	@Override
	public void getRecord(final Connection con,final String uid,final Map<String, Object> record) throws SQLException {
		String sqltext=DBUtility.getSELECTStatement("MutexCategory",COLUMN_NAMES);
		sqltext+=" WHERE MutexCategoryUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext,COLUMN_NAMES,record,uid);
		} catch (SQLException e) {
			throw e;			
		}
	}

	@Override
	public void getRecords(final Connection con,final Vector<Map<String, Object>> records) throws SQLException {
		String sqltext=DBUtility.getSELECTStatement("MutexCategory",COLUMN_NAMES);
		sqltext+=" ORDER BY MutexCategoryName";
		try {
			DBUtility.executeSELECT(con, sqltext,COLUMN_NAMES,records);
		} catch (SQLException e) {
			throw e;			
		}
	}

	/**
	 * The pattern goes to LIKE unchanged, so the caller supplies any wildcards: "abc" matches only
	 * the name "abc", while "abc%" matches every name that starts with it.
	 */
	@Override
	public void getRecordsByName(final Connection con,final String pattern,final Vector<Map<String, Object>> records) throws SQLException {
		String sqltext=DBUtility.getSELECTStatement("MutexCategory",COLUMN_NAMES);
		sqltext+=" WHERE MutexCategoryName LIKE ? ORDER BY MutexCategoryName";
		try {
			DBUtility.executeSELECT(con, sqltext,COLUMN_NAMES,records,pattern);
		} catch (SQLException e) {
			throw e;			
		}
	}

	@Override
	public int insert(final Connection con,final Map<String, Object> record) throws SQLException {
		String sqltext=DBUtility.getINSERTStatement("MutexCategory", COLUMN_NAMES);
		PreparedStatement statement=null;
		try {
			statement=con.prepareStatement(sqltext);
			// Values are bound in COLUMN_NAMES order, so the record must hold a String or null
			// under each of the first three column names. Any other type fails the cast with a
			// ClassCastException.
			statement.setString(1, (String)record.get(COLUMN_NAMES[0]));
			statement.setString(2, (String)record.get(COLUMN_NAMES[1]));
			statement.setString(3, (String)record.get(COLUMN_NAMES[2]));			
			int ret=statement.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		}finally{
			// A failure while closing is only reported, so it neither hides an SQLException
			// already thrown from the try block nor discards the returned count.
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
	public int update(final Connection con,final Map<String, Object> record) throws SQLException {
		// Here the columns are written out rather than taken from COLUMN_NAMES. The uid is only
		// the WHERE key, so it is never changed, and the method returns 0 when no category has
		// that uid.
		String sqltext="UPDATE MutexCategory SET MutexCategoryName = ?, Description = ? WHERE MutexCategoryUID = ?";
		PreparedStatement statement=null;
		try {
			statement=con.prepareStatement(sqltext);
			statement.setString(1, (String)record.get("MutexCategoryName"));
			statement.setString(2, (String)record.get("Description"));
			statement.setString(3, (String)record.get("MutexCategoryUID"));			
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
	public boolean isContainCategory(final Connection con,final String mxcategoryuid)throws SQLException {
		String sqltext="SELECT 1 FROM MutexRelation WHERE MutexCategoryUID = ?";
		String result;	
		result=DBUtility.executeSystemFunction(con, sqltext, mxcategoryuid);
		// A null result, or one with any other ending, yields false.
		if(result!=null&&result.endsWith("1"))
			return true;
		return false;
	}

	@Override
	public int delete(final Connection con,final String mxcategoryuid) throws SQLException {
		String sqltext="DELETE FROM MutexCategory WHERE MutexCategoryUID = ?";
		PreparedStatement statement=null;
		try {
			statement=con.prepareStatement(sqltext);
			statement.setString(1, mxcategoryuid);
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
	public boolean isNameExisting(final Connection con,final String name) throws SQLException {
		String sqltext="SELECT 1 FROM MutexCategory WHERE MutexCategoryName = ?";
		String result;	
		result=DBUtility.executeSystemFunction(con, sqltext, name);
		if(result!=null&&result.endsWith("1"))
			return true;
		return false;
	}

	@Override
	public boolean isNameExisting(final Connection con,final String uid,final String name) throws SQLException {
		// The category's own uid is excluded, so a category that keeps its current name is not
		// reported as a clash; only other rows with that name count.
		String sqltext="SELECT 1 FROM MutexCategory WHERE MutexCategoryUID <> ? AND MutexCategoryName = ?";
		String result;	
		result=DBUtility.executeSystemFunction(con, sqltext, uid, name);
		if(result!=null&&result.endsWith("1"))
			return true;
		return false;		
	}

	@Override
	public void getRecordByName(final Connection con,final String name, final Map<String, Object> record) throws SQLException {
		String sqltext=DBUtility.getSELECTStatement("MutexCategory",COLUMN_NAMES);
		sqltext+=" WHERE MutexCategoryName = ?";
		try {
			DBUtility.executeSELECT(con, sqltext,COLUMN_NAMES,record,name);
		} catch (SQLException e) {
			throw e;			
		}		
	}

	@Override
	public void getNameByUidList(Connection con, List<String> uidList, Map<String, String> records) throws SQLException {		
		// A null or empty list returns at once, leaving records untouched and never building an IN
		// clause with no placeholders.
		if(uidList==null||uidList.size()==0)
			return;
		String uids="";
		// The loop writes one placeholder per uid, and the trailing comma is then cut off: three
		// uids give "?,?,?," and then "?,?,?".
		for(String uid:uidList){
			uids+="?,";
		}
		if(uids.length()>0&&uids.lastIndexOf(",")!=-1)
			uids=uids.substring(0,uids.length()-1);
		String sqltext=new StringBuilder().append("SELECT ").append(COLUMN_NAMES[0]).append(", ").append(COLUMN_NAMES[1]).append(" FROM ").append("MutexCategory").append(" WHERE ").append(COLUMN_NAMES[0]).append(" IN (").append(uids).append(")").toString();
		try {
			String[] columns=new String[]{COLUMN_NAMES[0], COLUMN_NAMES[1]};
			Vector<Map<String, Object>> result=new Vector<Map<String,Object>>();	
			// The whole uidList is passed as the parameters, in the same order as the
			// placeholders, and each result row holds the first two columns only.
			DBUtility.executeSELECT(con, sqltext,columns,result,uidList);
			for(Map<String, Object> map:result){			
				String key=(String)map.get(columns[0]);
				String value=(String)map.get(columns[1]);
				// Keys and values are trimmed before they are stored. If two rows trim to the same
				// key, the later row wins.
				records.put(key.trim(),value.trim());
			}	
		} catch (SQLException e) {
			throw e;			
		}			
	}
}
