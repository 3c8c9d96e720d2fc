/*
 * Declares list, read, insert, update and delete operations, plus name checks, for the
 * HouseKeepingRule table, whose rows carry a name, description, Activate, Type and Value. Update
 * and delete return void, so failure shows only as SQLException.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBHKRule {
	public static final String TABLE_NAME = "HouseKeepingRule";
	public static final String[] COLUMN_NAMES = new String[] { "HKRuleUID",
			"Name", "Description", "Activate", "Type", "Value"};

	
	public void getRecords(Connection dbCon, Vector<Map<String, Object>> DBRegCert) throws SQLException;
	
	public void getRecordByUid(Connection dbCon, String _uid,
			Map<String, Object> map) throws SQLException;
	
	public int insert(Connection dbCon, Map<String, Object> mapDBHKRule) throws SQLException;
	
	public void update(Connection dbCon, Map<String, Object> mapDBHKRule) throws SQLException;
	
	public void delete(Connection dbCon, String _HKRuleUID) throws SQLException;
	
	public boolean isNameExisting(Connection dbCon, String _hkName) throws SQLException;
	
	/**
	 * Takes a rule uid alongside the name; the caller chooses between this overload and the
	 * name-only one.
	 */
	public boolean isNameExisting(Connection dbCon, String _hkName, String _hkUid) throws SQLException;
}
