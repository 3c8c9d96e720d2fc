/*
 * Records and reads the check-in history of pluginlet versions in the PluginletVersionHistory
 * table. insert adds one history row, and the readers return history for a pluginlet, or for a
 * pluginlet and a version. getRecordsEx joins with TrinityUser so that the user who checked in
 * appears by name instead of by UID.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBPluginletVersionHistory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DBPluginletVersionHistory implements IDBPluginletVersionHistory {
	/**
	 * The second value is unboxed from Integer, so a missing or null entry throws
	 * NullPointerException. The other six values are bound as Strings in COLUMN_NAMES order. The
	 * row count from executeUpdate is discarded.
	 */
	public void insert(Connection con, Map<String, Object> record) throws SQLException 
	{
		String sqltext = DBUtility.getINSERTStatement("PluginletVersionHistory", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));	
			s.setInt(2, (Integer)record.get(COLUMN_NAMES[1]));		
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));		
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));		
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));	
			s.setString(6, (String) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String)record.get(COLUMN_NAMES[6]));				
			s.executeUpdate();
		}
		catch(SQLException e) {
			throw e;
		}
		finally {
			if (s != null) try { s.close(); } catch(SQLException e) { ErrorReport.report(e, "close resource failed."); }
		}
	}

	public void getRecords(Connection con, String jobuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("PluginletVersionHistory", COLUMN_NAMES);
		sqltext += " WHERE PluginletUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Builds one map per history row, keyed by the cols entries. These entries equal the SELECT
	 * aliases, so getObject finds each value by its label. The inner JOIN leaves out history rows
	 * whose CheckInUserUID has no TrinityUser row, and ORDER BY 1 sorts ascending by VersionID.
	 */
	public void getRecordsEx(Connection con, String pluginletuid, Vector<Map<String, Object>> records) throws SQLException {
		String[] cols = { "VersionID", "CheckInUserName", "FromIP", "CheckInTime", "Comment" };
		String sqltext = "SELECT A.VersionID, B.UserName AS CheckInUserName, A.FromIP, A.CheckInTime, A.Comment FROM PluginletVersionHistory A "; 
		sqltext += " JOIN TrinityUser B ON A.CheckInUserUID = B.UserUID WHERE A.PluginletUID = ? ORDER BY 1";
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, pluginletuid);
			r = ps.executeQuery();
			while (r.next()) {
				Map<String, Object> data = new HashMap<String, Object>();
				for (int i = 0; i < cols.length; i++) {
					Object col = r.getObject(cols[i]);
					data.put(cols[i], col);
				}
				records.add(data);
			}
		} catch (SQLException e) {
			throw e;
		}
		finally {
			if (ps != null) try { ps.close(); } catch(SQLException e) { ErrorReport.report(e, "close resource failed."); }
		}
	}


	/**
	 * versionid is passed on as a String for the VersionID placeholder, with no numeric
	 * conversion, unlike the lookup in DBPluginletVersion.
	 */
	public void getRecordForVC(Connection con, String jobuid,
			String versionid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("PluginletVersionHistory", COLUMN_NAMES);
		sqltext += " WHERE PluginletUID = ? AND VersionID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobuid,versionid);
		} catch (SQLException e) {
			throw e;
		}		
	}

}
