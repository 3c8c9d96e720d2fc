/*
 * Data access for the Mutex table: lookups by uid, name, category and job, the insert, update and
 * delete methods, and duplicate-name checks. Category lookups go through MutexRelation or
 * View_MutexRelation, and the delete also removes the mutex's MutexJob links through DBMutexJob on
 * the same connection. Most reads fill caller-supplied maps or vectors via DBUtility.executeSELECT
 * with COLUMN_NAMES as the result keys.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBMutex;
import com.lanmeren.trinity.db.IDBMutexJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Implementation of the IDBMutex interface.
 */
public class DBMutex implements IDBMutex {

	/**
	 * Select all the records from the Mutex table.
	 */
	public void getRecords(Connection con,Vector<Map<String, Object>> records) throws SQLException{
		String sqltext = DBUtility.getSELECTStatement("Mutex",DBMutex.COLUMN_NAMES);
		// Sorting by MutexName gives callers a name-ordered list.
		sqltext += " ORDER BY MutexName";
		try{
			DBUtility.executeSELECT(con, sqltext, DBMutex.COLUMN_NAMES, records);
		}catch(SQLException e){
			throw e;
		}
	}
	
	public void getRecordByUid(Connection con,String uid,Map<String,Object> records) throws SQLException{
		String sqltext = DBUtility.getSELECTStatement("Mutex",DBMutex.COLUMN_NAMES);
		sqltext += " WHERE MutexUid = ?";
		try{
			DBUtility.executeSELECT(con, sqltext, DBMutex.COLUMN_NAMES, records,uid);
		}catch(SQLException e){
			throw e;
		}
	}	
	@Override
	public void getRecordByMutexCategory(Connection con,String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		// Reads from View_MutexRelation rather than Mutex, so only mutexes linked to the given
		// category are returned.
		String sqltext = "SELECT MutexUID, MutexName, Description, Activate  FROM View_MutexRelation WHERE MutexCategoryUID = ?";
		try{
			DBUtility.executeSELECT(con, sqltext, DBMutex.COLUMN_NAMES, records,uid);
		}catch(SQLException e){
			throw e;
		}
	}
	
	
	@Override
	public void getRecordsByMutexCategory(Connection con,
			Vector<Map<String, Object>> records, Map<String,Object> record )
			throws SQLException {
		// The category uid comes from the record map under the exact key MutexCategoryUID; the
		// subquery keeps only mutexes related to that category.
		String sqltext = "SELECT  *  FROM Mutex   where mutexuid IN (SELECT MutexUID FROM  MutexRelation WHERE MutexCategoryUID = ? )";
		try{
			DBUtility.executeSELECT(con, sqltext, DBMutex.COLUMN_NAMES, records,(String)record.get("MutexCategoryUID"));
		}catch(SQLException e){
			throw e;
		}
	}

	/**
	 * Insert a record to the Mutex table
	 */
	public int insert(Connection con,Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("Mutex",DBMutex.COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(DBMutex.COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(DBMutex.COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(DBMutex.COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(DBMutex.COLUMN_NAMES[3]));

			int ret = s.executeUpdate();
			return ret;
		}catch(SQLException e){
			throw e;
		}finally {
			if (s != null){
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Update a record in the Mutex table
	 */
	public void update(Connection con,Map<String,Object> record) throws SQLException {
		String sqltext = "UPDATE Mutex SET " +
		 "MutexName = ?, " +
		 "Description = ?, " +
		 "Activate = ? " +
		 "WHERE MutexUid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get("MutexName"));
			s.setString(2, (String)record.get("Description"));
			s.setString(3, (String)record.get("Activate"));
			// The uid is read under the key MutexUID, and the affected-row count is discarded, so
			// an unknown uid passes silently.
			s.setString(4, (String)record.get("MutexUID"));
			s.executeUpdate();
		}catch(SQLException e){
			throw e;
		}finally {
			if (s != null){
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Delete a record from the Mutex table.
	 */
	public int delete(Connection con,String mutexUid) throws SQLException {
		// The mutex row is deleted first and its MutexJob links second, on the same connection.
		// The returned count covers only the Mutex delete; if deleteByMutex throws, whether the
		// first delete stays depends on the caller's transaction.
		IDBMutexJob mxJobs = new DBMutexJob();
		String sqltext = "DELETE FROM Mutex WHERE MutexUID = ?";
		PreparedStatement s = null; 
		
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, mutexUid);
			int ret;
			ret = s.executeUpdate();
			mxJobs.deleteByMutex(con,mutexUid);
			return ret;
		} catch (SQLException e) {
			throw e;
		}finally{
			if(s != null){
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}
	
	@Override
	public boolean isContainJob(Connection con,String cateuid) throws SQLException {
		String sqltext = "SELECT 1 FROM Job WHERE CategoryUID = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, cateuid);
		// The check succeeds only when the returned string is non-null and ends in 1; a null
		// result gives false.
		if (result != null && result.endsWith("1")) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean isNameExisting(Connection con,String name) throws SQLException {
		String sqltext = "SELECT 1 FROM Mutex WHERE MutexName = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, name);
		if(result != null && result.endsWith("1")){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean isNameExisting(Connection con,String uid, String name) throws SQLException {
		// Leaving out the mutex's own uid means renaming a mutex to its current name is not
		// reported as a clash.
		String sqltext = "SELECT 1 FROM Mutex" + 
				" WHERE MutexUID <> ? AND MutexName = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid, name);
		if(result != null && result.endsWith("1")){
			return true;
		}else{
			return false;
		}
	}
		
	@Override
	public boolean isNameExisting(Connection con,String mxcategoryuid,
			String mutexuid, String mutexname) throws SQLException {
		// The same clash check, limited to mutexes in one category through the view.
		String sqltext = "SELECT 1 FROM View_MutexRelation WHERE MutexCategoryUID = ? AND MutexUID <> ? AND MutexName = ?";		
		String result = DBUtility.executeSystemFunction(con, sqltext, mxcategoryuid, mutexuid, mutexname);
		if(result != null && result.endsWith("1")){
			return true;
		}else{
			return false;
		}		
	}

	@Override
	public void getRecordByName(Connection con,String name, Map<String, Object> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Mutex",DBMutex.COLUMN_NAMES);
		sqltext += " WHERE MutexName = ?";
		try{
			DBUtility.executeSELECT(con, sqltext, DBMutex.COLUMN_NAMES, records,name);
		}catch(SQLException e){
			throw e;
		}
	}

	@Override
	public void getNameByUidList(Connection con,List<String> uidList, Map<String, String> records)
			throws SQLException {
		
		// An empty list returns at once and leaves records untouched, which also avoids building
		// an invalid IN () clause.
		if(uidList == null || uidList.size() == 0){
			return ;
		}
		
		// one placeholder per uid
		String uids = "";
		for(String uid : uidList){
			uids += "?,";
		}
		// Removes the trailing comma; for example, three uids build ?,?,?, which becomes ?,?,?.
		if(uids.length() > 0 && uids.lastIndexOf(",") != -1){
			uids = uids.substring(0, uids.length() - 1);
		}
		String sqltext = "SELECT " + DBMutex.COLUMN_NAMES[0] + ", " + DBMutex.COLUMN_NAMES[1] + 
				" FROM Mutex" + 
				" WHERE " + DBMutex.COLUMN_NAMES[0] + " IN (" + uids + ")"; 
		try{
			String[] columns = { DBMutex.COLUMN_NAMES[0], DBMutex.COLUMN_NAMES[1] };
			Vector<Map<String,Object>> result = new Vector<Map<String,Object>>();
			// The whole uidList supplies the bind values, in the same order as the placeholders.
			DBUtility.executeSELECT(con, sqltext, columns, result, uidList);
			String key;
			String value;
			for(Map<String, Object> map : result){
				key = (String) map.get(columns[0]);
				value = (String) map.get(columns[1]);
				// Uids and names are trimmed before they are stored. A uid with no matching row is
				// simply absent, and a row with a null uid or name would throw
				// NullPointerException here.
				records.put(key.trim(), value.trim());
			}
		}catch(SQLException e){
			throw e;
		}
	}

	@Override
	public void getRecordsByJobUid(Connection con,String jobUid, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = "SELECT m.MutexUID, m.MutexName" + 
		 " FROM Mutex m " +
		 "JOIN MutexJob mj on m.mutexuid = mj.mutexuid " + 
		 " WHERE mj.jobuid = ?";
		try{
			// The first two COLUMN_NAMES label the two joined columns, so each record uses the
			// same keys as the other lookups.
			String[] columns = { DBMutex.COLUMN_NAMES[0], DBMutex.COLUMN_NAMES[1] };
			DBUtility.executeSELECT(con, sqltext, columns, records,jobUid);
		} catch (SQLException e) {
			throw e;
		}
	}
}
