/*
 * Holds one disschedule row as thirteen mutable fields. parse fills every field from the current
 * row of a ResultSet, and the getters and setters read or replace one field at a time with no
 * checks. parse never moves the cursor, so a caller must call rs.next() before each parse and gets
 * one object per row.
 */
package com.lanmeren.dis.dao.dto;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A row of the disschedule table: a job that schedule.Main fires on its cron expressions.
 */
public class DisSchedule {

	private String scheduleuuid;
	private String jobname;
	private String description;
	private String activate;
	private String jobgroup;
	private String cronexpression;
	private String jobtype;
	/**
	 * The job data is kept as raw text; nothing here parses or checks it as XML.
	 */
	private String xmldata;
	/**
	 * The times are java.sql.Timestamp, which keeps fractional seconds, and any of them may be
	 * null.
	 */
	private Timestamp starttime;
	private Timestamp endtime;
	private String status;
	private String joblog;
	private Timestamp lastupdatetime;

	/**
	 * The current row of rs, by column name.
	 */
	public static DisSchedule parse(ResultSet rs) throws SQLException {
		// Each column is looked up by name, so the query behind rs may list its columns in any
		// order but must include all thirteen. A missing column makes the lookup throw
		// SQLException, and that SQLException leaves parse.
		DisSchedule d = new DisSchedule();
		// getString and getTimestamp return null for SQL NULL, so any field of the result may be
		// null, including the uuid.
		d.scheduleuuid = rs.getString("scheduleuuid");
		d.jobname = rs.getString("jobname");
		d.description = rs.getString("description");
		d.activate = rs.getString("activate");
		d.jobgroup = rs.getString("jobgroup");
		d.cronexpression = rs.getString("cronexpression");
		d.jobtype = rs.getString("jobtype");
		d.xmldata = rs.getString("xmldata");
		d.starttime = rs.getTimestamp("starttime");
		d.endtime = rs.getTimestamp("endtime");
		d.status = rs.getString("status");
		d.joblog = rs.getString("joblog");
		d.lastupdatetime = rs.getTimestamp("lastupdatetime");
		// Each call builds a new object and caches nothing, so parsing the same row twice gives
		// two distinct objects.
		return d;
	}

	public String getScheduleuuid() {
		return scheduleuuid;
	}

	public void setScheduleuuid(String scheduleuuid) {
		this.scheduleuuid = scheduleuuid;
	}

	public String getJobname() {
		return jobname;
	}

	public void setJobname(String jobname) {
		this.jobname = jobname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public String getJobgroup() {
		return jobgroup;
	}

	public void setJobgroup(String jobgroup) {
		this.jobgroup = jobgroup;
	}

	public String getCronexpression() {
		return cronexpression;
	}

	public void setCronexpression(String cronexpression) {
		this.cronexpression = cronexpression;
	}

	public String getJobtype() {
		return jobtype;
	}

	public void setJobtype(String jobtype) {
		this.jobtype = jobtype;
	}

	public String getXmldata() {
		return xmldata;
	}

	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}

	public Timestamp getStarttime() {
		return starttime;
	}

	public void setStarttime(Timestamp starttime) {
		this.starttime = starttime;
	}

	public Timestamp getEndtime() {
		return endtime;
	}

	public void setEndtime(Timestamp endtime) {
		this.endtime = endtime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getJoblog() {
		return joblog;
	}

	public void setJoblog(String joblog) {
		this.joblog = joblog;
	}

	public Timestamp getLastupdatetime() {
		return lastupdatetime;
	}

	public void setLastupdatetime(Timestamp lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

}
