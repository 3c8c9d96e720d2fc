/*
 * Collects the parsed entries of a DAG mask. Skip, run and ignore entries go into maps keyed by
 * job uid, and branch and tag entries go into lists of job uids. JCSDAGParser.parseDagMask fills
 * it and sets startLevel only when the source value is at least 1.
 */
package com.lanmeren.jcs.server.worker.dag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DAGMask {
	private String maskName;
	/**
	 * Because these maps are keyed by job uid, a second entry for the same job replaces the first.
	 */
	private Map skipElements = new HashMap();
	private Map runElements = new HashMap();
	private Map ignoreElements = new HashMap();
	/**
	 * Both lists keep insertion order and accept duplicates, unlike the maps above.
	 */
	private List branches = new ArrayList();
	private List tags = new ArrayList();
	
	/**
	 * The default of 1 stays in place whenever the mask gives no start level or one below 1.
	 */
	private int startLevel = 1;
	
	public DAGMask() {
		
	}
	
	public String getMaskName() {
		return this.maskName;
	}
	
	public void setMaskName(String maskName) {
		this.maskName = maskName;
	}
	
	/**
	 * Returns the live map; changes made through it affect this mask.
	 */
	public Map getSkipElements() {
		return skipElements;
	}
	
	public void putSkipElement(String jobUid, DAGMaskElement element) {
		skipElements.put(jobUid, element);
	}
	
	public Map getRunElements() {
		return runElements;
	}
	
	public void putRunElement(String jobUid, DAGMaskElement element) {
		runElements.put(jobUid, element);
	}	
	
	public Map getIgnoreElements() {
		return ignoreElements;
	}
	
	public void putIgnoreElement(String jobUid, DAGMaskElement element) {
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
}
