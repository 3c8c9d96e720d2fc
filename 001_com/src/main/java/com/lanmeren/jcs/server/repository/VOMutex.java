package com.lanmeren.jcs.server.repository;

import java.util.List;

/**
 * A Mutex row of the repository as the JCS server's data store holds it.
 */
public class VOMutex {

	private String mutexUID;
	private String mutexName;
	private String description;
	private String activate;
	private List mutexJobs;

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The mutex's jobs (VOMutexJob). */
	public List getJobList() {
		return mutexJobs;
	}

	public void setMutexJobs(List mutexJobs) {
		this.mutexJobs = mutexJobs;
	}

	public String getMutexName() {
		return mutexName;
	}

	public void setMutexName(String mutexName) {
		this.mutexName = mutexName;
	}

	public String getMutexUID() {
		return mutexUID;
	}

	public String getMutexUid() {
		return mutexUID;
	}

	public void setMutexUID(String mutexUID) {
		this.mutexUID = mutexUID;
	}

	/** The Activate column: "1" when the mutex is in force. */
	public String getStatus() {
		return activate;
	}
}
