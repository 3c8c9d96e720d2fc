/*
 * Holds four text values (job name, flow name, target name, meta value), each with a getter and
 * setter, plus a fixed reference to the JCSWorkerDBUtil it was built with.
 */
package com.lanmeren.jcs.server.worker;

class JCSWorkerDBUtil$JobAndFlowTargetMetaTable {

	private String jobName;
	private String flowName;
	private String targetName;
	private String metaValue;

	/**
	 * The four strings stay null until set.
	 */
	JCSWorkerDBUtil$JobAndFlowTargetMetaTable(JCSWorkerDBUtil util) {
		owner = util;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getFlowName() {
		return flowName;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getMetaValue() {
		return metaValue;
	}

	public void setMetaValue(String metaValue) {
		this.metaValue = metaValue;
	}

	final JCSWorkerDBUtil owner;
}
