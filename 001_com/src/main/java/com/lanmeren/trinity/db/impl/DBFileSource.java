/*
 * Reads, deletes and updates FileSource rows over a JDBC connection supplied by the caller. Most
 * reads build their SELECT from a table name and a column array through DBUtility. They pass the
 * same array to executeSELECT, which fills either the caller's Vector of row maps or a single Map.
 * The category queries join FileSourceRelation or exclude its rows instead. The writes prepare
 * their own statement and return the executeUpdate count. No method here commits or closes the
 * connection, so transaction control stays with the caller.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBFileSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBFileSource implements IDBFileSource {

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		
		String sqltext = DBUtility.getSELECTStatement("FileSource", COLUMN_NAMES);
		// Only this list is sorted. The category queries below return rows in whatever order the
		// database yields.
		sqltext += " ORDER BY FileSourceName";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}
	@Override
	public void getRecordsByCategory(Connection con,
	Vector<Map<String, Object>> records,String fsUID)
			throws SQLException {
		// The bound value is matched against FSCategoryUID. A source linked to the category by
		// several relation rows appears once per row, since there is no DISTINCT.
		String sqltext = "SELECT FS.FileSourceUID ,FS.FileSourceName , FS.Description  "
				+ "FROM FileSourceRelation FSR, FileSource FS "
				+ "WHERE FSR.FileSourceUID = FS.FileSourceUID "
				+ "AND FSR.FSCategoryUID = ?"; 
		try {			
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, fsUID);
		} catch (SQLException e) {
			throw e;
		}
	}
	@Override
	public void getRecordsWithoutCategory(Connection con,
			Vector<Map<String, Object>> records
			) throws SQLException {
		// Returns sources with no FileSourceRelation row at all. Under standard SQL NOT IN rules,
		// one NULL FileSourceUID in that table makes the test unknown for every row, and nothing
		// is returned.
		String sqltext = "SELECT A.FileSourceUID, A.FileSourceName, A.Description  "
				+ "FROM FileSource A  "
				+ "WHERE A.FileSourceUID NOT IN (SELECT B.FileSourceUID "
				+ "FROM FileSourceRelation B)";
		try {			
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> record)
			throws SQLException {
		// Reads the directory columns instead of COLUMN_NAMES, so the record is keyed by exactly
		// these names.
		String[] column = {"FileSourceUID", "FileSourceName", "ReceiveDir", "TargetDir", "CompleteDir", 
							"CorruptDir", "DuplicateDir", "ErrorDir"};
		String sqltext = DBUtility.getSELECTStatement("FileSource", column);
		sqltext += " WHERE FileSourceUID = ?";
		
		try {			
			DBUtility.executeSELECT(con, sqltext, column, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
	public void getRecordByName(Connection con, String name,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("FileSource", COLUMN_NAMES);
		sqltext += " WHERE FileSourceName = ?";
		
		try {			
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, name);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
	public void getRecordAllColumn(Connection con,
			String uid, Map<String, Object> record) throws SQLException {
		
		String sqltext = DBUtility.getSELECTStatement("FileSource", ALL_COLUMN_NAMES);
		sqltext += " WHERE FileSourceUID = ?";
		
		try {			
			DBUtility.executeSELECT(con, sqltext, ALL_COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}

		
	}

	@Override
	public int delete(Connection con, String fsUid) throws SQLException {
		
		// Returns the number of rows removed, which is 0 for an unknown uid.
		String sqltext = "DELETE FROM FileSource WHERE FileSourceUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, fsUid);
			int ret = s.executeUpdate();
			return ret;
		} catch(SQLException e){
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch(SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				} 
			}
		}
	}
	@Override
	public void getNameByUids(Connection con,List<String> uidList,
			Map<String,String> records) throws SQLException {
		// With uids a, b and c the loop builds "? ,? ,? ,", and dropping the last character gives
		// IN (? ,? ,? ). The list itself is then bound in order.
		String uids = "";
		// A null or empty list returns before any SQL runs and leaves records unchanged, since an
		// empty IN () is not valid SQL.
		if(uidList == null || uidList.size() == 0){
			return ;
		}
		// one bind placeholder per uid, trailing comma removed
		for(String uid : uidList){
			uids += "? ,";
		}
		if (uids.length() > 0) {
			if (uids.lastIndexOf(",") != -1) {
				uids = uids.substring(0, uids.length() - 1);
			}
		}
		String sqltext = "SELECT filesourceuid, filesourcename  "
				+ "FROM FileSource WHERE filesourceuid IN ("+uids +")"; 
		try {
			String[] columns  = new String[]{"filesourceuid" , "filesourcename"};
			Vector<Map<String, Object>> result = new Vector<Map<String, Object>>();
			DBUtility.executeSELECT(con, sqltext, columns, result, uidList);
			for(Map<String, Object> map :result){
				// Values are read back under the lowercase names in columns. A uid with no row is
				// absent from records, and duplicate uids collapse to one entry.
				records.put((String)map.get(columns[0]) , (String)map.get(columns[1]));
			}
						
		} catch (SQLException e) {
			throw e;
		}
		
		
	}
	@Override
	public int updateXMLData(Connection con, String uid, String xmldata)
			throws SQLException {
		
		// Returns the updated row count, 0 when the uid does not exist.
		String sqltext = "UPDATE FileSource SET Xmldata = ? WHERE filesourceuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, xmldata);
			s.setString(2, uid);
			int ret = s.executeUpdate();
			return ret;
		} catch(SQLException e){
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch(SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}
}
