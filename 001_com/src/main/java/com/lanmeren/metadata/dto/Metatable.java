/*
 * Carries one table record as plain values, with a getter and a setter per field that return or
 * store the value unchanged.
 */
package com.lanmeren.metadata.dto;

public class Metatable {
	/**
	 * Names eight of the nine instance fields, in declaration order; lastupdatetime, the only
	 * java.sql.Timestamp field, has no entry, while the String updatetime does.
	 */
	public static String getAllColumnString="metatableuid, metatablename,"
		+" description, tabletype, metadatabaseuid, versionnumber, xmldata, updatetime";

	String metatableuid;
	String metatablename;
	String description;
	String tabletype;
	/**
	 * Same name as the metadatabaseuid field of Metadatabase.
	 */
	String metadatabaseuid;
	String versionnumber;
	String xmldata;
	/**
	 * Two time fields sit side by side: updatetime is text stored as given, while lastupdatetime
	 * is a Timestamp that stays null until its setter runs.
	 */
	String updatetime;
	java.sql.Timestamp lastupdatetime;
	public String getMetatableuid() {
		return metatableuid;
	}
	public void setMetatableuid(String metatableuid) {
		this.metatableuid = metatableuid;
	}
	public String getMetatablename() {
		return metatablename;
	}
	public void setMetatablename(String metatablename) {
		this.metatablename = metatablename;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getTabletype() {
		return tabletype;
	}
	public void setTabletype(String tabletype) {
		this.tabletype = tabletype;
	}
	public String getMetadatabaseuid() {
		return metadatabaseuid;
	}
	public void setMetadatabaseuid(String metadatabaseuid) {
		this.metadatabaseuid = metadatabaseuid;
	}
	public String getVersionnumber() {
		return versionnumber;
	}
	public void setVersionnumber(String versionnumber) {
		this.versionnumber = versionnumber;
	}
	public String getXmldata() {
		return xmldata;
	}
	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}
	public String getUpdatetime() {
		return updatetime;
	}
	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}
	public java.sql.Timestamp getLastupdatetime() {
		return lastupdatetime;
	}
	public void setLastupdatetime(java.sql.Timestamp lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

	
	
}
