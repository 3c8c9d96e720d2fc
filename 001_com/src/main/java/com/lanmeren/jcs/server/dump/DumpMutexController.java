package com.lanmeren.jcs.server.dump;

import java.util.List;
import java.util.Set;

/**
 * One entry of the server's dump (DumpInfo), as the dump command reports it.
 */
public class DumpMutexController {

	private String uid;
	private String name;
	private String activate;
	private Set jobSet;
	private List waitQueue;
	private List sleepQueue;
	private boolean jTaken;
	private String takenTuid;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public void setJobSet(Set jobSet) {
		this.jobSet = jobSet;
	}

	public void setWaitQueue(List waitQueue) {
		this.waitQueue = waitQueue;
	}

	public void setSleepQueue(List sleepQueue) {
		this.sleepQueue = sleepQueue;
	}

	public void setJTaken(boolean jTaken) {
		this.jTaken = jTaken;
	}

	public void setTakenTuid(String takenTuid) {
		this.takenTuid = takenTuid;
	}
}
