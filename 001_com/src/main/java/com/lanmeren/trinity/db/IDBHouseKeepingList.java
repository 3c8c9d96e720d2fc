/*
 * Declares the access contract for the HouseKeepingList table, which ties a housekeeping rule uid
 * to target objects by uid and type, with an Activate column. Reads return rows in the caller's
 * vector or uids in the caller's list. Writes cover single-row insert, batch insert and update
 * from lists of string lists, deletion of a whole rule, and deletion of chosen uids under a rule,
 * and every method returns void.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBHouseKeepingList {
	public static final String TABLE_NAME = "HouseKeepingList";
	public static final String[] COLUMN_NAMES = new String[] { "HKRuleUID",
			"TargetObjectUID", "TargetObjectType", "Activate" };

	
	public void getItemByHKRule(Connection dbCon, String _hkRuleUID, Vector<Map<String, Object>> vtData) throws SQLException;
	
	public void getTargetCategoryByHKRule(Connection dbCon, String _hkRuleUID, 
			Vector<Map<String, Object>> vtData) throws SQLException;
	
	public void getTargetJobByHKRule(Connection dbCon, String _hkRuleUID,
			Vector<Map<String, Object>> vtData)throws SQLException;
	
	public void getTargetFlowByHKRule(Connection dbCon, String _hkRuleUID,
			Vector<Map<String, Object>> vtData)throws SQLException;
	
	public void getTargetJobDAGByHKRule(Connection dbCon, String _hkRuleUID,
			Vector<Map<String, Object>> vtData)throws SQLException;
	
	public void getExItemUIDByHKRule(Connection dbCon, String _hkRuleUID, List<String> listUid) throws SQLException;
	
	/**
	 * Unlike every other read here it takes no rule uid, and it returns its results through the
	 * list it is given.
	 */
	public void getHKRuleList(Connection dbCon, List<String> listUid) throws SQLException;
	
	public void insert(Connection dbCon, Map<String, Object> map) throws SQLException;
	
	public void insertByList(Connection dbCon, String hkRuleUid, List<List<String>> lsUidActi) throws SQLException;
	
	public void delete(Connection dbCon, String hkRuleUID) throws SQLException;
	
	public void deleteByUidList(Connection dbCon, String hkRuleUid, List<String> listUid) throws SQLException;

	void updateByList(Connection dbCon, String hkRuleUid,
			List<List<String>> lsUidType) throws SQLException;
}
