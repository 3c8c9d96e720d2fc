package com.lanmeren.trinity.db.dis.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.dis.IDBDisSchedule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

/**
 * Data access for disschedule. Insert and update propagate SQLException; delete reports and propagates it.
 */
public class DBDisSchedule implements IDBDisSchedule {

	/**
     * Get record by primary key
     * @param con database connection
     * @param uid ScheduleUUID
     * @param record record collection
     * @see com.lanmeren.trinity.db.dis.IDBDisSchedule
     */
	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException {
		String sql = DBUtility.getSELECTStatement("disschedule", COLUMN_NAMES);		
		sql += " WHERE scheduleuuid = ?";
		try {
			DBUtility.executeSELECT(con, sql, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;	
		}
	}
	
	/**
     * Insert record
     * @param con database connection
     * @param record record collection
     * @return affected record count
     * @see com.lanmeren.trinity.db.dis.IDBDisSchedule
     */
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		// Throws ArrayIndexOutOfBoundsException if COLUMN_NAMES has fewer than eight names.
		// Columns from the ninth onward are absent from the INSERT.
		String [] cols = new String[8];
		
		//only the first eight columns are inserted
		for(int i = 0;i < cols.length;i++) {
			cols[i] = COLUMN_NAMES[i];
		}
		
		String sql = DBUtility.getINSERTStatement("disschedule", cols);
		int rs = 0;		
		PreparedStatement pStmt = null;
		try {	
			pStmt = con.prepareStatement(sql);	
			
			for(int i = 0;i < cols.length;i++) {
				// Parameter i+1 matches cols[i]. Every value is cast to String, and missing keys
				// bind NULL.
				pStmt.setString(i+1, (String) record.get(cols[i]));
			}
			rs = pStmt.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (pStmt != null) {
				// Unlike delete, a close failure propagates to the caller.
				pStmt.close();
			}
		}
		return rs;		
	}

	/**
     * Update record 
     * @param con database connection
     * @param record record collection
     * @return affected record count
     * @see com.lanmeren.trinity.db.dis.IDBDisSchedule
     */
	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// ScheduleUUID appears only in WHERE. Map keys use the mixed-case spellings below, not the
		// lowercase SQL names.
		String sql = "UPDATE disschedule SET cronexpression = ?, description = ?, xmldata = ?, activate = ?  WHERE scheduleuuid = ?";
		int rs = 0;		
		PreparedStatement pStmt = null;
		try {
			pStmt = con.prepareStatement(sql);
			pStmt.setString(1, (String) record.get("CronExpression"));
			pStmt.setString(2, (String) record.get("Description"));
			pStmt.setString(3, (String) record.get("XMLData"));
			pStmt.setString(4, (String) record.get("Activate"));
			pStmt.setString(5, (String) record.get("ScheduleUUID"));			
			rs = pStmt.executeUpdate();		
		} catch (SQLException e) {
			throw e;
		} finally {
			if (pStmt != null) {
				pStmt.close();
			}
		}		 
		return rs;	
	}

	/**
     * delete record by primary key
     * @param con database connection
     * @param uid ScheduleUUID
     * @return affected record count
     * @see com.lanmeren.trinity.db.dis.IDBDisSchedule
     */
	@Override
	public int delete(Connection con, String uid) throws SQLException {
		String sql = "DELETE FROM disschedule WHERE scheduleuuid = ? ";
		// Starts at 0; a failed delete throws instead of returning.
		int rs = 0;
		PreparedStatement pStmt = null;
		try {
			pStmt = con.prepareStatement(sql);
			pStmt.setString(1, uid);				
			rs = pStmt.executeUpdate();		
		} catch (SQLException e) {
			// The exception is reported and rethrown, so 0 means no matching row.
			ErrorReport.report(e, "delete disschedule failed.");
			throw e;
		}finally{
			if(null != pStmt)
				try {
					pStmt.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
		}
		return rs;	
	}
}
