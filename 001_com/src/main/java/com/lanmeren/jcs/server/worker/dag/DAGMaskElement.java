package com.lanmeren.jcs.server.worker.dag;

/**
 * One mask entry of a DAG mask: the masked job, the mask type and the
 * optional temporary status and return value.
 */
public class DAGMaskElement {
	private String jobUid;
	/**
	 * The type is kept exactly as given. The parser compares it without regard to case when
	 * sorting the entry into a mask.
	 */
	private String type;
	
	/**
	 * Both values are stored as they come and may be null.
	 */
	private String tmpStatus;
	private String tmpReturn;
	
	public DAGMaskElement() {
		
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
	
	
}
