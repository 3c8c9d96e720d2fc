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
	/** Stored procedure parameters: an input, an output or a returned column. */
	public boolean inputColumn;
	public boolean outputColumn;
	public boolean returnColumn;
	/** Returned column values are trimmed, and split at the delimiter when one is set. */
	public boolean trim;
	public String delimiter;
	/** The JDBC type (java.sql.Types) of the column. */
	public int dataType;
	/** The column is a group-by key of an aggregation. */
	public boolean groupBy;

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

	public boolean getGroupBy() {
		return groupBy;
	}

	public void setGroupBy(boolean groupBy) {
		this.groupBy = groupBy;
	}

	@Override
	public String toString() {
		return columnName;
	}
}
