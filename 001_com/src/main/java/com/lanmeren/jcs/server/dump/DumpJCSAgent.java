package com.lanmeren.jcs.server.dump;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One entry of the server's dump (DumpInfo), as the dump command reports it.
 */
public class DumpJCSAgent {

	private String uuid;
	private String name;
	private String ip;
	private int port;
	private int maxJob;
	private boolean activate;
	private boolean licCap;
	private Set runTask;
	private List waitTask;
	private String agVer;
	private Map agResponse;
	private int cpu;
	private int memory;

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setMaxJob(int maxJob) {
		this.maxJob = maxJob;
	}

	public void setActivate(boolean activate) {
		this.activate = activate;
	}

	public void setLicCap(boolean licCap) {
		this.licCap = licCap;
	}

	public void setRunTask(Set runTask) {
		this.runTask = runTask;
	}

	public void setWaitTask(List waitTask) {
		this.waitTask = waitTask;
	}

	public void setAgVer(String agVer) {
		this.agVer = agVer;
	}

	public void setAgResponse(Map agResponse) {
		this.agResponse = agResponse;
	}

	public void setCpu(int cpu) {
		this.cpu = cpu;
	}

	public void setMemory(int memory) {
		this.memory = memory;
	}
}
