/*
 * Gives callers access to housekeeping rules and to the housekeeping list entries tied to them.
 * Each method creates a new DBHKRule or DBHouseKeepingList object, takes a connection from
 * ConnectionUtil, passes the work to that object and closes the connection before it returns. The
 * class keeps no state between calls. Each call runs on its own connection, so two calls never
 * share one.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IHKRuleDAO;
import com.lanmeren.trinity.db.IDBHKRule;
import com.lanmeren.trinity.db.IDBHouseKeepingList;
import com.lanmeren.trinity.db.impl.DBHKRule;
import com.lanmeren.trinity.db.impl.DBHouseKeepingList;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Has no fields, so the same instance can be used for any sequence of calls.
 */
public class HKRuleDAOImpl implements IHKRuleDAO {

	@Override
	public Vector<Map<String, Object>> getDBHKRuleRecords() throws Exception {
		// The Vector is created here and filled in place by getRecords. If nothing is added, the
		// caller gets an empty Vector, not null.
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBHKRule hkr = new DBHKRule();
		// Try-with-resources closes the connection whether getRecords returns or throws.
		try (Connection conn = ConnectionUtil.getConnection()) {
			hkr.getRecords(conn, records);
		}
		return records;
	}

	@Override
	public Map<String, Object> getDBHKRuleRecordByUid(String uid) throws Exception {
		// The map starts empty and getRecordByUid fills it. The caller gets the map exactly as the
		// callee left it, which is empty if nothing was put into it.
		Map<String, Object> record = new HashMap<String, Object>();
		IDBHKRule hkr = new DBHKRule();
		Connection conn = ConnectionUtil.getConnection();
		hkr.getRecordByUid(conn, uid, record);
		conn.close();
		return record;
	}

	@Override
	public void updateDBHKRule(Map<String, Object> record) throws Exception {
		IDBHKRule hkr = new DBHKRule();
		try (Connection conn = ConnectionUtil.getConnection()) {
			// Which row changes depends on what DBHKRule.update reads from the map. This method
			// returns nothing.
			hkr.update(conn, record);
		}
	}

	@Override
	public int insertDBHKRule(Map<String, Object> record) throws Exception {
		IDBHKRule hkr = new DBHKRule();
		try (Connection conn = ConnectionUtil.getConnection()) {
			// The int from DBHKRule.insert is passed back unchanged. Its meaning is set by that
			// method.
			int ret = hkr.insert(conn, record);
			return ret;
		}
	}

	@Override
	public void deleteDBHKRule(String uid) throws Exception {
		IDBHKRule hkr = new DBHKRule();
		Connection conn = ConnectionUtil.getConnection();
		hkr.delete(conn, uid);
		conn.close();
	}

	@Override
	public boolean isDBHKRuleNameExisting(String name) throws Exception {
		// Only the name is passed to the lookup. The two-argument overload below also passes a
		// uid.
		IDBHKRule hkr = new DBHKRule();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = hkr.isNameExisting(conn, name);
		conn.close();
		return ret;
	}

	@Override
	public boolean isDBHKRuleNameExisting(String uid,String name) throws Exception {
		IDBHKRule hkr = new DBHKRule();
		Connection conn = ConnectionUtil.getConnection();
		// The uid goes to isNameExisting together with the name, and that method decides how the
		// uid affects the check.
		boolean ret = hkr.isNameExisting(conn, uid,name);
		conn.close();
		return ret;
	}
	
	@Override
	public Vector<Map<String, Object>> getDBHouseKeepingListByHKRule(String uid) throws Exception {
		// Like the list getters that follow, this returns a Vector of row maps filled in place by
		// DBHouseKeepingList. A rule uid with no entries gives an empty Vector.
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBHouseKeepingList nfcList = new DBHouseKeepingList();
		Connection conn = ConnectionUtil.getConnection();
		nfcList.getItemByHKRule(conn, uid, records);
		conn.close();
		return records;
	}
	
	@Override
	public Vector<Map<String, Object>> getDBHouseKeepingCategoryListByHKRule(String uid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBHouseKeepingList nfcList = new DBHouseKeepingList();
		Connection conn = ConnectionUtil.getConnection();
		nfcList.getTargetCategoryByHKRule(conn, uid, records);
		conn.close();
		return records;
	}
	
	@Override
	public Vector<Map<String, Object>> getDBHouseKeepingJobListByHKRule(String uid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBHouseKeepingList nfcList = new DBHouseKeepingList();
		Connection conn = ConnectionUtil.getConnection();
		nfcList.getTargetJobByHKRule(conn, uid, records);
		conn.close();
		return records;
	}
	
	@Override
	public Vector<Map<String, Object>> getDBHouseKeepingFlowListByHKRule(String uid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBHouseKeepingList nfcList = new DBHouseKeepingList();
		Connection conn = ConnectionUtil.getConnection();
		nfcList.getTargetFlowByHKRule(conn, uid, records);
		conn.close();
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getDBHouseKeepingJobDAGListByHKRule(String uid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBHouseKeepingList nfcList = new DBHouseKeepingList();
		Connection conn = ConnectionUtil.getConnection();
		nfcList.getTargetJobDAGByHKRule(conn, uid, records);
		conn.close();
		return records;
	}
	
	@Override
	public List<String> getDBHouseKeepingListExItemByHKRule(String uid) throws Exception {
		// Unlike the Vector getters, this one collects plain strings, which getExItemUIDByHKRule
		// adds to the list.
		List<String> records = new ArrayList<>();
		IDBHouseKeepingList nfcList = new DBHouseKeepingList();
		Connection conn = ConnectionUtil.getConnection();
		nfcList.getExItemUIDByHKRule(conn, uid, records);
		conn.close();
		return records;
	}
	@Override
	public List<String> getDBHouseKeepingListItem() throws Exception {
		List<String> records = new ArrayList<>();
		IDBHouseKeepingList nfcList = new DBHouseKeepingList();
		Connection conn = ConnectionUtil.getConnection();
		// Takes no uid, so the result covers whatever getHKRuleList gathers without any filter on
		// a rule.
		nfcList.getHKRuleList(conn, records);
		conn.close();
		return records;
	}

	@Override
	public void insertDBHouseKeepingList(Map<String, Object> record) throws Exception {
		IDBHouseKeepingList nfcList = new DBHouseKeepingList();
		try (Connection conn = ConnectionUtil.getConnection()) {
			nfcList.insert(conn, record);
		}
	}
	
	@Override
	public void insertDBHouseKeepingListByList(String nfcUid, List<List<String>> usergroupList) throws Exception {
		IDBHouseKeepingList nfcList = new DBHouseKeepingList();
		try (Connection conn = ConnectionUtil.getConnection()) {
			nfcList.insertByList(conn, nfcUid, usergroupList);
		}
	}

	@Override
	public void deleteDBHouseKeepingList(String uid) throws Exception {
		IDBHouseKeepingList nfcList = new DBHouseKeepingList();
		Connection conn = ConnectionUtil.getConnection();
		nfcList.delete(conn, uid);
		conn.close();
	}

	@Override
	public void deleteDBHouseKeepingListByUidList(String nfcUid, List<String> usergroupList) throws Exception{
		IDBHouseKeepingList nfcList = new DBHouseKeepingList();
		Connection conn = ConnectionUtil.getConnection();
		nfcList.deleteByUidList(conn, nfcUid, usergroupList);
		conn.close();
	}

	@Override
	public void updateDBHouseKeepingListByList(String nfcUid, List<List<String>> record) throws Exception {
		IDBHouseKeepingList nfcList = new DBHouseKeepingList();
		try (Connection conn = ConnectionUtil.getConnection()) {
			nfcList.updateByList(conn, nfcUid, record);
		}
	}

}
