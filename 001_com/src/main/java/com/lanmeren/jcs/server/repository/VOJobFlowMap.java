package com.lanmeren.jcs.server.repository;

/**
 * A JobFlowMap row of the repository as the JCS server's data store holds it.
 */
public class VOJobFlowMap {

	private String jobFlowUID;
	private String flowMap;

	public void setFlowMap(String flowMap) {
		this.flowMap = flowMap;
	}

	public String getFlowMapPath() {
		return flowMap;
	}

	public String getJobAndFlowUid() {
		return jobFlowUID;
	}

	public void setJobFlowUID(String jobFlowUID) {
		this.jobFlowUID = jobFlowUID;
	}
}
