/*
 * Holds name, type and database-type strings, four Boolean flags and a delimiter through plain
 * accessors. Jackson binds it with unknown input ignored, and JAXB writes it under StoreProcedure.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One argument (or the return value) of a stored procedure, as a DM step lists it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "StoreProcedure")
public class StoreProcedureDTO {
	private String name;
	private String type;
	private String dbtype;
	/**
	 * The direction flags are separate Booleans, so in and out can both be true, and each may be
	 * null when not sent; nothing here forbids isReturn being set with them.
	 */
	private Boolean in;
	private Boolean out;
	/**
	 * The accessors are getIsReturn and setIsReturn, so Jackson names this property isReturn.
	 */
	private Boolean isReturn;
	private Boolean trim;
	private String delimiter;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDbtype() {
		return dbtype;
	}

	public void setDbtype(String dbtype) {
		this.dbtype = dbtype;
	}

	public Boolean getIn() {
		return in;
	}

	public void setIn(Boolean in) {
		this.in = in;
	}

	public Boolean getOut() {
		return out;
	}

	public void setOut(Boolean out) {
		this.out = out;
	}

	public Boolean getIsReturn() {
		return isReturn;
	}

	public void setIsReturn(Boolean isReturn) {
		this.isReturn = isReturn;
	}

	public Boolean getTrim() {
		return trim;
	}

	public void setTrim(Boolean trim) {
		this.trim = trim;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
}
