/*
 * Holds a row value and a raw cell list; null values are stored as "", while cells starts null.
 */
package com.lanmeren.jcs.server.xml.dm;

import java.util.List;

public class VOParamRow {
	private String value = "";
	private List cells = null;
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		if (value == null) {
			this.value = "";
		} else {
			this.value = value;
		}
	}
	
	public List getCells() {
		return cells;
	}
	
	public void setCells(List cells) {
		this.cells = cells;
	}
}
