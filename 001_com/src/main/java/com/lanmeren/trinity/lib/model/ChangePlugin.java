/*
 * Mutable bean carrying a plugin uid, a table uid, a database type string and per-column metadata
 * as a map of string maps. Setters store the given references, and every field is null until set.
 */
package com.lanmeren.trinity.lib.model;

import java.util.Map;

public class ChangePlugin {
	
	private String pluginUid ;
	private String tableUid ;
	private String dbType ;
	/**
	 * Each outer key holds its own string-to-string map. No key rules are enforced here.
	 */
	private Map<String,Map<String,String>> columnMeta;
	public String getPluginUid() {
		return pluginUid;
	}
	public void setPluginUid(String pluginUid) {
		this.pluginUid = pluginUid;
	}
	public String getTableUid() {
		return tableUid;
	}
	public void setTableUid(String tableUid) {
		this.tableUid = tableUid;
	}
	public String getDbType() {
		return dbType;
	}
	public void setDbType(String dbType) {
		this.dbType = dbType;
	}
	public Map<String, Map<String, String>> getColumnMeta() {
		return columnMeta;
	}
	public void setColumnMeta(Map<String, Map<String, String>> columnMeta) {
		this.columnMeta = columnMeta;
	}
	
	
	

}
