package com.lanmeren.jcs.server.statistic;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for one job step execution statistics record
 * 
 */
public class StatisticRecord {

	public String taskUid;
	public String jobUid;
	public String stepUid;
	public String comment;
	/**
	 * Milliseconds, set by addRecord. StatCollectionService drops the record once it is 60 s old.
	 */
	public Long timestamp;// used for calculate whether need to renew
	/**
	 * Not null unless setReccounts is given null.
	 */
	List reccounts = new ArrayList();

	public List getReccounts() {
		return this.reccounts;
	}

	public void setReccounts(List recounts) {
		this.reccounts = recounts;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
}
