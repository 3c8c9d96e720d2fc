package com.lanmeren.jcs.server.repository;

/**
 * A JobDAGMap row of the repository as the JCS server's data store holds it.
 */
public class VOJobDAGMap {

	private String jobDagUID;
	private String dagMap;
	private String jobUid;
	private String dagMapName;

	public void setDagMap(String dagMap) {
		this.dagMap = dagMap;
	}

	public String getDagMapName() {
		return dagMapName;
	}

	public void setJobDagUID(String jobDagUID) {
		this.jobDagUID = jobDagUID;
	}

	public String getJobUid() {
		return jobUid;
	}
}
