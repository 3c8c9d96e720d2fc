/*
 * Fills caller-supplied collections with rows of streamjob.plugincategory, ordered by
 * PluginCategoryName. It uses the static helpers of com.lanmeren.trinity.db.DBUtility on a
 * connection the caller owns and keeps open. Both list reads retry with a two-column
 * PluginCategory query when the database reports that the type column is missing. Any other
 * SQLException propagates unchanged.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBStreamJobPluginCategory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBStreamJobPluginCategory implements IDBStreamJobPluginCategory {

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("streamjob.plugincategory", COLUMN_NAMES);
		sqltext = sqltext + " ORDER BY PluginCategoryName";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			// Only this exact message text triggers the fallback; a driver that words the error
			// differently makes the method rethrow instead.
			if (e.getMessage().indexOf("column \"type\" does not exist") == -1) {
				throw e;
			}
			// fall back to the table layout without a type column
			sqltext = "SELECT PluginCategoryName, Activate FROM PluginCategory ORDER BY PluginCategoryName";
			String[] columns = {"PluginCategoryName", "Activate"};
			DBUtility.executeSELECT(con, sqltext, columns, records);
		}
	}

	@Override
	public void getRecord(Connection con, String PluginCategoryName, Map<String, Object> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("streamjob.plugincategory",COLUMN_NAMES);
		sqltext = sqltext + " WHERE pluginCategoryName = ?";
		try {
				DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, new Object[] { PluginCategoryName });
			} catch (SQLException e) {
			// Rethrown unchanged; unlike the list reads, there is no fallback query here.
			throw e;
		}
	}

	@Override
	public void getRecordsByType(Connection con, Vector<Map<String, Object>> records, String... types) throws SQLException {
		String[] columns;
		StringBuffer sb = new StringBuffer(DBUtility.getSELECTStatement("streamjob.plugincategory",COLUMN_NAMES));
		// Null or empty types means no filter, so all categories are returned; for types A and B
		// the clause becomes " WHERE type in (?,?)" after the trailing comma is deleted.
		if((types != null) && (types.length != 0)){ 
			sb.append(" WHERE type in (");
			for (String type : types) {
			  sb.append("?,");
			}
			sb.delete(sb.length() - 1, sb.length());
			sb.append(")");
		}
		sb.append(" ORDER BY PluginCategoryName");
		try { 
			// The parameter list mirrors the placeholders: it is empty when types is null or
			// empty, and otherwise holds one value per type in argument order.
			DBUtility.executeSELECT(con, sb.toString(), COLUMN_NAMES, records,
					types == null ? Collections.emptyList() : Arrays.asList((Object[])types));
		} catch (SQLException e) {
			if (e.getMessage().indexOf("column \"type\" does not exist") == -1) {
				throw e;
			}
			// fall back to the table layout without a type column
			sb = new StringBuffer("SELECT PluginCategoryName, Activate FROM PluginCategory ORDER BY PluginCategoryName");
			columns = new String[] {"PluginCategoryName", "Activate"};
			DBUtility.executeSELECT(con, sb.toString(), columns, records);
		}
	}
	
}
