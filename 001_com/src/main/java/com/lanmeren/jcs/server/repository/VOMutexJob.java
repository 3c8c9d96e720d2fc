package com.lanmeren.jcs.server.repository;

/**
 * A MutexJob row of the repository as the JCS server's data store holds it.
 */
public class VOMutexJob {

	private String activate;
	private String jobUID;
	private String majorJob;
	private String mutexUID;

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public String getJobUID() {
		return jobUID;
	}

	public void setJobUID(String jobUID) {
		this.jobUID = jobUID;
	}

	public String getMajorJob() {
		return majorJob;
	}

	public void setMajorJob(String majorJob) {
		this.majorJob = majorJob;
	}

	public void setMutexUID(String mutexUID) {
		this.mutexUID = mutexUID;
	}
}
