/*
 * Declares the data access contract for the AccessRight table: its table and column names as
 * constants, plus reads by person, by object or by both, deletes and insert. Every method takes
 * the caller's Connection, and the reads write into a caller-supplied map or vector instead of
 * returning rows.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBAccessRight {
	
	public static final String TABLE_NAME = "AccessRight";
	
	/**
	 * The two key columns come first, so with DBUtility.getUPDATEStatement and startCol 2 they
	 * would form the WHERE keys.
	 */
	public static final String[] COLUMN_NAMES = {
		"PeopleUID", "ObjectUID", 
		"Flag1", "Flag2", "Flag3", "Flag4",	"Flag5", "Flag6", "Flag7", "Flag8"
	};
	
	public void getRecord(Connection con, String peopleUid, String objectUid, Map<String, Object> record) throws SQLException;
	
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException;
	
	public void getRecordsByObject(Connection con, String objectUid, Vector<Map<String, Object>> records) throws SQLException;

	public void getRecordsByPeople(Connection con, String peopleUid, Vector<Map<String, Object>> records) throws SQLException;
	
	public void getRecordsByPeopleUidList(Connection con, List<String> peopleUidList, Vector<Map<String, Object>> records) throws SQLException;
	
	public void deleteByObject(Connection con, String objectUid) throws SQLException;
	
	public void deleteByPeople(Connection con, String peopleUid) throws SQLException;
	
	public void deleteBy(Connection con, String peopleUid, String objectUid) throws SQLException;
	
	public int insert(Connection con, Map<String, Object> record) throws SQLException;
	
}
