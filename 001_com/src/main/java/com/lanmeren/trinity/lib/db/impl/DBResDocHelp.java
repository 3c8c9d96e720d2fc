/*
 * Reads the resource documentation help rows from the help schema's resdochelp table through the
 * injected StreamDBUtil. Rows can be read for one module and language, for one language, or all at
 * once.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBResDocHelp;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBResDocHelp implements IDBResDocHelp {

    @Autowired
    private StreamDBUtil dbUtil;

	@Override
	public List<Map<String, Object>> get(Connection con, String module, String langcode) throws SQLException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("help.resdochelp", COLUMN_NAMES);
        // Both module and langcode must match, so a module with no entry in the requested language
        // returns an empty list.
        builder.append(" WHERE module = ? AND langcode = ? ");
        return dbUtil.executeSELECT(con, builder.toString(), module, langcode);
	}

	@Override
	public List<Map<String, Object>> getAll(Connection con) throws SQLException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("help.resdochelp", COLUMN_NAMES);
        // The builder is used without a WHERE clause, so every row is returned.
        return dbUtil.executeSELECT(con, builder.toString());
	}

	@Override
	public List<Map<String, Object>> getByLangcode(Connection con, String langcode) throws SQLException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("help.resdochelp", COLUMN_NAMES);
        // Returns the rows of every module for one language code.
        builder.append(" WHERE langcode = ? ");
        return dbUtil.executeSELECT(con, builder.toString(), langcode);
	}
}
