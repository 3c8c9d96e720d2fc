package com.lanmeren.jcs.server.repository;

/**
 * A JobDAGMask row of the repository as the JCS server's data store holds it.
 */
public class VOJobDAGMask {

	private String jobDagUID;
	private String dagMask;

	public void setDagMask(String dagMask) {
		this.dagMask = dagMask;
	}

	public String getDagMaskName() {
		return dagMask;
	}

	public void setJobDagUID(String jobDagUID) {
		this.jobDagUID = jobDagUID;
	}

	public String getJobUid() {
		return jobDagUID;
	}
}
