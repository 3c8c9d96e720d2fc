/*
 * Holds the per-key state for ControlMutex: locked and waiting flags, which the parsers set from
 * text.
 */
package com.lanmeren.jcs.server.worker;

public class ControlMutexJob {

	protected String key = "";

	protected boolean locked = false;

	protected boolean waiting = false;


	public ControlMutexJob(String key){
		this.key = key;
	}

	public boolean isLocked() {
		return(this.locked);
	}

	public boolean isWaiting() {
		return(this.waiting);
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void parseLocked(String locked) {
		// Only "1" or a case-insensitive "true" sets the flag; null or any other value clears it.
		if("1".equals(locked)) this.locked = true;
		else if("true".equalsIgnoreCase(locked)) this.locked = true;
		else this.locked = false;
	}

	public void parseWaiting(String waiting) {
		if("1".equals(waiting)) this.waiting = true;
		else if("true".equalsIgnoreCase(waiting)) this.waiting = true;
		else this.waiting = false;
	}
}
