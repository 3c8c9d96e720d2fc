/*
 * Keeps one schedule row per meta table in metatableschedule, keyed by metatableuid, and lets
 * callers read it into a map, insert it, update its cron expression, description, XML data and
 * activate flag, or delete it. Every value is bound as a String. The insert, update and delete
 * methods return the driver's affected-row count.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBMetaTableSchedule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

public class DBMetaTableSchedule implements IDBMetaTableSchedule {


	@Override
	public void getRecord(Connection con,String uid, Map<String, Object> record)
			throws SQLException {
		// Fills the single caller-supplied map from the row whose metatableuid matches.
		String sql = DBUtility.getSELECTStatement("metatableschedule", COLUMN_NAMES) 
				+ " WHERE metatableuid = ?";
		try{
			DBUtility.executeSELECT(con, sql, COLUMN_NAMES, record, uid);
		}catch(SQLException e){
			throw e;
		}
	}



	@Override
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException {
		// only the first eight columns are inserted
		String[]cols = new String[8];
		// COLUMN_NAMES must have at least eight entries, or this copy throws
		// ArrayIndexOutOfBoundsException.
		for(int i = 0; i < cols.length; i++){
			cols[i] = COLUMN_NAMES[i];
		}
		String sql = DBUtility
				.getINSERTStatement("metatableschedule", cols);
		int rs = 0;
		PreparedStatement pStmt = null;
		try {
			pStmt = con.prepareStatement(sql);
			for(int i = 0; i < cols.length; i++){
				// Every value is cast to String, so a non-String value under any of the eight keys
				// throws ClassCastException.
				pStmt.setString(i + 1, (String) record.get(cols[i]));
			}
			rs = pStmt.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			if(pStmt!=null){
				// The exception from close is not caught here, so it propagates to the caller.
				pStmt.close();
			}
		}
		return rs;
	}



	@Override
	public int update(Connection con, Map<String, Object> record)
			throws SQLException {
			String sql = "UPDATE metatableschedule SET cronexpression = ?, " 
						+ "description = ?, " 
						+ "xmldata = ?, "
						+ "activate = ? "
						+ " WHERE metatableuid = ?";
			int rs = 0;
			PreparedStatement pStmt = null;
	
			try{
				pStmt=con.prepareStatement(sql);
				// The literal map keys must match exactly, because map lookup is case-sensitive. A
				// uid with no row returns 0 rather than failing.
				pStmt.setString(1, (String)record.get("CronExpression"));
				pStmt.setString(2, (String)record.get("Description"));
				pStmt.setString(3,(String)record.get("XMLData"));
				pStmt.setString(4,(String)record.get("Activate"));
				pStmt.setString(5, (String)record.get("MetaTableUid"));
				
				rs = pStmt.executeUpdate();
			}
			catch(SQLException e) {
				throw e;
			}
			finally {
				if(pStmt != null){
					pStmt.close();
				}
			}
			return rs;
	}



	@Override
	public int delete(Connection con, String uid) throws SQLException {
		String sql = "DELETE FROM metatableschedule WHERE metatableuid = ? ";
		int rs = 0;
		PreparedStatement pStmt = null;
		try {
			pStmt = con.prepareStatement(sql);
			pStmt.setString(1, uid);
			rs = pStmt.executeUpdate();
		} catch (SQLException e) {
			// The failure is logged through ErrorReport and then rethrown, so callers still see
			// it.
			ErrorReport.report(e, "delete metatableschedule failed.");
			throw e;
		}finally {
			if (null != pStmt) {
				try {
					pStmt.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		
		return rs;
	}
	
	
}
