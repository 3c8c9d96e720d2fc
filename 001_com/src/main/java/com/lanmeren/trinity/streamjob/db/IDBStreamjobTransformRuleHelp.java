/*
 * Declares read-only lookups of transform rule help rows, filtered by one type, by a set of types,
 * by either of these with a language code, or unfiltered; rows come back as column-keyed maps.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBStreamjobTransformRuleHelp {
	
	String TABLE_NAME = "help.streamjobtransformrulehelp";
	
	/**
	 * Six column names; the trailing comma adds no seventh element.
	 */
	String[] COLUMN_NAMES = {
			"rule",
			"type",
			"langcode",
			"needargument",
			"argtemplate",
			"ruledescription",
	};
	
	List<Map<String, Object>> getByType(Connection connection, String type) throws SQLException;
	
	List<Map<String, Object>> getByTypes(Connection connection, Set<String> types) throws SQLException;
	
	List<Map<String, Object>> getByTypeAndLangcode(Connection connection, String type, String langcode) throws SQLException;
	
	List<Map<String, Object>> getByTypesAndLangcode(Connection connection, Set<String> types, String langcode) throws SQLException;
	
	List<Map<String, Object>> getAll(Connection connection) throws SQLException;

}
