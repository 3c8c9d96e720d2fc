package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBFunctionSetting;
import com.lanmeren.trinity.db.IDBJobCheckOutStatus;
import com.lanmeren.trinity.db.IDBJobDAGCheckOutStatus;
import com.lanmeren.trinity.db.IDBJobFlowCheckOutStatus;
import com.lanmeren.trinity.db.IDBJobVersionHistory;
import com.lanmeren.trinity.db.IDBMetaTable;
import com.lanmeren.trinity.db.IDBObjectAlias;
import com.lanmeren.trinity.db.IDBWorkingCalendar;
import com.lanmeren.trinity.db.IDBWorkingCalendarList;
import com.lanmeren.trinity.db.impl.DBConnection;
import com.lanmeren.trinity.db.impl.DBFunctionSettingImpl;
import com.lanmeren.trinity.db.impl.DBJobCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBJobDAGCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBJobFlowCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBJobVersionHistory;
import com.lanmeren.trinity.db.impl.DBMetaTable;
import com.lanmeren.trinity.db.impl.DBObjectAlias;
import com.lanmeren.trinity.db.impl.DBWorkingCalendar;
import com.lanmeren.trinity.db.impl.DBWorkingCalendarList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class HelpDAOImpl implements IHelpDAO{	
	
	@Override
	public void checkDbUnnestFunction() {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = ConnectionUtil.getConnection();
			// This probe only checks whether the query runs. Any exception, not just a missing
			// unnest(), sends control to createDbUnnestFunction(), and the result set is never
			// read.
			String sql = "SELECT distinct stepuid, " +
					"unnest(xpath('/x/text()', jsd.xmldata::xml))::text as connectionuid "+ 
					"FROM (select regexp_replace(jobstepdm.xmldata, '[&][#][xX][01][0-9a-fA-F][;]',' ','g') xmldata, stepuid from jobstepdm) as jsd  "+ 
					"WHERE xmldata != '' ";
			ps = conn.prepareStatement(sql);
			ps.executeQuery();
		} catch (Exception e) {
			// the query fails when the database lacks unnest(), so create it
			createDbUnnestFunction();
		} finally {
			
			// The statement is closed before the connection. Close errors are discarded so they
			// cannot hide the probe's outcome.
			try {
				if (ps != null) {
					ps.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				
			}
		}
	}
	
	/**
	 * This defines an SQL unnest(anyarray) that yields one row per element of the first dimension,
	 * in index order. For bounds 1..3 it returns $1[1], $1[2], $1[3]. For an empty array the
	 * bounds are null, so generate_series, and therefore the function, returns no rows.
	 */
	private void createDbUnnestFunction() {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = ConnectionUtil.getConnection();
			// CREATE OR REPLACE lets this run again without error if the function already exists.
			// The ALTER makes the role trinity its owner.
			String sql = "CREATE OR REPLACE FUNCTION unnest(anyarray) "+ 
			 "  RETURNS SETOF anyelement AS $BODY$ select $1[i] "+
			 "FROM   generate_series(array_lower($1,1),   array_upper($1,1)) i; $BODY$ "+ 
			 "  LANGUAGE 'sql' IMMUTABLE "+
			 "  COST 100 "+
			 "  ROWS 1000; "+
			 "ALTER FUNCTION unnest(anyarray) OWNER TO trinity;";
			// Both statements go through in one execute call.
			ps = conn.prepareStatement(sql);
			ps.execute();
		} catch (Exception e) {
		} finally {			
			try {
				if (ps != null) {
					ps.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				
			}
		}
	}
	
	/**
	 * Every public method follows the same pattern: take a fresh connection, delegate, and close
	 * it in finally. Delegate exceptions propagate after the close. getConnection sits outside the
	 * try, so if it throws there is nothing to close.
	 */
	@Override
	public Map<String, Object> getDBWorkingCalendarRecord(String wcUid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The callee fills record in place. The map is returned even if the callee adds
			// nothing.
			wc.getRecord(conn, wcUid, record);
		} finally {
			conn.close();
		}
		return record;
	}

	@Override
	public Vector<Map<String, Object>> getDBWorkingCalendarRecords() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		try {
			wc.getRecords(conn, records);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public boolean isWCNameExisting(String name) throws Exception {
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		boolean b = false;
		Connection conn = ConnectionUtil.getConnection();
		try {
			b = wc.isNameExisting(conn, name);
		} finally {
			conn.close();
		}
		return b;		
	}

	@Override
	public boolean isWCNameExisting(String wcUid, String name) throws Exception {
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		boolean b = false;
		Connection conn = ConnectionUtil.getConnection();
		try {
			b = wc.isNameExisting(conn, wcUid, name);
		} finally {
			conn.close();
		}
		return b;
	}
	
	@Override
	public int insertDBWorkingCalendar(Map<String, Object> record) throws Exception {
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		int ret = 0;
		Connection conn = ConnectionUtil.getConnection();
		try {
			ret = wc.insert(conn, record);
		} finally {
			conn.close();
		}
		return ret;
	}

	@Override
	public int updateDBWorkingCalendar(Map<String, Object> record) throws Exception {
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		int ret = 0;
		Connection conn = ConnectionUtil.getConnection();
		try {
			ret = wc.update(conn, record);
		} finally {
			conn.close();
		}
		return ret;
	}

	@Override
	public int deleteDBWorkingCalendar(String uid) throws Exception {
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		int ret = 0;
		Connection conn = ConnectionUtil.getConnection();
		try {
			ret = wc.delete(conn, uid);
		} finally {
			conn.close();
		}
		return ret;
	}
	
	@Override
	public boolean isInFrequency(String wcUid) throws Exception {
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = false;
		try {
			ret = wc.isInFrequency(conn, wcUid);
		} finally {			
			conn.close();
		}
		return ret;
	}

	@Override
	public boolean isInJobExecution(String wcUid) throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		boolean ret = false;
		try {
			ret = wc.isInJobExecution(conn, wcUid);
		} finally {
			conn.close();
		}
		return ret;
	}
	
	@Override
	public Vector<Map<String, Object>> getDBWorkingCalendarListRecords(String wcUid)
			throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBWorkingCalendarList wc = new DBWorkingCalendarList();
		Connection conn = ConnectionUtil.getConnection();
		try {
			wc.getRecords(conn, wcUid, records);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public int insertDBWorkingCalendarList(Vector<Map<String, Object>> records)
			throws Exception {
		IDBWorkingCalendarList wc = new DBWorkingCalendarList();
		int ret = 0;
		Connection conn = ConnectionUtil.getConnection();
		try {
			ret = wc.insert(conn, records);
		} finally {
			conn.close();
		}
		return ret;
	}

	@Override
	public int deleteDBWorkingCalendarList(String uid) throws Exception {
		IDBWorkingCalendarList wc = new DBWorkingCalendarList();
		Connection conn = ConnectionUtil.getConnection();
		int ret = 0;
		try {
			ret = wc.delete(conn, uid);
		} finally {
			conn.close();
		}
		return ret;
	}

	@Override
	public Vector<Map<String, Object>> getAllConnectionAliasRecords()
			throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBObjectAlias alias = new DBObjectAlias();
		Connection conn = ConnectionUtil.getConnection();
		try {
			alias.getAllConnectionRecords(conn, records);
		} finally {
			conn.close();
		}		
		return records;
	}
	
	@Override
	public Vector<Map<String, Object>> getAllAgentAliasRecords() throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBObjectAlias alias = new DBObjectAlias();
		Connection conn = ConnectionUtil.getConnection();
		try {
			alias.getAllAgentRecords(conn, records);
		} finally {
			conn.close();
		}		
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getAllFrequencyAliasRecords()
			throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBObjectAlias alias = new DBObjectAlias();
		Connection conn = ConnectionUtil.getConnection();
		try {
			alias.getAllFrequencyRecords(conn, records);
		} finally {
			conn.close();
		}		
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getAllFilesourceAliasRecords()
			throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBObjectAlias alias = new DBObjectAlias();
		Connection conn = ConnectionUtil.getConnection();
		try {
			alias.getAllFilesourceRecords(conn, records);
		} finally {
			conn.close();
		}		
		return records;		
	}

	/**
	 * The result maps trimmed alias name to trimmed object uid. For example, global "DB1"→"u1"
	 * plus entity "DB1"→"u2" yields DB1→u2.
	 */
	@Override
	public Map<String, String> getRealDomainAliasRecords(String busEntityUid)
			throws Exception {
		Map<String, String> aliasMap = new HashMap<String, String>();
		Vector<Map<String, Object>> domainVarMap = this.getAliasDomainRecords(busEntityUid);
		List<Map<String, Object>> globalVarList = new ArrayList<Map<String,Object>>();
		List<Map<String, Object>> varList = new ArrayList<Map<String,Object>>();		
		for(Map<String, Object> var : domainVarMap) {
			String parentuid = (String) var.get("parentuid");
			// A row without parentuid throws a NullPointerException here. After trimming, only the
			// exact lowercase "global" counts as global.
			parentuid = parentuid.trim();
			if("global".equals(parentuid)) {
				globalVarList.add(var);
			} else {
				varList.add(var);	
			}			
		}
		// global aliases go in first so entity-level aliases override them
		for(Map<String, Object> var : globalVarList) {
			String aliasname = (String) var.get("aliasname");
			String objectuid = (String) var.get("objectuid");
			aliasMap.put(aliasname.trim(), objectuid.trim());
		}
		// Among non-global rows that share an alias name, the one that comes last in the fetched
		// order wins.
		for(Map<String, Object> var : varList) {
			String aliasname = (String) var.get("aliasname");
			String objectuid = (String) var.get("objectuid");
			// Trimming happens before insertion, so "DB1 " and "DB1" are the same key.
			aliasMap.put(aliasname.trim(), objectuid.trim());
		}
		return aliasMap;
	}

	@Override
	public Map<String, String> getRealFileSourceAliasRecords(String busEntityUid)
			throws Exception {
		Map<String, String> aliasMap = new HashMap<String, String>();
		Vector<Map<String, Object>> fsVarMap = this.getAliasFileSourceRecords(busEntityUid);
		List<Map<String, Object>> globalVarList = new ArrayList<Map<String,Object>>();
		List<Map<String, Object>> varList = new ArrayList<Map<String,Object>>();		
		// This follows the same rules as getRealDomainAliasRecords. Global rows are inserted first
		// so that non-global rows with the same trimmed name replace them.
		for(Map<String, Object> var : fsVarMap) {
			String parentuid = (String) var.get("parentuid");
			parentuid = parentuid.trim();
			if("global".equals(parentuid)) {
				globalVarList.add(var);
			} else {
				varList.add(var);	
			}			
		}
		for(Map<String, Object> var : globalVarList) {
			String aliasname = (String) var.get("aliasname");
			String objectuid = (String) var.get("objectuid");
			aliasMap.put(aliasname.trim(), objectuid.trim());
		}
		for(Map<String, Object> var : varList) {
			String aliasname = (String) var.get("aliasname");
			String objectuid = (String) var.get("objectuid");
			aliasMap.put(aliasname.trim(), objectuid.trim());
		}
		return aliasMap;
	}

	/**
	 * When the settings table exists, a flag is true only if its column holds exactly the String
	 * "1". A missing column, null, or a non-String value such as Integer 1 gives false.
	 */
	@Override
	public Map<String, Boolean> getFunctionInfo() throws Exception {
		Map<String, Boolean> retMap = new HashMap<String, Boolean>();
		IDBFunctionSetting dbFS = new DBFunctionSettingImpl();
		Connection conn = ConnectionUtil.getConnection();
		boolean tableExist = false;
		try {
			tableExist = dbFS.tableExist(conn);
			if(tableExist) {
				Map<String, Object> record = new HashMap<String, Object>();
				dbFS.getRecord(conn, record);
				retMap.put("EC", "1".equals(record.get("StepExtCmd")));
				retMap.put("FTP", "1".equals(record.get("StepFtp")));
				retMap.put("MAIL", "1".equals(record.get("StepEmail")));
				retMap.put("DM", "1".equals(record.get("StepDM")));
				retMap.put("RDM", "1".equals(record.get("StepRDM")));
				retMap.put("TS", "1".equals(record.get("StepTDScript")));
				retMap.put("SS", "1".equals(record.get("StepSQLScript")));
				retMap.put("BD", "1".equals(record.get("StepBigData")));
				retMap.put("SR", "1".equals(record.get("StepOther1")));
				retMap.put("ALIAS_ONLY", "1".equals(record.get("OptionUseAliasOnly")));
				retMap.put("HOMEDIR_MODE", "1".equals(record.get("Option5")));
				retMap.put("VIEW_ENTITY_MODE", "1".equals(record.get("Option4")));			
				retMap.put("FORCE_RELEASE_LOCK_MODE", "1".equals(record.get("Option2")));
				retMap.put("IMPORT_EXCLUDE_RESOURCE", "1".equals(record.get("Option1")));				
			} else {
				retMap.put("EC", true);
				retMap.put("FTP", true);
				retMap.put("MAIL", true);
				retMap.put("DM", true);
				retMap.put("RDM", true);
				retMap.put("TS", true);
				retMap.put("SS", true);
				retMap.put("BD", true);
				retMap.put("SR", true);
				retMap.put("ALIAS_ONLY", false);
				retMap.put("HOMEDIR_MODE", false);
				retMap.put("VIEW_ENTITY_MODE", false);			
				retMap.put("FORCE_RELEASE_LOCK_MODE", false);
				retMap.put("IMPORT_EXCLUDE_RESOURCE", false);	
			}			
		} finally {
			conn.close();
		}	
		return retMap;
	}

	@Override
	public Vector<Map<String, Object>> getDBJobVersionHistoryByUidVer(
			List<String> uidList, List<String> verList) throws Exception {
		// Both lists are handed over unchanged, so any pairing between uidList and verList is left
		// to getRecordsByUidVer.
		Vector<Map<String, Object>> record = new Vector<Map<String, Object>>();
		IDBJobVersionHistory history = new DBJobVersionHistory();
		Connection con = ConnectionUtil.getConnection();
		try {
			history.getRecordsByUidVer(con, uidList, verList, record);
		} finally {
			con.close();
		}	
		return record;
	}

	@Override
	public Vector<Map<String, Object>> getMetaVersionByUid(List<String> uidList)
			throws Exception {
		Vector<Map<String, Object>> record = new Vector<Map<String, Object>>();
		IDBMetaTable table = new DBMetaTable();
		Connection con = ConnectionUtil.getConnection();
		try {
			table.getRecordsByUid(con, uidList, record);
		} finally {
			con.close();
		}	
		return record;
	}
	
	@Override
	public Vector<Map<String, Object>> getDBConnectionWithOutCategory()
			throws Exception {
		Vector<Map<String, Object>> record = new Vector<Map<String, Object>>();
		IDBConnection dbCon = new DBConnection();
		Connection con = ConnectionUtil.getConnection();
		try {
			dbCon.getRecordWithOutCategory(con, record);
		} finally {
			con.close();
		}	
		return record;
	}
	
	@Override
	public Vector<Map<String, Object>> getDBConnectionWithCategory(String categoryUid)
			throws Exception {
		Vector<Map<String, Object>> record = new Vector<Map<String, Object>>();
		IDBConnection dbCon = new DBConnection();
		Connection con = ConnectionUtil.getConnection();
		try {
			dbCon.getRecordWithCategory(con, categoryUid, record);
		} finally {
			con.close();
		}	
		return record;
	}
	
	/**
	 * Each of these private readers opens its own connection, so reads spread across them are not
	 * part of one transaction.
	 */
	private Map<String, Object> getDBJobCheckOutStatusRecord(String uid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobCheckOutStatus dbcos = new DBJobCheckOutStatus();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbcos.getRecord(conn, uid, record);
		} finally {
			conn.close();
		}
		return record;
	}
	
	private Map<String, Object> getDBJobFlowChkOutStatus(String flowUid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobFlowCheckOutStatus chkStatus = new DBJobFlowCheckOutStatus();
		Connection conn = ConnectionUtil.getConnection();
		try {
			chkStatus.getRecord(conn, flowUid, record);
		} finally {
			conn.close();
		}
		return record;
	}
	
	private Map<String, Object> getDBJobDAGChkOutStatus(String dagUid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobDAGCheckOutStatus chkStatus = new DBJobDAGCheckOutStatus();
		Connection conn = ConnectionUtil.getConnection();
		try {
			chkStatus.getRecord(conn, dagUid, record);
		} finally {
			conn.close();
		}
		return record;
	}
	
}
