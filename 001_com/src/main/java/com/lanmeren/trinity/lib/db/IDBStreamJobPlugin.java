/*
 * Only reads of streamjob.plugin: by plugin id, by plugin name, by type, or a full listing, with
 * no Connection parameter.
 */
package com.lanmeren.trinity.lib.db;

import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.util.List;
import java.util.Map;

public interface IDBStreamJobPlugin {
	String PLUGIN_TABLE_NAME = "streamjob.plugin";

	String PLUGIN_COLUMN_NAMES[] = new String[] {
			"pluginid",
			"plugintype",
			"pluginname",
			"classname",
			"jarname",
			"options",
			"licensegroup",
			"plugincategoryname",
			"seq"
	};

	public Map<String, Object> getRecordById(String pluginId) throws JCSRuntimeException;
	
	/**
	 * This is a single-row lookup by name, while getRecordsByType returns a list.
	 */
	public Map<String, Object> getRecordByPluginName(String pluginName) throws JCSRuntimeException;
	
	public List<Map<String,Object>> getAllRecords() throws JCSRuntimeException;
	
	public List<Map<String,Object>> getRecordsByType(String plugintype) throws JCSRuntimeException;
}
