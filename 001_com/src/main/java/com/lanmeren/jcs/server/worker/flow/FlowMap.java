/*
 * Holds a flow as a fixed 64 by 64 grid of FlowCell slots, plus sets of job uids for sources,
 * sinks, start, end and skip jobs. It also holds the grid keys of active and inactive cells and
 * the flow's name, type, uid, description and group. dumpCells renders every occupied slot with
 * one-based coordinates.
 */
package com.lanmeren.jcs.server.worker.flow;

import java.util.HashSet;
import java.util.Set;

public class FlowMap {

	private String mapName;
	private String mapType;
	private String mapDesc;
	/**
	 * Slots are null until filled, and indexes run from 0 to 63 in each direction; larger flows
	 * need a new array set through setCells.
	 */
	private FlowCell[][] cells = new FlowCell[64][64];

	/**
	 * Sets drop duplicates, so adding the same uid twice keeps a single entry.
	 */
	private Set sources = new HashSet();
	private Set sinks = new HashSet();

	private Set startJobs = new HashSet();
	private Set endJobs = new HashSet();
	private Set skipJobs = new HashSet();

	public FlowMap() {
		// empty
	}

	public String getMapName() {
		return this.mapName;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	public String getMapType() {
		return this.mapType;
	}

	public void setMapType(String mapType) {
		this.mapType = mapType;
	}

	public String getMapDesc() {
		return mapDesc;
	}

	public void setMapDesc(String mapDesc) {
		this.mapDesc = mapDesc;
	}

	public FlowCell[][] getCells() {
		return cells;
	}

	public void setCells(FlowCell[][] cells) {
		this.cells = cells;
	}

	public Set getSources() {
		return this.sources;
	}

	/**
	 * Replaces the whole set; uids added to the old set are not carried over.
	 */
	public void setSources(Set sources) {
		this.sources = sources;
	}

	public Set getSinks() {
		return this.sinks;
	}

	public void setSinks(Set sinks) {
		this.sinks = sinks;
	}

	public Set getStartJobs() {
		return startJobs;
	}

	public void addStartJob(String jobUid) {
		this.startJobs.add(jobUid);
	}

	public Set getEndJobs() {
		return endJobs;
	}

	public void addEndJob(String jobUid) {
		this.endJobs.add(jobUid);
	}

	public Set getSkipJobs() {
		return skipJobs;
	}

	public void addSkipJob(String jobUid) {
		this.skipJobs.add(jobUid);
	}

	/**
	 * Slot [i-1][j-1] is named L{i}J{j}, so cells[0][2] prints as "L1J3=...". Every row adds a
	 * newline, even an empty one, so the output always has 64 lines.
	 */
	public String dumpCells() {
		StringBuffer sb = new StringBuffer();

		for (int i = 1; i <= 64; i++) {

			for (int j = 1; j <= 64; j++) {
				FlowCell flowCell = cells[i - 1][j - 1];
				if (flowCell != null) {
					String cellName = "L" + i + "J" + j;
					sb.append(cellName + "=" + flowCell.toString());
					sb.append(" || ");
				}
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	// The flow's uid, description and group, and the grid keys of the cells that are active or
	// set inactive, as the flow worker keeps them with the map.
	private Set activeSet = new HashSet();
	/**
	 * Both sets are created once and have no setter, so callers change them through the returned
	 * reference.
	 */
	private Set inactiveSet = new HashSet();

	public Set getActiveSet() {
		return activeSet;
	}

	public Set getInactiveSet() {
		return inactiveSet;
	}

	private String flowUid = "";

	public String getFlowUid() {
		return flowUid;
	}

	public void setFlowUid(String flowUid) {
		this.flowUid = flowUid;
	}

	private String description = "";

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private String flowGroup = "";

	public String getFlowGroup() {
		return flowGroup;
	}

	public void setFlowGroup(String flowGroup) {
		this.flowGroup = flowGroup;
	}
}
