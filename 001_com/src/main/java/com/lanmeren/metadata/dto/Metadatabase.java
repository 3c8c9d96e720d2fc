/*
 * Carries one database record as plain values, with a getter and a setter per field that return or
 * store the value unchanged.
 */
package com.lanmeren.metadata.dto;

public class Metadatabase {
	/**
	 * Names five of the six instance fields, in declaration order; lastupdatetime has no entry in
	 * this string.
	 */
	public static String getAllColumnString="metadatabaseuid, metadatabasename,"
		+" description, databasetype, xmldata";

	String metadatabaseuid;
	String metadatabasename;
	String description;
	String databasetype;
	String xmldata;
	/**
	 * A java.sql.Timestamp, unlike the String fields, and null until setLastupdatetime is called.
	 */
	java.sql.Timestamp lastupdatetime;
	public String getMetadatabaseuid() {
		return metadatabaseuid;
	}
	public void setMetadatabaseuid(String metadatabaseuid) {
		this.metadatabaseuid = metadatabaseuid;
	}
	public String getMetadatabasename() {
		return metadatabasename;
	}
	public void setMetadatabasename(String metadatabasename) {
		this.metadatabasename = metadatabasename;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDatabasetype() {
		return databasetype;
	}
	public void setDatabasetype(String databasetype) {
		this.databasetype = databasetype;
	}
	public String getXmldata() {
		return xmldata;
	}
	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}
	public java.sql.Timestamp getLastupdatetime() {
		return lastupdatetime;
	}
	public void setLastupdatetime(java.sql.Timestamp lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}
	
	
}
