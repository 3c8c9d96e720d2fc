/*
 * Holds one column description of a job's source table as strings: schema, table and column names,
 * data type and identifiers. Values pass through the setters unchanged, and a field never set
 * reads as null.
 */
package com.lanmeren.jcs.server.repository;

/**
 * A JobSourceMetaTable row of the repository as the JCS server's data store holds it.
 */
public class VOJobSourceMetaTable {

	/**
	 * schemaName and tableName are kept apart and never joined here, so a qualified name has to be
	 * built from the two getters.
	 */
	private String tableName;
	private String schemaName;
	private String columnName;
	private String dataType;
	private String remarks;
	private String metaTableUID;
	private String jobUID;
	private String activate;
	private String description;
	private String type;

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setJobUID(String jobUID) {
		this.jobUID = jobUID;
	}

	public void setMetaTableUID(String metaTableUID) {
		this.metaTableUID = metaTableUID;
	}

	public String getRemarks() {
		return remarks;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setType(String type) {
		this.type = type;
	}
}
