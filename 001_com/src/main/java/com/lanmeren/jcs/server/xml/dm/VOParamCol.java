/*
 * Holds a column's name, type and default value as strings. Each starts as "" and each setter
 * stores null as "", so the getters never return null.
 */
package com.lanmeren.jcs.server.xml.dm;

public class VOParamCol {
	private String name = "";
	private String type = "";
	private String defaultValue = "";
	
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
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public void setDefaultValue(String defaultValue) {
		if (defaultValue == null) {
			this.defaultValue = "";
		} else {
			this.defaultValue = defaultValue;
		}
	}
}
