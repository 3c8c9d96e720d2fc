/*
 * Reads SAP data dictionary information through a Connection: each method fills the import
 * parameters or tables of one remote function, executes it, then copies every row of a result
 * table into an insertion-ordered map, printing each map when bPrint is set.
 */
package com.lanmeren.trinity.lib.sap;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables of the SAP data dictionary.
 */
public class SapTable {

	/**
	 * The fields of a table (DDIF_FIELDINFO_GET): FIELDNAME, FIELDTEXT, TYPE, LENGTH, DECIMALS,
	 * KEYFLAG and POSITION.
	 */
	public List<Map<String, Object>> getTableMetadata(Connection connect, String tableName, boolean bPrint)
			throws SQLException {
		JCoFunction func = connect.getFunction("DDIF_FIELDINFO_GET");
		func.getImportParameterList().setValue("TABNAME", tableName);
		func.getImportParameterList().setValue("LANGU", SapDriver.LANGUAGE);
		connect.execute(func);
		JCoTable fields = func.getTableParameterList().getTable("DFIES_TAB");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int n = 0; n < fields.getNumRows(); n++) {
			fields.setRow(n);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("FIELDNAME", fields.getString("FIELDNAME"));
			m.put("FIELDTEXT", fields.getString("FIELDTEXT"));
			m.put("TYPE", fields.getString("DATATYPE"));
			// LENG is trimmed and parsed, so a value such as "000010" becomes the Integer 10; a
			// blank or non-numeric length throws NumberFormatException.
			m.put("LENGTH", Integer.valueOf(fields.getString("LENG").trim()));
			m.put("DECIMALS", fields.getString("DECIMALS"));
			m.put("KEYFLAG", fields.getString("KEYFLAG"));
			m.put("POSITION", fields.getString("POSITION"));
			list.add(m);
			if (bPrint) {
				System.out.println(m);
			}
		}
		return list;
	}

	/**
	 * The transparent tables whose name starts with prefix (DD02L read by BBP_RFC_READ_TABLE), as
	 * maps with TABNAME.
	 */
	public List<Map<String, Object>> getTableList(Connection connect, String prefix, boolean bPrint)
			throws SQLException {
		JCoFunction func = connect.getFunction("BBP_RFC_READ_TABLE");
		func.getImportParameterList().setValue("QUERY_TABLE", "DD02L");
		JCoTable options = func.getTableParameterList().getTable("OPTIONS");
		options.appendRow();
		// Quotes in the prefix are doubled and the prefix upper-cased, so "zab'c" gives TABNAME
		// LIKE 'ZAB''C%' AND TABCLASS = 'TRANSP'; a null prefix gives LIKE '%' and matches every
		// transparent table.
		options.setValue("TEXT", "TABNAME LIKE '" + (prefix == null ? "" : prefix.replace("'", "''").toUpperCase())
				+ "%' AND TABCLASS = 'TRANSP'");
		JCoTable fields = func.getTableParameterList().getTable("FIELDS");
		fields.appendRow();
		fields.setValue("FIELDNAME", "TABNAME");
		connect.execute(func);
		JCoTable data = func.getTableParameterList().getTable("DATA");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int n = 0; n < data.getNumRows(); n++) {
			data.setRow(n);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			// Only TABNAME was requested in FIELDS, so the row's first value carries it; trimming
			// drops the blanks around the name.
			m.put("TABNAME", data.getValue(0).toString().trim());
			list.add(m);
			if (bPrint) {
				System.out.println(m);
			}
		}
		return list;
	}
}
