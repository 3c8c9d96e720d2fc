package com.lanmeren.jcs.server.repository;

/**
 * A JobFlowMap row of the repository as the JCS server's data store holds it.
 */
public class VOJobFlowMap {

	private String jobFlowUID;
	private String flowMap;
	private String jobAndFlowUid;
	private String flowMapPath;

	public void setFlowMap(String flowMap) {
		this.flowMap = flowMap;
	}

	public String getFlowMapPath() {
		return flowMapPath;
	}

	public String getJobAndFlowUid() {
		return jobAndFlowUid;
	}

	public void setJobFlowUID(String jobFlowUID) {
		this.jobFlowUID = jobFlowUID;
	}
}
