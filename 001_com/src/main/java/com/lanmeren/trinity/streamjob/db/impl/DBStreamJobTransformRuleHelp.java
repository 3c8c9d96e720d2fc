/*
 * Looks up rows of help.streamjobtransformrulehelp by one type, by a set of types, by either of
 * these together with a language code, or returns all rows. Each method builds a SELECT over
 * COLUMN_NAMES, appends its filter with ? placeholders, and passes the matching values to
 * executeSELECT on the caller's Connection. Nothing here wraps exceptions, so whatever
 * executeSELECT throws reaches the caller.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamjobTransformRuleHelp;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class DBStreamJobTransformRuleHelp implements IDBStreamjobTransformRuleHelp {
	
	private static DBStreamJobTransformRuleHelp dbSdmTransformRule = null;
	
	private DBStreamJobTransformRuleHelp(){}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static DBStreamJobTransformRuleHelp getInstance(){
		if(dbSdmTransformRule == null){
			dbSdmTransformRule = new DBStreamJobTransformRuleHelp();
		}
		return dbSdmTransformRule;
	}

	@Override
	public List<Map<String, Object>> getByType(Connection con, String type) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("help.streamjobtransformrulehelp", COLUMN_NAMES);
		builder.append(" WHERE type = ? ");
		
		return StreamDBUtil.executeSELECT(con, builder.toString(), type);
	}

	@Override
	public List<Map<String, Object>> getByTypes(Connection con, Set<String> types) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("help.streamjobtransformrulehelp", COLUMN_NAMES);
		builder.append(" WHERE type in (");
		// Each type adds "?, " and the last two characters are cut, so types {a, b} give "type in
		// (?, ?)".
		types.forEach(type -> builder.append("?, "));
		builder.setLength(builder.length()-2);
		builder.append(")");
		
		// The placeholders are all alike, so only their count has to match the values, and both
		// are taken from the same set.
		return StreamDBUtil.executeSELECT(con, builder.toString(), types.toArray());
	}

	@Override
	public List<Map<String, Object>> getAll(Connection con) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("help.streamjobtransformrulehelp", COLUMN_NAMES);
		
		return StreamDBUtil.executeSELECT(con, builder.toString());
	}

	@Override
	public List<Map<String, Object>> getByTypeAndLangcode(Connection con, String type, String langcode) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("help.streamjobtransformrulehelp", COLUMN_NAMES);
		builder.append(" WHERE type = ? AND langcode = ? ");
		
		return StreamDBUtil.executeSELECT(con, builder.toString(), type, langcode);
	}

	@Override
	public List<Map<String, Object>> getByTypesAndLangcode(Connection con, Set<String> types, String langcode)
			throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("help.streamjobtransformrulehelp", COLUMN_NAMES);
		builder.append(" WHERE type in (");
		types.forEach(type -> builder.append("?, "));
		builder.setLength(builder.length()-2);
		builder.append(") AND langcode = ?");
		
		// The values follow placeholder order, with all types first and then langcode. For
		// example, types {a, b} with langcode en produce the args [a, b, en].
		Object[] args = Stream.concat(Arrays.stream(types.toArray()), Stream.of(langcode)).toArray(String[]::new);
		
		return StreamDBUtil.executeSELECT(con, builder.toString(), args);
	}

	
}
