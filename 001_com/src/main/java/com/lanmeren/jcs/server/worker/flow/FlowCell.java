/*
 * One job node in a flow grid, holding its job uid, name, type, state, rank, level, task,
 * processor, return code and resolved flag. Parents and children hold JCSFlowElement2 links that
 * join cells by job uid. getGridKey returns the job uid, which is the key the flow map's active
 * and inactive sets use.
 */
package com.lanmeren.jcs.server.worker.flow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FlowCell {
	public static final String STATE_WAIT = "W";
	public static final String STATE_RUN = "R";
	public static final String STATE_SKIP = "S";
	public static final String STATE_END = "E";

	public FlowCell() {
	}

	private String jobUid = "";
	private String jobName = "";
	private String jobType = "";
	/**
	 * toString casts every entry to JCSFlowElement2, so these lists must hold only those links.
	 */
	private List parents = new ArrayList();
	private List children = new ArrayList();
	private String status = STATE_WAIT;
	/**
	 * New cells start at rank 0 and level 9, unlike DAGCell, whose defaults are priority 9 and
	 * level 0.
	 */
	private int rank = 0;
	private int level = 9;
	private boolean processed = false;
	public boolean forced;

	/**
	 * Builds a one-line summary. Each uid is followed by ", ", so a cell A named Load with one
	 * parent B prints "A / Load / parents : B,  / children : ".
	 */
	@Override
	public String toString() {

		String parentsText = "";
		for (Iterator it = parents.iterator(); it.hasNext();) {
			JCSFlowElement2 from = (JCSFlowElement2) it.next();
			// For a parent link the other end is the source; for a child link, below, it is the
			// target.
			String jobUID = from.getSourceJobUid();
			parentsText = parentsText + jobUID + ", ";
		}

		String childrenText = "";
		for (Iterator it = children.iterator(); it.hasNext();) {
			JCSFlowElement2 to = (JCSFlowElement2) it.next();
			String jobUID = to.getTargetJobUid();
			childrenText = childrenText + jobUID + ", ";
		}

		return jobUid + " / " + jobName + " / parents : " + parentsText + " / children : " + childrenText;
	}

	public String getJobUid() {
		return jobUid;
	}

	public void setJobUid(String jobUid) {
		this.jobUid = jobUid;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public List getParents() {
		return parents;
	}

	public void setParents(List parents) {
		this.parents = parents;
	}

	public List getChildren() {
		return children;
	}

	public void setChildren(List children) {
		this.children = children;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getRank() {
		return this.rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getLevel() {
		return this.level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public boolean isProcessed() {
		return this.processed;
	}

	// The task that runs the cell's job, and its end.
	private String taskUid = "";

	public String getTaskUid() {
		return taskUid;
	}

	public void setTaskUid(String taskUid) {
		this.taskUid = taskUid;
	}

	private String processorId = "";

	public String getProcessorId() {
		return processorId;
	}

	public void setProcessorId(String processorId) {
		this.processorId = processorId;
	}

	/**
	 * Plain int field, so it reads 0 until it is set.
	 */
	private int returnCode;

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	private boolean resolved;

	public boolean isResolved() {
		return resolved;
	}

	public void setResolved(boolean resolved) {
		this.resolved = resolved;
	}

	/**
	 * The grid key is just the job uid, so two cells with the same uid share a key.
	 */
	public String getGridKey() {
		return jobUid;
	}
}
