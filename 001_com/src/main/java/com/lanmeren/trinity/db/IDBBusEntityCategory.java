/*
 * Declares access to the BusEntityCategory table, which pairs a BusEntityUID with a CategoryUID.
 * It covers listing, lookup by entity or by category, insert, delete by the entity alone or by the
 * pair, and moving an entity from one category to another. Reads fill caller-supplied collections.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBBusEntityCategory {
	
	public static final String TABLE_NAME = "BusEntityCategory";
	
	public static final String[] COLUMN_NAMES = {
		"BusEntityUID",
		"CategoryUID"
	};

	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException;
	
	public void getRecordsByEntity(Connection con, String busEntityUid, 
			Vector<Map<String, Object>> records) throws SQLException;
	
	public void getRecordByCategory(Connection con, String categoryUid, 
			Map<String, Object> record) throws SQLException;
	
	public void getRecordsBySEntityCategory(Connection con, String busEntityUid, 
			Map<String, Object> record, String categoryUid) throws SQLException;
	
	public int insert(Connection con, Map<String, Object> record) throws SQLException;
	
	public int delete(Connection con, String busEntityUid) throws SQLException;
	
	public int delete(Connection con, String busEntityUid, String categoryUid) throws SQLException;
	
	public int move(Connection con, String busEntityUid, String oldCategoryUid, String newCategoryUid) throws SQLException;
	
}
