/*
 * Serializable row holder for a metadata database, with its uid, name, description, database type
 * and XML data, built from a JDBC row by parse.
 */
package com.lanmeren.trinity.impactanalysis.vo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Metadatabase implements Serializable
{
	private static final long serialVersionUID = -5633481828895972826L;
	
	private String metadatabaseuid;
	private String metadatabasename;
	private String description;
	private String databasetype;
	/**
	 * Held as raw text; nothing here parses it.
	 */
	private String xmldata;
	
	public String getMetadatabaseuid()
	{
		return metadatabaseuid;
	}
	public void setMetadatabaseuid(String metadatabaseuid)
	{
		this.metadatabaseuid = metadatabaseuid;
	}
	public String getMetadatabasename()
	{
		return metadatabasename;
	}
	public void setMetadatabasename(String metadatabasename)
	{
		this.metadatabasename = metadatabasename;
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getDatabasetype()
	{
		return databasetype;
	}
	public void setDatabasetype(String databasetype)
	{
		this.databasetype = databasetype;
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
	 * Reads the five columns by name from the row the cursor is on and does not call next, so the
	 * caller must position rs first. SQL NULL columns become null fields, and a column name
	 * missing from the query makes getString throw SQLException.
	 */
	public static Metadatabase parse(ResultSet rs) throws SQLException
	{
		Metadatabase metadatabase = new Metadatabase();
		metadatabase.setMetadatabaseuid(rs.getString("metadatabaseuid"));
		metadatabase.setMetadatabasename(rs.getString("metadatabasename"));
		metadatabase.setDescription(rs.getString("description"));
		metadatabase.setDatabasetype(rs.getString("databasetype"));
		metadatabase.setXmldata(rs.getString("xmldata"));
		return metadatabase;
	}
	
}
