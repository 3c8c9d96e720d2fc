/*
 * Maintains the links between pluginlets and pluginlet categories in the PluginletRelation table.
 * insert adds a link, move points a link from one category to another, delete drops every link of
 * a pluginlet, and two readers return one link or all of them. All work runs on the caller's
 * Connection, and the writers close their own statement in finally.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBPluginletRelation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBPluginletRelation implements IDBPluginletRelation {

	/**
	 * cateuid is matched against PluginletUID, so every link of that pluginlet is removed. Returns
	 * the number of rows deleted.
	 */
	public int delete(Connection con, String cateuid) throws SQLException {
		String sqltext = "DELETE FROM PluginletRelation WHERE PluginletUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, cateuid);
			int ret = s.executeUpdate();
			return ret;
		} catch(SQLException e) {
			throw e;
		}
		finally {
			if (s != null) try { s.close(); } catch(SQLException e) { ErrorReport.report(e, "close resource failed."); }
		}
	}

	/**
	 * Binds the first two COLUMN_NAMES values as Strings in array order. A rejected duplicate
	 * surfaces as the database's SQLException, because this insert has no update fallback.
	 */
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("PluginletRelation", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));	
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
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

	/**
	 * newentityuid becomes the new PluginletCategoryUID, oldentityuid selects the current one, and
	 * cateuid is matched against PluginletUID. Returns 0 when that pluginlet has no link to
	 * oldentityuid.
	 */
	public int move(Connection con, String oldentityuid, String newentityuid, String cateuid) throws SQLException {
		String sqltext = "UPDATE PluginletRelation SET PluginletCategoryUID = ? WHERE PluginletCategoryUID = ? AND PluginletUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, newentityuid);
			s.setString(2, oldentityuid);
			s.setString(3, cateuid);
			int ret = s.executeUpdate();
			return ret;
		} catch(SQLException e) {
			throw e;
		}
		finally {
			if (s != null) try { s.close(); } catch(SQLException e) { ErrorReport.report(e, "close resource failed."); }
		}
	}

	public void getRecordByPluginlet(Connection con, String uid, Map<String, Object> record) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("PluginletRelation", COLUMN_NAMES);
		sqltext += " WHERE PluginletUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}	
	
	/**
	 * Reads every PluginletRelation row, with no filter and no ordering, into records.
	 */
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("PluginletRelation", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}	
}
