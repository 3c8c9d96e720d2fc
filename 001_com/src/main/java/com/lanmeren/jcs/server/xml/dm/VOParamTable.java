/*
 * Describes a parameter table: name, type, hidden flag and description are strings that never hold
 * null, while the header and the raw row list start null and take whatever is set.
 */
package com.lanmeren.jcs.server.xml.dm;

import java.util.List;

public class VOParamTable {
	private String name = "";
	private String type = "";
	/**
	 * hidden is text rather than a boolean; it starts as "false", setHidden(null) restores
	 * "false", and any other text is stored unchanged.
	 */
	private String hidden = "false";
	private String description = "";
	private VOHeader header = null;
	private List rows = null;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		if (name == null) {
			this.name = "";
		} else {
			this.name = name;
		}
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		if (type == null) {
			this.type = "";
		} else {
			this.type = type;
		}
	}
	
	public String getHidden() {
		return hidden;
	}
	
	public void setHidden(String hidden) {
		if (hidden == null) {
			this.hidden = "false";
		} else {
			this.hidden = hidden;
		}
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		if (description == null) {
			this.description = "";
		} else {
			this.description = description;
		}
	}
	
	public VOHeader getHeader() {
		return header;
	}
	
	public void setHeader(VOHeader header) {
		this.header = header;
	}
	
	public List getRows() {
		return rows;
	}
	
	public void setRows(List rows) {
		this.rows = rows;
	}
}
