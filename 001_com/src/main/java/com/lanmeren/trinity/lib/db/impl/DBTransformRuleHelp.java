/*
 * Reads transform rule help rows from the transformrulehelp table in the help schema through
 * StreamDBUtil. It returns either every row or only the rows whose langcode matches the argument.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBTransformRuleHelp;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBTransformRuleHelp implements IDBTransformRuleHelp {

	@Autowired
	private StreamDBUtil dbUtil;

	@Override
	public List<Map<String, Object>> getAll(Connection con)
			throws SQLException {
		// With no WHERE clause, every row of the table is returned.
		StringBuilder sqlBuilder = dbUtil.getSelectSQLBuilder("help.transformrulehelp", COLUMN_NAMES);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> result = dbUtil.executeSELECT(con,
				sqlBuilder.toString());
		return result;
	}

	@Override
	public List<Map<String, Object>> getByLangcode(Connection con, String langcode)
			throws SQLException {
		StringBuilder sqlBuilder = dbUtil.getSelectSQLBuilder("help.transformrulehelp", COLUMN_NAMES);
		// langcode is bound as a parameter and compared with SQL equality, so only rows with that
		// exact code are returned.
		sqlBuilder.append(" WHERE langcode = ? ");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> result = dbUtil.executeSELECT(con,
				sqlBuilder.toString(), langcode);
		return result;
	}

}
