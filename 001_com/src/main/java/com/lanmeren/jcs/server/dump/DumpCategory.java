/*
 * One category node of the job relation tree: its UID, name and activate text plus the DumpJob
 * entries under it, written by Jackson in the listed key order.
 */
package com.lanmeren.jcs.server.dump;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonPropertyOrder({
    "cateUID",
    "cateName",
    "act",
    "jobList"
})
public class DumpCategory {

    private String cateUID;
    private String cateName;
    private String act;
    private List jobList = new ArrayList();
    
    public String getCateUID() {
		return cateUID;
	}
	public void setCateUID(String cateUID) {
		this.cateUID = cateUID;
	}
	public String getCateName() {
		return cateName;
	}
	public void setCateName(String cateName) {
		this.cateName = cateName;
	}
	public String getAct() {
		return act;
	}
	public void setAct(String act) {
		this.act = act;
	}
	public List getJobList() {
		return jobList;
	}
	// Each call appends one job; nothing here replaces or clears the list.
	public void setJobList(DumpJob job) {
		this.jobList.add(job);
	}
}
