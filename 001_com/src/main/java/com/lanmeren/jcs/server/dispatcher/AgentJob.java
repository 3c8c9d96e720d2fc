/*
 * Tracks the job IDs that one agent is running, against a limit that can be changed at any time.
 */
package com.lanmeren.jcs.server.dispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class AgentJob {
	public List jobs = Collections.synchronizedList(new ArrayList());
	private String uid;
	private int limit;

	protected AgentJob(String uid, int limit) {
		this.uid = uid;
		this.limit = limit;
	}
	
	/**
	 * A lower limit keeps the jobs already held, and adds fail until the count drops below it.
	 */
	public void setLimit(int limit){
		this.limit = limit;
	}

	/**
	 * The same ID may be added twice; with limit 2 and two IDs held, a third add returns false and
	 * leaves the list unchanged.
	 */
	protected synchronized boolean addItem(String job) {
		if (jobs.size() < limit) {
			jobs.add(job);
			return true;
		} else {
			return false;
		}
	}

	protected synchronized boolean removeItem(String job) {
		if (jobs.contains(job)) {
			try {
				jobs.remove(job);
			} catch (Exception e) {

			}
			return true;
		} else
			return false;
	}

	protected String getUid() {
		return uid;
	}

	protected int getSize() {
		return jobs.size();
	}

	protected int getLimit() {
		return limit;
	}
}
