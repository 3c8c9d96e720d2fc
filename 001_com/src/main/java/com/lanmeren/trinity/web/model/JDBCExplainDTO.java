/*
 * Carries an SQL statement together with the connection, entity and job uids it relates to, as
 * private fields with getters and setters.
 */
package com.lanmeren.trinity.web.model;

public class JDBCExplainDTO {
	/**
	 * Each field starts as an empty string, so a new instance reads as empty rather than null
	 * until a setter stores another value, null included.
	 */
	private String sql = "";
	private String connectionuid = "";
	private String entityuid = "";
	private String jobuid = "";
	public String getSql() {
		return sql;
	}
	public void setSql(String sql) {
		this.sql = sql;
	}
	public String getConnectionuid() {
		return connectionuid;
	}
	public void setConnectionuid(String connectionuid) {
		this.connectionuid = connectionuid;
	}
	public String getEntityuid() {
		return entityuid;
	}
	public void setEntityuid(String entityuid) {
		this.entityuid = entityuid;
	}
	public String getJobuid() {
		return jobuid;
	}
	public void setJobuid(String jobuid) {
		this.jobuid = jobuid;
	}
}
