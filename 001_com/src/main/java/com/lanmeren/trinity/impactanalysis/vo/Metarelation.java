/*
 * Serializable record for one relation from a source to a target, each given by uid, type and
 * name. It also holds the relation's own uid and type, a job step uid, a connection hash and a
 * status. parse fills every field from the current JDBC row, and the rest are plain accessors.
 */
package com.lanmeren.trinity.impactanalysis.vo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Metarelation implements Serializable
{

	private static final long serialVersionUID = 1L;

	public Metarelation()
	{
	}

	public String getMetarelationuid()
	{
		return metarelationuid;
	}

	public void setMetarelationuid(String metarelationuid)
	{
		this.metarelationuid = metarelationuid;
	}

	public String getMetarelationtype()
	{
		return metarelationtype;
	}

	public void setMetarelationtype(String metarelationtype)
	{
		this.metarelationtype = metarelationtype;
	}

	public String getJobstepuid()
	{
		return jobstepuid;
	}

	public void setJobstepuid(String jobstepuid)
	{
		this.jobstepuid = jobstepuid;
	}

	public String getConnectionhash()
	{
		return connectionhash;
	}

	public void setConnectionhash(String connectionhash)
	{
		this.connectionhash = connectionhash;
	}

	public String getSourceuid()
	{
		return sourceuid;
	}

	public void setSourceuid(String sourceuid)
	{
		this.sourceuid = sourceuid;
	}

	public String getSourcetype()
	{
		return sourcetype;
	}

	public void setSourcetype(String sourcetype)
	{
		this.sourcetype = sourcetype;
	}

	public String getSourcename()
	{
		return sourcename;
	}

	public void setSourcename(String sourcename)
	{
		this.sourcename = sourcename;
	}

	public String getTargetuid()
	{
		return targetuid;
	}

	public void setTargetuid(String targetuid)
	{
		this.targetuid = targetuid;
	}

	public String getTargettype()
	{
		return targettype;
	}

	public void setTargettype(String targettype)
	{
		this.targettype = targettype;
	}

	public String getTargetname()
	{
		return targetname;
	}

	public void setTargetname(String targetname)
	{
		this.targetname = targetname;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	/**
	 * Reads eleven columns by name from the row rs is positioned on and does not advance it. SQL
	 * NULL yields null fields, and a column missing from the query makes getString throw
	 * SQLException.
	 */
	public static Metarelation parse(ResultSet rs) throws SQLException
	{
		Metarelation metarelation = new Metarelation();
		metarelation.setMetarelationuid(rs.getString("metarelationuid"));
		metarelation.setMetarelationtype(rs.getString("metarelationtype"));
		metarelation.setJobstepuid(rs.getString("jobstepuid"));
		metarelation.setConnectionhash(rs.getString("connectionhash"));
		metarelation.setSourceuid(rs.getString("sourceuid"));
		metarelation.setSourcetype(rs.getString("sourcetype"));
		metarelation.setSourcename(rs.getString("sourcename"));
		metarelation.setTargetuid(rs.getString("targetuid"));
		metarelation.setTargettype(rs.getString("targettype"));
		metarelation.setTargetname(rs.getString("targetname"));
		metarelation.setStatus(rs.getString("status"));
		return metarelation;
	}

	private String metarelationuid;
	private String metarelationtype;
	private String jobstepuid;

	/**
	 * Stored as the string read from its column; nothing here computes or checks it.
	 */
	private String connectionhash;
	/**
	 * The source uid, type and name are set independently, so this class does not keep them
	 * consistent with each other.
	 */
	private String sourceuid;
	private String sourcetype;

	private String sourcename;

	/**
	 * The target fields mirror the source fields, so swapping the source and target setters
	 * reverses the relation.
	 */
	private String targetuid;
	private String targettype;

	private String targetname;

	/**
	 * Free-form status string, not validated here.
	 */
	private String status;
}
