/*
 * Mutable holder for one plugin of a job step: identifiers, class name, queue, a string property
 * map, ordered input and output column name lists, and the ids of the plugins that follow it.
 * Callers fill it through the add and set methods, and nothing here checks values or links.
 */
package com.lanmeren.trinity.impactanalysis.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DMPlugin
{
	/**
	 * Adding a name that is already present replaces its value; getProperty returns null for a
	 * name never added.
	 */
	private Map<String, String> props = new HashMap<String, String>();

	private String jobStepId;
	private String connectionuid;
	private String id;
	private String className;
	private String queue;
	private List<String> inputColumns = new ArrayList<String>();
	private List<String> outputColumns = new ArrayList<String>();
	private List<String> nextPluginIdList;
	/**
	 * Plugin type code; it stays 0 until setPluginType is called.
	 */
	private int type;

	public DMPlugin()
	{
		nextPluginIdList = new ArrayList<String>();
	}
	
	public void setConnectionuid(String connectionuid)
	{
		this.connectionuid = connectionuid;
	}
	
	public String getConnectionuid()
	{
		return this.connectionuid;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public void addProperty(String name, String value)
	{
		props.put(name, value);
	}

	public String getProperty(String name)
	{
		return props.get(name);
	}
	
	public void addInputsColumnName(String columnName)
	{
		inputColumns.add(columnName);
	}
	
	/**
	 * Returns the live list, so changes made through it show up in this plugin; duplicates are
	 * kept in the order they were added.
	 */
	public List<String> getInputColumnNames()
	{
		return inputColumns;
	}
	
	public void addOutputColumnName(String columnName)
	{
		outputColumns.add(columnName);
	}
	
	public List<String> getOutputColumnNames()
	{
		return outputColumns;
	}
	
	public void setPluginType(int type)
	{
		this.type = type;
	}
	
	public int getPluginType()
	{
		return this.type;
	}

	public String getJobStepId()
	{
		return jobStepId;
	}

	public void setJobStepId(String jobStepId)
	{
		this.jobStepId = jobStepId;
	}
	
	/**
	 * Never null, because the constructor creates it; ids come back in the order addNextPluginId
	 * received them.
	 */
	public List<String> getNextPluginId()
	{
		return nextPluginIdList;
	}
	
	public void addNextPluginId(String nextPluginId)
	{
		nextPluginIdList.add(nextPluginId);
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
