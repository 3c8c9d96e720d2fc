/*
 * Holds one job of a parsed DAG, keyed by job uid: the JCSDAGElement edges into it (parents) and
 * out of it (children), a trigger map, run state and return code, a touch flag, its level and a
 * date-rule flag. JCSDAGParser.parseMapFromXml creates the cells and sets uuid, level, date-rule
 * flag and edges, adding edges to the lists the getters return. Status starts at WAIT_STATUS and
 * return code at 9.
 */
package com.lanmeren.trinity.lib.dryrun.jobdag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DAGCell {
	public static final String WAIT_STATUS = "W";
	public static final String RUNNING_STATUS = "R";
	public static final String SUCCESS_STATUS = "S";
	public static final String ERROR_STATUS = "E";
	/**
	 * Besides the four states FlowCell defines, a DAG cell can also be marked omitted.
	 */
	public static final String OMIT_STATUS = "O";
	private String uuid = "";
	private String taskUID = "";
	private List<JCSDAGElement> parents = new ArrayList<JCSDAGElement>();
	private List<JCSDAGElement> children = new ArrayList<JCSDAGElement>();
	private Map<String, String> triggerMap = new HashMap<>();
	private String status = WAIT_STATUS;
	private int returncode = 9;
	private boolean bJustTouch = false;
	public boolean dispatched;

	private boolean dateRule = false;

	/**
	 * Copied from the job's level after the DAG is level-sorted; stays 0 for a cell that appears
	 * only as another job's target.
	 */
	private int level = 0;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getTaskUID() {
		return taskUID;
	}
	public void setTaskUID(String uid) {
		this.taskUID = uid;
	}

	public List<JCSDAGElement> getParents() {
		return parents;
	}

	public void setParents(List<JCSDAGElement> parents) {
		this.parents = parents;
	}

	public List<JCSDAGElement> getChildren() {
		return children;
	}

	public void setChildren(List<JCSDAGElement> children) {
		this.children = children;
	}

	public Map<String, String> getTriggerMap() {
		return triggerMap;
	}

	public void setTriggerMap(Map<String, String> triggerMap) {
		this.triggerMap = triggerMap;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getReturncode() {
		return returncode;
	}

	public void setReturncode(int returncode) {
		this.returncode = returncode;
	}

	public void setJustTouch(boolean b) {
		this.bJustTouch = b;
	}

	public boolean isJustTouch() {
		return bJustTouch;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
	public boolean isCheckDateRule() {
		return dateRule;
	}
	public void setDateRule(boolean dateRule) {
		this.dateRule = dateRule;
	}
}
