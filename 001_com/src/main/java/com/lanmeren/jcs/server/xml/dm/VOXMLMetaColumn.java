/*
 * Holds a column's name, type and length as strings; they start as "", but unlike VOParamCol the
 * setters store null as given.
 */
package com.lanmeren.jcs.server.xml.dm;

public class VOXMLMetaColumn {
	private String name = "";
	private String type = "";
	private String length = "";
	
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
	
	public String getLength() {
		return length;
	}
	
	public void setLength(String length) {
		this.length = length;
	}
}
