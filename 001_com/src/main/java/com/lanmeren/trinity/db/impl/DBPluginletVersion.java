/*
 * Writes and reads numbered versions of a pluginlet in the PluginletVersion table. The
 * five-argument insert takes the version number and the version UID as arguments and the remaining
 * columns from a record map. getRecordsByFindMaxVersionID reports the highest VersionID stored so
 * far for a pluginlet. The readers fetch a single version by pluginlet and number, or all versions
 * of a pluginlet with the newest first.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBPluginletVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public class DBPluginletVersion implements IDBPluginletVersion {

	public int delete(Connection con, String flowuid) throws SQLException {
		return 0;
	}
	public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("PluginletVersion", COLUMN_NAMES);
		sqltext += " WHERE JobFlowVersionUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}	
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
	}
	public void getRecordsByCategory(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
	}
	public void getRecordsByName(Connection con, String pattern, Vector<Map<String, Object>> records) throws SQLException {
	}
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		return 0;
	}
	/**
	 * Columns 1 and 2 come from the arguments, so the record's entries for COLUMN_NAMES[0] and [1]
	 * are not read. Columns 6 and 7 are unboxed from Integer: a missing or null value there throws
	 * NullPointerException, and a non-Integer value throws ClassCastException. The remaining
	 * columns must be Strings.
	 */
	public int insert(Connection con, Map<String, Object> record,int versionid,String pluginletversionuid) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("PluginletVersion", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, pluginletversionuid);
			s.setInt(2, versionid);
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));		
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));		
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));	
			s.setInt(6, (Integer)record.get(COLUMN_NAMES[5]));		
			s.setInt(7, (Integer)record.get(COLUMN_NAMES[6]));		
			s.setString(8, (String)record.get(COLUMN_NAMES[7]));		
			s.setString(9, (String)record.get(COLUMN_NAMES[8]));		
			s.setString(10, (String)record.get(COLUMN_NAMES[9]));		
			s.setString(11, (String)record.get(COLUMN_NAMES[10]));	
			s.setString(12, (String)record.get(COLUMN_NAMES[11]));		
				
			int ret = s.executeUpdate();
			return ret;
		}
		catch(SQLException e) {
			throw e;
		}
		finally {
			if (s != null) try { s.close(); } catch(SQLException e) { ErrorReport.report(e, "close resource failed."); }
		}
	}
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		return 0;
	}
	public void updateStatus(Connection con, Map<String, Object> record,String status) throws SQLException{
		
	}
	/**
	 * Sorting VersionID in descending order puts the highest first, so reading only the first row
	 * gives the maximum: versions 1, 2 and 3 yield 3. When the pluginlet has no rows, -1 is
	 * returned.
	 */
	public int getRecordsByFindMaxVersionID(Connection con, String uid)throws SQLException {
		String sqltext = "SELECT VersionID FROM PluginletVersion WHERE PluginletUID = ? ORDER BY versionid DESC";
		PreparedStatement ps = null;
		ResultSet r = null;
		Integer versionMax = -1;
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, uid);
			r = ps.executeQuery();
			if (r.next()){
				versionMax = (Integer)r.getObject("VersionID");
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (ps != null) try { ps.close(); } catch(SQLException e) { ErrorReport.report(e, "close resource failed."); }
		}
		return versionMax;
	}
	/**
	 * versionid arrives as text and goes through Integer.valueOf before the query is made. A
	 * non-numeric value such as "v2" therefore throws NumberFormatException, and no SELECT runs.
	 */
	public void getRecordForVC(Connection con, String uid,String versionid, Map<String, Object> record) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("PluginletVersion", COLUMN_NAMES);
		sqltext += " WHERE PluginletUID = ? AND VersionID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid,Integer.valueOf(versionid));
		} catch (SQLException e) {
			throw e;
		}
	}
	/**
	 * Collects the JobFlowUID of each flow that still has rows in jobflowversion but no row in
	 * jobflow. EXCEPT also drops duplicates, so each UID appears once.
	 */
	public void getRecordsByDeleteJobUID(Connection con, ArrayList<String> record)throws SQLException{
		String sqltext = "SELECT jobflowuid FROM jobflowversion EXCEPT  SELECT jobflowuid FROM jobflow";
		try {
			DBUtility.executeSelectByDeletedJob(con, sqltext, record, "JobFlowUID");
		} catch (SQLException e) {
			throw e;
		}
		
	}
	/**
	 * Appends every version row of the pluginlet to records, highest VersionID first.
	 */
	public void getRecordsByOrder(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException{
		String sqltext = DBUtility.getSELECTStatement("PluginletVersion", COLUMN_NAMES);
		sqltext += " WHERE PluginletUID = ? ORDER BY  versionid DESC";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		} catch (SQLException e) {
			throw e;
		}
	}
}
