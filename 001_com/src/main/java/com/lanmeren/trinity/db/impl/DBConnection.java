/*
 * Reads and deletes rows of the Connection table, found by ConnectionUID, ConnectionName,
 * ConnectionType or category membership through ConnectionRelation. Full-row queries append a
 * clause to DBUtility.getSELECTStatement output and let DBUtility.executeSELECT fill the caller's
 * map or vector. Single-column lookups return the String that DBUtility.executeSystemFunction
 * yields for the uid. The only write, delete, runs its own PreparedStatement and returns the
 * affected row count. getNameByUids turns a uid list into a uid-to-name map with one IN query
 * holding a placeholder per uid.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBConnection implements IDBConnection {

	@Override
	public void getRecord(Connection con, String conUid,
			Map<String, Object> record) throws SQLException {
	
		String sqltext = DBUtility.getSELECTStatement("Connection", COLUMN_NAMES);
		sqltext += " WHERE ConnectionUID = ?";
		try{
			DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,record,conUid);
		}catch(SQLException e){
			throw e;
		}		
	}

	@Override
	public void getRecordByName(Connection con, String conName,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Connection", COLUMN_NAMES);
		sqltext += " WHERE ConnectionName = ?";
		try{
			DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,record,conName);
		}catch(SQLException e){
			throw e;
		}	
		
	}

	@Override
	public void getRecords(Connection con, String type,
			Vector<Map<String, Object>> records) throws SQLException {		
		String sqltext = DBUtility.getSELECTStatement("Connection", COLUMN_NAMES);
		// Restricts to one connection type and sorts by name so callers get a predictable order.
		sqltext += " WHERE ConnectionType = ? ORDER BY ConnectionName";
		try{
			DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,records,type);
		}catch(SQLException e){
			throw e;
		}	
	}

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Connection", COLUMN_NAMES);
		// With no WHERE clause every connection is returned, sorted by name.
		sqltext += " ORDER BY ConnectionName";
		try{
			DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,records);
		}catch(SQLException e){
			throw e;
		}		
	}

	@Override
	public String getType(Connection con, String uid) throws SQLException {
		// The uid is the only bind value, and the result is the String that executeSystemFunction
		// returns for this one-column query.
		String sqltext = "SELECT connectiontype FROM Connection WHERE ConnectionUID = ? " ;
		try{
			return DBUtility.executeSystemFunction(con,sqltext,uid);
		}catch(SQLException e){
			throw e;
		}	
	
	}

	@Override
	public String getName(Connection con, String uid) throws SQLException {
		String sqltext = "SELECT ConnectionName FROM Connection WHERE ConnectionUID = ? "  ;
		try{
			return DBUtility.executeSystemFunction(con,sqltext,uid);
		}catch(SQLException e){
			throw e;
		}	
		
	}

	@Override
	public String getXmldata(Connection con, String uid) throws SQLException {
		String sqltext = "SELECT xmldata FROM Connection WHERE ConnectionUID = ?";

		try{
			return DBUtility.executeSystemFunction(con,sqltext,uid);
		}catch(SQLException e){
			throw e;
		}			
	}

	@Override
	public void getRecordWithOutCategory(Connection con,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Connection",COLUMN_NAMES);

		// NOT IN over ConnectionRelation keeps only connections that belong to no category;
		// getRecordWithCategory below is the counterpart for one category.
		sqltext += " WHERE ConnectionUID NOT IN (SELECT ConnectionUID FROM " + "ConnectionRelation" + " ) order by ConnectionName";
        try{
			DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,records);
		}catch(SQLException e){
			throw e;
		}
	}

	@Override
	public void getRecordWithCategory(Connection con, String categoryUid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Connection",COLUMN_NAMES);

		// A connection is listed once here even if ConnectionRelation links it more than once,
		// because the subquery only filters Connection rows.
		sqltext += " WHERE ConnectionUID IN (SELECT ConnectionUID FROM " + "ConnectionRelation" + " WHERE ConnCategoryUid = ? ) order by ConnectionName";
        try{
			DBUtility.executeSELECT(con,sqltext,COLUMN_NAMES,records, categoryUid);
		}catch(SQLException e){
			throw e;
		}
	}

	@Override
	public int delete(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM Connection WHERE ConnectionUID = ?";
		
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}	
	}

	@Override
	public void getNameByUids(Connection con, List<String> uidList,
			Map<String, String> records) throws SQLException {
		String uids = "";
		
		// A null or empty list returns with records unchanged, avoiding an empty IN () clause.
		if (uidList == null || uidList.size() == 0) {
			return;
		}		

		// one placeholder per uid
		for (String uid : uidList) {
			// For two uids this yields "? ,? ," and the trim below leaves "? ,? ", matching the
			// two bind values.
			uids =uids + "? ,";
		}		

		if (uids.length() > 0  && uids.lastIndexOf(",") != -1) {
			uids = uids.substring(0,uids.length()-1);
		}		

		String sqltext = "SELECT connectionuid, connectionname "  + " FROM Connection" + " WHERE ConnectionUID IN (" +uids+")";
		try{
			String[] columns = new String[] {"connectionuid","connectionname"};
			Vector<Map<String, Object>> result = new Vector<Map<String, Object>>();
			// Rows land in a temporary vector first, then each is copied into the caller's map as
			// uid to name, so a uid listed twice yields one entry and an existing entry for that
			// uid is overwritten.
			DBUtility.executeSELECT(con,sqltext,columns,result,uidList);
			for (Map<String, Object> map : result) {
				records.put((String)map.get(columns[0]), (String)map.get(columns[1]));
			}		
		}catch(SQLException e){
			throw e;
		}
	}
}
