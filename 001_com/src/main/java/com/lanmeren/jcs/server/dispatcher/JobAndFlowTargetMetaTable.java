package com.lanmeren.jcs.server.dispatcher;

/**
 * A target meta table of a flow, as JobDispatcherShareFunction reads it to update the table's
 * transaction date: the flow, the meta table (under jobUid) and its update flag (under targetUid).
 */
public class JobAndFlowTargetMetaTable {

	private String flowUid;
	private String jobUid;
	private String targetUid;

	public String getFlowUid() {
		return flowUid;
	}

	public void setFlowUid(String flowUid) {
		this.flowUid = flowUid;
	}

	public String getJobUid() {
		return jobUid;
	}

	public void setJobUid(String jobUid) {
		this.jobUid = jobUid;
	}

	public String getTargetUid() {
		return targetUid;
	}

	public void setTargetUid(String targetUid) {
		this.targetUid = targetUid;
	}
}
