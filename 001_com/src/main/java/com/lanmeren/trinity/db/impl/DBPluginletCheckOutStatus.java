/*
 * Stores and reads the checkout state of a pluginlet in the PluginletCheckOutStatus table, keyed
 * by PluginletUID, using statements prepared on a Connection that the caller owns and keeps open.
 * insert works as an upsert: when the INSERT fails, it falls back to update, which rewrites the
 * user, address, time and comment of the existing row. Each writer closes its own statement in
 * finally. A failure to close is passed to ErrorReport.report instead of being thrown.
 * getJobFlowName reads the separate JobFlow table.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBPluginletCheckOutStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBPluginletCheckOutStatus implements IDBPluginletCheckOutStatus {
	
	public static String useruid;
	public static String userip;
	public static String time;
	public static String comment;
	
	/**
	 * Returns the FlowName of the first JobFlow row whose JobFlowUID equals uid, or null when no
	 * row matches.
	 */
	public String getJobFlowName(Connection con, String uid) throws SQLException {
		String sqltext = "SELECT FlowName FROM JobFlow WHERE JobFlowUID = ?";
		String jobname = null;
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, uid);
			r = ps.executeQuery();
			if (r.next())
				jobname = r.getString(1);
		} catch (SQLException e) {
			throw e;
		} finally {
			if (ps != null) try { ps.close(); } catch(SQLException e) { ErrorReport.report(e, "close resource failed."); }
		}
		return jobname;
	}

	/**
	 * Binds the first five COLUMN_NAMES entries in array order, each cast to String, so a
	 * non-String value throws ClassCastException. Binding by index requires the generated INSERT
	 * to list its columns in that same order.
	 */
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("Pluginletcheckoutstatus", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));	
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));	
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));	
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));	
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));	
			int ret = s.executeUpdate();
			return ret;
		}
		catch(SQLException e) {
			// insert failed (e.g. row already exists): update the existing row instead
			int updated = update(con, record);
			// When no existing row was updated, the original insert error is rethrown. If update
			// itself throws, that exception propagates instead.
			if (updated == 0) throw e;
			// The fallback's row count becomes the result, for example 1 when one row was
			// rewritten, so the caller gets the same kind of answer from either path.
			return updated;
		}
		finally {
			// This runs only after the catch block has finished, so the failed INSERT statement
			// stays open until the fallback update returns or throws.
			if (s != null) try { s.close(); } catch(SQLException e) { ErrorReport.report(e, "close resource failed."); }
		}
	}

	public int delete(Connection con, String jobuid) throws SQLException {
		String sqltext = "DELETE FROM PluginletCheckOutStatus WHERE PluginletUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobuid);
			int ret = s.executeUpdate();
			return ret;
		} catch(SQLException e) {
			throw e;
		}
		finally {
			if (s != null) try { s.close(); } catch(SQLException e) { ErrorReport.report(e, "close resource failed."); }
		}
	}

	public void getRecordsByCategory(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
	}
		
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
	}
	
	public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Pluginletcheckoutstatus", COLUMN_NAMES);
		sqltext += " WHERE PluginletUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public void getRecordsByName(Connection con, String pattern, Vector<Map<String, Object>> records) throws SQLException {
	}
	
	public boolean isNameExisting(Connection con, String cateuid,
			String jobname) throws SQLException {
		return false;
	}

	public boolean isNameExisting(Connection con, String cateuid,
			String jobuid, String jobname) throws SQLException {
		return false;
	}
	
	/**
	 * Reads the record by literal keys rather than through COLUMN_NAMES. A record that reaches
	 * this method through the insert fallback must therefore carry CheckOutUserUID, FromIp,
	 * CheckOutTime, Comment and PluginletUID under exactly these names. Returns the number of rows
	 * changed, 0 when no row has that PluginletUID.
	 */
	public int update(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = "UPDATE PluginletCheckoutStatus SET CheckOutUserUID = ?, FromIp = ?, CheckOutTime = ?, Comment = ? WHERE pluginletuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get("CheckOutUserUID"));	
			s.setString(2, (String) record.get("FromIp"));	
			s.setString(3, (String) record.get("CheckOutTime"));	
			s.setString(4, (String) record.get("Comment"));
			s.setString(5, (String) record.get("PluginletUID"));
			int ret = s.executeUpdate();
			return ret;
		} catch(SQLException e) {
			throw e;
		} finally {
			if (s != null) try { s.close(); } catch(SQLException e) { ErrorReport.report(e, "close resource failed."); }
		}
	}

	public String getCheckOutUserUID(Connection con, String uid) throws SQLException {
		return null;
	}
}
