package com.lanmeren.jcs.server.worker.dag;

import java.util.HashMap;
import java.util.Map;

/**
 * A DAG as the workers run it: its cells (DAGCell) by job uid, built by JCSDAGParser, and the
 * uids of the DAG job, its map and its mask. The DAG job's uid is the flow uid that the tasks
 * of its jobs carry.
 */
public class DAGMap {

	private Map cells = new HashMap();
	private String jobUid;
	private String mapUid;
	private String maskUid;

	public Map getCells() {
		return cells;
	}

	public void setJobUid(String jobUid) {
		this.jobUid = jobUid;
	}

	public void setMapUid(String mapUid) {
		this.mapUid = mapUid;
	}

	public void setMaskUid(String maskUid) {
		this.maskUid = maskUid;
	}

	public String getFlowUid() {
		return jobUid;
	}
}
