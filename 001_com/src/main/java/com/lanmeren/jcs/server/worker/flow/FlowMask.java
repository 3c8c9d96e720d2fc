/*
 * Collects the parsed entries of a flow mask. Skip, run and ignore entries go into maps keyed by
 * job uid, and branch and tag entries go into lists, with a start level that defaults to 1. The
 * second set of getters, step, node, link, pending and ready, returns the same live collections
 * under other names.
 */
package com.lanmeren.jcs.server.worker.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowMask {
	private String maskName;
	/**
	 * Keyed by job uid, so a later entry for the same job replaces the earlier one.
	 */
	private Map skipElements = new HashMap();
	private Map runElements = new HashMap();
	private Map ignoreElements = new HashMap();
	private List branches = new ArrayList();
	private List tags = new ArrayList();
	
	/**
	 * Starts at 1, the same default that DAGMask uses.
	 */
	private int startLevel = 1;
	
	public FlowMask() {
		
	}
	
	public String getMaskName() {
		return this.maskName;
	}
	
	public void setMaskName(String maskName) {
		this.maskName = maskName;
	}
	
	public Map getSkipElements() {
		return skipElements;
	}
	
	public void putSkipElement(String jobUid, FlowMaskElement element) {
		skipElements.put(jobUid, element);
	}
	
	public Map getRunElements() {
		return runElements;
	}
	
	public void putRunElement(String jobUid, FlowMaskElement element) {
		runElements.put(jobUid, element);
	}	
	
	public Map getIgnoreElements() {
		return ignoreElements;
	}
	
	public void putIgnoreElement(String jobUid, FlowMaskElement element) {
		ignoreElements.put(jobUid, element);
	}	
	
	public List getBranches() {
		return branches;
	}
	
	public void addBranch(String jobUid) {
		branches.add(jobUid);
	}
	
	public List getTags() {
		return tags;
	}
	
	public void addTag(String jobUid) {
		tags.add(jobUid);
	}	
	
	public int getStartLevel() {
		return startLevel;
	}
	
	public void setStartLevel(int startLevel) {
		this.startLevel = startLevel;
	}

	// The flow worker's names for the mask's parts.
	public Map getStepMap() {
		// Same object as getSkipElements, so a change through either name is seen through the
		// other.
		return skipElements;
	}

	public Map getNodeMap() {
		return runElements;
	}

	public Map getLinkMap() {
		return ignoreElements;
	}

	/**
	 * Returns the branches list and getReadySteps returns the tags list; both are live and may
	 * hold duplicates.
	 */
	public List getPendingSteps() {
		return branches;
	}

	public List getReadySteps() {
		return tags;
	}
}
