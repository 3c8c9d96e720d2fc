package com.lanmeren.jcs.server.worker.flow;

/**
 * One mask entry of a flow mask: the masked job, the mask type and the
 * optional temporary status, return value and output.
 */
public class FlowMaskElement {
	private String jobUid;
	/**
	 * The type is kept exactly as given.
	 */
	private String type;
	
	/**
	 * The temporary values are stored as they come and may be null.
	 */
	private String tmpStatus;
	private String tmpReturn;
	private String tmpOutput;
	
	public FlowMaskElement() {
		
	}

	public String getJobUid() {
		return jobUid;
	}

	public void setJobUid(String jobUid) {
		this.jobUid = jobUid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTmpStatus() {
		return tmpStatus;
	}

	public void setTmpStatus(String tmpStatus) {
		this.tmpStatus = tmpStatus;
	}

	public String getTmpReturn() {
		return tmpReturn;
	}

	public void setTmpReturn(String tmpReturn) {
		this.tmpReturn = tmpReturn;
	}

	public String getTmpOutput() {
		return tmpOutput;
	}

	public void setTmpOutput(String tmpOutput) {
		this.tmpOutput = tmpOutput;
	}
	
	

	// The stored return code of the job (the flow worker reads it as a number).
	public String getTmpReturnCode() {
		return tmpReturn;
	}
}
