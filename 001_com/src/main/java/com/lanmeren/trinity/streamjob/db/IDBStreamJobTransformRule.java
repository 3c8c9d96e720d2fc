/*
 * Declares read-only access to the transform rule table; its only method returns all rows.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBStreamJobTransformRule 
{
	public static final String TABLE_NAME = "streamjob.streamjobtransformrule";
	public static final String[] COLUMN_NAMES = {"rule", "needargument", "argtemplate", "ruledescription"};
	
	public List<Map<String, Object>> getAllRecords(Connection connection) throws SQLException;
}
