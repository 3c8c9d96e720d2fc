package com.lanmeren.jcs.server.dump;

/**
 * One entry of the server's dump (DumpInfo), as the dump command reports it.
 */
public class DumpJob {

	private String jobUID;
	private String jobName;
	private String activate;
	private String agUid;
	private long depTime;

	public void setJobUID(String jobUID) {
		this.jobUID = jobUID;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public void setAgUid(String agUid) {
		this.agUid = agUid;
	}

	public void setDepTime(long depTime) {
		this.depTime = depTime;
	}
}
