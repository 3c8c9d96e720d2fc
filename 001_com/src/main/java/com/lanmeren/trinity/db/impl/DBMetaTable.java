/*
 * Reads, updates and deletes MetaTable rows, together with their MetaTableLayout rows, over a
 * caller-supplied connection. Single-key selects use DBUtility, while the multi-uid query, the
 * updates and the deletes prepare their own statements. The two delete methods remove layout rows
 * before the tables they belong to. They reuse one statement variable, closing the first statement
 * inline and the second in the finally block.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBMetaTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBMetaTable implements IDBMetaTable {

	public void getRecordsByDB(Connection con, String dbuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("MetaTable", COLUMN_NAMES);
		sqltext += " WHERE MetaDatabaseUID = ? ORDER BY MetaTableName";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, dbuid);
		} catch (SQLException e) {
			throw e;
		}
		return;
	}

	public void getRecord(Connection con, String tableuid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("MetaTable", COLUMN_NAMES);
		sqltext += " WHERE MetaTableUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, tableuid);
		} catch (SQLException e) {
			throw e;
		}
		return;
	}

	public void update(Connection con, Map<String, Object> record) throws SQLException {
		// Binds COLUMN_NAMES entries 1 to 3 to the SET list and entry 0 to the key, so the SET
		// order must follow that array.
		String sqltext = "UPDATE MetaTable SET MetaTableName = ?, Description = ?, TableType = ? WHERE MetaTableUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(COLUMN_NAMES[1]));
			s.setString(2, (String)record.get(COLUMN_NAMES[2]));
			s.setString(3, (String)record.get(COLUMN_NAMES[3]));
			s.setString(4, (String)record.get(COLUMN_NAMES[0]));
			s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (s != null) s.close();
			} catch (SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
	}
	
	public void getRecordsByUid(Connection con, List<String> uidList, Vector<Map<String, Object>> records) throws SQLException {
		String uids = "";
		// An empty list returns before any SQL and leaves records unchanged; the placeholder
		// building below needs at least one uid.
		if(uidList.size() == 0)return;
		for(String uid : uidList){
			uids += "?,";
		}
		int len = uids.length();
		// Drops the trailing comma: two uids give "?,?".
		uids = uids.substring(0, len - 1);
		// The inner join leaves out tables whose database row is missing, so fewer maps than uids
		// can come back.
		String sql = "SELECT t.versionnumber, t.metatablename, d.metadatabasename, t.metatableuid FROM metatable t JOIN metadatabase d ON t.metadatabaseuid = d.metadatabaseuid WHERE t.metatableuid IN ("+uids+")";
		PreparedStatement ps = null;
		int n = 1;
		try{
			ps  = con.prepareStatement(sql);
			for(String s : uidList){
				ps.setString(n++, s);
			}
			ResultSet rs = ps.executeQuery();
			// Map keys use these lower-case names.
			String[] cols = {"versionnumber", "metatablename", "metadatabasename", "metatableuid"};
			while(rs.next()){
				Map<String, Object> data = new HashMap<String, Object>();
				for(int i=0; i<cols.length; i++){
					Object col = rs.getObject(cols[i]);
					data.put(cols[i], col);
				}
				records.add(data);
			}
		}catch(SQLException e){
			throw e;
		}finally{
			try {
				if(ps != null) ps.close();
			} catch(SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
	}
	
	public void updateVersion(Connection con, String tableUid, String version)throws SQLException {
		String sqltext = "UPDATE MetaTable SET versionnumber = ?  WHERE MetaTableUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// version must parse as an int; otherwise NumberFormatException is thrown before the
			// update runs.
			s.setInt(1, Integer.valueOf(version));
			s.setString(2, tableUid);
			s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (s != null) s.close();
			} catch (SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
	}

	public int deleteIncludeMetaTableLayoutByDB(Connection con, String dbuid) throws Exception {
		String sqltext = "";
		PreparedStatement s = null;
		try {
			// Layouts go first because the subquery finds them through MetaTable; deleting the
			// tables first would leave it nothing to match.
			sqltext = "DELETE FROM MetaTableLayout WHERE MetaTableUID in (SELECT MetaTableUID" +
			" FROM MetaTable WHERE MetaDatabaseUID = ?)";	
			s = con.prepareStatement(sqltext);
			s.setString(1, dbuid);
			s.executeUpdate();
			// Closed here because s is reassigned next; the finally block only closes the second
			// statement.
			s.close();
			
			sqltext = "DELETE FROM MetaTable WHERE MetaDatabaseUID = ?";
			s = con.prepareStatement(sqltext);
			s.setString(1, dbuid);
			// The returned count covers MetaTable rows only, not the layout rows removed above.
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (s != null) s.close();
			} catch (SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
	}

	public int delete(Connection con, String tableuid) throws SQLException {
		String sqltext = "";
		PreparedStatement s = null;
		try {
			// Same order as deleteIncludeMetaTableLayoutByDB: the table's layout rows first, then
			// the table; the result counts only the MetaTable row, and is 0 if none matched.
			sqltext = "DELETE FROM MetaTableLayout WHERE MetaTableUID  = ?";	
			s = con.prepareStatement(sqltext);
			s.setString(1, tableuid);
			s.executeUpdate();
			s.close();
			
			sqltext = "DELETE FROM MetaTable WHERE MetaTableUID = ?";
			s = con.prepareStatement(sqltext);
			s.setString(1, tableuid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (s != null) s.close();
			} catch (SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
	}

}
