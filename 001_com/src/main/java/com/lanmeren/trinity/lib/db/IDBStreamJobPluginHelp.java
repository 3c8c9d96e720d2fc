/*
 * A single-row read of help.streamjobpluginhelp by plugin id, returned as a map, with failures
 * declared as JCSRuntimeException.
 */
package com.lanmeren.trinity.lib.db;

import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.util.Map;

public interface IDBStreamJobPluginHelp {
	String PLUGINHELP_TABLE_NAME = "help.streamjobpluginhelp";

	String PLUGINHELP_COLUMN_NAMES[] = new String[] {
			"pluginid",
			"pluginname",
			"description"
	};

	public Map<String,Object> getRecord(String pluginid) throws JCSRuntimeException;
}
