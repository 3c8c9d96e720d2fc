package com.lanmeren.jcs.server.dump;

import java.util.List;
import java.util.Set;

/**
 * One entry of the server's dump (DumpInfo), as the dump command reports it.
 */
public class DumpJCSVirtualAgent {

	private String uuid;
	private String name;
	private int maxJob;
	private boolean activate;
	private List childAg;
	private Set runTask;

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMaxJob(int maxJob) {
		this.maxJob = maxJob;
	}

	public void setActivate(boolean activate) {
		this.activate = activate;
	}

	public void setChildAg(List childAg) {
		this.childAg = childAg;
	}

	public void setRunTask(Set runTask) {
		this.runTask = runTask;
	}
}
