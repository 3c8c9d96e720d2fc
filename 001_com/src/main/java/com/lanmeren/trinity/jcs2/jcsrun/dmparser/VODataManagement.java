/*
 * Plain mutable holder for one data-management definition: plugins, named data queues, properties,
 * task, job and step ids, server address, UDP and TCP ports kept as strings, and licenses. Setters
 * store the given references and getters return them without copying.
 */
package com.lanmeren.trinity.jcs2.jcsrun.dmparser;

import java.util.HashMap;
import java.util.List;

public class VODataManagement {

	private List<VOPlugin> plugin;
	/**
	 * Each value is an attribute map; DMXMLGenerator reads its id, class, size, leftendname and
	 * rightendname keys.
	 */
	private HashMap<String, HashMap<String,String>> dataQueue;
	private HashMap<String, String> prop;
	private String taskuid;
	private String jobuid;
	private String stepuid;

	private String server;
	/**
	 * Exposed as getUdpPort and written by DMXMLGenerator as the port attribute, next to tcpport.
	 */
	private String udpport;
	private String tcpport;
	private List<VOLicense> licenses;

	public String getTaskuid() {
		return taskuid;
	}

	public void setTaskuid(String taskuid) {
		this.taskuid = taskuid;
	}

	public String getJobuid() {
		return jobuid;
	}

	public void setJobuid(String jobuid) {
		this.jobuid = jobuid;
	}

	public String getStepuid() {
		return stepuid;
	}

	public void setStepuid(String stepuid) {
		this.stepuid = stepuid;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getUdpPort() {
		return udpport;
	}
	
	public void setUdpPort(String udpport) {
		this.udpport = udpport;
	}
	

	
	public String getTcpPort() {
		return tcpport;
	}
	
	public void setTcpPort(String tcpport) {
		this.tcpport = tcpport;
	}

	public HashMap<String, HashMap<String,String>> getDataQueue() {
		return dataQueue;
	}

	public void setDataQueue(HashMap<String, HashMap<String,String>> dataQueue) {
		this.dataQueue = dataQueue;
	}

	public HashMap<String, String> getProp() {
		return prop;
	}

	public void setProp(HashMap<String, String> prop) {
		this.prop = prop;
	}


	public List<VOPlugin> getPlugin() {
		return plugin;
	}

	public void setPlugin(List<VOPlugin> plugin) {
		this.plugin = plugin;
	}

	public List<VOLicense> getLicenses() {
		return licenses;
	}

	public void setLicenses(List<VOLicense> licenses) {
		this.licenses = licenses;
	}
	
	
	
	
}
