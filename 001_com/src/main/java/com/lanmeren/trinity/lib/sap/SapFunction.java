/*
 * Reads function-module lists and interfaces from a SAP system. Each public list method builds a
 * name pattern and passes it to search, which runs RFC_FUNCTION_SEARCH with the fixed logon
 * language. getFunctionMeta runs RFC_GET_FUNCTION_INTERFACE instead. Both turn the returned JCo
 * table, through rows, into a list of maps from field name to string value, printing each row when
 * bPrint is set.
 */
package com.lanmeren.trinity.lib.sap;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Function modules of a SAP system: lists by name pattern (RFC_FUNCTION_SEARCH, rows with
 * FUNCNAME, GROUPNAME, APPL and STEXT) and the interface of one function.
 */
public class SapFunction {

	public List<Map<String, String>> getBAPIFunctionList(Connection connect, boolean bPrint) throws SQLException {
		return getBAPIFunctionList(connect, "BAPI*", bPrint);
	}

	public List<Map<String, String>> getBAPIFunctionList(Connection connect, String pattern, boolean bPrint)
			throws SQLException {
		// A null or empty pattern falls back to BAPI*, so "" searches exactly as the two-argument
		// overload does.
		return search(connect, pattern == null || pattern.isEmpty() ? "BAPI*" : pattern, bPrint);
	}

	public List<Map<String, String>> getFunctionList(Connection connect, String prefix, boolean bPrint)
			throws SQLException {
		// A null prefix becomes "", so it searches "*" (every function); the prefix "Z" searches
		// "Z*".
		return search(connect, (prefix == null ? "" : prefix) + "*", bPrint);
	}

	public List<Map<String, String>> getRFCFunctionList(Connection connect, boolean bPrint) throws SQLException {
		return search(connect, "RFC*", bPrint);
	}

	/**
	 * Fills metainfo with FUNCNAME and PARAMS, the parameter rows of RFC_GET_FUNCTION_INTERFACE;
	 * false when the function has none.
	 */
	public boolean getFunctionMeta(Connection connect, String funcName, Map<String, Object> metainfo, boolean bPrint)
			throws SQLException {
		JCoFunction func = connect.getFunction("RFC_GET_FUNCTION_INTERFACE");
		func.getImportParameterList().setValue("FUNCNAME", funcName);
		// The PARAMS table is read only after execute, since its rows come from the call's result.
		connect.execute(func);
		List<Map<String, String>> params = rows(func.getTableParameterList().getTable("PARAMS"), bPrint);
		// With no parameter rows, metainfo is left untouched.
		if (params.isEmpty()) {
			return false;
		}
		metainfo.put("FUNCNAME", funcName);
		metainfo.put("PARAMS", params);
		return true;
	}

	private List<Map<String, String>> search(Connection connect, String pattern, boolean bPrint) throws SQLException {
		JCoFunction func = connect.getFunction("RFC_FUNCTION_SEARCH");
		func.getImportParameterList().setValue("FUNCNAME", pattern);
		func.getImportParameterList().setValue("LANGUAGE", SapDriver.LANGUAGE);
		connect.execute(func);
		return rows(func.getTableParameterList().getTable("FUNCTIONS"), bPrint);
	}

	private static List<Map<String, String>> rows(JCoTable table, boolean bPrint) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		JCoRecordMetaData meta = table.getRecordMetaData();
		for (int n = 0; n < table.getNumRows(); n++) {
			// setRow moves the table's cursor, and getString then reads from that row.
			table.setRow(n);
			// LinkedHashMap keeps the fields in record-metadata order, so printed rows show the
			// columns as the table defines them.
			Map<String, String> m = new LinkedHashMap<String, String>();
			for (int i = 0; i < meta.getFieldCount(); i++) {
				m.put(meta.getName(i), table.getString(meta.getName(i)));
			}
			list.add(m);
			if (bPrint) {
				System.out.println(m);
			}
		}
		return list;
	}
}
