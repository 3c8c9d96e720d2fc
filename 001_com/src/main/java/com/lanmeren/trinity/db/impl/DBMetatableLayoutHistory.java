/*
 * Stores versioned copies of layout rows in MetaTableLayoutHistory and reads one version back.
 * insertVersion writes every map in the vector under one version number, batching the rows.
 * getRecordsByVersion selects the rows for a table uid and version string and appends them to the
 * caller's vector.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBMetatableLayoutHistory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBMetatableLayoutHistory implements IDBMetatableLayoutHistory {

	@Override
	public void getRecordsByVersion(Connection con, String tableUid, String version, Vector<Map<String, Object>> record)
			throws SQLException {
		String sql = DBUtility.getSELECTStatement("MetaTableLayoutHistory", DBMetatableLayoutHistory.COLUMN_NAMES);
		// The uid and the version are bound in that order, with the version passed as a String
		// even though insertVersion writes it as an int.
		sql += " WHERE MetaTableUID = ? AND Version = ? ";
		DBUtility.executeSELECT(con, sql, DBMetatableLayoutHistory.COLUMN_NAMES, record, tableUid, version);
	}

	@Override
	public void insertVersion(Connection con,int version, Vector<Map<String, Object>> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("MetaTableLayoutHistory", DBMetatableLayoutHistory.COLUMN_NAMES);
		int count=0;
		PreparedStatement pStmt = null;
		try {
			pStmt = con.prepareStatement(sqltext);
			for(Map<String,Object> map: record){
				// Each map must carry the 14 columns. Those at COLUMN_NAMES 4, 8, 9 and 11 are
				// unboxed from Integer, so a missing value there throws NullPointerException.
				pStmt.setString(1, (String)map.get(DBMetatableLayoutHistory.COLUMN_NAMES[0]));
				// The version argument replaces whatever the map holds for COLUMN_NAMES[1], so all
				// rows in one call share one version.
				pStmt.setInt(2, version);
				pStmt.setString(3, (String)map.get(DBMetatableLayoutHistory.COLUMN_NAMES[2]));
				pStmt.setString(4, (String)map.get(DBMetatableLayoutHistory.COLUMN_NAMES[3]));
				pStmt.setInt(5, (Integer)map.get(DBMetatableLayoutHistory.COLUMN_NAMES[4]));
				pStmt.setString(6, (String)map.get(DBMetatableLayoutHistory.COLUMN_NAMES[5]));
				pStmt.setString(7, (String)map.get(DBMetatableLayoutHistory.COLUMN_NAMES[6]));
				pStmt.setString(8, (String)map.get(DBMetatableLayoutHistory.COLUMN_NAMES[7]));
				pStmt.setInt(9, (Integer)map.get(DBMetatableLayoutHistory.COLUMN_NAMES[8]));
				pStmt.setInt(10, (Integer)map.get(DBMetatableLayoutHistory.COLUMN_NAMES[9]));
				pStmt.setString(11, (String)map.get(DBMetatableLayoutHistory.COLUMN_NAMES[10]));
				pStmt.setInt(12, (Integer)map.get(DBMetatableLayoutHistory.COLUMN_NAMES[11]));
				pStmt.setString(13, (String)map.get(DBMetatableLayoutHistory.COLUMN_NAMES[12]));
				pStmt.setString(14, (String)map.get(DBMetatableLayoutHistory.COLUMN_NAMES[13]));
				pStmt.addBatch();
				count++;
				
				// flush the batch every 100 rows
				if(count %100 == 0){
					pStmt.executeBatch();
				}
			}
			// Flushes the rows left after the last full batch of 100; for example, 130 rows leave
			// 30 here.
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
