package com.lanmeren.jcs.server.repository;

/**
 * A JobFlowMask row of the repository as the JCS server's data store holds it.
 */
public class VOJobFlowMask {

	private String jobFlowUID;
	private String flowMask;
	private String flowName;

	public void setFlowMask(String flowMask) {
		this.flowMask = flowMask;
	}

	public String getFlowMaskPath() {
		return flowMask;
	}

	public String getFlowName() {
		return flowName;
	}

	public void setJobFlowUID(String jobFlowUID) {
		this.jobFlowUID = jobFlowUID;
	}
}
