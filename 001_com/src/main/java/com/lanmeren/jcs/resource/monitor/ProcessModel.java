/*
 * Mutable holder for one process record: user, command, pid, host, status, memory and virtual
 * sizes, open-file count, description, timestamp and label, plus a count and a total. Every field
 * has a plain getter and setter with no checks, so each object-typed field accepts null.
 */
package com.lanmeren.jcs.resource.monitor;

import java.sql.Timestamp;

public class ProcessModel {
	private String user;
	private String command;
	private long pid;
	private String host;
	private String status;
	/**
	 * Boxed Long, so these three can be null, unlike pid, count and total.
	 */
	private Long memoryBytes;
	private Long virtualBytes;
	private Long openFiles;
	private String description;
	private Timestamp timestamp;
	private String label;
	/**
	 * A new instance reports a count of 1 before any setter runs, while total starts at 0.
	 */
	private long count = 1;
	private long total;
	
	public void setUser(String user) {
		this.user = user;
	}
	public String getUser() {
		return user;
	}
	
	public void setCommand(String command) {
		this.command = command;
	}
	public String getCommand() {
		return command;
	}
	
	public void setPid(long pid) {
		this.pid = pid;
	}
	public long getPid() {
		return pid;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	public String getStatus() {
		return status;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	public String getHost() {
		return host;
	}

	public void setMemoryBytes(Long memoryBytes) {
		this.memoryBytes = memoryBytes;
	}

	public Long getMemoryBytes() {
		return memoryBytes;
	}

	public void setVirtualBytes(Long virtualBytes) {
		this.virtualBytes = virtualBytes;
	}

	public Long getVirtualBytes() {
		return virtualBytes;
	}

	public void setOpenFiles(Long openFiles) {
		this.openFiles = openFiles;
	}

	public Long getOpenFiles() {
		return openFiles;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public long getCount() {
		return count;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getTotal() {
		return total;
	}

}
