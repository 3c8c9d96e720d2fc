/*
 * Holds one log row for a single run of a step as a serializable value object, with plain getter
 * and setter pairs that store and return fields unchanged. The object carries the ids of the task,
 * job and step, their display names, a run count and a sequence number, start and end stamps,
 * elapsed time, a return code and a status. No field is validated, parsed or derived from another
 * field.
 */
package com.lanmeren.dis.dao.dto;

import java.io.Serializable;

public class ViewTaskStepFullLog implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable while the class changes; changing this
	 * value makes earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = -4872527197689830958L;

	private String tasksteploguid;
	private String taskuid;
	private String jobuid;
	private String stepuid;
	private String busentityname;
	private String categoryname;
	private String jobname;
	private String stepname;
	/**
	 * Primitive int, so a row whose count was never set reads as 0, the same as a real count of
	 * zero.
	 */
	private int runningcount;
	private int stepseq;
	/**
	 * Date and time are stored as separate strings with no format check, so sorting or comparing
	 * them depends on whatever format the producer used.
	 */
	private String startdate;
	private String starttime;
	private String enddate;
	private String endtime;
	/**
	 * Held as a string and never computed from the start and end fields here, so it can disagree
	 * with them.
	 */
	private String elapsedtime;
	/**
	 * Defaults to 0 when unset, so an unset code cannot be told apart from a zero return code.
	 */
	private int returncode;
	private String stepstatus;

	public String getTasksteploguid() {
		return tasksteploguid;
	}

	public void setTasksteploguid(String tasksteploguid) {
		this.tasksteploguid = tasksteploguid;
	}

	public String getTaskuid() {
		return taskuid;
	}

	public void setTaskuid(String taskuid) {
		this.taskuid = taskuid;
	}

	public String getJobuid() {
		return jobuid;
	}

	public void setJobuid(String jobuid) {
		this.jobuid = jobuid;
	}

	public String getStepuid() {
		return stepuid;
	}

	public void setStepuid(String stepuid) {
		this.stepuid = stepuid;
	}

	public String getBusentityname() {
		return busentityname;
	}

	public void setBusentityname(String busentityname) {
		this.busentityname = busentityname;
	}

	public String getCategoryname() {
		return categoryname;
	}

	public void setCategoryname(String categoryname) {
		this.categoryname = categoryname;
	}

	public String getJobname() {
		return jobname;
	}

	public void setJobname(String jobname) {
		this.jobname = jobname;
	}

	public String getStepname() {
		return stepname;
	}

	public void setStepname(String stepname) {
		this.stepname = stepname;
	}

	public int getRunningcount() {
		return runningcount;
	}

	public void setRunningcount(int runningcount) {
		this.runningcount = runningcount;
	}

	public int getStepseq() {
		return stepseq;
	}

	public void setStepseq(int stepseq) {
		this.stepseq = stepseq;
	}

	public String getStartdate() {
		return startdate;
	}

	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getEnddate() {
		return enddate;
	}

	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public String getElapsedtime() {
		return elapsedtime;
	}

	public void setElapsedtime(String elapsedtime) {
		this.elapsedtime = elapsedtime;
	}

	public int getReturncode() {
		return returncode;
	}

	public void setReturncode(int returncode) {
		this.returncode = returncode;
	}

	public String getStepstatus() {
		return stepstatus;
	}

	public void setStepstatus(String stepstatus) {
		this.stepstatus = stepstatus;
	}
}
