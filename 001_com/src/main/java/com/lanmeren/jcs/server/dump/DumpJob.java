/*
 * Holds one job's entry for the server's dump as a plain bean of getters and setters with no
 * checks.
 */
package com.lanmeren.jcs.server.dump;

/**
 * One entry of the server's dump (DumpInfo), which Dump writes out as JSON.
 */
public class DumpJob {

	private String jobUID;
	private String jobName;
	/**
	 * Kept as a String here, unlike the boolean activate of the agent entries, so whatever text
	 * the filler stores is written as is.
	 */
	private String activate;
	private String agUid;
	private long depTime;

	public String getJobUID() {
		return jobUID;
	}

	public void setJobUID(String jobUID) {
		this.jobUID = jobUID;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public String getAgUid() {
		return agUid;
	}

	public void setAgUid(String agUid) {
		this.agUid = agUid;
	}

	public long getDepTime() {
		return depTime;
	}

	public void setDepTime(long depTime) {
		this.depTime = depTime;
	}
}
