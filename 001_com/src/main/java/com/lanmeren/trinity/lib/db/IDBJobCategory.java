/*
 * Adds category lookups by entity uid and name into a caller's map and by entity name and category
 * name into a returned list, plus a boolean existence check by uid.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Adds name-based and existence lookups on top of com.lanmeren.trinity.db.IDBJobCategory.
 */
public interface IDBJobCategory extends com.lanmeren.trinity.db.IDBJobCategory{
	
	void getRecordByEntityAndName(Connection dbConnection, String entityUid, String categoryName, Map<String, Object> record) throws SQLException;
	
	boolean isUidExisting(Connection dbConnection, String categoryUid) throws SQLException;
	
	/**
	 * Both inputs here are names, not uids.
	 */
	List<Map<String, Object>> getRecordsByBusEntityNameAndCategoryName(Connection dbConnection, String entityName, String categoryName) throws SQLException;

}
