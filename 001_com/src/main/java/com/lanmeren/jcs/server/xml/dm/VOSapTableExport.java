/*
 * Pairs a name and description with one parameter table; the two-argument constructor sets the
 * strings only, and the table stays null until setTable.
 */
package com.lanmeren.jcs.server.xml.dm;

public class VOSapTableExport {
	private String name;
	private String description;
	private VOParamTable table;
	
	public VOSapTableExport(String name, String description) {
		this.name = name;
		this.description = description;
	}
	
	public VOSapTableExport() {
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public VOParamTable getTable() {
		return table;
	}
	
	public void setTable(VOParamTable table) {
		this.table = table;
	}
}
