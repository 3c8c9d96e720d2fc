/*
 * Reads, deletes and batch-inserts MetaTableLayout rows that belong to one meta table uid, with
 * the column list taken from the COLUMN_NAMES array. The caller owns the Connection: these methods
 * close only the statements they open and never commit. getRecords appends each row as a map to
 * the caller's vector, and insert expects maps keyed in the same way.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBMetaTableLayout;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBMetaTableLayout implements IDBMetaTableLayout {

	@Override
	public void getRecords(Connection con, String metatableuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("MetaTableLayout", DBMetaTableLayout.COLUMN_NAMES);
		// The uid is bound as a parameter, and ordering by LayoutSeq makes the vector fill in
		// layout order.
		sqltext += " WHERE MetaTableUID = ? ORDER BY LayoutSeq";
		try {
			DBUtility.executeSELECT(con, sqltext, DBMetaTableLayout.COLUMN_NAMES, records, metatableuid);
		} catch (SQLException e) {
			throw e;
		}
	}


	@Override
	public void delete(Connection con,String tableUid) throws SQLException {
		String sql = "DELETE FROM MetaTableLayout WHERE metatableuid = ? ";
		PreparedStatement pStmt = null;
		
		try {
			pStmt=con.prepareStatement(sql);
			pStmt.setObject(1, tableUid);
			pStmt.executeUpdate();
		} finally {
			try {
				if (pStmt != null) {
					pStmt.close();
				}
			} catch (SQLException e) {
				// A close failure is only reported, so a delete that succeeded still returns
				// normally.
				ErrorReport.report(e, "close resource failed.");
			}
		}
	}

	@Override
	public void insert(Connection con, Vector<Map<String, Object>> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("MetaTableLayout", DBMetaTableLayout.COLUMN_NAMES);
		int count=0;
		PreparedStatement pStmt = null;
		try {
			pStmt = con.prepareStatement(sqltext);
			// Each map must hold every column; the values at COLUMN_NAMES 3, 7, 8 and 10 are
			// unboxed from Integer, so a missing entry there throws NullPointerException before
			// the row is batched.
			for(Map<String,Object> map: record){
				pStmt.setString(1, (String)map.get(DBMetaTableLayout.COLUMN_NAMES[0]));
				pStmt.setString(2, (String)map.get(DBMetaTableLayout.COLUMN_NAMES[1]));
				pStmt.setString(3, (String)map.get(DBMetaTableLayout.COLUMN_NAMES[2]));
				pStmt.setInt(4, (Integer)map.get(DBMetaTableLayout.COLUMN_NAMES[3]));
				pStmt.setString(5, (String)map.get(DBMetaTableLayout.COLUMN_NAMES[4]));
				pStmt.setString(6, (String)map.get(DBMetaTableLayout.COLUMN_NAMES[5]));
				pStmt.setString(7, (String)map.get(DBMetaTableLayout.COLUMN_NAMES[6]));
				pStmt.setInt(8, (Integer)map.get(DBMetaTableLayout.COLUMN_NAMES[7]));
				pStmt.setInt(9, (Integer)map.get(DBMetaTableLayout.COLUMN_NAMES[8]));
				pStmt.setString(10, (String)map.get(DBMetaTableLayout.COLUMN_NAMES[9]));
				pStmt.setInt(11, (Integer)map.get(DBMetaTableLayout.COLUMN_NAMES[10]));
				pStmt.setString(12, (String)map.get(DBMetaTableLayout.COLUMN_NAMES[11]));
				pStmt.setString(13, (String)map.get(DBMetaTableLayout.COLUMN_NAMES[12]));
				pStmt.addBatch();
				count++;
				
				// flush the batch every 100 rows
				if(count %100 == 0){
					pStmt.executeBatch();
				}
			}
			// Sends whatever remains; with an exact multiple of 100 or an empty vector, this batch
			// is empty.
			pStmt.executeBatch();
		}finally {
			if (pStmt != null){
				try {
					pStmt.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		
	}

}
