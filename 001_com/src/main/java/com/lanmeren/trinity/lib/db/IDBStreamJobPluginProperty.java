/*
 * Reads of streamjob.pluginproperty, whose rows pair a pluginid with a property, seq, defaultvalue
 * and options.
 */
package com.lanmeren.trinity.lib.db;

import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.util.List;
import java.util.Map;

public interface IDBStreamJobPluginProperty {
	String PLUGINPROPERTY_TABLE_NAME = "streamjob.pluginproperty";

	String PLUGINPROPERTY_COLUMN_NAMES[] = new String[] {
			"pluginid",
			"property",
			"seq",
			"defaultvalue",
			"options"
	};

	/**
	 * Returns a list for one pluginid, while getAllRecords lists every row.
	 */
	public List<Map<String,Object>> getRecordsById(String pluginid) throws JCSRuntimeException;
	
	public List<Map<String,Object>> getAllRecords() throws JCSRuntimeException;
}
