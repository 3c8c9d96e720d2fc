/*
 * Serializable row holder for a job step, with its uid, a zip flag and XML data, filled from a
 * JDBC row by parse.
 */
package com.lanmeren.trinity.impactanalysis.vo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JobStepDM implements Serializable
{
	private static final long serialVersionUID = -3343884157442718518L;
	
	private String stepuid;
	private String zipflag;
	private String xmldata;
	
	public String getStepuid()
	{
		return stepuid;
	}
	public void setStepuid(String stepuid)
	{
		this.stepuid = stepuid;
	}
	public String getZipflag()
	{
		return zipflag;
	}
	public void setZipflag(String zipflag)
	{
		this.zipflag = zipflag;
	}
	public String getXmldata()
	{
		return xmldata;
	}
	public void setXmldata(String xmldata)
	{
		this.xmldata = xmldata;
	}
	
	
	/**
	 * Reads the current row of rs by column name and does not call next, so the caller must
	 * position the cursor first; SQL NULL columns become null fields.
	 */
	public static JobStepDM parse(ResultSet rs) throws SQLException
	{
		JobStepDM jobStepDM = new JobStepDM();
		jobStepDM.setStepuid(rs.getString("stepuid"));
		jobStepDM.setXmldata(rs.getString("xmldata"));
		jobStepDM.setZipflag(rs.getString("zipflag"));
		return jobStepDM;
	}
}
