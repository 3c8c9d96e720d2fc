package com.lanmeren.trinity.dao.impl;

import java.util.Map;

/**
 * One metadata database schema as the impact analysis keeps it: the MetaDatabase uid, its JDBC
 * URL and schema, and its tables by name.
 */
public class MetaDatabaseModel {
	private String uid;
	private String url;
	private String schema;
	private Map<String, String> tableMap;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public Map<String, String> getTableMap() {
		return tableMap;
	}

	public void setTableMap(Map<String, String> tableMap) {
		this.tableMap = tableMap;
	}
}
