/*
 * Holds one agent's state for the server's dump as a plain bean: each setter stores its value as
 * given and each getter returns it unchanged, with no checks or derived values. The Set, List and
 * Map are raw types, and the same references are stored and returned, so a change to them after
 * setting also changes this entry.
 */
package com.lanmeren.jcs.server.dump;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One entry of the server's dump (DumpInfo), which Dump writes out as JSON.
 */
public class DumpJCSAgent {

	private String uuid;
	private String name;
	private String ip;
	/**
	 * An int, so it reads 0 when never set; the same holds for maxJob, cpu and memory.
	 */
	private int port;
	private int maxJob;
	private boolean activate;
	private boolean alive;
	private boolean licCap;
	/**
	 * Null until setRunTask is called, as are waitTask and agResponse; having no element type,
	 * these collections accept any objects.
	 */
	private Set runTask;
	private List waitTask;
	private String agVer;
	private Map agResponse;
	private int cpu;
	private int memory;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getMaxJob() {
		return maxJob;
	}

	public void setMaxJob(int maxJob) {
		this.maxJob = maxJob;
	}

	/**
	 * The boolean accessors here and for alive and licCap use the get prefix rather than is, which
	 * bean introspection still accepts for the property name.
	 */
	public boolean getActivate() {
		return activate;
	}

	public void setActivate(boolean activate) {
		this.activate = activate;
	}

	public boolean getAlive() {
		return alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	public boolean getLicCap() {
		return licCap;
	}

	public void setLicCap(boolean licCap) {
		this.licCap = licCap;
	}

	public Set getRunTask() {
		return runTask;
	}

	public void setRunTask(Set runTask) {
		this.runTask = runTask;
	}

	public List getWaitTask() {
		return waitTask;
	}

	public void setWaitTask(List waitTask) {
		this.waitTask = waitTask;
	}

	public String getAgVer() {
		return agVer;
	}

	public void setAgVer(String agVer) {
		this.agVer = agVer;
	}

	public Map getAgResponse() {
		return agResponse;
	}

	public void setAgResponse(Map agResponse) {
		this.agResponse = agResponse;
	}

	public int getCpu() {
		return cpu;
	}

	public void setCpu(int cpu) {
		this.cpu = cpu;
	}

	public int getMemory() {
		return memory;
	}

	public void setMemory(int memory) {
		this.memory = memory;
	}
}
