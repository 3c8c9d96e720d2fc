/*
 * Reads and writes HouseKeepingList rows, each keyed by a rule uid and a target object uid, over a
 * connection the caller supplies. The insert and update methods take values from record maps by
 * their position in COLUMN_NAMES. Single-value selects go through the static DBUtility helpers.
 * The multi-target select goes through the injected StreamDBUtil. Each write method prepares and
 * closes its own statement, while the connection and any transaction stay with the caller.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.lib.db.IDBHouseKeepingList;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBHouseKeepingList extends com.lanmeren.trinity.db.impl.DBHouseKeepingList implements IDBHouseKeepingList {

	@Autowired
	private StreamDBUtil streamDBUtil;
	
	/**
	 * Returns the sum of the row counts from ninsert, one statement per record, so an empty vector
	 * gives 0. A failure stops the loop at that record, and rows inserted before it are not rolled
	 * back here.
	 */
	public int insert(Connection con, Vector<Map<String,Object>> records) throws SQLException {
		int i = 0;
		for(Map<String,Object> record : records) {
			i += ninsert(con, record);
		}
		return i;
	}

	/**
	 * The first four COLUMN_NAMES entries are bound, in order, to parameters 1 to 4, so the
	 * generated INSERT must list its columns in that order. Each value must be a String or absent,
	 * otherwise the cast throws ClassCastException.
	 */
	public int ninsert(Connection con, Map<String,Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("HouseKeepingList", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		}
		finally {
			if (s!=null) try {s.close();} catch (SQLException e) {ErrorReport.report(e,"close resource failed.");}
		}
	}

	/**
	 * Both uids must match. The matched values are written into the map the caller passes in.
	 */
	public void getRecordByUid(Connection con, String hkruid, String tgtuid, Map<String,Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("HouseKeepingList", COLUMN_NAMES);
		sqltext += " WHERE HKRuleUid = ? and targetobjectuid = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, new Object[]{hkruid, tgtuid});
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Rows are appended to records, so any entries already in the vector are kept.
	 */
	public void getRecordByTargetUids(Connection con, Set<String> tgtuids, Vector<Map<String,Object>> records) throws SQLException {
		// an empty IN list would be invalid SQL
		if (tgtuids.isEmpty()) {
			return;
		}
		// Writes one "?, " per uid, then trims the trailing ", ". For example, three uids give "?,
		// ?, ?, ", which becomes "?, ?, ?" before the ")" is added.
		StringBuilder sqlText = streamDBUtil.getSelectSQLBuilder("HouseKeepingList",COLUMN_NAMES);
		sqlText.append(" WHERE targetobjectuid in (");
		tgtuids.forEach(tgtuid -> {
			sqlText.append("?, ");
		});
		sqlText.setLength(sqlText.length() - 2);
		sqlText.append(")");
		// The placeholders and the bound values both come from the same set, so their counts
		// always match.
		records.addAll(streamDBUtil.executeSELECT(con, sqlText.toString(), tgtuids.toArray()));
	}

	public int deleteByUid(Connection con, String hkruid, String tgtuid) throws SQLException {
		String sqltext = "DELETE FROM HouseKeepingList WHERE HKRuleUID = ? AND TargetObjectUid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, hkruid);
			s.setString(2, tgtuid);
			return s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		}
		finally {
			if (s!=null) try {s.close();} catch (SQLException e) {ErrorReport.report(e,"close resource failed.");}
		}
	}

	/**
	 * Removes the target's rows for every rule. The statement is closed by try-with-resources.
	 */
	public int deleteByTarget(Connection con, String tgtuid) throws SQLException {
		String sqltext = "DELETE FROM HouseKeepingList WHERE TargetObjectUid = ?";
		try (PreparedStatement s = con.prepareStatement(sqltext);) {
			s.setString(1, tgtuid);
			return s.executeUpdate();
		}
	}

	/**
	 * Returns all targets of one rule, appended to records.
	 */
	public void getRecords(Connection con, String uid, Vector<Map<String,Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("HouseKeepingList", COLUMN_NAMES);
		sqltext += " WHERE HKRuleUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, new Object[]{uid});
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * COLUMN_NAMES[3] is bound to Activate, and COLUMN_NAMES[0] and [1] are bound to HKRuleUID and
	 * TargetObjectUid. The result is the total of rows updated over all records, and an empty
	 * vector gives 0.
	 */
	public int update(Connection con, Vector<Map<String,Object>> records) throws SQLException  {
		String sqltext = "UPDATE HouseKeepingList SET Activate = ? WHERE HKRuleUID = ? AND TargetObjectUid = ?";
		PreparedStatement s = null;
		int ret = 0;
		try {
			Map<String,Object> data;
			for (Iterator<Map<String,Object>> itr = records.iterator(); itr.hasNext();) {
				data = itr.next();
				// release the statement of the previous record before preparing a new one
				if (s != null) {
					s.close();
				}
				// A statement is prepared for each record even though the SQL does not change.
				s = con.prepareStatement(sqltext);
				s.setString(1, (String)data.get(COLUMN_NAMES[3]));
				s.setString(2, (String)data.get(COLUMN_NAMES[0]));
				s.setString(3, (String)data.get(COLUMN_NAMES[1]));
				ret += s.executeUpdate();
			}
		} catch (SQLException e) {
			throw e;
		}
		finally {
			if (s!=null) try {s.close();} catch (SQLException e) {ErrorReport.report(e,"close resource failed.");}
		}
		return ret;
	}

	/**
	 * Fetches one target's rows across all rules and appends them to records.
	 */
	public void getRecordByTargetUid(Connection con, String tgtuid, Vector<Map<String,Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("HouseKeepingList", COLUMN_NAMES);
		sqltext += " WHERE targetobjectuid = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, new Object[]{tgtuid});
		} catch (SQLException e) {
			throw e;
		}
	}
}
