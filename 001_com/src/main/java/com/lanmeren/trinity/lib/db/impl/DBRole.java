/*
 * Writes and probes rows of the Role table over a JDBC connection that the caller opens and keeps
 * owning, with COLUMN_NAMES coming from its supertypes. The insert and update methods prepare a
 * statement, bind string values from the record map by position, run it and close the statement in
 * finally, so a failed close never hides the update count or the SQLException. The existence
 * checks hand a one-row query to DBUtility.executeSystemFunction.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBRole;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class DBRole extends com.lanmeren.trinity.db.impl.DBRole implements IDBRole{

	/**
	 * Binds the first four COLUMN_NAMES entries in array order, each cast to String, so a
	 * non-String value throws ClassCastException before the statement runs.
	 */
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("Role", COLUMN_NAMES);
		PreparedStatement s = null;
		int ret ;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			
			ret = s.executeUpdate();
			return ret;
		} catch (SQLException sqle) {
			throw sqle;
		} 
		finally{
			if (s != null){
				try{
					s.close();
				}
				catch(SQLException sqle){
				}
			}
		}
	}
	
	/**
	 * The uid fills the last placeholder, the WHERE clause, and the return is the driver's update
	 * count, so 0 means no role had that RoleUID.
	 */
	public int update(Connection con, String uid, Map<String, Object> record) throws SQLException{
		String sqltext = "UPDATE Role SET RoleName = ?, Description = ?, HomeDir = ? WHERE RoleUID = ?";
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, (String)record.get("RoleName"));
			s.setString(2, (String)record.get("Description"));
			s.setString(3, (String)record.get("HomeDir"));
			
			s.setString(4, uid);
			
			ret = s.executeUpdate();
			return ret;
		} catch (SQLException sqle) {
			throw sqle;
		} finally{
			if (s != null){
				try{
					s.close();
				}
				catch(SQLException sqle){
				}
			}
		}
	}
	
	public boolean isUidExisting(Connection con, String uid) throws SQLException{
		String sqltext = "SELECT 1 FROM Role WHERE RoleUID = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		// Only a non-null result whose text ends in 1 counts as found; isNameExisting below
		// applies the same test to RoleName.
		if (result != null && result.endsWith("1")) return true; else return false;
	}
	
	public boolean isNameExisting(Connection con, String name) throws SQLException{
		String sqltext = "SELECT 1 FROM Role WHERE RoleName = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, name);
		if (result != null && result.endsWith("1")) return true; else return false;
	}
}
