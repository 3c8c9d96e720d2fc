/*
 * Read-only lookups on streamjob.plugin by plugin id, plugin name or plugin type, plus a
 * full-table read. The single-row lookups return the first matching row or an empty map, while the
 * type and full reads return every matching row as column maps. Each call builds SQL from
 * PLUGIN_COLUMN_NAMES and uses its own connection closed by try-with-resources. Any failure is
 * rethrown as JCSRuntimeException with the stack trace in the message.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.api.streamjob.LogHelper;
import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBStreamJobPlugin;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.streamjob.StreamJobPluginDTO;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBStreamJobPlugin extends AbstractAPI<StreamJobPluginDTO> implements IDBStreamJobPlugin {

	@Autowired
	private StreamDBUtil dbUtil;
	
	@Override
	public Map<String, Object> getRecordById(String pluginid) throws JCSRuntimeException {
		
		StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.plugin", PLUGIN_COLUMN_NAMES);
		builder.append(" WHERE pluginid = ? ");
		
		try (Connection con = getConnection()) {
			List<Map<String, Object>> recordList = dbUtil.executeSELECT(con, builder.toString(), pluginid);
			// An empty map, never null, signals that no plugin has this id.
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
		} catch (Exception e) {
			throw new JCSRuntimeException("Get plugin failed! " + LogHelper.getInstance().getStackTrace(e));
		}
	}

	@Override
	public Map<String, Object> getRecordByPluginName(String pluginname) throws JCSRuntimeException {
		
		StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.plugin", PLUGIN_COLUMN_NAMES);
		builder.append(" WHERE pluginname = ? ");
		
		try (Connection con = getConnection()) {
			List<Map<String, Object>> recordList = dbUtil.executeSELECT(con, builder.toString(), pluginname);
			// With no ORDER BY, if more than one row shares the name, the database decides which
			// row comes first and is returned.
			return recordList.size() < 1 ? new HashMap<String,Object>() : recordList.get(0);
		} catch (Exception e) {
			throw new JCSRuntimeException("Get plugin by pluginname failed! " + LogHelper.getInstance().getStackTrace(e));
		}
	}

	@Override
	public List<Map<String, Object>> getAllRecords() throws JCSRuntimeException  {
		
		// A complete statement with no WHERE clause comes from the static DBUtility helper; the
		// lookups instead take a StringBuilder from dbUtil so they can append their filter.
		String sqltext = DBUtility.getSELECTStatement("streamjob.plugin", PLUGIN_COLUMN_NAMES);
		
		try (Connection con = getConnection()) {
			return dbUtil.executeSELECT(con, sqltext);
		} catch (Exception e) {
			throw new JCSRuntimeException("Get all plugins failed! " + LogHelper.getInstance().getStackTrace(e));
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByType(String plugintype) throws JCSRuntimeException {
		
		StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.plugin", PLUGIN_COLUMN_NAMES);
		builder.append(" WHERE plugintype = ? ");
		
		try (Connection con = getConnection()) {
			// Returns every plugin of the type as a list, unlike the id and name lookups, which
			// keep only the first row.
			return dbUtil.executeSELECT(con, builder.toString(), plugintype);
		} catch (Exception e) {
			throw new JCSRuntimeException("Get plugin by plugintype failed! " + LogHelper.getInstance().getStackTrace(e));
		}
	}

}
