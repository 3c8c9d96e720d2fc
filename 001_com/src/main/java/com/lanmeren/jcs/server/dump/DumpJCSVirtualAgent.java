/*
 * Holds one virtual agent's entry for the server's dump as a plain bean: setters store each value
 * as given and getters return it unchanged.
 */
package com.lanmeren.jcs.server.dump;

import java.util.List;
import java.util.Set;

/**
 * One entry of the server's dump (DumpInfo), which Dump writes out as JSON.
 */
public class DumpJCSVirtualAgent {

	private String uuid;
	private String name;
	private int maxJob;
	private boolean activate;
	/**
	 * Raw List and Set, both null until set; the setters keep the caller's own collection rather
	 * than a copy, so later changes to it show in the dump.
	 */
	private List childAg;
	private Set runTask;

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

	public int getMaxJob() {
		return maxJob;
	}

	public void setMaxJob(int maxJob) {
		this.maxJob = maxJob;
	}

	public boolean getActivate() {
		return activate;
	}

	public void setActivate(boolean activate) {
		this.activate = activate;
	}

	public List getChildAg() {
		return childAg;
	}

	public void setChildAg(List childAg) {
		this.childAg = childAg;
	}

	public Set getRunTask() {
		return runTask;
	}

	public void setRunTask(Set runTask) {
		this.runTask = runTask;
	}
}
