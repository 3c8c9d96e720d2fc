/*
 * Maintains the RoleMember table, which links role uids to user uids, over a caller-owned JDBC
 * connection: one insert, three deletes by role, by user or by both, three reads and a pair
 * existence check. Writes prepare, bind, execute and close their statement in finally, leaving the
 * connection and any transaction to the caller. Reads build a SELECT over COLUMN_NAMES with
 * DBUtility, append an optional WHERE and let DBUtility.executeSELECT fill the caller's Vector.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBRoleMember;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBRoleMember implements IDBRoleMember{

	/**
	 * Only the first two COLUMN_NAMES entries are bound, as Strings, in array order.
	 */
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		
		
		String sqltext = DBUtility.getINSERTStatement("RoleMember", COLUMN_NAMES);
		PreparedStatement s = null;
		int ret ;
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			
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
	 * Removes every membership of the role and returns how many rows went, 0 when the role had
	 * none.
	 */
	public int deleteByRoleUid(Connection con, String roleuid) throws SQLException{
		
		String sqltext = "DELETE FROM RoleMember WHERE RoleUID = ?";
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, roleuid);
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
	
	/**
	 * Counterpart of deleteByRoleUid keyed on the user; a user who sits in three roles yields 3.
	 */
	public int deleteByUserUid(Connection con, String useruid) throws SQLException{
		
		String sqltext = "DELETE FROM Rolemember WHERE useruid = ?";
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, useruid);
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
	
	
	/**
	 * Both uids must match, so this removes one specific membership and returns 0 when that pair
	 * is absent.
	 */
	public int deleteByRoleUidAndUserUid(Connection con, String roleuid, String useruid) throws SQLException{
		
		String sqltext = "DELETE FROM Rolemember WHERE roleuid = ? And useruid = ?";
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, roleuid);
			s.setString(2, useruid);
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
	
	/**
	 * Rows arrive through the records argument rather than a return value, so the caller must
	 * supply the Vector.
	 */
	public void getRecordsByRoleUid(Connection con, String roleUid, Vector<Map<String, Object>> records) throws SQLException{
		String sqltext = DBUtility.getSELECTStatement("RoleMember", COLUMN_NAMES);
		sqltext += " WHERE RoleUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, roleUid);
		} catch (SQLException sqle) {
			throw sqle;
		}		
	}
	
	public void getRecordsByUserUid(Connection con, String userUid, Vector<Map<String, Object>> records) throws SQLException{
		String sqltext = DBUtility.getSELECTStatement("RoleMember", COLUMN_NAMES);
		sqltext += " WHERE UserUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, userUid);
		} catch (SQLException sqle) {
			throw sqle;
		}
	}
	
	/**
	 * No WHERE clause is appended, so every membership row is read.
	 */
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException{
		String sqltext = DBUtility.getSELECTStatement("RoleMember", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException sqle) {
			throw sqle;
		}
	}
	
	/**
	 * Both uids must match; a null result, or one whose text does not end in 1, reads as absent.
	 */
	public boolean isPKsExisting(Connection con, String roleUid, String userUid) throws SQLException{
		String sqltext = "SELECT 1 FROM RoleMember WHERE RoleUID = ? And UserUid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, roleUid, userUid);
		if (result != null && result.endsWith("1")) return true; else return false;
	}
	
}
