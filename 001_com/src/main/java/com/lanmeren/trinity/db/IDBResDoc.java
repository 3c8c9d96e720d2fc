package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * The ResDoc table: the UI's resource texts per module and language code.
 */
public interface IDBResDoc {
	public static final String TABLE_NAME = "ResDoc";
	public static final String[] COLUMN_NAMES = new String[] { "module", "resname", "langcode", "document" };

	public void getRecords(Connection connection, Vector<Map<String, Object>> records, String module, String langcode) throws SQLException;
}
