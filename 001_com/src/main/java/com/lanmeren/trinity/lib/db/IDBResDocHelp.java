/*
 * Reads of the help.resdochelp table, whose rows carry module, resname, langcode and document.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBResDocHelp {
	public static final String TABLE_NAME = "help.resdochelp";
	public static final String[] COLUMN_NAMES = new String[] { "module", "resname", "langcode", "document" };

	/**
	 * Takes module and resname but not langcode; getByLangcode filters on that remaining key
	 * column.
	 */
	List<Map<String, Object>> get(Connection conn, String module, String resname) throws SQLException;

	List<Map<String, Object>> getAll(Connection conn) throws SQLException;

	List<Map<String, Object>> getByLangcode(Connection conn, String langcode) throws SQLException;
}
