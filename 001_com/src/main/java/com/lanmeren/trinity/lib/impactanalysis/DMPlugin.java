/*
 * Holds one data-flow plugin: its ids, connection, class, queue, properties, input and output
 * column names, successor ids and a numeric type from DMPluginType. The constructor creates every
 * collection, so the add methods never hit null. The getters return the live lists, so a caller
 * that changes a returned list changes the plugin too.
 */
package com.lanmeren.trinity.lib.impactanalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DMPlugin {

	private String id;
	private String jobStepId;
	private String connectionuid;
	private String className;
	private List<String> nextPluginIdList;
	private String queue;
	
	private Map<String,String> props;
	private List<String> inputColumns;
	private List<String> outputColumns;
	/**
	 * Stays 0 until setPluginType is called, and 0 matches no DMPluginType constant.
	 */
	private int type;
	
	public DMPlugin() {
		props = new HashMap<String,String>();
		inputColumns = new ArrayList<String>();
		outputColumns = new ArrayList<String>();
		nextPluginIdList = new ArrayList<String>();
	}
	
	public void setConnectionuid(String connectionuid) {
		this.connectionuid = connectionuid;
	}
	
	public String getConnectionuid() {
		return connectionuid;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return this.id;
	}
	
	/**
	 * Adding a name that is already present replaces its value.
	 */
	public void addProperty(String name, String value) {
		props.put(name, value);
	}
	
	public String getProperty(String name) {
		return props.get(name);
	}

	public void addInputsColumnName(String columnName) {
		inputColumns.add(columnName);
	}

	public List<String> getInputColumnNames() {
		return inputColumns;
	}
	
	public void addOutputColumnName(String columnName) {
		outputColumns.add(columnName);
	}
	
	public List<String> getOutputColumnNames() {
		return outputColumns;
	}
	
	public void setPluginType(int type) {
		this.type = type;
	}
	
	public int getPluginType() {
		return type;
	}

	public String getJobStepId() {
		return jobStepId;
	}

	public void setJobStepId(String jobStepId) {
		this.jobStepId = jobStepId;
	}
	
	public List<String> getNextPluginId() {
		return nextPluginIdList;
	}
	
	public void addNextPluginId(String nextPluginId) {
		this.nextPluginIdList.add(nextPluginId);
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getQueue() {
		return queue;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}
}
