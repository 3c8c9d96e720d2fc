/*
 * Pairs a dependency job UID with the task UIDs waiting on it; settUidList appends the set's
 * elements in set iteration order, so repeated calls accumulate.
 */
package com.lanmeren.jcs.server.dump;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DumpDependencyJobWaitingMap {
	
	private String depJobUid = "";
	private List tUidList = new ArrayList();
	
	public DumpDependencyJobWaitingMap() {
		
	}
	
	public String getDepJobUid() {
		return depJobUid;
	}
	public void setDepJobUid(String depJobUid) {
		this.depJobUid = depJobUid;
	}
	public List gettUidList() {
		return tUidList;
	}
	public void settUidList(Set tUidSet) {
		this.tUidList.addAll(tUidSet);
	}
}
