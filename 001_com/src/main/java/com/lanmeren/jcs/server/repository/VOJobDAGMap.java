package com.lanmeren.jcs.server.repository;

/**
 * A JobDAGMap row of the repository as the JCS server's data store holds it.
 */
public class VOJobDAGMap {

	private String jobDagUID;
	private String dagMap;

	public void setDagMap(String dagMap) {
		this.dagMap = dagMap;
	}

	public String getDagMapName() {
		return dagMap;
	}

	public void setJobDagUID(String jobDagUID) {
		this.jobDagUID = jobDagUID;
	}

	public String getJobUid() {
		return jobDagUID;
	}
}
