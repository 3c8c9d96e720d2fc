/*
 * A named, grouped mutex with an enabled flag and a synchronized map of per-key jobs; the lock
 * queries look up a key and report the flags of the ControlMutexJob stored under it.
 */
package com.lanmeren.jcs.server.worker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ControlMutex {

	protected String name = "";

	protected String group = "";

	protected boolean enabled = false;

	protected String description = "";

	/**
	 * Values must be ControlMutexJob, because both queries cast them when reading.
	 */
	protected Map jobs = Collections.synchronizedMap(new HashMap());


	public ControlMutex(String name) {
		this.name = name;
	}

	public ControlMutex(String name, String group) {
		this.name = name;
		this.group = group;
	}

	public String getName() {
		return(this.name);
	}

	public String getGroup() {
		return(this.group);
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public boolean getEnabled() {
		return(this.enabled);
	}

	public void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	/** "1" 또는 "true"(대소문자 무시)이면 활성화 */
	public void parseEnabled(String enable) {
		// Null or any other text, such as "yes", disables.
		if("1".equals(enable)) this.enabled = true;
		else if("true".equalsIgnoreCase(enable)) this.enabled = true;
		else this.enabled = false;
	}

	public boolean isJobLocked(String key) {
		// Holding the map's lock makes containsKey and get act as one step, so the entry cannot
		// vanish between them; a key that is not present reports false.
		synchronized(this.jobs) {
			if(this.jobs.containsKey(key)) {
				if(((ControlMutexJob)this.jobs.get(key)).isLocked()) {
					return(true);
				}
			}
			return(false);
		}
	}

	public boolean isJobWaiting(String key) {
		synchronized(this.jobs) {
			if(this.jobs.containsKey(key)) {
				if(((ControlMutexJob)this.jobs.get(key)).isWaiting()) {
					return(true);
				}
			}
			return(false);
		}
	}
}
