/*
 * Carries one table-definition row: uid, name, description, type, owning database uid, a version
 * number and an XML payload. The static parse method copies each column of the ResultSet's current
 * row by label into a fresh instance. The setters allow the same holder to be filled without a
 * ResultSet.
 */
package com.lanmeren.trinity.impactanalysis.vo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Metatable implements Serializable {
	private static final long serialVersionUID = -5633481828895972826L;
	private String metatableuid;
	private String metatablename;
	private String description;
	private String tabletype;
	private String metadatabaseuid;
	/**
	 * Primitive int, so an unset version reads as 0, and getInt also turns SQL NULL into 0.
	 */
	private int versionnumber;
	/**
	 * Kept as a raw string; nothing in this class reads or parses its contents.
	 */
	private String xmldata;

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

	public int getVersionnumber() {
		return versionnumber;
	}

	public void setVersionnumber(int versionnumber) {
		this.versionnumber = versionnumber;
	}

	public String getXmldata() {
		return xmldata;
	}

	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}

	/**
	 * Does not move the cursor, so next() must already have been called. String columns that are
	 * SQL NULL become null fields, and an unknown column label raises SQLException before any
	 * object is returned.
	 */
	public static Metatable parse(ResultSet rs) throws SQLException {
		Metatable metatable = new Metatable();
		metatable.setMetatableuid(rs.getString("metatableuid"));
		metatable.setMetatablename(rs.getString("metatablename"));
		metatable.setDescription(rs.getString("description"));
		metatable.setTabletype(rs.getString("tabletype"));
		metatable.setMetadatabaseuid(rs.getString("metadatabaseuid"));
		metatable.setVersionnumber(rs.getInt("versionnumber"));
		metatable.setXmldata(rs.getString("xmldata"));
		return metatable;
	}

}
