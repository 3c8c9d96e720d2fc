/*
 * One job node of a DAG run, holding its job uid, run state, priority, level and flags.
 * JCSDAGParser links cells through their parents and children lists. Each link is a JCSDAGElement
 * shared by both ends: it sits in the source cell's children and in the target cell's parents.
 */
package com.lanmeren.jcs.server.worker.dag;

import java.util.ArrayList;
import java.util.List;

public class DAGCell {
	/**
	 * Single-letter run states kept in status, which starts at STATE_WAIT.
	 */
	public static final String STATE_WAIT = "W";
	public static final String STATE_RUN = "R";
	public static final String STATE_SKIP = "S";
	public static final String STATE_END = "E";
	public static final String STATE_OK = "O";

	public DAGCell() {
	}

	private String jobUid = "";
	private String title = "";

	/**
	 * Both lists hold JCSDAGElement links, not DAGCell objects; follow getSourceJobUid or
	 * getTargetJobUid to reach the other end.
	 */
	private List parents = new ArrayList();
	private List children = new ArrayList();

	private String status = STATE_WAIT;
	/**
	 * The default priority is 9 and the default level is 0; the parser overwrites level from the
	 * sorted DAG.
	 */
	private int priority = 9;
	private boolean visited = false;
	/**
	 * Public field with no accessor, left false by construction.
	 */
	public boolean rerun;

	private boolean checkDateRule = false;
	private int level = 0;

	public String getJobUid() {
		return jobUid;
	}

	public void setJobUid(String jobUid) {
		this.jobUid = jobUid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the live list, so callers that add to it change this cell's links directly.
	 */
	public List getParents() {
		return parents;
	}

	/**
	 * Replaces the list itself; links held in the old list are not carried over.
	 */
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

	public int getPriority() {
		return this.priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public boolean isVisited() {
		return this.visited;
	}

	public int getLevel() {
		return this.level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isCheckDateRule() {
		return this.checkDateRule;
	}

	public void setCheckDateRule(boolean checkDateRule) {
		this.checkDateRule = checkDateRule;
	}

	// The task that runs the cell's job, and the worker that processes it.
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
}
