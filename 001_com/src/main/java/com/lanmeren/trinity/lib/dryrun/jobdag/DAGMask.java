/*
 * Collects a parsed mask. Entries of type skip, endpointrun and endpointignore go into maps keyed
 * by job uid, branch and tag entries add only the uid to lists, and the start level defaults to 1.
 * JCSDAGParser.parseMaskFromXml builds it.
 */
package com.lanmeren.trinity.lib.dryrun.jobdag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DAGMask {
	private String uuid;
	/**
	 * In each map a later entry for the same uid replaces the earlier one, while the lists keep
	 * repeats in order.
	 */
	private Map<String,DAGMaskElement> skipMap = new HashMap<>();
	private Map<String,DAGMaskElement> endpointRunMap = new HashMap<>();
	private Map<String,DAGMaskElement> endpointIgnoreMap = new HashMap<>();
	private List<String> branchList = new ArrayList<>();
	private List<String> tagList = new ArrayList<>();

	/**
	 * The parser overwrites this only with a value of at least 1.
	 */
	private int startLevel = 1;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Map<String, DAGMaskElement> getSkipMap() {
		return skipMap;
	}

	public void addSkipMap(String uuid, DAGMaskElement dme) {
		this.skipMap.put(uuid, dme);
	}

	public Map<String, DAGMaskElement> getEndpointRunMap() {
		return endpointRunMap;
	}

	public void addEndpointRunMap(String uuid, DAGMaskElement dme) {
		this.endpointRunMap.put(uuid, dme);
	}

	public Map<String, DAGMaskElement> getEndpointIgnoreMap() {
		return endpointIgnoreMap;
	}

	public void addEndpointIgnoreMap(String uuid, DAGMaskElement dme) {
		this.endpointIgnoreMap.put(uuid, dme);
	}

	public List<String> getBranchList() {
		return branchList;
	}

	public void addBranchList(String uuid) {
		this.branchList.add(uuid);
	}

	public List<String> getTagList() {
		return tagList;
	}

	public void addTagList(String uuid) {
		this.tagList.add(uuid);
	}

	public int getStartLevel() {
		return startLevel;
	}

	public void setStartLevel(int startLevel) {
		this.startLevel = startLevel;
	}
}
