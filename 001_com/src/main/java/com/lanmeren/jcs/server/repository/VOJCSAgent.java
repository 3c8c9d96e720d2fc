/*
 * Holds one agent record: network address (host, port, SSL flag), identity and status strings, OS
 * details, job limits, load weights and contact timing. Primitive fields start at 0 or false and
 * object fields at null until set.
 */
package com.lanmeren.jcs.server.repository;

import java.sql.Timestamp;

/**
 * A JCSAgent row of the repository as the JCS server's data store holds it.
 */
public class VOJCSAgent {

	private String osName;
	private int port;
	private boolean online;
	private String location;
	private String agentUID;
	private String agentName;
	private String description;
	private String host;
	private int maximumJob;
	private String activate;
	private String osType;
	private String xmlData;
	private String agentStatus;
	private boolean ssl;
	private double cpuWeight;
	private double memWeight;
	private long monitorTime;
	/**
	 * java.sql.Timestamp is mutable, and setLostContact stores the reference it is given, so later
	 * changes the caller makes to that object show through here.
	 */
	private Timestamp lostContact;
	private int deadPeriod;
	private boolean compressTransfer;
	private String hostName;
	/**
	 * maxJobs is a field apart from maximumJob. getMaxJobs reads maxJobs, while setMaximumJob and
	 * getMaximumJob use maximumJob, so setting one leaves the other as it was.
	 */
	private int maxJobs;
	private long diskSpace;

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public String getAgentStatus() {
		return agentStatus;
	}

	public void setAgentStatus(String agentStatus) {
		this.agentStatus = agentStatus;
	}

	public String getAgentUID() {
		return agentUID;
	}

	public void setAgentUID(String agentUID) {
		this.agentUID = agentUID;
	}

	public void setCompressTransfer(boolean compressTransfer) {
		this.compressTransfer = compressTransfer;
	}

	public void setCpuWeight(double cpuWeight) {
		this.cpuWeight = cpuWeight;
	}

	public void setDeadPeriod(int deadPeriod) {
		this.deadPeriod = deadPeriod;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getDiskSpace() {
		return diskSpace;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getHostName() {
		return hostName;
	}

	public String getLocation() {
		return location;
	}

	public void setLostContact(Timestamp lostContact) {
		this.lostContact = lostContact;
	}

	public int getMaximumJob() {
		return maximumJob;
	}

	public void setMaximumJob(int maximumJob) {
		this.maximumJob = maximumJob;
	}

	public int getMaxJobs() {
		return maxJobs;
	}

	public void setMemWeight(double memWeight) {
		this.memWeight = memWeight;
	}

	public long getMonitorTime() {
		return monitorTime;
	}

	public void setMonitorTime(long monitorTime) {
		this.monitorTime = monitorTime;
	}

	/**
	 * Returns the online field, which starts false for a new instance.
	 */
	public boolean isOnline() {
		return online;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * ssl defaults to false, so an agent read before setSsl is called counts as not using SSL.
	 */
	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	/**
	 * xmlData keeps the agent's XML as a raw string; nothing in this class parses or checks it.
	 */
	public String getXmlData() {
		return xmlData;
	}

	public void setXmlData(String xmlData) {
		this.xmlData = xmlData;
	}
}
