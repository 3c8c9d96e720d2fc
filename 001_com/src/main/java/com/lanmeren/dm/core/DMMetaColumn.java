package com.lanmeren.dm.core;

import java.io.Serializable;

/**
 * Description of one column of the records: its name, the transform rule that makes it, and its
 * type and length.
 */
public class DMMetaColumn implements Serializable {
	private static final long serialVersionUID = 1L;

	public String columnName = "";
	public String rule = "";
	public String dbType;
	public int type;
	public int maxLength;
	public int minLength;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	public String getDBType() {
		return dbType;
	}

	public void setDBType(String dbType) {
		this.dbType = dbType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getMinLength() {
		return minLength;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	@Override
	public String toString() {
		return columnName;
	}
}
