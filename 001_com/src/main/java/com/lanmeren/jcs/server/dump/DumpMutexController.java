/*
 * Holds one mutex controller's entry for the server's dump as a plain bean: each setter stores its
 * value unchanged and each getter returns it.
 */
package com.lanmeren.jcs.server.dump;

import java.util.List;
import java.util.Set;

/**
 * One entry of the server's dump (DumpInfo), which Dump writes out as JSON.
 */
public class DumpMutexController {

	private String uid;
	private String name;
	private String activate;
	/**
	 * Raw Set and Lists, null until set; the references passed in are kept, not copied, so the
	 * entry reflects later changes made through them.
	 */
	private Set jobSet;
	private List waitQueue;
	private List sleepQueue;
	/**
	 * Defaults to false, and takenTuid to null, when the filler never sets them.
	 */
	private boolean jTaken;
	private String takenTuid;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public Set getJobSet() {
		return jobSet;
	}

	public void setJobSet(Set jobSet) {
		this.jobSet = jobSet;
	}

	public List getWaitQueue() {
		return waitQueue;
	}

	public void setWaitQueue(List waitQueue) {
		this.waitQueue = waitQueue;
	}

	public List getSleepQueue() {
		return sleepQueue;
	}

	public void setSleepQueue(List sleepQueue) {
		this.sleepQueue = sleepQueue;
	}

	public boolean getJTaken() {
		return jTaken;
	}

	public void setJTaken(boolean jTaken) {
		this.jTaken = jTaken;
	}

	public String getTakenTuid() {
		return takenTuid;
	}

	public void setTakenTuid(String takenTuid) {
		this.takenTuid = takenTuid;
	}
}
